/*
 * Runs a counting quiz. Each round fills a flow layout with copies of one picture, and the child
 * taps digit buttons to type how many there are; the typed text is then compared with the count.
 * onCreate reads the level, sets the count range for it, binds the views and calls resetRound.
 * After each check the result overlay shows. The continue button slides the question bar out, and
 * when that animation ends resetRound builds the next round. Round state is shared across methods:
 * itemCount holds the correct answer, wordList is the item pool, and answerText holds the typed
 * digits.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import app.base.BaseActivity

import android.animation.Animator
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixtebex.finnishforkid.R.anim as AnimRes
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.AppUtils
import app.topics.WordItem
import app.topics.randomInt
import app.topics.getAdaptiveBannerSize
import app.topics.prepareAndStartPlayer
import app.topics.getSlideOutRight
import app.topics.getSlideOutLeft
import app.topics.getBounceInLeft
import app.topics.getBounceInRight
import app.topics.startBounceLoop
import app.topics.initDatabase

import com.bumptech.glide.Glide

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import com.bumptech.glide.request.RequestOptions

import java.util.Collections

import kotlin.math.sqrt

import org.apmem.tools.layouts.FlowLayout

/**
 * Handles the back, purchase, report, check, continue and clear-answer clicks through onClick.
 * Digit buttons get their own lambda listener in addNumberButton.
 */
class MathsCountingForm : BaseActivity(), View.OnClickListener {
    /**
     * Each sound (click, correct, wrong) creates a new MediaPlayer and stores it here, replacing
     * the one before.
     */
    private lateinit var player: MediaPlayer
    private var wordList: ArrayList<WordItem>? = null
    private var objectsLayout: FlowLayout? = null
    private var numberButtonsLayout: FlowLayout? = null
    private lateinit var btnClearAnswer: ImageButton
    private lateinit var star1: ImageView
    private lateinit var relOverlay: RelativeLayout
    private lateinit var correctText: TextView
    private lateinit var bonusText: TextView
    private var answerText: TextView? = null
    /**
     * Physical screen diagonal in inches, from getScreenDiagonal. Object and digit button sizes
     * switch at 4.7 inches.
     */
    private var screenDiagonal = 0.0
    private lateinit var txtScore: TextView
    private var questionText: TextView? = null
    /**
     * Read from the "level" intent extra. Only 1, 2 and 3 set a count range in onCreate and pick
     * words in pickRandomItem.
     */
    private var level: Int = 0
    private var adView: AdView? = null
    /**
     * The correct answer for the current round. resetRound sets it before adding pictures, and
     * checkAnswer compares the typed text with it.
     */
    private var itemCount = 20
    /**
     * Bounds passed to randomInt for itemCount. onCreate sets them per level: 1–10, 11–20 and
     * 1–19.
     */
    private var minNumber = 1
    private var maxNumber = 10

    /**
     * Sizes each picture by level, screen diagonal and item count so that many items still fit.
     * For example, level 2 on a 5.0 inch screen gives 62dp below 10 items and 56dp otherwise. On a
     * 4.5 inch screen it gives 55dp or 40dp. Level 3 always uses 56dp.
     */
    private fun addObjectImage(imageName: String?) {
        var objectSizeDp: Float
        if (this.level != 1) {
            if (this.level != 2) {
                objectSizeDp = if (this.level != 3) {
                    // A level outside 1–3 falls to a size of zero.
                    0.0f
                } else {
                    56.0f
                }
            } else if (this.screenDiagonal <= 4.7f) {
                objectSizeDp = if (this.itemCount < 10) 55.0f else 40.0f
            } else if (this.itemCount < 10) {
                objectSizeDp = 62.0f
            } else {
                objectSizeDp = 56.0f
            }
        } else {
            objectSizeDp = 56.0f
            if (this.screenDiagonal <= 4.7f) {
                objectSizeDp = if (this.itemCount < 10) 55.0f else 40.0f
            } else if (this.itemCount < 10) {
                objectSizeDp = 62.0f
            }
        }
        val btn = ImageButton(this)
        btn.setBackgroundColor(0)
        btn.setPadding(0, 0, 0, 0)
        btn.setScaleType(ImageView.ScaleType.FIT_CENTER)
        VocabUtils.loadImageButton(this, btn, imageName, 90, 90)
        // The dp size is converted once and used for both width and height, so each picture sits
        // in a square cell.
        val sizePx = AppUtils.dpToPx(objectSizeDp, this)
        val params = FlowLayout.LayoutParams(sizePx, sizePx)
        // Margins are raw pixels, not converted from dp, so the gaps look smaller on denser
        // screens.
        params.setMargins(10, 10, 0, 0)
        btn.setLayoutParams(params)
        this.objectsLayout!!.addView(btn)
    }

