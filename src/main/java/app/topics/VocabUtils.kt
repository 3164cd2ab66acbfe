/*
 * Gathers small helpers for the vocabulary screens. Language-code lookups turn a code such as "fi"
 * into display text and fall back to English. Glide-based loaders put asset, drawable or server
 * images into views, reusing one placeholder/error drawable, and most of them swallow any
 * exception. The topic loaders all pass the topic through AppUtils.topicFileName to
 * readItemsFromFile. Also here: a bitmap splitter for square tiles, HTML-to-Spanned conversion, a
 * looping tada animation and a preference write for the app version.
 */
package app.topics

import android.content.Context
import android.net.Uri
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixtebex.finnishforkid.R.drawable as ImageConfig
import app.topics.AppUtils.readItemsFromFile
import app.topics.AppUtils.topicFileName
import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.bumptech.glide.load.model.GlideUrl
import com.ixtebex.finnishforkid.App
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

/**
 * A Kotlin object, so every member is called through the single VocabUtils instance. Its private
 * fields are the only state it keeps.
 */
object VocabUtils {

    /**
     * Returns the localized display name for a Topic for the given language code.
     */
    fun localizedTopic(topic: Topic, userLanguage: String): String {
        // Matching is exact and case-sensitive, so a regional code such as "en-US" or "FI" falls
        // to the else branch and gets topic.englishName().
        return when (userLanguage) {
            "fi" -> topic.finnishName()
            "sv" -> topic.swedishName()
            "nb" -> topic.norwegianName()
            "da" -> topic.danishName()
            "de" -> topic.germanName()
            "hu" -> topic.hungarianName()
            "ar" -> topic.arabicName()
            "hi" -> topic.hindiName()
            "uk" -> topic.ukrainianName()
            "es" -> topic.spanishName()
            "fr" -> topic.frenchName()
            "it" -> topic.italianName()
            "tr" -> topic.turkishName()
            "ro" -> topic.romanianName()
            "pt" -> topic.portugueseName()
            "po" -> topic.polishName()
            "th" -> topic.thaiName()
            "id" -> topic.indonesianName()
            "vi" -> topic.vietnameseName()
            "ms" -> topic.malayName()
            "bn" -> topic.bengaliName()
            "he" -> topic.hebrewName()
            "nl" -> topic.dutchName()
            "ru" -> topic.russianName()
            "en" -> topic.englishName()
            "cs" -> topic.czechName()
            "gr" -> topic.greekName()
            "ja" -> topic.japaneseName()
            "ko" -> topic.koreanName()
            "cns" -> topic.simplifiedChineseName()
            "cnt" -> topic.traditionalChineseName()
            else -> topic.englishName()
        }
    }

    /**
     * Loads a vocabulary image from the assets at the given size.
     */
    fun loadVocabImage(context: Context, view: ImageView?, imageName: String, width: Int = 300, height: Int = 300) {
        // A null view makes view!! throw inside the try, so the call quietly does nothing. Any
        // exception raised while building or starting the Glide request is swallowed the same way.
        try {
            // The URI points into the APK assets at images/vocab/<imageName>.png. The image is
            // decoded at width x height, 300x300 by default, and the placeholder doubles as the
            // error image.
            Glide.with(context)
                .load(Uri.parse("file:///android_asset/images/vocab/$imageName.png"))
                .apply(
                    RequestOptions()
                        .placeholder(ImageConfig.requestOption)
                        .error(ImageConfig.requestOption)
                        .override(width, height)
                )
                .into(view!!)
        } catch (e: Exception) {}
    }

