/*
 * Runs a reward screen with three closed gift boxes: tapping one spends a stored gift, reveals a
 * random sticker in that box, then opens the other two boxes dimmed. onCreate binds the views and
 * calls setupAwardViews, which tags the boxes 0 to 2 and routes their taps to onClick. onClick
 * draws a reward type and calls revealPictureReward or revealReward with the tag as the box index.
 * Each reveal runs a chain of animations: pulse, then confetti, sound and the open box image, then
 * a zoom-in, then the other boxes and the Continue button. The rewardRevealing flag blocks further
 * taps until Continue calls resetGiftBoxes.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.topics.AppUtils
import app.topics.VocabUtils.loadButtonImage
import app.topics.VocabUtils.loadResizedImage
import app.topics.getCourse
import app.topics.initDatabase
import app.topics.padNumber
import app.topics.prepareAndStartPlayer
import app.topics.randomInt
import topics.AppUtils.launchConfettiLong
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import nl.dionsegijn.konfetti.KonfettiView

class GetStickersForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Hidden until a reveal finishes with gifts still stored; tapping it calls resetGiftBoxes for
     * another pick.
     */
    private lateinit var btnContinue: Button
    /**
     * Index 0 to 2 matches both the tag set on each box and the position of its sticker in
     * awardStickers, so one index addresses a box and its sticker.
     */
    private lateinit var awardGiftBoxes: ArrayList<ImageButton>
    private lateinit var awardStickers: ArrayList<ImageView>
    /**
     * Badge with the stored gift count; it is hidden, together with the imgGift icon, whenever the
     * count is 0.
     */
    private lateinit var textGifts: TextView
    private lateinit var customFont: Typeface
    /**
     * Replaced by a new MediaPlayer for each sound in the reveal chain, so it is only assigned
     * once a reveal has reached its first sound.
     */
    private lateinit var player: MediaPlayer
    /**
     * Set true at the start of either reveal and cleared only in resetGiftBoxes and
     * setupAwardViews, so after one box is tapped the other boxes ignore taps until Continue is
     * pressed.
     */
    private var rewardRevealing: Boolean = false
    // Number of the most recently picked picture sticker
    private var stickerIndex: Int = 0
    // Sticker names revealed for word rewards (type 2 and 3)
    private var sticker2Name: String = ""
    private var sticker3Name: String = ""

    /**
     * Returns the screen to the state setupAwardViews leaves it in, but without rebinding views or
     * listeners, and clears rewardRevealing so the boxes accept taps again.
     */
    private fun resetGiftBoxes() {
        rewardRevealing = false
        btnContinue.visibility = View.INVISIBLE
        for (sticker in awardStickers) {
            sticker.visibility = View.INVISIBLE
            sticker.alpha = 1f
        }
        // The closed images are restored here because a reveal swaps the opened boxes to open
        // images. The 0.4 alpha of the stickers not picked is reset above.
        loadButtonImage(this, awardGiftBoxes[0], DrawableIds.giftBoxClosed0, 170, 170)
        loadButtonImage(this, awardGiftBoxes[1], DrawableIds.giftBoxClosed1, 170, 170)
        loadButtonImage(this, awardGiftBoxes[2], DrawableIds.giftBoxClosed2, 170, 170)
        for (btn in awardGiftBoxes) {
            // Replays the drop-in bounce on every box, marking the start of a new round.
            YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0).playOn(btn)
        }
    }

    /**
     * Maps a box index to its open image; any index other than 0, 1 or 2 yields 0 instead of a
     * drawable id.
     */
    private fun getGiftBoxDrawable(boxIndex: Int): Int {
        return when (boxIndex) {
            0 -> DrawableIds.giftBoxOpen0
            1 -> DrawableIds.giftBoxOpen1
            2 -> DrawableIds.giftBoxOpen2
            else -> 0
        }
    }

    /**
     * Used for the two boxes not picked in a picture round; stores the number drawn from
     * randomInt(1, 36) and looks up the drawable named sticker_ plus padNumber of it plus _w.
     */
    private fun getWideStickerRes(): Int {
        stickerIndex = randomInt(1, 36)
        return AppUtils.getDrawableId(this, "sticker_${padNumber(stickerIndex)}_w")
    }

    /**
     * Draws 2 or 3 to choose the name source: getImageName over randomInt(1, 45) or getS3ImageKey
     * over randomInt(1, 18), each with _w appended. Any other draw returns an empty name. Unlike
     * the pick methods, it neither stores nor records the name.
     */
    private fun getRandomWordSticker(): String {
        val numWords = randomInt(2, 3)
        return when (numWords) {
            2 -> AppUtils.getImageName(randomInt(1, 45)) + "_w"
            3 -> AppUtils.getS3ImageKey(randomInt(1, 18)) + "_w"
            else -> ""
        }
    }

    /**
     * Same lookup as getWideStickerRes without the _w suffix; used for the sticker in the tapped
     * box.
     */
    private fun getStickerRes(): Int {
        stickerIndex = randomInt(1, 36)
        return AppUtils.getDrawableId(this, "sticker_${padNumber(stickerIndex)}")
    }

    /**
     * Stores the name so revealReward can record the same name it just loaded.
     */
    private fun pickSticker2Name(): String {
        sticker2Name = AppUtils.getImageName(randomInt(1, 45))
        return sticker2Name
    }

    private fun pickSticker3Name(): String {
        sticker3Name = AppUtils.getS3ImageKey(randomInt(1, 18))
        return sticker3Name
    }

    /**
     * Called once from onCreate after customFont and btnContinue are assigned, since both are used
     * here. The tags are what onClick turns back into a box index with v.tag.toString().toInt().
     */
    private fun setupAwardViews() {
        btnContinue.visibility = View.INVISIBLE

        rewardRevealing = false

        awardGiftBoxes = ArrayList()
        awardGiftBoxes.add(findViewById(ViewIds.giftBox0))
        awardGiftBoxes.add(findViewById(ViewIds.giftBox1))
        awardGiftBoxes.add(findViewById(ViewIds.giftBox2))
        // These tags must stay 0, 1 and 2, because they index awardGiftBoxes, awardStickers and
        // getGiftBoxDrawable.
        awardGiftBoxes[0].tag = 0
        awardGiftBoxes[1].tag = 1
        awardGiftBoxes[2].tag = 2

        awardStickers = ArrayList()
        awardStickers.add(findViewById(ViewIds.awardSticker0))
        awardStickers.add(findViewById(ViewIds.awardSticker1))
        awardStickers.add(findViewById(ViewIds.awardSticker2))

        val textAwards = findViewById<TextView>(ViewIds.textAwards)
        textAwards.setTypeface(customFont)

        for (btn in awardGiftBoxes) {
            btn.setOnClickListener(this)
        }

        for (sticker in awardStickers) {
            sticker.visibility = View.INVISIBLE
        }

        loadButtonImage(this, awardGiftBoxes[0], DrawableIds.giftBoxClosed0, 170, 170)
        loadButtonImage(this, awardGiftBoxes[1], DrawableIds.giftBoxClosed1, 170, 170)
        loadButtonImage(this, awardGiftBoxes[2], DrawableIds.giftBoxClosed2, 170, 170)

        for (btn in awardGiftBoxes) {
            YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0).playOn(btn)
        }
    }

    // type 1: picture reward
    private fun revealPictureReward(pos: Int) {
        // Ignores taps while any reveal is in progress or finished, which stops two boxes from
        // being spent in one round.
        if (rewardRevealing) return
        rewardRevealing = true

        // getStickerRes sets stickerIndex as a side effect, so the count below records the sticker
        // just loaded into this box.
        loadResizedImage(this, awardStickers[pos], getStickerRes(), 170, 170)

        // Record the sticker that was picked as a reward
        getCourse()?.incrementStickerCount(stickerIndex)

        // Spends one gift, clamped at zero: 2 becomes 1 and the badge stays; 1 becomes 0 and the
        // badge and icon hide; 0 stays 0.
        var gift = UserPrefs.getGifts(this)
        gift--
        if (gift < 0) gift = 0
        UserPrefs.setGifts(this, gift)
        textGifts.text = gift.toString()
        val badgeVisibility = if (gift > 0) View.VISIBLE else View.INVISIBLE
        textGifts.visibility = badgeVisibility
        findViewById<ImageView>(ViewIds.imgGift).visibility = badgeVisibility

        // Shakes the tapped box with 12 repeats of a 100 ms pulse; the rest of the reveal only
        // starts when this animation ends.
        YoYo.with(Techniques.Pulse).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(100).repeat(12)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    val konfettiView = findViewById<KonfettiView>(ViewIds.konfettiView)
                    launchConfettiLong(this@GetStickersForm, konfettiView, awardGiftBoxes[pos])

                    // Opening sound; the reward sound is played later on the same field once the
                    // sticker has zoomed in.
                    player = MediaPlayer.create(this@GetStickersForm, StringRes.giftOpenSound)
                    prepareAndStartPlayer(player)

                    // Swaps the tapped box to its open image at the same moment as the confetti.
                    loadButtonImage(this@GetStickersForm, awardGiftBoxes[pos], getGiftBoxDrawable(pos), 170, 170)
                    // The sticker becomes visible in onAnimationStart and again right after playOn
                    // below, so it shows even before the zoom begins.
                    YoYo.with(Techniques.ZoomInUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animator: Animator) {
                                player = MediaPlayer.create(this@GetStickersForm, StringRes.rewardSound)
                                prepareAndStartPlayer(player)

                                // Opens the other two boxes only after the picked sticker has
                                // finished zooming in.
                                showPictureRewards(pos)

                                // Continue appears only if gifts remain after this spend: with 3
                                // stored, the tap leaves 2 and Continue shows; with 1 stored, it
                                // leaves 0 and rewardRevealing stays true.
                                if (UserPrefs.getGifts(this@GetStickersForm) >= 1) {
                                    btnContinue.visibility = View.VISIBLE
                                }

                                // A Tada of 1000 ms with one repeat on the picked sticker, which
                                // stays at full alpha while the others dim.
                                YoYo.with(Techniques.Tada).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000).repeat(1).playOn(awardStickers[pos])
                            }

                            override fun onAnimationRepeat(animator: Animator) {
                            }

                            override fun onAnimationCancel(animator: Animator) {
                            }

                            override fun onAnimationStart(animator: Animator) {
                                awardStickers[pos].visibility = View.VISIBLE
                            }
                        }).playOn(awardStickers[pos])
                    awardStickers[pos].visibility = View.VISIBLE
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }
            }).playOn(awardGiftBoxes[pos])
    }

    // type 2 / 3: word reward
    private fun revealReward(pos: Int, rewardType: Int) {
        // Same sequence as revealPictureReward, except the sticker is loaded by name from the
        // assets and recorded with incrementStickerNameCount.
        if (rewardRevealing) return
        rewardRevealing = true

        // onClick only passes 2 or 3; any other type would skip loading and recording but still
        // spend a gift and run the animations.
        when (rewardType) {
            2 -> {
                loadSticker(awardStickers[pos], pickSticker2Name())
                // Record the sticker that was picked as a reward
                getCourse()?.incrementStickerNameCount(sticker2Name)
            }
            3 -> {
                loadSticker(awardStickers[pos], pickSticker3Name())
                // Record the sticker that was picked as a reward
                getCourse()?.incrementStickerNameCount(sticker3Name)
            }
        }

        var gift = UserPrefs.getGifts(this)
        gift--
        if (gift < 0) gift = 0
        UserPrefs.setGifts(this, gift)
        textGifts.text = gift.toString()
        val badgeVisibility = if (gift > 0) View.VISIBLE else View.INVISIBLE
        textGifts.visibility = badgeVisibility
        findViewById<ImageView>(ViewIds.imgGift).visibility = badgeVisibility

        // Same pulse, confetti and sound chain as the picture reward; only the final call differs,
        // to showWordRewards.
        YoYo.with(Techniques.Pulse).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(100).repeat(12)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    val konfettiView = findViewById<KonfettiView>(ViewIds.konfettiView)
                    launchConfettiLong(this@GetStickersForm, konfettiView, awardGiftBoxes[pos])

                    player = MediaPlayer.create(this@GetStickersForm, StringRes.giftOpenSound)
                    prepareAndStartPlayer(player)

                    loadButtonImage(this@GetStickersForm, awardGiftBoxes[pos], getGiftBoxDrawable(pos), 170, 170)
                    YoYo.with(Techniques.ZoomInUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animator: Animator) {
                                player = MediaPlayer.create(this@GetStickersForm, StringRes.rewardSound)
                                prepareAndStartPlayer(player)

                                showWordRewards(pos)

                                if (UserPrefs.getGifts(this@GetStickersForm) >= 1) {
                                    btnContinue.visibility = View.VISIBLE
                                }

                                YoYo.with(Techniques.Tada).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000).repeat(1).playOn(awardStickers[pos])
                            }

                            override fun onAnimationRepeat(animator: Animator) {
                            }

                            override fun onAnimationCancel(animator: Animator) {
                            }

                            override fun onAnimationStart(animator: Animator) {
                                awardStickers[pos].visibility = View.VISIBLE
                            }
                        }).playOn(awardStickers[pos])
                    awardStickers[pos].visibility = View.VISIBLE
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }
            }).playOn(awardGiftBoxes[pos])
    }

    // type 1: both remaining boxes get pictures
    private fun showPictureRewards(pickedIndex: Int) {
        // The two indexes not picked, for example picked 1 gives 0 and 2; an index outside 0 to 2
        // falls back to box 0 twice.
        val remaining = when (pickedIndex) {
            0 -> intArrayOf(1, 2)
            1 -> intArrayOf(0, 2)
            2 -> intArrayOf(0, 1)
            else -> intArrayOf(0, 0)
        }
        loadButtonImage(this, awardGiftBoxes[remaining[0]], getGiftBoxDrawable(remaining[0]), 170, 170)
        loadButtonImage(this, awardGiftBoxes[remaining[1]], getGiftBoxDrawable(remaining[1]), 170, 170)
        // Each call draws a new number and overwrites stickerIndex; these stickers are not counted
        // on the course.
        loadResizedImage(this, awardStickers[remaining[0]], getWideStickerRes(), 170, 170)
        loadResizedImage(this, awardStickers[remaining[1]], getWideStickerRes(), 170, 170)
        awardStickers[remaining[0]].visibility = View.VISIBLE
        awardStickers[remaining[1]].visibility = View.VISIBLE

        // Each unpicked sticker zooms in at full alpha and is dimmed to 0.4 when its zoom ends,
        // which sets it apart from the picked one; resetGiftBoxes restores alpha 1.
        YoYo.with(Techniques.ZoomInUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    awardStickers[remaining[0]].alpha = 0.4f
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            }).playOn(awardStickers[remaining[0]])

        YoYo.with(Techniques.ZoomInUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    awardStickers[remaining[1]].alpha = 0.4f
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            }).playOn(awardStickers[remaining[1]])
    }

    // type 2 / 3: both remaining boxes get random word stickers
    private fun showWordRewards(pickedIndex: Int) {
        // Same index selection as showPictureRewards.
        val remaining = when (pickedIndex) {
            0 -> intArrayOf(1, 2)
            1 -> intArrayOf(0, 2)
            2 -> intArrayOf(0, 1)
            else -> intArrayOf(0, 0)
        }

        loadButtonImage(this, awardGiftBoxes[remaining[0]], getGiftBoxDrawable(remaining[0]), 170, 170)
        loadButtonImage(this, awardGiftBoxes[remaining[1]], getGiftBoxDrawable(remaining[1]), 170, 170)
        // getRandomWordSticker is called once per box, so the two stickers are drawn independently
        // and may match.
        loadSticker(awardStickers[remaining[0]], getRandomWordSticker())
        loadSticker(awardStickers[remaining[1]], getRandomWordSticker())
        awardStickers[remaining[0]].visibility = View.VISIBLE
        awardStickers[remaining[1]].visibility = View.VISIBLE

        // Same zoom-then-dim pattern as in showPictureRewards.
        YoYo.with(Techniques.ZoomInUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    awardStickers[remaining[0]].alpha = 0.4f
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            }).playOn(awardStickers[remaining[0]])

        YoYo.with(Techniques.ZoomInUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    awardStickers[remaining[1]].alpha = 0.4f
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            }).playOn(awardStickers[remaining[1]])
    }

    /**
     * Builds an asset URI of the form images/stickers/<name>.png. Glide shows stickerPlaceholder
     * while loading and if the file fails to load, sized to 170 by 170. Exceptions thrown while
     * the request is being set up are swallowed, leaving the view unchanged.
     */
    private fun loadSticker(imageView: ImageView, stickerName: String) {
        try {
            Glide.with(this)
                .load("file:///android_asset/images/stickers/$stickerName.png")
                .apply(RequestOptions()
                    .placeholder(DrawableIds.stickerPlaceholder)
                    .error(DrawableIds.stickerPlaceholder)
                    .override(170, 170))
                .into(imageView)
        } catch (e: Exception) {
        }
    }

    /**
     * Despite its name, it writes the stored score from UserPrefs.getScore into textScore, not the
     * gift count.
     */
    private fun showGiftCount() {
        val textScore = findViewById<TextView>(ViewIds.textScore)
        textScore.setText(UserPrefs.getScore(this).toString())
    }

    /**
     * Handles taps on the back controls, the three boxes and Continue, which all use this activity
     * as their listener.
     */
    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.btnBack, ViewIds.layoutBack -> {
                finish()
            }
            ViewIds.giftBox0, ViewIds.giftBox1, ViewIds.giftBox2 -> {
                // A box tap draws from randomInt(1, 3): 2 and 3 give the two word reward types,
                // and any other value gives a picture reward.
                val rewardType = randomInt(1, 3)
                when (rewardType) {
                    2 -> revealReward(v.tag.toString().toInt(), 2)
                    3 -> revealReward(v.tag.toString().toInt(), 3)
                    else -> revealPictureReward(v.tag.toString().toInt())
                }
            }
            ViewIds.btnContinue -> {
                resetGiftBoxes()
            }
        }
    }

    /**
     * Order matters: the layout must be set before any findViewById, and btnContinue, textGifts
     * and customFont must be assigned before setupAwardViews and any reveal use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activityGetStickers)
        // Runs before any tap, since both reveals call getCourse to record the sticker.
        initDatabase(this)

        // The !! turns a failed font load into an exception here, rather than a null font later.
        customFont = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)!!

        // The safe cast yields null if the view is missing or is not a TextView, and then styling
        // is skipped.
        val textTitle = findViewById<View>(ViewIds.textTitle) as? TextView
        if (textTitle != null) {
            textTitle.setTypeface(customFont)
        }

        val btnBack = findViewById<ImageButton>(ViewIds.btnBack)
        btnBack.setOnClickListener(this)

        val btnBackLayout: RelativeLayout = findViewById(ViewIds.layoutBack)
        btnBackLayout.setOnClickListener(this)

        btnContinue = findViewById(ViewIds.btnContinue)
        btnContinue.setTypeface(customFont)
        btnContinue.setOnClickListener(this)

        textGifts = findViewById(ViewIds.textGifts)
        textGifts.setTypeface(customFont)
        // Sets the initial badge with the same rule the reveals apply after each spend: visible
        // only when the count is above 0.
        val gift = UserPrefs.getGifts(this)
        textGifts.text = gift.toString()
        val giftVisibility = if (gift > 0) View.VISIBLE else View.INVISIBLE
        textGifts.visibility = giftVisibility
        findViewById<ImageView>(ViewIds.imgGift).visibility = giftVisibility
        // Loads the gift icon at 100 by 100; its visibility was already set from the gift count
        // above.
        loadResizedImage(this, findViewById(ViewIds.imgGift), DrawableIds.giftIcon, 100, 100)

        setupAwardViews()

        showGiftCount()
    }

    /**
     * These lifecycle overrides only call super and add no behaviour of their own.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

}