    /**
     * Builds one square digit button. Its side is the pixel height of 30sp text plus 26 px on
     * small screens (4.7 inches or less) or 50 px on larger ones.
     */
    private fun addNumberButton(number: String) {
        val extraSize = if (this.screenDiagonal <= 4.7f) 26 else 50
        val btn = Button(this)
        btn.setText(number.uppercase())
        btn.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        btn.setTextSize(2, 30.0f)
        btn.setTextColor(Color.rgb(52, 53, 54))
        btn.setPadding(0, 0, 0, 0)
        btn.setBackgroundResource(DrawableIds.OBJECT_BUTTON_BACKGROUND)
        val sizePx = AppUtils.spToPx(30.0f, this) + extraSize
        val params = FlowLayout.LayoutParams(sizePx, sizePx)
        params.setMargins(10, 10, 10, 10)
        btn.setLayoutParams(params)
        btn.setGravity(17)
        // The click appends this button's label to the answer, so pressing 1 then 4 types "14".
        btn.setOnClickListener { v -> onNumberButtonClick(v) }
        this.numberButtonsLayout!!.addView(btn)
    }

    private fun onNumberButtonClick(v: View) {
        appendAnswer((v as Button))
    }

    /**
     * Picks the topic for levels 1 and 2. Result 0, and any value outside 1–5, gives "Animals".
     */
    private fun pickRandomCategory(): String {
        when (randomInt(0, 5)) {
            1 -> return "Christmas"
            2 -> return "Shapes"
            3 -> return "Fruits"
            4 -> return "Food"
            5 -> return "Insects"
            else -> return "Animals"
        }
    }

    private fun pickRandomItem(category: String): WordItem? {
        // Levels 1 and 2 count items of a topic, level 3 counts animals read from a file
        if (this.level == 1 || this.level == 2) {
            this.wordList = AppUtils.getTopicWords(this, category)
        } else if (this.level == 3) {
            this.wordList = AppUtils.readItemsFromFile(this, "animals_for_counting.txt", "Animals")
        }
        // The whole pool is shuffled, so index 0 is a random item. Level 3 relies on this order to
        // take filler animals from index 1 onward. If the level is not 1–3 and no list was loaded
        // before, wordList is still null here and the !! throws.
        Collections.shuffle(this.wordList!!)
        return this.wordList!![0]
    }

    /**
     * Divides the pixel width and height by their dpi to get inches, then applies Pythagoras. For
     * example, 1080×1920 px at 440 dpi gives 2.45 and 4.36 inches, so the diagonal is about 5.0
     * inches.
     */
    private fun getScreenDiagonal(): Double {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        return sqrt(Math.pow(width.toDouble() / dm.xdpi, 2.0) + Math.pow(height.toDouble() / dm.ydpi, 2.0))
    }

