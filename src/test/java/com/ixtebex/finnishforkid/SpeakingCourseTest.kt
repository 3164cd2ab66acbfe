/*
 * Drives the speaking course's screens under Robolectric and checks what they show and start. It
 * covers the topic list with its search and bookmarks, a topic's phrase list, the sample that
 * streams from the replacement server, and the learner's own recording. Each test builds fresh
 * activities through the helpers, clicks views taken straight from list adapters, and runs the
 * main looper by hand so that media players start and finish. Every player the app creates is
 * collected in players, and the shared media info makes each one finish 100 ms after it starts.
 */
package com.ixtebex.finnishforkid

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewFlipper
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.funnyui.LearnSpeakingForm
import com.ixtebex.finnishforkid.funnyui.SpeakingPhrasesForm
import com.ixtebex.finnishforkid.funnyui.SpeakingTopicsForm
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import com.ixtebex.server.ReplacementServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The speaking course: topics, their phrases, the sample and the learner's recording. */
@RunWith(RobolectricTestRunner::class)
class SpeakingCourseTest {
    /**
     * The Robolectric application, used for intents, resources, permissions and the settings the
     * app reads, such as the language.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Filled in creation order by the create listener registered in openDatabase, so a test can
     * check the single player a tap made, or the last one.
     */
    private val players = ArrayList<ShadowMediaPlayer>()

