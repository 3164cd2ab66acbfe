package app.topics

import android.content.Context
import app.base.CompoundPart
import app.base.CompoundWord
import com.daimajia.androidanimations.library.Techniques
import java.io.File
import java.io.IOException

private var course: LearningDatabase? = null
private val bounceInLeftTechnique = Techniques.BounceInLeft
private val bounceInRightTechnique = Techniques.BounceInRight
private val slideOutLeftTechnique = Techniques.SlideOutLeft
private val slideOutRightTechnique = Techniques.SlideOutRight

// ── Compound words ───

fun loadCompoundWords(context: Context): ArrayList<CompoundWord> {
    val list = ArrayList<CompoundWord>()
    context.assets.open("data/compoundwords.txt")
        .bufferedReader(Charsets.UTF_8).use { br ->
            br.readLines().forEach { line ->
                if (line.isNotEmpty() && !line.trim().startsWith("//")) {
                    // Each non-comment line needs at least 13 "|" fields: three for the word, then
                    // four parts of (3, 3, 2, 2) fields. The last two parts get an empty third
                    // value.
                    val p = line.trim().split("|")
                    val parts = arrayListOf(
                        CompoundPart(p[3], p[4], p[5]),
                        CompoundPart(p[6], p[7], p[8]),
                        CompoundPart(p[9], p[10], ""),
                        CompoundPart(p[11], p[12], "")
                    )
                    list.add(CompoundWord(p[0], p[1], p[2], parts))
                }
            }
        }
    return list
}

// ── Topic loaders ──

