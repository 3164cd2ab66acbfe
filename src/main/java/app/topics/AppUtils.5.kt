package app.topics

import android.content.Context
import com.ixtebex.finnishforkid.funnyui.VocabMapForm
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale

object AppUtils {


    /**
     * Matching is case-insensitive because both the input and each topic key are lowercased with
     * Locale.ROOT, so "solarsystem" and "SOLARSYSTEM" both map to "solar_system.png". Any unknown
     * topic returns an empty string.
     */
    fun topicImageName(topic: String): String {
        return when (topic.lowercase(Locale.ROOT)) {
            "PartsOfHorse".lowercase(Locale.ROOT) -> "parts_of_horse.png"
            "Family".lowercase(Locale.ROOT) -> "family.png"
            "SolarSystem".lowercase(Locale.ROOT) -> "solar_system.png"
            else -> ""
        }
    }

    /**
     * Uses the same case-insensitive matching as topicImageName. Any unknown topic returns an
     * empty string.
     */
    fun topicFolderName(topic: String): String {
        return when (topic.lowercase(Locale.ROOT)) {
            "PartsOfHorse".lowercase(Locale.ROOT) -> "horse"
            "Family".lowercase(Locale.ROOT) -> "family"
            "SolarSystem".lowercase(Locale.ROOT) -> "solarsystem"
            else -> ""
        }
    }


