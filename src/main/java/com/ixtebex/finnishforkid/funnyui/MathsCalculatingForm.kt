/*
 * Runs a one-screen arithmetic quiz. Each round is either an addition of two random numbers or a
 * subtraction pair read from an asset file. On level 1 each operand is drawn as a row of one
 * repeated topic image, and a ten-key pad lets the player type the answer. Digit keys append to
 * answerText, btnCheck compares that text with expectedAnswer, and showResult animates an overlay
 * with the verdict and awards points on success. onCreate must bind every view before setupViews
 * and nextQuestion run, because both dereference the lateinit and nullable view fields. Retry
 * slides the overlay away and starts a new round; Next and Back close the activity.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.anim as AnimRes
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import com.ixtebex.finnishforkid.R.raw as RawRes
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

import org.apmem.tools.layouts.FlowLayout

import kotlin.math.pow
import kotlin.math.sqrt

class MathsCalculatingForm : BaseActivity(), View.OnClickListener {
    private var numberPad: FlowLayout? = null
    /**
     * Set once from the launching intent in onCreate; it decides whether nextQuestion draws
     * picture rows and how big those pictures are.
     */
    private var level: Int = 0
    /**
     * firstNumber, secondNumber, operation and expectedAnswer are rewritten together by
     * nextQuestion, and checkAnswer later reads expectedAnswer from the same round.
     */
    private var firstNumber: Int = 0
    private var secondNumber: Int = 0
    /**
     * 0 means addition and 1 means subtraction; nextQuestion derives both the operator symbol and
     * expectedAnswer from this value.
     */
    private var operation: Int = 0

    /**
     * Builds one square digit key. Its side is a raw pixel base of 50 (26 on screens of 4.7 inches
     * or less) plus spToPx(30f). If spToPx returns 90, a large screen gets 140 px keys and a small
     * one 116 px. This depends on screenInches having been measured in onCreate before the first
     * nextQuestion.
     */
    private fun addNumberButton(text: String) {
        var buttonSize: Int = 50
        if (screenInches <= 4.7f) {
            buttonSize = 26
        }
        val tv_button = Button(this)
        tv_button.setText(text.uppercase())
        tv_button.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        tv_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
        tv_button.setTextColor(Color.rgb(52, 53, 54))
        tv_button.setPadding(0, 0, 0, 0)
        tv_button.setBackgroundResource(DrawableIds.numberButtonBackground)
        buttonSize += AppUtils.spToPx(30f, this).toInt()
        var FLP = FlowLayout.LayoutParams(buttonSize, buttonSize)
        FLP.setMargins(10, 10, 10, 10)
        tv_button.setLayoutParams(FLP)
        tv_button.setGravity(Gravity.CENTER)
        // Digit keys bypass onClick and go straight to appendDigit, passing the pressed button so
        // its label can be read.
        tv_button.setOnClickListener { v: View -> appendDigit(v as Button) }
        numberPad!!.addView(tv_button)


    }

    /**
     * Chooses one of six topic names for the picture rows; if randomInt returns a value outside 0
     * to 5, the initial "Animals" is kept.
     */
    private fun pickCategory(): String {
        val choice: Int = randomInt(0, 5)
        var category = "Animals"
        when (choice) {
            0 -> category = "Animals"
            1 -> category = "Christmas"
            2 -> category = "Shapes"
            3 -> category = "Fruits"
            4 -> category = "Food"
            5 -> category = "Insects"
        }
        return category
    }

    private var firstNumberLayout: FlowLayout? = null
    private var secondNumberLayout: FlowLayout? = null
    private lateinit var btnClearAnswer:ImageButton

    /**
     * The initial 20 only lasts until the first nextQuestion, which onCreate calls before any
     * answer can be checked.
     */
    private var expectedAnswer: Int = 20
    /**
     * Replaces the shared wordList on every call, shuffles it and returns its first entry, so each
     * round gets a random word from the topic; an empty list makes the index lookup throw.
     */
    private fun loadWords(src: String): WordItem? {
        wordList = AppUtils.getTopicWords(this, src)
        wordList!!.shuffle()
        return wordList!![0]
    }

    private var screenInches = 0.0
    /**
     * Measures the physical diagonal with Pythagoras on pixel size over dpi. For example, 1080 x
     * 1920 px at 440 dpi on both axes gives 2.45 and 4.36 inches, so sqrt(6.03 + 19.04) is about
     * 5.0 inches, which is above the 4.7 inch small-screen threshold.
     */
    private fun measureScreenInches(): Double {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Get screen dimensions in pixels
        val widthPixels = displayMetrics.widthPixels
        val heightPixels = displayMetrics.heightPixels

        // Get screen dimensions in inches
        val widthInches = widthPixels.toDouble() / displayMetrics.xdpi
        val heightInches = heightPixels.toDouble() / displayMetrics.ydpi

        // Calculate diagonal size in inches
        return sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))
    }

    private lateinit var txtScore: TextView

    /**
     * Adds one picture for a single counted item to an operand row. Level 1 uses 56 dp squares, or
     * 40 dp on small screens. Any other level leaves the size at 0, but nextQuestion only calls
     * this on level 1.
     */
    private fun addImageButton(src: String, flowLayout: FlowLayout) {
        var buttonSize = 0f
        if (level == 1) buttonSize = 56f
        if (level == 1 && screenInches <= 4.7f) buttonSize = 40f

        val mButton = ImageButton(this)
        mButton.setBackgroundColor(Color.TRANSPARENT)
        mButton.setPadding(0, 0, 0, 0)
        mButton.scaleType = ImageView.ScaleType.FIT_CENTER
        // The image is requested at 90 x 90 and then scaled with FIT_CENTER into the dp-sized
        // square set below.
        VocabUtils.loadImageButton(this, mButton, src, 90, 90)
        val btnn = AppUtils.dpToPx(buttonSize, this).toInt()
        val FLP = FlowLayout.LayoutParams(btnn, btnn)
        FLP.setMargins(10, 10, 0, 0)
        mButton.layoutParams = FLP
        flowLayout.addView(mButton)
    }

    private var adView: AdView? = null
    private lateinit var player: MediaPlayer
    /**
     * Adds a banner to adContainer, shows it once it loads and hides it if loading fails.
     * NoClassDefFoundError is an Error rather than an Exception, so it needs its own catch to keep
     * a missing ads library from crashing the screen.
     */
    private fun loadAd() {
        try {
            val adContainer = findViewById<View>(ViewIds.adContainer) as LinearLayout
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"

            // Set AdListener to handle ad loading
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Ad loaded successfully
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Ad failed to load
                    adView!!.visibility = View.GONE
                }
            }

            // Visible from the start; the listener hides it again through onAdFailedToLoad.
            adView!!.visibility = View.VISIBLE

            // Add the AdView to the container
            adContainer.addView(adView)

            // Load the ad
            val adRequest = AdRequest.Builder().build()
            val adSize = getAdaptiveBannerSize(this)
            // The banner size is set before loadAd, as the Mobile Ads SDK requires for an AdView.
            adView!!.adSize = adSize
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (e: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    private var wordList: ArrayList<WordItem>? = null
    private var answerText: TextView? = null

    private fun placeholder() {
    }

    /**
     * Plays a click and appends the pressed key's label to the typed answer, with no length limit.
     * It then reveals the clear button and enables btnCheck, which nextQuestion and the clear
     * action disable whenever the answer is empty.
     */
    private fun appendDigit(k: Button) {
        player = MediaPlayer.create(this, RawRes.clickSound)
        prepareAndStartPlayer(player)

        var t = answerText!!.text.toString() + k.text.toString()
        answerText!!.text = t;
        btnClearAnswer.visibility = View.VISIBLE
        findViewById<View>(ViewIds.btnCheck).isEnabled = true


    }

    private var instructionText: TextView? = null
    private var operatorText: TextView? = null
    private lateinit var star1: ImageView
    /**
     * Parses the subtraction asset into pairs. Each kept line must read "first-second", for
     * example "9-4", which becomes SubtractionPair(9, 4) and later an expected answer of 5. Empty
     * lines and any line containing "//" are skipped. The file is reopened on every subtraction
     * round.
     */
    private fun readSubtractionPairs(): ArrayList<SubtractionPair> {
        // Initialize the list to store SubtractionPair objects
        val list = ArrayList<SubtractionPair>()

        // Read the entire file content
        assets.open("data/maths_subtracts.txt")
            .bufferedReader(Charsets.UTF_8)
            .use { bufferedReader ->
                bufferedReader.readLines().forEach { line ->
                    // Strip whitespace and ignore empty lines or lines with comments
                    if (line.isNotEmpty() && !line.trim().contains("//")) {
                        val parts =
                            line.trim().split("-") // Split the line by the dash delimiter
                        val first =
                            parts[0].trim().toInt() // Parse the first number
                        val second =
                            parts[1].trim().toInt() // Parse the second number
                        list.add(
                            SubtractionPair(
                                first,
                                second
                            )
                        ) // Add to the list
                    }
                }
            }

        return list
    }

    /**
     * Immutable holder for one minuend and subtrahend pair read from the asset file.
     */
    class SubtractionPair(val first: Int, val second: Int)

    /**
     * Prepares the result overlay once. It sets fonts on the overlay texts and buttons, loads the
     * result, retry and next images, loads the star, and starts the looping retry bounce and the
     * tada animation. star1 must already be bound, which onCreate does before calling this.
     */
    private fun setupViews() {

        val correctText =
            findViewById<View>(ViewIds.correctText) as TextView
        correctText.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        val bonusText =
            findViewById<View>(ViewIds.bonusText) as TextView
        bonusText.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        val btnRetry =
            findViewById<View>(ViewIds.btnRetry) as Button
        btnRetry.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        val btnNext =
            findViewById<View>(ViewIds.btnNext) as TextView
        btnNext.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        findViewById<View>(ViewIds.imgResult).visibility = View.VISIBLE
        VocabUtils.loadResizedImage(
            this, findViewById<ImageView>(ViewIds.imgIcon),
            DrawableIds.resultIcon, 70, 70
        )
        VocabUtils.loadButtonBackground(
            this, findViewById<Button>(ViewIds.btnRetry),
            DrawableIds.retryButtonBackground, 150, 75
        )
        VocabUtils.loadButtonBackground(
            this, findViewById<Button>(ViewIds.btnNext),
            DrawableIds.nextButtonBackground, 150, 75
        )



        var requestOptions = RequestOptions()
        requestOptions = requestOptions.placeholder(DrawableIds.starPlaceholder)
        requestOptions = requestOptions.error(DrawableIds.starPlaceholder)
        val url = "file:///android_asset/images/star1.png"
        requestOptions = requestOptions.override(150, 150)
        val myImageUri = Uri.parse(url)
        Glide.with(this)
            .load(myImageUri)
            .apply(requestOptions)
            .into(star1)

        startBounceLoop(findViewById<View>(ViewIds.btnRetry))
        VocabUtils.playTadaAnimation(findViewById<View>(ViewIds.animatedPanel))

    }

    /**
     * The expand animation runs only when the star is visible, so a hidden star is never animated.
     */
    private fun playStarAnimation() {
        if (star1.visibility == View.VISIBLE) {

            val expand = AnimationUtils.loadAnimation(this, AnimRes.starExpand)
            star1.startAnimation(expand)
        }
    }

    private lateinit var relOverlay: RelativeLayout
    private lateinit var bonusText: TextView
    private lateinit var correctText: TextView

    /**
     * Starts a round. It clears the typed answer, hides the overlay, shows the question panel,
     * disables checking, picks the operation and operands, and rebuilds the picture rows and the
     * digit pad. For example, an addition with 3 and 4 sets expectedAnswer to 7 and, on level 1,
     * draws 3 and then 4 copies of the same word's image.
     */
    private fun nextQuestion() {

        // Refreshes the score at the start of every round, including rounds started by Retry after
        // showResult changed the saved points.
        updateScore()
        answerText!!.text = ""
        instructionText!!.text = "Calculate and write the number"
        btnClearAnswer.visibility = View.INVISIBLE
        relOverlay.visibility = View.INVISIBLE
        findViewById<View>(ViewIds.questionPanel).visibility = View.VISIBLE
        findViewById<View>(ViewIds.btnCheck).isEnabled = false
        operation = randomInt(0, 1)

        if (operation == 0) {
            firstNumber = randomInt(1, 10)
            secondNumber = randomInt(1, 10)
            expectedAnswer = firstNumber + secondNumber

        } else if (operation == 1) {
            // A subtraction re-reads the whole asset and shuffles it, then takes the first pair.
            // The result depends entirely on the file's pairs, so an empty file makes the index
            // lookup throw.
            var sublist = readSubtractionPairs()
            sublist.shuffle()
            firstNumber = sublist[0].first
            secondNumber = sublist[0].second
            expectedAnswer = firstNumber - secondNumber
        }
        // The topic word is chosen after the numbers, and its single image is repeated for every
        // item in both rows.
        val category = pickCategory();
        val item = loadWords(category)
        val word = if (operation == 0) "+" else "-"
        operatorText!!.text = word
        firstNumberLayout!!.removeAllViews()
        secondNumberLayout!!.removeAllViews()
        // Only level 1 draws pictures; on other levels both operand rows stay empty after
        // removeAllViews.
        if (level == 1) {
            for (index in 0 until firstNumber) {
                val imageName = item!!.imageName
                addImageButton(imageName, firstNumberLayout!!)

            }
            for (index in 0 until secondNumber) {

                val imageName = item!!.imageName
                addImageButton(imageName, secondNumberLayout!!)
            }
        }
        // Clearing first stops keys piling up across rounds; the pad is rebuilt as ten keys
        // labelled 0 to 9 in order.
        numberPad!!.removeAllViews()
        for (number in 0..9) {
            addNumberButton(number.toString())


        }
    }

    /**
     * Shows the verdict overlay. A correct answer plays the star and a sound, shows the correct
     * image and green "CORRECT", adds 3 points and refreshes the score. A wrong answer plays a
     * sound and shows the wrong image, red "LOSS" and "+0". Both paths then hide the question
     * panel and animate the overlay in. Any exception is swallowed, leaving the screen as it was
     * when the exception occurred.
     */
    private fun showResult(state: Boolean) {
        try {
            if (state) {
                playStarAnimation()
                player = MediaPlayer.create(this, RawRes.correctSound)
                prepareAndStartPlayer(player)
                val image = findViewById<ImageView>(ViewIds.imgResult)
                VocabUtils.loadResizedImage(
                    this, image, DrawableIds.correctImage, 120, 120
                )
                correctText.setTextColor(Color.GREEN)
                correctText.text = "CORRECT"
                bonusText.visibility = View.INVISIBLE
                bonusText.text = "+3"
                bonusText.visibility = View.VISIBLE
                // The 3 points are persisted through UserPrefs, so the score shown by updateScore
                // outlives this screen.
                UserPrefs.addPoints(this, 3)
                AppUtils.setRemainder(AppUtils.getPageIndex() + 3)
                topics.AppUtils.addAccumulatedBonus(this)
                // Only the correct branch refreshes txtScore here, because the wrong branch adds
                // no points.
                updateScore()
            } else {
                player = MediaPlayer.create(this, RawRes.wrongSound)
                prepareAndStartPlayer(player)
                val image = findViewById<ImageView>(ViewIds.imgResult)
                VocabUtils.loadResizedImage(
                    this, image, DrawableIds.wrongImage, 120, 120
                )
                correctText.setTextColor(Color.RED)
                correctText.text = "LOSS"
                bonusText.text = "+0"
            }
            findViewById<View>(ViewIds.questionPanel).visibility = View.INVISIBLE
            // Fades relOverlay in over 500 ms; its listener makes the overlay visible as the fade
            // starts.
            YoYo.with(Techniques.FadeIn)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
                    AccelerateDecelerateInterpolator()
                )
                .delay(0).duration(500).repeat(0).withListener(
                    object : AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            // animation started
                            Handler().post {
                                relOverlay.visibility = View.VISIBLE
                            }
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // animation ended
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            // animation cancelled
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                            // animation repeated
                        }
                    }
                ).playOn(relOverlay)
            try {
                // The panel is hidden first so that it cannot be seen before its delayed bounce-in
                // makes it visible.
                findViewById<View>(ViewIds.animatedPanel).visibility = View.INVISIBLE
                YoYo.with(getBounceInLeft())
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
                        AccelerateDecelerateInterpolator()
                    )
                    .delay(0).duration(700).repeat(0).playOn(correctText)
                // The panel bounces in from the right 500 ms after correctText starts bouncing in
                // from the left, so the two entrances are staggered.
                Handler().postDelayed(
                    Runnable {
                        YoYo.with(getBounceInRight())
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
                                AccelerateDecelerateInterpolator()
                            )
                            .delay(0).duration(500).repeat(0).withListener(
                                object : AnimatorListener {
                                    override fun onAnimationStart(a: Animator) {
                                        // animation started
                                        Handler().post {
                                            findViewById<View>(
                                                ViewIds.animatedPanel
                                            ).visibility = View.VISIBLE
                                        }
                                    }

                                    override fun onAnimationEnd(a: Animator) {
                                        // animation ended
                                    }

                                    override fun onAnimationCancel(a: Animator) {
                                        // animation cancelled
                                    }

                                    override fun onAnimationRepeat(a: Animator) {
                                        // animation repeated
                                    }
                                }
                            ).playOn(findViewById<View>(ViewIds.animatedPanel))
                    }, 500
                )
            } catch (ex: Exception) {
            }
            // Raised last so that frontLayer stays drawn above its siblings after the overlay is
            // shown.
            findViewById<View>(ViewIds.frontLayer).bringToFront()
        } catch (ex: Exception) {

        }
    }

    /**
     * Shows the persisted score from UserPrefs rather than a value kept in this class.
     */
    private fun updateScore() {
        txtScore.text = UserPrefs.getScore(this).toString()
    }

    /**
     * Compares the typed text with the expected number as strings. Typing "07" when 7 is expected
     * counts as wrong, and a negative answer cannot be entered because the pad has no minus key.
     */
    private fun checkAnswer() {
        val result = answerText!!.text.toString()
        if (result.equals(expectedAnswer.toString(), ignoreCase = true)) {
            showResult(true)

        } else {
            showResult(false)

        }

    }

    /**
     * Handles the fixed buttons registered in onCreate; digit keys have their own listener and
     * never arrive here.
     */
    override fun onClick(view: View) {

        when (view.id) {
            ViewIds.ignoredButton -> {
            }

            // Clearing returns to the empty-answer state: the clear button is hidden again and
            // checking is disabled until the next digit.
            ViewIds.btnClearAnswer -> {
                answerText!!.text = ""
                btnClearAnswer.visibility = View.INVISIBLE
                findViewById<View>(ViewIds.btnCheck).isEnabled =
                    false
            }

            ViewIds.btnBack, ViewIds.backLayout -> finish()
            ViewIds.btnCheck -> checkAnswer()


            // Slides correctText out to the left for 300 ms, then after 300 ms slides
            // animatedPanel out to the right. When that slide ends, a fresh question is posted, so
            // Retry always brings a new problem rather than repeating the old one.
            ViewIds.btnRetry -> {
                try {
                    YoYo
                        .with(getSlideOutLeft())
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(
                            AccelerateDecelerateInterpolator()
                        )
                        .delay(0)
                        .duration(300)
                        .repeat(0)
                        .playOn(correctText)
                    Handler().postDelayed(
                        {
                            YoYo
                                .with(getSlideOutRight())
                                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                .interpolate(
                                    AccelerateDecelerateInterpolator()
                                )
                                .delay(0)
                                .duration(300)
                                .repeat(0).withListener(
                                    object : AnimatorListener {
                                        override fun onAnimationStart(a: Animator) {
                                            // animation started
                                            Handler().post {
                                                findViewById<View>(
                                                    ViewIds.animatedPanel
                                                ).visibility =
                                                    View.VISIBLE
                                            }
                                        }

                                        // The new round starts only after the slide-out ends, so
                                        // the overlay is not hidden mid-animation.
                                        override fun onAnimationEnd(a: Animator) {
                                            // animation ended
                                            Handler().post {
                                                nextQuestion()
                                            }
                                        }

                                        override fun onAnimationCancel(a: Animator) {
                                            // animation cancelled
                                        }

                                        override fun onAnimationRepeat(a: Animator) {
                                            // animation repeated
                                        }
                                    }
                                ).playOn(findViewById<View>(ViewIds.animatedPanel))


                        },
                        300
                    )
                } catch (ex: Exception) {
                }
            }

            // Next and Back both end the activity, returning to whatever screen launched it.
            ViewIds.btnNext -> finish()
        }


    }

    /**
     * The order of steps matters here. The level is read from the intent; with no extras the !!
     * throws, and a missing key gives 0. screenInches is measured before any keys or pictures are
     * sized. All views are bound before setupViews and nextQuestion use them. The banner is
     * requested only when the hide-ads preference is 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.mathsCalculating)
        level = intent.extras!!.getInt("level")

        initDatabase(this)
        val main_lesson_title =
            findViewById<View>(ViewIds.mainLessonTitle) as TextView
        instructionText =
            findViewById<View>(ViewIds.instructionText) as TextView
        main_lesson_title.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        main_lesson_title.text = "MATHS - CALCULATING"
        screenInches = measureScreenInches()
        txtScore = findViewById<View>(ViewIds.txtScore) as TextView


        operatorText =
            findViewById<View>(ViewIds.operatorText) as TextView
        numberPad =
            findViewById<View>(ViewIds.numberPad) as FlowLayout
        firstNumberLayout =
            findViewById<View>(ViewIds.firstNumberLayout) as FlowLayout
        secondNumberLayout =
            findViewById<View>(ViewIds.secondNumberLayout) as FlowLayout
        answerText = findViewById<View>(ViewIds.answerText) as TextView
        btnClearAnswer = findViewById<ImageButton>(ViewIds.btnClearAnswer)
        btnClearAnswer.setOnClickListener(this)
        btnClearAnswer.visibility = View.INVISIBLE
        VocabUtils.loadButtonImage(this, btnClearAnswer, DrawableIds.clearAnswerIcon, 0, 0)
        star1 = findViewById<ImageView>(ViewIds.star1)


        relOverlay =
            findViewById<RelativeLayout>(ViewIds.relOverlay)
        correctText =
            findViewById<TextView>(ViewIds.correctText)
        bonusText =
            findViewById<TextView>(ViewIds.bonusText)

        findViewById<View>(ViewIds.btnBack).setOnClickListener(this)
        (findViewById<View>(ViewIds.backLayout) as RelativeLayout).setOnClickListener(this)
        findViewById<View>(ViewIds.btnCheck).setOnClickListener(this)
        findViewById<View>(ViewIds.btnRetry).setOnClickListener(this)
        findViewById<View>(ViewIds.btnNext).setOnClickListener(this)

        answerText!!.typeface = TypefaceCache.loadTypeface(
            "fonts/Dosis-Bold.ttf", this
        )
        txtScore.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        setupViews()
        // The overlay starts hidden even though setupViews has already animated parts of it.
        relOverlay.visibility = View.INVISIBLE
        updateScore()
        placeholder()
        nextQuestion()
        if (UserPrefs.getHideAds(this) == 0) loadAd()
    }
}
