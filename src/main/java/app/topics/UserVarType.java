/*
 * Lists the kinds of user value with the integer code that LearningDatabase writes to, and matches
 * against, Data2's Col1.
 */
package app.topics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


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

    private static final EnumEntries valuesByCode = EnumEntriesKt.enumEntries(values());
}
