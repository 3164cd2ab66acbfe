package app.topics

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import java.util.ArrayList
import java.util.Locale

object AppUtils {

    /**
     * Topic adına göre txt dosya adını döner; bilinmeyen topic için boş string döner.
     */
    fun topicFileName(topic: String): String {
        // Topic matching ignores case, so "animals" and "ANIMALS" both map to "animals.txt".
        // Lowercasing with Locale.ROOT keeps the result the same on every device; under a Turkish
        // locale, "I" would lowercase to a dotless "ı" and keys such as "Insects" would stop
        // matching.
        val t = topic.lowercase(Locale.ROOT)
        // The first equal key wins, and any topic not listed here maps to an empty file name,
        // which callers pass on unchanged.
        return when {
            t == "Alphabet".lowercase(Locale.ROOT) -> "alphabets.txt"
            t == "AncientEgypt".lowercase(Locale.ROOT) -> "ancient_egypt.txt"
            t == "AncientGreece".lowercase(Locale.ROOT) -> "ancient_greece.txt"
            t == "Animals".lowercase(Locale.ROOT) -> "animals.txt"
            t == "Appliances".lowercase(Locale.ROOT) -> "appliances.txt"
            t == "Bathroom".lowercase(Locale.ROOT) -> "bathroom.txt"
            t == "BodyParts".lowercase(Locale.ROOT) -> "bodyparts.txt"
            t == "ClothesAndAccessories".lowercase(Locale.ROOT) -> "clothes.txt"
            t == "Colors".lowercase(Locale.ROOT) -> "colors.txt"
            t == "DailyRoutines".lowercase(Locale.ROOT) -> "daily_routines.txt"
            t == "DaysOfWeek".lowercase(Locale.ROOT) -> "daysofweek.txt"
            t == "Drinks".lowercase(Locale.ROOT) -> "drinks.txt"
            t == "Easter".lowercase(Locale.ROOT) -> "easter.txt"
            t == "Emotions".lowercase(Locale.ROOT) -> "emotions.txt"
            t == "Family".lowercase(Locale.ROOT) -> "family.txt"
            t == "Flags".lowercase(Locale.ROOT) -> "flags_all.txt"
            t == "Flowers".lowercase(Locale.ROOT) -> "flowers.txt"
            t == "Food".lowercase(Locale.ROOT) -> "food.txt"
            t == "Fruits".lowercase(Locale.ROOT) -> "fruits.txt"
            t == "Graduation".lowercase(Locale.ROOT) -> "graduation.txt"
            t == "Halloween".lowercase(Locale.ROOT) -> "halloween.txt"
            t == "Health".lowercase(Locale.ROOT) -> "health.txt"
            t == "HealthyBreakfast".lowercase(Locale.ROOT) -> "healthy_breakfast.txt"
            t == "Insects".lowercase(Locale.ROOT) -> "insects.txt"
            t == "Kitchen".lowercase(Locale.ROOT) -> "kitchen.txt"
            t == "Landmarks".lowercase(Locale.ROOT) -> "landmarks.txt"
            t == "LivingRoom".lowercase(Locale.ROOT) -> "livingroom.txt"
            t == "Medicine".lowercase(Locale.ROOT) -> "medicine.txt"
            t == "Months".lowercase(Locale.ROOT) -> "months.txt"
            t == "MusicalInstruments".lowercase(Locale.ROOT) -> "music_instruments.txt"
            t == "Nature".lowercase(Locale.ROOT) -> "nature.txt"
            t == "Numbers".lowercase(Locale.ROOT) -> "numbers.txt"
            t == "Occupations".lowercase(Locale.ROOT) -> "occupations.txt"
            t == "PartsOfHorse".lowercase(Locale.ROOT) -> "parts_of_horse.txt"
            t == "Places".lowercase(Locale.ROOT) -> "places.txt"
            t == "School".lowercase(Locale.ROOT) -> "schoolitems.txt"
            t == "Shapes".lowercase(Locale.ROOT) -> "shapes.txt"
            t == "SolarSystem".lowercase(Locale.ROOT) -> "solar_system.txt"
            t == "Sport".lowercase(Locale.ROOT) -> "sports.txt"
            t == "SummerTime".lowercase(Locale.ROOT) -> "summer_time.txt"
            t == "Technology".lowercase(Locale.ROOT) -> "technology.txt"
            t == "Transport".lowercase(Locale.ROOT) -> "transport.txt"
            t == "Vegetables".lowercase(Locale.ROOT) -> "vegetables.txt"
            t == "Verbs".lowercase(Locale.ROOT) -> "verbs.txt"
            t == "Weather".lowercase(Locale.ROOT) -> "weather.txt"
            t == "Christmas".lowercase(Locale.ROOT) -> "xmas.txt"
            t == "FairyTales".lowercase(Locale.ROOT) -> "fairy_tales.txt"
            t == "PrepositionsOfPlace".lowercase(Locale.ROOT) -> "prepositions.txt"
            t == "ChildrenBedroom".lowercase(Locale.ROOT) -> "children_bedroom.txt"
            t == "CleaningSupplies".lowercase(Locale.ROOT) -> "cleaning_supplies.txt"
            t == "Containers".lowercase(Locale.ROOT) -> "containers.txt"
            t == "SpecialEvents".lowercase(Locale.ROOT) -> "special_events.txt"
            t == "Stationery".lowercase(Locale.ROOT) -> "stationery.txt"
            t == "Tools".lowercase(Locale.ROOT) -> "tools.txt"
            t == "Landform".lowercase(Locale.ROOT) -> "landform.txt"
            t == "Camping".lowercase(Locale.ROOT) -> "camping.txt"
            t == "Winter".lowercase(Locale.ROOT) -> "winter.txt"
            t == "Plants".lowercase(Locale.ROOT) -> "plants.txt"
            t == "SeaAnimals".lowercase(Locale.ROOT) -> "sea_animals.txt"
            t == "Toys".lowercase(Locale.ROOT) -> "toys.txt"
            t == "Shops".lowercase(Locale.ROOT) -> "shops.txt"
            t == "AmusementPark".lowercase(Locale.ROOT) -> "amusement_park.txt"
            // These last keys are compared as written, without lowercasing, so they must stay
            // all-lowercase or they can never match the lowercased input.
            t == "topic_street_food" -> "street_food.txt"
            t == "topic_japan" -> "topic_japan.txt"
            t == "topic_prehistory" -> "topic_prehistory.txt"
            t == "topic_football" -> "topic_football.txt"
            else -> ""
        }
    }

