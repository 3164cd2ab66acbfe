/*
 * Drives the phrase lessons and several one-screen games under Robolectric: the expression map,
 * cards and word-tile builder, the picture matrix, plural nouns, compound words, sentences and the
 * country quiz. Each test starts a real activity, taps its views and moves the main looper's clock
 * with idle. It then checks texts, backgrounds, visibility, saved UserPrefs values and how many
 * sounds were opened. Every test begins from a fresh copy of the database.
 */
package com.ixtebex.finnishforkid

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.topics.UserPrefs
import app.topics.loadExpressionWords
import com.ixtebex.finnishforkid.funnyui.CompoundWordForm
import com.ixtebex.finnishforkid.funnyui.ExpressionBuilderForm
import com.ixtebex.finnishforkid.funnyui.ExpressionMapForm
import com.ixtebex.finnishforkid.funnyui.FillBlankQuizForm
import com.ixtebex.finnishforkid.funnyui.MatrixGameForm
import com.ixtebex.finnishforkid.funnyui.PluralNounsForm
import com.ixtebex.finnishforkid.funnyui.ReviewExpressionsForm
import com.ixtebex.finnishforkid.funnyui.SentencesForm
import org.apmem.tools.layouts.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExpressionsAndLessonGamesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Grows by one each time a simulated player asks the provider below for its media, which the
     * tests take as one sound loaded.
     */
    private var soundsOpened = 0

    @Before
    fun setUp() {
        // Each sound reports 100 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { soundsOpened++; ShadowMediaPlayer.MediaInfo(100, 0) }
        copyAndOpenDatabase(context)
    }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(context, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Unlike a frame-by-frame loop, this jumps the clock by ms at once, 3 s by default, running
     * every task due by then.
     */
    private fun idle(ms: Long = 3000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Only visible children count, so a tile hidden after a move drops out; a child that is not a
     * TextView makes the cast throw.
     */
    private fun tiles(container: FlowLayout) =
        (0 until container.childCount).map { container.getChildAt(it) as TextView }.filter { it.visibility == View.VISIBLE }

    /**
     * Matches the shown tiles to a database expression by comparing sorted word lists. Tiles on?,
     * Mikä, nimesi and sinun sort the same as "Mikä sinun nimesi on?" split at spaces; single
     * fails if two expressions share the same words.
     */
    private fun currentExpression(builder: Activity, courseId: Int): List<String> {
        val shown = tiles(builder.findViewById(R.id.sourceContainer)).map { it.text.trim().toString() }.sorted()
        return loadExpressionWords(context, courseId).map { it.expression.split(" ") }.single { it.sorted() == shown }
    }

    /**
     * Taps the source tiles in the given order; with a repeated word, first takes the earliest
     * visible tile.
     */
    private fun placeInOrder(builder: Activity, words: List<String>) = words.forEach { word ->
        tiles(builder.findViewById(R.id.sourceContainer)).first { it.text.trim() == word }.performClick()
    }

    /**
     * The drawable resource the view's background was made from, used to tell tile states apart.
     */
    private fun resId(view: View) = shadowOf(view.background).createdFromResId

    @Test
    fun expressionLessonsListNineteenWithTicksAndOpenTheirCards() {
        // Progress 2 ticks the first two rows, indexes 0 and 1, and leaves row 2 unticked.
        UserPrefs.setExpressionCourse(context, 2)
        val screen = Robolectric.buildActivity(ExpressionMapForm::class.java).setup()
        val map = screen.get()
        val list = map.findViewById<ListView>(R.id.listViewExpressionMap)
        assertEquals(19, list.adapter.count)
        idle()
        val tick = { row: Int -> list.getChildAt(row).findViewById<View>(R.id.imageExpressionTick).visibility }
        assertEquals(View.VISIBLE, tick(1))
        assertEquals(View.INVISIBLE, tick(2))
        // Row 2 opens course id 3, so ids are one-based row indexes.
        list.getChildAt(2).findViewById<RelativeLayout>(R.id.relativeExpressionContent).performClick()
        val opened = shadowOf(map).nextStartedActivity
        assertEquals(ReviewExpressionsForm::class.java.name, opened.component!!.className)
        assertEquals(3, opened.getIntExtra("course_id", 0))
        assertEquals("Goodbye", opened.getStringExtra("course_title"))
        // back from the lesson, the rows are drawn again from the recycled ones
        screen.pause().stop().restart().start().resume()
        idle()
        assertEquals(View.VISIBLE, tick(1))
    }

    @Test
    fun expressionCardsShowPictureTextAndSoundAndOpenTheBuilder() {
        val intent = Intent(context, ReviewExpressionsForm::class.java)
            .putExtra("course_id", 1).putExtra("course_title", "What's your name?")
        val cards = start(ReviewExpressionsForm::class.java, intent)
        idle()
        val word = cards.findViewById<TextView>(R.id.txtWord)
        assertEquals("Mikä sinun nimesi on?", word.text)
        assertEquals("What's your name?", cards.findViewById<TextView>(R.id.txtWordAlt).text)
        // Opening the cards plays a sound and shows a picture.
        assertTrue(soundsOpened > 0)
        assertTrue(cards.findViewById<ImageButton>(R.id.imageButton).drawable != null)
        cards.findViewById<View>(R.id.btnNext).performClick()
        idle()
        assertEquals("Minun nimeni on Daniel.", word.text)
        // Ready appears on the second card of this lesson.
        assertEquals(View.VISIBLE, cards.findViewById<View>(R.id.btnReady).visibility)
        cards.findViewById<View>(R.id.btnPrevious).performClick()
        idle()
        assertEquals("Mikä sinun nimesi on?", word.text)
        // Edit hands the same course id and title to the builder.
        cards.findViewById<View>(R.id.btnEdit).performClick()
        val builder = shadowOf(cards).nextStartedActivity
        assertEquals(ExpressionBuilderForm::class.java.name, builder.component!!.className)
        assertEquals(1, builder.getIntExtra("course_id", 0))
        assertEquals("What's your name?", builder.getStringExtra("course_title"))
    }

    @Test
    fun builtExpressionsScoreGiveAGiftAndTickTheLesson() {
        val intent = Intent(context, ExpressionBuilderForm::class.java)
            .putExtra("course_id", 1).putExtra("course_title", "What's your name?")
        val builder = start(ExpressionBuilderForm::class.java, intent)
        // Lesson 1 has two expressions; each is placed right, its sound replayed once, then Next
        // pressed.
        repeat(2) {
            placeInOrder(builder, currentExpression(builder, 1))
            assertEquals("CORRECT", builder.findViewById<TextView>(R.id.textInfo).text)
            val before = soundsOpened
            builder.findViewById<View>(R.id.btnSound).performClick()
            assertEquals(before + 1, soundsOpened)
            builder.findViewById<View>(R.id.btnNext).performClick()
        }
        // Two right answers give 6 points, a gift and progress 1, which the map shows as a tick on
        // row 0 only.
        assertEquals(6, UserPrefs.getScore(context))
        assertEquals(View.VISIBLE, builder.findViewById<View>(R.id.relCourseResult).visibility)
        assertEquals(1, UserPrefs.getGifts(context))
        assertEquals(1, UserPrefs.getExpressionCourse(context))
        val map = start(ExpressionMapForm::class.java)
        idle()
        val list = map.findViewById<ListView>(R.id.listViewExpressionMap)
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.imageExpressionTick).visibility)
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById<View>(R.id.imageExpressionTick).visibility)
    }

    @Test
    fun wrongTileOrderIsMarkedAndAPlacedTileGoesBack() {
        val intent = Intent(context, ExpressionBuilderForm::class.java)
            .putExtra("course_id", 2).putExtra("course_title", "Greetings")
        val builder = start(ExpressionBuilderForm::class.java, intent)
        // Reversed order must be judged wrong: every placed tile turns to the wrong background and
        // nothing is scored.
        placeInOrder(builder, currentExpression(builder, 2).reversed())
        assertEquals("WRONG", builder.findViewById<TextView>(R.id.textInfo).text)
        val target = builder.findViewById<FlowLayout>(R.id.targetContainer)
        tiles(target).forEach { assertEquals(R.drawable.tileWrong, resId(it)) }
        assertEquals(0, UserPrefs.getScore(context))
        val placed = tiles(target).size
        // Tapping a placed tile sends it back, leaving one fewer in the target and one visible in
        // the source.
        tiles(target).first().performClick()
        assertEquals(placed - 1, tiles(target).size)
        assertEquals(1, tiles(builder.findViewById(R.id.sourceContainer)).size)
    }

    /**
     * All children of the box, hidden ones too, as image buttons; each tag holds the option's
     * image name.
     */
    private fun matrixOptions(game: Activity) = game.findViewById<FlowLayout>(R.id.imagesContainer).let { box ->
        (0 until box.childCount).map { box.getChildAt(it) as ImageButton }
    }

    // drags an option: the touch starts the drag, the blank cell takes the drop
    private fun drag(game: Activity, option: ImageButton) {
        val time = SystemClock.uptimeMillis()
        option.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 5f, 5f, 0))
        // The drop carries the option's tag as plain text under the label image_name.
        val clip = ClipData.newPlainText("image_name", option.tag.toString())
        // Which cell is blank depends on the question, 3 or 4 per optionCount, so the drop goes to
        // both. Each drop is followed by a drag-ended event reporting success.
        for (cell in listOf(R.id.btnPic3, R.id.btnPic4).map { game.findViewById<View>(it) }) {
            cell.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 0f, 0f, 0f, 0f, 0, null, null, clip, null, null, false))
            cell.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, 0f, 0f, 0f, 0f, 0, null, null, null, null, null, true))
        }
    }

    /**
     * The right option of each of the three questions; exactly one of the four shown must be in
     * this set.
     */
    private val matrixAnswers = setOf("matrixgame/blue_square", "vocab/egg", "vocab/bee")

    @Test
    fun matrixRightDropScoresAndQuestionsLoop() {
        val game = start(MatrixGameForm::class.java)
        val seen = mutableListOf<Set<String>>()
        // Four right drops give three different option sets, then the fourth repeats the first; at
        // 2 points each they give 8.
        repeat(4) {
            val options = matrixOptions(game)
            assertEquals(4, options.size)
            seen.add(options.map { it.tag.toString() }.toSet())
            drag(game, options.single { it.tag in matrixAnswers })
            idle()
            assertEquals("CORRECT", game.findViewById<TextView>(R.id.txtInfo).text)
            game.findViewById<View>(R.id.btnContinue).performClick()
            idle()
        }
        assertEquals(8, UserPrefs.getScore(context))
        assertEquals(3, seen.take(3).toSet().size)
        assertEquals(seen[0], seen[3])
    }

    @Test
    fun matrixWrongDropIsToldAndScoresNothing() {
        val game = start(MatrixGameForm::class.java)
        // Any option outside the answers counts as wrong, scores nothing and still shows Continue.
        drag(game, matrixOptions(game).first { it.tag !in matrixAnswers })
        idle()
        assertEquals("WRONG", game.findViewById<TextView>(R.id.txtInfo).text)
        assertEquals(0, UserPrefs.getScore(context))
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.btnContinue).visibility)
    }

    @Test
    fun pluralNounsShowBothFormsAndPlayTheirSounds() {
        val form = start(PluralNounsForm::class.java)
        idle()
        val row = form.findViewById<ListView>(R.id.lstList).getChildAt(0)
        assertEquals("kissa", row.findViewById<Button>(R.id.btnSingular).text)
        assertEquals("kissat", row.findViewById<Button>(R.id.btnPlural).text)
        // The plural picture and the singular button each load one sound.
        row.findViewById<View>(R.id.imagePlural).performClick()
        row.findViewById<View>(R.id.btnSingular).performClick()
        assertEquals(2, soundsOpened)
    }

    @Test
    fun compoundWordIsBuiltFromThePicturesOfItsHalves() {
        val form = start(CompoundWordForm::class.java)
        val pictures = listOf(R.id.imgPic1, R.id.imgPic2, R.id.imgPic3, R.id.imgPic4).map { form.findViewById<ImageButton>(it) }
        val label = form.findViewById<TextView>(R.id.txtCompoundWord)
        val first = label.text.toString()
        // A picture whose tag is not the shown half leaves the label unchanged; the matching one
        // moves on to the second half.
        pictures.first { it.tag != first }.performClick()
        assertEquals(first, label.text)
        pictures.first { it.tag == first }.performClick()
        val second = label.text.toString()
        assertNotEquals(first, second)
        pictures.first { it.tag == second }.performClick()
        // The final word is the two halves joined, and the whole word earns one point and one
        // sound.
        assertEquals(first + second, form.findViewById<TextView>(R.id.txtCompoundWordFinal).text)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.relCompound).visibility)
        assertEquals(1, UserPrefs.getScore(context))
        assertEquals(1, soundsOpened)
        form.findViewById<View>(R.id.btnNext).performClick()
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.relCompound).visibility)
    }

    @Test
    fun sentencesPlayAndTheSearchBoxFilters() {
        val form = start(SentencesForm::class.java)
        val list = form.findViewById<ListView>(R.id.lstList)
        assertEquals(5, list.adapter.count)
        idle()
        val row = list.getChildAt(0)
        assertEquals("Hyvää huomenta!", row.findViewById<TextView>(R.id.txtTitle).text)
        assertEquals("Good morning!", row.findViewById<TextView>(R.id.txtSubtitle).text)
        row.findViewById<View>(R.id.relContent).performClick()
        assertEquals(1, soundsOpened)
        // a row scrolled out of sight is drawn again for another sentence
        assertEquals("Kiitos paljon.", list.adapter.getView(1, row, list).findViewById<TextView>(R.id.txtTitle).text)
        // The search ignores case: NIGHT leaves one of the five rows, and Clear brings all five
        // back.
        form.findViewById<TextView>(R.id.txtSearch).text = "NIGHT"
        assertEquals(1, list.adapter.count)
        form.findViewById<View>(R.id.btnClear).performClick()
        assertEquals(5, list.adapter.count)
    }

    /**
     * Library 4 with title Countries selects the country questions.
     */
    private fun quizIntent() =
        Intent(context, FillBlankQuizForm::class.java).putExtra("library_id", 4).putExtra("title", "Countries")

    private val answers = listOf(R.id.btnAnswer1, R.id.btnAnswer2, R.id.btnAnswer3, R.id.btnAnswer4)

    /**
     * Taps the one answer button whose text equals the given answer; single fails if none or two
     * show it.
     */
    private fun answer(quiz: Activity, text: String) =
        answers.map { quiz.findViewById<Button>(it) }.single { it.text.toString() == text }.performClick()

    @Test
    fun countryQuizFillsTheBlankAndKeepsThePlace() {
        var quiz = start(FillBlankQuizForm::class.java, quizIntent())
        val question = quiz.findViewById<TextView>(R.id.txtQuestion)
        assertEquals("The capital of Finland is ...", question.text)
        answer(quiz, "Helsinki")
        // A right answer fills the blank in the question and scores 1.
        assertEquals("The capital of Finland is Helsinki", question.text)
        assertEquals(1, UserPrefs.getScore(context))
        idle()
        quiz.findViewById<View>(R.id.btnNext).performClick()
        assertEquals("The capital of Sweden is ...", question.text)
        // A new quiz screen resumes at the next question, so the place is saved, not just held by
        // the activity.
        quiz = start(FillBlankQuizForm::class.java, quizIntent())
        assertEquals("The capital of Sweden is ...", quiz.findViewById<TextView>(R.id.txtQuestion).text)
    }

    @Test
    fun wrongCountryAnswerTurnsRedAndTheChildTriesAgain() {
        val quiz = start(FillBlankQuizForm::class.java, quizIntent())
        // A wrong answer keeps the blank, scores nothing and leaves Next hidden even after 3 s, so
        // the child answers again.
        answer(quiz, "Oslo")
        assertEquals(0, UserPrefs.getScore(context))
        assertEquals("The capital of Finland is ...", quiz.findViewById<TextView>(R.id.txtQuestion).text)
        idle()
        assertEquals(View.INVISIBLE, quiz.findViewById<View>(R.id.btnNext).visibility)
        answer(quiz, "Helsinki")
        assertEquals(1, UserPrefs.getScore(context))
    }

    @Test
    fun lastQuestionIsAskedAndResetAfterTheEndStartsOver() {
        // Saved place 4 asks the fifth question, counting from 0.
        UserPrefs.setCountryQuiz(context, 4)
        val quiz = start(FillBlankQuizForm::class.java, quizIntent())
        assertEquals("Mount Fuji is in ...", quiz.findViewById<TextView>(R.id.txtQuestion).text)
        answer(quiz, "Japan")
        idle()
        val next = quiz.findViewById<Button>(R.id.btnNext)
        next.performClick()
        // Past the last question, Next turns into BACK.
        assertEquals("BACK", next.text)
        // Confirming the reset dialog sets the saved place to 0, shows the first question and
        // makes all four answers visible again.
        quiz.findViewById<View>(R.id.btnReset).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("The capital of Finland is ...", quiz.findViewById<TextView>(R.id.txtQuestion).text)
        assertEquals(0, UserPrefs.getCountryQuiz(context))
        answers.forEach { assertEquals(View.VISIBLE, quiz.findViewById<View>(it).visibility) }
        answer(quiz, "Helsinki")
        idle()
        next.performClick()
        assertEquals("The capital of Sweden is ...", quiz.findViewById<TextView>(R.id.txtQuestion).text)
    }
}