    /**
     * Loads a topic word list from its source file.
     */
    fun loadTopicList2(pActivity: Context, topic: String): ArrayList<WordItem> {
        // Uses the same delegation as the other topic loaders; the file read depends entirely on
        // topicFileName(topic).
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    /**
     * Loads a topic word list from its source file.
     */
    fun loadTopicItems3(pActivity: Context, topic: String): ArrayList<WordItem> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    /**
     * Returns a localized "try again" label.
     */
    fun tryAgainLabel(userLanguage: String): String = when (userLanguage) {
        "en" -> "Try again"
        "fi" -> "Yritä uudelleen"
        "sv" -> "Försök igen"
        "nb" -> "Prøv igjen"
        "da" -> "Prøv igen"
        "de" -> "Nochmal versuchen"
        "hu" -> "Próbáld újra"
        "fr" -> "Essayer à nouveau"
        "it" -> "Riprova"
        "nl" -> "Probeer opnieuw"
        "ro" -> "Încearcă din nou"
        "po" -> "Spróbuj ponownie"
        "tr" -> "Tekrar dene"
        "uk" -> "Спробувати знову"
        "pt" -> "Tente novamente"
        "es" -> "Intentar de nuevo"
        "id" -> "Coba lagi"
        "bn" -> "আবার চেষ্টা করুন"
        "hi" -> "फिर से कोशिश करें"
        "he" -> "נסה שוב"
        "ar" -> "حاول مرة أخرى"
        "cns" -> "再试一次"
        "cnt" -> "再試一次"
        "ja" -> "もう一度試して"
        "ko" -> "다시 시도"
        "vi" -> "Thử lại"
        "ru" -> "Попробовать снова"
        "th" -> "ลองอีกครั้ง"
        "cs" -> "Zkusit znovu"
        "gr" -> "Δοκιμάστε ξανά"
        "ms" -> "Cuba lagi"
        else -> "Try again"
    }

    /**
     * Returns the "Update" label in the given language.
     */
    fun updateLabel(userLanguage: String): String = when (userLanguage) {
        "fi" -> "Päivitä"
        "sv" -> "Uppdatera"
        "nb" -> "Oppdater"
        "da" -> "Opdater"
        "de" -> "Aktualisieren"
        "hu" -> "Frissítés"
        "fr" -> "Mettre à jour"
        "it" -> "Aggiornare"
        "nl" -> "Bijwerken"
        "ro" -> "Actualizare"
        "po" -> "Aktualizuj"
        "tr" -> "Güncelle"
        "uk" -> "Оновити"
        "pt" -> "Atualizar"
        "es" -> "Actualizar"
        "id" -> "Perbarui"
        "bn" -> "আপডেট"
        "hi" -> "अपडेट"
        "he" -> "עדכן"
        "ar" -> "تحديث"
        "cns" -> "更新"
        "cnt" -> "更新"
        "ms" -> "Kemaskini"
        "ja" -> "アップデート"
        "ko" -> "업데이트"
        "vi" -> "Cập nhật"
        "ru" -> "Обновить"
        "th" -> "อัปเดต"
        "cs" -> "Aktualizovat"
        "gr" -> "Ενημέρωση"
        else -> "Update"
    }

    /**
     * Returns the "Unlock" label for a language code; any code not listed, including "en", gets
     * the else text. The order of branches doesn't matter because each compares against a distinct
     * constant.
     */
    fun unlockLabel(userLanguage: String): String = when (userLanguage) {
        "fi" -> "Avata"
        "sv" -> "Låsa upp"
        "nb" -> "Låse opp"
        "da" -> "Låse op"
        "de" -> "Freischalten"
        "hu" -> "Feloldani"
        "fr" -> "Déverrouiller"
        "it" -> "Sbloccare"
        "nl" -> "Ontgrendelen"
        "po" -> "Odblokować"
        "tr" -> "Kilidini açmak"
        "uk" -> "Розблокувати"
        "pt" -> "Desbloquear"
        "es" -> "Desbloquear"
        "id" -> "Membuka kunci"
        "bn" -> "আনলক"
        "hi" -> "अनलॉक करना"
        "he" -> "לבטל את הנעילה"
        "ar" -> "فتح"
        "cns" -> "解锁"
        "cnt" -> "解鎖"
        "ms" -> "Buka kunci"
        "ro" -> "Debloca"      // Romanian
        "ja" -> "解除する"
        "ko" -> "잠금 해제"
        "vi" -> "Mở khóa"
        "ru" -> "Разблокировать"
        "th" -> "ปลดล็อก"
        "cs" -> "Odemknout"
        "gr" -> "Ξεκλειδώνω"
        else -> "Unlock"
    }

    /**
     * Loads an image from drawable by resourceId into the target ImageView.
     */
    fun loadResourceImage(context: Context, view: ImageView?, resId: Int) {
        // Unlike the asset loader, no override is set here, so Glide sizes the drawable from the
        // target view; a null view is swallowed as above.
        try {
            Glide.with(context)
                .load(resId)
                .apply(
                    RequestOptions()
                        .placeholder(ImageConfig.requestOption)
                        .error(ImageConfig.requestOption))
                .into(view!!)
        } catch (e: Exception) {}
    }

    /**
     * Loads an image at a target pixel size.
     */
    fun loadResizedImage(context: Context, view: ImageView?, resId: Int, width: Int, height: Int) {
        // override(width, height) fixes the decoded pixel size no matter what size the ImageView
        // is.
        try {
            Glide.with(context)
                .load(resId)
                .apply(RequestOptions().placeholder(ImageConfig.requestOption).error(ImageConfig.requestOption).override(width, height))
                .into(view!!)
        } catch (e: Exception) {}
    }

    /**
     * Loads an image at a target pixel size into an ImageButton.
     * The size is applied only if both dimensions are positive.
     */
    fun loadButtonImage(context: Context, button: ImageButton?, resId: Int, width: Int, height: Int) {
        try {
            // Both sides must be positive for override to apply. For example width 0 with height
            // 120 takes the else branch and loads at the button's own size.
            if (width > 0 && height > 0) {
                Glide.with(context)
                    .load(resId)
                    .apply(RequestOptions().placeholder(ImageConfig.requestOption).error(ImageConfig.requestOption).override(width, height))
                    .into(button!!)
            } else {
                Glide.with(context)
                    .load(resId)
                    .apply(RequestOptions().placeholder(ImageConfig.requestOption).error(ImageConfig.requestOption))
                    .into(button!!)
            }
        } catch (e: Exception) {}
    }

    fun loadTopicEntries(pActivity: Context, topic: String): ArrayList<WordItem> {
        // Use topicFileName() to look up the correct source file
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }



    private var flag = false
    private val enterTechnique = Techniques.BounceInRight
    private val exitTechnique = Techniques.SlideOutLeft

    fun loadTopicVocab(pActivity: Context, topic: String): ArrayList<WordItem> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    fun isFeaturedTopic(topic: String): Boolean {
        return when (topic) {
            "topic_street_food",
            "topic_football",
            "topic_japan",
            "topic_prehistory" -> true
            else -> false
        }
    }

    /**
     * Cuts the bitmap into a pieceCount x pieceCount grid, adding pieces row by row, so partId =
     * row * pieceCount + col. For example, a 300-pixel-wide bitmap with pieceCount 3 gives nine
     * 100x100 pieces, and piece 4 starts at x=100, y=100. Each ImagePart is created with false as
     * its third argument.
     */
    fun splitBitmap(bitmap: Bitmap, pieceCount: Int): ArrayList<ImagePart> {
        val parts = ArrayList<ImagePart>()
        var partId = 0

        try {
            val width = bitmap.width
            // Integer division drops the remainder. With width 301 and 3 pieces each side is 100,
            // and the last pixel column is never copied.
            val pieceWidth = width / pieceCount
            val pieceHeight = width / pieceCount // Pieces are square: both sides come from the width

            var y = 0

            for (row in 0 until pieceCount) {
                var x = 0
                for (col in 0 until pieceCount) {
                    // Bitmap.createBitmap throws IllegalArgumentException when x + pieceWidth or y
                    // + pieceHeight passes the source edge. This happens when the bitmap is
                    // shorter than it is wide, because the rows use width-based heights.
                    val piece = Bitmap.createBitmap(bitmap, x, y, pieceWidth, pieceHeight)
                    parts.add(ImagePart(partId, piece, false))
                    partId++
                    x += pieceWidth
                }
                y += pieceHeight
            }
        } catch (e: Exception) {
            // Every failure, including pieceCount 0 (division by zero) and the createBitmap bounds
            // error, reaches the caller as Exception("split error").
            throw Exception("split error")
        }

        return parts
    }

    fun loadTopicWords4(pActivity: Context, topic: String): ArrayList<WordItem> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    fun loadTopicWordList(pActivity: Context, topic: String): ArrayList<WordItem> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    /**
     * Declares the checked exception so Java callers must handle it; Kotlin callers are not forced
     * to.
     */
    @Throws(Exception::class)
    fun loadVocabImage(context: Context, imageName: String): Bitmap {
        val assets = context.assets
        return try {
            // AssetManager.open throws IOException for a missing file, and decodeStream returns
            // null for data it cannot decode. Both cases end in the same "Image not exists"
            // exception.
            val inputStream = assets.open("images/vocab/$imageName.png")
            BitmapFactory.decodeStream(inputStream) ?: throw Exception("Image not exists")
        } catch (e: Exception) {
            throw Exception("Image not exists")
        }
    }

    /**
     * Splits on runs of whitespace and then drops trailing empty strings, but a leading empty
     * string stays. For example "  a b  " splits to ["", "a", "b", ""]; the last non-empty index
     * is 2, so the result is ["", "a", "b"].
     */
    fun splitWords(str: String): Array<String> {
        val split = str.split("\\s+".toRegex())

        return if (split.isNotEmpty()) {
            // When every element is empty (for example "" splits to [""]), indexOfLast returns -1,
            // so subList(0, 0) yields an empty array.
            val lastNonEmptyIndex = split.indexOfLast { it.isNotEmpty() }
            split.subList(0, lastNonEmptyIndex + 1).toTypedArray()
        } else {
            emptyArray()
        }
    }

    fun loadTopicEntries4(pActivity: Context, topic: String): ArrayList<WordItem> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    fun loadTopicItems6(pActivity: Context, topic: String): ArrayList<WordItem> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    /**
     * Fetches a bitmap from the address built by App.serverUrl, sending a browser-style User-Agent
     * header. onComplete gets the bitmap on success and null on failure. Because the CustomTarget
     * also reports clearing, one load can call onComplete twice: first with the bitmap, later with
     * null when Glide clears the target.
     */
    fun loadImageFromUrl(context: Context, imageUrl: String, onComplete: (Bitmap?) -> Unit) {
        val glideUrl = GlideUrl(
            App.serverUrl(imageUrl),
            LazyHeaders.Builder()
                .addHeader("User-Agent", "Mozilla/5.0")
                .build()
        )

        Glide.with(context)
            .asBitmap()
            .load(glideUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    onComplete(resource)
                }

                // Glide calls this when the target is cleared or recycled. Callers should drop any
                // reference to the earlier bitmap once null arrives here.
                override fun onLoadCleared(placeholder: Drawable?) {
                    onComplete(null)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // super is called before the callback so CustomTarget's default failure
                    // handling still runs.
                    super.onLoadFailed(errorDrawable)
                    onComplete(null)
                }
            })
    }

    /**
     * This is a member extension of the object, so it can be used only with VocabUtils in scope,
     * for example through an import of the extension or within with(VocabUtils).
     */
    fun String.htmlToSpanned(): Spanned {
        // The flags overload exists from API 24 (N). FROM_HTML_MODE_LEGACY keeps the block spacing
        // of the one-argument form used on older devices, so output matches across versions.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(this)
        }
    }

    fun loadTopicCards4(pActivity: Context, topic: String): ArrayList<WordItem> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    fun loadTopicTiles(pActivity: Context, topic: String): ArrayList<WordItem> {
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    /**
     * Plays Tada animation
     */
    fun playTadaAnimation(view: View) {
        // The tada waits 1000 ms and then runs for 600 ms. Any exception while setting it up is
        // swallowed, so a failed animation never disturbs the caller.
        try {
            YoYo.with(Techniques.Tada)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(1000)
                .duration(600)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    // Restarting the finished Animator from onAnimationEnd makes the effect loop,
                    // so repeat(0) does not limit how often it plays.
                    override fun onAnimationEnd(animation: Animator) {
                        try {
                            animation.start()
                        } catch (e: Exception) {
                            // Ignore exceptions in animation completion
                        }
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(view)
        } catch (e: Exception) {
            // Ignore animation initialization errors
        }
    }

    /**
     * Same version switch as htmlToSpanned, offered as a plain function for callers that don't
     * bring the extension into scope.
     */
    fun spannedFromHtml(text: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(text)
    }

    /**
     * Loads a vocabulary image from the assets into an ImageButton at the given size.
     */
    fun loadImageButton(context: Context, button: ImageButton?, imageName: String?, width: Int, height: Int) {
        // ImageButton is an ImageView, so this reuses the asset loader with explicit sizes. A null
        // imageName is passed on as an empty name, and a null button is swallowed by that loader.
        loadVocabImage(context, button, imageName ?: "", width, height)
    }

    /**
     * Loads a drawable at the given pixel size and sets it as the button's background.
     */
    fun loadButtonBackground(context: Context, button: Button?, resId: Int, width: Int, height: Int) {
        // No placeholder or error image is set. The button background changes only once the
        // drawable, decoded at width x height, is ready.
        try {
            Glide.with(context)
                .load(resId)
                .apply(RequestOptions().override(width, height))
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        button!!.background = resource
                    }

                    // Nothing is done on clear, so the button keeps whatever background it last
                    // received.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        } catch (e: Exception) {}
    }

    /**
     * Returns the "Continue" label in the given language; any unmatched code gives the English text.
     */
    fun getContinueLabel(userLanguage: String): String = when (userLanguage) {
        "fi" -> "Jatka"
        "sv" -> "Fortsätt"
        "nb" -> "Fortsett"
        "da" -> "Fortsæt"
        "de" -> "Weiter"
        "hu" -> "Folytatás"
        "fr" -> "Continuer"
        "it" -> "Continua"
        "nl" -> "Doorgaan"
        "ro" -> "Continuă"
        "po" -> "Kontynuuj"
        "tr" -> "Devam et"
        "uk" -> "Продовжити"
        "pt" -> "Continuar"
        "es" -> "Continuar"
        "id" -> "Lanjutkan"
        "bn" -> "চালিয়ে যান"
        "hi" -> "जारी रखें"
        "he" -> "המשך"
        "ar" -> "متابعة"
        "cns" -> "继续"
        "cnt" -> "繼續"
        "ja" -> "続ける"
        "ko" -> "계속"
        "vi" -> "Tiếp tục"
        "ru" -> "Продолжить"
        "th" -> "ดำเนินการต่อ"
        "cs" -> "Pokračovat"
        "gr" -> "Συνέχεια"
        "ms" -> "Teruskan"
        else -> "Continue"
    }

    /**
     * Returns the "Exit" label in the given language; any unmatched code gives the English text.
     */
    fun getExitLabel(userLanguage: String): String = when (userLanguage) {
        "fi" -> "Lopeta"
        "sv" -> "Avsluta"
        else -> "Exit"
    }

    /**
     * Stores the app's version name in the user's preferences; sync writes it at once (commit) rather
     * than in the background (apply).
     */
    fun saveAppVersion(context: Context, versionName: String, sync: Boolean) {
        // The value is stored in the private "user_instance_data" preferences under
        // "user_instance_data_app_version", replacing any earlier value.
        val editor = context.getSharedPreferences("user_instance_data", Context.MODE_PRIVATE).edit()
            .putString("user_instance_data_app_version", versionName)
        // commit() writes to disk on the calling thread and returns a success flag, which is not
        // used here. apply() updates memory at once and writes to disk in the background.
        if (sync) editor.commit() else editor.apply()
    }
}
