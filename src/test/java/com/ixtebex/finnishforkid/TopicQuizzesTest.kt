/*
 * Runs the quiz and word-list screens in Robolectric and checks scores, saved words, timeouts and
 * where each screen leads. The setup mirrors the game tests: the database is opened, the
 * Choreographer is paused and every MediaPlayer created is recorded in players. Tests find the
 * right answer by matching what a screen shows against the topic's WordItem fields: the picture
 * quiz asks a phonetic and offers subjects, the translation quiz does the reverse, and the
 * odd-one-out choices are judged by meaning. Memory-match cards are read from the GridView adapter
 * and tapped through performItemClick, and time-driven steps run as the tests move the main
 * looper's clock on.
 */
package com.ixtebex.finnishforkid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import app.topics.AppUtils
import app.topics.UserPrefs
import app.topics.WordItem
import app.topics.getCourse
import app.topics.loadVocabCourse
import com.ixtebex.finnishforkid.funnyui.DictationForm
import com.ixtebex.finnishforkid.funnyui.ObjectListForm
import com.ixtebex.finnishforkid.funnyui.OddOneOutForm
import com.ixtebex.finnishforkid.funnyui.VocabQuizForm
import com.ixtebex.finnishforkid.funnyui.WordMatchingForm
import com.ixtebex.finnishforkid.funnyui.WordTranslationQuizForm
import java.time.Duration
import org.apmem.tools.layouts.FlowLayout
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class TopicQuizzesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is lazy, so the lookup waits until a test body runs after setUp; the !! fails that test
     * if no list comes back.
     */
    private val animals: List<WordItem> by lazy { AppUtils.getTopicWords(context, "Animals")!! }
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun setUp() {
        copyAndOpenDatabase(context)
        // the bounce and tada loops restart forever: frames run only as a test moves the clock on
        ShadowChoreographer.setPaused(true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    /**
     * words_count is only put when it is above 0, so 0 leaves the screen's own default.
     */
    private fun <T : Activity> start(form: Class<T>, topic: String, wordsCount: Int = 0): T {
        val intent = Intent(context, form).putExtra("Topic", topic)
        if (wordsCount > 0) intent.putExtra("words_count", wordsCount)
        return Robolectric.buildActivity(form, intent).setup().get()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // the animations run frame by frame: the clock moves on in steps of one frame
    private fun frames(ms: Long) = repeat((ms / 16).toInt()) { idle(16) }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * This looks up buttons by id, in the order given.
     */
    private fun Activity.options(vararg ids: Int) = ids.map { findViewById<Button>(it) }

    private fun lastPlayerStarted(): Boolean {
        idle(20)
        return shadowOf(players.last()).state == ShadowMediaPlayer.State.STARTED
    }

    private fun quizOptions(quiz: Activity) = quiz.options(R.id.option1, R.id.option2, R.id.option3, R.id.option4)

    /**
     * The question shows a phonetic and the right button shows that item's subject; single() fails
     * if the phonetic fits no animal or several.
     */
    private fun pictureQuizAnswer(quiz: Activity) =
        animals.single { it.phonetic == quiz.text(R.id.questionText) }.subject

    @Test
    fun pictureQuizRightAnswerScoresAndIsSaved() {
        val quiz = start(VocabQuizForm::class.java, "Animals")
        val question = quiz.text(R.id.questionText)
        val answer = pictureQuizAnswer(quiz)
        quizOptions(quiz).single { it.text == answer }.performClick()
        assertEquals(3, UserPrefs.getScore(context))
        assertEquals("CORRECT", quiz.text(R.id.feedbackText))
        val word = animals.single { it.subject == answer }.word.lowercase()
        // The right answer is saved under key "10" as its lowercase English word.
        assertEquals(listOf(word), getCourse()!!.loadWords("animals", "10"))
        quiz.findViewById<Button>(R.id.continueButton).performClick()
        // 62 frames (992 ms) let the next question come in.
        frames(1000)
        assertNotEquals(question, quiz.text(R.id.questionText))
        // All four options are enabled again for the new question.
        assertTrue(quizOptions(quiz).all { it.isEnabled })
    }

    @Test
    fun pictureQuizWrongAnswerMayBeRetried() {
        val quiz = start(VocabQuizForm::class.java, "Animals")
        val answer = pictureQuizAnswer(quiz)
        val wrong = quizOptions(quiz).first { it.text != answer }
        wrong.performClick()
        assertEquals(0, UserPrefs.getScore(context))
        // A wrong option stays enabled and the question does not change, so the answer can still
        // be given.
        assertTrue(wrong.isEnabled)
        assertEquals(answer, pictureQuizAnswer(quiz))
        quizOptions(quiz).single { it.text == answer }.performClick()
        assertEquals(3, UserPrefs.getScore(context))
    }

    @Test
    fun pictureQuizTimerSkipsEachWordThenTheEndDialogShows() {
        val quiz = start(VocabQuizForm::class.java, "Animals")
        // The set begins with the first question, and each 120.5 s wait adds the next one.
        val asked = mutableSetOf(quiz.text(R.id.questionText))
        repeat(animals.size - 1) {
            idle(120_500)
            asked.add(quiz.text(R.id.questionText))
        }
        // One distinct question for each animal means each word was asked once.
        assertEquals(animals.size, asked.size)
        // There is no dialog until the last question times out.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        idle(120_500)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("You've finished all quizzes.", shadowOf(dialog).message.toString())
        assertEquals(0, UserPrefs.getScore(context))
    }

    @Test
    fun courseQuizEndsWithItsResultAndContinueCloses() {
        val intent = Intent(context, VocabQuizForm::class.java)
            .putExtra("called_from_course", true).putExtra("course_id", 3).putExtra("course_title", "Animals 1")
        val quiz = Robolectric.buildActivity(VocabQuizForm::class.java, intent).setup().get()
        // The course's own words are loaded with the same id, 3, that the intent carries.
        val words = loadVocabCourse(context, 3)
        repeat(words.size) {
            // Each round finds the answer among the course words, not the topic words.
            val answer = words.single { it.phonetic == quiz.text(R.id.questionText) }.subject
            quizOptions(quiz).single { it.text == answer }.performClick()
            quiz.findViewById<Button>(R.id.continueButton).performClick()
            frames(1000)
        }
        // After the last course word the result panel shows in place of the next question.
        assertEquals(View.VISIBLE, quiz.findViewById<View>(R.id.courseResultLayout).visibility)
        assertEquals("Continue", quiz.text(R.id.courseNextButton))
        quiz.findViewById<Button>(R.id.courseNextButton).performClick()
        assertTrue(quiz.isFinishing)
    }

    @Test
    fun translationQuizAsksTheFinnishWordInTheUiLanguage() {
        val quiz = start(WordTranslationQuizForm::class.java, "Animals")
        // Here the question shows a subject, and the options show phonetics.
        val item = animals.single { it.subject == quiz.text(R.id.questionText) }
        val options = quizOptions(quiz).map { it.text.toString() }
        assertTrue(options.all { o -> animals.any { it.phonetic == o } })
        quiz.findViewById<View>(R.id.speakButton).performClick()
        assertTrue(lastPlayerStarted())
        quizOptions(quiz).single { it.text == item.phonetic }.performClick()
        assertEquals(3, UserPrefs.getScore(context))
        assertEquals("CORRECT", quiz.text(R.id.feedbackText))
    }

    @Test
    fun oddOneOutTapOnTheOddWordScoresAndNextDealsANewRound() {
        val form = start(OddOneOutForm::class.java, "Animals")
        val choices = form.options(R.id.btnChoice1, R.id.btnChoice2, R.id.btnChoice3, R.id.btnChoice4, R.id.btnChoice5)
        // The odd choice is the only one whose text is no animal's meaning.
        val odd = choices.single { c -> animals.none { it.meaning == c.text.toString() } }
        odd.performClick()
        assertEquals(3, UserPrefs.getScore(context))
        // After the pick every choice is disabled until Next.
        assertTrue(choices.none { it.isEnabled })
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.btnNext).visibility)
        form.findViewById<Button>(R.id.btnNext).performClick()
        assertTrue(choices.all { it.isEnabled })
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.btnNext).visibility)
    }

    @Test
    fun oddOneOutNeverDrawsATopicWithoutWords() {
        // the odd word comes from a random topic; one with no word list would leave the last round standing
        val form = start(OddOneOutForm::class.java, "Animals")
        val choices = form.options(R.id.btnChoice1, R.id.btnChoice2, R.id.btnChoice3, R.id.btnChoice4, R.id.btnChoice5)
        // Three hundred rounds give many random draws of the topic that the odd word comes from.
        repeat(300) {
            val last = choices.map { it.text.toString() }
            form.findViewById<Button>(R.id.btnNext).performClick()
            val dealt = choices.map { it.text.toString() }
            // Each deal must differ from the previous one.
            assertNotEquals(last, dealt)
            // Each deal holds exactly one non-animal among five distinct choices.
            assertEquals(1, dealt.count { d -> animals.none { it.meaning == d } })
            assertEquals(5, dealt.toSet().size)
        }
    }

    private fun tapCard(game: Activity, position: Int) {
        val grid = game.findViewById<GridView>(R.id.grid_view)
        // A fresh view is built from the adapter with no convertView and passed to
        // performItemClick, so the click listener sees the position, not the view on screen.
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, 0)
    }

    private fun cards(game: Activity): List<WordItem> {
        val adapter = game.findViewById<GridView>(R.id.grid_view).adapter
        // The tests read isPlayed, isReviewed and isCompleted on these items after taps, so they
        // must be the adapter's own objects.
        return (0 until adapter.count).map { adapter.getItem(it) as WordItem }
    }

    @Test
    fun memoryMatchAllPairsCompleteTheRound() {
        // A words_count of 6 deals 12 cards, two for each word.
        val game = start(WordMatchingForm::class.java, "Animals", 6)
        val cards = cards(game)
        assertEquals(12, cards.size)
        for (word in cards.map { it.word }.distinct()) {
            val pair = cards.indices.filter { cards[it].word == word }
            // Exactly one card of each pair starts out marked completed.
            assertEquals(1, pair.count { cards[it].isCompleted })
            pair.forEach { tapCard(game, it) }
            assertEquals("MATCHED", game.text(R.id.text_info))
        }
        assertTrue(cards.all { it.isPlayed })
        // Once every card is played, the result shows after 3.5 s.
        idle(3500)
        assertEquals("COMPLETED", game.text(R.id.result_title))
        // Six pairs give 6 points.
        assertEquals(6, UserPrefs.getScore(context))
    }

    @Test
    fun memoryMatchMismatchedPairTurnsBackAndTimeRunsOut() {
        val game = start(WordMatchingForm::class.java, "Animals", 8)
        val cards = cards(game)
        val first = 0
        val other = cards.indices.first { cards[it].word != cards[first].word }
        tapCard(game, first)
        tapCard(game, other)
        assertEquals("WRONG", game.text(R.id.text_info))
        // A third card tapped while two mismatched cards are face up is ignored: only two are
        // reviewed.
        tapCard(game, cards.indices.first { it != first && it != other })
        assertEquals(2, cards.count { it.isReviewed })
        // After 1.1 s both mismatched cards turn back.
        idle(1100)
        assertTrue(cards.none { it.isReviewed || it.isPlayed })
        // 120 s more ends the round with TIME OVER and no score.
        idle(120_000)
        assertEquals("TIME OVER", game.text(R.id.result_title))
        assertEquals(0, UserPrefs.getScore(context))
    }

    private fun startDictationWithDog(): DictationForm {
        // passed words go last, so the one word not yet passed comes first
        animals.filter { it.word != "dog" }.forEach { getCourse()!!.insertWordIfAbsent(it, "animals", "15") }
        return start(DictationForm::class.java, "Animals")
    }

    private fun letterButtons(form: Activity): List<Button> {
        val box = form.findViewById<FlowLayout>(R.id.buttonsContainer)
        return (0 until box.childCount).map { box.getChildAt(it) as Button }
    }

    private fun tapLetter(form: Activity, letter: Char) =
        letterButtons(form).first { it.isEnabled && it.text == letter.toString() }.performClick()

    @Test
    fun dictationWordBuiltFromLettersScoresAndIsSaved() {
        val form = startDictationWithDog()
        assertEquals(16, letterButtons(form).size)
        // The word is played as the screen opens.
        assertTrue(lastPlayerStarted())
        // The help panel shows after about 3 s.
        idle(3100)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.relHelp).visibility)
        form.findViewById<View>(R.id.btnHelp).performClick()
        assertEquals("'K' is the first letter", form.text(R.id.btnFirstLetter))
        // Tapping the hint puts K in the answer, so only OIRA is left to tap.
        form.findViewById<Button>(R.id.btnFirstLetter).performClick()
        "OIRA".forEach { tapLetter(form, it) }
        assertEquals("KOIRA", form.text(R.id.textAnswer))
        assertEquals(5, UserPrefs.getScore(context))
        // Once solved, every letter button is disabled.
        assertTrue(letterButtons(form).none { it.isEnabled })
        assertTrue(getCourse()!!.loadWords("animals", "15").contains("dog"))
    }

    @Test
    fun dictationWrongLetterGivesNothingAndIsDeleted() {
        val form = startDictationWithDog()
        // K is the first letter, so any other letter tapped first is wrong, even one found later
        // in KOIRA.
        val wrong = letterButtons(form).first { it.text != "K" }
        wrong.performClick()
        assertFalse(wrong.isEnabled)
        assertEquals(0, UserPrefs.getScore(context))
        // A wrong letter leaves the info panel hidden.
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.relInfo).visibility)
        // Clearing empties the answer and enables the wrong button again.
        form.findViewById<View>(R.id.btnClearAnswer).performClick()
        assertEquals("", form.text(R.id.textAnswer))
        assertTrue(wrong.isEnabled)
        "KOIRA".forEach { tapLetter(form, it) }
        assertEquals(5, UserPrefs.getScore(context))
    }

    @Test
    fun topicWordsGridPlaysWordsAndRedrawsInTheChosenLanguage() {
        // This screen is checked on the Family topic.
        val form = start(ObjectListForm::class.java, "Family")
        val grid = form.findViewById<GridView>(R.id.gridView)
        val first = grid.adapter.getView(0, null, grid)
        val item = grid.adapter.getItem(0) as WordItem
        // Each grid cell shows the item's subject as the title and its phonetic as the subtitle.
        assertEquals(item.subject, first.findViewById<TextView>(R.id.itemTitle).text.toString())
        assertEquals(item.phonetic, first.findViewById<TextView>(R.id.itemSubtitle).text.toString())
        grid.performItemClick(first, 0, 0)
        assertTrue(lastPlayerStarted())
        // Tapping the topic image also starts a player.
        form.findViewById<View>(R.id.topicImage).performClick()
        assertTrue(lastPlayerStarted())

        assertEquals("English", form.text(R.id.languageLabel))
        form.findViewById<View>(R.id.languageLabel).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.languageList)
        // The row is found by its button text starting with "Finnish"; single() fails unless
        // exactly one row fits.
        val finnish = (0 until list.adapter.count).single { list.adapter.getView(it, null, list).findViewById<Button>(R.id.btnLanguage).text.startsWith("Finnish") }
        list.adapter.getView(finnish, null, list).findViewById<Button>(R.id.btnLanguage).performClick()
        // 20 ms let the language change run before the label is read.
        idle(20)
        assertEquals("Finnish", form.text(R.id.languageLabel))
        val redrawn = grid.adapter.getView(0, null, grid)
        // After the switch to Finnish a freshly built cell hides its subtitle.
        assertEquals(View.GONE, redrawn.findViewById<View>(R.id.itemSubtitle).visibility)
    }
}
