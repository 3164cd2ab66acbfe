package com.ixtebex.finnishforkid

import android.content.Context
import android.widget.Button
import android.widget.ListView
import org.robolectric.RuntimeEnvironment
import app.base.LanguageDialog
import app.topics.AppUtils
import app.topics.LearningDatabase
import app.topics.Topic
import app.topics.UserPrefs
import app.topics.VocabUtils
import app.topics.getCourse
import app.topics.initDatabase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HelperLayerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun openDatabase() {
        // the home screen copies the bundled database into filesDir on first start
        val target = File(context.filesDir, LearningDatabase.fileName())
        context.assets.open("files/" + LearningDatabase.fileName()).use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
        initDatabase(context)
    }

    @Test
    fun topicFileIsReadWithItsLanguages() {
        val words = AppUtils.getTopicWords(context, Topic.Animals.name)!!
        assertTrue(words.size >= 6)
        words.forEach {
            assertTrue(it.word.isNotEmpty())
            assertTrue(it.subject.isNotEmpty())
            assertEquals(Topic.Animals.name, it.topic)
        }
    }

    @Test
    fun savedWordIsReadBackAndCounted() {
        val word = AppUtils.getTopicWords(context, "Animals")!![0]
        val db = getCourse()!!
        assertTrue(db.insertWordIfAbsent(word, "animals", "5"))
        assertFalse(db.insertWordIfAbsent(word, "animals", "5"))
        assertEquals(listOf(word.word.lowercase()), db.loadWords("animals", "5"))
        assertEquals(1, db.loadTopicProgress(context, 0)["animals"]!!.second)
    }

    @Test
    fun stickerCountsGoUp() {
        val db = getCourse()!!
        db.createStickersV2Table()
        db.incrementStickerNameCount("s3_cat")
        db.incrementStickerNameCount("s3_cat")
        val sticker = db.loadStickersV2().single { it.stickerName == "s3_cat" }
        assertEquals(2, sticker.count)
    }

    @Test
    fun pointsTurnIntoGiftsAndTheRestIsKept() {
        UserPrefs.setGifts(context, 0)
        AppUtils.setRemainder(0) // the counter is process-wide: other tests may have left points in it
        AppUtils.setRemainder(AppUtils.getPageIndex() + 100)
        topics.AppUtils.addAccumulatedBonus(context)
        assertEquals(0, UserPrefs.getGifts(context))
        AppUtils.setRemainder(AppUtils.getPageIndex() + 30)
        topics.AppUtils.addAccumulatedBonus(context)
        assertEquals(1, UserPrefs.getGifts(context))
        assertEquals(10, AppUtils.getPageIndex())
    }

    @Test
    fun labelFallsBackToEnglish() {
        assertEquals("Eläimet", VocabUtils.localizedTopic(Topic.Animals, "fi"))
        assertEquals("Animals", VocabUtils.localizedTopic(Topic.Animals, "sv"))
        assertEquals("Close", AppUtils.getCloseLabel("xx"))
    }

    @Test
    fun languageDialogStoresThePickedLanguage() {
        UserPrefs.setLanguage(context, "en")
        val dialog = LanguageDialog(context)
        dialog.show()
        ShadowLooper.idleMainLooper()
        val list = dialog.findViewById<ListView>(R.id.languageList)
        assertEquals(31, list.adapter.count)
        val finnish = (0 until list.adapter.count).first { (list.adapter.getItem(it) as app.base.LanguageItem).code == "fi" }
        val row = list.adapter.getView(finnish, null, list)
        row.findViewById<Button>(R.id.btnLanguage).performClick()
        assertEquals("fi", UserPrefs.getLanguage(context))
        assertFalse(dialog.isShowing)
    }
}
