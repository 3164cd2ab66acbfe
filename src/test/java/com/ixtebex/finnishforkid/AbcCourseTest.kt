/*
 * Runs the alphabet course under Robolectric, from the map screen through one lesson's scenes, the
 * gift and the completion screen, then checks saved progress and the letters grid. Each test
 * drives the real activities by clicks and by moving the main looper's clock with later, so timed
 * animations and delayed screen starts happen in order. Sounds are simulated players whose shadows
 * setUp collects. Progress and score are read back through UserPrefs and the course database that
 * setUp copies and opens before every test.
 */
package com.ixtebex.finnishforkid

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewFlipper
import app.topics.UserPrefs
import app.topics.getCourse
import com.ixtebex.finnishforkid.funnyui.ABCMapForm
import com.ixtebex.finnishforkid.funnyui.ABCScenesForm
import com.ixtebex.finnishforkid.funnyui.CharactersForm
import com.ixtebex.finnishforkid.funnyui.CongratCompletionForm
import java.time.Duration
import org.junit.Assert.assertEquals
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
class AbcCourseTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every simulated media player created during a test, in creation order; the letters test
     * clears it before a tap so single finds the one player that tap made.
     */
    private val players = ArrayList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        // the lesson's bounce and swing loops restart forever: frames run only as a test moves the clock on
        ShadowChoreographer.setPaused(true)
        // Every sound is reported as 100 ms long with no preparation delay, so completion
        // callbacks arrive as soon as the clock moves on.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // what the home screen does on first start: copy the database, open it, make the sticker tables
        copyAndOpenDatabase(context)
        // openGift reads loadStickers, which needs the sticker tables made here.
        getCourse()!!.createStickersTable()
    }

    /**
     * Moves the clock in 16 ms steps, about one frame each, so paused choreographer frames and
     * delayed messages run in turn. millis/16 is truncated: later(2500) gives 156 steps, 2496 ms.
     */
    private fun later(millis: Long) = repeat((millis / 16).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun map() = Robolectric.buildActivity(ABCMapForm::class.java, Intent()).setup().get()

    // the map's row of a lesson: rows hold two lessons each, "a" left and "b" right on the first
    private fun tapLesson(map: ABCMapForm, row: Int, buttonId: Int): Intent? {
        // Builds the row from the adapter rather than from the list's children, so rows not yet
        // laid out can be tapped. The 2.5 s wait lets a delayed start happen, and a null result
        // means nothing started, as for a locked lesson.
        val list = map.findViewById<ListView>(R.id.lstList)
        list.adapter.getView(row, null, list).findViewById<View>(buttonId).performClick()
        later(2500)
        return shadowOf(map).nextStartedActivity
    }

    // taps through a lesson as a child does, noting each scene the flipper shows
    private fun runLesson(intent: Intent, shown: ArrayList<Int>): ABCScenesForm {
        val form = Robolectric.buildActivity(ABCScenesForm::class.java, intent).setup().get()
        // The extra carries the capital, such as A, while the review text and scene labels are
        // compared in lowercase.
        val letter = intent.getStringExtra("character")!!.lowercase()
        val flipper = form.findViewById<ViewFlipper>(R.id.MAIN_VIEW_FLIPPER)
        shown.add(flipper.displayedChild)
        later(5000)
        assertEquals(letter, text(form, R.id.TXT_REVIEW_TEXT2))
        click(form, R.id.BTN_REVIEW_CONTINUE)
        later(2000)

        shown.add(flipper.displayedChild)
        val scene1 = listOf(R.id.BTN_SCENE1_CHAR1, R.id.BTN_SCENE1_CHAR2, R.id.BTN_SCENE1_CHAR3,
            R.id.BTN_SCENE1_CHAR4, R.id.BTN_SCENE1_CHAR5, R.id.BTN_SCENE1_CHAR6).map { form.findViewById<Button>(it) }
        repeat(6) {
            // Each round exactly one visible button has tag 0 and is tapped; single throws,
            // failing the test, if none or several match.
            scene1.single { it.visibility == View.VISIBLE && it.tag == 0 }.performClick()
            later(1500)
        }
        assertEquals("AMAZING!", text(form, R.id.TXT_INFO1))
        later(4000)
        click(form, R.id.BTN_CONTINUE1)
        later(2000)

        shown.add(flipper.displayedChild)
        val chestLetters = listOf(R.id.TXT_CHEST1, R.id.TXT_CHEST2, R.id.TXT_CHEST3, R.id.TXT_CHEST4)
        val chests = listOf(R.id.IMGBTN_CHEST1, R.id.IMGBTN_CHEST2, R.id.IMGBTN_CHEST3, R.id.IMGBTN_CHEST4)
        repeat(6) {
            later(1500)
            // The chest under the label showing the letter is tapped; if no label matches,
            // indexOfFirst gives -1 and the list lookup throws.
            click(form, chests[chestLetters.indexOfFirst { text(form, it) == letter }])
            later(4000)
        }
        click(form, R.id.BTN_CONTINUE2)

        shown.add(flipper.displayedChild)
        repeat(6) {
            click(form, R.id.IMGBTN_SCENE3_PICTURE1)
            // Picture 1 is tried first and picture 2 only after the wrong message, so the test
            // relies on one of the two being right.
            if (text(form, R.id.TXT_SCENE3_RESULT) == "WRONG - TRY AGAIN") {
                later(1000)
                click(form, R.id.IMGBTN_SCENE3_PICTURE2)
            }
            assertTrue(text(form, R.id.TXT_SCENE3_RESULT).lowercase().startsWith(letter))
            later(3500)
        }
        later(4500)
        click(form, R.id.BTN_CONTINUE3)

        shown.add(flipper.displayedChild)
        val grid = form.findViewById<GridView>(R.id.GRID_SCENE4)
        val cells = (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.TXT_GRID_CHAR) }
        // Exactly seven grid cells must hold the letter, and all of them are tapped before the
        // scene's 4.5 s wait.
        assertEquals(7, cells.count { it.text == letter })
        cells.filter { it.text == letter }.forEach { it.performClick() }
        later(4500)
        click(form, R.id.BTN_CONTINUE4)

        shown.add(flipper.displayedChild)
        val levels = listOf(
            listOf(R.id.BTN_FROG_LEVEL4_1, R.id.BTN_FROG_LEVEL4_2, R.id.BTN_FROG_LEVEL4_3),
            listOf(R.id.BTN_FROG_LEVEL3_1, R.id.BTN_FROG_LEVEL3_2, R.id.BTN_FROG_LEVEL3_3),
            listOf(R.id.BTN_FROG_LEVEL2_1, R.id.BTN_FROG_LEVEL2_2, R.id.BTN_FROG_LEVEL2_3),
            listOf(R.id.BTN_FROG_LEVEL1_1, R.id.BTN_FROG_LEVEL1_2, R.id.BTN_FROG_LEVEL1_3))
        // Levels are crossed from 4 down to 1, each with a single button tagged 1.
        for (level in levels) {
            val right = level.map { form.findViewById<Button>(it) }.single { it.tag == 1 }
            // a second tap while the frog jumps counts once: only the next level gets its letters
            right.performClick()
            right.performClick()
            later(3000)
            assertTrue(levels.flatten().count { form.findViewById<View>(it).tag == 1 } <= 1)
        }
        later(5000)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.REL_FROG_RESULT).visibility)
        return form
    }

    private fun openGift(form: ABCScenesForm): Intent {
        // The gift must add between 30 and 60 points and exactly one sticker; the score is read
        // before the tap so earlier points don't count.
        val score = UserPrefs.getScore(context)
        click(form, R.id.IMGBTN_GIFT_BOX2)
        later(4000)
        assertTrue(UserPrefs.getScore(context) - score in 30..60)
        assertEquals(1, getCourse()!!.loadStickers().sumOf { it.count })
        click(form, R.id.BTN_COMPLETE)
        return shadowOf(form).nextStartedActivity
    }

    @Test
    fun mapOpensTheFirstLessonAndALockedOneNamesTheCurrentLesson() {
        UserPrefs.setScore(context, 42)
        val map = map()
        assertEquals("42", text(map, R.id.txtStars))
        assertEquals("Hello!\nLet's learn the first lesson, \"A\".", text(map, R.id.txtExplain))

        // Before any progress, the right button of row 0, lesson B, starts nothing and instead
        // shows a dialog naming the current lesson.
        assertNull(tapLesson(map, 0, R.id.btnRight))
        assertEquals("Your current lesson: 'A'", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle).text.toString())

        // Continue goes to the current lesson: letter A at level 1.
        click(map, R.id.btnContinue)
        later(2500)
        val lesson = shadowOf(map).nextStartedActivity
        assertEquals(ABCScenesForm::class.java.name, lesson.component!!.className)
        assertEquals("A", lesson.getStringExtra("character"))
        assertEquals(1, lesson.getIntExtra("level", 0))
    }

    @Test
    fun lessonARunsItsScenesInOrderToTheCompleteScreenAndOpensLessonB() {
        val map = map()
        val lesson = tapLesson(map, 0, R.id.btnLeft)!!
        val shown = ArrayList<Int>()
        val form = runLesson(lesson, shown)
        // the frog's finish saves the lessons a and b
        assertEquals(1, UserPrefs.getAbcCourse(context))
        click(form, R.id.BTN_CONTINUE5)
        // Flipper children are indexed by layout order, not by play order: review is child 5 and
        // the awards child 4.
        shown.add(form.findViewById<ViewFlipper>(R.id.MAIN_VIEW_FLIPPER).displayedChild)
        // review, scenes 1 to 4, frog, awards
        assertEquals(listOf(5, 0, 1, 2, 3, 7, 4), shown)

        val complete = openGift(form)
        assertEquals(CongratCompletionForm::class.java.name, complete.component!!.className)
        // The completion screen gets course type 0 and the letter as its title, and shows +60.
        assertEquals(0, complete.getIntExtra("course_type", -1))
        assertEquals("A", complete.getStringExtra("course_title"))
        val congrat = Robolectric.buildActivity(CongratCompletionForm::class.java, complete).setup().get()
        assertEquals("+60", text(congrat, R.id.txtPointAward))

        // With lesson A done, row 0's right button now opens B at level 2.
        val next = tapLesson(map(), 0, R.id.btnRight)!!
        assertEquals("B", next.getStringExtra("character"))
        assertEquals(2, next.getIntExtra("level", 0))
    }

    @Test
    fun laterLessonsSaveTheirProgressWhenTheListeningIsDone() {
        // Starting from saved progress 2, finishing the frog leaves the value unchanged, unlike
        // lesson A; only the listening scene, child 6, raises it.
        UserPrefs.setAbcCourse(context, 2)
        val lesson = tapLesson(map(), 1, R.id.btnRight)!!
        val form = runLesson(lesson, ArrayList())
        assertEquals(2, UserPrefs.getAbcCourse(context))
        click(form, R.id.BTN_CONTINUE5)
        assertEquals(6, form.findViewById<ViewFlipper>(R.id.MAIN_VIEW_FLIPPER).displayedChild)
        val letters = listOf(R.id.BTN_LISTENING_LETTER1, R.id.BTN_LISTENING_LETTER2,
            R.id.BTN_LISTENING_LETTER3, R.id.BTN_LISTENING_LETTER4)
        // the two letters before "c"; a wrong tap only marks the button, so tapping all finds the one heard
        repeat(2) {
            // Progress stays 2 until both rounds are answered, then becomes 3.
            assertEquals(2, UserPrefs.getAbcCourse(context))
            letters.forEach { click(form, it) }
            later(2500)
        }
        assertEquals(3, UserPrefs.getAbcCourse(context))
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.LAYOUT_LISTENING_RESULT).visibility)
    }

    @Test
    fun afterTheLastLessonTheMapSaysTheCourseIsComplete() {
        // Progress 28 names the 29th letter, Ö, since value n points at the letter with index n;
        // 29 runs past the last letter and hides Continue.
        UserPrefs.setAbcCourse(context, 28)
        assertEquals("You're doing well\nYour current lesson \"Ö\".", text(map(), R.id.txtExplain))
        UserPrefs.setAbcCourse(context, 29)
        val map = map()
        assertEquals("Amazing\nYou have completed all lessons", text(map, R.id.txtExplain))
        assertEquals(View.INVISIBLE, map.findViewById<View>(R.id.btnContinue).visibility)
    }

    @Test
    fun lettersGridShowsEachLetterWithItsWordAndATapPlaysItsSound() {
        val map = map()
        click(map, R.id.btnLetters)
        val intent = shadowOf(map).nextStartedActivity
        val form = Robolectric.buildActivity(CharactersForm::class.java, intent).setup().get()
        val grid = form.findViewById<GridView>(R.id.gridView)
        // One cell for each of the 29 letters; position 27 is Ä with the word äiti.
        assertEquals(29, grid.adapter.count)
        val cell = grid.adapter.getView(27, null, grid)
        assertEquals("Ää", cell.findViewById<TextView>(R.id.textLabel).text.toString())
        assertEquals("äiti", cell.findViewById<TextView>(R.id.textWord).text.toString())

        players.clear()
        // The tap must start exactly one player within 100 ms.
        grid.performItemClick(cell, 27, 27)
        later(100)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
    }
}
