/*
 * Plays the counting and calculating games under Robolectric, always starting from the maths menu
 * so that each game gets the intent the menu builds. Frames are paused, so the looping animations
 * advance only when a test moves the clock with later. Answers are entered by tapping the digit
 * buttons of each game's number pad. Results are read from the screen's texts, from UserPrefs'
 * score and from AppUtils.getPageIndex. A correct count scores 2, a correct sum scores 3, and a
 * wrong answer scores nothing.
 */
package com.ixtebex.finnishforkid

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.topics.AppUtils
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.funnyui.MathsCalculatingForm
import com.ixtebex.finnishforkid.funnyui.MathsCountingForm
import com.ixtebex.finnishforkid.funnyui.MathsForm
import java.time.Duration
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MathsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun mediaInfoAndFrames() {
        // the bounce and tada loops restart forever: frames run only as a test moves the clock on
        ShadowChoreographer.setPaused(true)
        // Set to 0 before every test, so every test begins from the same AppUtils state.
        AppUtils.setRemainder(0)
        // Gives any sound a 100 ms duration and no preparation delay, so the shadow media player
        // can prepare the games' sounds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    }

    // taps the menu button and starts the game with the intent the menu built
    private fun <T : Activity> startFromMenu(buttonId: Int, game: Class<T>, level: Int): T {
        // A new menu is built each time. Robolectric only records the activity its button starts,
        // and shadowOf hands that intent back.
        val menu = Robolectric.buildActivity(MathsForm::class.java).setup().get()
        menu.findViewById<View>(buttonId).performClick()
        val intent: Intent = shadowOf(menu).nextStartedActivity
        assertEquals(game.name, intent.component!!.className)
        // A missing level extra reads as 0, which never matches the levels passed in.
        assertEquals(level, intent.getIntExtra("level", 0))
        return Robolectric.buildActivity(game, intent).setup().get()
    }

    /**
     * Enters a number digit by digit, tapping the pad button labelled with that digit: 12 taps "1"
     * and then "2". If no button has that label, first throws and the test fails.
     */
    private fun type(activity: Activity, padId: Int, answer: Int) {
        val pad = activity.findViewById<ViewGroup>(padId)
        for (digit in answer.toString()) {
            (0 until pad.childCount).map { pad.getChildAt(it) as Button }.first { it.text == digit.toString() }.performClick()
        }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The number of pictures shown is the child count of the layout that holds them.
     */
    private fun pictures(activity: Activity, id: Int) = activity.findViewById<ViewGroup>(id).childCount

    // the animations run frame by frame: the clock moves on in steps of one frame
    private fun later() = repeat(120) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * Plays one counting round at the given level to a correct answer and checks its 2-point
     * score. It then checks that Continue deals a new round: overlay hidden, answer cleared, and a
     * picture count again in the range.
     */
    private fun countAndCheck(buttonId: Int, level: Int, range: IntRange) {
        val game = startFromMenu(buttonId, MathsCountingForm::class.java, level)
        val count = pictures(game, R.id.LAYOUT_BUTTON_CHOICE)
        assertTrue(count in range)
        type(game, R.id.LAYOUT_NUMBER_INPUT, count)
        game.findViewById<View>(R.id.BUTTON_CHECK).performClick()
        assertEquals("CORRECT", text(game, R.id.TEXT_CORRECT))
        assertEquals("2", text(game, R.id.TEXT_SCORE))
        assertEquals(2, UserPrefs.getScore(context))
        // The correct round also moves AppUtils.getPageIndex to 2, equal to the points won.
        assertEquals(2, AppUtils.getPageIndex())
        // later moves the clock 120 × 16 ms = 1.92 s, so the correct-answer animation ends before
        // Continue is tapped.
        later()
        game.findViewById<View>(R.id.BUTTON_CONTINUE).performClick()
        later()
        assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.VIEW_OVERLAY).visibility)
        assertEquals("", text(game, R.id.TEXT_ANSWER))
        assertTrue(pictures(game, R.id.LAYOUT_BUTTON_CHOICE) in range)
    }

    @Test
    fun countingCountsOneToTenAtLevel1AndElevenToTwentyAtLevel2() {
        countAndCheck(R.id.countingLevel1Btn, 1, 1..10)
        // Level 2 is only dealt, not answered: its picture count must fall in 11..20.
        val level2 = startFromMenu(R.id.countingLevel2Btn, MathsCountingForm::class.java, 2)
        assertTrue(pictures(level2, R.id.LAYOUT_BUTTON_CHOICE) in 11..20)
    }

    @Test
    fun countingLevel3CountsOneKindOfTwentyAnimals() {
        val game = startFromMenu(R.id.countingLevel3Btn, MathsCountingForm::class.java, 3)
        assertEquals(20, pictures(game, R.id.LAYOUT_BUTTON_CHOICE))
        // Each line of the counting file holds a plural after "pl="; the instruction must name one
        // of those plurals.
        val plurals = context.assets.open("data/animals_for_counting.txt").bufferedReader().readLines()
            .map { it.substringAfter("pl=") }
        // Strips the fixed words around the kind from the instruction, leaving only the plural
        // name.
        val kind = text(game, R.id.TEXT_INSTRUCTION).removePrefix("Count the ").removeSuffix(" and write the number")
        assertTrue(kind in plurals)
        // the pictures carry no names a test can read: the count of that kind is the screen's own
        val count = MathsCountingForm::class.java.getDeclaredField("itemCount").apply { isAccessible = true }.getInt(game)
        // At least one of the 20 pictures is of another kind, so the wanted count is 1 to 19.
        assertTrue(count in 1..19)
        type(game, R.id.LAYOUT_NUMBER_INPUT, count)
        game.findViewById<View>(R.id.BUTTON_CHECK).performClick()
        assertEquals("CORRECT", text(game, R.id.TEXT_CORRECT))
    }

    /**
     * Works out the expected answer from the two picture groups and the operator shown: 3 and 2
     * pictures with "-" give 1.
     */
    private fun answerOf(game: Activity): Int {
        val first = pictures(game, R.id.firstNumberLayout)
        val second = pictures(game, R.id.secondNumberLayout)
        return if (text(game, R.id.operatorText) == "+") first + second else first - second
    }

    @Test
    fun calculatingAddsOrTakesAwayThePicturesAndSubtractionsComeFromTheFile() {
        val game = startFromMenu(R.id.calculatingLevel1Btn, MathsCalculatingForm::class.java, 1)
        // One more than the right answer is always wrong, so the result is LOSS with no bonus.
        type(game, R.id.numberPad, answerOf(game) + 1)
        game.findViewById<View>(R.id.btnCheck).performClick()
        assertEquals("LOSS", text(game, R.id.correctText))
        assertEquals("+0", text(game, R.id.bonusText))
        later()
        // Retry deals another sum: until one takes away
        var tries = 0
        // Retry deals a new sum each time. The loop stops at the first subtraction, or after at
        // most 101 taps, because tries is compared before it is increased.
        do {
            game.findViewById<View>(R.id.btnRetry).performClick()
            later()
        } while (text(game, R.id.operatorText) != "-" && tries++ < 100)
        assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.relOverlay).visibility)
        assertEquals("", text(game, R.id.answerText))
        val pairs = context.assets.open("data/maths_subtracts.txt").bufferedReader().readLines().filter { !it.contains("//") }
        // A subtraction that is shown must be one of the file's pairs, written as "first-second";
        // lines containing "//" are left out of that list.
        assertTrue("${pictures(game, R.id.firstNumberLayout)}-${pictures(game, R.id.secondNumberLayout)}" in pairs)
        type(game, R.id.numberPad, answerOf(game))
        game.findViewById<View>(R.id.btnCheck).performClick()
        assertEquals("CORRECT", text(game, R.id.correctText))
        // A correct sum gives a bonus of 3, and the wrong answer before it scored nothing, so the
        // total is 3.
        assertEquals("+3", text(game, R.id.bonusText))
        assertEquals(3, UserPrefs.getScore(context))
    }

    @Test
    fun wrongCountShowsLossAndScoresNothing() {
        val game = startFromMenu(R.id.countingLevel1Btn, MathsCountingForm::class.java, 1)
        type(game, R.id.LAYOUT_NUMBER_INPUT, pictures(game, R.id.LAYOUT_BUTTON_CHOICE) + 1)
        game.findViewById<View>(R.id.BUTTON_CHECK).performClick()
        assertEquals("LOSS", text(game, R.id.TEXT_CORRECT))
        assertEquals("+0", text(game, R.id.TEXT_BONUS))
        assertEquals(0, UserPrefs.getScore(context))
        // A wrong count also leaves AppUtils.getPageIndex at 0.
        assertEquals(0, AppUtils.getPageIndex())
    }

    @Test
    fun clearErasesTheAnswer() {
        val game = startFromMenu(R.id.countingLevel1Btn, MathsCountingForm::class.java, 1)
        // 12 is above the level-1 range, yet it is accepted as typed, and a typed answer enables
        // Check.
        type(game, R.id.LAYOUT_NUMBER_INPUT, 12)
        assertEquals("12", text(game, R.id.TEXT_ANSWER))
        assertTrue(game.findViewById<View>(R.id.BUTTON_CHECK).isEnabled)
        game.findViewById<View>(R.id.IMAGE_CLEAR_ANSWER).performClick()
        assertEquals("", text(game, R.id.TEXT_ANSWER))
        // After Clear, Check is disabled and the clear icon is hidden.
        assertFalse(game.findViewById<View>(R.id.BUTTON_CHECK).isEnabled)
        assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.IMAGE_CLEAR_ANSWER).visibility)
    }
}
