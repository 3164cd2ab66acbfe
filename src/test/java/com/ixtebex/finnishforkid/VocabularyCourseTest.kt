/*
 * Plays the vocabulary course: the course map, the word cards with their step buttons, the
 * listen-and-pick and picture-pick games, and two full runs that go from the map through every
 * step of course 1 to the lesson-complete screen and back. Before each test the choreographer is
 * paused, the database is copied and a media info provider counts each sound opened, so a click is
 * checked by comparing soundsOpened before and after it. The clock moves only through later, in
 * 100 ms slices, and follow chains screens by taking the intent the previous one started, checking
 * its class and building it. Games store scene and course numbers in UserPrefs, so the steps of
 * one test must run in the order the app runs them.
 */
package com.ixtebex.finnishforkid

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import app.topics.AppUtils
import app.topics.UserPrefs
import app.topics.WordItem
import app.topics.getCourse
import app.topics.loadVocabCourse
import com.ixtebex.finnishforkid.funnyui.CongratCompletionForm
import com.ixtebex.finnishforkid.funnyui.GameHardForm
import com.ixtebex.finnishforkid.funnyui.GameMediumForm
import com.ixtebex.finnishforkid.funnyui.MatchGameNewForm
import com.ixtebex.finnishforkid.funnyui.MatchTheHalvesForm
import com.ixtebex.finnishforkid.funnyui.PictureMemoryForm
import com.ixtebex.finnishforkid.funnyui.PicturePickForm
import com.ixtebex.finnishforkid.funnyui.PuzzleGameForm
import com.ixtebex.finnishforkid.funnyui.ReviewWordsForm
import com.ixtebex.finnishforkid.funnyui.ShuffledWordForm
import com.ixtebex.finnishforkid.funnyui.VocabMapForm
import com.ixtebex.finnishforkid.funnyui.WordGameNewForm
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
class VocabularyCourseTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Counts media lookups; it is only ever compared before and after an action, never against a
     * fixed total.
     */
    private var soundsOpened = 0

    @Before
    fun setUp() {
        // the games' decorations bounce and wobble forever: frames run only as a test moves the clock on
        ShadowChoreographer.setPaused(true)
        AppUtils.setRemainder(0)
        // Each sound a player opens is counted here and reported with a duration of 100 and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { soundsOpened++; ShadowMediaPlayer.MediaInfo(100, 0) }
        copyAndOpenDatabase(context)
    }

    /**
     * Moves the main looper clock ms / 100 times by 100 ms, running due tasks after every slice;
     * integer division drops the rest, so later(3100) runs 31 slices, later(150) only one, and
     * anything under 100 moves nothing.
     */
    private fun later(ms: Long = 1000) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    // the listen-and-pick games go on from a thread of their own: the next round clears the picked picture
    private fun nextRoundAfter(picked: View) {
        // Up to 50 tries, each with 100 ms of real sleep and 100 ms of looper time, so at most
        // about 5 seconds of each; it returns as soon as the picked picture's background is
        // TRANSPARENT and returns silently if it never is.
        repeat(50) {
            if ((picked.background as ColorDrawable).color == Color.TRANSPARENT) return
            Thread.sleep(100)
            later(100)
        }
    }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { later(100) }

    // the next screen, started as the screen before it asked
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        // The intent is taken off the queue; if nothing was started the call fails on the null
        // intent.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return start(cls, intent)
    }

    /**
     * The map for a level, passed as the level extra.
     */
    private fun map(level: Int) = start(VocabMapForm::class.java, Intent(context, VocabMapForm::class.java).putExtra("level", level))

    /**
     * A new row view from the adapter on each call, so it reflects whatever UserPrefs hold at that
     * moment.
     */
    private fun row(map: Activity, position: Int): View =
        map.findViewById<ListView>(R.id.lst_list).let { it.adapter.getView(position, null, it) }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * The child views of a group, in layout order.
     */
    private fun children(activity: Activity, id: Int) =
        activity.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    // ---- the course map ----

    @Test
    fun mapOpensCoursesUpToTheNextOneLocksTheRestAndMarksTheLastCourse() {
        // The score is stored before the map is built and shown as is.
        UserPrefs.setScore(context, 12)
        val map = map(1)
        assertEquals("Preschool", text(map, R.id.txt_title))
        assertEquals("12", text(map, R.id.txt_score))
        assertEquals("Hello!\nLet's learn the first lesson, \"Värit (1)\".", text(map, R.id.txt_explain))
        // Each row holds two courses: here course 1 on the left and course 2 on the right, so row
        // n holds courses 2n + 1 and 2n + 2.
        assertEquals("Värit 1", row(map, 0).findViewById<TextView>(R.id.txt_left).text)
        assertEquals("Colors 2", row(map, 0).findViewById<TextView>(R.id.txt_right_sub).text)
        assertTrue(row(map, 0).findViewById<View>(R.id.img_arrow_left).visibility == View.VISIBLE)
        // course 3 is beyond progress + 1: a dialog names the current lesson
        row(map, 1).findViewById<View>(R.id.img_left).performClick()
        assertNull(shadowOf(map).nextStartedActivity)
        assertEquals("Your current lesson: 'Värit 1'.", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle).text)
        // Course 1 opens the word cards with its id, the level and its title.
        row(map, 0).findViewById<View>(R.id.img_left).performClick()
        val cards = shadowOf(map).nextStartedActivity
        assertEquals(ReviewWordsForm::class.java.name, cards.component!!.className)
        assertEquals(1, cards.getIntExtra("course_id", 0))
        assertEquals(1, cards.getIntExtra("level", 0))
        assertEquals("Värit 1", cards.getStringExtra("course_title"))
        // Continue also opens the current course, course 1.
        click(map, R.id.btn_continue)
        assertEquals(1, shadowOf(map).nextStartedActivity.getIntExtra("course_id", 0))
        // after course 79 the arrow points at course 80
        UserPrefs.setVocabCoursePre(context, 79)
        // Row 39 holds courses 79 and 80, so the arrow moves from the left side to the right side.
        assertEquals(View.VISIBLE, row(map, 39).findViewById<View>(R.id.img_arrow_right).visibility)
        assertEquals(View.INVISIBLE, row(map, 39).findViewById<View>(R.id.img_arrow_left).visibility)
    }

    // ---- the word cards ----

    private fun cards(course: Int, level: Int) = start(ReviewWordsForm::class.java,
        Intent(context, ReviewWordsForm::class.java).putExtra("course_id", course).putExtra("course_title", "Värit 1")
            .putExtra("level", level)).also { later(700) }

    @Test
    fun wordCardsShowTheWordsPlayThemSpellThemAndMoveOnBothWays() {
        // With German as the language the sub word of the first card, "punainen", is "rot".
        UserPrefs.setLanguage(context, "de")
        val words = loadVocabCourse(context, 1)
        val card = cards(1, 1)
        assertEquals("punainen", words[0].subject)
        assertEquals(words[0].subject, text(card, R.id.textWord))
        assertEquals("rot", text(card, R.id.textSubWord))
        click(card, R.id.btnNext)
        later(700)
        assertEquals(words[1].subject, text(card, R.id.textWord))
        // From the second card, two steps back wrap round to the last card.
        click(card, R.id.btnPrevious)
        later(700)
        click(card, R.id.btnPrevious)
        later(700)
        assertEquals(words.last().subject, text(card, R.id.textWord))
        // a swipe to the left is the next card
        val image = card.findViewById<View>(R.id.btnImage)
        // All three events share one down time and are 30 ms apart; x goes from 400 to 50, a swipe
        // to the left, which wraps from the last card to the first.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 400f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_UP to 50f)
            .forEachIndexed { i, (action, x) -> image.dispatchTouchEvent(MotionEvent.obtain(t, t + 30L * i, action, x, 100f, 0)) }
        later(700)
        assertEquals(words[0].subject, text(card, R.id.textWord))
        val heard = soundsOpened
        // Hear opens exactly one sound.
        click(card, R.id.btnHear)
        later(100)
        assertEquals(heard + 1, soundsOpened)
        // Spell lights the letters one by one and plays each
        val spell = card.findViewById<Button>(R.id.btnSpell)
        val tiles = children(card, R.id.layoutLine1)
        // One tile per letter of the subject, in upper case and in order.
        assertEquals(words[0].subject.uppercase(), tiles.joinToString("") { (it as TextView).text })
        spell.performClick()
        // While spelling, the button is disabled and the first tile is lit.
        assertFalse(spell.isEnabled)
        assertEquals(R.drawable.letterTileActive, shadowOf(tiles[0].background).createdFromResId)
        // After 3 seconds every letter has opened one sound, the button is enabled again and every
        // tile is back to letterTile.
        later(3000)
        assertTrue(spell.isEnabled)
        assertEquals(heard + 1 + tiles.size, soundsOpened)
        assertTrue(tiles.all { shadowOf(it.background).createdFromResId == R.drawable.letterTile })
    }

    @Test
    fun theStepButtonsShowTheSavedSceneAndStartOpensThatStep() {
        // Scene 3 is stored before the cards are built.
        UserPrefs.setVocabCourseScene(context, 3)
        val card = cards(2, 2)
        val steps = listOf(R.id.btnStep1, R.id.btnStep2, R.id.btnStep3, R.id.btnStep4, R.id.btnStep5, R.id.btnStep6,
            R.id.btnStep7, R.id.btnStep8).map { card.findViewById<Button>(it) }
        // The first three step buttons have a background colour other than 0xFFC0C2BE, and the
        // other five all have that colour.
        assertTrue(steps.take(3).all { (it.background as ColorDrawable).color != 0xFFC0C2BE.toInt() })
        assertTrue(steps.drop(3).all { (it.background as ColorDrawable).color == 0xFFC0C2BE.toInt() })
        // a step after the saved one stays shut
        steps[4].performClick()
        assertNull(shadowOf(card).nextStartedActivity)
        // Start opens the step of the stored scene, here ShuffledWordForm, with the course id, the
        // level and called_from_course set to true.
        click(card, R.id.btnStart)
        val step = shadowOf(card).nextStartedActivity
        assertEquals(ShuffledWordForm::class.java.name, step.component!!.className)
        assertEquals(2, step.getIntExtra("course_id", 0))
        assertEquals(2, step.getIntExtra("level", 0))
        assertTrue(step.getBooleanExtra("called_from_course", false))
    }

    // ---- listen and pick ----

    private fun choices(game: Activity, ids: List<Int>) = ids.map { game.findViewById<ImageButton>(it) }

    private val fourPictures = listOf(R.id.imgPic1, R.id.imgPic2, R.id.imgPic3, R.id.imgPic4)
    private val sixPictures = listOf(R.id.btnOption1, R.id.btnOption2, R.id.btnOption3, R.id.btnOption4, R.id.btnOption5, R.id.btnOption6)

    // picks the right picture of the first `right` rounds; the others run out of time
    private fun listenAndPick(game: Activity, ids: List<Int>, rounds: Int, right: Int) {
        repeat(rounds) { round ->
            if (round < right) {
                // The right picture is the only one whose tag is "1".
                val picked = choices(game, ids).single { it.tag == "1" }
                picked.performClick()
                nextRoundAfter(picked)
            } else later(120_100)
        }
        settle()
    }

    // each round plays its word a second later from a thread: it is let finish here, not in another game
    private fun settle() {
        // The thread's delay runs on real time, so the wait is a real sleep; idle then runs
        // whatever the thread posted.
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listenAndPickLevelTwoScoresSavesFlashesAWrongPickAndOffersLevelThree() {
        val game = start(GameMediumForm::class.java, Intent(context, GameMediumForm::class.java).putExtra("Topic", "Animals"))
        assertEquals(4, choices(game, fourPictures).size)
        later(1000)
        val played = soundsOpened
        // Listen opens one sound.
        click(game, R.id.imgListen)
        assertEquals(played + 1, soundsOpened)
        // A picture tagged "0" is wrong: it turns 0xFFFFC6C0 at once and the score stays 0.
        val wrong = choices(game, fourPictures).first { it.tag == "0" }
        wrong.performClick()
        assertEquals(0xFFFFC6C0.toInt(), (wrong.background as ColorDrawable).color)
        assertEquals(0, UserPrefs.getScore(context))
        val words = AppUtils.getTopicWords(context, "Animals")!!
        // One right pick in all the Animals rounds gives a score of 4, page index 4 and one word
        // stored under "animals" and "6".
        listenAndPick(game, fourPictures, words.size, 1)
        assertEquals(4, UserPrefs.getScore(context))
        assertEquals(4, AppUtils.getPageIndex())
        assertEquals(1, getCourse()!!.loadWords("animals", "6").size)
        // Yes in the end dialog opens GameHardForm for the same topic.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogYes).performClick()
        val hard = follow(game, GameHardForm::class.java)
        assertEquals("Animals", hard.intent.getStringExtra("Topic"))
        // The hard game shows six pictures, exactly one of them tagged "1".
        assertEquals(6, choices(hard, sixPictures).map { it.tag }.size)
        assertEquals(1, choices(hard, sixPictures).count { it.tag == "1" })
        // One right pick takes the score from 4 to 9, so a right pick here adds 5, and one word is
        // stored under "7".
        listenAndPick(hard, sixPictures, words.size, 1)
        assertEquals(9, UserPrefs.getScore(context))
        assertEquals(1, getCourse()!!.loadWords("animals", "7").size)
        assertEquals("You've finished the max level.", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle).text)
        // Yes in the max level dialog finishes the game.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogYes).performClick()
        assertTrue(hard.isFinishing)
    }

    @Test
    fun listenAndPickInACourseFailsWithFewerThanThreeRightAndTriesAgain() {
        val game = start(GameMediumForm::class.java, Intent(context, GameMediumForm::class.java)
            .putExtra("level", 1).putExtra("called_from_course", true).putExtra("course_id", 1).putExtra("course_title", "Värit 1"))
        // 2 right out of 6 fail the step: FAIL is shown and the scene stays 0.
        listenAndPick(game, fourPictures, 6, 2)
        assertTrue(visible(game, R.id.relCourseResult))
        assertEquals("FAIL", text(game, R.id.txtResultTitle))
        assertEquals(0, UserPrefs.getVocabCourseScenePre(context))
        // Next only hides the result panel and starts nothing, so the step can be tried again.
        click(game, R.id.btnCourseNext)
        assertFalse(visible(game, R.id.relCourseResult))
        assertNull(shadowOf(game).nextStartedActivity)
        settle()
    }

    // ---- picture pick ----

    private val ninePictures = listOf(R.id.choice1, R.id.choice2, R.id.choice3, R.id.choice4, R.id.choice5,
        R.id.choice6, R.id.choice7, R.id.choice8, R.id.choice9)

    /**
     * The right picture is the one whose tag equals the word shown.
     */
    private fun pickRight(game: Activity) {
        choices(game, ninePictures).first { it.tag == text(game, R.id.wordText) }.performClick()
        assertEquals("CORRECT", text(game, R.id.resultText))
        click(game, R.id.nextButton)
        later(1500)
    }

    @Test
    fun picturePickScoresARightPickPulsesAWrongOneAndSavesTheWord() {
        val game = start(PicturePickForm::class.java, Intent(context, PicturePickForm::class.java).putExtra("Topic", "Animals"))
        val word = text(game, R.id.wordText)
        val answer = AppUtils.getTopicWords(context, "Animals")!!.single { it.subject == word }
        assertEquals(9, choices(game, ninePictures).size)
        // A wrong pick leaves the question up and the button enabled, and scores nothing.
        val wrong = choices(game, ninePictures).first { it.tag != word }
        wrong.performClick()
        assertTrue(visible(game, R.id.questionPanel))
        assertTrue(wrong.isEnabled)
        assertEquals(0, UserPrefs.getScore(context))
        // A right pick adds 3 and stores the answer's word under "animals" and "13".
        choices(game, ninePictures).first { it.tag == word }.performClick()
        assertEquals("CORRECT", text(game, R.id.resultText))
        assertEquals(3, UserPrefs.getScore(context))
        assertEquals(listOf(answer.word), getCourse()!!.loadWords("animals", "13"))
        // After Next and 1.5 seconds a new question with another word is shown.
        click(game, R.id.nextButton)
        later(1500)
        assertTrue(visible(game, R.id.questionPanel))
        assertTrue(text(game, R.id.wordText) != word)
    }

    // ---- the whole chain, from the map to the lesson-complete screen ----

    private fun cardsOf(game: Activity, grid: Int) = game.findViewById<GridView>(grid).let { g ->
        (0 until g.adapter.count).map { g.adapter.getItem(it) as WordItem }
    }

    /**
     * Groups the grid positions by key, so each group is one matching pair, and clicks every
     * position of a group before moving on to the next; groups keep the order of their first card.
     */
    private fun matchAllCards(game: Activity, grid: Int, key: (WordItem) -> String) {
        val g = game.findViewById<GridView>(grid)
        cardsOf(game, grid).indices.groupBy { key(cardsOf(game, grid)[it]) }.values.forEach { pair ->
            pair.forEach { g.performItemClick(g.adapter.getView(it, null, g), it, 0) }
        }
    }

    private fun pictureMatch(game: Activity) {
        // The match game pairs its cards by word.
        matchAllCards(game, R.id.gridview) { it.word }
        // the game is over: its overlay shows, and so does the step's Finish
        later(3100)
        assertTrue(game.findViewById<View>(R.id.overlay_screen).isShown && game.findViewById<View>(R.id.btnStart).isShown)
        // Finish shows WELL-DONE, then Next leaves the game.
        click(game, R.id.btnStart)
        assertEquals("WELL-DONE", text(game, R.id.txtGOPromptResultCaption))
        click(game, R.id.btnNext)
    }

    private fun pictureMemory(game: Activity) {
        // The memory game pairs its cards by subject; 3.5 seconds later Continue and, a second
        // after that, the course's Next.
        matchAllCards(game, R.id.gridView) { it.subject }
        later(3500)
        click(game, R.id.btnContinue)
        later()
        click(game, R.id.btnCourseNext)
    }

    private val slots = listOf(R.id.btnPic1, R.id.btnPic2, R.id.btnPic3, R.id.btnPic4)

    private fun puzzle(game: Activity) {
        // The visible pieces sorted by their Int tag; piece i is dropped on slot i, so the pieces
        // end up in tag order across the four slots.
        val pieces = children(game, R.id.imagesContainer).filter { it.visibility == View.VISIBLE }.sortedBy { it.tag as Int }
        pieces.forEachIndexed { i, piece ->
            val time = SystemClock.uptimeMillis()
            piece.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 5f, 5f, 0))
            // Before each drop the piece gets a MOVE touch; the drop's clip carries the piece's
            // tag as text.
            val clip = ClipData.newPlainText("index", piece.tag.toString())
            game.findViewById<View>(slots[i]).dispatchDragEvent(
                DragEvent.obtain(DragEvent.ACTION_DROP, 0f, 0f, 0f, 0f, 0, null, null, clip, null, null, false))
        }
        later()
        // A second after the last drop the puzzle shows CORRECT.
        assertEquals("CORRECT", text(game, R.id.txtInfo))
        click(game, R.id.btnContinue)
        click(game, R.id.btnCourseNext)
    }

    /**
     * For each word, taps one button per letter, upper case; only enabled buttons are candidates,
     * so a repeated letter goes to another button when the first one has been disabled. Next
     * follows each word.
     */
    private fun oneWord(game: Activity, words: List<WordItem>) = words.forEach { word ->
        word.subject.forEach { c ->
            children(game, R.id.buttonsContainer).first { it.isEnabled && (it as Button).text.toString() == c.uppercase() }.performClick()
        }
        click(game, R.id.btnNext)
    }

    private fun shuffledWords(game: Activity, words: List<WordItem>) {
        while (!visible(game, R.id.relCourseResult)) {
            // The shown translation is matched against each word's phonetic to find the subject to
            // build.
            val subject = words.first { it.phonetic == text(game, R.id.txtTranslation) }.subject
            // Each space-separated part of the subject is on its own row, at most three rows. At
            // every position i a wrong tile is clicked, then the first later tile with the right
            // letter, and the loop moves on to i + 1 as if the two had been swapped.
            subject.split(" ").forEachIndexed { r, part ->
                val tiles = children(game, listOf(R.id.layoutRow1, R.id.layoutRow2, R.id.layoutRow3)[r]).map { it as TextView }
                for (i in part.indices) if (tiles[i].text.toString() != part[i].toString()) {
                    tiles[i].performClick()
                    tiles.drop(i + 1).first { it.text.toString() == part[i].toString() }.performClick()
                }
            }
            click(game, R.id.btnNext)
        }
        click(game, R.id.btnCourseNext)
    }

    private val lefts = listOf(R.id.btnLeft1, R.id.btnLeft2, R.id.btnLeft3, R.id.btnLeft4, R.id.btnLeft5)
    private val rights = listOf(R.id.btnRight1, R.id.btnRight2, R.id.btnRight3, R.id.btnRight4, R.id.btnRight5)

    private fun halves(game: Activity) {
        // Only visible buttons count, so rounds with fewer than five words work too.
        fun shown(ids: List<Int>) = ids.map { game.findViewById<Button>(it) }.filter { it.visibility == View.VISIBLE }
        for (left in shown(lefts)) {
            val subject = (left.tag as WordItem).subject
            left.performClick()
            // The right half is the subject from its middle on: for "punainen" (8 letters)
            // substring(4) is "inen"; for an odd length, such as 7, it starts at index 3.
            shown(rights).first { it.text.toString() == subject.substring(subject.length / 2) }.performClick()
            click(game, R.id.btnWordNext)
            later()
        }
        // Next ends the game, then the course's Next.
        click(game, R.id.btnNext)
        click(game, R.id.btnCourseNext)
    }

    /**
     * Opens course 1 from the map at a level and returns its word cards after 700 ms.
     */
    private fun courseOneFromTheMap(level: Int): ReviewWordsForm {
        val map = map(level)
        row(map, 0).findViewById<View>(R.id.img_left).performClick()
        return follow(map, ReviewWordsForm::class.java).also { later(700) }
    }

    // back on the map: course 2 opens, course 3 is still locked
    private fun courseTwoIsOpen(level: Int) {
        val map = map(level)
        // Course 2 is on the right of row 0 and now opens; course 3, on the left of row 1, starts
        // nothing.
        row(map, 0).findViewById<View>(R.id.img_right).performClick()
        assertEquals(2, shadowOf(map).nextStartedActivity.getIntExtra("course_id", 0))
        row(map, 1).findViewById<View>(R.id.img_left).performClick()
        assertNull(shadowOf(map).nextStartedActivity)
    }

    private fun lessonComplete(from: Activity, level: Int) {
        // The lesson-complete screen gets the level and the course title.
        val done = follow(from, CongratCompletionForm::class.java)
        assertEquals(level, done.intent.getIntExtra("level", 0))
        assertEquals("Värit 1", done.intent.getStringExtra("course_title"))
    }

    @Test
    fun preschoolCourseOneRunsItsFourStepsToTheLessonCompleteAndOpensCourseTwo() {
        val card = courseOneFromTheMap(1)
        // level 1 shows four of the eight step buttons, numbered 1 to 4
        val row = card.findViewById<View>(R.id.btnStep1).parent as ViewGroup
        // A step button with width 0 counts as hidden.
        val shown = (0 until row.childCount).map { row.getChildAt(it) }.filter { it.width > 0 }
        assertEquals("1234", shown.joinToString("") { (it as TextView).text })
        click(card, R.id.btnStart)
        val listen = follow(card, GameMediumForm::class.java)
        // 3 right out of 6 pass the step, where 2 fail.
        listenAndPick(listen, fourPictures, 6, 3)
        assertEquals("WELL-DONE", text(listen, R.id.txtResultTitle))
        // Level 1 keeps its scene in getVocabCourseScenePre; each step adds 1.
        assertEquals(1, UserPrefs.getVocabCourseScenePre(context))
        click(listen, R.id.btnCourseNext)
        val match = follow(listen, MatchGameNewForm::class.java)
        pictureMatch(match)
        assertEquals(2, UserPrefs.getVocabCourseScenePre(context))
        val memory = follow(match, PictureMemoryForm::class.java)
        pictureMemory(memory)
        assertEquals(3, UserPrefs.getVocabCourseScenePre(context))
        val puzzle = follow(memory, PuzzleGameForm::class.java)
        puzzle(puzzle)
        // After the puzzle, course 1 is done and the scene goes back to 0.
        assertEquals(1, UserPrefs.getVocabCoursePre(context))
        assertEquals(0, UserPrefs.getVocabCourseScenePre(context))
        lessonComplete(puzzle, 1)
        courseTwoIsOpen(1)
    }

    @Test
    fun vocabularyCourseOneRunsItsEightStepsToTheLessonCompleteAndOpensCourseTwo() {
        val words = loadVocabCourse(context, 1)
        val card = courseOneFromTheMap(2)
        click(card, R.id.btnStart)
        val pick = follow(card, PicturePickForm::class.java)
        // One right pick per course word ends the step.
        repeat(words.size) { pickRight(pick) }
        assertTrue(visible(pick, R.id.courseResultLayout))
        // Level 2 keeps its scene in getVocabCourseScene, not in the Pre values.
        assertEquals(1, UserPrefs.getVocabCourseScene(context))
        click(pick, R.id.courseNextButton)
        val listen = follow(pick, GameMediumForm::class.java)
        listenAndPick(listen, fourPictures, words.size, 3)
        assertEquals(2, UserPrefs.getVocabCourseScene(context))
        click(listen, R.id.btnCourseNext)
        val oneWord = follow(listen, WordGameNewForm::class.java)
        oneWord(oneWord, words)
        assertEquals(3, UserPrefs.getVocabCourseScene(context))
        val shuffled = follow(oneWord, ShuffledWordForm::class.java)
        shuffledWords(shuffled, words)
        assertEquals(4, UserPrefs.getVocabCourseScene(context))
        val match = follow(shuffled, MatchGameNewForm::class.java)
        pictureMatch(match)
        val memory = follow(match, PictureMemoryForm::class.java)
        pictureMemory(memory)
        assertEquals(6, UserPrefs.getVocabCourseScene(context))
        val halves = follow(memory, MatchTheHalvesForm::class.java)
        halves(halves)
        assertEquals(7, UserPrefs.getVocabCourseScene(context))
        val puzzle = follow(halves, PuzzleGameForm::class.java)
        puzzle(puzzle)
        // After the last step, course 1 is stored as done for level 2.
        assertEquals(1, UserPrefs.getVocabCourse(context))
        lessonComplete(puzzle, 2)
        courseTwoIsOpen(2)
    }
}
