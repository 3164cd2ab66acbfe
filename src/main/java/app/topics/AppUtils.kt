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
import m3.b_2
import nl.dionsegijn.konfetti.KonfettiView

private var gCounter = 0
private var gCourse: LearningDatabase? = null
private var gIsInitialized = false

/**
 * All loadTopic variants behave alike: the topic is mapped to a file name and read with the topic
 * passed along.
 */
fun loadTopicA(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicB0(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * The tada effect repeats forever on the view until it is stopped elsewhere.
 */
fun playTada(view: View) {
    try {
        val techniques = Techniques.Tada
        val yoyo = YoYo.with(techniques)
        yoyo.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
        yoyo.interpolate(AccelerateDecelerateInterpolator())
        yoyo.delay(0)
        yoyo.duration(1000)
        yoyo.repeat(YoYo.INFINITE)
        yoyo.playOn(view)
    } catch (e: Exception) {
    }
}

/**
 * A single run with repeat 0 is restarted from the end callback, so the bounce loops without
 * YoYo's own repeat.
 */
fun startBounceLoop(view: View) {
    try {
        val techniques = Techniques.Bounce
        val yoyo = YoYo.with(techniques)
        yoyo.pivot(Float.MAX_VALUE, Float.MAX_VALUE)
        yoyo.interpolate(AccelerateDecelerateInterpolator())
        yoyo.delay(2000)
        yoyo.duration(400)
        yoyo.repeat(0)
        yoyo.withListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
            }

            // Restarting on end keeps the bounce going.
            override fun onAnimationEnd(animation: Animator) {
                // A failed restart is ignored, which just ends the loop.
                try {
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

fun loadTopicC(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicC0(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * The favorite flag decides the route: non-favorites play the bundled clip, favorites are spoken
 * through text-to-speech, and a favorite with no TextToSpeech makes no sound at all.
 */
fun playMediaItem(context: Context, obj: WordItem, speech: TextToSpeech?, player: MediaPlayer) {
    try {
        // Any failure (missing asset, bad player state) is swallowed, so a broken item just stays
        // silent.
        if (!obj.favorite) {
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
 * Adaptive banners take their width in dp: a 1080px-wide screen at density 2.625 gives 411.
 */
fun getAdaptiveBannerSize(activity: Activity): AdSize {
    var adSize: AdSize

    val display = activity.windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)

    val density = outMetrics.density
    val adWidthPixels = outMetrics.widthPixels
    // The integer conversion drops the fraction, so the ad width never exceeds the screen width.
    val adWidth = (adWidthPixels / density).toInt()
    adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)

    return adSize
}

fun loadTopicD(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicD0(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicE(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicE0(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicF(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicF0(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicG(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicG0(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicH(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicH0(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicI(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicI0(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun playAudioAsset(context: Context, fileName: String, player: MediaPlayer) {
    try {
        // Asset names are lowercased before lookup, so "Apple" and "apple" both resolve to
        // audio/apple.mp3; files under assets/audio must be stored in lowercase.
        val descriptor = context.assets.openFd("audio/" + fileName.lowercase() + ".mp3")
        val startOffset = descriptor.startOffset
        val endOffset = descriptor.length

        // The third argument is a byte length, not an end position; offset plus length bound the
        // entry inside the packed asset.
        player.setDataSource(descriptor.fileDescriptor, startOffset, endOffset)
        player.prepareAsync()

        // The player is released once playback completes, so the caller's MediaPlayer cannot be
        // reused after one clip.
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

fun loadTopicJ(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicJ0(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * Same burst as the short version but with a longer emission, 4000 versus 2000, and 200 over 3000L
 * versus 100 over 1200L.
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
        val angle = 0
        val spread = 359
        konfettiView.a()
            .a(*colors)
            .h(angle.toDouble(), spread.toDouble())
            .l( 6.0f, 8.0f)
            .i( true)
            .m( 4000)
            .b( b_2.a_2.b, b_2.b_3.a)
            .c( m3.c_2(12))
            .k( -50f, konfettiView.width + 50f, -50f, -50f)
            .p( 200, 3000L)
    } catch (e: Exception) {
    }
}

fun loadTopicK(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicK0(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

/**
 * Each call builds a new database object and replaces the one held before; the file lives in the
 * app's private files directory.
 */
fun initDatabase(pContext: Context) {
    val dbPath = pContext.filesDir.path + File.separator + LearningDatabase.getFileName()
    gCourse = LearningDatabase(pContext, dbPath, null, 1)
}

private fun startSoundPlayer(player: MediaPlayer) {
    player.start()
}

private fun releaseSoundPlayer(player: MediaPlayer) {
    player.release()
}

// Lowercasing a dotted capital I in English leaves "i" plus a combining dot; fold it back to "i".
fun normalizeTopic(str: String): String {
    return str.lowercase(Locale.ENGLISH)
        .replace("i\u0307", "i")
}

private fun startAssetPlayer(player: MediaPlayer) {
    player.start()
}

/**
 * Both bounds are inclusive: randomInt(1, 6) yields 1..6 because nextInt gets 6 + 1 - 1 = 6. pHigh
 * below pLow makes the bound non-positive and nextInt throws.
 */
fun randomInt(pLow: Int, pHigh: Int): Int {
    return Random().nextInt(pHigh + 1 - pLow) + pLow
}

private fun releaseAssetPlayer(player: MediaPlayer) {
    player.release()
}


fun loadTopicM(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

// Each line holds four '|'-separated fields, an optional "1" flag and optional '&'-separated
// key=value attributes; empty lines and lines starting with "//" are skipped.
fun readItemsFromAsset(context: Context, fileName: String): ArrayList<WordItem> {
    val items = ArrayList<WordItem>()
    val path = "data/$fileName"

    val stream = context.assets.open(path)
    val reader = InputStreamReader(stream, Charsets.UTF_8)
    // The reader is closed by use once all lines are read, before any item is built.
    val lines = reader.buffered().use { it.readLines() }
    lines.forEach { line ->
        if (line.isNotEmpty() && (line.trim().startsWith("//").not())) {
            val parts = line.trim().split("|")
            val item = WordItem(
                context,
                parts[0].trim(),
                parts[1].trim(),
                parts[2].trim(),
                parts[3].trim()
            )
            // Items from this loader never carry a topic.
            item.topic = ""
            if (parts.size >= 5) {
                // Only a literal "1", in any case, marks a favorite; any other fifth field leaves
                // it false.
                item.favorite = parts[4].trim().equals("1", true)
            }
            if (parts.size >= 6) {
                val attrs = parts[5].trim().split("&")
                attrs.forEach { attr ->
                    val keyValue = attr.split("=")
                    val name = keyValue[0]
                    // A "pl" attribute replaces the meaning from the fourth field; a later "pl" in
                    // the same line wins, and "pl" without '=' throws.
                    if (name.trim().equals("pl", true)) {
                        // The value is taken untrimmed, so spaces around it are kept.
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
        konfettiView.a()
            .a(*colors)
            .h(angle.toDouble(), spread.toDouble())
            .l( 6.0f, 8.0f)
            .i( true)
            .m( 2000)
            .b( b_2.a_2.b, b_2.b_3.a)
            .c( m3.c_2(12))
            .k( -50f, konfettiView.width + 50f, -50f, -50f)
            .p( 100, 1200L)
    } catch (e: Exception) {
    }
}

fun loadTopicN(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

fun loadTopicA0(pActivity: Context, topic: String): ArrayList<WordItem> {
    val fileName = topicFileName(topic)
    return readItemsFromFile(pActivity, fileName, topic)
}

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
 * Pads non-negative numbers to three digits: 7 -> "007", 42 -> "042", 123 and above unchanged.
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
 * The result is truncated, not rounded: 10dp at density 2.625 is 26.25px, returned as 26.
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
 * Both listeners are attached before prepareAsync so the prepared callback cannot fire with no
 * listener set; the player starts itself when ready and releases itself on completion.
 */
fun prepareAndStartPlayer(player: MediaPlayer) {
    try {
        player.setOnCompletionListener(OnCompletionListener { m: MediaPlayer ->
            releaseSoundPlayer(
                m
            )
        })

        player.setOnPreparedListener(OnPreparedListener { m: MediaPlayer ->
            startSoundPlayer(
                m
            )
        })

        player.prepareAsync()
    } catch (e: Exception) {
    }
}
