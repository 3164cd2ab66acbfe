/*
 * Checks what the app does from its launcher activity onwards under Robolectric. It covers the
 * first-start intro of language and avatar, the home screen's labels, score and buttons, the
 * language dialog, the version check against a replacement server, and the restoring of the
 * remove-ads purchase. Each test starts a fresh replacement server, points the app at it through
 * the finnishforkid.server system property, and stops it afterwards. Activities are built from the
 * manifest's launch intent or from the intent the previous screen started, and settle moves the
 * paused frame clock so that posted work and animations run. Settings that decide the path, such
 * as the intro flag, language, score and gifts, are written before launch.
 */
package com.ixtebex.finnishforkid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import app.topics.UserPrefs
import com.android.billingclient.api.BillingClient
import com.android.volley.RequestQueue
import com.ixtebex.finnishforkid.funnyui.ABCMapForm
import com.ixtebex.finnishforkid.funnyui.ChooseLanguageForm
import com.ixtebex.finnishforkid.funnyui.CuteLessonsForm
import com.ixtebex.finnishforkid.funnyui.ExpressionMapForm
import com.ixtebex.finnishforkid.funnyui.GetStickersForm
import com.ixtebex.finnishforkid.funnyui.IntroAvatarForm
import com.ixtebex.finnishforkid.funnyui.LeaderboardActivity
import com.ixtebex.finnishforkid.funnyui.MathsForm
import com.ixtebex.finnishforkid.funnyui.PictureMemoryForm
import com.ixtebex.finnishforkid.funnyui.RemoveAdsForm
import com.ixtebex.finnishforkid.funnyui.SpeakingTopicsForm
import com.ixtebex.finnishforkid.funnyui.StartScreenForm
import com.ixtebex.finnishforkid.funnyui.StickersForm
import com.ixtebex.finnishforkid.funnyui.UserNameActivity
import com.ixtebex.finnishforkid.funnyui.VocabMapForm
import com.ixtebex.finnishforkid.funnyui.WordListActivity
import com.ixtebex.server.ReplacementServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Set by startServer; a test that restarts the server replaces it, and stopServer stops
     * whichever is current.
     */
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        // the home screen's animations loop for ever: frames run only as a test moves the clock on
        ShadowChoreographer.setPaused(true)
        // Every sound gets a 100 ms duration and no preparation delay, so any playback a screen
        // starts can prepare and finish within one settle.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        startServer("1.0")
    }

    @After
    fun stopServer() {
        server.stop()
        // Cleared so that the address of a stopped server does not stay set after the test.
        System.clearProperty("finnishforkid.server")
    }

    /**
     * The version is the one the server offers: with "1.0" the home screen shows no dialog, with
     * "2.0" it shows the update dialog.
     */
    private fun startServer(version: String) {
        server = ReplacementServer.start(0, version)
        System.setProperty("finnishforkid.server", server.url())
    }

    /**
     * Sixty steps of 16 ms move the main looper on by 960 ms, about a second of frames, running
     * whatever falls due in each step.
     */
    private fun settle() = repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * Builds whatever activity the launch intent names, takes it through setup, and settles, so
     * any screen it hands on to has already been started.
     */
    private fun launch(): Activity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        settle()
        return activity
    }

    /**
     * Asserts that the next intent from started names type, then builds that activity from the
     * same intent so its extras reach it; if from started nothing, the intent is null and this
     * fails.
     */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(type.name, next.component!!.className)
        return Robolectric.buildActivity(type, next).setup().get().also { settle() }
    }

    /**
     * Writes true under show_intro in the MyApp preferences, which the later-starts test shows
     * skips the intro; commit writes at once, before launch reads it.
     */
    private fun skipIntro() = context.getSharedPreferences("MyApp", Context.MODE_PRIVATE).edit().putBoolean("show_intro", true).commit()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun firstStartRunsTheIntroAndHomeShowsTheChosenLanguageAndAvatar() {
        val launcher = launch()
        assertTrue(launcher is StartScreenForm && launcher.isFinishing)
        val languages = follow(launcher, ChooseLanguageForm::class.java)
        val list = languages.findViewById<ListView>(R.id.lstLanguages)
        // Finnish is found by its button text, so the order of the language list does not matter.
        val finnish = (0 until list.adapter.count).first { list.adapter.getView(it, null, list).findViewById<Button>(R.id.btnLanguageItem).text.startsWith("Finnish") }
        list.adapter.getView(finnish, null, list).findViewById<Button>(R.id.btnLanguageItem).performClick()
        languages.findViewById<View>(R.id.btnContinueLanguages).performClick()

        val avatars = follow(languages, IntroAvatarForm::class.java)
        val grid = avatars.findViewById<GridView>(R.id.gridView)
        // Position 2 is the third avatar, which the app saves as "avatar 3".
        grid.performItemClick(grid.adapter.getView(2, null, grid), 2, 2)
        avatars.findViewById<View>(R.id.btnContinue).performClick()

        // After the intro, the launcher's StartScreenForm opens again, and this time it stays open
        // as home.
        val home = follow(avatars, StartScreenForm::class.java)
        assertFalse(home.isFinishing)
        assertEquals("Hei!", home.text(R.id.welcomeTv))
        assertEquals("0", home.text(R.id.score_tv))
        assertEquals("Finnish", home.text(R.id.langIdTv))
        assertEquals("Aloita", home.text(R.id.startBtn))
        assertEquals("fi", UserPrefs.getLanguage(context))
        assertEquals("avatar 3", UserPrefs.getUserAvatar(context))
        assertTrue(File(context.filesDir, "data.db").exists())
    }

    @Test
    fun laterStartsGoStraightHomeWithScoreGiftsAndEnglishLabels() {
        skipIntro()
        // Score and gifts are set before launch so that home reads them; with the intro skipped,
        // the launcher is home itself and starts nothing.
        UserPrefs.setScore(context, 250)
        UserPrefs.setGifts(context, 3)
        val home = launch()
        assertFalse(home.isFinishing)
        assertNull(shadowOf(home).nextStartedActivity)
        assertEquals("250", home.text(R.id.score_tv))
        assertEquals("3", home.text(R.id.giftsTv))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.giftBtn).visibility)
        assertEquals("English", home.text(R.id.langIdTv))
        assertEquals("Start", home.text(R.id.startBtn))
        // a language the file has no line for takes the English labels
        UserPrefs.setLanguage(context, "sv")
        // A second launch reads the new language.
        val swedish = launch()
        assertEquals("Swedish", swedish.text(R.id.langIdTv))
        assertEquals("Start", swedish.text(R.id.startBtn))
    }

    @Test
    fun theLanguageDialogRelabelsTheScreen() {
        skipIntro()
        val home = launch()
        // The language label opens the dialog; the Finnish item is found by its LanguageItem code,
        // not by position.
        home.findViewById<View>(R.id.langIdTv).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.languageList)
        val finnish = (0 until list.adapter.count).first { (list.adapter.getItem(it) as app.base.LanguageItem).code == "fi" }
        list.adapter.getView(finnish, null, list).findViewById<Button>(R.id.btnLanguage).performClick()
        settle()
        // After the pick the dialog is gone, and the same activity, not a new one, shows Finnish
        // labels with getIntentNameTv hidden.
        assertFalse(dialog.isShowing)
        assertEquals("fi", UserPrefs.getLanguage(context))
        assertEquals("Finnish", home.text(R.id.langIdTv))
        assertEquals("Lisää aiheita", home.text(R.id.moreTopicsBtn))
        assertEquals(View.INVISIBLE, home.findViewById<View>(R.id.getIntentNameTv).visibility)
    }

    @Test
    fun eachHomeButtonOpensItsScreen() {
        skipIntro()
        UserPrefs.setGifts(context, 1)
        val home = launch()
        val buttons = mapOf(
            R.id.accountLayout to UserNameActivity::class.java,
            R.id.leaderboardLayout to LeaderboardActivity::class.java,
            R.id.leaderboardBtn to LeaderboardActivity::class.java,
            R.id.statsLayout to MathsForm::class.java,
            R.id.wordsAndSentencesLayout to WordListActivity::class.java,
            R.id.startBtn to FunController::class.java,
            R.id.bookmarksBtn to FunController::class.java,
            R.id.speakingCourseBtn to SpeakingTopicsForm::class.java,
            R.id.moreTopicsBtn to CuteLessonsForm::class.java,
            R.id.abcCourseBtn to ABCMapForm::class.java,
            R.id.vocabBtn to VocabMapForm::class.java,
            R.id.vocabBtn2 to VocabMapForm::class.java,
            R.id.expressionBtn to ExpressionMapForm::class.java,
            R.id.gamesBtn to PictureMemoryForm::class.java,
            R.id.voiceRecorderBtn to StickersForm::class.java,
            R.id.giftBtn to GetStickersForm::class.java,
            R.id.moreTopicsBtn2 to RemoveAdsForm::class.java
        )
        // nextStartedActivity takes the intent off the shadow's queue, so each assertion sees the
        // intent of the click just made, and the button's id name becomes the failure message.
        for ((id, screen) in buttons) {
            home.findViewById<View>(id).performClick()
            val started = shadowOf(home).nextStartedActivity
            assertEquals(home.resources.getResourceEntryName(id), screen.name, started.component!!.className)
        }
        // Some buttons share a screen and differ only by extras: bookmarksBtn sets bookmarked, and
        // vocabBtn2 asks for level 1; share goes through a chooser.
        home.findViewById<View>(R.id.bookmarksBtn).performClick()
        assertTrue(shadowOf(home).nextStartedActivity.getBooleanExtra("bookmarked", false))
        home.findViewById<View>(R.id.vocabBtn2).performClick()
        assertEquals(1, shadowOf(home).nextStartedActivity.getIntExtra("level", 0))
        home.findViewById<View>(R.id.shareBtn).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).nextStartedActivity.action)
    }

    /** Starts the home screen and lets the version check's reply come back from the server and be handled. */
    private fun launchAndCheckTheVersion(): Activity {
        // Null until the version request finishes; then true if a reply reached the app, false if
        // the request ended without one.
        var answered: Boolean? = null
        // the app's one queue: it hands each reply on, then says that its request is finished
        val queue = App::class.java.getDeclaredMethod("getRequestQueue").apply { isAccessible = true }.invoke(context) as RequestQueue
        // Registered before launch, so the listener is in place when the home screen sends the
        // request tagged check_app_version.
        queue.addRequestFinishedListener<Any> { if (it.tag == "check_app_version") answered = it.hasHadResponseDelivered() }
        val home = launch()
        // The server's reply needs real time, so the loop sleeps 20 ms between settles and gives
        // up after 10 s, leaving answered null for the assertion to fail on.
        val end = System.currentTimeMillis() + 10000
        while (answered == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            settle()
        }
        assertEquals(true, answered)
        return home
    }

    @Test
    fun anotherVersionOnTheServerShowsTheUpdateDialog() {
        skipIntro()
        launchAndCheckTheVersion()
        // With the server at "1.0" the check finds no other version, and no dialog shows.
        assertNull(ShadowDialog.getLatestDialog())
        server.stop()
        // A new server at "2.0" replaces the first, and launchAndCheckTheVersion waits for its
        // reply too.
        startServer("2.0")
        val home = launchAndCheckTheVersion()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        // a tap on the update word goes to the control under it, which opens the store
        val update = dialog.findViewById<TextView>(R.id.dialogYes)
        assertEquals("Update", update.text)
        // The location in the window plus half the width and height gives the view's centre in the
        // decor view's coordinates; a down and an up at the same time make one tap.
        val at = IntArray(2).also { update.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) dialog.window!!.decorView.dispatchTouchEvent(
            MotionEvent.obtain(time, time, action, at[0] + update.width / 2f, at[1] + update.height / 2f, 0))
        settle()
        // The store is opened with an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).nextStartedActivity.action)
    }

    @Test
    fun billingRestoresTheRemoveAdsPurchaseIntoTheAdsFlag() {
        skipIntro()
        UserPrefs.setHideAds(context, 1)
        launch()
        assertEquals(0, UserPrefs.getHideAds(context))
        BillingClient.addTestPurchase(context, "remove_ads")
        launch()
        assertEquals(1, UserPrefs.getHideAds(context))
    }
}
