/*
 * Persists the user's scores, gifts, course and game values, id, name, avatar, language and ad and
 * topic settings as separate keys in one private SharedPreferences file, user_instance_data,
 * through a static getter and setter per key. Every getter checks that its key exists and
 * otherwise returns a fixed default: 0 for ints, "." for the user name and avatar, and "en" for
 * the language. The add methods build read-modify-write updates on those pairs. Setters write
 * synchronously with commit, except setPremiumTopicFirstView, which uses apply.
 */
package app.topics;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Abstract with only static members, so it cannot be instantiated; every method takes the Context
 * whose preferences file it uses.
 */
public abstract class UserPrefs {
    public static final void addDailyScore(@NotNull Context context, int points) {
        Intrinsics.checkNotNullParameter(context, "context");
        // No lower bound: a daily score of 10 plus -15 stores -5, and a sum past Integer.MAX_VALUE
        // wraps negative.
        setDailyScore(context, getDailyScore(context) + points);
    }

    public static final void addGifts(@NotNull Context context, int gifts) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A negative argument removes gifts: 2 plus -5 gives -3. A sum that overflows past
        // Integer.MAX_VALUE also turns negative.
        int total = getGifts(context) + gifts;
        // Floors the stored count at 0, so both cases above store 0.
        if (total < 0) {
            total = 0;
        }
        setGifts(context, total);
    }

    public static final void addPoints(@NotNull Context context, int points) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The total is updated and committed before the daily score, each with its own read and
        // write, so the two changes are separate disk writes.
        setScore(context, getScore(context) + points);
        addDailyScore(context, points);
    }

    public static final int getCountryQuiz(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_country_quiz")) {
            // getInt throws ClassCastException if this key holds a non-int value; a missing key
            // never reaches it and yields 0 below.
            return preferences.getInt("user_instance_data_country_quiz", 0);
        }
        return 0;
    }

    /**
     * Kept as an int rather than a boolean; reads 0 until setHideAds stores another value.
     */
    public static final int getHideAds(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_hide_ads")) {
            return preferences.getInt("user_instance_data_hide_ads", 0);
        }
        return 0;
    }

    /**
     * Its setter uses apply, which updates the in-memory values at once, so this getter sees a new
     * value right away even before the disk write ends.
     */
    public static final int getPremiumTopicFirstView(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_premium_topic_first_view")) {
            return preferences.getInt("user_instance_data_premium_topic_first_view", 0);
        }
        return 0;
    }

    /**
     * Returns 0 until setAbcCourse has run against this preferences file.
     */
    public static final int getAbcCourse(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_abc_course")) {
            return preferences.getInt("user_instance_data_abc_course", 0);
        }
        return 0;
    }

    /**
     * Returns "." both when no avatar was saved and when "." itself was saved, so the two cases
     * read the same.
     */
    @NotNull
    public static final String getUserAvatar(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_user_avatar")) {
            String string = preferences.getString("user_instance_data_user_avatar", ".");
            Intrinsics.checkNotNull(string);
            return string;
        }
        return ".";
    }

    /**
     * Can be negative, since addDailyScore adds deltas without a lower bound and setDailyScore
     * stores any int.
     */
    public static final int getDailyScore(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_daily_score")) {
            return preferences.getInt("user_instance_data_daily_score", 0);
        }
        return 0;
    }

    /**
     * Only setExpressionCourse writes this key among the methods here; there is no add helper for
     * it.
     */
    public static final int getExpressionCourse(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_expression_course")) {
            return preferences.getInt("user_instance_data_expression_course", 0);
        }
        return 0;
    }

    /**
     * At least 0 when last written by addGifts, but setGifts stores any int, negatives included.
     */
    public static final int getGifts(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_gifts")) {
            return preferences.getInt("user_instance_data_gifts", 0);
        }
        return 0;
    }

    /**
     * A stored id of 0 and a missing id both read as 0.
     */
    public static final int getUserId(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_user_id")) {
            return preferences.getInt("user_instance_data_user_id", 0);
        }
        return 0;
    }

    /**
     * Example: a missing key or a stored "" both give "en"; a stored "de" or " " is returned
     * unchanged.
     */
    @NotNull
    public static final String getLanguage(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        String language = "";
        if (preferences.contains("user_instance_data_language")) {
            String string = preferences.getString("user_instance_data_language", "");
            Intrinsics.checkNotNull(string);
            language = string;
        }
        return Intrinsics.areEqual(language, "") ? "en" : language;
    }

    /**
     * Same "." fallback as getUserAvatar, so a name saved as "." cannot be told apart from no
     * name.
     */
    @NotNull
    public static final String getUserName(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_user_name")) {
            String string = preferences.getString("user_instance_data_user_name", ".");
            Intrinsics.checkNotNull(string);
            return string;
        }
        return ".";
    }

    /**
     * addPoints changes this and the daily score together; setScore alone leaves the daily score
     * as it was.
     */
    public static final int getScore(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_score")) {
            return preferences.getInt("user_instance_data_score", 0);
        }
        return 0;
    }

    /**
     * The four vocab course getters read four separate keys; none is derived from another, and
     * each falls back to 0 on its own.
     */
    public static final int getVocabCourse(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_vocab_course")) {
            return preferences.getInt("user_instance_data_vocab_course", 0);
        }
        return 0;
    }

    public static final int getVocabCoursePre(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_vocab_course_pre")) {
            return preferences.getInt("user_instance_data_vocab_course_pre", 0);
        }
        return 0;
    }

    public static final int getVocabCourseScene(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_vocab_course_scene")) {
            return preferences.getInt("user_instance_data_vocab_course_scene", 0);
        }
        return 0;
    }

    public static final int getVocabCourseScenePre(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_vocab_course_scene_pre")) {
            return preferences.getInt("user_instance_data_vocab_course_scene_pre", 0);
        }
        return 0;
    }

    /**
     * Only setWordGame writes this key among the methods here.
     */
    public static final int getWordGame(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        if (preferences.contains("user_instance_data_word_game")) {
            return preferences.getInt("user_instance_data_word_game", 0);
        }
        return 0;
    }

    public static final void setCountryQuiz(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        // Each setter opens its own editor for one key, so every call is its own write to the
        // file.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_country_quiz", value);
        // commit blocks the calling thread until the write finishes; its boolean success result is
        // discarded.
        editor.commit();
    }

    /**
     * Any int is accepted and getHideAds returns it unchanged, so what values other than 0 mean is
     * left to callers.
     */
    public static final void setHideAds(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_hide_ads", value);
        editor.commit();
    }

    public static final void setPremiumTopicFirstView(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_premium_topic_first_view", value);
        // apply returns at once and finishes the disk write in the background, unlike the commit
        // used by every other setter.
        editor.apply();
    }

    /**
     * Overwrites the stored value; there is no increment helper, so callers compute the new value
     * themselves.
     */
    public static final void setAbcCourse(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_abc_course", value);
        editor.commit();
    }

    /**
     * Stored as given; saving "" makes getLanguage report "en" again.
     */
    public static final void setLanguage(@NotNull Context context, @NotNull String value) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(value, "value");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_instance_data_language", value);
        editor.commit();
    }

    /**
     * Saving "." makes the avatar read back the same as having none.
     */
    public static final void setUserAvatar(@NotNull Context context, @NotNull String userAvatar) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(userAvatar, "userAvatar");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_instance_data_user_avatar", userAvatar);
        editor.commit();
    }

    /**
     * Overwrites the daily score outright and is the write step of addDailyScore; passing 0 resets
     * it without touching the total score.
     */
    public static final void setDailyScore(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_daily_score", value);
        editor.commit();
    }

    public static final void setExpressionCourse(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_expression_course", value);
        editor.commit();
    }

    /**
     * Stores the value with no floor; only addGifts clamps at 0.
     */
    public static final void setGifts(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_gifts", value);
        editor.commit();
    }

    /**
     * Writes only the total; addPoints is the method that moves the daily score along with it.
     */
    public static final void setScore(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_score", value);
        editor.commit();
    }

    /**
     * Writing 0 makes the id indistinguishable from an unset one.
     */
    public static final void setUserId(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_user_id", value);
        editor.commit();
    }

    /**
     * A null name fails the parameter check before the file is opened; an empty name is stored as
     * is.
     */
    public static final void setUserName(@NotNull Context context, @NotNull String userName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(userName, "userName");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_instance_data_user_name", userName);
        editor.commit();
    }

    public static final void setVocabCourse(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_vocab_course", value);
        editor.commit();
    }

    /**
     * The Pre and Scene setters write independent keys; updating one of the vocab course values
     * leaves the other three unchanged.
     */
    public static final void setVocabCoursePre(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_vocab_course_pre", value);
        editor.commit();
    }

    public static final void setVocabCourseScene(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_vocab_course_scene", value);
        editor.commit();
    }

    public static final void setVocabCourseScenePre(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_vocab_course_scene_pre", value);
        editor.commit();
    }

    /**
     * Writes the key getWordGame reads; like every key here it carries the user_instance_data_
     * prefix inside the same file.
     */
    public static final void setWordGame(@NotNull Context context, int value) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = context.getSharedPreferences("user_instance_data", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_instance_data_word_game", value);
        editor.commit();
    }
}
