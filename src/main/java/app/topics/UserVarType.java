package app.topics;

import M2.a_2;
import M2.b_2;


/**
 * Kinds of per-user values stored in Data2, each with the integer code saved in Col1.
 */
public enum
    UserVarType {

    BOOKMARK_TOPIC(0),

    SPEAKING_TOPICS(23);
    ;

    private int code;

    UserVarType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    private static final a_2 valuesByCode = b_2.a(values());
}
