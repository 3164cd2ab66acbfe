package app.topics

import android.content.Context
import app.base.CountryQuiz
import app.base.FinnishCharacter

object AppUtils {
    /**
     * Maps "avatar N" for N from 1 to 37 to "avatar_N"; any other input, including a differently
     * spaced or cased name, yields an empty string.
     */
    fun avatarResourceName(avatarName: String): String {
         return when (avatarName) { 
            "avatar 1"  -> "avatar_1"
            "avatar 2"  -> "avatar_2"
            "avatar 3"  -> "avatar_3"
            "avatar 4"  -> "avatar_4"
            "avatar 5"  -> "avatar_5"
            "avatar 6"  -> "avatar_6"
            "avatar 7"  -> "avatar_7"
            "avatar 8"  -> "avatar_8"
            "avatar 9"  -> "avatar_9"
            "avatar 10" -> "avatar_10"
            "avatar 11" -> "avatar_11"
            "avatar 12" -> "avatar_12"
            "avatar 13" -> "avatar_13"
            "avatar 14" -> "avatar_14"
            "avatar 15" -> "avatar_15"
            "avatar 16" -> "avatar_16"
            "avatar 17" -> "avatar_17"
            "avatar 18" -> "avatar_18"
            "avatar 19" -> "avatar_19"
            "avatar 20" -> "avatar_20"
            "avatar 21" -> "avatar_21"
            "avatar 22" -> "avatar_22"
            "avatar 23" -> "avatar_23"
            "avatar 24" -> "avatar_24"
            "avatar 25" -> "avatar_25"
            "avatar 26" -> "avatar_26"
            "avatar 27" -> "avatar_27"
            "avatar 28" -> "avatar_28"
            "avatar 29" -> "avatar_29"
            "avatar 30" -> "avatar_30"
            "avatar 31" -> "avatar_31"
            "avatar 32" -> "avatar_32"
            "avatar 33" -> "avatar_33"
            "avatar 34" -> "avatar_34"
            "avatar 35" -> "avatar_35"
            "avatar 36" -> "avatar_36"
            "avatar 37" -> "avatar_37"
            else -> ""
        }
    }

     fun loadTopicItems(pActivity: Context, topic: String): ArrayList<*> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

     /**
      * Returns an empty string when the stored avatar name is not one of the 37 known names.
      */
     fun currentAvatarResource(context: Context): String {
         val currentAvatar = UserPrefs.getUserAvatar(context)
         return avatarResourceName(currentAvatar)
     }

     fun loadTopicQuizzes(
         pActivity: Context,
         topic: String
     ): ArrayList<*> {
         val fileName = topicFileName(topic)
         return readItemsFromFile(pActivity, fileName, topic)
     }

    fun loadCountryQuizzes(context: Context): ArrayList<CountryQuiz> {
        val quizzes = ArrayList<CountryQuiz>()
        val inputStream = context.assets.open("data/countries/country_quizzes_shuffled.txt")
        // useLines closes the reader and the asset stream when the sequence ends, including on an
        // exception.
        inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.forEach { line ->
                if (line.isNotEmpty() && !line.trim().contains("//")) {
                    // Fields are pipe-separated; field 0 is never read here, and a line with fewer
                    // than six fields throws IndexOutOfBoundsException and aborts the whole load.
                    val parts = line.trim().split("|")
                    val countryName = parts[1]
                    val correctAnswer = parts[2]
                    val wrong1 = parts[3]
                    val wrong2 = parts[4]
                    val wrong3 = parts[5]

                    // The correct answer is added last and then shuffled, so its position differs
                    // per load; callers must compare by value, not index.
                    val options = ArrayList<String>().apply {
                        add(wrong1)
                        add(wrong2)
                        add(wrong3)
                        add(correctAnswer)
                        shuffle()
                    }

                    quizzes.add(CountryQuiz(countryName, options, correctAnswer))
                }
            }
        }
        return quizzes
    }

     fun loadFinnishCharacters(context: Context): ArrayList<FinnishCharacter> {
        val characters = ArrayList<FinnishCharacter>()
        val inputStream = context.assets.open("data/finnish_characters.txt")
        inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.forEach { line ->
                if (line.isNotEmpty() && !line.trim().contains("//")) {
                    // Needs at least three pipe-separated fields; fewer throws and aborts the
                    // load. Extra fields are ignored.
                    val parts = line.trim().split("|")
                    characters.add(FinnishCharacter(parts[0], parts[1], parts[2]))
                }
            }
        }
        return characters
    }

}