    fun showInfoDialog(context: Context, item: WordItem) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.popup_vocab4)
        dialog.setTitle(item.word)

        // The view with id close3 is used as the image target for the word's picture.
        val image = dialog.findViewById<ImageView>(R.id.close3)
        loadVocabImage(context, image, item.imageName)

        val buttonOk = dialog.findViewById<Button>(R.id.btn_OK2)
        // The OK button is the only dismiss action wired here.
        buttonOk.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * The count is taken from the same mapped file the load functions read, so an unknown topic is
     * counted against an empty file name.
     */
    fun topicFileCount(pThis: Context, topicStr: String): Int {
        val fileName = topicFileName(topicStr)
        return countWordsInFile(pThis, fileName)
    }

    /**
     * This resolves the file from the topic and passes the caller's original topic string, not the
     * lowercased one, on to the reader.
     */
    fun loadTopicItems5(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }

    /**
     * Returns false at the first permission not granted. With no permissions passed, the loop
     * never runs and the result is true.
     */
    fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * This does the same as loadTopicItems5: it maps the topic to a file name and reads that
     * file's items.
     */
    fun loadTopicEntries3(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }

    /**
     * This does the same as loadTopicItems5: it maps the topic to a file name and reads that
     * file's items.
     */
    fun loadTopicList4(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }

    fun isNetworkAvailable(pContext: Context): Boolean {
        val connectivityManager = pContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, so null is treated as
        // offline before isConnected is read.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * A null engine makes this a silent no-op. Any exception from the engine is swallowed, so
     * speech failures never reach the caller.
     */
    fun speakText(text: String, speech: TextToSpeech?) {
        if (speech == null) return
        try {
            // The rate is set again on every call, so a rate changed elsewhere on the same engine
            // is overridden here.
            speech.setSpeechRate(0.65f)
            // QUEUE_FLUSH drops whatever is still being spoken, so rapid taps speak only the
            // latest word.
            speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        } catch (e: Exception) {
        }
    }

    /**
     * This does the same as loadTopicItems5: it maps the topic to a file name and reads that
     * file's items.
     */
    fun loadTopicWords3(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }
}
