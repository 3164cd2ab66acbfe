package com.ixtebex.finnishforkid

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.topics.AppUtils
import app.topics.UserPrefs
import app.topics.WordItem
import com.ixtebex.finnishforkid.funnyui.WordListActivity
import com.ixtebex.server.ReplacementServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/** Words and sentences: the list of every word, its search, its sounds, pictures and dictionary. */
@RunWith(RobolectricTestRunner::class)
class TopicsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val players = ArrayList<MediaPlayer>()
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = ReplacementServer.start(0, "1.0")
        System.setProperty("finnishforkid.server", server.url())
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        UserPrefs.setLanguage(context, "en")
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("finnishforkid.server")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue("no reply in time", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    /** The home screen starts the list with no extras. */
    private fun start() = Robolectric.buildActivity(WordListActivity::class.java, Intent(context, WordListActivity::class.java)).setup().get()

    private fun WordListActivity.list() = findViewById<ListView>(R.id.wordListView)

    private fun WordListActivity.search(text: String) = findViewById<EditText>(R.id.searchText).setText(text)

    private fun ListView.subjects() = (0 until adapter.count).map { (adapter.getItem(it) as WordItem).subject }

    /** The word, translation and topic a row shows, through the screen's own adapter. */
    private fun ListView.row(position: Int) = adapter.getView(position, null, this)

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun wordsAndSentencesListsSearchesPlaysShowsPictureAndOpensDictionary() {
        val screen = start()
        val list = screen.list()
        assertEquals(AppUtils.getTopicWords(context, "-")!!.size, list.adapter.count)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.statusText).visibility)

        screen.search("koira")
        assertEquals(listOf("koira"), list.subjects().distinct())
        val row = list.row(0)
        assertEquals(listOf("koira", "dog", "Animals"), listOf(R.id.wordText, R.id.translationText, R.id.topicText).map { row.text(it) })

        row.findViewById<ImageButton>(R.id.playButton).performClick()
        idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)

        row.findViewById<TextView>(R.id.otherButton).performClick()
        val picture = ShadowDialog.getLatestDialog()
        assertTrue(picture.isShowing)
        val image = picture.findViewById<ImageView>(R.id.wordImage)
        // the word's picture replaces the placeholder (which is also shown when the picture fails)
        waitFor { image.drawable != null && shadowOf(image.drawable).createdFromResId != R.drawable.requestOption }
        picture.findViewById<Button>(R.id.okButton).performClick()
        assertFalse(picture.isShowing)

        row.findViewById<TextView>(R.id.topicText).performClick()
        val dictionary = ShadowDialog.getLatestDialog() as DictionaryDialog
        assertEquals("dog", dictionary.findViewById<EditText>(R.id.txtWord).text.toString())
        waitFor { dictionary.findViewById<View>(R.id.txtLoading).visibility == View.INVISIBLE }
        assertTrue(dictionary.findViewById<TextView>(R.id.txtResult).text.contains("a domesticated member of the genus Canis"))
    }

    @Test
    fun searchIgnoresCaseLooksAtTheFinnishWordOnlyAndClearShowsAll() {
        val screen = start()
        val list = screen.list()
        val all = list.adapter.count
        screen.search("KOI")
        assertTrue(list.subjects().isNotEmpty() && list.subjects().all { it.contains("koi") })
        screen.search("dog")
        assertEquals(0, list.adapter.count)
        screen.findViewById<View>(R.id.clearButton).performClick()
        assertEquals("", screen.findViewById<EditText>(R.id.searchText).text.toString())
        assertEquals(all, list.adapter.count)
    }

    @Test
    fun wordWithUnknownTopicShowsItsRawTopicAndTheScreenStays() {
        val screen = start()
        val list = screen.list()
        val word = WordItem(context, "ball", "ball", "ball", "ball").apply { topic = "Sports"; subject = "tuntematon" }
        @Suppress("UNCHECKED_CAST")
        (list.adapter as android.widget.ArrayAdapter<WordItem>).add(word)
        val row = list.row(list.adapter.count - 1)
        assertEquals(listOf("tuntematon", "ball", "Sports"), listOf(R.id.wordText, R.id.translationText, R.id.topicText).map { row.text(it) })
        screen.search("tuntematon")
        assertEquals(listOf("tuntematon"), list.subjects())
        assertFalse(screen.isFinishing)
    }
}
