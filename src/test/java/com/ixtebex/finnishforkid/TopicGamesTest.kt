/*
 * Plays each topic game screen in Robolectric through a round and checks the score, the saved
 * words and what comes next. setUp opens the database, pauses the Choreographer and gathers every
 * MediaPlayer the screens create into players, so that lastPlayerStarted can check the newest one.
 * Each test starts a screen, acts by clicking its views and then moves the paused main looper on
 * with idle or frames, because delayed steps run only as its clock advances. Results are read back
 * from UserPrefs, from AppUtils and from getCourse().loadWords, which takes the lowercase topic
 * and a key that differs between games ("19", "17", "5" and "9" here).
 */
package com.ixtebex.finnishforkid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import app.topics.AppUtils
import app.topics.UserPrefs
import app.topics.WordItem
import app.topics.getCourse
import com.ixtebex.finnishforkid.funnyui.GameEasyForm
import com.ixtebex.finnishforkid.funnyui.GameMediumForm
import com.ixtebex.finnishforkid.funnyui.HangmanForm
import com.ixtebex.finnishforkid.funnyui.MatchGameForm
import com.ixtebex.finnishforkid.funnyui.ShuffledWordForm
import com.ixtebex.finnishforkid.funnyui.WordBalloonForm
import com.ixtebex.finnishforkid.funnyui.WordGameForm
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class TopicGamesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is lazy, so the lookup runs on first use inside a test, after setUp has opened the
     * database, and the !! fails that test if the topic gives no list.
     */
    private val animals: List<WordItem> by lazy { AppUtils.getTopicWords(context, "Animals")!! }
    /**
     * JUnit makes a new instance for each test, so this list only holds the players of the running
     * test.
     */
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        copyAndOpenDatabase(context)
        // the bounce and tada loops restart forever: frames run only as a test moves the clock on
        ShadowChoreographer.setPaused(true)
        AppUtils.setRemainder(0)
        // Every media file reports a 100 ms length and no preparation delay, so a player the
        // screen prepares can reach STARTED at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // Players are appended as they are made, so players.last() is always the most recent one.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    // the screens are started as the topic menu starts them: the topic's enum name in "Topic"
    private fun <T : Activity> start(game: Class<T>, extras: Intent.() -> Unit = {}): T {
        // The extras block runs after "Topic" is put, so a test may add to the intent or overwrite
        // that extra.
        val intent = Intent(context, game).putExtra("Topic", "Animals").apply(extras)
        // setup() takes the activity through create, start, resume and making it visible before
        // the test touches its views.
        return Robolectric.buildActivity(game, intent).setup().get()
    }

    /**
     * This runs every main-looper task that falls due within the given time, then stops with the
     * clock that far on.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // the animations run frame by frame: the clock moves on in steps of one frame
    private fun frames(ms: Long) = repeat((ms / 16).toInt()) { idle(16) }

    /**
     * This reads a TextView by id as a plain string, so assertions compare strings and not
     * CharSequences.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waiting 20 ms first lets posted start calls run; if no player was made yet, players.last()
     * throws and the test fails.
     */
    private fun lastPlayerStarted(): Boolean {
        idle(20)
        return shadowOf(players.last()).state == ShadowMediaPlayer.State.STARTED
    }

    /**
     * The six cards are read in a fixed order, and each one's tag carries its WordItem.
     */
    private fun cards(game: Activity) =
        listOf(R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5, R.id.card6).map { game.findViewById<ImageButton>(it) }

    @Test
    fun soundMemoryThreePairsCompleteTheRound() {
        val game = start(MatchGameForm::class.java)
        val cards = cards(game)
        val words = cards.map { (it.tag as WordItem).word }
        // Six cards with three distinct words make exactly three pairs.
        assertEquals(3, words.distinct().size)
        for (word in words.distinct()) {
            val pair = cards.filter { (it.tag as WordItem).word == word }
            pair.forEach { it.performClick() }
            // Each matched pair makes a sound: the newest player is started.
            assertTrue(lastPlayerStarted())
            assertEquals("COMPLETED", game.text(R.id.statusText))
            assertTrue(pair.all { (it.tag as WordItem).isPlayed })
        }
        // After the last pair the completion panel stays hidden until about 3 s have passed.
        assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.completionLayout).visibility)
        idle(3100)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.completionLayout).visibility)
        // The +5 reward is added both to the stored score and to the page index.
        assertEquals("+5", game.text(R.id.rewardText))
        assertEquals(5, UserPrefs.getScore(context))
        assertEquals(5, AppUtils.getPageIndex())
        // Replay hides the panel again and clears the played flag on every card.
        game.findViewById<View>(R.id.replayButton).performClick()
        assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.completionLayout).visibility)
        assertTrue(cards.none { (it.tag as WordItem).isPlayed })
    }

    @Test
    fun soundMemoryPairThatDoesNotMatchTurnsBack() {
        val game = start(MatchGameForm::class.java)
        val cards = cards(game)
        val first = cards[0]
        // The partner is the first card whose word differs from the first card's word, so this
        // pair never matches.
        val other = cards.first { (it.tag as WordItem).word != (first.tag as WordItem).word }
        first.performClick()
        other.performClick()
        assertEquals("WRONG!", game.text(R.id.statusText))
        // A mismatch leaves no card marked as played or reviewed, so both cards can be picked
        // again.
        assertTrue(cards.none { (it.tag as WordItem).isPlayed || (it.tag as WordItem).isReviewed })
        // the same card may be picked again and matched with its twin
        first.performClick()
        cards.first { it !== first && (it.tag as WordItem).word == (first.tag as WordItem).word }.performClick()
        assertEquals("COMPLETED", game.text(R.id.statusText))
        // No score yet, because only one of the three pairs has been matched.
        assertEquals(0, UserPrefs.getScore(context))
    }

    private fun balloons(game: Activity): List<Button> {
        val box = game.findViewById<ViewGroup>(R.id.relContent)
        // Only visible children count, so a balloon that was hidden drops out of the list; the
        // cast fails if a child is not a Button.
        return (0 until box.childCount).map { box.getChildAt(it) as Button }.filter { it.visibility == View.VISIBLE }
    }

    // the word on screen has its hidden letters as "_": the topic word it masks gives them back
    private fun hiddenLetters(game: Activity): Set<String> {
        val shown = game.text(R.id.txtWord)
        // The mask must fit exactly one topic word: for example "K_IRA" fits "KOIRA" only, and
        // single() fails if none fits or several do.
        val word = animals.map { it.subject.uppercase() }.single { w ->
            w.length == shown.length && w.indices.all { shown[it] == '_' || shown[it] == w[it] }
        }
        // Letters go into a set, so a letter hidden twice counts once: "K_IR_" gives {"O", "A"}.
        return shown.indices.filter { shown[it] == '_' }.map { word[it].toString() }.toSet()
    }

    @Test
    fun wordBalloonsRightLetterCompletesTheWordAndIsSaved() {
        // With poscount 1 the test expects exactly one hidden letter, so a single right tap
        // completes the word.
        val game = start(WordBalloonForm::class.java) { putExtra("poscount", 1) }
        // Six frames of 16 ms let the screen lay out its 50 balloons.
        frames(100)
        assertEquals(50, balloons(game).size)
        val letter = hiddenLetters(game).single()
        balloons(game).first { it.text.toString() == letter }.performClick()
        assertFalse(game.text(R.id.txtWord).contains("_"))
        assertEquals("CORRECT", game.text(R.id.txtCorrect))
        assertEquals(3, UserPrefs.getScore(context))
        assertEquals(3, AppUtils.getPageIndex())
        // The solved word is matched back to its item, and its lowercase English word is what the
        // database holds under key "19".
        val word = animals.single { it.subject.uppercase() == game.text(R.id.txtWord) }.word.lowercase()
        assertEquals(listOf(word), getCourse()!!.loadWords("animals", "19"))
        // Continue hides the overlay and deals a new word that has letters masked again.
        game.findViewById<View>(R.id.btnContinue).performClick()
        assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.relOverlay).visibility)
        assertTrue(game.text(R.id.txtWord).contains("_"))
    }

    @Test
    fun wordBalloonsWrongLetterCostsALifeAndNoLivesLeftIsTryAgain() {
        val game = start(WordBalloonForm::class.java) { putExtra("poscount", 2) }
        frames(100)
        val hidden = hiddenLetters(game)
        // The wrong balloon is one whose letter matches none of the hidden letters, compared
        // without regard to case.
        val wrong = balloons(game).first { b -> hidden.none { it.equals(b.text.toString(), true) } }
        wrong.performClick()
        // Lives start at 5 (see the reset below), so one miss shows 4.
        assertEquals("4", game.text(R.id.btnLives))
        // The same wrong balloon is tapped five more times, six misses in all, which ends the
        // round with TRY AGAIN and takes every balloon away.
        repeat(5) { wrong.performClick() }
        assertEquals("TRY AGAIN", game.text(R.id.txtCorrect))
        assertEquals(0, balloons(game).size)
        assertEquals(0, UserPrefs.getScore(context))
        game.findViewById<View>(R.id.btnContinue).performClick()
        // Continue after a lost round brings back all 5 lives and all 50 balloons.
        assertEquals("5", game.text(R.id.btnLives))
        assertEquals(50, balloons(game).size)
    }

    private fun letterButtons(game: Activity): List<Button> {
        val box = game.findViewById<ViewGroup>(R.id.flowLetters)
        // The letter buttons are the children of flowLetters, in the order they are laid out.
        return (0 until box.childCount).map { box.getChildAt(it) as Button }
    }

    private fun startHangmanWithDog(): HangmanForm {
        // passed words go last, so the one word not yet passed comes first
        animals.filter { it.word != "dog" }.forEach { getCourse()!!.insertWordIfAbsent(it, "animals", "17") }
        return start(HangmanForm::class.java)
    }

    @Test
    fun hangmanSolvedWordScoresShowsItsPictureAndIsSaved() {
        val game = startHangmanWithDog()
        // The board has 20 letter buttons.
        assertEquals(20, letterButtons(game).size)
        // one button a letter: the word's own letters are not dealt again as fillers
        assertEquals(20, letterButtons(game).map { it.text.toString() }.toSet().size)
        "KOIRA".forEach { letter -> letterButtons(game).first { it.isEnabled && it.text == letter.toString() }.performClick() }
        // Solved letters are shown with a space between them.
        assertEquals("K O I R A", game.text(R.id.txtWord))
        assertEquals(5, UserPrefs.getScore(context))
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.imgWord).visibility)
        game.findViewById<View>(R.id.btnSpeak).performClick()
        assertTrue(lastPlayerStarted())
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.btnContinue).visibility)
        // The solved word is saved under key "17", so it now counts as passed.
        assertTrue(getCourse()!!.loadWords("animals", "17").contains("dog"))
        game.findViewById<View>(R.id.btnInfo).performClick()
        // The info dialog is titled with the English word.
        assertEquals("dog", shadowOf(ShadowDialog.getLatestDialog()).title)
        game.findViewById<View>(R.id.btnContinue).performClick()
        // Continue hides itself and deals the next word fully masked, as underscores and spaces.
        assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.btnContinue).visibility)
        assertTrue(game.text(R.id.txtWord).all { it == '_' || it == ' ' })
    }

    @Test
    fun hangmanTenWrongLettersLoseTheRound() {
        val game = startHangmanWithDog()
        val word = "KOIRA"
        // Twenty distinct letters minus the five in KOIRA leave fifteen wrong buttons, so ten of
        // them can always be taken.
        val wrong = letterButtons(game).filter { !word.contains(it.text) }
        wrong.take(10).forEach { it.performClick() }
        // Ten misses end the round and the continue button shows.
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.btnContinue).visibility)
        // the round is over: a right letter now reveals nothing
        letterButtons(game).first { word.contains(it.text) }.performClick()
        assertTrue(game.text(R.id.txtWord).all { it == '_' || it == ' ' })
        assertEquals(0, UserPrefs.getScore(context))
    }

    @Test
    fun listenAndPickPlaysTheWordLetsAWrongPickBeRetriedAndOffersTheNextLevel() {
        val game = start(GameEasyForm::class.java)
        val pictures = listOf(R.id.btnPic1, R.id.btnPic2, R.id.btnPic3).map { game.findViewById<ImageButton>(it) }
        // The tag marks the right picture with "1" and the wrong ones with "0"; exactly one
        // picture is right.
        assertEquals(1, pictures.count { it.tag == "1" })
        // the word plays 600 ms after the pictures show, from a thread of its own
        var waited = 0
        // The loop waits up to 50 times 100 ms of real time, idling the looper in between so that
        // the player the thread posts can be created.
        while (players.isEmpty() && waited++ < 50) { Thread.sleep(100); idle(10) }
        assertTrue(lastPlayerStarted())
        val wrong = pictures.first { it.tag == "0" }
        wrong.performClick()
        // A wrong pick only changes that picture's background and scores nothing.
        assertEquals(0xFFFFC6C0.toInt(), (wrong.background as ColorDrawable).color)
        assertEquals(0, UserPrefs.getScore(context))
        val right = pictures.single { it.tag == "1" }
        right.performClick()
        // a second tap in the pause before the next question counts nothing
        right.performClick()
        assertEquals(3, UserPrefs.getScore(context))
        assertEquals(3, AppUtils.getPageIndex())
        // One right answer saves one word under key "5".
        assertEquals(1, getCourse()!!.loadWords("animals", "5").size)
        // the next question comes 1.5 s later, from a thread: it clears the picked picture
        waited = 0
        // The loop polls in real time until the picked picture's background color is 0.
        while ((right.background as ColorDrawable).color != 0 && waited++ < 50) { Thread.sleep(100); idle(100) }
        // each of the other questions runs out of time
        repeat(animals.size - 1) { idle(120_100) }
        // The end dialog's yes button starts GameMediumForm with the same topic and finishes this
        // screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogYes).performClick()
        val next = shadowOf(game).nextStartedActivity
        assertEquals(GameMediumForm::class.java.name, next.component!!.className)
        assertEquals("Animals", next.getStringExtra("Topic"))
        assertTrue(game.isFinishing)
        // the last questions' words are still on their way from their threads: they land here
        Thread.sleep(700)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The tiles of the given rows are joined in the order the rows are passed.
     */
    private fun tiles(game: Activity, vararg rows: Int) = rows.flatMap { row ->
        val box = game.findViewById<ViewGroup>(row)
        (0 until box.childCount).map { box.getChildAt(it) as TextView }
    }

    /**
     * Each letter taps the first tile in O1, then P1, that shows it; a used tile shows "" (see the
     * expected board below), so it is never picked twice.
     */
    private fun spell(game: Activity, letters: String) = letters.forEach { letter ->
        tiles(game, R.id.O1, R.id.P1).first { it.text.toString() == letter.toString() }.performClick()
    }

    @Test
    fun wordAndPictureRightSpellingScoresAndIsSaved() {
        // passed words go last, so the one word not yet passed comes first
        animals.filter { it.word != "dog" }.forEach { getCourse()!!.insertWordIfAbsent(it, "animals", "9") }
        val game = start(WordGameForm::class.java)
        // A snapshot of the board is taken before any tap.
        val board = tiles(game, R.id.O1, R.id.P1).map { it.text.toString() }
        // Three slots, one for each letter of DOG.
        val slots = tiles(game, R.id.e5)
        assertEquals(3, slots.size)
        // The letters are tapped in the wrong order, so the word is not solved.
        spell(game, "DGO")
        assertEquals("DGO", slots.joinToString("") { it.text })
        assertEquals(0, UserPrefs.getScore(context))
        // a tapped slot gives its letter back to the tile it came from
        slots[1].performClick()
        slots[2].performClick()
        assertEquals("D", slots.joinToString("") { it.text })
        // The expected board is the snapshot with the D tile emptied, so G and O are back on their
        // own tiles.
        val expected = board.toMutableList().also { it[it.indexOf("D")] = "" }
        assertEquals(expected, tiles(game, R.id.O1, R.id.P1).map { it.text.toString() })
        // O and G now follow D, which spells DOG.
        spell(game, "OG")
        // Two frames let the success panel show.
        frames(32)
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.L5).visibility)
        assertEquals("+5", game.text(R.id.j))
        // Q6 shows the new score of 5.
        assertEquals("5", game.text(R.id.Q6))
        assertEquals(5, AppUtils.getPageIndex())
        // The word is saved under key "9".
        assertTrue(getCourse()!!.loadWords("animals", "9").contains("dog"))
    }

    @Test
    fun wordAndPictureSkipMovesOnAndTheLastWordEndsWithTheDialog() {
        val game = start(WordGameForm::class.java)
        val skip = game.findViewById<View>(R.id.v4)
        // After each skip, 43 frames (688 ms) let the next word come in; skipping all but the last
        // word brings no dialog yet.
        repeat(animals.size - 1) { skip.performClick(); frames(700) }
        assertNull(ShadowDialog.getLatestDialog())
        skip.performClick()
        frames(700)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("AWESOME! You've finished all words.", dialog.findViewById<TextView>(R.id.dialogTitle).text.toString())
        dialog.findViewById<View>(R.id.dialogYes).performClick()
        assertTrue(game.isFinishing)
    }

    @Test
    fun wordAndPictureCourseEndGoesOnToShuffledWord() {
        // Course mode carries a course id and title but no "Topic".
        val intent = Intent(context, WordGameForm::class.java).putExtra("called_from_course", true)
            .putExtra("course_id", 3).putExtra("course_title", "Animals 1")
        val game = Robolectric.buildActivity(WordGameForm::class.java, intent).setup().get()
        val skip = game.findViewById<View>(R.id.v4)
        var skips = 0
        // The loop skips until the result panel k5 shows, with at most six skips.
        while (game.findViewById<View>(R.id.k5).visibility != View.VISIBLE && skips++ < 6) { skip.performClick(); frames(700) }
        assertEquals("WELL-DONE", game.text(R.id.e7))
        // The stored course scene becomes 3, the course_id that was passed in.
        assertEquals(3, UserPrefs.getVocabCourseScene(context))
        // The button that leads on shows after about 3 s of frames.
        frames(3100)
        val next = game.findViewById<View>(R.id.O)
        assertEquals(View.VISIBLE, next.visibility)
        next.performClick()
        // ShuffledWordForm receives the same course id, title and course flag.
        val shuffled = shadowOf(game).nextStartedActivity
        assertEquals(ShuffledWordForm::class.java.name, shuffled.component!!.className)
        assertEquals(3, shuffled.getIntExtra("course_id", 0))
        assertEquals("Animals 1", shuffled.getStringExtra("course_title"))
        assertTrue(shuffled.getBooleanExtra("called_from_course", false))
    }
}
