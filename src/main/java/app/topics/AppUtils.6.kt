package app.topics

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Comparator
import java.util.Locale
import java.util.Random

/**
 * Stateless helpers for topic word lists, resource lookup, unit conversion and the app's styled
 * dialogs; the only state is cacheVersion.
 */
object AppUtils {
    fun sortPassedLast(passedWords: ArrayList<String?>, data: ArrayList<WordItem>): ArrayList<WordItem> {
        // An empty exclusion list or one at least as long as data returns the same list instance
        // unsorted, so callers may get back the object they passed in.
        return if (passedWords.size <= 0 || passedWords.size >= data.size) {
            data
        } else {
            val sorted: ArrayList<WordItem> = ArrayList<WordItem>()
            val notPassed: ArrayList<WordItem> = ArrayList<WordItem>()
            val passed: ArrayList<WordItem> = ArrayList<WordItem>()
            try {
                // Stable partition: words not yet passed keep their original relative order and
                // come first, passed words follow in their own original order.
                outer@ for (item in data) {
                    for (word in passedWords) {
                        // Calling equals on the possibly null passed word is fine in Kotlin; a
                        // null entry matches only a null word.
                        if (word.equals(item.getWord(), ignoreCase = true)) {
                            passed.add(item)
                            // Jumps to the next item so a word listed twice in passedWords is
                            // still added only once.
                            continue@outer
                        }
                    }
                    notPassed.add(item)
                }
                sorted.addAll(notPassed)
                sorted.addAll(passed)
            } catch (ignored: Exception) {
            }
            sorted
        }
    }

    fun getDrawableId(context: Context, name: String): Int {
        // Returns 0 when no drawable has this name, so callers must check before using the id.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName())
    }

    fun dpToPx(dp: Float, context: Context): Int {
        // Truncates toward zero, so 1.5dp at density 1.0 gives 1px rather than 2.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()).toInt()
    }