    /**
     * Reads a pipe-delimited word list from assets/data/ and returns one WordItem per data line,
     * in file order. Each data line must have at least four '|' fields. An optional fifth field
     * holds '&'-separated key=value extras.
     */
    fun readItemsFromFile(context: Context, fileName: String, topic: String): ArrayList<WordItem> {
        val itemList = ArrayList<WordItem>()
        val inputStream: InputStream = context.assets.open("data/$fileName")
        val reader = BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8), 8 * 1024)
        // The whole file is read into memory and the stream is closed by use before any parsing
        // starts. A missing asset throws from assets.open before this point.
        val lines = reader.use { it.readLines() }

        for (line in lines) {
            // The blank check runs on the untrimmed line. Only lines whose very first non-space
            // characters are "//" are skipped as comments.
            if (line.isEmpty()) continue
            var lineStr: String = line.trim()
            if (lineStr.startsWith("//")) continue
            val words = lineStr.split("|")

            val item = WordItem(
                context,
                words[0].trim(),
                words[1].trim(),
                words[2].trim(),
                words[3].trim()
            ).apply { setTopic(topic) }

            // The fifth field is optional. Lines with only four fields keep whatever defaults
            // WordItem gives the extra properties.
            if (words.size >= 5) {

                lineStr = words[4].trim()
                val extraInfo = lineStr.split("&")
                for (key in extraInfo) {

                    // Each extra must contain '='. Only the text between the first and second '='
                    // becomes the value, and the value is not trimmed, unlike the key.
                    val wordpair: List<String> = key.split("=")
                    val col3 = wordpair[0].trim()

                    // Keys are compared ignoring case. Unrecognised keys are skipped silently. If
                    // a key repeats on one line, the later value overwrites the earlier one.
                    when {
                        col3.equals("pl", ignoreCase = true) -> item.setMeaning(wordpair[1])
                        col3.equals("es", ignoreCase = true) -> item.setExample(wordpair[1])
                        col3.equals("fr", ignoreCase = true) -> item.setDefinition(wordpair[1])
                        col3.equals("vi", ignoreCase = true) -> item.setSynonym(wordpair[1])
                        col3.equals("ar", ignoreCase = true) -> item.setAnswer(wordpair[1])
                        col3.equals("id", ignoreCase = true) -> item.setHint(wordpair[1])
                        col3.equals("ru", ignoreCase = true) -> item.setNote(wordpair[1])
                        col3.equals("de", ignoreCase = true) -> item.setUsage(wordpair[1])
                        col3.equals("pt", ignoreCase = true) -> item.setOrigin(wordpair[1])
                        col3.equals("ja", ignoreCase = true) -> item.setCategory(wordpair[1])
                        col3.equals("ko", ignoreCase = true) -> item.setLevel(wordpair[1])
                        col3.equals("it", ignoreCase = true) -> item.setTag(wordpair[1])
                        col3.equals("tr", ignoreCase = true) -> item.setSource(wordpair[1])
                        col3.equals("ms", ignoreCase = true) -> item.setAlternate(wordpair[1])
                        col3.equals("th", ignoreCase = true) -> item.setTranslation(wordpair[1])
                        col3.equals("po", ignoreCase = true) -> item.setMemo(wordpair[1])
                        col3.equals("nl", ignoreCase = true) -> item.setContext(wordpair[1])
                        col3.equals("sv", ignoreCase = true) -> item.setLabel(wordpair[1])
                        col3.equals("ro", ignoreCase = true) -> item.setKind(wordpair[1])
                        col3.equals("hi", ignoreCase = true) -> item.setRegion(wordpair[1])
                        col3.equals("cs", ignoreCase = true) -> item.setFormal(wordpair[1])
                        col3.equals("cns", ignoreCase = true) -> item.setSimplified(wordpair[1])
                        col3.equals("cnt", ignoreCase = true) -> item.setSlang(wordpair[1])
                        col3.equals("nb", ignoreCase = true) -> item.setPlural(wordpair[1])
                        col3.equals("da", ignoreCase = true) -> item.setVariant(wordpair[1])
                        col3.equals("fi", ignoreCase = true) -> item.setSubject(wordpair[1])
                        col3.equals("gr", ignoreCase = true) -> item.setTheme(wordpair[1])
                        col3.equals("he", ignoreCase = true) -> item.setMood(wordpair[1])
                        col3.equals("bn", ignoreCase = true) -> item.setUsageNote(wordpair[1])
                        col3.equals("uk", ignoreCase = true) -> item.setForm(wordpair[1])
                        col3.equals("hu", ignoreCase = true) -> item.setGloss(wordpair[1])
                    }
                }
            }

            // Every parsed line is kept here, whereas loadFilteredTopicItems drops favourites.
            itemList.add(item)
        }

        return itemList
    }

    /**
     * Resolves the topic to a file name and parses it with readItemsFromFile. loadTopicCards2 and
     * loadTopicWords do exactly the same.
     */
    fun loadTopicItems2(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }

    fun loadTopicCards2(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }


    /**
     * Uses the same parsing rules as readItemsFromFile, but leaves out items whose isFavorite() is
     * true.
     */
    fun loadFilteredTopicItems(context: Context, fileName: String, topic: String): ArrayList<WordItem> {
        val itemList = ArrayList<WordItem>()
        val inputStream: InputStream = context.assets.open("data/$fileName")
        val reader = BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8), 8 * 1024)
        val lines = reader.use { it.readLines() }

        for (line in lines) {
            if (line.isEmpty()) continue
            var lineStr: String = line.trim()
            if (lineStr.startsWith("//")) continue
            val words = lineStr.split("|")

            val item = WordItem(
                context,
                words[0].trim(),
                words[1].trim(),
                words[2].trim(),
                words[3].trim()
            ).apply { setTopic(topic) }

            if (words.size >= 5) {

                lineStr = words[4].trim()
                val extraInfo = lineStr.split("&")
                for (key in extraInfo) {

                    val wordpair: List<String> = key.split("=")
                    val col3 = wordpair[0].trim()

                    when {
                        col3.equals("pl", ignoreCase = true) -> item.setMeaning(wordpair[1])
                        col3.equals("es", ignoreCase = true) -> item.setExample(wordpair[1])
                        col3.equals("fr", ignoreCase = true) -> item.setDefinition(wordpair[1])
                        col3.equals("vi", ignoreCase = true) -> item.setSynonym(wordpair[1])
                        col3.equals("ar", ignoreCase = true) -> item.setAnswer(wordpair[1])
                        col3.equals("id", ignoreCase = true) -> item.setHint(wordpair[1])
                        col3.equals("ru", ignoreCase = true) -> item.setNote(wordpair[1])
                        col3.equals("de", ignoreCase = true) -> item.setUsage(wordpair[1])
                        col3.equals("pt", ignoreCase = true) -> item.setOrigin(wordpair[1])
                        col3.equals("ja", ignoreCase = true) -> item.setCategory(wordpair[1])
                        col3.equals("ko", ignoreCase = true) -> item.setLevel(wordpair[1])
                        col3.equals("it", ignoreCase = true) -> item.setTag(wordpair[1])
                        col3.equals("tr", ignoreCase = true) -> item.setSource(wordpair[1])
                        col3.equals("ms", ignoreCase = true) -> item.setAlternate(wordpair[1])
                        col3.equals("th", ignoreCase = true) -> item.setTranslation(wordpair[1])
                        col3.equals("po", ignoreCase = true) -> item.setMemo(wordpair[1])
                        col3.equals("nl", ignoreCase = true) -> item.setContext(wordpair[1])
                        col3.equals("sv", ignoreCase = true) -> item.setLabel(wordpair[1])
                        col3.equals("ro", ignoreCase = true) -> item.setKind(wordpair[1])
                        col3.equals("hi", ignoreCase = true) -> item.setRegion(wordpair[1])
                        col3.equals("cs", ignoreCase = true) -> item.setFormal(wordpair[1])
                        col3.equals("cns", ignoreCase = true) -> item.setSimplified(wordpair[1])
                        col3.equals("cnt", ignoreCase = true) -> item.setSlang(wordpair[1])
                        col3.equals("nb", ignoreCase = true) -> item.setPlural(wordpair[1])
                        col3.equals("da", ignoreCase = true) -> item.setVariant(wordpair[1])
                        col3.equals("fi", ignoreCase = true) -> item.setSubject(wordpair[1])
                        col3.equals("gr", ignoreCase = true) -> item.setTheme(wordpair[1])
                        col3.equals("he", ignoreCase = true) -> item.setMood(wordpair[1])
                        col3.equals("bn", ignoreCase = true) -> item.setUsageNote(wordpair[1])
                        col3.equals("uk", ignoreCase = true) -> item.setForm(wordpair[1])
                        col3.equals("hu", ignoreCase = true) -> item.setGloss(wordpair[1])
                    }
                }
            }

            // The favourite check runs after all extras are applied, so it sees the fully built
            // item.
            if (!item.isFavorite()) {
                itemList.add(item)
            }
        }

        return itemList
    }

    /**
     * Parses the course index. Each data line needs at least seven '|' fields. The first two
     * fields must be integers, and the seventh holds '%'-separated key=value pairs.
     */
    fun loadCourseList(context: Context): ArrayList<VocabMapForm.WordPair> {
        val itemList = ArrayList<VocabMapForm.WordPair>()
        val inputStream: InputStream = context.assets.open("data/vocab_course/_course.txt")
        // alternates between 1 and 2 for consecutive entries, starting with 1
        var col13 = true
        val reader = BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8), 8 * 1024)
        val lines = reader.use { it.readLines() }

        for (line in lines) {
            if (line.isEmpty()) continue
            var lineStr: String = line.trim()
            if (lineStr.startsWith("//")) continue
            val words = lineStr.split("|")
            val trant: MutableMap<String, String> = HashMap()
            // Duplicate keys in this field resolve to the last value. Keys and values are stored
            // untrimmed, and each pair must contain '='.
            val trantStr = words[6].split("%")
            for (combo in trantStr) {
                val word = combo.split("=")
                trant[word[0]] = word[1]
            }

            val item = VocabMapForm.WordPair(
                words[0].toInt(), words[1].toInt(),
                words[2], words[3], words[4], words[5],
                (if (col13) 1 else 2), "", "", trant
            )
            // Only lines that produce an entry flip the flag, because blank and comment lines skip
            // this step. For example, data lines one, two and three receive 1, 2 and 1 regardless
            // of comment lines between them.
            col13 = !col13
            itemList.add(item)
        }

        return itemList
    }

    fun loadTopicWords(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }

}
