/*
 * Loads the app's word lists, quizzes, course units and translation texts from assets under data/,
 * and holds the small helpers its screens share: animations, confetti, sound and speech, dialogs
 * and unit conversions. The topic loaders in this file all turn a topic name into a file name with
 * topicFileName and parse that file with readItemsFromFile, which makes one WordItem per
 * '|'-separated line. getTopicWords chooses the loader for a topic name and sorts the result. The
 * word-list parsers skip empty lines and lines starting with "//". initDatabase must run before
 * getCourse returns a database.
 */
package app.topics

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnPreparedListener
import android.speech.tts.TextToSpeech
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdSize
import java.io.File
import java.io.InputStreamReader
import java.util.Locale
import java.util.Random
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import nl.dionsegijn.konfetti.KonfettiView
import app.base.CountryQuiz
import app.base.FinnishCharacter
import java.util.Comparator
import com.ixtebex.finnishforkid.funnyui.VocabMapForm
import java.io.BufferedReader
import java.io.InputStream
import java.nio.charset.StandardCharsets
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.widget.RelativeLayout
import android.widget.TextView
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import java.util.ArrayList
import app.topics.AppUtils.loadFilteredTopicItems
import app.topics.AppUtils.readItemsFromFile
import app.topics.AppUtils.speakText
import app.topics.AppUtils.topicFileName
import app.topics.Topic as TopicEnum
import app.topics.VocabUtils.loadTopicCards4
import app.topics.VocabUtils.loadTopicEntries
import app.topics.VocabUtils.loadTopicEntries4
import app.topics.VocabUtils.loadTopicItems3
import app.topics.VocabUtils.loadTopicItems6
import app.topics.VocabUtils.loadTopicList2
import app.topics.VocabUtils.loadTopicTiles
import app.topics.VocabUtils.loadTopicVocab
import app.topics.VocabUtils.loadTopicWordList
import app.topics.VocabUtils.loadTopicWords4
import app.topics.VocabUtils.loadVocabImage
import app.topics.VocabUtils.updateLabel
import topics.AppUtils.getNewVersionMessage
import topics.AppUtils.loadTopicEntries2
import topics.AppUtils.loadTopicItems4
import topics.AppUtils.loadTopicList3
import topics.AppUtils.loadTopicPosts
import app.base.CompoundPart
import app.base.CompoundWord
import java.io.IOException

private var gCounter = 0
/**
 * Written only by initDatabase and read only through getCourse.
 */
private var gCourse: LearningDatabase? = null
private var gIsInitialized = false

/**
 * Resolves the asset name with topicFileName and parses data/<name> with readItemsFromFile,
 * tagging every item with the topic string exactly as the caller wrote it. getTopicWords sends
 * topic_japan here, which maps to topic_japan.txt; that key is not part of the '-' merge. An
 * unknown topic gives an empty file name, so opening the data/ folder itself fails and the
 * exception reaches the caller, since nothing on this path catches it.
 */
