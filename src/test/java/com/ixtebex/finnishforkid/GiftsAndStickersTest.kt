/*
 * Drives the gift, sticker album, lesson completion and remove-ads screens under Robolectric.
 * Before each test the bundled database is copied and opened afresh, with both sticker tables
 * created. Each test builds an activity with Robolectric.buildActivity, clicks its views, then
 * moves the main looper's clock on so animations and delayed steps run before the assertions.
 * Results are read back from the views, from UserPrefs and from the course database. One screen's
 * writes are checked through another: a gift opened on the gift screen is then counted in a newly
 * built album.
 */
package com.ixtebex.finnishforkid

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import app.topics.AppUtils
import app.topics.UserPrefs
import app.topics.getCourse
import com.android.billingclient.api.BillingClient
import com.ixtebex.finnishforkid.funnyui.CongratCompletionForm
import com.ixtebex.finnishforkid.funnyui.GetStickersForm
import com.ixtebex.finnishforkid.funnyui.RemoveAdsForm
import com.ixtebex.finnishforkid.funnyui.StickersForm
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class GiftsAndStickersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Gives every media source a 100 ms duration and no preparation delay, so the shadow media
        // player can prepare the sounds the screens play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // what the home screen does on first start: copy the database, open it, make the sticker tables
        copyAndOpenDatabase(context)
        // The home screen creates both sticker tables, so the test does too, because the gift and
        // album screens read and write sticker counts through them.
        getCourse()!!.createStickersTable()
        getCourse()!!.createStickersV2Table()
        AppUtils.setRemainder(0)
    }

    /**
     * Runs everything queued on the main looper for the given number of seconds of simulated time,
     * so animations and delayed steps finish without real waiting.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Collects the count of every sticker on the three album pages, in grid order, from the items
     * of each grid's ArrayAdapter; the tests use it to see how many stickers have been won and how
     * often.
     */
    private fun albumCounts(album: StickersForm): List<Int> =
        listOf(R.id.gridSet1, R.id.gridSet2,
            R.id.gridSet3).flatMap { id ->
            val adapter = album.findViewById<GridView>(id).adapter as ArrayAdapter<*>
            (0 until adapter.count).map {
                // Both item kinds carry a count; any other item fails the test rather than being
                // skipped.
                when (val item = adapter.getItem(it)) {
                    is StickersForm.StickerCountItem -> item.count
                    is StickersForm.StickerNameItem -> item.count
                    else -> error("unexpected item $item")
                }
            }
        }

    @Test
    fun giftOpensAndTheAlbumCountsItsSticker() {
        // Two gifts are in stock, so opening one must leave one.
        UserPrefs.setGifts(context, 2)
        val screen = Robolectric.buildActivity(GetStickersForm::class.java, Intent()).setup().get()
        val continueButton = screen.findViewById<View>(R.id.btnContinue)
        val stickers = listOf(R.id.awardSticker0, R.id.awardSticker1,
            R.id.awardSticker2).map { screen.findViewById<ImageView>(it) }

        screen.findViewById<View>(R.id.giftBox1).performClick()
        // Ten seconds of clock let the box-opening animation finish and the award stickers appear.
        idle(10)

        assertEquals(1, UserPrefs.getGifts(screen))
        assertEquals("1", screen.findViewById<TextView>(R.id.textGifts).text.toString())
        assertTrue(stickers.all { it.visibility == View.VISIBLE })
        // The middle sticker of the three is shown at full alpha, and the other two stay dimmed at
        // 0.4.
        assertEquals(listOf(0.4f, 1f, 0.4f), stickers.map { it.alpha })
        assertEquals(View.VISIBLE, continueButton.visibility)

        // Continue closes the boxes; the next round shows its sticker undimmed
        continueButton.performClick()
        assertTrue(stickers.all { it.visibility == View.INVISIBLE && it.alpha == 1f })
        assertEquals(View.INVISIBLE, continueButton.visibility)

        // A new album activity reads the counts from the database, so exactly one sticker with
        // count 1 proves the opened gift was stored.
        val album = Robolectric.buildActivity(StickersForm::class.java, Intent()).setup().get()
        assertEquals(listOf(1), albumCounts(album).filter { it > 0 })
    }

    @Test
    fun wonStickerOpensItsDetailWithItsText() {
        // Sticker 7 is won once; in gridSet1 it sits at position 6, because positions start at
        // zero.
        getCourse()!!.incrementStickerCount(7)
        val album = Robolectric.buildActivity(StickersForm::class.java, Intent()).setup().get()
        val grid = album.findViewById<GridView>(R.id.gridSet1)
        val detail = album.findViewById<View>(R.id.relDetail)
        val row = grid.adapter.getView(6, null, grid)
        assertEquals("1", row.findViewById<TextView>(R.id.textCount).text.toString())

        // Position 0 holds a sticker with no wins, and clicking it leaves the detail panel hidden.
        grid.performItemClick(null, 0, 0)
        assertEquals(View.INVISIBLE, detail.visibility)
        grid.performItemClick(null, 6, 6)
        assertEquals(View.VISIBLE, detail.visibility)
        // The detail text is the sticker's Finnish name, then its English name, each followed by a
        // newline.
        assertEquals("Tarra 7\nSticker 7\n",
            album.findViewById<TextView>(R.id.textInfo).text.toString())

        album.findViewById<View>(R.id.btnClose).performClick()
        assertEquals(View.INVISIBLE, detail.visibility)
        album.findViewById<View>(R.id.btnSet3).performClick()
        // The third set button flips the ViewFlipper to child index 2.
        assertEquals(2, album.findViewById<android.widget.ViewFlipper>(R.id.viewFlipper).displayedChild)
    }

    /**
     * Opens the completion screen with the given intent, checks the points it shows, taps Complete
     * and lets five seconds pass. By then the screen must be finishing and its point and gift
     * changes must be stored.
     */
    private fun completeLesson(intent: Intent, award: String): CongratCompletionForm {
        val screen = Robolectric.buildActivity(CongratCompletionForm::class.java, intent).setup().get()
        assertEquals(award, screen.findViewById<TextView>(R.id.txtPointAward).text.toString())
        assertEquals("Congratulations", screen.findViewById<TextView>(R.id.txtCongratTitle).text.toString())
        screen.findViewById<View>(R.id.btnComplete).performClick()
        idle(5)
        assertTrue(screen.isFinishing)
        return screen
    }

    /**
     * Points go into both the total and the daily score, and each full 120 points becomes one
     * gift. Here 100 + 60 = 160, which is one gift of 120 with 40 left, and the 40 is read back
     * through AppUtils.getPageIndex.
     */
    @Test
    fun lessonCompleteAddsItsPointsAndTurns120IntoAGiftKeepingTheRest() {
        UserPrefs.setGifts(context, 0)
        // the puzzle's intent, level 1: 100 points, not yet a gift
        completeLesson(Intent(context, CongratCompletionForm::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            .putExtra("course_type", 1).putExtra("course_title", "Eläimet").putExtra("level", 1), "+100")
        assertEquals(100, UserPrefs.getScore(context))
        assertEquals(100, UserPrefs.getDailyScore(context))
        assertEquals(0, UserPrefs.getGifts(context))

        // the ABC lesson's intent: 60 more points make 160, one gift and 40 kept
        completeLesson(Intent(context, CongratCompletionForm::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            .putExtra("course_type", 0).putExtra("course_title", "A"), "+60")
        assertEquals(160, UserPrefs.getScore(context))
        assertEquals(160, UserPrefs.getDailyScore(context))
        assertEquals(1, UserPrefs.getGifts(context))
        assertEquals(40, AppUtils.getPageIndex())
    }

    @Test
    fun removeAdsShowsTheProductAndUnpaidLeavesTheAdsOn() {
        val screen = Robolectric.buildActivity(RemoveAdsForm::class.java, Intent()).setup().get()
        // One second lets the billing product query answer and fill in the product title.
        idle(1)
        assertEquals("Remove ads", screen.findViewById<TextView>(R.id.txtProductTitle).text.toString())
        val buy = screen.findViewById<View>(R.id.relRemoveAds)
        assertEquals(View.VISIBLE, buy.visibility)

        // Tapping buy without completing a purchase must not switch ads off or show the purchased
        // panel.
        buy.performClick()
        idle(1)
        assertEquals(0, UserPrefs.getHideAds(context))
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.lnrPurchased).visibility)
    }

    @Test
    fun anOwnedPurchaseHidesTheAds() {
        // Registers an owned remove_ads purchase before the screen starts, so its purchase check
        // finds it and sets hide-ads to 1.
        BillingClient.addTestPurchase(context, "remove_ads")
        val screen = Robolectric.buildActivity(RemoveAdsForm::class.java, Intent()).setup().get()
        idle(1)
        assertEquals(1, UserPrefs.getHideAds(context))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.lnrPurchased).visibility)
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.relRemoveAds).visibility)
    }
}
