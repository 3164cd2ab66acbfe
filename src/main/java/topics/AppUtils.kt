/*
 * Helpers shared by the topic screens: confetti bursts centred on a chosen view, Glide image loads
 * from a server path, topic item loading, a one-button message dialog, sentence capitalizing and
 * fixed per-language strings. Topic loading and the cacheVersion counter both go through
 * app.topics.AppUtils. addAccumulatedBonus turns that counter into gifts stored through UserPrefs.
 * The confetti, image and bonus helpers catch and drop every Exception, so a failure leaves the
 * screen unchanged and tells the caller nothing.
 */
package topics

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import java.util.ArrayList
import app.topics.AppUtils.readItemsFromFile
import app.topics.AppUtils.topicFileName
import app.topics.UserPrefs
import app.topics.WordItem
import com.ixtebex.finnishforkid.App
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size
import nl.dionsegijn.konfetti.KonfettiView

/**
 * Being a Kotlin object, its flag and its counter accessors are shared by every caller in the
 * process.
 */
object AppUtils {
    /**
     * Starts false and is touched only through setEnabled and isEnabled.
     */
    private var initialized: Boolean = false
    /**
     * Has no backing field here. Reads go to app.topics.AppUtils.getPageIndex() and writes to
     * app.topics.AppUtils.setRemainder(), so its value is whatever that object reports. The
     * setter's JVM name setPendingCount keeps it from clashing on the JVM with the public
     * setCacheVersion function.
     */
    private var cacheVersion: Int
        get() = app.topics.AppUtils.getPageIndex()
        @JvmName("setPendingCount") set(value) = app.topics.AppUtils.setRemainder(value)
    /**
     * Returns the view's location on screen as (x, y).
     */
    fun getScreenLocation(view: View): IntArray {
        // A fresh two-slot array on each call, filled with x at index 0 and y at index 1 in screen
        // pixels.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return location
    }
    /**
     * Launch a confetti celebration centered on a view.
     * Uses relative positioning so it works on any screen size and orientation.
     */
    fun launchConfetti(context: Context, konfettiView: KonfettiView, posCenterOf: View) {
        // Any exception in placing or starting the burst is caught and dropped, so the caller gets
        // no signal that nothing was shown.
        try {
            // Both screen positions are read so that the burst point can be given as the target
            // view's centre measured inside the KonfettiView. Example: the KonfettiView is at (0,
            // 200) and the target is at (100, 500) with size 80x40. The burst point is then
            // (100-0+40, 500-200+20) = (140, 320).
            val konfetti_XY = getScreenLocation(konfettiView)
            // Multiplying by 1.0f only converts the Int pixels to Float. width/2 and height/2
            // later stay integer division, so an 81-pixel width adds 40.
            val konfettiX = konfetti_XY[0]*1.0f
            val konfettiY = konfetti_XY[1]*1.0f
            val locationView = getScreenLocation(posCenterOf)
            val centerX = locationView[0]*1.0f
            val centerY = locationView[1]*1.0f
            // Burst point (wherever you are)
            konfettiView.build()
                .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN)         // Colors
                .setDirection(0.0, 359.0)                // Full circle
                .setSpeed(4f, 8f)          // Speed
                .setFadeOutEnabled(true)
                .setTimeToLive(500L)
                .addShapes(Shape.Circle)            // Shape
                .addSizes(                          // Size
                    Size(12),
                    Size(16, 6f)
                )
                .setPosition(
                    centerX - konfettiX + posCenterOf.width/2,
                    centerY - konfettiY + posCenterOf.height/2
                )
                .burst(100)
        }catch (_:Exception){}
    }
    /**
     * Uses the same placement and 100 particles as launchConfetti, but with six colours including
     * white and red, and a 2000 ms lifetime instead of 500 ms.
     */
    fun launchConfettiLong(context: Context, konfettiView: KonfettiView, posCenterOf: View) {
        try {
            val konfetti_XY = getScreenLocation(konfettiView)
            val konfettiX = konfetti_XY[0]*1.0f
            val konfettiY = konfetti_XY[1]*1.0f
            val locationView = getScreenLocation(posCenterOf)
            val centerX = locationView[0]*1.0f
            val centerY = locationView[1]*1.0f
            // Burst point (wherever you are)
            konfettiView.build()
                .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.CYAN, Color.WHITE, Color.RED)         // Colors
                .setDirection(0.0, 359.0)                // Full circle
                .setSpeed(4f, 8f)          // Speed
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.Circle)            // Shape
                .addSizes(                          // Size
                    Size(12),
                    Size(16, 6f)
                )
                .setPosition(
                    centerX - konfettiX + posCenterOf.width/2,
                    centerY - konfettiY + posCenterOf.height/2
                )
                .burst(100)
        }catch (_:Exception){}
    }
    /**
     * Loads the items of a topic from the topic's file.
     */
    private fun loadTopicItems(pActivity: Context, topic: String): ArrayList<WordItem> {
        // Maps the topic key to a file name, then reads that file's items for the topic; both
        // steps live in app.topics.AppUtils. Nothing here catches, so any exception they throw
        // reaches the caller.
        val fileName = topicFileName(topic)
        val itemsEn = readItemsFromFile(pActivity, fileName, topic)
        return itemsEn
    }
    /**
     * This and the four functions below all forward to loadTopicItems with unchanged arguments, so
     * each returns what the private loader returns for the same topic.
     */
    fun loadTopicEntries2(pActivity: Context, topic: String): ArrayList<WordItem> =
        loadTopicItems(pActivity, topic)
    fun loadTopicCards3(pActivity: Context, topic: String): ArrayList<WordItem> =
        loadTopicItems(pActivity, topic)
    fun loadTopicPosts(pActivity: Context, topic: String): ArrayList<WordItem> =
        loadTopicItems(pActivity, topic)
    fun loadTopicItems4(pActivity: Context, topic: String): ArrayList<WordItem> =
        loadTopicItems(pActivity, topic)
    fun loadTopicList3(pActivity: Context, topic: String): ArrayList<WordItem> =
        loadTopicItems(pActivity, topic)
    /**
     * The title of a topic, or an empty string for an unknown topic.
     */
    fun getTopicTitle(topic: String) =
        when (topic) {
            "topic_prehistory" -> "Prehistory"
            "topic_street_food" -> "Street Food"
            "topic_football" -> "Football"
            "topic_japan" -> "Discover Japan"
            else -> ""
    }
    /**
     * The which argument is ignored; the dialog's only button just dismisses it.
     */
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
    /**
     * The title is set to an empty string and the single positive button uses the platform's yes
     * label. Unlike the helpers around it, there is no try here, so errors from building or
     * showing the dialog reach the caller.
     */
    fun showMessageDialog(context: Context, pMessage: String) {
            AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(pMessage)
                .setPositiveButton(android.R.string.yes) { di: DialogInterface, i: Int -> dismissDialog(di, i) }.show()
    }
    /**
     * Loads the image "<urlBase>/<imageName>.png" into an ImageButton.
     */
    fun loadImageIntoButton(context: Context, button: ImageButton?, imageName: String, posX: Int, posY: Int, urlBase: String) {
        // Failures are swallowed silently. Glide's own load errors show the placeholder instead.
        try {
            // The concatenated path passes through App.serverUrl before Glide sees it. Every
            // request carries the same fixed User-Agent header.
            val glideUrl = GlideUrl(
                App.serverUrl(urlBase + "/" + imageName + ".png"),
                LazyHeaders.Builder()
                    .addHeader("User-Agent", "Mozilla/5.0")
                    .build()
            )
            // One placeholder drawable covers both the loading and failure states. override(posX,
            // posY) asks Glide for an image of that width and height in pixels, e.g. override(200,
            // 150) gives 200 wide by 150 high.
            val options = RequestOptions()
                .placeholder(DrawableIds.placeholder)        // Placeholder while loading
                .error(DrawableIds.placeholder)     // Fallback if error
                .override(posX, posY) // Resize
            // A null button makes the !! throw before Glide starts; the catch drops it, so nothing
            // loads. Glide.with(context) ties the request to that context's lifecycle.
            Glide.with(context)
                .load(glideUrl)
                .apply(options)
                .into(button!!)
        } catch (_: Exception) {
        }
    }
    /**
     * Loads the image "<urlBase>/<imageName>.png" into an ImageView.
     */
    fun loadImageIntoView(context: Context, button: ImageView?, imageName:String, posX:Int, posY:Int, urlBase:String) {
        // Builds the same request as loadImageIntoButton, with the same null behaviour, but the
        // target is any ImageView even though the parameter is named button.
        try {
            val glideUrl = GlideUrl(
                App.serverUrl(urlBase + "/" + imageName + ".png"),
                LazyHeaders.Builder()
                    .addHeader("User-Agent", "Mozilla/5.0")
                    .build()
            )
            val options = RequestOptions()
                .placeholder(DrawableIds.placeholder)        // Placeholder while loading
                .error(DrawableIds.placeholder)     // Fallback if error
                .override(posX, posY) // Resize
            Glide.with(context)
                .load(glideUrl)
                .apply(options)
                .into(button!!)
        }catch (_:Exception){}
    }
    /**
     * Sets the enabled flag.
     */
    fun setEnabled(enabled: Boolean) {
        // Only stores the flag; within this object nothing reads it except isEnabled.
        initialized = enabled
    }
    /**
     * Returns the enabled flag.
     */
    fun isEnabled(): Boolean {
        return initialized
    }
    /**
     * Converts the accumulated count into gifts (120 = 1 gift).
     */
    fun addAccumulatedBonus(context: Context)  {
        // Gifts are read once. Each whole 120 taken off cacheVersion adds one gift, and the new
        // total is written once after the loop. Example: with 3 gifts and a counter of 250, the
        // loop runs twice, the counter ends at 10 and 5 gifts are saved. Any exception from
        // UserPrefs or the counter is dropped.
        try {
            var gifts = UserPrefs.getGifts(context)
            // Each pass reads through the getter and writes through the setter, so the loop stops
            // only once app.topics.AppUtils reports less than 120. A zero or negative counter
            // skips the loop and saves the gifts unchanged.
            while (cacheVersion >= 120) {
                cacheVersion -= 120
                gifts++
            }
            UserPrefs.setGifts(context, gifts)
        } catch (_:Exception){}
    }
    /**
     * Public way to write the counter. The value goes through the private property, so it ends up
     * in app.topics.AppUtils.setRemainder.
     */
    fun setCacheVersion(value: Int) {
        cacheVersion = value
    }
    /**
     * Launch a confetti celebration.
     */
    fun launchConfettiCustom( context: Context, konfettiView: KonfettiView, posCenterOf: View,
                             speedLow:Float, speedHigh:Float, duration:Long,
                             numberScreenCenter: Int, totalToSpread: Int) {
        // Placement works as in launchConfetti. Here the caller sets the speed range and lifetime;
        // numberScreenCenter becomes the single particle size and totalToSpread the number of
        // particles burst.
        try {
            val konfetti_XY = getScreenLocation(konfettiView)
            val konfettiX = konfetti_XY[0] * 1.0f
            val konfettiY = konfetti_XY[1] * 1.0f
            val locationView = getScreenLocation(posCenterOf)
            val centerX = locationView[0] * 1.0f
            val centerY = locationView[1] * 1.0f
            // Burst point (wherever you are)
            konfettiView.build()
                .addColors(
                    Color.YELLOW,
                    Color.GREEN,
                    Color.MAGENTA,
                    Color.CYAN
                )         // Colors
                .setDirection(0.0, 359.0)                // Full circle
                .setSpeed(speedLow, speedHigh)          // Speed
                .setFadeOutEnabled(true)
                .setTimeToLive(duration)
                .addShapes(Shape.Circle)            // Shape
                .addSizes(                          // Size
                    Size(numberScreenCenter)
                )
                .setPosition(
                    centerX - konfettiX + posCenterOf.width / 2,
                    centerY - konfettiY + posCenterOf.height / 2
                )
                .burst(totalToSpread)
        } catch (_: Exception) {
        }
    }
    /**
     * Capitalize a Sentence.
     */
    fun capitalizeSentence(pSentence:String): String {
        // Trims by hand. Any char whose code is at most that of a space, such as tabs and
        // newlines, counts as blank at either end. State 0 moves st right past leading blanks,
        // state 1 moves len left past trailing blanks, and the loop ends when both ends sit on
        // non-blank chars or st passes len.
        var len = pSentence.length - 1
        var st = 0
        var state = 0       // Firstly, strip space from left side
        while (st <= len) {
            // The same blank test reads the left end in state 0 and the right end in state 1.
            val ch = pSentence[if (state == 0) st else len] <= ' '
            if (state == 0)
            {
                if (!ch) {  // First non-space char found
                    state = 1
                }
                else  st++
            }
            else  {
                if (!ch)   break  // Last non-space char found
                len--
            }
        }
        // Example: "  hello world " starts with len 13, ends with st 2 and len 12, and gives
        // "hello world". For empty or all-blank input st ends at len+1, so the range is empty.
        var outStr = pSentence.subSequence(st, len+1).toString()
        // When the input is empty or only blanks, outStr is empty here, and it is returned as an
        // empty string.
        if (outStr.isEmpty()) return outStr
        // uppercase() may return more than one char, e.g. "ß" becomes "SS". The rest of the text
        // is not lowercased, so "hi THERE" becomes "Hi THERE".
        val firstChar = outStr.substring(0,1).uppercase()
        outStr = firstChar + outStr.substring(1)
        return outStr
    }
    /**
     * Localized challenge won message.
     */
    fun getWellDoneMessage(userLanguage: String):String =
        when (userLanguage)
        {
            "fr" -> "Bien fait"
            "es" -> "Bien hecho"
            "pt" -> "Bem feito"
            "nl" -> "Goed gedaan"
            "de" -> "Gut gemacht"
            "ru" -> "Молодец"
            "uk" -> "Молодець"
            "po" -> "Dobra robota"
            "tr" -> "Aferin"
            "ar" -> "أحسنت"
            "he" -> "עבודה טובה"
            "hi" -> "शाबाश"
            "bn" -> "ভালো কাজ"
            "cns", "cnt" -> "做得好"
            "ja" -> "よくやった"
            "ko" -> "잘 했어"
            "th" -> "ทำได้ดี"
            "id" -> "Bagus sekali"
            "ms" -> "Baiklah"
            "vi" -> "Làm tốt lắm"
            "it" ->  "Ben fatto"
            "sv" -> "Bra gjort"
            "nb" -> "Godt gjort"
            "da" -> "Godt gået"
            "fi" -> "Hyvin tehty"
            "gr" -> "Καλά κάνεις"
            "ro" -> "Foarte bine"
            "cs" -> "Dobrá práce"
            "hu" -> "Szép munka"
            else -> "Well done"
        }
    /**
     * A localized new version available message.
     */
    fun getNewVersionMessage(userLanguage: String): String =
            when (userLanguage) {
                "fr" -> "Bonne nouvelle ! Une nouvelle version est disponible."
                "es" -> "¡Buenas noticias! Hay una nueva versión disponible."
                "pt" -> "Boas notícias! Uma nova versão está disponível."
                "nl" -> "Goed nieuws! Er is een nieuwe versie beschikbaar."
                "de" -> "Gute Nachrichten! Eine neue Version ist verfügbar."
                "ru" -> "Хорошие новости! Доступна новая версия."
                "uk" -> "Гарні новини! Доступна нова версія."
                "po" -> "Dobra wiadomość! Dostępna jest nowa wersja."
                "tr" -> "İyi haberler! Yeni bir sürüm mevcut."
                "ar" -> "أخبار سارة! إصدار جديد متاح."
                "he" -> "חדשות טובות! גרסה חדשה זמינה."
                "hi" -> "अच्छी खबर! एक नई संस्करण उपलब्ध है।"
                "bn" -> "ভালো খবর! একটি নতুন সংস্করণ উপলব্ধ।"
                "cnt", "cns" -> "好消息！有新版本可用。"
                "ja" -> "良いニュース！新しいバージョンが利用可能です。"
                "ko" -> "좋은 소식! 새로운 버전이 사용 가능합니다."
                "th" -> "ข่าวดี! มีเวอร์ชันใหม่ให้ใช้บริการ."
                "id" -> "Kabar baik! Versi baru sudah tersedia."
                "ms" -> "Berita baik! Versi baru sudah tersedia."
                "vi" -> "Tin tốt! Có phiên bản mới."
                "it" -> "Buone notizie! Una nuova versione è disponibile."
                "sv" -> "God nyhet! En ny version är tillgänglig."
                "nb" -> "Gode nyheter! En ny versjon er tilgjengelig."
                "da" -> "Gode nyheder! En ny version er tilgængelig."
                "fi" -> "Hyviä uutisia! Uusi versio on saatavilla."
                "gr" -> "Καλά νέα! Διατίθεται μια νέα έκδοση."
                "ro" -> "Vestea bună! O nouă versiune este disponibilă."
                "cs" -> "Dobrá zpráva! Je k dispozici nová verze."
                "hu" -> "Jó hír! Elérhető egy új verzió."
                else -> "Good news! A new version is available."
            }

    /**
     * Readies a screen's shared state: the course database that its jobs read and write.
     */
    fun prepareActivity(activity: android.app.Activity) {
        // Does nothing else and checks nothing, so anything initDatabase throws reaches the
        // caller. A second call simply calls initDatabase again.
        app.topics.initDatabase(activity)
    }

    /**
     * Returns the "Learn" label in the given language; any unmatched code gives the English text.
     */
    fun getLearnLabel(userLanguage: String): String = when (userLanguage) {
        "en" -> "Learn"
        "fi" -> "Opi"
        "sv" -> "Lär dig"
        "nb" -> "Lær"
        "da" -> "Lær"
        "de" -> "Lernen"
        "hu" -> "Tanulj"
        "fr" -> "Apprendre"
        "it" -> "Impara"
        "nl" -> "Leren"
        "ro" -> "Învață"
        "po" -> "Ucz się"
        "tr" -> "Öğren"
        "uk" -> "Вчити"
        "pt" -> "Aprender"
        "es" -> "Aprender"
        "id" -> "Belajar"
        "bn" -> "শিখুন"
        "hi" -> "सीखें"
        "he" -> "ללמוד"
        "ar" -> "تعلم"
        "cns" -> "学习"
        "cnt" -> "學習"
        "ja" -> "学ぶ"
        "ko" -> "배우기"
        "vi" -> "Học"
        "ru" -> "Учить"
        "th" -> "เรียน"
        "cs" -> "Učit se"
        "gr" -> "Μάθε"
        "ms" -> "Belajar"
        else -> "Learn"
    }
}