    @Before
    fun openDatabase() {
        copyAndOpenDatabase(context)
        // English is the learner's language here, which is why rows show translations such as
        // "Greetings" and "Hello!"; the empty-favorites test switches to Finnish itself.
        UserPrefs.setLanguage(context, "en")
        // Every data source gets a 100 ms duration and no preparation delay, so a player prepares
        // at once and completes once the looper clock has moved past 100 ms, as the 200 ms waits
        // below do.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /**
     * Runs the main-looper tasks that are already due without moving the clock: enough for a
     * posted click to start a player, but not for the player to finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun topics() = Robolectric.buildActivity(SpeakingTopicsForm::class.java, Intent()).setup().get()

    /**
     * Asks the adapter for a brand-new row view each time (no view to reuse), so a row read after
     * a click shows the state the adapter holds then, not a stale view.
     */
    private fun row(list: ListView, position: Int): View = list.adapter.getView(position, null, list)

    /**
     * Opens the phrases of the greetings topic the way a tap in the topic list would, with its id
     * and Finnish title as extras.
     */
    private fun phrases(): SpeakingPhrasesForm {
        val intent = Intent(context, SpeakingPhrasesForm::class.java)
        intent.putExtra("topic_id", "greetings")
        intent.putExtra("title", "Tervehdykset")
        return Robolectric.buildActivity(SpeakingPhrasesForm::class.java, intent).setup().get()
    }

    /**
     * Row 1 is the first phrase, because row 0 is the topic's header, whose phrase part is
     * invisible.
     */
    private fun openFirstPhrase(form: SpeakingPhrasesForm) {
        val list = form.findViewById<ListView>(R.id.lstList)
        row(list, 1).findViewById<View>(R.id.relPhrase).performClick()
        idle()
    }

    // the file a drawable id stands for: the code names the aliases (bookmarkOn), layouts their files
    private fun file(drawable: Int) = TypedValue().also { context.resources.getValue(drawable, it, true) }.string

    /**
     * The shadow keeps the resource id the button's drawable was built from; mapping it through
     * file lets two ids for one image compare equal.
     */
    private fun imageOf(button: ImageButton) = file(shadowOf(button.drawable).createdFromResId)

    private fun imageOf(form: Activity, id: Int) = imageOf(form.findViewById<ImageButton>(id))

    /**
     * Each list row holds two topics, the left one in topicTitle and the right one in
     * topicSubtitle, so the 2 rows carry four topics. A tap on the right cell plays a sound
     * through one new player and starts the phrase screen for that cell's topic, food.
     */
    @Test
    fun topicsShowTwoARowAndATapPlaysItsSoundAndOpensItsPhrases() {
        val form = topics()
        val list = form.findViewById<ListView>(R.id.allTopicsList)
        assertEquals(2, list.adapter.count)
        val first = row(list, 0)
        assertEquals("Tervehdykset", first.findViewById<TextView>(R.id.topicTitle).text)
        assertEquals("Greetings", first.findViewById<TextView>(R.id.topicLocalizedTitle).text)
        assertEquals("Ruoka", first.findViewById<TextView>(R.id.topicSubtitle).text)
        assertEquals("Food", first.findViewById<TextView>(R.id.topicLocalizedSubtitle).text)

        first.findViewById<View>(R.id.favoriteLayout).performClick()
        idle()
        // single() also fails if the tap created more than one player.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        val next = shadowOf(form).nextStartedActivity
        assertEquals(SpeakingPhrasesForm::class.java.name, next.component!!.className)
        assertEquals("food", next.getStringExtra("topic_id"))
        assertEquals("Ruoka", next.getStringExtra("title"))
    }

    /**
     * The filter keeps a whole row when one of its topics' Finnish names matches, ignoring case.
     * So "sää" keeps the Perhe–Sää row, "Weather" (the same topic in English) keeps none, and
     * empty text brings both rows back.
     */
    @Test
    fun searchMatchesTheFinnishTextOnly() {
        val form = topics()
        val list = form.findViewById<ListView>(R.id.allTopicsList)
        val search = form.findViewById<EditText>(R.id.searchField)
        search.setText("sää")
        assertEquals(1, list.adapter.count)
        assertEquals("Perhe", row(list, 0).findViewById<TextView>(R.id.topicTitle).text)
        assertEquals("Sää", row(list, 0).findViewById<TextView>(R.id.topicSubtitle).text)
        search.setText("Weather")
        assertEquals(0, list.adapter.count)
        search.setText("")
        assertEquals(2, list.adapter.count)
    }

    /**
     * The second topics() is a new activity, so the bookmark it shows on Tervehdykset, and not on
     * its neighbour Ruoka, has to come from what the first one stored.
     */
    @Test
    fun bookmarkIsKeptAcrossARestartAndShownUnderFavorites() {
        val first = topics()
        val firstList = first.findViewById<ListView>(R.id.allTopicsList)
        val toggle = row(firstList, 0).findViewById<ImageButton>(R.id.toggleButton)
        toggle.performClick()
        assertEquals(file(R.drawable.bookmarkOn), imageOf(toggle))

        val form = topics()
        val list = form.findViewById<ListView>(R.id.allTopicsList)
        assertEquals(file(R.drawable.bookmarkOn), imageOf(row(list, 0).findViewById(R.id.toggleButton)))
        assertEquals(file(R.drawable.bookmarkOff), imageOf(row(list, 0).findViewById(R.id.favoriteToggleButton)))
        // The favorites button flips the ViewFlipper to its second child, the favorites list. Its
        // single row holds only Tervehdykset and hides the empty right cell, and the empty message
        // stays hidden because there is a favorite.
        form.findViewById<View>(R.id.favoriteTopicsButton).performClick()
        assertEquals(1, form.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild)
        val favorites = form.findViewById<ListView>(R.id.favoritesList)
        assertEquals(1, favorites.adapter.count)
        assertEquals("Tervehdykset", row(favorites, 0).findViewById<TextView>(R.id.topicTitle).text)
        assertEquals(View.INVISIBLE, row(favorites, 0).findViewById<View>(R.id.favoriteLayout).visibility)
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.emptyFavoritesLayout).visibility)
    }

    @Test
    fun favoritesWithoutBookmarksShowTheEmptyMessage() {
        // Set before the activity is built, so the empty message is read in Finnish.
        UserPrefs.setLanguage(context, "fi")
        val form = topics()
        form.findViewById<View>(R.id.favoriteTopicsButton).performClick()
        assertEquals(0, form.findViewById<ListView>(R.id.favoritesList).adapter.count)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.emptyFavoritesLayout).visibility)
        assertEquals("Suosikkiaiheesi näkyvät täällä.", form.findViewById<TextView>(R.id.emptyMessageText).text)
    }

    @Test
    fun phrasesShowUnderTheirHeaderAndTheSamplePlaysFromTheServer() {
        val server = ReplacementServer.start(0, "1.0")
        // The finnishforkid.server property points the app at this replacement server for the
        // sample download.
        System.setProperty("finnishforkid.server", server.url())
        val url = server.url() + "/speaking_finnish/greetings/greetings.1.mp3"
        // Checks that the sample really is served before the form is asked to play it, so a later
        // failure points at the app rather than the server.
        assertEquals(200, (URL(url).openConnection() as HttpURLConnection).responseCode)
        // Only the sample URL gets media info and any other source gets none, so playback is
        // checked against exactly that file under speaking_finnish/greetings.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            if (source == DataSource.toDataSource(url)) ShadowMediaPlayer.MediaInfo(100, 0) else null
        }
        val form = phrases()
        val list = form.findViewById<ListView>(R.id.lstList)
        // Four rows: the header in row 0, then phrase rows starting with Hei!.
        assertEquals(4, list.adapter.count)
        assertEquals("Tervehdykset", row(list, 0).findViewById<TextView>(R.id.txtHeader).text)
        assertEquals(View.INVISIBLE, row(list, 0).findViewById<View>(R.id.relPhrase).visibility)
        assertEquals("Hei!", row(list, 1).findViewById<TextView>(R.id.txtPhrase).text)
        assertEquals("Hello!", row(list, 1).findViewById<TextView>(R.id.txtTranslation).text)

        openFirstPhrase(form)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.relSpeakingDetail).visibility)
        assertEquals("Hei!", form.findViewById<TextView>(R.id.txtText).text)
        // After the tap the player starts and the loading panel reads Playing...; 200 ms of clock
        // then passes the 100 ms duration, and completion hides the panel.
        form.findViewById<View>(R.id.btnPlaySampleAudio).performClick()
        idle()
        assertEquals("Playing...", form.findViewById<TextView>(R.id.txtLoading).text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.relLoading).visibility)
        System.clearProperty("finnishforkid.server")
        server.stop()
    }

    @Test
    fun recordingIsAskedForMadeAndPlayedBack() {
        // Built before the permission is granted, so the form asks for the microphone.
        val asked = phrases()
        assertTrue(shadowOf(asked).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))

        // The grant is made on the application, and a new form is built under it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val form = phrases()
        openFirstPhrase(form)
        // Nothing has been recorded yet, so play is shown disabled.
        assertEquals(file(R.drawable.icPlayRecordingDisabled), imageOf(form, R.id.btnPlayRecording))

        form.findViewById<View>(R.id.btnRecord).performClick()
        assertEquals(file(R.drawable.icRecording), imageOf(form, R.id.btnRecord))
        // recorder is a private field of the form; reflection is the way to its MediaRecorder and
        // that recorder's shadow.
        val field = SpeakingPhrasesForm::class.java.getDeclaredField("recorder").apply { isAccessible = true }
        val recorder = shadowOf(field.get(form) as MediaRecorder)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.audioSource)
        // there is no microphone under Robolectric: the test writes what it would have captured
        File(recorder.outputPath).apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(0))
        // A second tap on the same button stops recording: the record icon returns and play
        // becomes enabled.
        form.findViewById<View>(R.id.btnRecord).performClick()
        assertEquals(file(R.drawable.icRecord), imageOf(form, R.id.btnRecord))
        assertEquals(file(R.drawable.icPlayRecording), imageOf(form, R.id.btnPlayRecording))

        form.findViewById<View>(R.id.btnPlayRecording).performClick()
        idle()
        // The last player created is the recording's, as its data source, the recorder's output
        // path, confirms.
        val player = players.last()
        assertEquals(DataSource.toDataSource(recorder.outputPath), player.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertEquals(file(R.drawable.icStopPlaying), imageOf(form, R.id.btnPlayRecording))
        // 200 ms passes the 100 ms duration, so playback completes and the stop icon turns back to
        // play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(file(R.drawable.icPlayRecording), imageOf(form, R.id.btnPlayRecording))
    }

    @Test
    fun oldTopicListOpensThePhraseScreen() {
        val form = Robolectric.buildActivity(LearnSpeakingForm::class.java, Intent()).setup().get()
        val list = form.findViewById<ListView>(R.id.lstTopics)
        row(list, 0).findViewById<View>(R.id.relLeftPanel).performClick()
        val next = shadowOf(form).nextStartedActivity
        assertEquals(SpeakingPhrasesForm::class.java.name, next.component!!.className)
        assertEquals("Greetings", next.getStringExtra("title"))
    }
}
