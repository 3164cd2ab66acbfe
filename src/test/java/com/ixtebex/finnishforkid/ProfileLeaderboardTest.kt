/*
 * Runs the profile, the overall and daily leaderboards and the dictionary dialog against a
 * ReplacementServer. The server is started before each test and stopped after it, and its url is
 * handed to the app through the finnishforkid.server system property. Screens send their requests
 * off the main thread, so each test polls with waitFor, which also idles the main looper so
 * replies reach the views. Other installs are played by posting forms straight to the server with
 * post, which lets a test set up players, scores and sync codes that the app then reads back.
 * Board rows are read through each list's own adapter, and stored state through UserPrefs.
 */
package com.ixtebex.finnishforkid

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.funnyui.LeaderboardActivity
import com.ixtebex.finnishforkid.funnyui.LeaderboardDailyActivity
import com.ixtebex.finnishforkid.funnyui.UserNameActivity
import com.ixtebex.server.ReplacementServer
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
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

/** The profile, the two leaderboards and the dictionary against the replacement of the app's server. */
@RunWith(RobolectricTestRunner::class)
class ProfileLeaderboardTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set in startServer before every test and stopped in stopServer after it.
     */
    private lateinit var server: ReplacementServer

    @Before
    fun startServer() {
        server = ReplacementServer.start(0, "1.0")
        System.setProperty("finnishforkid.server", server.url())
        // Cleared before every test. The tests then read this flag as whether a request is under
        // way, and after a submit they wait for it to turn false.
        topics.AppUtils.setEnabled(false)
    }

    @After
    fun stopServer() {
        server.stop()
        // Clearing the property stops one test's server url from reaching the next test's screens.
        System.clearProperty("finnishforkid.server")
    }

    /** Another install talking to the server. */
    private fun post(path: String, form: String): JSONArray {
        val connection = URL(server.url() + path).openConnection() as HttpURLConnection
        // doOutput makes HttpURLConnection send a POST with the form as its body. The reply is
        // parsed as a JSON array, so a reply in another shape throws.
        connection.doOutput = true
        connection.outputStream.use { it.write(form.toByteArray()) }
        return JSONArray(connection.inputStream.bufferedReader().readText())
    }

    /**
     * Polls the condition every 20 ms for up to 10 s, and fails with "no reply in time" once the
     * deadline passes. Each round idles the main looper, so results posted back from background
     * work are applied to the views.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue("no reply in time", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(context, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Returns a check rather than a result: waitFor evaluates it again on each round, and it is
     * true once the loading view is GONE.
     */
    private fun loaded(activity: Activity, loadingId: Int) = { activity.findViewById<View>(loadingId).visibility == View.GONE }

    /** The rank (or "medal"), name and score a row of a board shows, through the screen's own adapter. */
    private fun row(list: ListView, position: Int, ids: IntArray): List<String> {
        // getView with no recycled view inflates a new row, the one the list would show at that
        // position.
        val view = list.adapter.getView(position, null, list)
        // ids holds the rank text, medal image, name and score in that order; a visible medal
        // replaces the rank number, so medal ranks read as "medal".
        val rank = if (view.findViewById<ImageView>(ids[1]).visibility == View.VISIBLE) "medal" else view.findViewById<TextView>(ids[0]).text.toString()
        return listOf(rank, view.findViewById<TextView>(ids[2]).text.toString(), view.findViewById<TextView>(ids[3]).text.toString())
    }

    /**
     * Both layouts' ids, in the order row expects: rank, medal, name, score.
     */
    private val boardRow = intArrayOf(R.id.txtRank, R.id.imgMedal, R.id.txtName, R.id.txtScore)
    private val dailyRow = intArrayOf(R.id.rank, R.id.medal, R.id.name, R.id.score)

    @Test
    fun newNicknameGetsSyncCodeAndShowsOnBothBoards() {
        // The boards must show these stored scores for the new user: 120 overall and 30 for today.
        UserPrefs.setScore(context, 120)
        UserPrefs.setDailyScore(context, 30)
        val profile = start(UserNameActivity::class.java)
        profile.findViewById<EditText>(R.id.edit_user_name).setText("Anna")
        profile.findViewById<Button>(R.id.btn_submit).performClick()
        val code = profile.findViewById<TextView>(R.id.txt_passcode)
        waitFor { code.text.isNotEmpty() }
        val userId = UserPrefs.getUserId(context)
        assertTrue(userId > 0)
        // The sync code is six characters followed by the user id's digits; for user id 1 it is 7
        // characters long.
        assertEquals(6 + userId.toString().length, code.text.length)
        assertTrue(code.text.endsWith(userId.toString()))
        assertEquals("Completed", profile.findViewById<TextView>(R.id.txt_message).text.toString())

        val board = start(LeaderboardActivity::class.java)
        waitFor(loaded(board, R.id.txtLoading))
        val list = board.findViewById<ListView>(R.id.listScores)
        // Row 0 is the header, so the first player is at position 1, and rank 1 shows a medal.
        assertEquals(listOf("#", "Name", "Score"), row(list, 0, boardRow))
        assertEquals(listOf("medal", "Anna", "120"), row(list, 1, boardRow))
        assertEquals("Me #1", board.findViewById<TextView>(R.id.txtMyRank).text.toString())
        // Once the board has loaded, the daily score stored on the device is 0. The daily board
        // below still shows 30, so that score reached the server first.
        assertEquals(0, UserPrefs.getDailyScore(context))

        board.findViewById<Button>(R.id.btnDaily).performClick()
        // The daily board is started with the intent that the Daily button recorded.
        val daily = start(LeaderboardDailyActivity::class.java, shadowOf(board).nextStartedActivity)
        waitFor(loaded(daily, R.id.loadingView))
        assertEquals(listOf("medal", "Anna", "30"), row(daily.findViewById(R.id.listview), 1, dailyRow))
        assertEquals("Me #1", daily.findViewById<TextView>(R.id.tv_my_rank).text.toString())
    }

    @Test
    fun shortNicknameIsRefused() {
        val profile = start(UserNameActivity::class.java)
        // Trimmed, " Al " is two letters, under the minimum of 3. The message is cleared first, so
        // the text checked comes from this submit.
        profile.findViewById<EditText>(R.id.edit_user_name).setText(" Al ")
        profile.findViewById<TextView>(R.id.txt_message).text = ""
        profile.findViewById<Button>(R.id.btn_submit).performClick()
        assertEquals("Length between 3 and 20", profile.findViewById<TextView>(R.id.txt_message).text.toString())
        assertFalse("no request is sent", topics.AppUtils.isEnabled())
        assertEquals(0, UserPrefs.getUserId(context))
    }

    @Test
    fun registeredUserEditsProfileAndAnotherInstallSyncsIt() {
        // Registers a user directly on the server. The reply's first object carries its userid and
        // passcode, and the passcode followed by the userid is the sync code.
        val user = post("/i4k/new_user_v4.php", "username=Anna&score=40&avatar=.").getJSONObject(0)
        val userId = user.getInt("userid")
        val syncCode = user.getString("passcode") + userId
        UserPrefs.setUserId(context, userId)
        UserPrefs.setUserName(context, "Anna")
        UserPrefs.setScore(context, 55)
        val profile = start(UserNameActivity::class.java)
        val code = profile.findViewById<TextView>(R.id.txt_passcode)
        // The profile fetches the passcode for the stored user id and shows the same sync code.
        waitFor { code.text.isNotEmpty() }
        assertEquals(syncCode, code.text.toString())

        profile.findViewById<EditText>(R.id.edit_user_name).setText("Annika")
        profile.findViewById<Button>(R.id.btn_submit).performClick()
        waitFor { !topics.AppUtils.isEnabled() }
        assertEquals("Completed", profile.findViewById<TextView>(R.id.txt_message).text.toString())
        val grid = profile.findViewById<GridView>(R.id.grid_avatars)
        // Avatar positions start at zero: the fifth avatar, at position 4, is stored as "avatar
        // 5".
        grid.adapter.getView(4, null, grid).findViewById<ImageView>(R.id.img_avatar).performClick()
        assertEquals("avatar 5", UserPrefs.getUserAvatar(context))
        waitFor { !topics.AppUtils.isEnabled() }
        // the progress reaches the server with the leaderboard's request
        post("/i4k/getscores_v5.php", "userid=$userId&score=55&addscore=0&abccourse=3&vocabcourse=7&preschool=2&page=0")

        // another install: nothing stored yet
        context.getSharedPreferences("user_instance_data", 0).edit().clear().commit()
        val other = start(UserNameActivity::class.java)
        other.findViewById<EditText>(R.id.txt_passcode).setText(syncCode)
        // Sync looks the code up on the server and asks for confirmation in an AlertDialog. Only
        // after the positive button is tapped is the stored data replaced, and the idle below lets
        // that finish.
        other.findViewById<Button>(R.id.btn_sync).performClick()
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Every stored value comes back from the server: the new name, score 55, the avatar and
        // the three course values posted above.
        assertEquals(userId, UserPrefs.getUserId(context))
        assertEquals("Annika", UserPrefs.getUserName(context))
        assertEquals(55, UserPrefs.getScore(context))
        assertEquals("avatar 5", UserPrefs.getUserAvatar(context))
        assertEquals(3, UserPrefs.getAbcCourse(context))
        assertEquals(7, UserPrefs.getVocabCourse(context))
        assertEquals(2, UserPrefs.getVocabCoursePre(context))
        assertEquals("Annika", other.findViewById<EditText>(R.id.edit_user_name).text.toString())
        assertEquals("55", other.findViewById<TextView>(R.id.txt_score).text.toString())
    }

    @Test
    fun wrongSyncCodeSaysSo() {
        val user = post("/i4k/new_user_v4.php", "username=Anna&score=40&avatar=.").getJSONObject(0)
        val profile = start(UserNameActivity::class.java)
        // Six letters the server never issued, followed by a real user id, make a well-formed but
        // wrong code.
        profile.findViewById<EditText>(R.id.txt_passcode).setText("ZZZZZZ" + user.getInt("userid"))
        profile.findViewById<Button>(R.id.btn_sync).performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("Incorrect Passcode", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle).text.toString())
        // A refused code leaves the device unregistered.
        assertEquals(0, UserPrefs.getUserId(context))
    }

    @Test
    fun leaderboardPagesByHundredAndMyRankOpensTheUsersPage() {
        // 99 players ahead of the user, 50 behind: the user is rank 100, the last row of page 1
        for (i in 1..149) {
            // Players 1 to 99 score 999 down to 901, and players 100 to 149 score 400 down to 351,
            // so Anna's 600 falls between the two groups.
            post("/i4k/new_user_v4.php", "username=Player$i&score=${if (i < 100) 1000 - i else 500 - i}&avatar=.")
        }
        val me = post("/i4k/new_user_v4.php", "username=Anna&score=0&avatar=.").getJSONObject(0).getInt("userid")
        UserPrefs.setUserId(context, me)
        UserPrefs.setUserName(context, "Anna")
        // Anna registers with 0, but the device holds 600. The board's request carries that score,
        // which is why she ranks 100th.
        UserPrefs.setScore(context, 600)
        val board = start(LeaderboardActivity::class.java)
        waitFor(loaded(board, R.id.txtLoading))
        val list = board.findViewById<ListView>(R.id.listScores)
        // A page is the header plus 100 players.
        assertEquals(101, list.adapter.count)
        assertEquals(listOf("medal", "Player1", "999"), row(list, 1, boardRow))
        assertEquals(listOf("medal", "Player10", "990"), row(list, 10, boardRow))
        // Only ranks 1 to 10 show a medal; from rank 11 on, the number is shown.
        assertEquals(listOf("11", "Player11", "989"), row(list, 11, boardRow))
        assertEquals("Me #100", board.findViewById<TextView>(R.id.txtMyRank).text.toString())

        board.findViewById<Button>(R.id.btnNext).performClick()
        waitFor(loaded(board, R.id.txtLoading))
        assertEquals(listOf("101", "Player100", "400"), row(list, 1, boardRow))
        // The second page holds the remaining 50 of the 150 players, plus the header.
        assertEquals(51, list.adapter.count)

        // My rank loads the page that holds the user and marks the user's row with its own
        // background color.
        board.findViewById<Button>(R.id.btnMyRank).performClick()
        waitFor(loaded(board, R.id.txtLoading))
        val mine = list.adapter.getView(100, null, list)
        assertEquals("Anna", mine.findViewById<TextView>(R.id.txtName).text.toString())
        assertEquals("100", mine.findViewById<TextView>(R.id.txtRank).text.toString())
        assertEquals(0xFFB1FF6A.toInt(), (mine.background as ColorDrawable).color)

        board.findViewById<Button>(R.id.btnNext).performClick()
        waitFor(loaded(board, R.id.txtLoading))
        board.findViewById<Button>(R.id.btnPrevious).performClick()
        waitFor(loaded(board, R.id.txtLoading))
        // Next and then Previous comes back to the first page.
        assertEquals(listOf("medal", "Player1", "999"), row(list, 1, boardRow))
    }

    @Test
    fun dailyBoardPagesTodaysTotals() {
        // Daily totals run from 199 for Player1 down to 80 for Player120, posted as another
        // install would post them.
        for (i in 1..120) {
            val id = post("/i4k/new_user_v4.php", "username=Player$i&score=0&avatar=.").getJSONObject(0).getInt("userid")
            post("/api/get_daily_scores.php", "userid=$id&addscore=${200 - i}&page=0")
        }
        val daily = start(LeaderboardDailyActivity::class.java)
        waitFor(loaded(daily, R.id.loadingView))
        val list = daily.findViewById<ListView>(R.id.listview)
        assertEquals(101, list.adapter.count)
        // Rank 100 shows its number; row 100 is the last row of the first page.
        assertEquals(listOf("100", "Player100", "100"), row(list, 100, dailyRow))
        // No user name is stored on this device, so the board explains why its own score is not
        // sent.
        assertEquals("You need to set your name to submit your score", daily.findViewById<TextView>(R.id.statusText).text.toString())

        daily.findViewById<Button>(R.id.btn_next).performClick()
        waitFor(loaded(daily, R.id.loadingView))
        // The second page holds the 20 players left of the 120, plus the header.
        assertEquals(21, list.adapter.count)
        assertEquals(listOf("101", "Player101", "99"), row(list, 1, dailyRow))
    }

    @Test
    fun dictionaryShowsMeaningsAndNotFound() {
        // A plain Activity is enough to host the dialog.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = DictionaryDialog(activity, "Horse")
        dialog.show()
        val result = dialog.findViewById<TextView>(R.id.txtResult)
        // The meanings are loaded from the server, and the loading view turns INVISIBLE once they
        // are shown.
        waitFor { dialog.findViewById<View>(R.id.txtLoading).visibility == View.INVISIBLE }
        val text = result.text.toString()
        assertTrue(text, text.contains("noun") && text.contains("solid-hoofed herbivorous quadruped domesticated since prehistoric times"))
        assertTrue(text, text.contains("Synonyms: equus caballus"))
        // The text groups the word's senses under their part of speech, noun and verb, with
        // synonyms and usage examples.
        assertTrue(text, text.contains("-troops trained to fight on horseback\n") && text.contains("500 horse led the attack"))
        assertTrue(text, text.contains("verb") && text.contains("provide with a horse or horses"))

        dialog.findViewById<EditText>(R.id.txtWord).setText("zzz")
        dialog.findViewById<ImageButton>(R.id.btnSearch).performClick()
        // The result reads "LOADING..." while the second lookup runs.
        waitFor { result.text.toString() != "LOADING..." }
        assertEquals("NOT FOUND", result.text.toString().trim())
    }

    @Test
    fun serverNotAnsweringShowsTheError() {
        // With the server stopped, every request the board sends fails.
        server.stop()
        UserPrefs.setDailyScore(context, 30)
        val board = start(LeaderboardActivity::class.java)
        waitFor(loaded(board, R.id.txtLoading))
        assertEquals("Error. Please check your internet connection.", board.findViewById<TextView>(R.id.txtMessage).text.toString())
        // Next stays enabled after the failure.
        assertTrue(board.findViewById<Button>(R.id.btnNext).isEnabled)
        // The daily score stays at 30 when the request fails, unlike after a successful load,
        // which sets it to 0.
        assertEquals(30, UserPrefs.getDailyScore(context))
    }
}