// Each of these loads the items of a topic from the file named after that topic.
fun loadTopicList(pActivity: Context, topic: String): ArrayList<*> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicEntries(pActivity: Context, topic: String): ArrayList<*> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicData(pActivity: Context, topic: String): ArrayList<*> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicContent(pActivity: Context, topic: String): ArrayList<*> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicRecords(pActivity: Context, topic: String): ArrayList<*> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicWords(pActivity: Context, topic: String): ArrayList<*> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicVocabulary(pActivity: Context, topic: String): ArrayList<*> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicItems(pActivity: Context, topic: String): ArrayList<*> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadVocabCourse(context: Context, unitId: Int): ArrayList<VocabItem> {
    // Unit ids 1..80 map to files; any other id gives an empty name, so the path ends in
    // "vocab_course/".
    val fileName = when (unitId) {
        1  -> "colors_1.txt"
        2  -> "colors_2.txt"
        3  -> "animals_1.txt"
        4  -> "shapes_1.txt"
        5  -> "shapes_2.txt"
        6  -> "bodyparts.txt"
        7  -> "daysofweek.txt"
        8  -> "months.txt"
        9  -> "food_1.txt"
        10 -> "fruits_1.txt"
        11 -> "fruits_2.txt"
        12 -> "food_2.txt"
        13 -> "clothes_1.txt"
        14 -> "drinks.txt"
        15 -> "emotions.txt"
        16 -> "family.txt"
        17 -> "animals_2.txt"
        18 -> "clothes_2.txt"
        19 -> "fruits_3.txt"
        20 -> "appliances.txt"
        21 -> "clothes_3.txt"
        22 -> "kitchen_1.txt"
        23 -> "animals_3.txt"
        24 -> "kitchen_2.txt"
        25 -> "bathroom.txt"
        26 -> "livingroom.txt"
        27 -> "halloween.txt"
        28 -> "insects.txt"
        29 -> "animals_4.txt"
        30 -> "nature_1.txt"
        31 -> "nature_3.txt"
        32 -> "nature_2.txt"
        33 -> "places_1.txt"
        34 -> "places_2.txt"
        35 -> "animals_5.txt"
        36 -> "school_1.txt"
        37 -> "school_2.txt"
        38 -> "sea_animals.txt"
        39 -> "summer_time.txt"
        40 -> "weather.txt"
        41 -> "technology_1.txt"
        42 -> "technology_2.txt"
        43 -> "transport.txt"
        44 -> "vegetables_1.txt"
        45 -> "vegetables_2.txt"
        46 -> "verbs_1.txt"
        47 -> "verbs_2.txt"
        48 -> "xmas.txt"
        49 -> "easter.txt"
        50 -> "graduation.txt"
        51 -> "health.txt"
        52 -> "occupations_1.txt"
        53 -> "occupations_2.txt"
        54 -> "sports_1.txt"
        55 -> "sports_2.txt"
        56 -> "musical_instruments_1.txt"
        57 -> "musical_instruments_2.txt"
        58 -> "medicine.txt"
        59 -> "flags_1.txt"
        60 -> "flags_2.txt"
        61 -> "landmarks.txt"
        62 -> "healthy_breakfast.txt"
        63 -> "fairy_tales_1.txt"
        64 -> "fairy_tales_2.txt"
        65 -> "children_bedroom.txt"
        66 -> "cleaning_supplies.txt"
        67 -> "containers.txt"
        68 -> "special_events.txt"
        69 -> "tools_1.txt"
        70 -> "tools_2.txt"
        71 -> "camping_1.txt"
        72 -> "camping_2.txt"
        73 -> "winter.txt"
        74 -> "plants_1.txt"
        75 -> "plants_2.txt"
        76 -> "toys_1.txt"
        77 -> "toys_2.txt"
        78 -> "shops.txt"
        79 -> "amusement_park_1.txt"
        80 -> "amusement_park_2.txt"
        else -> ""
    }
    // The cast is unchecked; the list is assumed to hold VocabItem for these files.
    return loadFilteredTopicItems(context, "vocab_course/$fileName", fileName) as ArrayList<VocabItem>
}
fun loadExpressionLessons(context: Context, unitId: Int): ArrayList<ExpressionItem> {
    val fileName = "data/expression_course/" + getExpressionFileName(unitId)
    val list = ArrayList<ExpressionItem>()
    context.assets.open(fileName)
        .bufferedReader(Charsets.UTF_8).use { br ->
            br.readLines().forEach { line ->
                if (line.isNotEmpty() && !line.trim().startsWith("//")) {
                    val p = line.trim().split("|")
                    // Each line needs four fields; the fourth constructor argument is always 0
                    // here.
                    list.add(ExpressionItem(p[0].trim(), p[1].trim(), p[2].trim(), 0, p[3].trim()))
                }
            }
        }
    return list
}
fun loadExpressionWords(context: Context, unitId: Int): ArrayList<ExpressionItem> {
    // The question file shares the lesson's name plus ".q", so both depend on the same unit id
    // mapping.
    val fileName = "data/expression_course/" + getExpressionFileName(unitId) + ".q"
    val list = ArrayList<ExpressionItem>()
    context.assets.open(fileName)
        .bufferedReader(Charsets.UTF_8).use { br ->
            br.readLines().forEach { line ->
                if (line.isNotEmpty() && !line.trim().startsWith("//")) {
                    val p = line.trim().split("|")
                    // Only the first field is used; the other values stay empty or 0.
                    list.add(ExpressionItem(p[0].trim(), "", "", 0, ""))
                }
            }
        }
    return list
}
/**
 * Ids 1..19 match the titles in getGrammarTitle; keep both lists in step when adding a unit.
 */
