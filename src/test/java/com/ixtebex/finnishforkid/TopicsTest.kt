/*
 * Drives the word list, the topic grid, a topic's game menu, the bookmarks and the More topics
 * screens, building each activity from an intent and checking what its views and adapters show and
 * which screen it starts next. Before each test a fresh server is started and its url is put in
 * the finnishforkid.server system property, English is set as the language, the database is copied
 * and opened, and a listener records every media player created. Rows and cells are read through
 * each screen's own adapter. Started screens are caught as intents with next and are only built,
 * with open, when a test needs to look inside them.
 */
package com.ixtebex.finnishforkid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import app.topics.AppUtils
import app.topics.Topic
import app.topics.TopicItem
import app.topics.UserPrefs
import app.topics.WordItem
import app.topics.getCourse
import com.ixtebex.finnishforkid.funnyui.CompoundWordForm
import com.ixtebex.finnishforkid.funnyui.CuteLessonsForm
import com.ixtebex.finnishforkid.funnyui.FillBlankQuizForm
import com.ixtebex.finnishforkid.funnyui.MatrixGameForm
import com.ixtebex.finnishforkid.funnyui.PluralNounsForm
import com.ixtebex.finnishforkid.funnyui.SentencesForm
import com.ixtebex.finnishforkid.funnyui.StartScreenForm
import com.ixtebex.finnishforkid.funnyui.TopicActionsForm
import com.ixtebex.finnishforkid.funnyui.WordListActivity
import com.ixtebex.server.ReplacementServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Words and sentences: the list of every word, its search, its sounds, pictures and dictionary. The topic grid, a
 * topic's game menu and More topics.
 */
