/*
 * Keeps state in a SQLite database opened through SQLiteOpenHelper: user values such as bookmarks
 * as Data2 rows keyed by a UserVarType code in Col1, sticker counts in Stickers and StickersV2,
 * and per-word game progress in learningprogress. Every query method opens the database itself,
 * runs raw SQL and maps cursor rows into lists, maps, counts or booleans. Most catch every
 * exception and return what they built so far or a default, so a failure shows up only as empty or
 * default data. onCreate adds no tables; createStickersTable and createStickersV2Table must run
 * before sticker reads and writes can find theirs.
 */
package app.topics;

import kotlin.collections.CollectionsKt;

import kotlin.comparisons.ComparisonsKt;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtebex.finnishforkid.funnyui.StickersForm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class LearningDatabase
    extends SQLiteOpenHelper {

    public static final Companion Companion = new Companion();

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, and onUpgrade here is
     * empty, so tables and rows would stay as they are.
     */
    private static final int DATABASE_VERSION = 1;;
    /**
     * Returned by fileName and Companion.fileName; the constructor opens whatever name its caller
     * passes, so the two agree only when callers pass this value.
     */
    private static final String DATABASE_FILE = "data.db";

    /**
     * insertWordIfAbsent adds a (word, topic, game) row here only when no equal row exists;
     * loadGameProgress, loadTopicProgress, loadWords and countWords read it.
     */
    private static final String PROGRESS_TABLE = "learningprogress";



    public LearningDatabase(Context context,
                            String name,
                            SQLiteDatabase.CursorFactory factory,
                            int version
    ) {
        // The requested version is ignored; the helper always opens the fixed schema version.
        super(context, name, factory, LearningDatabase.DATABASE_VERSION);

    }


    /**
     * Creates nothing, so a fresh file gets no tables from this helper; a query against a missing
     * table throws inside the catching methods and they return empty results.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }



    public static String fileName()
    {
        return LearningDatabase.DATABASE_FILE;
    }


    /**
     * Lists bookmarked topics sorted by label; each Col2 value of a BOOKMARK_TOPIC row must be the
     * exact, case-sensitive name of a Topic constant.
     */
    public ArrayList<TopicItem> loadBookmarks()
    {
        ArrayList<TopicItem> topicList = new ArrayList<TopicItem>();

        try {

            SQLiteDatabase database = this.getReadableDatabase();

            int bookmarkedCode = UserVarType.BOOKMARK_TOPIC.getCode();

            String sqlString = "SELECT Col2 FROM Data2 WHERE Col1 = " + bookmarkedCode;

            Cursor cursor = database.rawQuery(sqlString, null);

            while (cursor.moveToNext()) {

                String topicCode = cursor.getString(0);

                // A name that matches no constant makes valueOf throw; the catch then returns the
                // items read so far, unsorted.
                Topic topic = Topic.valueOf(topicCode);

                TopicItem item = new TopicItem(topic);

                topicList.add(item);
            }

            cursor.close();

            topicList = SortTopicList(topicList);
        }
        catch (Exception e) {

            String s = e.getMessage();
            System.out.print(s);
        }

        return topicList;
    }



    /**
     * Kotlin's sortedWith is a stable sort returning a new list, so labels equal after
     * lower-casing keep their query order; the result is copied into an ArrayList to fit the
     * return type.
     */
    private ArrayList<TopicItem> SortTopicList(ArrayList<TopicItem> list)
    {
        List<TopicItem> sortedList = CollectionsKt.sortedWith(list, new NameComparator());

        ArrayList<TopicItem> result = new ArrayList<TopicItem>(sortedList);

        return result;
    }


    // Orders topic items by their label, ignoring case.
    public static final class NameComparator
            implements Comparator
    {
        @Override
        public final int compare(Object first, Object second)
        {
            TopicItem topItemA = (TopicItem) first;
            TopicItem topItemB = (TopicItem) second;

            // Locale.ROOT keeps lower-casing, and so the order, the same under any device locale,
            // for example without the Turkish dotless i mapping.
            String itemA = topItemA.getLabel().toLowerCase(Locale.ROOT);
            String itemB = topItemB.getLabel().toLowerCase(Locale.ROOT);

            return ComparisonsKt.compareValues(itemA, itemB);
        }
    }


    /**
     * Reads every Stickers row as an id and count pair, in whatever order SQLite returns them; if
     * the table is absent the query throws and the empty list comes back.
     */
    public ArrayList<StickersForm.StickerCountItem> loadStickers()
    {
        ArrayList<StickersForm.StickerCountItem> result = new ArrayList<StickersForm.StickerCountItem>();

        try {

            SQLiteDatabase database = this.getReadableDatabase();

            String stickersTable = "Stickers";

            String sqlString = "SELECT sticker_id, count FROM " + stickersTable;

            Cursor cursor = database.rawQuery(sqlString, null);

            while (cursor.moveToNext()) {

                int stickerID = cursor.getInt(0);
                int stickerCount = cursor.getInt(1);

                StickersForm.StickerCountItem item = new StickersForm.StickerCountItem(stickerID, stickerCount);

                result.add(item);
            }

            cursor.close();
        }
        catch (Exception e) {
        }

        return result;
    }


    /**
     * Same pattern as loadStickers, but reads StickersV2, where counts are keyed by sticker name
     * instead of a numeric id.
     */
    public ArrayList<StickersForm.StickerNameItem> loadStickersV2()
    {
        ArrayList<StickersForm.StickerNameItem> result = new ArrayList<StickersForm.StickerNameItem>();

        try {

            SQLiteDatabase database = this.getReadableDatabase();

            String stickersTable = "StickersV2";

            String sqlString = "SELECT sticker_name, count FROM " + stickersTable;

            Cursor cursor = database.rawQuery(sqlString, null);

            while (cursor.moveToNext()) {

                String stickerName = cursor.getString(0);
                int stickerCount = cursor.getInt(1);

                StickersForm.StickerNameItem item = new StickersForm.StickerNameItem(stickerName, stickerCount);

                result.add(item);
            }

            cursor.close();
        }
        catch (Exception e) {
        }

        return result;
    }


    public ArrayList<StickersForm.StickerNameItem> loadS3Stickers()
    {
        ArrayList<StickersForm.StickerNameItem> result = new ArrayList<StickersForm.StickerNameItem>();

        try {

            SQLiteDatabase database = this.getReadableDatabase();

            String stickersTable = "StickersV2";
            String stickerPrefix = "s3_";

            // In LIKE the underscore is itself a one-character wildcard and SQLite compares ASCII
            // letters without case, so 'S3_a' and 's3xa' match as well as 's3_a'.
            String sqlString = "SELECT sticker_name, count FROM " + stickersTable + " WHERE sticker_name LIKE '" + stickerPrefix + "%'";

            Cursor cursor = database.rawQuery(sqlString, null);

            while (cursor.moveToNext()) {

                String stickerName = cursor.getString(0);
                int stickerCount = cursor.getInt(1);

                StickersForm.StickerNameItem item = new StickersForm.StickerNameItem(stickerName, stickerCount);

                result.add(item);
            }

            cursor.close();
        }
        catch (Exception e) {
        }

        return result;
    }


    /**
     * Returns every Col2 value stored for the type, duplicates included, with no ORDER BY; it
     * catches nothing, so a database error reaches the caller.
     */
    public ArrayList<String> loadUserValues(UserVarType userVarType)
    {
        ArrayList<String> list = new ArrayList<String>();

        String selection = "SELECT Col2 FROM Data2 WHERE Col1 = " + userVarType.getCode();

        SQLiteDatabase database = getReadableDatabase();

        Cursor cursor = database.rawQuery(selection, null);

        while (cursor.moveToNext()) {

            String itemValue = cursor.getString(0);

            list.add(itemValue);
        }

        cursor.close();

        return list;
    }


    public void insertUserValue(UserVarType userVarType,
                                String value
    ) {
        try {
            SQLiteDatabase database = getWritableDatabase();

            // Deleting first leaves each value stored once per type: inserting 'x' twice ends with
            // a single 'x' row, even if earlier rows held duplicates.
            String delStr = "DELETE FROM Data2 WHERE Col1 = " + userVarType.getCode() + " AND Col2 = ?";
            database.execSQL(delStr, new Object[] {value});

            String insStr = "INSERT INTO Data2 (Col1, Col2) VALUES (" + userVarType.getCode() + ", ?)";
            database.execSQL(insStr, new Object[] {value});
        }
        catch (Exception e) {

        }
    }




    /**
     * Matches topicStr against Col2 exactly, case included, which is the same form setBookmark
     * writes.
     */
    public boolean isBookmarked
            (String topicStr)
    {
        boolean result = false;

        try {

            SQLiteDatabase database = this.getReadableDatabase();

            int bookmType = UserVarType.BOOKMARK_TOPIC.getCode();

            String sqlString = "SELECT COUNT(*) FROM Data2 WHERE Col1 = " + bookmType + " AND Col2 = ?";

            Cursor cursor = database.rawQuery(sqlString, new String[] {topicStr});

            int count = 0;

            if (cursor.moveToFirst()) {

                count = cursor.getInt(0);
            }

            cursor.close();

            result = (count > 0);
        }
        catch (Exception e) {
        }

        return result;
    }


    /**
     * Returns true once the statement runs without error, whether or not a row was actually added
     * or removed; false means an exception was caught.
     */
    public boolean setBookmark
            (String topicStr, boolean bookmark)
    {
        boolean result = false;

        try {

            SQLiteDatabase database = this.getWritableDatabase();

            String sqlString = "";

            int bookCode = UserVarType.BOOKMARK_TOPIC.getCode();

            if (bookmark) {
                sqlString = "INSERT INTO Data2 (Col1, Col2) VALUES ("
                        + bookCode + ", ?)";

            } else {

                // Unbookmarking removes every row stored for the topic.
                sqlString = "DELETE FROM Data2 WHERE Col1 = " + bookCode + " AND Col2 = ?";
            }

            database.execSQL(sqlString, new Object[] {topicStr});

            result = true;
        }
        catch (Exception e) {

        }

        return result;
    }


    /**
     * Adds one to a sticker's count, creating its row on first use: for id 7 with no row the count
     * query gives 0 and the INSERT stores (7, 1); the next call sees 1 and the UPDATE makes it 2.
     * COUNT always returns one row, so one of the two branches is normally taken.
     */
    public void incrementStickerCount
            (int stickerId)
    {
        try {
            SQLiteDatabase database = getWritableDatabase();

            String sqlCount = "SELECT COUNT(sticker_id) FROM Stickers " +
                    "WHERE sticker_id = " + stickerId;
            Cursor cursorCount = database.rawQuery(sqlCount, null);

            // Without a result row the count query itself is executed again.
            String sqlString = sqlCount;

            if (cursorCount.moveToNext()) {

                int id = cursorCount.getInt(0);
                int count = cursorCount.getInt(0);

                if (count > 0)
                {
                    sqlString = "UPDATE Stickers SET count = count + 1 " +
                            "WHERE sticker_id = " + stickerId;
                }
                else
                {
                    sqlString = "INSERT INTO Stickers (sticker_id, count) " +
                            "VALUES (" + stickerId + ", 1)";
                }
            }

            database.execSQL(sqlString);

            cursorCount.close();
        }
        catch (Exception e) {

        }
    }


    /**
     * Name-keyed counterpart of incrementStickerCount for StickersV2; each statement it may run
     * has exactly one ? placeholder, so the single bound name fits whichever statement is chosen.
     */
    public void incrementStickerNameCount(String stickerName)
    {
        try {
            SQLiteDatabase database = getWritableDatabase();

            String sqlCount = "SELECT COUNT(sticker_name) FROM StickersV2 " +
                    "WHERE sticker_name = ?";
            Cursor cursorCount = database.rawQuery(sqlCount, new String[] {stickerName});

            // Without a result row the count query itself is executed again.
            String sqlString = sqlCount;

            if (cursorCount.moveToNext()) {

                cursorCount.getInt(0);
                int count = cursorCount.getInt(0);

                if (count > 0)
                {
                    sqlString = "UPDATE StickersV2 SET count = count + 1 " +
                            "WHERE sticker_name = ?";
                }
                else
                {
                    sqlString = "INSERT INTO StickersV2 (sticker_name, count) " +
                            "VALUES (?, 1)";
                }
            }

            database.execSQL(sqlString, new Object[] {stickerName});

            cursorCount.close();
        }
        catch (Exception e) {
            String s = e.getMessage();
        }
    }


    /**
     * IF NOT EXISTS means a repeat call leaves an existing table and its rows unchanged; errors
     * are not caught and reach the caller.
     */
    public void createStickersTable()
    {
        String tableName = "Stickers";

        SQLiteDatabase database = getWritableDatabase();

        String sqlString = "CREATE TABLE IF NOT EXISTS `" + tableName + "` " +
                "( `sticker_id` INTEGER, `count` INTEGER)";

        database.execSQL(sqlString);
    }


    /**
     * Same pattern as createStickersTable, keyed by a VARCHAR name; loadStickersV2, loadS3Stickers
     * and incrementStickerNameCount need this table to exist.
     */
    public void createStickersV2Table()
    {
        String tableName = "StickersV2";

        SQLiteDatabase database = getWritableDatabase();

        String sqlString = "CREATE TABLE IF NOT EXISTS `" + tableName + "` " +
                "( `sticker_name` VARCHAR, `count` INTEGER)";

        database.execSQL(sqlString);
    }


    /**
     * Removes every row with this type and value, undoing insertUserValue; unlike insertUserValue,
     * a database error is not caught here.
     */
    public void deleteUserValue(UserVarType userVarType,
                                String col2
    ) {

        String sqlString = "DELETE FROM Data2 WHERE Col1=" + userVarType.getCode() +
                " AND Col2 = ?";

        SQLiteDatabase database = this.getWritableDatabase();

        database.execSQL(sqlString, new Object[] {col2});
    }


    /**
     * Returns true only when a new row was inserted; false means the triple already existed or an
     * exception was caught.
     */
    public boolean insertWordIfAbsent(WordItem wordObj, String topicString, String game)
    {
        boolean result = false;

        try {
            // Trimming and lower-casing with Locale.ROOT makes ' Cat ' and 'cat' the same word.
            String word = kotlin.text.StringsKt.trim((CharSequence) wordObj.getWord()).toString().toLowerCase(Locale.ROOT);

            String topic = topicString;

            // A "-" topic means the word's own topic is used instead.
            if (kotlin.text.StringsKt.equals(kotlin.text.StringsKt.trim((CharSequence) topic).toString(), "-", true)) {

                // Only this fallback trims and lower-cases the topic; any other topic is stored
                // exactly as given, so loadWords and countWords must later receive that same
                // spelling. A word whose topic is ' Animals ' is stored under 'animals'.
                topic = kotlin.text.StringsKt.trim((CharSequence) wordObj.getTopic()).toString().toLowerCase(Locale.ROOT);
            }

            SQLiteDatabase database = this.getWritableDatabase();

            String sqlString = "SELECT COUNT(word) FROM " + PROGRESS_TABLE +
                    " WHERE word = ? AND topic = ? AND game = ?";

            Cursor cursor = database.rawQuery(sqlString, new String[] {word, topic, game});

            int count = 0;

            if (cursor.moveToFirst())
                count = cursor.getInt(0);

            if (count <= 0) {
                Object[] bindArgs = new Object[] {word, topic, game};

                sqlString = "INSERT INTO " + PROGRESS_TABLE +
                        " (word, topic, game) VALUES (?, ?, ?)";

                database.execSQL(sqlString, bindArgs);

                result = true;
            }

            cursor.close();
        }
        catch (Exception e) {

        }

        return result;
    }


    /**
     * Maps each of twelve fixed game ids to the number of learningprogress rows that game has for
     * the topic; ids without rows still appear with 0 because they come from an inline table, not
     * from learningprogress.
     */
    public HashMap<String, Integer> loadGameProgress(String topic)
    {
        HashMap<String, Integer> result = new HashMap<String, Integer>();

        // Opened outside the try, so a failure to open the database reaches the caller instead of
        // yielding an empty map.
        SQLiteDatabase database = getReadableDatabase();

        try {

            String games = "(";
            games += "SELECT '15' AS game UNION ";
            games += "SELECT '13' UNION ";
            games += "SELECT '14' UNION ";
            games += "SELECT '5' UNION ";
            games += "SELECT '6' UNION ";
            games += "SELECT '7' UNION ";
            games += "SELECT '9' UNION ";
            games += "SELECT '16' UNION ";
            games += "SELECT '17' UNION ";
            games += "SELECT '19' UNION ";
            games += "SELECT '20' UNION ";
            games += "SELECT '10'";
            games += ")";

            // The correlated subquery runs once per id in t1, counting t2 rows with that game and
            // the bound topic; with three game '5' rows for 'animals', the map gets '5' mapped to
            // 3.
            String sqlString = "SELECT game, " +
                    "(SELECT count(*) FROM " + PROGRESS_TABLE + " t2 WHERE t2.game = t1.game AND t2.topic = ?) AS progress " +
                    "FROM " + games + " t1";

            Cursor cursor = database.rawQuery(sqlString, new String[] {topic});

            while (cursor.moveToNext()) {

                String game = cursor.getString(0);
                int progress = cursor.getInt(1);

                result.put(game, progress);
            }

            cursor.close();
        }
        catch (Exception e) {
        }

        return result;
    }


    /**
     * For each Topic constant with the given code, maps its lower-case name to an IntPair of a
     * total derived through AppUtils and the number of learningprogress rows for that topic.
     */
    public HashMap<String, IntPair> loadTopicProgress
            (Context context,
             int topicCode
            ) {
        HashMap<String, IntPair> result = new HashMap<String, IntPair>();

        SQLiteDatabase database = getReadableDatabase();

        try {
            // Builds an inline table of all topic names with the given code.
            String topics = "(";

            // Stays 0 when no constant has the code; topics is then only '(' and the resulting
            // query fails to parse, so the catch returns an empty map.
            int firstIndex = 0;
            Topic[] values = Topic.values();

            for (int i = 0; i < values.length; i++) {
                Topic item = values[i];

                if (item.getCode() == topicCode) {
                    firstIndex = i;
                    break;
                }
            }

            // The UNION chain is well formed only when the matching constants sit next to each
            // other in declaration order and this count equals their number; otherwise the closing
            // ') t2' falls on the wrong entry or never appears.
            int topicCount = AppUtils.countTopicsByCode(topicCode);
            // With 3 matching topics starting at index 5, lastIndex is 7 and the UNION is closed
            // at index 7. If only one topic matches, first equals last and that single SELECT
            // also closes the inline table.
            int lastIndex = firstIndex + topicCount - 1;

            int index = 0;
            for (Topic item : values) {

                if (item.getCode() == topicCode) {
                    if (index == firstIndex) {
                        String topicName = item.name().toLowerCase(Locale.ROOT);
                        topics += ("SELECT '" + topicName + "' AS topic" + (index == lastIndex ? ") t2" : " UNION "));

                    } else if (index == lastIndex) {
                        String topicName = item.name().toLowerCase(Locale.ROOT);
                        topics += ("SELECT '" + topicName + "') t2");
                    } else {
                        String topicName = item.name().toLowerCase(Locale.ROOT);
                        topics += ("SELECT '" + topicName + "' UNION ");
                    }
                }

                index++;
            }

            // Progress counts ignore the game column, so one word finished in two games adds 2 to
            // its topic.
            String sqlString = "SELECT t2.topic, (SELECT COUNT(*) FROM " + PROGRESS_TABLE + " t1 WHERE t1.topic = t2.topic) AS progress " +
                    "FROM " + topics;

            Cursor cursor = database.rawQuery(sqlString, null);

            while (cursor.moveToNext()) {
                String topicStr = cursor.getString(0);
                String topicName = cursor.getString(0);

                int fileCount = AppUtils.topicFileCount(context, topicName);
                int category = 0;

                category = AppUtils.topicCategory(topicName);
                // With a file count of 10 and a category value of 3, the pair is built as (30,
                // progress).
                int totalCount = fileCount * category;

                int progress = cursor.getInt(1);

                result.put(topicStr, new IntPair(totalCount, progress));
            }

            cursor.close();
        } catch (Exception e) {
            String s = e.getMessage();
            System.out.print(s);
        }

        return result;
    }


    /**
     * Lists stored words for an exact topic and game; a '-' topic in any letter case returns an
     * empty list without opening the database.
     */
    public ArrayList<String> loadWords(String topic, String game)
    {
        ArrayList<String> result = new ArrayList<String>();

        try {
            if (kotlin.text.StringsKt.equals(topic, "-", true)) {
                return result;
            }

            SQLiteDatabase database = this.getReadableDatabase();

            String sqlString =
                    "SELECT word FROM " + PROGRESS_TABLE + " WHERE topic = ? AND game = ?";

            Cursor cursor = database.rawQuery(sqlString, new String[] {topic, game});

            while (cursor.moveToNext()) {
                String word = cursor.getString(0);

                result.add(word);
            }

            cursor.close();
        }
        catch (Exception e) {
        }

        return result;
    }


    /**
     * Takes game before topic, the reverse of loadWords; returns -1 only when an exception was
     * caught, otherwise the row count, 0 when nothing matches.
     */
    public int countWords(String game, String topic) {
        int result = -1;

        try {
            SQLiteDatabase db = getReadableDatabase();

            String sql = "SELECT COUNT(word) FROM " + PROGRESS_TABLE
                    + " WHERE game = ?"
                    + " AND topic = ?";

            Cursor cursor = db.rawQuery(sql, new String[] {game, topic});

            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            else
                result = 0;
            cursor.close();
        }
        catch (Exception e) {
        }

        return result;
    }


    /**
     * Lets fileName be called as LearningDatabase.Companion.fileName(); the private constructor
     * leaves the static Companion field as the only instance.
     */
    public static final class Companion {

        private Companion() {
        }

        public final String fileName() {
            return LearningDatabase.fileName();
        }
    }
}