    fun spToPx(sp: Float, context: Context): Int {
        // Scales by the user's font size setting as well as density, unlike dpToPx.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sp,
            context.getResources().getDisplayMetrics()
        ).toInt()
    }

    fun getPageIndex(): Int {
        // Reads cacheVersion, which nothing in this object ever changes, so this returns 0.
        return cacheVersion
    }

    private var cacheVersion = 0

    /**
     * Any index outside 2..18, including 1, 0 and negatives, falls back to "bike"; e.g. index 4
     * gives "s3_car".
     */
    fun getS3ImageKey(index: Int): String {
        var imageName = "bike"
        when (index) {
            2 -> imageName = "boat"
            3 -> imageName = "boy_1"
            4 -> imageName = "car"

            5 -> imageName = "egypt_1"
            6 -> imageName = "egypt_2"
            7 -> imageName = "flower_1"
            8 -> imageName = "flower_2"

            9 -> imageName = "flower_3"
            10 -> imageName = "plant_1"
            11 -> imageName = "plant_2"
            12 -> imageName = "queen"

            13 -> imageName = "witch"
            14 -> imageName = "zeus"
            15 -> imageName = "bag"
            16 -> imageName = "kite"

            17 -> imageName = "truck"
            18 -> imageName = "vase"
        }


        return "s3_" + imageName
    }

    /**
     * Any index outside 2..45 falls back to "alien_1", so index 1 and unknown indices share that
     * image.
     */
    fun getImageName(index: Int): String {
        var imageName = "alien_1"
        when (index) {
            2 -> imageName = "ball_1"
            3 -> imageName = "ball_2"
            4 -> imageName = "cake_1"

            5 -> imageName = "cake_2"
            6 -> imageName = "cap"
            7 -> imageName = "captain_america"
            8 -> imageName = "carrot"

            9 -> imageName = "cup_1"
            10 -> imageName = "cup_2"
            11 -> imageName = "helicopter"
            12 -> imageName = "hotairballoon"

            13 -> imageName = "house_1"
            14 -> imageName = "house_2"
            15 -> imageName = "ironman"
            16 -> imageName = "kid_1"

            17 -> imageName = "kid_2"
            18 -> imageName = "kid_3"
            19 -> imageName = "popsicle"
            20 -> imageName = "superboy"

            21 -> imageName = "supergirl_1"
            22 -> imageName = "supergirl_2"
            23 -> imageName = "supergirl"
            24 -> imageName = "superman"

            25 -> imageName = "xmas_ornament_ball_1"
            26 -> imageName = "xmas_santa"
            27 -> imageName = "xmas_tree"
            28 -> imageName = "castle"

            29 -> imageName = "clown"
            30 -> imageName = "dragon"
            31 -> imageName = "fairy"
            32 -> imageName = "mushroom_house"

            33 -> imageName = "princess"
            34 -> imageName = "pumpkin_house"
            35 -> imageName = "pumpkin"
            36 -> imageName = "robot_1"

            37 -> imageName = "robot_2"
            38 -> imageName = "robot_3"
            39 -> imageName = "spaceship_1"
            40 -> imageName = "spaceship_2"

            41 -> imageName = "witch"
            42 -> imageName = "balloon"
            43 -> imageName = "island_1"
            44 -> imageName = "island"

            45 -> imageName = "plane"
        }


        return imageName
    }

    /**
     * Picks a random word from a random topic other than Alphabet and pExceptTopic; returns null
     * if that topic's words cannot be loaded.
     */
    fun pickRandomWord(pContext: Context, pExceptTopic: String, pExceptWords: ArrayList<WordItem>): WordItem? {
        val openTopics = ArrayList<String>()
        for (e in TopicEnum.entries) {
            if (e != TopicEnum.Alphabet) {
                // Lowercased and trimmed so the comparison below and getTopicWords see the same
                // form of the name.
                openTopics.add(e.name.lowercase().trim())
            }
        }

        for (i in openTopics.indices) {
            // Only the first match is removed; an unknown pExceptTopic leaves every topic
            // eligible.
            if (openTopics[i].equals(pExceptTopic, ignoreCase = true)) {
                openTopics.removeAt(i)
                break
            }
        }

        val random = Random()
        // nextInt throws if no topics remain, i.e. when the enum holds only Alphabet and
        // pExceptTopic.
        val randomTopic: String = openTopics.get(random.nextInt(openTopics.size))

        val words1 = getTopicWords(pContext, randomTopic)

        if (words1 == null) {
            return null
        } else {
            var counter = 0

            // Retry while the picked word is excluded, giving up after 10 attempts
            while (true) {
                counter++
                val randomIndex = random.nextInt(words1.size)

                var isExceptionWord = false
                for (u in pExceptWords.indices) {
                    if (pExceptWords[u].getWord().equals(words1.get(randomIndex).getWord(), ignoreCase = true)) {
                        isExceptionWord = true
                        break
                    }
                }

                // After the tenth try the word is returned even if it is excluded, so the result
                // can be one of pExceptWords.
                if (!isExceptionWord || counter >= 10) {
                    return words1.get(randomIndex)
                }
            }
        }
    }

    /**
     * Counts lines in assets/data/fileName that are non-empty and do not start with "//" after
     * trimming; a line of only spaces still counts.
     */
    fun countWordsInFile(context: Context, fileName: String): Int {
        var wordCount = 0

        // Throws IOException if the asset is missing; use closes the reader and the stream on
        // every path.
        val inputStream = context.assets.open("data/$fileName")
        BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->

            reader.readLines().forEach { line ->
                if (line.isNotEmpty() && !line.trim().startsWith("//")) {
                    wordCount++
                }
            }
        }

        return wordCount
    }

    /**
     * Same counting rule as countWordsInFile, including counting whitespace-only lines.
     */
    fun countEntriesInFile(context: Context, fileName: String): Int {
        var entryCount = 0

        val inputStream = context.assets.open("data/$fileName")
        BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->

            reader.readLines().forEach { line ->
                if (line.isNotEmpty() && !line.trim().startsWith("//")) {
                    entryCount++
                }
            }
        }

        return entryCount
    }

    /**
     * This and the following loaders all delegate to readItemsFromFile with the same arguments and
     * return the same result.
     */
    fun loadTopicWordsAlt(pActivity: Context, topic: String): ArrayList<WordItem> {
        val wordsList = readItemsFromFile(pActivity, topicFileName(topic), topic)
        return wordsList
    }

    fun loadTopicWordsAltTwo(pActivity: Context, topic: String): ArrayList<WordItem> {
        val wordsList = readItemsFromFile(pActivity, topicFileName(topic), topic)
        return wordsList
    }

    fun loadTopicWordsAltThree(pActivity: Context, topic: String): ArrayList<WordItem> {
        val wordsList = readItemsFromFile(pActivity, topicFileName(topic), topic)
        return wordsList
    }

    fun loadTopicWordsAltFour(pActivity: Context, topic: String): ArrayList<WordItem> {
        val wordsList = readItemsFromFile(pActivity, topicFileName(topic), topic)
        return wordsList
    }

    fun loadTopicWordsAltFive(pActivity: Context, topic: String): ArrayList<WordItem> {
        val wordsList = readItemsFromFile(pActivity, topicFileName(topic), topic)
        return wordsList
    }

    fun loadTopicWordsAltSix(pActivity: Context, topic: String): ArrayList<WordItem> {
        val wordsList = readItemsFromFile(pActivity, topicFileName(topic), topic)
        return wordsList
    }

    fun loadTopicWords2(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }

    // Alphabet -> 5; DaysOfWeek, Easter and DailyRoutines -> 11; everything else -> 12
    fun getColor(topic: String): Int {
        // Locale.ROOT keeps the match stable under locales with special casing rules, such as
        // Turkish dotted and dotless i.
        val name = topic.lowercase(Locale.ROOT)
        if (name == "Alphabet".lowercase(Locale.ROOT)) {
            return 5
        } else if (name == "DaysOfWeek".lowercase(Locale.ROOT) ||
            name == "Easter".lowercase(Locale.ROOT) ||
            name == "DailyRoutines".lowercase(Locale.ROOT)
        ) {
            return 11
        }
        return 12
    }

    /**
     * Insertion order here does not matter; the list is re-sorted by label before it is returned.
     */
    fun buildSortedTopics(): ArrayList<TopicItem> {
        val topicList: ArrayList<TopicItem> = ArrayList<TopicItem>()

        topicList.add(TopicItem(TopicEnum.Numbers))
        topicList.add(TopicItem(TopicEnum.Shapes))
        topicList.add(TopicItem(TopicEnum.Colors))
        topicList.add(TopicItem(TopicEnum.DaysOfWeek))
        topicList.add(TopicItem(TopicEnum.Months))
        topicList.add(TopicItem(TopicEnum.BodyParts))
        topicList.add(TopicItem(TopicEnum.Family))
        topicList.add(TopicItem(TopicEnum.Animals))
        topicList.add(TopicItem(TopicEnum.Insects))
        topicList.add(TopicItem(TopicEnum.Emotions))
        topicList.add(TopicItem(TopicEnum.Fruits))
        topicList.add(TopicItem(TopicEnum.Food))
        topicList.add(TopicItem(TopicEnum.Drinks))
        topicList.add(TopicItem(TopicEnum.Vegetables))
        topicList.add(TopicItem(TopicEnum.Nature))
        topicList.add(TopicItem(TopicEnum.Flowers))
        topicList.add(TopicItem(TopicEnum.Transport))
        topicList.add(TopicItem(TopicEnum.Technology))
        topicList.add(TopicItem(TopicEnum.ClothesAndAccessories))
        topicList.add(TopicItem(TopicEnum.Sport))
        topicList.add(TopicItem(TopicEnum.Appliances))
        topicList.add(TopicItem(TopicEnum.Bathroom))
        topicList.add(TopicItem(TopicEnum.LivingRoom))
        topicList.add(TopicItem(TopicEnum.Verbs))
        topicList.add(TopicItem(TopicEnum.Occupations))

        topicList.add(TopicItem(TopicEnum.School))
        topicList.add(TopicItem(TopicEnum.Graduation))

        topicList.add(TopicItem(TopicEnum.Places))

        topicList.add(TopicItem(TopicEnum.Kitchen))
        topicList.add(TopicItem(TopicEnum.Weather))

        topicList.add(TopicItem(TopicEnum.Flags))

        topicList.add(TopicItem(TopicEnum.Health))
        topicList.add(TopicItem(TopicEnum.Medicine))

        topicList.add(TopicItem(TopicEnum.Christmas))
        topicList.add(TopicItem(TopicEnum.Easter))
        topicList.add(TopicItem(TopicEnum.Halloween))
        topicList.add(TopicItem(TopicEnum.MusicalInstruments))
        topicList.add(TopicItem(TopicEnum.ChildrenBedroom))
        topicList.add(TopicItem(TopicEnum.CleaningSupplies))
        topicList.add(TopicItem(TopicEnum.Containers))

        topicList.add(TopicItem(TopicEnum.SpecialEvents))

        topicList.add(TopicItem(TopicEnum.Stationery))
        topicList.add(TopicItem(TopicEnum.Tools))

        topicList.add(TopicItem(TopicEnum.Landform))

        topicList.add(TopicItem(TopicEnum.Camping))
        topicList.add(TopicItem(TopicEnum.Winter))
        topicList.add(TopicItem(TopicEnum.Plants))
        topicList.add(TopicItem(TopicEnum.SeaAnimals))
        topicList.add(TopicItem(TopicEnum.Toys))
        topicList.add(TopicItem(TopicEnum.Shops))
        topicList.add(TopicItem(TopicEnum.AmusementPark))


        val comparator = Comparator<TopicItem> { first, second ->
            val str1: String = first.getLabel().lowercase()
            val str2: String = second.getLabel().lowercase()

            str1.compareTo(str2)
        }
        // sortedWith is stable, so topics whose labels differ only by case keep their insertion
        // order.
        return ArrayList<TopicItem>(topicList.sortedWith(comparator))
    }

    fun showButtonDialog(context: Context, message: String, dpHeight: Int): Dialog {
        // The dialog layouts below must contain the ids looked up here; a missing view fails on
        // the !! dereferences.
        val dialog = Dialog(context, R.style.DialogStyle)

        dialog.setContentView(R.layout.dialog1_button)
        val title: TextView = dialog.findViewById<TextView>(R.id.dialogTitle)
        val tfTitle =
            TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", context)
        title.setTypeface(tfTitle)
        title.setText(message)
        val cancel: TextView? = dialog.findViewById<TextView>(R.id.dialogYes)
        val tfSubTitle =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", context)
        cancel!!.setTypeface(tfSubTitle)
        val ll = dialog.findViewById<RelativeLayout>(R.id.dialogLayout)

        // dpHeight is converted to pixels before being applied, so callers pass a
        // density-independent height.
        ll!!.getLayoutParams().height = dpToPixels(context, dpHeight)

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The single button only dismisses the dialog; no other action is wired.
        cancel.setOnClickListener(View.OnClickListener { v: View? -> dialog.dismiss() })
        dialog.show()
        return dialog
    }

    /**
     * Only the message is shown: the title parameter is not placed in any view, and neither button
     * gets a click listener.
     */
    fun showInfoDialog(context: Context, title: String, message: String, dpHeight: Int): Dialog {
        val dialog = Dialog(context, R.style.DialogStyle)

        dialog.setContentView(R.layout.dialog3_button)
        val body: TextView = dialog.findViewById<TextView>(R.id.dialogTitle)
        val tfTitle =
            TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", context)
        body.setTypeface(tfTitle)
        body.setText(message)
        val cancel: TextView? = dialog.findViewById<TextView>(R.id.dialogYes)
        val tfSubTitle =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", context)
        cancel!!.setTypeface(tfSubTitle)
        val other: TextView? = dialog.findViewById<TextView>(R.id.dialogTitleTwo)
        other!!.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", context))
        val ll = dialog.findViewById<RelativeLayout>(R.id.dialogLayout)

        ll!!.getLayoutParams().height = dpToPixels(context, dpHeight)

        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        return dialog
    }

    fun showLanguageDialog(context: Context, userLanguage: String): Dialog {
        val dialog = Dialog(context, R.style.DialogStyle)
        // Any failure while building or showing is swallowed, so the returned dialog may be
        // unshown or partly set up.
        try {
            dialog.setContentView(R.layout.dialog4_button)
            var title: TextView = dialog.findViewById<TextView>(R.id.dialogTitle)
            var tfTitle =
                TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", context)
            title.setTypeface(tfTitle)
            title.setText(getNewVersionMessage(userLanguage))
            // The same title variable is reused for each text view in turn, so the last assignment
            // is the close button.
            title = dialog.findViewById<TextView>(R.id.dialogYes)
            tfTitle = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", context)
            title.setTypeface(tfTitle)
            title.setText(updateLabel(userLanguage))
            title = dialog.findViewById<TextView>(R.id.dialogTitleTwo)
            tfTitle = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", context)
            title.setTypeface(tfTitle)
            title.setText(getCloseLabel(userLanguage))
            title.setOnClickListener(View.OnClickListener { dialog.dismiss() })
            val ll = dialog.findViewById<RelativeLayout>(R.id.dialogLayout)
            // Height is fixed at 130dp for this dialog rather than taken from a parameter.
            ll!!.getLayoutParams().height = dpToPixels(context, 130)
            dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        } catch (ignore: Exception) {
        }

        return dialog
    }

    private fun dismissDialog(di: DialogInterface, position: Int) {
        di.dismiss()
    }

    /**
     * Returns how many topics carry this code; 0 when none do.
     */
    fun countTopicsByCode(code: Int): Int {
        var countTopicsByCode = 0

        for (enumi in TopicEnum.entries) {
            if (enumi.getCode() == code) {
                countTopicsByCode++
            }
        }

        return countTopicsByCode
    }
}