    /**
     * Adds an adaptive banner to the banner container. The listener hides it if loading fails.
     */
    private fun loadAd() {
        try {
            val bannerContainer = findViewById<View>(ViewIds.LINEAR_AD_BANNER) as LinearLayout
            this.adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.setVisibility(View.VISIBLE)
                }

                public override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.setVisibility(View.GONE)
                }
            })
            // The banner is shown before any ad arrives and is hidden again by onAdFailedToLoad.
            adView!!.setVisibility(View.VISIBLE)
            bannerContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd; the ads library needs a size before a request is
            // made.
            adView!!.setAdSize(getAdaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) {
                adView!!.setVisibility(View.GONE)
            }
        } catch (e: Exception) {
            if (adView != null) {
                adView!!.setVisibility(View.GONE)
            }
        }
    }

    private fun initEmpty() {
    }

    /**
     * Plays a click sound, appends the pressed digit and reveals the clear button (visibility 0 is
     * VISIBLE). It also enables the check button, which stays disabled while the answer is empty.
     */
    private fun appendAnswer(btn: Button) {
        player = MediaPlayer.create(this, StringRes.SOUND_MENU_CLICK)
        prepareAndStartPlayer(player)
        answerText!!.setText(answerText!!.text.toString() + "" + btn.text.toString())
        btnClearAnswer.visibility = 0
        findViewById<View>(ViewIds.BUTTON_CHECK).isEnabled = true
    }

    /**
     * Runs after the continue button. It slides the question bar out to the right over 300ms, and
     * only when that animation ends does resetRound rebuild the content.
     */
    private fun shakeQuestion() {
        YoYo.with(getSlideOutRight()).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator())
            .delay(0).duration(300).repeat(0).withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    Handler().post {
                        findViewById<View>(ViewIds.ITEM_QUESTION_BAR).visibility = View.VISIBLE
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    Handler().post {
                        // Posting to a Handler runs the rebuild on the main thread after the
                        // animator callback returns, not inside it.
                        resetRound()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            }).playOn(findViewById<View>(ViewIds.ITEM_QUESTION_BAR))
    }

    /**
     * One-time setup of the result overlay: fonts, result and coin images, button backgrounds and
     * the star. It also starts a repeating bounce on the continue button and plays a tada on the
     * question bar.
     */
    private fun setupViews() {
        (findViewById<View>(ViewIds.TEXT_CORRECT) as TextView).setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        (findViewById<View>(ViewIds.TEXT_BONUS) as TextView).setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        (findViewById<View>(ViewIds.BUTTON_CONTINUE) as Button).setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        (findViewById<View>(ViewIds.TEXT_REPORT) as TextView).setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        findViewById<View>(ViewIds.IMG_RESULT).visibility = 0
        val purchaseLayout = findViewById<ImageView>(ViewIds.IMG_PURCHASE)
        VocabUtils.loadResizedImage(this, purchaseLayout, DrawableIds.COIN, 70, 70)
        VocabUtils.loadButtonBackground(this, findViewById<Button>(ViewIds.BUTTON_CONTINUE), DrawableIds.BUTTON_ROUNDED, 150, 75)
        VocabUtils.loadButtonBackground(this, findViewById<View>(ViewIds.TEXT_REPORT) as Button, DrawableIds.BUTTON_ROUNDED_RED, 150, 75)
        // Glide loads the star from the app's assets at 150×150. The EMPTY drawable is shown while
        // loading and on error.
        Glide.with(this).load(Uri.parse("file:///android_asset/images/star1.png")).apply(RequestOptions().placeholder(DrawableIds.EMPTY).error(DrawableIds.EMPTY).override(150, 150)).into(this.star1)
        startBounceLoop(findViewById<View>(ViewIds.BUTTON_CONTINUE))
        VocabUtils.playTadaAnimation(findViewById<View>(ViewIds.ITEM_QUESTION_BAR))
    }

    /**
     * Blinks the star only when it is visible (visibility 0).
     */
    private fun playStarAnimation() {
        if (this.star1.visibility == 0) {
            this.star1.startAnimation(AnimationUtils.loadAnimation(this, AnimRes.BLINK))
        }
    }

    /**
     * Starts a new round. It clears the answer, hides the clear button and overlay (visibility 4
     * is INVISIBLE) and disables check. Then it draws a new itemCount, lays out the pictures and
     * rebuilds the ten digit buttons.
     */
    private fun resetRound() {
        updateScore()
        answerText!!.setText("")
        questionText!!.setText("Count and write the number")
        btnClearAnswer.visibility = 4
        this.relOverlay.visibility = 4
        findViewById<View>(ViewIds.BUTTON_SELECT).visibility = 0
        findViewById<View>(ViewIds.BUTTON_CHECK).isEnabled = false
        this.itemCount = randomInt(this.minNumber, this.maxNumber)
        // Levels 1 and 2 pick a random topic. Any other level passes "Animals", which
        // pickRandomItem ignores for level 3 because it reads the file instead.
        val item = pickRandomItem(if (this.level != 1 && this.level != 2) "Animals" else pickRandomCategory())
        // Old pictures are removed before new ones are added. Otherwise pictures from earlier
        // rounds would pile up and the count shown would not match itemCount.
        this.objectsLayout!!.removeAllViews()
        if (this.level == 1 || this.level == 2) {
            for (i in 0 until this.itemCount) {
                addObjectImage(item!!.getImageName())
            }
        } else if (this.level == 3) {
            questionText!!.setText("Count the " + item!!.getMeaning() + " and write the number")
            // The counted animal is mixed with other animals up to 20 pictures
            val items = ArrayList<WordItem>()
            for (i in 0 until this.itemCount) {
                items.add(item.copy())
            }
            var index = 1
            // Fills the grid to 20 pictures with animals from the shuffled pool. For example,
            // itemCount 7 takes 13 fillers from indices 1–13. The pool needs at least 21 −
            // itemCount entries or the index runs past its end.
            for (i in 0 until 20 - this.itemCount) {
                items.add(wordList!![index])
                index++
            }
            // Shuffling mixes the counted animal among the fillers so the copies are not grouped
            // at the front.
            Collections.shuffle(items)
            for (it in items) {
                addObjectImage(it.getImageName())
            }
        }
        // Digit buttons 0–9 are rebuilt each round in ascending order.
        this.numberButtonsLayout!!.removeAllViews()
        for (i in 0..9) {
            addNumberButton(i.toString())
        }
    }

    /**
     * Shows the result overlay. A correct answer plays the star and sound, shows CORRECT with +2,
     * adds 2 points through UserPrefs and refreshes the score. A wrong answer shows LOSS with +0
     * and adds nothing. Any exception thrown inside ends the method without showing the rest.
     */
    private fun showResult(isCorrect: Boolean) {
        try {
            if (isCorrect) {
                playStarAnimation()
                player = MediaPlayer.create(this, StringRes.SOUND_CORRECT)
                prepareAndStartPlayer(player)
                VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.IMG_RESULT), DrawableIds.FEET, 120, 120)
                this.correctText.setTextColor(-16711936)
                this.correctText.setText("CORRECT")
                // The bonus text is hidden, changed and shown again in one pass, so the new value
                // appears in one update.
                this.bonusText.setVisibility(View.INVISIBLE)
                this.bonusText.setText("+2")
                this.bonusText.setVisibility(View.VISIBLE)
                UserPrefs.addPoints(this, 2)
                AppUtils.setRemainder(AppUtils.getPageIndex() + 2)
                topics.AppUtils.addAccumulatedBonus(this)
                updateScore()
            } else {
                player = MediaPlayer.create(this, StringRes.SOUND_WRONG)
                prepareAndStartPlayer(player)
                VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.IMG_RESULT), DrawableIds.ROBOT_NG, 120, 120)
                this.correctText.setTextColor(-65536)
                this.correctText.setText("LOSS")
                this.bonusText.setText("+0")
            }
            // The select area is hidden (4 is INVISIBLE) while the overlay is up. resetRound shows
            // it again.
            findViewById<View>(ViewIds.BUTTON_SELECT).visibility = 4
            val anim9 = YoYo.with(Techniques.FadeIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator())
                .delay(0).duration(500).repeat(0).withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        Handler().post {
                            this@MathsCountingForm.relOverlay.visibility = 0
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
            // The overlay fades in over 500ms, and onAnimationStart makes it visible as the fade
            // begins.
            anim9.playOn(this.relOverlay)
            try {
                findViewById<View>(ViewIds.ITEM_QUESTION_BAR).visibility = View.INVISIBLE
                val anim = YoYo.with(getBounceInLeft()).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator())
                    .delay(0).duration(700).repeat(0)
                anim.playOn(this.correctText)
                // The question bar was just hidden. After 500ms, shakeQuestionLater bounces it
                // back in from the right while correctText bounces in from the left.
                Handler().postDelayed({ shakeQuestionLater() }, 500)
            } catch (ex: Exception) {
            }
            findViewById<View>(ViewIds.IMAGE_BANNER_BACKGROUND).bringToFront()
        } catch (e: Exception) {
        }
    }

    /**
     * Bounces the question bar in over 500ms, setting it visible when the animation starts. It
     * does not start a new round; that happens only through continue and shakeQuestion.
     */
    private fun shakeQuestionLater() {
        YoYo.with(getBounceInRight()).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator())
            .delay(0).duration(500).repeat(0).withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    Handler().post {
                        findViewById<View>(ViewIds.ITEM_QUESTION_BAR).visibility = View.VISIBLE
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            }).playOn(findViewById<View>(ViewIds.ITEM_QUESTION_BAR))
    }

    private fun updateScore() {
        // Shows the stored score from UserPrefs. resetRound and showResult call this, so the label
        // follows points added by a correct answer.
        txtScore.text = UserPrefs.getScore(this).toString()
    }

    private fun checkAnswer() {
        // Compares digit strings, not numbers. With itemCount 14, "14" is correct, but "014" is
        // wrong because the leading zero stays in the text.
        if (answerText!!.text.toString().equals(itemCount.toString(), true)) {
            showResult(true)
        } else {
            showResult(false)
        }
    }

    /**
     * Clicks on BUTTON_IGNORED do nothing, and so do ids that match none of the branches below.
     */
    override fun onClick(view: View) {
        if (view.id != ViewIds.BUTTON_IGNORED) {
            if (view.id == ViewIds.BUTTON_CHECK) {
                checkAnswer()
                return
            } else if (view.id == ViewIds.IMAGE_CLEAR_ANSWER) {
                this.answerText!!.text = ""
                btnClearAnswer.visibility = 4
                findViewById<View>(ViewIds.BUTTON_CHECK).isEnabled = false
                return
            } else if (view.id == ViewIds.BUTTON_BACK || view.id == ViewIds.TEXT_REPORT || view.id == ViewIds.VIEW_PURCHASE) {
                finish()
                return
            } else if (view.id == ViewIds.BUTTON_CONTINUE) {
                try {
                    YoYo.with(getSlideOutLeft()).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator())
                        .delay(0).duration(300).repeat(0)
                        .playOn(this.correctText)
                    // The 300ms delay matches the slide-out length, so the question bar starts
                    // leaving only after correctText has slid away.
                    Handler().postDelayed({ shakeQuestion() }, 300)
                    return
                } catch (ex: Exception) {
                    return
                }
            }
        }
    }

    /**
     * Order matters here. The level and its count range must be set before resetRound draws
     * itemCount, and every view field must be bound before setupViews and resetRound use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.MATHS_COUNTING)
        val extras = intent.extras
        // A missing extras bundle throws here. A missing "level" key reads as 0, which sets no
        // range and leaves the defaults 1–10.
        level = extras!!.getInt("level")
        level?.let {
            when {
                it == 1 -> {
                    minNumber = 1
                    maxNumber = 10
                }
                it == 2 -> {
                    minNumber = 11
                    maxNumber = 20
                }
                it == 3 -> {
                    minNumber = 1
                    maxNumber = 19
                }
            }
        }
        initDatabase(this)
        val myTitle = findViewById<View>(ViewIds.TEXT_TITLE) as TextView
        questionText = findViewById<View>(ViewIds.TEXT_INSTRUCTION) as TextView
        myTitle.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        myTitle.setText("MATHS - COUNTING")
        screenDiagonal = getScreenDiagonal()
        txtScore = findViewById<View>(ViewIds.TEXT_SCORE) as TextView
        objectsLayout = findViewById<View>(ViewIds.LAYOUT_BUTTON_CHOICE) as FlowLayout
        numberButtonsLayout = findViewById<View>(ViewIds.LAYOUT_NUMBER_INPUT) as FlowLayout
        answerText = findViewById<View>(ViewIds.TEXT_ANSWER) as TextView
        btnClearAnswer = findViewById<ImageButton>(ViewIds.IMAGE_CLEAR_ANSWER)
        btnClearAnswer.setOnClickListener(this)
        // The clear button starts hidden (4 is INVISIBLE) and appears once a digit is typed.
        btnClearAnswer.visibility = 4
        VocabUtils.loadButtonImage(this, btnClearAnswer, DrawableIds.DELETE_BACK, 0, 0)
        star1 = findViewById<ImageView>(ViewIds.IMAGE_STAR)
        relOverlay = findViewById<RelativeLayout>(ViewIds.VIEW_OVERLAY)
        correctText = findViewById<TextView>(ViewIds.TEXT_CORRECT)
        bonusText = findViewById<TextView>(ViewIds.TEXT_BONUS)
        findViewById<View>(ViewIds.BUTTON_BACK).setOnClickListener(this)
        (findViewById<View>(ViewIds.VIEW_PURCHASE) as RelativeLayout).setOnClickListener(this)
        findViewById<View>(ViewIds.BUTTON_CHECK).setOnClickListener(this)
        findViewById<View>(ViewIds.BUTTON_CONTINUE).setOnClickListener(this)
        findViewById<View>(ViewIds.TEXT_REPORT).setOnClickListener(this)
        answerText!!.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        txtScore.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        setupViews()
        // The overlay stays hidden until showResult fades it in.
        relOverlay.visibility = 4
        updateScore()
        initEmpty()
        // Builds the first round. Later rounds come only from the continue button through
        // shakeQuestion.
        resetRound()
        // A stored hide-ads value of 0 means ads are shown.
        if (UserPrefs.getHideAds(this) == 0) {
            loadAd()
        }
    }
}
