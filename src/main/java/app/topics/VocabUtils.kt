package app.topics

import android.content.Context
import android.net.Uri
import android.widget.ImageButton
import android.widget.ImageView
import com.bumptech.glide.Glide
import f1.h_2

/**
 * This is a stateless object, so every member can be called without an instance and no state is
 * kept between calls.
 */
object VocabUtils {

    /**
     * Returns the localized display name for a Topic for the given language code.
     */
    fun localizedTopic(topic: Topic, userLanguage: String): String {
        // Codes are matched exactly and case-sensitively, so "FI" or "fi-FI" fall through to the
        // English name. The Chinese variants use "cns" and "cnt", Polish uses "po" and Greek uses
        // "gr", so callers must pass these codes rather than other forms.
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
    fun loadVocabImage(context: Context, view: ImageView?, imageName: String, width: Int, height: Int) {
        // Any exception from the load, including the one raised by view!! when view is null, is
        // caught and dropped, so a missing view or image ends the call silently and the caller
        // gets no signal.
        try {
            Glide.with(context)
                .load(Uri.parse("file:///android_asset/images/vocab/$imageName.png"))
                .apply(
                    h_2()
                        .W(ImageConfig.requestOption)
                        .k(ImageConfig.requestOption)
                        .V(width, height)
                )
                .into(view!!)
        } catch (e: Exception) {}
    }

    /**
     * Loads a topic word list from its source file.
     */
    fun loadTopicList2(pActivity: Context, topic: String): ArrayList<String> {
        // Resolves the file through topicFileName(topic) and passes the raw topic along as well.
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

    /**
     * Loads a topic word list from its source file.
     */
    fun loadTopicItems3(pActivity: Context, topic: String): ArrayList<String> {
        // Performs the same call as loadTopicList2.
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
     * Returns the "Unlock" label in the given language, using the same language codes as the other
     * label functions; any unmatched code gives the English text.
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
        // As with loadVocabImage, a null view or a failed load is swallowed without any report.
        try {
            Glide.with(context)
                .load(resId)
                .apply(
                    h_2()
                        .W(ImageConfig.requestOption)
                        .k(ImageConfig.requestOption))
                .into(view!!)
        } catch (e: Exception) {}
    }

    /**
     * Loads an image at a target pixel size.
     */
    fun loadResizedImage(context: Context, view: ImageView?, resId: Int, width: Int, height: Int) {
        // A null view or any load failure is caught and ignored.
        try {
            Glide.with(context)
                .load(resId)
                .apply(h_2().W(ImageConfig.requestOption).k(ImageConfig.requestOption).V(width, height))
                .into(view!!)
        } catch (e: Exception) {}
    }

    /**
     * Loads an image at a target pixel size into an ImageButton.
     * The size is applied only if both dimensions are positive.
     */
    fun loadButtonImage(context: Context, button: ImageButton?, resId: Int, width: Int, height: Int) {
        // The catch also covers button!! in both branches, so a null button leaves nothing loaded
        // and throws nothing.
        try {
            // Both sizes must be above zero for the sized request; a zero or negative width or
            // height, such as 0 x 120, falls through to the unsized load below.
            if (width > 0 && height > 0) {
                Glide.with(context)
                    .load(resId)
                    .apply(h_2().W(ImageConfig.requestOption).k(ImageConfig.requestOption).V(width, height))
                    .into(button!!)
            } else {
                // This branch is the same request chain without the V(width, height) step.
                Glide.with(context)
                    .load(resId)
                    .apply(h_2().W(ImageConfig.requestOption).k(ImageConfig.requestOption))
                    .into(button!!)
            }
        } catch (e: Exception) {}
    }

    /**
     * Reads the same file as loadTopicList2 and loadTopicItems3, with the same arguments, so all
     * three return the same items for a given topic.
     */
    fun loadTopicEntries(pActivity: Context, topic: String): ArrayList<String> {
        // Use topicFileName() to look up the correct source file
        return readItemsFromFile(pActivity, topicFileName(topic), topic)
    }

}