@RunWith(RobolectricTestRunner::class)
class TopicsTest {
    /**
     * The application context, used for every intent and every UserPrefs call in this class.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every MediaPlayer created during a test, in creation order, filled by the create listener
     * set in setUp; tests read last() to see whether the latest click started a sound. JUnit makes
     * a new instance of the class for each test, so the list starts empty each time.
     */
    private val players = ArrayList<MediaPlayer>()
    /**
     * Set in setUp before every test and stopped in stopServer after it.
     */
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = ReplacementServer.start(0, "1.0")
        // The url is only known once the server is running, so the property is set after start.
        System.setProperty("finnishforkid.server", server.url())
        // Every media source reports a duration of 100 and no preparation delay, so a player can
        // reach STARTED as soon as the main looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // English, so the assertions can compare texts such as "dog", "Animals", "Topics" and
        // "Learn".
        UserPrefs.setLanguage(context, "en")
        copyAndOpenDatabase(context)
    }

    @After
    fun stopServer() {
        // The property is cleared as well, so a later test never sees the url of a server that has
        // stopped.
        server.stop()
        System.clearProperty("finnishforkid.server")
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls done for up to 10 seconds of wall time, sleeping 20 ms and idling the main looper
     * between checks, so results that work off the main thread posts back can be handled; once the
     * deadline passes it fails with "no reply in time". If done is already true it returns without
     * sleeping.
     */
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

    /**
     * No idle follows setText, so the tests rely on the list being filtered during the text change
     * itself.
     */
    private fun WordListActivity.search(text: String) = findViewById<EditText>(R.id.searchText).setText(text)

    /**
     * The subject of every row, in adapter order.
     */
    private fun ListView.subjects() = (0 until adapter.count).map { (adapter.getItem(it) as WordItem).subject }

    /** The word, translation and topic a row shows, through the screen's own adapter. */
    private fun ListView.row(position: Int) = adapter.getView(position, null, this)

    /**
     * The text of the TextView with this id inside the view, as a String.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun wordsAndSentencesListsSearchesPlaysShowsPictureAndOpensDictionary() {
        val screen = start()
        val list = screen.list()
        // With no extras the list holds every word: as many rows as getTopicWords returns for "-",
        // and the status text stays hidden.
        assertEquals(AppUtils.getTopicWords(context, "-")!!.size, list.adapter.count)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.statusText).visibility)

        screen.search("koira")
        // distinct() lets several rows share the subject "koira"; every row must have exactly that
        // subject.
        assertEquals(listOf("koira"), list.subjects().distinct())
        val row = list.row(0)
        assertEquals(listOf("koira", "dog", "Animals"), listOf(R.id.wordText, R.id.translationText, R.id.topicText).map { row.text(it) })

        // The play button creates a player; after the looper idles, the newest recorded player
        // must be STARTED.
        row.findViewById<ImageButton>(R.id.playButton).performClick()
        idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)

        // otherButton opens the picture dialog, which is the latest dialog shown.
        row.findViewById<TextView>(R.id.otherButton).performClick()
        val picture = ShadowDialog.getLatestDialog()
        assertTrue(picture.isShowing)
        val image = picture.findViewById<ImageView>(R.id.wordImage)
        // the word's picture replaces the placeholder (which is also shown when the picture fails)
        waitFor { image.drawable != null && shadowOf(image.drawable).createdFromResId != R.drawable.requestOption }
        // OK closes the picture dialog.
        picture.findViewById<Button>(R.id.okButton).performClick()
        assertFalse(picture.isShowing)

        // A click on the topic text opens a DictionaryDialog with the translation "dog" already
        // typed in.
        row.findViewById<TextView>(R.id.topicText).performClick()
        val dictionary = ShadowDialog.getLatestDialog() as DictionaryDialog
        assertEquals("dog", dictionary.findViewById<EditText>(R.id.txtWord).text.toString())
        // txtLoading turns INVISIBLE when the dictionary reply has been handled; only then can the
        // result text be checked.
        waitFor { dictionary.findViewById<View>(R.id.txtLoading).visibility == View.INVISIBLE }
        assertTrue(dictionary.findViewById<TextView>(R.id.txtResult).text.contains("a member of the genus Canis"))
    }

    @Test
    fun searchIgnoresCaseLooksAtTheFinnishWordOnlyAndClearShowsAll() {
        val screen = start()
        val list = screen.list()
        // The unfiltered row count, so that Clear can be checked to bring every row back.
        val all = list.adapter.count
        // An upper-case query still finds the lower-case subjects, and at least one row has to
        // match.
        screen.search("KOI")
        assertTrue(list.subjects().isNotEmpty() && list.subjects().all { it.contains("koi") })
        // "dog" is the translation of "koira", yet it finds no row: only the subject is searched.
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
        // The topic "Sports" is not one of the names the topic text normally shows; the row must
        // show it as it is, without the screen finishing.
        val word = WordItem(context, "ball", "ball", "ball", "ball").apply { topic = "Sports"; subject = "tuntematon" }
        @Suppress("UNCHECKED_CAST")
        (list.adapter as android.widget.ArrayAdapter<WordItem>).add(word)
        val row = list.row(list.adapter.count - 1)
        assertEquals(listOf("tuntematon", "ball", "Sports"), listOf(R.id.wordText, R.id.translationText, R.id.topicText).map { row.text(it) })
        // The added word can also be found by search, as the only match.
        screen.search("tuntematon")
        assertEquals(listOf("tuntematon"), list.subjects())
        assertFalse(screen.isFinishing)
    }

    /**
     * Builds the activity through create, start and resume (setup) and returns it.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** Builds the screen an intent names, with that intent. */
    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) = open(Class.forName(intent.component!!.className) as Class<Activity>, intent)

    /** The home screen starts the grid from Start with `bookmarked` false, from the bookmarks button with true. */
    private fun grid(bookmarked: Boolean) =
        open(FunController::class.java, Intent(context, FunController::class.java).putExtra("bookmarked", bookmarked))

    private fun Activity.topicGrid() = findViewById<GridView>(R.id.gridTopics)

    /**
     * The Topic of every grid cell, in adapter order.
     */
    private fun Activity.topics() = topicGrid().let { g -> (0 until g.adapter.count).map { (g.adapter.getItem(it) as TopicItem).topic } }

    /** The grid cell of a topic, through the screen's own adapter. */
    private fun Activity.cell(topic: Topic) = topicGrid().let { g -> g.adapter.getView(topics().indexOf(topic), null, g) }

    /**
     * Takes the oldest started intent off the shadow's queue, so every call returns a different
     * intent, or null when none is left.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity

    private fun Intent.screen() = component!!.className

    @Test
    fun topicGridShowsTopicsSearchesPlaysAndOpensTheMenuTheSpecialTabAndMore() {
        val screen = grid(false)
        // Without bookmarks the grid shows exactly the topics whose code is 0; both sides are
        // sorted by ordinal because the grid's own order is not checked here.
        assertEquals(Topic.entries.filter { it.code == 0 }, screen.topics().sortedBy { it.ordinal })
        assertEquals("Topics", screen.findViewById<TextView>(R.id.txtTopics).text.toString())
        val cell = screen.cell(Topic.Animals)
        assertEquals(listOf("Eläimet", "Animals"), listOf(R.id.txtTopicTitle, R.id.txtTopicLabel).map { cell.text(it) })

        val search = screen.findViewById<EditText>(R.id.textSearch)
        // "ANIMAL" matches both labels regardless of case, in this order, so position 1 in the
        // grid is SeaAnimals.
        search.setText("ANIMAL")
        assertEquals(listOf(Topic.Animals, Topic.SeaAnimals), screen.topics())
        // A tap plays the topic's sound and starts the menu with the Topic extra set to the enum
        // name.
        screen.topicGrid().performItemClick(null, 1, 0)
        idle()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.last()).state)
        val menu = screen.next()
        assertEquals(TopicActionsForm::class.java.name, menu.screen())
        assertEquals("SeaAnimals", menu.getStringExtra("Topic"))
        // Clearing the search brings back all 51 topics.
        search.setText("")
        assertEquals(51, screen.topics().size)

        // The premium button flips to the second child and records 1 as the first premium view.
        screen.findViewById<Button>(R.id.btnNavPremium).performClick()
        assertEquals(1, screen.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild)
        assertEquals(1, UserPrefs.getPremiumTopicFirstView(context))
        val premium = screen.findViewById<ListView>(R.id.lstPremiumTopics)
        val row = premium.adapter.getView(0, null, premium)
        assertEquals(listOf("Esihistoria", "Prehistory"), listOf(R.id.txtPremiumTitle, R.id.txtPremiumLabel).map { row.text(it) })
        // Learn on the first premium row starts a screen with the Topic extra "topic_prehistory".
        row.findViewById<Button>(R.id.btnPremiumTopic).apply { assertEquals("Learn", text.toString()) }.performClick()
        assertEquals("topic_prehistory", screen.next().getStringExtra("Topic"))

        screen.findViewById<View>(R.id.txtMore).performClick()
        assertEquals(CuteLessonsForm::class.java.name, screen.next().screen())
    }

    /**
     * Builds a topic's menu directly, the way the grid starts it, with the Topic extra.
     */
    private fun menu(topic: String) = open(TopicActionsForm::class.java, Intent(context, TopicActionsForm::class.java).putExtra("Topic", topic))

    @Test
    fun theMenuTogglesTheTopicsBookmarkAndTheHomeScreensBookmarksShowOnlyTheBookmarkedTopics() {
        ShadowChoreographer.setPaused(true)
        // The show_intro flag is stored before any StartScreenForm is built.
        context.getSharedPreferences("MyApp", Context.MODE_PRIVATE).edit().putBoolean("show_intro", true).commit()
        // Builds a fresh start screen each time, taps bookmarks and builds the grid it started, so
        // the result reflects the bookmarks stored at that moment.
        fun bookmarks() = open(StartScreenForm::class.java, Intent(context, StartScreenForm::class.java)).run {
            findViewById<View>(R.id.bookmarksBtn).performClick()
            open(next()).topics()
        }
        val colors = menu("Colors").findViewById<ImageButton>(R.id.btnBookmark)
        // The bookmark button starts off and turns on with a single click.
        assertEquals(R.drawable.bookmark_off, shadowOf(colors.drawable).createdFromResId)
        colors.performClick()
        assertEquals(R.drawable.bookmark_on, shadowOf(colors.drawable).createdFromResId)
        // Animals is bookmarked from another menu instance.
        menu("Animals").findViewById<View>(R.id.btnBookmark).performClick()
        // The bookmarks grid lists Animals before Colors, even though Colors was bookmarked first.
        assertEquals(listOf(Topic.Animals, Topic.Colors), bookmarks())
        // A new Colors menu reads the stored bookmark and shows it as on.
        assertEquals(R.drawable.bookmark_on, shadowOf(menu("Colors").findViewById<ImageButton>(R.id.btnBookmark).drawable).createdFromResId)
        // The first Colors menu, still alive, toggles the bookmark back off.
        colors.performClick()
        assertEquals(R.drawable.bookmark_off, shadowOf(colors.drawable).createdFromResId)
        assertEquals(listOf(Topic.Animals), bookmarks())
    }

    @Test
    fun gridProgressIsCountedPerTopicAndRefreshedOnReturn() {
        // Two Animals words are stored in the course before the grid is built.
        val animals = AppUtils.getTopicWords(context, "Animals")!!
        getCourse()!!.insertWordIfAbsent(animals[0], "-", "1")
        getCourse()!!.insertWordIfAbsent(animals[1], "-", "1")
        val controller = Robolectric.buildActivity(FunController::class.java,
            Intent(context, FunController::class.java).putExtra("bookmarked", false)).setup()
        val screen = controller.get()
        fun progress(topic: Topic) = screen.cell(topic).findViewById<ProgressBar>(R.id.progressTopic).let { it.progress to it.max }
        // The bar's maximum is the number of files of the topic times 12; with 5 files it would be
        // 60, and the two stored words give a progress of 2.
        assertEquals(2 to AppUtils.topicFileCount(context, "animals") * 12, progress(Topic.Animals))
        // Winter has nothing stored, so its progress is 0.
        assertEquals(0, progress(Topic.Winter).first)

        // a game played from the menu adds progress; the grid shows it when the child comes back
        getCourse()!!.insertWordIfAbsent(animals[2], "-", "1")
        // cell builds a new view through the adapter, so after pause and resume it shows the third
        // word, stored while the grid was in the background.
        controller.pause().resume()
        assertEquals(3, progress(Topic.Animals).first)
    }

    @Test
    fun topicMenuOpensEachGameForTheTopic() {
        // some games bounce forever: frames run only as the clock is moved on
        ShadowChoreographer.setPaused(true)
        val menu = menu("Animals")
        // Every Button that is a sibling of btnHangman, in layout order.
        val buttons = (menu.findViewById<View>(R.id.btnHangman).parent as ViewGroup).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }.filterIsInstance<Button>()
        // For each game button: click it, take its intent, check that the topic is passed on,
        // build the game and check that it does not finish; the result maps the game's class name
        // to its poscount and words_count extras, each 0 when missing.
        val started = buttons.map { button ->
            button.performClick()
            val intent = menu.next()
            assertEquals("Animals", intent.getStringExtra("Topic"))
            val game = open(intent)
            assertFalse(intent.screen(), game.isFinishing)
            game.javaClass.simpleName to (intent.getIntExtra("poscount", 0) to intent.getIntExtra("words_count", 0))
        }.toMap()
        // toMap keeps one entry per class name, so 18 counts different game screens, not buttons.
        assertEquals(18, started.size)
        assertTrue("PicturePickForm" in started)
        assertEquals(1 to 0, started["WordBalloonForm"])
        for (game in listOf("WordMatchingForm", "PictureMemoryForm", "MatchGameNewForm")) assertEquals(0 to 6, started[game])
    }

    @Test
    fun aSpecialTopicsMenuHasNoWordAndPictureAndItsGameShowsThePicturesFromTheServer() {
        ShadowChoreographer.setPaused(true)
        val menu = menu("topic_prehistory")
        // A special topic's menu hides the word game button.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.btnWordGame).visibility)
        // The easy game opens with three picture buttons, built from the menu's intent.
        menu.findViewById<View>(R.id.btnGameEasy).performClick()
        val game = open(menu.next())
        val pictures = listOf(R.id.btnPic1, R.id.btnPic2, R.id.btnPic3).map { game.findViewById<ImageButton>(it) }
        // the placeholder stays when a picture fails to load; Glide hands the pictures over as the clock moves on
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            pictures.all { shadowOf(it.drawable).createdFromResId != R.drawable.placeholder }
        }
    }

    @Test
    fun moreTopicsListsTheLessonsAndOpensEachOne() {
        val screen = open(CuteLessonsForm::class.java, Intent(context, CuteLessonsForm::class.java))
        val list = screen.findViewById<ListView>(R.id.lessonList)
        val lessons = (0 until list.adapter.count).map { list.adapter.getItem(it) as CuteLessonsForm.CuteLesson }
        // The lessons in display order, by id.
        assertEquals(listOf(11, 12, 13, 9, 8, 7, 6, 5, 4, 3, 1, 2, 14, 15), lessons.map { it.id })
        // Position 3 is the lesson with id 9.
        val row = list.adapter.getView(3, null, list)
        assertEquals(listOf("Sadut", "Fairy Tales"), listOf(R.id.lessonTitle, R.id.lessonSubtitle).map { row.text(it) })

        // Clicks every row in order and collects one started intent per lesson.
        val opened = lessons.indices.map { i ->
            list.performItemClick(null, i, 0)
            screen.next()
        }
        // Lessons with id 9 or lower open the topic menu for their own topic.
        for ((lesson, intent) in lessons.zip(opened).filter { it.first.id <= 9 }) {
            assertEquals(TopicActionsForm::class.java.name, intent.screen())
            assertEquals(lesson.topic.name, intent.getStringExtra("Topic"))
        }
        // The remaining five lessons open these game screens, in list order.
        val games = opened.filter { it.screen() != TopicActionsForm::class.java.name }
        assertEquals(listOf(MatrixGameForm::class.java, PluralNounsForm::class.java, CompoundWordForm::class.java,
            SentencesForm::class.java, FillBlankQuizForm::class.java).map { it.name }, games.map { it.screen() })
        // The last game gets library_id 4 and the title "Countries".
        assertEquals(4 to "Countries", games.last().let { it.getIntExtra("library_id", 0) to it.getStringExtra("title") })
        // Each game screen is built from its own intent and must not finish at once.
        for (intent in games) assertFalse(intent.screen(), open(intent).isFinishing)
    }
}
