/*
 * Robolectric tests that drive the vocabulary game screens through their views and check the
 * score, course progress and next screen that each one stores or starts. Each test opens one
 * screen with start, mostly with an intent from course (the extras of a course step) or topic
 * (free play). It then clicks, drags or taps views and moves the paused main looper on with later,
 * so that timed steps get to run. Results are read back from UserPrefs, from the screen's views
 * and from the shadow's queue of started intents. setUp runs before each test, so each one begins
 * with the same media provider, counter and database call.
 */
package com.ixtebex.finnishforkid

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import app.topics.AppUtils
import app.topics.UserPrefs
import app.topics.WordItem
import app.topics.getCourse
import app.topics.initDatabase
import app.topics.loadVocabCourse
import com.ixtebex.finnishforkid.funnyui.CongratCompletionForm
import com.ixtebex.finnishforkid.funnyui.GetStickersForm
import com.ixtebex.finnishforkid.funnyui.MatchGameNewForm
import com.ixtebex.finnishforkid.funnyui.MatchTheHalvesForm
import com.ixtebex.finnishforkid.funnyui.PictureMemoryForm
import com.ixtebex.finnishforkid.funnyui.PuzzleGameForm
import com.ixtebex.finnishforkid.funnyui.ShuffledWordForm
import com.ixtebex.finnishforkid.funnyui.WordGameNewForm
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class VocabularyGamesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Counts media info lookups by ShadowMediaPlayer, which happen when a player is given a sound;
     * the picture match test compares it before and after one tap.
     */
    private var soundsOpened = 0

    @Before
    fun setUp() {
        // the decorations bounce and wobble forever: frames run only as a test moves the clock on
        ShadowChoreographer.setPaused(true)
        AppUtils.setRemainder(0)
        // Every sound is reported as 100 ms long with no preparation delay, and each lookup adds
        // one to soundsOpened.
        ShadowMediaPlayer.setMediaInfoProvider { soundsOpened++; ShadowMediaPlayer.MediaInfo(100, 0) }
        copyAndOpenDatabase(context)
    }

    /**
     * Moves the clock in 100 ms steps, using integer division: 1000 gives 10 steps, 3500 gives 35
     * and 91000 gives 910, while 150 gives one step and anything under 100 gives none.
     */
    private fun later(ms: Long = 1000) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /**
     * setup() takes the activity through create, start and resume to visible, and one 100 ms step
     * then runs the work the screen posted while opening.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { later(100) }

    // the extras a course step gets from the step before it
    private fun course(cls: Class<*>, id: Int, level: Int? = null, wordsCount: Int? = null) =
        Intent(context, cls).putExtra("called_from_course", true).putExtra("course_id", id)
            .putExtra("course_title", "Animals 1").apply {
                // level and words_count are added only when given, so course(cls, 3) sends just
                // called_from_course, course_id and course_title, and the screen sees those two
                // extras as absent.
                level?.let { putExtra("level", it) }
                wordsCount?.let { putExtra("words_count", it) }
            }

    /**
     * Free play: only the "Topic" extra is sent, with no course extras.
     */
    private fun topic(cls: Class<*>, topic: String) = Intent(context, cls).putExtra("Topic", topic)

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Robolectric removes the intent it returns and gives null when nothing was started, so a
     * second call sees the next start, or null.
     */
    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Direct children only, in layout index order.
     */
    private fun children(activity: Activity, id: Int) =
        activity.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    // ---- puzzle ----

    private val slots = listOf(R.id.btnPic1, R.id.btnPic2, R.id.btnPic3, R.id.btnPic4)

    // drags a piece: the move starts the drag, the slot takes the drop
    private fun drop(game: Activity, piece: View, slot: Int) {
        // The same time serves as down time and event time, and only a move at (5, 5) is sent,
        // with no down event before it.
        val time = SystemClock.uptimeMillis()
        piece.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 5f, 5f, 0))
        // The drop carries the piece's tag as plain text, for example "2" for the piece tagged 2.
        val clip = ClipData.newPlainText("index", piece.tag.toString())
        // The event is sent straight to the chosen slot's view, so no other slot sees it, and it
        // has no local state or description.
        game.findViewById<View>(slots[slot]).dispatchDragEvent(
            DragEvent.obtain(DragEvent.ACTION_DROP, 0f, 0f, 0f, 0f, 0, null, null, clip, null, null, false))
    }

    /**
     * Hidden pieces are left out, so after Play Again the count of 4 shows that every piece is
     * back in the tray.
     */
    private fun pieces(game: Activity) = children(game, R.id.imagesContainer).filter { it.visibility == View.VISIBLE }

    @Test
    fun puzzleEndsTheCourseAndOpensTheGiftAndTheLessonComplete() {
        // A course step at level 2 of course 3, so the result and the next intent can be checked
        // against those numbers.
        val game = start(PuzzleGameForm::class.java, course(PuzzleGameForm::class.java, 3, level = 2))
        assertEquals("Animals 1", text(game, R.id.txtTitle))
        // With pieces tagged 0 to 3, p[i] is the piece tagged i, so each piece lands in its own
        // slot, filled in the order 2, 0, 3, 1.
        pieces(game).sortedBy { it.tag as Int }.let { p -> for (i in listOf(2, 0, 3, 1)) drop(game, p[i], i) }
        later()
        assertEquals("CORRECT", text(game, R.id.txtInfo))
        assertTrue(text(game, R.id.txtWord) in loadVocabCourse(context, 3).map { it.subject })
        assertEquals(3, UserPrefs.getScore(context))
        game.findViewById<View>(R.id.btnContinue).performClick()
        assertTrue(visible(game, R.id.relCourseResult))
        // Finishing the puzzle stores course 3 as the vocabulary course, resets the scene to 0 and
        // adds one gift.
        assertEquals(3, UserPrefs.getVocabCourse(context))
        assertEquals(0, UserPrefs.getVocabCourseScene(context))
        assertEquals(1, UserPrefs.getGifts(context))
        game.findViewById<View>(R.id.btnFreeStickers).performClick()
        assertEquals(GetStickersForm::class.java.name, next(game).component!!.className)
        // Course Next leads to the completion screen, which receives course_type 1, the level and
        // the title passed in by course().
        game.findViewById<View>(R.id.btnCourseNext).performClick()
        val done = next(game)
        assertEquals(CongratCompletionForm::class.java.name, done.component!!.className)
        assertEquals(1, done.getIntExtra("course_type", 0))
        assertEquals(2, done.getIntExtra("level", 0))
        assertEquals("Animals 1", done.getStringExtra("course_title"))
    }

    @Test
    fun puzzleInAWrongOrderWaitsPlayAgainResetsAndAnyDropOrderSolvesIt() {
        val game = start(PuzzleGameForm::class.java, topic(PuzzleGameForm::class.java, "Animals"))
        // Each piece goes one slot to the right, modulo 4, so the piece tagged 3 lands in slot 0
        // and no piece is in its own slot.
        pieces(game).forEach { drop(game, it, ((it.tag as Int) + 1) % 4) }
        later()
        assertFalse(visible(game, R.id.relInfo))
        assertEquals(0, UserPrefs.getScore(context))
        game.findViewById<Button>(R.id.btnClear).performClick()
        later()
        assertEquals(4, pieces(game).size)
        // Play Again sets every slot's tag back to -1.
        slots.forEach { assertEquals(-1, game.findViewById<View>(it).tag) }
        // Filling the slots from 3 down to 0 shows that the order of the drops does not matter.
        pieces(game).sortedByDescending { it.tag as Int }.forEach { drop(game, it, it.tag as Int) }
        later()
        assertEquals("CORRECT", text(game, R.id.txtInfo))
        assertEquals(3, UserPrefs.getScore(context))
        // In free play, Continue clears the word and deals four new pieces, and it shows no course
        // result.
        game.findViewById<View>(R.id.btnContinue).performClick()
        assertEquals("", text(game, R.id.txtWord))
        assertEquals(4, pieces(game).size)
        assertFalse(visible(game, R.id.relCourseResult))
    }

    // ---- match the halves ----

    private val lefts = listOf(R.id.btnLeft1, R.id.btnLeft2, R.id.btnLeft3, R.id.btnLeft4, R.id.btnLeft5)
    private val rights = listOf(R.id.btnRight1, R.id.btnRight2, R.id.btnRight3, R.id.btnRight4, R.id.btnRight5)

    private fun halves(game: Activity, ids: List<Int>) =
        ids.map { game.findViewById<Button>(it) }.filter { it.visibility == View.VISIBLE }

    /**
     * The list of left buttons is read once, at the start, so the loop covers the halves that are
     * visible when the call begins.
     */
    private fun matchAllHalves(game: Activity) {
        for (left in halves(game, lefts)) {
            // Each left button's tag is its WordItem, which gives the subject the two halves are
            // cut from.
            val subject = (left.tag as WordItem).subject
            left.performClick()
            // The right half begins at index length / 2, so a 5-letter subject is split after 2
            // letters; first() throws if no visible right button shows that text, and the test
            // then fails.
            halves(game, rights).first { it.text.toString() == subject.substring(subject.length / 2) }.performClick()
            assertEquals("CORRECT!", text(game, R.id.txtStatus))
            assertTrue(visible(game, R.id.relWordImage))
            // Word Next closes the picture panel, and one second passes before the next left half
            // is clicked.
            game.findViewById<View>(R.id.btnWordNext).performClick()
            later()
        }
    }

    @Test
    fun halvesInACourseWriteTheStepAndOpenThePuzzle() {
        // No level is sent here, yet the puzzle intent below is expected to carry level 2.
        val game = start(MatchTheHalvesForm::class.java, course(MatchTheHalvesForm::class.java, 3))
        matchAllHalves(game)
        assertEquals("COMPLETE", text(game, R.id.txtStatus))
        assertEquals(6, UserPrefs.getScore(context))
        game.findViewById<View>(R.id.btnNext).performClick()
        assertTrue(visible(game, R.id.relCourseResult))
        // Completing the halves step of course 3 stores scene 7.
        assertEquals(7, UserPrefs.getVocabCourseScene(context))
        game.findViewById<View>(R.id.btnCourseNext).performClick()
        val puzzle = next(game)
        assertEquals(PuzzleGameForm::class.java.name, puzzle.component!!.className)
        assertEquals(2, puzzle.getIntExtra("level", 0))
        assertEquals(3, puzzle.getIntExtra("course_id", 0))
        assertTrue(puzzle.getBooleanExtra("called_from_course", false))
    }

    @Test
    fun aWrongPairOfHalvesBlinksAndFivePairsEndTheRound() {
        val game = start(MatchTheHalvesForm::class.java, topic(MatchTheHalvesForm::class.java, "Animals"))
        val words = AppUtils.getTopicWords(context, "Animals")!!.map { it.subject }
        val left = halves(game, lefts)[0]
        left.performClick()
        // The chosen right half is one that, joined to the left half, spells no topic word, so the
        // pair is surely wrong.
        halves(game, rights).first { (left.text.toString() + it.text) !in words }.performClick()
        assertEquals("WRONG!", text(game, R.id.txtStatus))
        // A wrong pair hides nothing: all five left halves stay visible.
        assertEquals(5, halves(game, lefts).size)
        matchAllHalves(game)
        assertEquals(6, UserPrefs.getScore(context))
        game.findViewById<View>(R.id.btnNext).performClick()
        // Next brings the flipper back to its first child and shows five new right halves.
        assertEquals(0, game.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild)
        assertEquals(5, halves(game, rights).size)
    }

    // ---- picture memory and picture match: the cards are the grid adapter's items ----

    private fun cards(game: Activity, grid: Int) = game.findViewById<GridView>(grid).let { g ->
        (0 until g.adapter.count).map { g.adapter.getItem(it) as WordItem }
    }

    /**
     * A new item view is built from the adapter and passed to performItemClick with id 0, so the
     * click handler gets a view that is not the one on screen.
     */
    private fun tap(game: Activity, grid: Int, position: Int) = game.findViewById<GridView>(grid).let { g ->
        g.performItemClick(g.adapter.getView(position, null, g), position, 0)
    }

    /**
     * Card positions are grouped by key in first-seen order and each group is tapped in turn; with
     * 12 cards from 6 words this gives 6 groups of 2, each tapped as a pair.
     */
    private fun matchAllCards(game: Activity, grid: Int, key: (WordItem) -> String) {
        cards(game, grid).indices.groupBy { key(cards(game, grid)[it]) }.values.forEach { pair ->
            pair.forEach { tap(game, grid, it) }
        }
    }

    @Test
    fun pictureMemoryInACoursePassesAndOpensThePuzzleAtLevelOne() {
        // course 2 after course 1: the last step's scene (2) is not above the course id
        UserPrefs.setVocabCoursePre(context, 1)
        // The stored earlier course is 1 and its scene is 2.
        UserPrefs.setVocabCourseScenePre(context, 2)
        // words_count 6 gives 12 cards, two for each word.
        val game = start(PictureMemoryForm::class.java, course(PictureMemoryForm::class.java, 2, level = 1, wordsCount = 6))
        assertEquals(12, cards(game, R.id.gridView).size)
        matchAllCards(game, R.id.gridView) { it.subject }
        // 3.5 s lets the end of the round run before the result text is read.
        later(3500)
        assertEquals("COMPLETED", text(game, R.id.txtResult))
        assertEquals(6, UserPrefs.getScore(context))
        game.findViewById<View>(R.id.btnContinue).performClick()
        later()
        assertTrue(visible(game, R.id.relCourseResult))
        // Passing this step moves the earlier course's scene from 2 to 3.
        assertEquals(3, UserPrefs.getVocabCourseScenePre(context))
        game.findViewById<View>(R.id.btnCourseNext).performClick()
        val puzzle = next(game)
        assertEquals(PuzzleGameForm::class.java.name, puzzle.component!!.className)
        assertEquals(1, puzzle.getIntExtra("level", 0))
        assertEquals(2, puzzle.getIntExtra("course_id", 0))
    }

    @Test
    fun randomMatchDealsSixWordsAMismatchClosesAgainAndContinueDealsAnew() {
        // Random match is chosen by is_unlimited_match, and the title checked below is the one
        // this mode shows.
        val intent = Intent(context, PictureMemoryForm::class.java).putExtra("is_unlimited_match", true)
            .putExtra("words_count", 6).putExtra("Topic", "-u-")
        val game = start(PictureMemoryForm::class.java, intent)
        assertEquals("Random Match", text(game, R.id.txtTitle))
        val deck = cards(game, R.id.gridView)
        // Six different subjects among the cards.
        assertEquals(6, deck.map { it.subject }.toSet().size)
        // The first card whose subject differs from card 0's, so the two taps below make a
        // mismatch.
        val second = deck.indexOfFirst { it.subject != deck[0].subject }
        tap(game, R.id.gridView, 0)
        // The first tap shows that card's subject in textInfo.
        assertEquals(deck[0].subject, text(game, R.id.textInfo))
        tap(game, R.id.gridView, second)
        assertTrue(deck[second].isReviewed)
        // After 1.5 s in all, both cards of the mismatch are closed again.
        later()
        later(500)
        assertFalse(deck[0].isReviewed || deck[second].isReviewed)
        matchAllCards(game, R.id.gridView) { it.subject }
        // The deck objects are the adapter's items, so their isPlayed flags show the state of the
        // board.
        assertTrue(deck.all { it.isPlayed })
        later(3500)
        assertEquals("COMPLETED", text(game, R.id.txtResult))
        game.findViewById<View>(R.id.btnContinue).performClick()
        later()
        assertFalse(visible(game, R.id.overlayScreen))
        // The cards are read again because Continue deals a new set, none of them played.
        assertTrue(cards(game, R.id.gridView).none { it.isPlayed })
    }

    @Test
    fun pictureMatchInACourseFinishesAndContinuesToPictureMemory() {
        val game = start(MatchGameNewForm::class.java, course(MatchGameNewForm::class.java, 3, level = 2, wordsCount = 6))
        // Picture match pairs cards by word, not by subject as picture memory does.
        matchAllCards(game, R.id.gridview) { it.word }
        assertTrue(cards(game, R.id.gridview).all { it.isPlayed })
        // Start here ends the round, and with every pair matched the result is WELL-DONE.
        game.findViewById<View>(R.id.btnStart).performClick()
        assertEquals("WELL-DONE", text(game, R.id.txtGOPromptResultCaption))
        // The course scene becomes 5, and Next passes the level, words_count and title on to
        // picture memory.
        assertEquals(5, UserPrefs.getVocabCourseScene(context))
        game.findViewById<View>(R.id.btnNext).performClick()
        val memory = next(game)
        assertEquals(PictureMemoryForm::class.java.name, memory.component!!.className)
        assertEquals(2, memory.getIntExtra("level", 0))
        assertEquals(6, memory.getIntExtra("words_count", 0))
        assertEquals("Animals 1", memory.getStringExtra("course_title"))
    }

    @Test
    fun pictureMatchInACourseFinishedBeforeEveryPairIsMatchedFailsAndTryAgainDealsAnew() {
        val game = start(MatchGameNewForm::class.java, course(MatchGameNewForm::class.java, 3, level = 2, wordsCount = 6))
        // Ending before any pair is matched gives FAIL and leaves the scene at 0.
        game.findViewById<View>(R.id.btnStart).performClick()
        assertEquals("FAIL", text(game, R.id.txtGOPromptResultCaption))
        assertEquals(0, UserPrefs.getVocabCourseScene(context))
        game.findViewById<View>(R.id.btnNext).performClick()
        // Next starts no screen and hides the course result, and the board is dealt again.
        assertEquals(null, shadowOf(game).nextStartedActivity)
        assertFalse(visible(game, R.id.course_result_layout))
        assertTrue(cards(game, R.id.gridview).none { it.isPlayed })
    }

    @Test
    fun pictureMatchCardsPlayTheirWordTheTimerEndsTheRoundAndShuffleDealsAgain() {
        val game = start(MatchGameNewForm::class.java,
            topic(MatchGameNewForm::class.java, "Animals").putExtra("words_count", 6))
        val deck = cards(game, R.id.gridview)
        val before = soundsOpened
        tap(game, R.id.gridview, 0)
        // One tap on a card asks for exactly one sound.
        assertEquals(before + 1, soundsOpened)
        tap(game, R.id.gridview, deck.indexOfFirst { it.word != deck[0].word })
        assertEquals("WRONG", text(game, R.id.text_info))
        // The two positions of card 0's word; tapping both gives MATCHED.
        val pair = deck.indices.filter { deck[it].word == deck[0].word }
        pair.forEach { tap(game, R.id.gridview, it) }
        assertEquals("MATCHED", text(game, R.id.text_info))
        assertTrue(deck[pair[0]].isPlayed && deck[pair[1]].isPlayed)
        // 91 s of clock in 910 steps ends the round with TIME OVER, and the score stays 0 even
        // though a pair was matched.
        later(91000)
        assertEquals("TIME OVER", text(game, R.id.text_gameover))
        assertEquals(0, UserPrefs.getScore(context))
        // Shuffle keeps the screen open, hides the overlay and deals cards that are all unplayed.
        game.findViewById<View>(R.id.btnShuffle).performClick()
        assertFalse(game.isFinishing)
        assertFalse(visible(game, R.id.overlay_screen))
        assertTrue(cards(game, R.id.gridview).none { it.isPlayed })
    }

    // ---- shuffled word: the shown translation tells which word the tiles spell ----

    private fun solveShuffled(game: Activity, words: List<WordItem>) {
        // The target word is the one whose phonetic matches the shown translation.
        val subject = words.first { it.phonetic == text(game, R.id.txtTranslation) }.subject
        // Each space-separated part of the subject is spelled in its own row, so a subject with
        // more than three parts would throw when it reaches a fourth row.
        subject.split(" ").forEachIndexed { r, part ->
            val tiles = children(game, listOf(R.id.layoutRow1, R.id.layoutRow2, R.id.layoutRow3)[r]).map { it as TextView }
            // For each wrong position, that tile and the first later tile with the needed letter
            // are tapped; the test takes this to swap their letters, so the positions before i
            // stay right, for example ABC to CAB goes ABC, CBA, CAB.
            for (i in part.indices) if (tiles[i].text.toString() != part[i].toString()) {
                tiles[i].performClick()
                tiles.drop(i + 1).first { it.text.toString() == part[i].toString() }.performClick()
            }
        }
        assertEquals("COMPLETED", text(game, R.id.txtStatus))
    }

    @Test
    fun shuffledWordsInACourseContinueToPictureMatch() {
        val game = start(ShuffledWordForm::class.java, course(ShuffledWordForm::class.java, 3))
        // Three rounds, each solved and followed by Next.
        repeat(3) {
            solveShuffled(game, loadVocabCourse(context, 3))
            game.findViewById<View>(R.id.btnNext).performClick()
        }
        assertTrue(visible(game, R.id.relCourseResult))
        // Three solved words at 5 points each make 15, and the scene becomes 4.
        assertEquals(15, UserPrefs.getScore(context))
        assertEquals(4, UserPrefs.getVocabCourseScene(context))
        game.findViewById<View>(R.id.btnCourseNext).performClick()
        val match = next(game)
        assertEquals(MatchGameNewForm::class.java.name, match.component!!.className)
        // level 2 and words_count 6 are expected here although course() sent neither.
        assertEquals(2, match.getIntExtra("level", 0))
        assertEquals(6, match.getIntExtra("words_count", 0))
    }

    @Test
    fun aWrongSwapOnlyExchangesTwoTilesAndTheRightWordScoresAndIsSaved() {
        val game = start(ShuffledWordForm::class.java, topic(ShuffledWordForm::class.java, "Animals"))
        val words = AppUtils.getTopicWords(context, "Animals")!!
        val subject = words.first { it.phonetic == text(game, R.id.txtTranslation) }.subject
        val tiles = children(game, R.id.layoutRow1).map { it as TextView }
        val letters = tiles.map { it.text.toString() }
        // The letters with positions 0 and j exchanged: for a, b, c and j = 2 this gives "cba".
        fun swapped(j: Int) = letters.toMutableList().also { it[0] = letters[j]; it[j] = letters[0] }.joinToString("")
        // j must bring in a different letter and must not spell the answer, so that the board
        // stays unsolved; first() throws if no such j exists.
        val j = (1 until tiles.size).first { letters[it] != letters[0] && swapped(it) != subject }
        tiles[0].performClick()
        tiles[j].performClick()
        // One pair of taps exchanges exactly those two tiles and leaves the rest unchanged.
        assertEquals(swapped(j), tiles.joinToString("") { it.text })
        assertFalse(visible(game, R.id.relBoard))
        assertEquals(0, UserPrefs.getScore(context))
        solveShuffled(game, words)
        // The solved word earns +5, and its word is stored under "animals" and "16".
        assertEquals("+5", text(game, R.id.txtAward))
        assertEquals(5, UserPrefs.getScore(context))
        val solved = words.first { it.phonetic == text(game, R.id.txtTranslation) }.word
        assertTrue(solved in getCourse()!!.loadWords("animals", "16"))
        game.findViewById<View>(R.id.btnNext).performClick()
        // Next shows a different word.
        assertNotEquals(solved, words.first { it.phonetic == text(game, R.id.txtTranslation) }.word)
    }

    // ---- one picture, one word ----

    private fun type(game: Activity, letters: String) = letters.forEach { c ->
        children(game, R.id.buttonsContainer).first { it.isEnabled && (it as Button).text.toString() == c.uppercase() }.performClick()
    }

    @Test
    fun wordGameResumesTheCourseAndTheLastNextOpensShuffledWordAndClearsTheResumePoint() {
        // Resume point 4: the screen starts at the fifth course word, so the loop types only from
        // words[4] on.
        UserPrefs.setWordGame(context, 4)
        val words = loadVocabCourse(context, 3)
        val game = start(WordGameNewForm::class.java, course(WordGameNewForm::class.java, 3))
        for (word in words.drop(4)) {
            type(game, word.subject)
            assertTrue(visible(game, R.id.btnNext))
            game.findViewById<View>(R.id.btnNext).performClick()
        }
        // Finishing stores scene 3, sets the resume point back to 0 and starts the shuffled word
        // step for the same course.
        assertEquals(10, UserPrefs.getScore(context))
        assertEquals(3, UserPrefs.getVocabCourseScene(context))
        assertEquals(0, UserPrefs.getWordGame(context))
        val shuffled = next(game)
        assertEquals(ShuffledWordForm::class.java.name, shuffled.component!!.className)
        assertEquals(3, shuffled.getIntExtra("course_id", 0))
        assertTrue(shuffled.getBooleanExtra("called_from_course", false))
    }

    @Test
    fun aWrongLetterIsClearedTheHintShowsAndTheRightWordScoresAndIsSaved() {
        // every other animal solved before: the unsolved one comes first
        initDatabase(context)
        val words = AppUtils.getTopicWords(context, "Animals")!!
        val target = words[0]
        // Every other animal is stored as solved under "9", so the target is the only unsolved
        // word.
        words.drop(1).forEach { getCourse()!!.insertWordIfAbsent(it, "animals", "9") }
        val game = start(WordGameNewForm::class.java, topic(WordGameNewForm::class.java, "Animals"))
        assertFalse(visible(game, R.id.relHelp))
        // The help panel is hidden at first, and the help button is clicked after 3.5 s have
        // passed.
        later(3500)
        game.findViewById<View>(R.id.btnHelp).performClick()
        assertEquals("'${target.subject.first().uppercase()}' is the first letter", text(game, R.id.btnFirstLetter))
        // Any letter button that is not the target's first letter, uppercased as the buttons show
        // it.
        val wrong = children(game, R.id.buttonsContainer).map { (it as Button).text.toString() }
            .first { it != target.subject.first().uppercase() }
        // type uppercases each character, so the button text is lowercased first to match itself.
        type(game, wrong.lowercase())
        assertEquals(wrong, text(game, R.id.textAnswer))
        // A wrong letter stays in the answer and Next stays hidden until Clear empties the answer.
        assertFalse(visible(game, R.id.btnNext))
        game.findViewById<View>(R.id.btnClearAnswer).performClick()
        assertEquals("", text(game, R.id.textAnswer))
        type(game, target.subject)
        assertTrue(visible(game, R.id.btnNext))
        // The right word makes Next visible, scores 5 and is stored under "9".
        assertEquals(5, UserPrefs.getScore(context))
        assertTrue(target.word in getCourse()!!.loadWords("animals", "9"))
    }
}