fun getTopicCards(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Landform here, both as a single topic and inside the '-' merge, where it
 * comes after Tools. topicFileName maps the name to landform.txt, and the same failure rule as
 * getTopicCards applies to an unknown name.
 */
fun getTopicEntries(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * Runs YoYo's Tada shake on the view for 1000 ms with no start delay and an ease-in-ease-out
 * curve. Any exception from building or starting the animation is swallowed, so a caller gets no
 * signal that the shake did not start.
 */
fun playTada(view: View) {
    try {
        val techniques = Techniques.Tada
        val yoyo = YoYo.with(techniques)
        // YoYo treats Float.MAX_VALUE as its centre-pivot marker, so the view shakes about its own
        // middle on both axes.
        yoyo.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
        yoyo.interpolate(AccelerateDecelerateInterpolator())
        yoyo.delay(0)
        yoyo.duration(1000)
        // With INFINITE the shake never finishes by itself; it keeps running until the view's
        // animation is stopped from elsewhere.
        yoyo.repeat(YoYo.INFINITE)
        yoyo.playOn(view)
    } catch (e: Exception) {
    }
}

/**
 * Bounces the view in a loop: the first pass waits 2000 ms, then a 400 ms bounce runs, and the end
 * listener starts the same Animator again so the cycle repeats. Errors while building or starting
 * are swallowed, leaving the view still.
 */
fun startBounceLoop(view: View) {
    try {
        val techniques = Techniques.Bounce
        val yoyo = YoYo.with(techniques)
        yoyo.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
        yoyo.interpolate(AccelerateDecelerateInterpolator())
        yoyo.delay(2000)
        yoyo.duration(400)
        // A repeat count of 0 lets the animator actually end after one bounce; that end is what
        // fires onAnimationEnd and restarts it, which YoYo's own INFINITE repeat would never do.
        yoyo.repeat(0)
        yoyo.withListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
            }

            // Restarting on end keeps the bounce going.
            override fun onAnimationEnd(animation: Animator) {
                try {
                    // A failing restart is swallowed inside the callback, so the loop simply stops
                    // instead of throwing out of the animator's listener.
                    animation.start()
                } catch (e: Exception) {
                }
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        yoyo.playOn(view)
    } catch (e: Exception) {
    }
}

/**
 * getTopicWords sends Insects here, and the '-' merge adds it right after Animals. topicFileName
 * maps the name to insects.txt.
 */
fun getTopicList(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Kitchen here, and the '-' merge adds it after Places. topicFileName maps the
 * name to kitchen.txt.
 */
fun getTopicWords2(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * Chooses how a word is voiced: when isFavorite is false the recording audio/<audioName>.mp3 is
 * played through the given player, and when it is true the word text goes to TextToSpeech instead.
 * With a null speech engine in that second case nothing is heard. Because playAudioAsset releases
 * the player after playback, each call needs a fresh MediaPlayer. Exceptions are swallowed, so a
 * missing recording is simply silent.
 */
fun playMediaItem(context: Context, obj: WordItem, speech: TextToSpeech?, player: MediaPlayer) {
    try {
        if (!obj.isFavorite) {
            playAudioAsset(context, obj.audioName, player)
        } else {
            if (speech != null) {
                speakText(obj.word, speech)
            }
        }
    } catch (e: Exception) {
    }
}

/**
 * Converts the display width from pixels to dp, the unit the anchored adaptive banner call
 * expects, and asks for a banner of that width in the current orientation. Example: 1080 px at
 * density 2.625 is 411.4 dp, passed as 411.
 */
fun getAdaptiveBannerSize(activity: Activity): AdSize {
    var adSize: AdSize

    val display = activity.windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)

    val density = outMetrics.density
    val adWidthPixels = outMetrics.widthPixels
    // toInt truncates, so the requested width is never rounded up past the display.
    val adWidth = (adWidthPixels / density).toInt()
    adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)

    return adSize
}

/**
 * getTopicWords sends Emotions here, and the '-' merge adds it after Insects. topicFileName maps
 * the name to emotions.txt.
 */
fun loadTopic(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Appliances here, and the '-' merge adds it after Sport. The items come from
 * data/appliances.txt, tagged with the topic string as passed.
 */
fun loadTopicAppliances(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Bathroom here, and the '-' merge adds it after Appliances. topicFileName
 * maps the name to bathroom.txt.
 */
fun loadTopicBathroom(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends BodyParts here, and the '-' merge adds it fourth, after Colors.
 * topicFileName maps the name to bodyparts.txt, the same file name unit 6 of the vocabulary course
 * uses under vocab_course/.
 */
fun loadTopicBodyParts(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Camping here, and the '-' merge adds it after Landform. topicFileName maps
 * the name to camping.txt.
 */
fun loadTopicCamping(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Fruits here, and the '-' merge adds it after Emotions. topicFileName maps
 * the name to fruits.txt.
 */
fun loadTopicCards(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends ChildrenBedroom here, and the '-' merge adds it after FairyTales.
 * topicFileName maps the name to children_bedroom.txt.
 */
fun loadTopicChildrenBedroom(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Christmas here, and the '-' merge adds it after Medicine. topicFileName maps
 * the name to xmas.txt, not to a file named after the topic.
 */
fun loadTopicChristmas(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends CleaningSupplies here, and the '-' merge adds it after ChildrenBedroom.
 * topicFileName maps the name to cleaning_supplies.txt.
 */
fun loadTopicCleaningSupplies(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends ClothesAndAccessories here, and the '-' merge adds it after Transport.
 * topicFileName maps that long name to the short clothes.txt.
 */
fun loadTopicClothes(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords tests Colors first and sends it here; the '-' merge adds it third, after Shapes.
 * topicFileName maps the name to colors.txt.
 */
fun loadTopicColors(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Containers here, and the '-' merge adds it after CleaningSupplies.
 * topicFileName maps the name to containers.txt.
 */
fun loadTopicContainers(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * Plays a bundled recording through the given player: the name is lowercased and wrapped as
 * audio/<name>.mp3, the asset's slice of the package file is handed to the player, and playback
 * starts once asynchronous preparation finishes. Example: 'Koira' opens audio/koira.mp3. The
 * player is released when playback completes. Any failure, such as a missing asset or a player
 * that is not in its idle state when setDataSource runs, is swallowed and nothing plays.
 */
fun playAudioAsset(context: Context, fileName: String, player: MediaPlayer) {
    try {
        // openFd only works on assets stored uncompressed; a compressed asset makes it throw,
        // which the catch below turns into silence.
        val descriptor = context.assets.openFd("audio/" + fileName.lowercase() + ".mp3")
        val startOffset = descriptor.startOffset
        // endOffset holds the slice length, which is what setDataSource takes as its third
        // argument; the descriptor points at the whole package file, so offset plus length pick
        // out just this recording.
        val endOffset = descriptor.length

        player.setDataSource(descriptor.fileDescriptor, startOffset, endOffset)
        // prepareAsync returns at once; startAssetPlayer runs from the prepared callback, so the
        // caller is not blocked while the file is read.
        player.prepareAsync()

        // Releasing on completion frees the decoder, and any later call on this player fails,
        // which is why each recording needs its own MediaPlayer.
        player.setOnCompletionListener(OnCompletionListener { m: MediaPlayer ->
            releaseAssetPlayer(
                m
            )
        })

        player.setOnPreparedListener(OnPreparedListener { m: MediaPlayer ->
            startAssetPlayer(
                m
            )
        })
    } catch (e: Exception) {
    }
}

/**
 * getTopicWords sends DailyRoutines here, and the '-' merge adds it after MusicalInstruments.
 * topicFileName maps the name to daily_routines.txt, and topicCategory gives this topic 11.
 */
fun loadTopicDailyRoutines(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends DaysOfWeek here, and the '-' merge adds it after Christmas. topicFileName
 * maps the name to daysofweek.txt. Unlike Numbers, its list is still sorted by word in
 * getTopicWords, so weekdays come back alphabetical rather than in calendar order.
 */
fun loadTopicDaysOfWeek(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * Throws a long burst of confetti from just above the top edge of the view: particles start at
 * random x between 50 px left of the view and 50 px past its right edge, at y -50, move at 6 to 8
 * speed units, live 4000 ms and fade out. streamFor(200, 3000) emits about 200 particles per
 * second for 3 s, around 600 in all. Errors are swallowed.
 */
fun playKonfettiLong(konfettiView: KonfettiView) {
    try {
        val colors = intArrayOf(
            Color.YELLOW,
            Color.GREEN,
            Color.MAGENTA,
            Color.BLUE,
            Color.CYAN
        )
        // Angle 0 with a spread of 359 degrees covers nearly the whole circle, so particles leave
        // in every direction rather than in one jet.
        val angle = 0
        val spread = 359
        // Width is read at call time; before the view is laid out it is 0 and the emitter line
        // shrinks to x from -50 to 50.
        konfettiView.build()
            .addColors(*colors)
            .setDirection(angle.toDouble(), spread.toDouble())
            .setSpeed( 6.0f, 8.0f)
            .setFadeOutEnabled( true)
            .setTimeToLive( 4000)
            .addShapes( Shape.Square, Shape.Circle)
            .addSizes( Size(12))
            .setPosition( -50f, konfettiView.width + 50f, -50f, -50f)
            .streamFor( 200, 3000L)
    } catch (e: Exception) {
    }
}

/**
 * getTopicWords sends Food here, and the '-' merge adds it after Fruits. topicFileName maps the
 * name to food.txt.
 */
fun loadTopicExamples(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends FairyTales here, and the '-' merge adds it after SolarSystem. topicFileName
 * maps the name to fairy_tales.txt.
 */
fun loadTopicFairyTales(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * Builds the path filesDir/<LearningDatabase.fileName()> and stores a new LearningDatabase for it
 * in gCourse, passing null and 1 as the last two constructor arguments. Each call replaces the
 * stored instance, so getCourse always returns the one from the latest call.
 */
fun initDatabase(pContext: Context) {
    val dbPath = pContext.filesDir.path + File.separator + LearningDatabase.fileName()
    gCourse = LearningDatabase(pContext, dbPath, null, 1)
}

/**
 * Prepared callback set by prepareAndStartPlayer.
 */
private fun startSoundPlayer(player: MediaPlayer) {
    player.start()
}

/**
 * Completion callback set by prepareAndStartPlayer; after release the player cannot be started
 * again.
 */
private fun releaseSoundPlayer(player: MediaPlayer) {
    player.release()
}

// Lowercasing a dotted capital I in English leaves "i" plus a combining dot; fold it back to "i".
fun normalizeTopic(str: String): String {
    return str.lowercase(Locale.ENGLISH)
        .replace("i\u0307", "i")
}

/**
 * Prepared callback set by playAudioAsset; it runs only after prepareAsync has finished.
 */
private fun startAssetPlayer(player: MediaPlayer) {
    player.start()
}

/**
 * Returns a value in pLow..pHigh with both ends included: nextInt(n) yields 0..n-1, so pLow 3 and
 * pHigh 7 give nextInt(5) in 0..4, shifted to 3..7. pHigh must be at least pLow; otherwise the
 * bound is zero or negative and nextInt throws IllegalArgumentException. A new Random is made on
 * every call.
 */
fun randomInt(pLow: Int, pHigh: Int): Int {
    return Random().nextInt(pHigh + 1 - pLow) + pLow
}

/**
 * Completion callback set by playAudioAsset.
 */
private fun releaseAssetPlayer(player: MediaPlayer) {
    player.release()
}


/**
 * getTopicWords sends Flags here, and the '-' merge adds it after Weather. topicFileName maps the
 * name to flags_all.txt.
 */
fun loadTopicFlags(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

// Each line holds four '|'-separated fields, an optional "1" flag and optional '&'-separated
// key=value attributes; empty lines and lines starting with "//" are skipped.
fun readItemsFromAsset(context: Context, fileName: String): ArrayList<WordItem> {
    val items = ArrayList<WordItem>()
    // Reads data/<fileName>. Unlike readItemsFromFile, the fifth field here is a favourite flag
    // and the attributes sit in the sixth field, and every item's topic is set to an empty string
    // instead of a topic name.
    val path = "data/$fileName"

    val stream = context.assets.open(path)
    val reader = InputStreamReader(stream, Charsets.UTF_8)
    // The whole file is read before parsing starts; use closes the reader, and with it the asset
    // stream, even if reading fails.
    val lines = reader.buffered().use { it.readLines() }
    lines.forEach { line ->
        if (line.isNotEmpty() && (line.trim().startsWith("//").not())) {
            // The line is trimmed before splitting and each field is trimmed again, so 'a | b | c
            // | d' yields a, b, c and d. A line with fewer than four fields makes parts[3] throw
            // IndexOutOfBoundsException, which is not caught and ends the whole load.
            val parts = line.trim().split("|")
            val item = WordItem(
                context,
                parts[0].trim(),
                parts[1].trim(),
                parts[2].trim(),
                parts[3].trim()
            )
            item.topic = ""
            // '1' in any case sets the flag; anything else, including '0' or an empty fifth field,
            // clears it. Example: 'a|b|c|d|1' gives isFavorite true, 'a|b|c|d' leaves the flag as
            // WordItem set it.
            if (parts.size >= 5) {
                item.isFavorite = parts[4].trim().equals("1", true)
            }
            if (parts.size >= 6) {
                // Only the pl attribute is read and other keys are ignored. Its value is the text
                // between the first and second '=', not trimmed, so 'pl=x ' keeps the trailing
                // space; an attribute with no '=' makes keyValue[1] throw.
                val attrs = parts[5].trim().split("&")
                attrs.forEach { attr ->
                    val keyValue = attr.split("=")
                    val name = keyValue[0]
                    if (name.trim().equals("pl", true)) {
                        item.meaning = keyValue[1]
                    }
                }
            }
            items.add(item);
        }
    }
    return items
}

private val bounceInLeft = Techniques.BounceInLeft
private val slideOutLeft = Techniques.SlideOutLeft
private val bounceInRight = Techniques.BounceInRight
private val slideOutRight = Techniques.SlideOutRight

/**
 * A shorter, lighter version of playKonfettiLong: same colours, shapes, size, speed, direction and
 * emitter line, but particles live 2000 ms and the stream runs for 1200 ms at about 100 per
 * second, roughly 120 particles in all. Errors are swallowed.
 */
fun playKonfettiShort(konfettiView: KonfettiView) {
    try {
        val colors = intArrayOf(
            Color.YELLOW,
            Color.GREEN,
            Color.MAGENTA,
            Color.BLUE,
            Color.CYAN
        )
        val angle = 0
        val spread = 359
        konfettiView.build()
            .addColors(*colors)
            .setDirection(angle.toDouble(), spread.toDouble())
            .setSpeed( 6.0f, 8.0f)
            .setFadeOutEnabled( true)
            .setTimeToLive( 2000)
            .addShapes( Shape.Square, Shape.Circle)
            .addSizes( Size(12))
            .setPosition( -50f, konfettiView.width + 50f, -50f, -50f)
            .streamFor( 100, 1200L)
    } catch (e: Exception) {
    }
}

/**
 * getTopicWords sends topic_football here; that key is matched as a literal string and is not part
 * of the '-' merge. topicFileName maps it to topic_football.txt.
 */
fun loadTopicFootball(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Numbers here. In the '-' merge the list this call returns is the base that
 * every other topic is appended to, and for the single topic it keeps file order because the final
 * sort skips Numbers. topicFileName maps the name to numbers.txt.
 */
fun loadTopicNumbers(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Graduation here, and the '-' merge adds it after School. topicFileName maps
 * the name to graduation.txt.
 */
fun loadTopicQuiz(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Family here, and the '-' merge adds it after Halloween. topicFileName maps
 * the name to family.txt, and topicImageName and topicFolderName give it a picture and folder too.
 */
fun loadTopicSentences(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends topic_street_food here; it is matched literally and left out of the '-'
 * merge. topicFileName maps it to street_food.txt, dropping the topic_ prefix.
 */
fun loadTopicStreetFood(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends SummerTime here. It is not part of the '-' merge, so its words only appear
 * when the topic is asked for by name. topicFileName maps the name to summer_time.txt.
 */
fun loadTopicSummerTime(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Technology here, and the '-' merge adds it after Flags. topicFileName maps
 * the name to technology.txt.
 */
fun loadTopicTechnology(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Tools here, and the '-' merge adds it after Stationery. topicFileName maps
 * the name to tools.txt.
 */
fun loadTopicTools(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Toys here, and the '-' merge adds it last, after SeaAnimals. topicFileName
 * maps the name to toys.txt.
 */
fun loadTopicToys(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Transport here, and the '-' merge adds it after Flowers. topicFileName maps
 * the name to transport.txt.
 */
fun loadTopicTransport(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Vegetables here, and the '-' merge adds it after Drinks. topicFileName maps
 * the name to vegetables.txt.
 */
fun loadTopicVegetables(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Verbs here, and the '-' merge adds it after LivingRoom. topicFileName maps
 * the name to verbs.txt.
 */
fun loadTopicVerbs(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Weather here, and the '-' merge adds it after Kitchen. topicFileName maps
 * the name to weather.txt.
 */
fun loadTopicWeather(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * getTopicWords sends Winter here, and the '-' merge adds it after Camping. topicFileName maps the
 * name to winter.txt.
 */
fun loadTopicWinter(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * Builds the 37 avatars in order, each pairing the display name 'avatar N' with the resource name
 * 'avatar_N'. The display names are exactly the keys avatarResourceName accepts, so a new avatar
 * added here needs the same pair added there, or its lookup gives an empty string.
 */
fun createAvatarList(): ArrayList<NamedImage> {
    val list = ArrayList<NamedImage>()
    list.add(NamedImage("avatar 1", "avatar_1"))
    list.add(NamedImage("avatar 2", "avatar_2"))
    list.add(NamedImage("avatar 3", "avatar_3"))
    list.add(NamedImage("avatar 4", "avatar_4"))
    list.add(NamedImage("avatar 5", "avatar_5"))
    list.add(NamedImage("avatar 6", "avatar_6"))
    list.add(NamedImage("avatar 7", "avatar_7"))
    list.add(NamedImage("avatar 8", "avatar_8"))
    list.add(NamedImage("avatar 9", "avatar_9"))
    list.add(NamedImage("avatar 10", "avatar_10"))
    list.add(NamedImage("avatar 11", "avatar_11"))
    list.add(NamedImage("avatar 12", "avatar_12"))
    list.add(NamedImage("avatar 13", "avatar_13"))
    list.add(NamedImage("avatar 14", "avatar_14"))
    list.add(NamedImage("avatar 15", "avatar_15"))
    list.add(NamedImage("avatar 16", "avatar_16"))
    list.add(NamedImage("avatar 17", "avatar_17"))
    list.add(NamedImage("avatar 18", "avatar_18"))
    list.add(NamedImage("avatar 19", "avatar_19"))
    list.add(NamedImage("avatar 20", "avatar_20"))
    list.add(NamedImage("avatar 21", "avatar_21"))
    list.add(NamedImage("avatar 22", "avatar_22"))
    list.add(NamedImage("avatar 23", "avatar_23"))
    list.add(NamedImage("avatar 24", "avatar_24"))
    list.add(NamedImage("avatar 25", "avatar_25"))
    list.add(NamedImage("avatar 26", "avatar_26"))
    list.add(NamedImage("avatar 27", "avatar_27"))
    list.add(NamedImage("avatar 28", "avatar_28"))
    list.add(NamedImage("avatar 29", "avatar_29"))
    list.add(NamedImage("avatar 30", "avatar_30"))
    list.add(NamedImage("avatar 31", "avatar_31"))
    list.add(NamedImage("avatar 32", "avatar_32"))
    list.add(NamedImage("avatar 33", "avatar_33"))
    list.add(NamedImage("avatar 34", "avatar_34"))
    list.add(NamedImage("avatar 35", "avatar_35"))
    list.add(NamedImage("avatar 36", "avatar_36"))
    list.add(NamedImage("avatar 37", "avatar_37"))
    return list
}

/**
 * Left-pads with zeros to three digits: 5 gives '005', 42 gives '042', and 123 or any larger value
 * comes back as it is. Only the first matching branch runs, so 9 takes the two-zero branch and 10
 * the one-zero branch.
 */
fun padNumber(pNumber: Int): String {
    var value = pNumber.toString()
    if (pNumber < 10) {
        value = "00$pNumber"
    } else if (pNumber < 100) {
        value = "0$pNumber"
    }
    return value
}

/**
 * Converts dp to pixels with the display density and truncates: 10 dp at density 2.625 is 26.25
 * px, returned as 26. The dialog helpers in AppUtils use it to set their layout heights.
 */
fun dpToPixels(pContext: Context, pDp: Int): Int {
    val r = pContext.resources
    val value: Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, pDp.toFloat(),
        r.displayMetrics
    )
    return value.toInt()
}

/**
 * The player comes from MediaPlayer.create, which returns it prepared, so it is started at once and
 * releases itself on completion.
 */
fun prepareAndStartPlayer(player: MediaPlayer) {
    try {
        // Completion releases the player, so after one playback it is spent and must not be
        // started again.
        player.setOnCompletionListener(OnCompletionListener { m: MediaPlayer ->
            releaseSoundPlayer(
                m
            )
        })

        // This listener only matters if preparation completes after this call; a player that is
        // already prepared never fires it again, and the start() below does the work.
        player.setOnPreparedListener(OnPreparedListener { m: MediaPlayer ->
            startSoundPlayer(
                m
            )
        })

        player.start()
    } catch (e: Exception) {
    }
}


private var course: LearningDatabase? = null
/**
 * getBounceInLeft and the three getters beside it return these constants, so screens that use the
 * getters share one set of entry and exit effects and change together when one is edited here.
 */
private val bounceInLeftTechnique = Techniques.BounceInLeft
private val bounceInRightTechnique = Techniques.BounceInRight
private val slideOutLeftTechnique = Techniques.SlideOutLeft
private val slideOutRightTechnique = Techniques.SlideOutRight

// ── Compound words ───

fun loadCompoundWords(context: Context): ArrayList<CompoundWord> {
    val list = ArrayList<CompoundWord>()
    // Reads data/compoundwords.txt in one pass and closes it when done; every kept line needs at
    // least 13 '|'-separated fields, otherwise p[12] throws and the whole load fails.
    context.assets.open("data/compoundwords.txt")
        .bufferedReader(Charsets.UTF_8).use { br ->
            br.readLines().forEach { line ->
                if (line.isNotEmpty() && !line.trim().startsWith("//")) {
                    // Only the whole line is trimmed, so single fields keep their spaces. Fields 0
                    // to 2 go to CompoundWord; fields 3 to 5 and 6 to 8 make the first two parts
                    // with three values each, and fields 9 and 10 and 11 and 12 make the last two,
                    // whose third value is always empty. Example: 'a|b|c|d|e|f|g|h|i|j|k|l|m'
                    // gives parts (d,e,f), (g,h,i), (j,k,'') and (l,m,'').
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
fun loadTopicList(pActivity: Context, topic: String): ArrayList<WordItem> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicEntries(pActivity: Context, topic: String): ArrayList<WordItem> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicData(pActivity: Context, topic: String): ArrayList<WordItem> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicContent(pActivity: Context, topic: String): ArrayList<WordItem> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicRecords(pActivity: Context, topic: String): ArrayList<WordItem> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicWords(pActivity: Context, topic: String): ArrayList<WordItem> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

/**
 * getTopicWords sends Flowers here, both as a single topic and in the '-' merge after Nature.
 * topicFileName maps the name to flowers.txt.
 */
fun loadTopicVocabulary(pActivity: Context, topic: String): ArrayList<WordItem> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadTopicItems(pActivity: Context, topic: String): ArrayList<WordItem> =
    readItemsFromFile(pActivity, topicFileName(topic), topic)

fun loadVocabCourse(context: Context, unitId: Int): ArrayList<WordItem> {
    // Unit numbers are positions in the course, not topic order; one topic can be spread over
    // several numbered files, e.g. colors_1.txt and colors_2.txt for units 1 and 2 and
    // animals_1.txt to animals_5.txt spread across units 3 to 35.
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
    // The path starts at vocab_course/ because loadFilteredTopicItems adds the data/ prefix
    // itself.
    return loadFilteredTopicItems(context, "vocab_course/$fileName", fileName) as ArrayList<WordItem>
}
fun loadExpressionLessons(context: Context, unitId: Int): ArrayList<ExpressionItem> {
    val fileName = "data/expression_course/" + getExpressionFileName(unitId)
    val list = ArrayList<ExpressionItem>()
    context.assets.open(fileName)
        .bufferedReader(Charsets.UTF_8).use { br ->
            br.readLines().forEach { line ->
                if (line.isNotEmpty() && !line.trim().startsWith("//")) {
                    val p = line.trim().split("|")
                    // Example: the line 'a | b | c | d' becomes ExpressionItem('a', 'b', 'c', 0,
                    // 'd'); a line with fewer than four fields throws and ends the load.
                    list.add(ExpressionItem(p[0].trim(), p[1].trim(), p[2].trim(), 0, p[3].trim()))
                }
            }
        }
    return list
}
/**
 * Reads the companion file of the same unit: the lesson file name with '.q' appended, e.g. unit 2
 * gives data/expression_course/2_greetings.txt.q. It therefore shares loadExpressionLessons' unit
 * numbering and fails the same way for an unknown unit.
 */
fun loadExpressionWords(context: Context, unitId: Int): ArrayList<ExpressionItem> {
    val fileName = "data/expression_course/" + getExpressionFileName(unitId) + ".q"
    val list = ArrayList<ExpressionItem>()
    context.assets.open(fileName)
        .bufferedReader(Charsets.UTF_8).use { br ->
            br.readLines().forEach { line ->
                if (line.isNotEmpty() && !line.trim().startsWith("//")) {
                    // Each kept line needs at least two fields; a line with no '|' makes p[1]
                    // throw and ends the whole load.
                    val p = line.trim().split("|")
                    // Lines are expression|audioName; the other values stay empty or 0.
                    list.add(ExpressionItem(p[0].trim(), "", "", 0, p[1].trim()))
                }
            }
        }
    return list
}
/**
 * Maps units 1 to 19 to their lesson files; any other value gives an empty string, which both
 * expression loaders turn into a path that cannot be opened. The numbering must stay in step with
 * getGrammarTitle, since both describe the same units.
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
/**
 * English title for each of the same 19 units; an unknown unit gives an empty title rather than an
 * error.
 */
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
/**
 * Reads a whole asset as UTF-8 text with a single read into a buffer sized by available(). An
 * IOException, such as a missing file, gives an empty string, which lookupTranslations and
 * lookupTranslationsWithFallback then treat as a file with no matching line.
 */
fun readAssetText(pContext: Context, pFileName: String): String {
    return try {
        val stream = pContext.assets.open(pFileName)
        val bytes = ByteArray(stream.available())
        stream.read(bytes)
        stream.close()
        String(bytes, Charsets.UTF_8)
    } catch (e: IOException) {
        ""
    }
}
/**
 * Returns one text per key for the given language, read from lines shaped
 * 'lang|key=value^key=value'. Keys without a match take the default at the same position. Example:
 * language 'fi', line 'fi|Title=Otsikko ^ ok = Selvä', keys [title, cancel] and defaults [Title,
 * Cancel] give [Otsikko, Cancel]. If no line matches, or anything throws, such as a missing key
 * with a shorter valDefault, valDefault itself is returned.
 */
fun lookupTranslations(
    ctx: Context, fileName: String, language: String,
    keys: ArrayList<String>, valDefault: ArrayList<String>
): ArrayList<String> {
    return try {
        val result = ArrayList<String>()
        // A line matches only when its first field equals language exactly, case included; lines
        // are split on '\n' alone.
        readAssetText(ctx, fileName).split("\n").forEach { line ->
            if (language == line.split("|")[0]) {
                // Pairs are '^'-separated; for each key the first pair whose trimmed name equals
                // it ignoring case supplies the text between its first and second '=', trimmed.
                val pairs = line.split("|")[1].split("^")
                keys.forEachIndexed { i, key ->
                    result.add(
                        pairs.find { key.equals(it.split("=")[0].trim(), true) }
                            ?.split("=")?.get(1)?.trim() ?: valDefault[i]
                    )
                }
                // Returning here stops at the first line for the language, so later lines for the
                // same language are never read. result holds one entry per key, so it is only kept
                // when keys and valDefault have the same length.
                return if (result.size == valDefault.size) result else valDefault
            }
        }
        // No line for the language, including an empty or unreadable file, returns the defaults
        // unchanged.
        valDefault
    } catch (e: Exception) { valDefault }
}
/**
 * Like lookupTranslations, but the defaults come from the file's 'en' line. Lines are read in
 * order: an 'en' line adds the values it has for the keys to englishFallback, and the first line
 * for another language builds the result, filling gaps from englishFallback by key position. So
 * the 'en' line must come before the other languages. Example: 'en|a=Yes^b=No' then 'fi|a=Kyllä'
 * with keys [a, b] give [Kyllä, No]. Any exception returns an empty list, not the English texts.
 */
fun lookupTranslationsWithFallback(
    ctx: Context, fileName: String, language: String, keys: ArrayList<String>
): ArrayList<String> {
    return try {
        val result = ArrayList<String>()
        val lines = readAssetText(ctx, fileName).split("\n")
        val englishFallback = ArrayList<String>()
        for (line in lines) {
            // The language 'en' never takes this branch, so an English request gathers the 'en'
            // line and returns englishFallback after the loop.
            if (language != "en" && line.split("|")[0] == language) {
                val pairs = line.split("|")[1].split("^")
                // A key missing from this line reads englishFallback at the key's position; when
                // the 'en' line came later or lacked earlier keys, that index is out of range and
                // the catch returns an empty list.
                keys.forEachIndexed { i, key ->
                    result.add(
                        pairs.find { key.equals(it.split("=")[0].trim(), true) }
                            ?.split("=")?.get(1)?.trim() ?: englishFallback[i]
                    )
                }
                // When the 'en' line lacked a key, englishFallback is shorter than result and
                // englishFallback is returned in place of the translated list.
                return if (result.size == englishFallback.size) result else englishFallback
            }
            // Every 'en' line adds to englishFallback, so a second 'en' line would append its
            // values after the first one's.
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
/**
 * These four hand out the shared Techniques constants held above, so screens use one set of entry
 * and exit effects.
 */
fun getBounceInLeft() = bounceInLeftTechnique
fun getBounceInRight() = bounceInRightTechnique
fun getSlideOutLeft() = slideOutLeftTechnique
fun getSlideOutRight() = slideOutRightTechnique

/**
 * Reads a file from the app's private files directory as lines, decoded as UTF-8, the default of
 * File.readLines. Any failure, such as a missing file, returns null rather than an empty list, so
 * callers can tell a missing file from an empty one.
 */
fun readFilesDirLines(context: Context, pFileName: String): List<String>? = try {
    File(context.filesDir.path + File.separator + pFileName).readLines()
} catch (e: Exception) { null }

/**
 * Returns length distinct values from start..end inclusive in random order: the whole range is
 * listed, shuffled, and its first length entries copied. Example: start 1, end 5 and length 3
 * might give [4, 1, 5]. length must not exceed end - start + 1, or nums[i] throws.
 */
fun pickRandomIndices(start: Int, end: Int, length: Int): IntArray {
    val result = IntArray(length)
    val nums = ArrayList<Int>().also { l -> for (i in start..end) l.add(i) }
    nums.shuffle()
    for (i in 0 until length) result[i] = nums[i]
    return result
}
fun getCourse() = gCourse

/**
 * Holds the parsers and helpers other screens call by name; its only mutable state is
 * cacheVersion. Inside the object its own members win over same-named top-level functions, so
 * getTopicWords calls the loadTopicItems and loadTopicWords defined here.
 */
object AppUtils {
    /**
     * Maps 'avatar 1' to 'avatar 37' onto 'avatar_1' to 'avatar_37' by exact, case-sensitive
     * match; anything else, including 'Avatar 1' or 'avatar 38', gives an empty string.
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

     /**
      * getTopicWords sends Easter here, and the '-' merge adds it after Months. topicFileName maps
      * the name to easter.txt, and topicCategory gives Easter 11.
      */
     fun loadTopicItems(pActivity: Context, topic: String): ArrayList<WordItem> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

     /**
      * Looks up the saved avatar through UserPrefs and turns it into a resource name; a saved
      * value that is not in avatarResourceName's table gives an empty string.
      */
     fun currentAvatarResource(context: Context): String {
         val currentAvatar = UserPrefs.getUserAvatar(context)
         return avatarResourceName(currentAvatar)
     }

     /**
      * getTopicWords sends Drinks here, and the '-' merge adds it after Food. topicFileName maps
      * the name to drinks.txt.
      */
     fun loadTopicQuizzes(
         pActivity: Context,
         topic: String
     ): ArrayList<WordItem> {
         val fileName = topicFileName(topic)
         return readItemsFromFile(pActivity, fileName, topic)
     }

    /**
     * Reads data/countries/country_quizzes_shuffled.txt; each kept line needs at least six '|'
     * fields. Field 0 is not read, field 1 becomes the country, field 2 the correct answer and
     * fields 3 to 5 the wrong ones. The four options are shuffled again on every load, while the
     * correct answer is stored on its own, so checking an answer never depends on option order.
     */
    fun loadCountryQuizzes(context: Context): ArrayList<CountryQuiz> {
        val quizzes = ArrayList<CountryQuiz>()
        val inputStream = context.assets.open("data/countries/country_quizzes_shuffled.txt")
        // useLines reads the lines lazily and closes the reader when the block ends.
        inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.forEach { line ->
                if (line.isNotEmpty() && !line.trim().contains("//")) {
                    val parts = line.trim().split("|")
                    val countryName = parts[1]
                    val correctAnswer = parts[2]
                    val wrong1 = parts[3]
                    val wrong2 = parts[4]
                    val wrong3 = parts[5]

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

     /**
      * Reads data/finnish_characters.txt with the same skipping rule as loadCountryQuizzes; each
      * kept line needs three fields, passed untrimmed to FinnishCharacter in file order.
      */
     fun loadFinnishCharacters(context: Context): ArrayList<FinnishCharacter> {
        val characters = ArrayList<FinnishCharacter>()
        val inputStream = context.assets.open("data/finnish_characters.txt")
        inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
            lines.forEach { line ->
                if (line.isNotEmpty() && !line.trim().contains("//")) {
                    val parts = line.trim().split("|")
                    characters.add(FinnishCharacter(parts[0], parts[1], parts[2]))
                }
            }
        }
        return characters
    }


    /**
     * Loads the word list for a topic name, or returns null when the name matches none of the
     * branches. Names are matched ignoring case, so 'bodyparts' and 'BodyParts' both work; the
     * four topic_ keys and '-' are matched as literal strings ignoring case. Each branch passes
     * the caller's own string on, so the loaders in this file tag items with it as written. Any
     * load failure, such as a missing asset, propagates to the caller.
     */
    @JvmStatic
    fun getTopicWords(context: Context, topic: String): ArrayList<WordItem>? {
        // lowerCase is reassigned before each test; the tests use equals with ignoreCase, so
        // lowercasing the constant does not change which branch matches.
        val locale = Locale.ROOT
        var lowerCase = "Colors".lowercase(locale)
        var items: ArrayList<WordItem>? = null
        // Branches are tried top to bottom and the first match wins; every name is distinct, so
        // the order only decides how many tests run, with Colors tested first and the '-' merge
        // last.
        items = if (topic.equals(lowerCase, true)) {
            loadTopicColors(context, topic)
        } else {
            lowerCase = "Numbers".lowercase(locale)
            if (topic.equals(lowerCase, true)) {
                loadTopicNumbers(context, topic)
            } else {
                lowerCase = "Alphabet".lowercase(locale)
                if (topic.equals(lowerCase, true)) {
                    loadTopicEntries3(context, topic)
                } else {
                    lowerCase = "Animals".lowercase(locale)
                    if (topic.equals(lowerCase, true)) {
                        loadTopicCards4(context, topic)
                    } else {
                        lowerCase = "Fruits".lowercase(locale)
                        if (topic.equals(lowerCase, true)) {
                            loadTopicCards(context, topic)
                        } else {
                            lowerCase = "Shapes".lowercase(locale)
                            if (topic.equals(lowerCase, true)) {
                                loadTopicItems5(context, topic)
                            } else {
                                lowerCase = "Food".lowercase(locale)
                                if (topic.equals(lowerCase, true)) {
                                    loadTopicExamples(context, topic)
                                } else {
                                    lowerCase = "Drinks".lowercase(locale)
                                    if (topic.equals(lowerCase, true)) {
                                        loadTopicQuizzes(context, topic)
                                    } else {
                                        lowerCase = "BodyParts".lowercase(locale)
                                        if (topic.equals(lowerCase, true)) {
                                            loadTopicBodyParts(context, topic)
                                        } else {
                                            lowerCase = "Transport".lowercase(locale)
                                            if (topic.equals(lowerCase, true)) {
                                                loadTopicTransport(context, topic)
                                            } else {
                                                lowerCase = "ClothesAndAccessories".lowercase(locale)
                                                if (topic.equals(lowerCase, true)) {
                                                    loadTopicClothes(context, topic)
                                                } else {
                                                    lowerCase = "Sport".lowercase(locale)
                                                    if (topic.equals(lowerCase, true)) {
                                                        loadTopicItems6(context, topic)
                                                    } else {
                                                        lowerCase = "Appliances".lowercase(locale)
                                                        if (topic.equals(lowerCase, true)) {
                                                            loadTopicAppliances(context, topic)
                                                        } else {
                                                            lowerCase = "Vegetables".lowercase(locale)
                                                            if (topic.equals(lowerCase, true)) {
                                                                loadTopicVegetables(context, topic)
                                                            } else {
                                                                lowerCase = "Nature".lowercase(locale)
                                                                if (topic.equals(lowerCase, true)) {
                                                                    loadTopicList3(context, topic)
                                                                } else {
                                                                    lowerCase = "Verbs".lowercase(locale)
                                                                    if (topic.equals(lowerCase, true)) {
                                                                        loadTopicVerbs(context, topic)
                                                                    } else {
                                                                        lowerCase = "Flowers".lowercase(locale)
                                                                        if (topic.equals(lowerCase, true)) {
                                                                            loadTopicVocabulary(context, topic)
                                                                        } else {
                                                                            lowerCase = "Occupations".lowercase(locale)
                                                                            if (topic.equals(lowerCase, true)) {
                                                                                loadTopicPosts(context, topic)
                                                                            } else {
                                                                                lowerCase = "Emotions".lowercase(locale)
                                                                                if (topic.equals(lowerCase, true)) {
                                                                                    loadTopic(context, topic)
                                                                                } else {
                                                                                    lowerCase = "School".lowercase(locale)
                                                                                    if (topic.equals(lowerCase, true)) {
                                                                                        loadTopicWordsAltFive(context, topic)
                                                                                    } else {
                                                                                        lowerCase = "Places".lowercase(locale)
                                                                                        if (topic.equals(lowerCase, true)) {
                                                                                            loadTopicWordsAlt(context, topic)
                                                                                        } else {
                                                                                            lowerCase = "Kitchen".lowercase(locale)
                                                                                            if (topic.equals(lowerCase, true)) {
                                                                                                getTopicWords2(context, topic)
                                                                                            } else {
                                                                                                lowerCase = "Insects".lowercase(locale)
                                                                                                if (topic.equals(lowerCase, true)) {
                                                                                                    getTopicList(context, topic)
                                                                                                } else {
                                                                                                    lowerCase = "Weather".lowercase(locale)
                                                                                                    if (topic.equals(lowerCase, true)) {
                                                                                                        loadTopicWeather(context, topic)
                                                                                                    } else {
                                                                                                        lowerCase = "Flags".lowercase(locale)
                                                                                                        if (topic.equals(lowerCase, true)) {
                                                                                                            loadTopicFlags(context, topic)
                                                                                                        } else {
                                                                                                            lowerCase = "Bathroom".lowercase(locale)
                                                                                                            if (topic.equals(lowerCase, true)) {
                                                                                                                loadTopicBathroom(context, topic)
                                                                                                            } else {
                                                                                                                lowerCase = "LivingRoom".lowercase(locale)
                                                                                                                if (topic.equals(lowerCase, true)) {
                                                                                                                    loadTopicEntries(context, topic)
                                                                                                                } else {
                                                                                                                    lowerCase = "Technology".lowercase(locale)
                                                                                                                    if (topic.equals(lowerCase, true)) {
                                                                                                                        loadTopicTechnology(context, topic)
                                                                                                                    } else {
                                                                                                                        lowerCase = "Health".lowercase(locale)
                                                                                                                        if (topic.equals(lowerCase, true)) {
                                                                                                                            loadTopicWords(context, topic)
                                                                                                                        } else {
                                                                                                                            lowerCase = "Medicine".lowercase(locale)
                                                                                                                            if (topic.equals(lowerCase, true)) {
                                                                                                                                loadTopicItems3(context, topic)
                                                                                                                            } else {
                                                                                                                                lowerCase = "Christmas".lowercase(locale)
                                                                                                                                if (topic.equals(lowerCase, true)) {
                                                                                                                                    loadTopicChristmas(context, topic)
                                                                                                                                } else {
                                                                                                                                    lowerCase = "DaysOfWeek".lowercase(locale)
                                                                                                                                    if (topic.equals(lowerCase, true)) {
                                                                                                                                        loadTopicDaysOfWeek(context, topic)
                                                                                                                                    } else {
                                                                                                                                        lowerCase = "Months".lowercase(locale)
                                                                                                                                        if (topic.equals(lowerCase, true)) {
                                                                                                                                            loadTopicItems4(context, topic)
                                                                                                                                        } else {
                                                                                                                                            lowerCase = "Easter".lowercase(locale)
                                                                                                                                            if (topic.equals(lowerCase, true)) {
                                                                                                                                                loadTopicItems(context, topic)
                                                                                                                                            } else {
                                                                                                                                                lowerCase = "Halloween".lowercase(locale)
                                                                                                                                                if (topic.equals(lowerCase, true)) {
                                                                                                                                                    loadTopicItems2(context, topic)
                                                                                                                                                } else {
                                                                                                                                                    lowerCase = "Graduation".lowercase(locale)
                                                                                                                                                    if (topic.equals(lowerCase, true)) {
                                                                                                                                                        loadTopicQuiz(context, topic)
                                                                                                                                                    } else {
                                                                                                                                                        lowerCase = "Family".lowercase(locale)
                                                                                                                                                        if (topic.equals(lowerCase, true)) {
                                                                                                                                                            loadTopicSentences(context, topic)
                                                                                                                                                        } else {
                                                                                                                                                            lowerCase = "MusicalInstruments".lowercase(locale)
                                                                                                                                                            if (topic.equals(lowerCase, true)) {
                                                                                                                                                                loadTopicEntries2(context, topic)
                                                                                                                                                            } else {
                                                                                                                                                                lowerCase = "HealthyBreakfast".lowercase(locale)
                                                                                                                                                                if (topic.equals(lowerCase, true)) {
                                                                                                                                                                    loadTopicCards2(context, topic)
                                                                                                                                                                } else {
                                                                                                                                                                    lowerCase = "SummerTime".lowercase(locale)
                                                                                                                                                                    if (topic.equals(lowerCase, true)) {
                                                                                                                                                                        loadTopicSummerTime(context, topic)
                                                                                                                                                                    } else {
                                                                                                                                                                        lowerCase = "PartsOfHorse".lowercase(locale)
                                                                                                                                                                        if (topic.equals(lowerCase, true)) {
                                                                                                                                                                            loadTopicWords2(context, topic)
                                                                                                                                                                        } else {
                                                                                                                                                                            lowerCase = "Landmarks".lowercase(locale)
                                                                                                                                                                            if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                loadTopicList2(context, topic)
                                                                                                                                                                            } else {
                                                                                                                                                                                lowerCase = "DailyRoutines".lowercase(locale)
                                                                                                                                                                                if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                    loadTopicDailyRoutines(context, topic)
                                                                                                                                                                                } else {
                                                                                                                                                                                    lowerCase = "AncientEgypt".lowercase(locale)
                                                                                                                                                                                    if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                        loadTopicWords4(context, topic)
                                                                                                                                                                                    }
                                                                                                                                                                                    else {
                                                                                                                                                                                        lowerCase = "AncientGreece".lowercase(locale)
                                                                                                                                                                                        if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                            loadTopicEntries4(context, topic)
                                                                                                                                                                                        } else {
                                                                                                                                                                                            lowerCase = "SolarSystem".lowercase(locale)
                                                                                                                                                                                            if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                loadTopicVocab(context, topic)
                                                                                                                                                                                            } else {
                                                                                                                                                                                                lowerCase = "FairyTales".lowercase(locale)
                                                                                                                                                                                                if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                    loadTopicFairyTales(context, topic)
                                                                                                                                                                                                } else {
                                                                                                                                                                                                    lowerCase = "PrepositionsOfPlace".lowercase(locale)
                                                                                                                                                                                                    if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                        loadTopicWordsAltFour(context, topic)
                                                                                                                                                                                                    } else {
                                                                                                                                                                                                        lowerCase = "ChildrenBedroom".lowercase(locale)
                                                                                                                                                                                                        if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                            loadTopicChildrenBedroom(context, topic)
                                                                                                                                                                                                        } else {
                                                                                                                                                                                                            lowerCase = "CleaningSupplies".lowercase(locale)
                                                                                                                                                                                                            if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                loadTopicCleaningSupplies(context, topic)
                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                lowerCase = "Containers".lowercase(locale)
                                                                                                                                                                                                                if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                    loadTopicContainers(context, topic)
                                                                                                                                                                                                                } else {
                                                                                                                                                                                                                    lowerCase = "SpecialEvents".lowercase(locale)
                                                                                                                                                                                                                    if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                        loadTopicWordList(context, topic)
                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                        lowerCase = "Stationery".lowercase(locale)
                                                                                                                                                                                                                        if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                            loadTopicTiles(context, topic)
                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                            lowerCase = "Tools".lowercase(locale)
                                                                                                                                                                                                                            if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                                loadTopicTools(context, topic)
                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                lowerCase = "Landform".lowercase(locale)
                                                                                                                                                                                                                                if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                                    getTopicEntries(context, topic)
                                                                                                                                                                                                                                }
                                                                                                                                                                                                                                else {
                                                                                                                                                                                                                                    lowerCase = "Camping".lowercase(locale)
                                                                                                                                                                                                                                    if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                                        loadTopicCamping(context, topic)
                                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                                        lowerCase = "Winter".lowercase(locale)
                                                                                                                                                                                                                                        if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                                            loadTopicWinter(context, topic)
                                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                                            lowerCase = "Plants".lowercase(locale)
                                                                                                                                                                                                                                            if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                                                loadTopicWordsAltTwo(context, topic)
                                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                                lowerCase = "SeaAnimals".lowercase(locale)
                                                                                                                                                                                                                                                if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                                                    loadTopicWordsAltSix(context, topic)
                                                                                                                                                                                                                                                } else {
                                                                                                                                                                                                                                                    lowerCase = "Toys".lowercase(locale)
                                                                                                                                                                                                                                                    if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                                                        loadTopicToys(context, topic)
                                                                                                                                                                                                                                                    } else {
                                                                                                                                                                                                                                                        lowerCase = "Shops".lowercase(locale)
                                                                                                                                                                                                                                                        if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                                                            loadTopicList4(
                                                                                                                                                                                                                                                                context,
                                                                                                                                                                                                                                                                topic
                                                                                                                                                                                                                                                            )
                                                                                                                                                                                                                                                        } else {
                                                                                                                                                                                                                                                            lowerCase = "AmusementPark".lowercase(locale)
                                                                                                                                                                                                                                                            if (topic.equals(lowerCase, true)) {
                                                                                                                                                                                                                                                                loadTopicWords3(context, topic)
                                                                                                                                                                                                                                                            } else if (topic.equals(
                                                                                                                                                                                                                                                                    "topic_street_food",
                                                                                                                                                                                                                                                                    true
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                            ) {
                                                                                                                                                                                                                                                                // The four topic_ keys are compared as whole
                                                                                                                                                                                                                                                                // strings; topicFileName maps them to
                                                                                                                                                                                                                                                                // street_food.txt, topic_japan.txt,
                                                                                                                                                                                                                                                                // topic_prehistory.txt and topic_football.txt.
                                                                                                                                                                                                                                                                loadTopicStreetFood(context, topic)
                                                                                                                                                                                                                                                            } else if (topic.equals(
                                                                                                                                                                                                                                                                    "topic_japan",
                                                                                                                                                                                                                                                                    true
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                            ) {
                                                                                                                                                                                                                                                                getTopicCards(context, topic)
                                                                                                                                                                                                                                                            } else if (topic.equals(
                                                                                                                                                                                                                                                                    "topic_prehistory",
                                                                                                                                                                                                                                                                    true
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                            ) {
                                                                                                                                                                                                                                                                loadTopicWordsAltThree(
                                                                                                                                                                                                                                                                    context,
                                                                                                                                                                                                                                                                    topic
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                            } else if (topic.equals(
                                                                                                                                                                                                                                                                    "topic_football",
                                                                                                                                                                                                                                                                    true
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                            ) {
                                                                                                                                                                                                                                                                loadTopicFootball(context, topic)
                                                                                                                                                                                                                                                            } else if (topic.equals(
                                                                                                                                                                                                                                                                    "-",
                                                                                                                                                                                                                                                                    true
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                            ) {
                                                                                                                                                                                                                                                                // "-" combines the words of most topics
                                                                                                                                                                                                                                                                items =
                                                                                                                                                                                                                                                                    loadTopicNumbers(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Numbers"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                // The Numbers list is the base that every other
                                                                                                                                                                                                                                                                // topic is appended to, in the fixed order below;
                                                                                                                                                                                                                                                                // duplicates across topics stay. The loaders in this
                                                                                                                                                                                                                                                                // file tag each part with the name passed here, e.g.
                                                                                                                                                                                                                                                                // 'Shapes'. Alphabet, HealthyBreakfast, SummerTime,
                                                                                                                                                                                                                                                                // PartsOfHorse, PrepositionsOfPlace, Shops,
                                                                                                                                                                                                                                                                // AmusementPark and the four topic_ keys are not
                                                                                                                                                                                                                                                                // part of the merge, and a failure in any one file
                                                                                                                                                                                                                                                                // fails the whole call.
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicItems5(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Shapes"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicColors(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Colors"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicBodyParts(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "BodyParts"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicCards4(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Animals"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    getTopicList(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Insects"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopic(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Emotions"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicCards(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Fruits"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicExamples(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Food"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicQuizzes(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Drinks"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicVegetables(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Vegetables"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicList3(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Nature"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicVocabulary(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Flowers"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicTransport(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Transport"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicClothes(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "ClothesAndAccessories"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicItems6(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Sport"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicAppliances(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Appliances"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicBathroom(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Bathroom"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicEntries(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "LivingRoom"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicVerbs(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Verbs"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicPosts(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Occupations"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicWordsAltFive(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "School"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicQuiz(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Graduation"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicWordsAlt(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Places"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    getTopicWords2(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Kitchen"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicWeather(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Weather"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicFlags(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Flags"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicTechnology(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Technology"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicWords(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Health"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicItems3(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Medicine"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicChristmas(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Christmas"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicDaysOfWeek(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "DaysOfWeek"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicItems4(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Months"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicItems(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Easter"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicItems2(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Halloween"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicSentences(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Family"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicList2(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Landmarks"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicEntries2(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "MusicalInstruments"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicDailyRoutines(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "DailyRoutines"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicWords4(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "AncientEgypt"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicEntries4(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "AncientGreece"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicVocab(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "SolarSystem"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicFairyTales(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "FairyTales"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicChildrenBedroom(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "ChildrenBedroom"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicCleaningSupplies(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "CleaningSupplies"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicContainers(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Containers"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicWordList(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "SpecialEvents"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicTiles(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Stationery"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicTools(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Tools"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    getTopicEntries(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Landform"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicCamping(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Camping"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicWinter(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Winter"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicWordsAltTwo(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Plants"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicWordsAltSix(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "SeaAnimals"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                items!!.addAll(
                                                                                                                                                                                                                                                                    loadTopicToys(
                                                                                                                                                                                                                                                                        context,
                                                                                                                                                                                                                                                                        "Toys"
                                                                                                                                                                                                                                                                    )
                                                                                                                                                                                                                                                                )
                                                                                                                                                                                                                                                                // The merged list is then sorted like any other
                                                                                                                                                                                                                                                                // topic, since '-' is neither Numbers nor Alphabet.
                                                                                                                                                                                                                                                                items
                                                                                                                                                                                                                                                            } else {
                                                                                                                                                                                                                                                                // Any other name returns null, so callers such as
                                                                                                                                                                                                                                                                // pickRandomWord must check for it.
                                                                                                                                                                                                                                                                null
                                                                                                                                                                                                                                                            }
                                                                                                                                                                                                                                                        }
                                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                                }
                                                                                                                                                                                                                                            }
                                                                                                                                                                                                                                        }
                                                                                                                                                                                                                                    }
                                                                                                                                                                                                                                }
                                                                                                                                                                                                                            }
                                                                                                                                                                                                                        }
                                                                                                                                                                                                                    }
                                                                                                                                                                                                                }
                                                                                                                                                                                                            }
                                                                                                                                                                                                        }
                                                                                                                                                                                                    }
                                                                                                                                                                                                }
                                                                                                                                                                                            }
                                                                                                                                                                                        }
                                                                                                                                                                                    }
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Numbers and Alphabet keep their own order; other topics are sorted by word
        if (items != null && !topic.equals("Numbers".lowercase(locale), true) && !topic.equals("Alphabet".lowercase(locale), true)) {
            // Sorting copies into a new ArrayList; the comparator lowercases both words with
            // Locale.ROOT and compares them by character code, so 'Banana' and 'apple' come out
            // apple, banana, and a letter like ä sorts after z.
            items = ArrayList(items!!.sortedWith(object : Comparator<WordItem?> {
                override fun compare(o1: WordItem?, o2: WordItem?): Int {
                    val user = o1!!.word.lowercase(Locale.ROOT)
                    val lowerCase: String = o2!!.word.lowercase(Locale.ROOT)
                    return user.compareTo(lowerCase)
                }
            }))
        }
        return items
    }





    /**
     * Only PartsOfHorse, Family and SolarSystem have a picture file; the name is matched ignoring
     * case, and any other topic gives an empty string.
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
     * Folder names for the same three topics as topicImageName; both tables need the same keys.
     * Other topics give an empty string.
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
     * Parses data/<fileName> into WordItems, one per kept line, each tagged with topic as passed.
     * A line needs four '|' fields, trimmed and passed to the WordItem constructor in order; an
     * optional fifth field holds '&'-separated code=value pairs, each routed to one setter by its
     * code. Example: 'a|b|c|d|fi=x&sv=y' calls setSubject('x') and setLabel('y'). Nothing is
     * caught: a missing file, a short line or a pair without '=' throws and no list is returned.
     */
    fun readItemsFromFile(context: Context, fileName: String, topic: String): ArrayList<WordItem> {
        val itemList = ArrayList<WordItem>()
        val inputStream: InputStream = context.assets.open("data/$fileName")
        // An 8 KB buffer; the whole asset is read into lines before parsing, and use closes the
        // stream even if reading throws.
        val reader = BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8), 8 * 1024)
        val lines = reader.use { it.readLines() }

        for (line in lines) {
            // Empty lines are tested before trimming and '//' after it, so an indented comment
            // line is skipped too. countWordsInFile applies the same two tests, so its count
            // matches this list's size when every line parses.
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

            // Unlike readItemsFromAsset, the fifth field here is the attribute list; any fields
            // after it are ignored.
            if (words.size >= 5) {

                lineStr = words[4].trim()
                val extraInfo = lineStr.split("&")
                for (key in extraInfo) {

                    val wordpair: List<String> = key.split("=")
                    // Codes are trimmed and compared ignoring case, so ' FI' also reaches
                    // setSubject; values are not trimmed, and only the text between the first and
                    // second '=' is used. A code with no case below is ignored.
                    val col3 = wordpair[0].trim()

                    // Every code appears once in this table, so at most one setter runs per pair;
                    // the same code twice in a line calls its setter twice, in line order.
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
                        col3.equals("cns", ignoreCase = true) -> item.setInformal(wordpair[1])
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

            itemList.add(item)
        }

        return itemList
    }

    /**
     * getTopicWords sends Halloween here, and the '-' merge adds it after Easter. topicFileName
     * maps the name to halloween.txt.
     */
    fun loadTopicItems2(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }

    /**
     * getTopicWords sends HealthyBreakfast here. It is not part of the '-' merge. topicFileName
     * maps the name to healthy_breakfast.txt.
     */
    fun loadTopicCards2(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }


    /**
     * Parses exactly like readItemsFromFile, with one difference: an item is kept only when
     * isFavorite() is false once its attributes are applied. loadVocabCourse calls it with a
     * vocab_course/ path and the file name as topic. Both attribute tables must list the same
     * codes, since a code added to only one of them is ignored by the other.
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
                        col3.equals("cns", ignoreCase = true) -> item.setInformal(wordpair[1])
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

            // Nothing in this parser sets the favourite flag directly, so the value checked here
            // is whatever WordItem reports after construction and the setters above.
            if (!item.isFavorite()) {
                itemList.add(item)
            }
        }

        return itemList
    }

    /**
     * Reads the course map from data/vocab_course/_course.txt into WordPair entries, one per kept
     * line. Fields 0 and 1 are parsed as integers and fields 2 to 5 passed as text, all untrimmed;
     * field 6 is a '%'-separated list of key=value pairs collected into a map. Skipped comment and
     * empty lines do not count toward the 1 and 2 alternation.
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
            // Fields are not trimmed, so ' 3' in field 0 or 1 makes toInt throw
            // NumberFormatException; fewer than seven fields makes words[6] throw.
            val words = lineStr.split("|")
            val trant: HashMap<String, String> = HashMap()
            val trantStr = words[6].split("%")
            for (combo in trantStr) {
                val word = combo.split("=")
                // A later duplicate key overwrites an earlier one, and a pair without '=' throws
                // on word[1]. Example: 'fi=x%sv=y' gives the map {fi: x, sv: y}.
                trant[word[0]] = word[1]
            }

            val item = VocabMapForm.WordPair(
                words[0].toInt(), words[1].toInt(),
                words[2], words[3], words[4], words[5],
                (if (col13) 1 else 2), "", "", trant
            )
            // Flipped after the entry is built, so the first kept line gets 1, the second 2, the
            // third 1 again.
            col13 = !col13
            itemList.add(item)
        }

        return itemList
    }

    /**
     * getTopicWords sends Health here, and the '-' merge adds it after Technology. topicFileName
     * maps the name to health.txt.
     */
    fun loadTopicWords(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }


    /**
     * Moves the words listed in passedWords behind the others, keeping the original order inside
     * each group. Example: data [cat, dog, owl] with passedWords ['DOG'] gives [cat, owl, dog],
     * since matching ignores case. When passedWords is empty, or has at least as many entries as
     * data, the same data list is returned untouched whatever its entries are; otherwise a new
     * list is built.
     */
    fun sortPassedLast(passedWords: ArrayList<String?>, data: ArrayList<WordItem>): ArrayList<WordItem> {
        return if (passedWords.size <= 0 || passedWords.size >= data.size) {
            data
        } else {
            val sorted: ArrayList<WordItem> = ArrayList<WordItem>()
            val notPassed: ArrayList<WordItem> = ArrayList<WordItem>()
            val passed: ArrayList<WordItem> = ArrayList<WordItem>()
            try {
                // continue@outer stops at the first match, so an item lands in one group only,
                // even if its word is listed twice; a null entry never matches a non-null word.
                outer@ for (item in data) {
                    for (word in passedWords) {
                        if (word.equals(item.getWord(), ignoreCase = true)) {
                            passed.add(item)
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

    /**
     * Looks the name up among this package's drawables; getIdentifier returns 0 when no drawable
     * has that name.
     */
    fun getDrawableId(context: Context, name: String): Int {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName())
    }

    /**
     * Float version of dpToPixels that truncates the same way: 1.5 dp at density 2 gives exactly 3
     * px, 1.5 dp at 2.625 gives 3.9375, returned as 3.
     */
    fun dpToPx(dp: Float, context: Context): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()).toInt()
    }

    /**
     * Scales by the user's font size setting as well as density, so the same sp gives more pixels
     * when larger text is chosen; the result is truncated like dpToPx.
     */
    fun spToPx(sp: Float, context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sp,
            context.getResources().getDisplayMetrics()
        ).toInt()
    }

    /**
     * Returns the value last passed to setRemainder, 0 before any call; it lives only in memory,
     * so a new process starts again at 0.
     */
    fun getPageIndex(): Int {
        // Reads cacheVersion, the points that setRemainder left for addAccumulatedBonus.
        return cacheVersion
    }

    /**
     * The object's only mutable state, written by setRemainder and read by getPageIndex; access is
     * not synchronised.
     */
    private var cacheVersion = 0

    /**
     * Sets the points not yet turned into a gift; addAccumulatedBonus turns each 120 of them into one.
     */
    fun setRemainder(value: Int) {
        cacheVersion = value
    }

    /**
     * Maps an index to an image key with the 's3_' prefix: 2 to 18 pick a name from the table, and
     * 1 or any other value falls back to bike. Example: 12 gives 's3_queen', while 0 or 19 give
     * 's3_bike'.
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
     * Same scheme without a prefix: 2 to 45 pick from the table, and 1 or any other value gives
     * 'alien_1'. Example: 30 gives 'dragon'. Index 41 gives 'witch', the same base name
     * getS3ImageKey gives for 13, there with its prefix.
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
     * Picks a random word from a random topic other than Alphabet, PairOfPictures (no word list) and
     * pExceptTopic; returns null if that topic's words cannot be loaded.
     */
    fun pickRandomWord(pContext: Context, pExceptTopic: String, pExceptWords: ArrayList<WordItem>): WordItem? {
        val openTopics = ArrayList<String>()
        for (e in TopicEnum.entries) {
            // Entries with code 2 are left out of the draw; names are lowercased and trimmed so
            // they can be matched against pExceptTopic ignoring case and passed to getTopicWords.
            if (e.code != 2) {
                openTopics.add(e.name.lowercase().trim())
            }
        }

        // Only the first matching topic is removed and the loop stops right after, so removing by
        // index cannot skip an entry.
        for (i in openTopics.indices) {
            if (openTopics[i].equals(pExceptTopic, ignoreCase = true)) {
                openTopics.removeAt(i)
                break
            }
        }

        val random = Random()
        // At least one topic must remain, since nextInt(0) throws IllegalArgumentException; each
        // remaining topic is equally likely.
        val randomTopic: String = openTopics.get(random.nextInt(openTopics.size))

        // getTopicWords returns null for an enum name it has no branch for; its sorting does not
        // matter here because the index is random.
        val words1 = getTopicWords(pContext, randomTopic)

        if (words1 == null) {
            return null
        } else {
            // Draws a random index up to ten times: the first draw whose word is not in
            // pExceptWords is returned, and the tenth draw is returned even if it is excluded.
            // Example: with every word excluded the loop ends on the tenth pick. The list must not
            // be empty, because nextInt(0) throws.
            var counter = 0

            // Retry while the picked word is excluded, giving up after 10 attempts
            while (true) {
                counter++
                val randomIndex = random.nextInt(words1.size)

                var isExceptionWord = false
                for (u in pExceptWords.indices) {
                    // Exclusion compares the words ignoring case, not the WordItem instances, so a
                    // different item with the same word also counts as excluded.
                    if (pExceptWords[u].getWord().equals(words1.get(randomIndex).getWord(), ignoreCase = true)) {
                        isExceptionWord = true
                        break
                    }
                }

                if (!isExceptionWord || counter >= 10) {
                    return words1.get(randomIndex)
                }
            }
        }
    }

    /**
     * Counts the lines readItemsFromFile would parse: non-empty and, after trimming, not starting
     * with '//'. It does not split or check fields, so a malformed line still counts. An empty
     * file name makes the open fail with an exception that is not caught here.
     */
    fun countWordsInFile(context: Context, fileName: String): Int {
        var wordCount = 0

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
     * Gives the same count as countWordsInFile by the same rule; both read data/<fileName> line by
     * line and close the reader when done.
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
     * getTopicWords sends Places here, and the '-' merge adds it after Graduation. topicFileName
     * maps the name to places.txt.
     */
    fun loadTopicWordsAlt(pActivity: Context, topic: String): ArrayList<WordItem> {
        val wordsList = readItemsFromFile(pActivity, topicFileName(topic), topic)
        return wordsList
    }

    /**
     * getTopicWords sends Plants here, and the '-' merge adds it after Winter. topicFileName maps
     * the name to plants.txt.
     */
    fun loadTopicWordsAltTwo(pActivity: Context, topic: String): ArrayList<WordItem> {
        val wordsList = readItemsFromFile(pActivity, topicFileName(topic), topic)
        return wordsList
    }

    /**
     * getTopicWords sends topic_prehistory here; it is matched literally and not part of the '-'
     * merge. topicFileName maps it to topic_prehistory.txt.
     */
    fun loadTopicWordsAltThree(pActivity: Context, topic: String): ArrayList<WordItem> {
        val wordsList = readItemsFromFile(pActivity, topicFileName(topic), topic)
        return wordsList
    }

    /**
     * getTopicWords sends PrepositionsOfPlace here. It is not part of the '-' merge. topicFileName
     * maps the name to prepositions.txt.
     */
    fun loadTopicWordsAltFour(pActivity: Context, topic: String): ArrayList<WordItem> {
        val wordsList = readItemsFromFile(pActivity, topicFileName(topic), topic)
        return wordsList
    }

    /**
     * getTopicWords sends School here, and the '-' merge adds it after Occupations. topicFileName
     * maps the name to schoolitems.txt.
     */
    fun loadTopicWordsAltFive(pActivity: Context, topic: String): ArrayList<WordItem> {
        val wordsList = readItemsFromFile(pActivity, topicFileName(topic), topic)
        return wordsList
    }

    /**
     * getTopicWords sends SeaAnimals here, and the '-' merge adds it after Plants. topicFileName
     * maps the name to sea_animals.txt.
     */
    fun loadTopicWordsAltSix(pActivity: Context, topic: String): ArrayList<WordItem> {
        val wordsList = readItemsFromFile(pActivity, topicFileName(topic), topic)
        return wordsList
    }

    /**
     * getTopicWords sends PartsOfHorse here. It is not part of the '-' merge. topicFileName maps
     * the name to parts_of_horse.txt, and topicImageName and topicFolderName give it a picture and
     * folder.
     */
    fun loadTopicWords2(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }

    // Alphabet -> 5; DaysOfWeek, Easter and DailyRoutines -> 11; everything else -> 12
    @JvmStatic
    fun topicCategory(topic: String): Int {
        // Both sides are lowercased with Locale.ROOT, so 'EASTER' and 'easter' give 11 like
        // 'Easter'; an empty or unknown name gives 12.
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
     * Creates one TopicItem for each of the 51 topics listed and sorts them by label, lowercased
     * with Kotlin's locale-independent lowercase(), in plain character order. Insertion order only
     * decides ties, since sortedWith is stable. A topic missing from this list does not appear in
     * the result, whatever TopicEnum contains.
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


        // The order follows what TopicItem.getLabel returns, not the enum name, so two topics
        // change places whenever their labels change.
        val comparator = Comparator<TopicItem> { first, second ->
            val str1: String = first.getLabel().lowercase()
            val str2: String = second.getLabel().lowercase()

            str1.compareTo(str2)
        }
        return ArrayList<TopicItem>(topicList.sortedWith(comparator))
    }

    /**
     * Shows a one-button message dialog and returns it already showing. message fills dialogTitle
     * in Dosis Regular, dialogYes uses Dosis Bold and dismisses on tap, and dialogLayout's height
     * is set to dpHeight converted to pixels. The window background is made transparent so only
     * the layout's own drawing shows. The layout must contain all three ids; a missing one throws
     * NullPointerException through !!.
     */
    fun showButtonDialog(context: Context, message: String, dpHeight: Int): Dialog {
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

        // The height is changed before show(), so the layout already uses it on its first pass.
        ll!!.getLayoutParams().height = dpToPixels(context, dpHeight)

        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        cancel.setOnClickListener(View.OnClickListener { v: View? -> dialog.dismiss() })
        dialog.show()
        return dialog
    }

    /**
     * Builds the two-button dialog from dialog3_button: message goes to dialogTitle, and dialogYes
     * and dialogTitleTwo only get Dosis Bold. No click listeners are attached here, so the caller
     * wires both buttons on the returned, already shown dialog. The same id, height and background
     * rules as showButtonDialog apply.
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

    /**
     * Returns the "Close" label in the given language; any unmatched code gives the English text.
     */
    fun getCloseLabel(userLanguage: String): String = when (userLanguage) {
        "fi" -> "Sulje"
        "sv" -> "Stäng"
        "nb" -> "Lukk"
        "da" -> "Luk"
        "de" -> "Schließen"
        "hu" -> "Bezárás"
        "fr" -> "Fermer"
        "it" -> "Chiudi"
        "nl" -> "Sluiten"
        "ro" -> "Închide"
        "po" -> "Zamknij"
        "tr" -> "Kapat"
        "uk" -> "Закрити"
        "pt" -> "Fechar"
        "es" -> "Cerrar"
        "id" -> "Tutup"
        "bn" -> "বন্ধ করুন"
        "hi" -> "बंद करें"
        "he" -> "סגור"
        "ar" -> "إغلاق"
        "cns" -> "关闭"
        "cnt" -> "關閉"
        "ja" -> "閉じる"
        "ko" -> "닫기"
        "vi" -> "Đóng"
        "ru" -> "Закрыть"
        "th" -> "ปิด"
        "cs" -> "Zavřít"
        "gr" -> "Κλείσιμο"
        "ms" -> "Tutup"
        else -> "Close"
    }

    /**
     * Shows the update notice from dialog4_button: dialogTitle gets
     * getNewVersionMessage(userLanguage), dialogYes gets updateLabel(userLanguage), and
     * dialogTitleTwo gets getCloseLabel and dismisses on tap. Only the close text has a listener,
     * so the caller wires dialogYes on the returned dialog. The height is fixed at 130 dp. Any
     * exception, such as a missing view, is swallowed and the dialog is still returned, possibly
     * never shown.
     */
    fun showLanguageDialog(context: Context, userLanguage: String): Dialog {
        val dialog = Dialog(context, R.style.DialogStyle)
        try {
            dialog.setContentView(R.layout.dialog4_button)
            var title: TextView = dialog.findViewById<TextView>(R.id.dialogTitle)
            var tfTitle =
                TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", context)
            title.setTypeface(tfTitle)
            title.setText(getNewVersionMessage(userLanguage))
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
            ll!!.getLayoutParams().height = dpToPixels(context, 130)
            dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
        } catch (ignore: Exception) {
        }

        return dialog
    }

    /**
     * Has the (dialog, which) shape of DialogInterface.OnClickListener, so it can be passed as a
     * method reference; position is ignored.
     */
    private fun dismissDialog(di: DialogInterface, position: Int) {
        di.dismiss()
    }

    /**
     * Counts TopicEnum entries whose code equals the argument by scanning them all; 0 when none
     * match. pickRandomWord leaves out the entries with code 2.
     */
    @JvmStatic
    fun countTopicsByCode(code: Int): Int {
        var countTopicsByCode = 0

        for (enumi in TopicEnum.entries) {
            if (enumi.code == code) {
                countTopicsByCode++
            }
        }

        return countTopicsByCode
    }


    /**
     * Topic adına göre txt dosya adını döner; bilinmeyen topic için boş string döner.
     */
    fun topicFileName(topic: String): String {
        // Both sides are lowercased with Locale.ROOT, so matching ignores case the same way on
        // every device; the four topic_ keys are already lowercase, so 'TOPIC_JAPAN' still
        // matches. Example: 'DaysOfWeek' becomes 'daysofweek' and maps to daysofweek.txt. Several
        // names do not follow their topic, e.g. ClothesAndAccessories to clothes.txt, Flags to
        // flags_all.txt, School to schoolitems.txt, Christmas to xmas.txt and MusicalInstruments
        // to music_instruments.txt.
        val t = topic.lowercase(Locale.ROOT)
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
            t == "topic_street_food" -> "street_food.txt"
            t == "topic_japan" -> "topic_japan.txt"
            t == "topic_prehistory" -> "topic_prehistory.txt"
            t == "topic_football" -> "topic_football.txt"
            else -> ""
        }
    }

    /**
     * Shows a word's picture in a default-themed dialog: the title is the word, the close3
     * ImageView gets the picture through loadVocabImage with imageName, and btn_OK2 dismisses.
     * Unlike the other dialogs it uses no custom style and returns nothing, so the caller has no
     * handle to dismiss it from outside.
     */
    fun showInfoDialog(context: Context, item: WordItem) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.popup_vocab4)
        dialog.setTitle(item.word)

        val image = dialog.findViewById<ImageView>(R.id.close3)
        loadVocabImage(context, image, item.imageName)

        val buttonOk = dialog.findViewById<Button>(R.id.btn_OK2)
        buttonOk.setOnClickListener { dialog.dismiss() }

        dialog.show()
    }

    /**
     * Counts a topic's entries without building WordItems, by feeding topicFileName's result to
     * countWordsInFile. An unknown topic gives an empty name and the open fails with an exception
     * that is not caught here.
     */
    @JvmStatic
    fun topicFileCount(pThis: Context, topicStr: String): Int {
        val fileName = topicFileName(topicStr)
        return countWordsInFile(pThis, fileName)
    }

    /**
     * getTopicWords sends Shapes here, and the '-' merge adds it second, right after Numbers.
     * topicFileName maps the name to shapes.txt.
     */
    fun loadTopicItems5(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }

    /**
     * Returns false at the first permission not granted and true only when all are; with no
     * arguments it returns true. Each check only reads the current grant through
     * ContextCompat.checkSelfPermission and never asks the user.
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
     * getTopicWords sends Alphabet here. It is not part of the '-' merge, and its single-topic
     * list skips the final sort. topicFileName maps the name to alphabets.txt, and topicCategory
     * gives Alphabet 5.
     */
    fun loadTopicEntries3(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }

    /**
     * getTopicWords sends Shops here. It is not part of the '-' merge. topicFileName maps the name
     * to shops.txt.
     */
    fun loadTopicList4(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }

    /**
     * True only when there is an active network and it reports itself connected; it does not test
     * whether the internet can actually be reached. Reading the active network needs the
     * ACCESS_NETWORK_STATE permission.
     */
    fun isNetworkAvailable(pContext: Context): Boolean {
        val connectivityManager = pContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Speaks text at 0.65 times the normal rate; QUEUE_FLUSH drops anything still queued or
     * speaking, so a quick second call cuts off the first word. A null engine returns at once, and
     * engine errors are swallowed.
     */
    fun speakText(text: String, speech: TextToSpeech?) {
        if (speech == null) return
        try {
            speech.setSpeechRate(0.65f)
            speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        } catch (e: Exception) {
        }
    }

    /**
     * getTopicWords sends AmusementPark here. It is not part of the '-' merge. topicFileName maps
     * the name to amusement_park.txt.
     */
    fun loadTopicWords3(pActivity: Context, topic: String): ArrayList<WordItem> {
        val fileName = topicFileName(topic)
        return readItemsFromFile(pActivity, fileName, topic)
    }

    /**
     * Gives a feedback panel a plain white background, so its text reads over the pictures.
     */
    fun stylePanel(panel: View) {
        panel.setBackgroundColor(Color.WHITE)
    }

    /**
     * Gives a panel's button the green Continue background.
     */
    fun styleButton(button: Button) {
        button.setBackgroundResource(R.drawable.btn_continue)
    }

    // The library has no bounce exit; ZoomOut shrinks and fades the view out, as a bounce-out ends.
    fun getBounceOut(): Techniques = Techniques.ZoomOut
}