fun getExpressionFileName(unitId: Int): String = when (unitId) {
    1  -> "1_introduction.txt"
    2  -> "2_greetings.txt"
    3  -> "3_goodbye.txt"
    4  -> "4_describing.txt"
    5  -> "5_ask.txt"
    6  -> "6_possessives.txt"
    7  -> "7_colors.txt"
    8  -> "8_favourite.txt"
    9  -> "9_jobs.txt"
    10 -> "10_yesno.txt"
    11 -> "11_howold.txt"
    12 -> "12_howmany.txt"
    13 -> "13_howmuch.txt"
    14 -> "14_canyoudoit.txt"
    15 -> "15_asktodo.txt"
    16 -> "16_request.txt"
    17 -> "17_time.txt"
    18 -> "18_weather.txt"
    19 -> "19_there.txt"
    else -> ""
}
fun getGrammarTitle(unitId: Int): String = when (unitId) {
    1  -> "What's your name?"
    2  -> "Greetings"
    3  -> "Goodbye"
    4  -> "Describing people"
    5  -> "Ask about things"
    6  -> "Possessives"
    7  -> "Colors"
    8  -> "My favorite things"
    9  -> "Talking about jobs"
    10 -> "Yes/No questions"
    11 -> "How old are you?"
    12 -> "How many?"
    13 -> "How much?"
    14 -> "Can you do it?"
    15 -> "Asking people to do things"
    16 -> "Make requests"
    17 -> "Asking and telling the time"
    18 -> "How is the weather?"
    19 -> "There is. There are"
    else -> ""
}
fun readAssetText(pContext: Context, pFileName: String): String {
    return try {
        val stream = pContext.assets.open(pFileName)
        // This reads stream.available() bytes in a single read, so the text is whatever that one
        // call returns; a missing asset gives "" instead of throwing.
        val bytes = ByteArray(stream.available())
        stream.read(bytes)
        stream.close()
        String(bytes, Charsets.UTF_8)
    } catch (e: IOException) {
        ""
    }
}
fun lookupTranslations(
    ctx: Context, fileName: String, language: String,
    keys: ArrayList<String>, valDefault: ArrayList<String>
): ArrayList<String> {
    return try {
        val result = ArrayList<String>()
        // Each line reads "lang|key=value^key=value"; keys match case-insensitively, and a key
        // with no pair takes the default at the same index.
        readAssetText(ctx, fileName).split("\n").forEach { line ->
            if (language == line.split("|")[0]) {
                val pairs = line.split("|")[1].split("^")
                keys.forEachIndexed { i, key ->
                    result.add(
                        pairs.find { key.equals(it.split("=")[0].trim(), true) }
                            ?.split("=")?.get(1)?.trim() ?: valDefault[i]
                    )
                }
                // Only the first line for the language is used; if the counts differ, the caller's
                // defaults come back unchanged.
                return if (result.size == valDefault.size) result else valDefault
            }
        }
        valDefault
    } catch (e: Exception) { valDefault }
}
fun lookupTranslationsWithFallback(
    ctx: Context, fileName: String, language: String, keys: ArrayList<String>
): ArrayList<String> {
    return try {
        val result = ArrayList<String>()
        val lines = readAssetText(ctx, fileName).split("\n")
        val englishFallback = ArrayList<String>()
        for (line in lines) {
            // The English line must come before the target-language line in the file: a key
            // missing from the target line takes englishFallback[i], and if English has not been
            // read yet that index throws, the catch runs and an empty list is returned.
            if (language != "en" && line.split("|")[0] == language) {
                val pairs = line.split("|")[1].split("^")
                keys.forEachIndexed { i, key ->
                    result.add(
                        pairs.find { key.equals(it.split("=")[0].trim(), true) }
                            ?.split("=")?.get(1)?.trim() ?: englishFallback[i]
                    )
                }
                // The first matching language line ends the search; the result is kept only if it
                // has one entry per English value, otherwise the English values win.
                return if (result.size == englishFallback.size) result else englishFallback
            }
            // English values are added only for keys found, so englishFallback can be shorter than
            // keys and its indices then no longer line up with them.
            if (line.split("|")[0] == "en") {
                val pairs = line.split("|")[1].split("^")
                keys.forEachIndexed { i, key ->
                    pairs.find { key.equals(it.split("=")[0].trim(), true) }
                        ?.let { englishFallback.add(it.split("=")[1].trim()) }
                }
            }
        }
        englishFallback
    } catch (e: Exception) { ArrayList() }
}
fun getBounceInLeft() = bounceInLeftTechnique
fun getBounceInRight() = bounceInRightTechnique
fun getSlideOutLeft() = slideOutLeftTechnique
fun getSlideOutRight() = slideOutRightTechnique

/**
 * null means the file could not be read, which is distinct from an empty list for an empty file.
 */
fun readFilesDirLines(context: Context, pFileName: String): List<String>? = try {
    File(context.filesDir.path + File.separator + pFileName).readLines()
} catch (e: Exception) { null }

/**
 * This returns distinct values from start..end inclusive in random order; length must not exceed
 * end - start + 1. For example, start=0, end=4 and length=3 might give [3, 0, 4].
 */
fun pickRandomIndices(start: Int, end: Int, length: Int): IntArray {
    val result = IntArray(length)
    val nums = ArrayList<Int>().also { l -> for (i in start..end) l.add(i) }
    nums.shuffle()
    for (i in 0 until length) result[i] = nums[i]
    return result
}
fun getCourse() = course
