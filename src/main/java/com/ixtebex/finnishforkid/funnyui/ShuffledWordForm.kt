/*
 * Runs an anagram round for a list of words. onCreate reads the intent extras to pick topic mode
 * or course mode, loads and filters the words, then showNextWord shuffles each space-separated
 * part of the current word into its own row of letter tiles. Taps go through answer_click, which
 * swaps two tiles and calls checkAnswer. A match or the expiry of WordTimer both end in
 * finishWord, which shows the result board until btnNext calls showNextWord again. In course mode
 * showNextWord switches to the result panel after enough words, and its button opens
 * MatchGameNewForm, showing an interstitial ad first if one has loaded.
 */
package com.ixtebex.finnishforkid.funnyui

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.anim as AnimRes
import app.topics.AppUtils
import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import com.ixtebex.finnishforkid.R.raw as RawRes
import app.topics.Topic as TopicEnum
import app.topics.TypefaceCache as fonts
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.WordItem
import app.topics.getAdaptiveBannerSize
import app.topics.getCourse
import app.topics.initDatabase
import app.topics.loadVocabCourse
import app.topics.lookupTranslations
import app.topics.playAudioAsset
import app.topics.playKonfettiLong
import app.topics.prepareAndStartPlayer
import app.topics.startBounceLoop
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.Collections
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import nl.dionsegijn.konfetti.KonfettiView

/**
 * Anagram puzzle: the letters of the word are shuffled into up to three rows of tiles.
 * The player taps two tiles to swap their contents and rebuild the word. Outside of a course,
 * a per-word countdown ends the round with a timeout sound if the word is not solved in time.
 */
class ShuffledWordForm : BaseActivity(), View.OnClickListener {
    /**
     * Index into wordList of the word on screen. onCreate sets it to -1, and only showNextWord
     * increments it, so the sound button and checkAnswer rely on a word having been shown.
     */
    private var currentIndex = 0

    private var boardLayout: RelativeLayout? = null
    private var firstRow: LinearLayout? = null
    private var secondRow: LinearLayout? = null
    private var thirdRow: LinearLayout? = null
    private var adView: AdView? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Reassigned to a new MediaPlayer for every sound the form plays, so each tile click or result
     * sound replaces the previous reference.
     */
    private lateinit var player: MediaPlayer
    private var scoreView: TextView? = null
    private var guideView: TextView? = null
    private var hintButton: ImageButton? = null
    private var wordList: ArrayList<WordItem>? = null
    /**
     * While true, answer_click ignores every tap. checkAnswer and handleTimeOut set it when a word
     * ends, and showNextWord clears it for the next word.
     */
    private var isAnswering = false

    private var useLocalizedTopic = false


    private lateinit var progressBar: ProgressBar
    private lateinit var countDownTimer: WordTimer
    /**
     * Countdown length per word in milliseconds. onCreate sets 90000 in topic mode and 1000 in
     * course mode, where showNextWord never starts the timer.
     */
    private var timeLimitMs = 90000
    /**
     * The progress bar is updated every 100 ms, so a 90000 ms limit gives about 900 visible steps.
     */
    private val tickIntervalMs = 100
    private var timerFinished = false
    /**
     * Selects the branch finishWord takes. checkAnswer sets it true on a match and handleTimeOut
     * sets it false before calling finishWord.
     */
    private var wordSolved = false

    private lateinit var courseResultLayout: RelativeLayout
    private lateinit var nextCourseButton: Button
    private var starImage: ImageView? = null
    /**
     * Read from the "called_from_course" extra. It turns off the countdown, changes the title
     * source and makes showNextWord end with showResult instead of a dialog.
     */
    private var calledFromCourse = false
    private var courseId = 0
    private lateinit var courseTitle: String
    /**
     * Displayed score, loaded from UserPrefs in onCreate and raised one point per arriving coin in
     * animateScoreIncrement.
     */
    private var score = 0
    /**
     * Diagonal size from getScreenDiagonalInches. Values above 4.7 get wider tile margins and
     * gaps.
     */
    private var screenInches = 0.0
    private var tileWidth = 50
    private var tileGap = 30
    private var languageCode = "en"



    /**
     * Builds one row of square tiles from a shuffled copy of subject. Each tile is sized from the
     * screen width and letter count, and each click is routed to answer_click.
     */
    private fun fillLetterTiles(targetRow: LinearLayout?, subject: String) {
        val shuffledWord = shuffleLetters(subject)
        val display = windowManager.defaultDisplay
        val dimensions = Point()
        display.getSize(dimensions)

        val letterCount = shuffledWord.length
        val screenWidth = dimensions.x
        // Integer division. For example, a 1080 px wide screen and 5 letters give 1080 / 5 - 10 =
        // 206 px before the cap below.
        var tileDimension = (screenWidth / letterCount) - 10

        // The cap is screenWidth / 8 unless the word has 8 to 11 letters, when one extra slot is
        // reserved. With 1080 px this gives 135 for 5 letters and 1080 / 10 - 10 = 98 for 9
        // letters.
        var maxTileSize = when (letterCount) {
            8 -> (screenWidth / (letterCount + 1)) - 10
            9 -> (screenWidth / (letterCount + 1)) - 10
            10 -> (screenWidth / (letterCount + 1)) - 10
            11 -> (screenWidth / (letterCount + 1)) - 10
            else -> screenWidth / 8
        }

        // The smaller of the two sizes wins. With 1080 px, 5 letters shrink from 206 to 135, and 9
        // letters shrink from 110 to 98.
        if (tileDimension >= maxTileSize) tileDimension = maxTileSize

        targetRow?.removeAllViews()
        for (index in 0 until letterCount) {
            val tile = TextView(this)
            tile.setBackgroundResource(DrawableIds.square_empty)
            tile.includeFontPadding = false
            tile.text = shuffledWord[index].toString()
            tile.gravity = Gravity.CENTER
            tile.setTextColor(Color.rgb(255, 255, 255))
            val params = LinearLayout.LayoutParams(tileDimension, tileDimension)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tile, 1, 200, 1, 1)
            // Only tiles after the first get a left margin, so the row has no leading gap. The
            // margin is 18 px on screens over 4.7 inches and 9 px otherwise.
            if (index > 0) {
                params.leftMargin = if (screenInches > 4.7f) 18 else 9
            }
            params.gravity = Gravity.CENTER
            tile.layoutParams = params
            tile.gravity = Gravity.CENTER
            // The row readers such as getFirstRowText only collect text from children with a
            // non-null tag, so every tile created here is counted.
            tile.tag = 1
            tile.setPadding(2, 2, 2, 2)
            // Plays the click sound before passing the tile to answer_click, so a tap still makes
            // a sound when isAnswering makes answer_click ignore it.
            tile.setOnClickListener { v: View ->
                player = MediaPlayer.create(this, RawRes.tile_click)
                prepareAndStartPlayer(player)
                answer_click(v)
            }
            targetRow?.addView(tile)
        }
        return
    }

    private fun animateScoreIncrement() {
        // Flies coins from the award icon to the score counter, adding one point per arrival.
        val sourceView = findViewById<ImageView>(ViewIds.imgCoin)
        val targetView = findViewById<View>(ViewIds.coinTarget)
        CoinAnimator(sourceView, targetView, 5, 100f)
            .setDuration(1000)
            .setListener(object : CoinAnimator.CoinAnimatorListener {
                override fun onCoinArrived(coinIndex: Int) {
                    // Only the on-screen counter and the field change here. The stored total is
                    // raised separately by UserPrefs.addPoints in finishWord.
                    score += 1
                    scoreView?.text = score.toString()
                }

                override fun onStarted() {}
                override fun onFinished() {}
                override fun onCancelled() {}
                override fun onRepeat() {}
            })
            .startFlight()
    }

    /**
     * Concatenates the one-character strings in list order. shuffleLetters uses it to turn the
     * shuffled list back into a word.
     */
    private fun joinLetters(letters: ArrayList<String>): String {
        var joined = ""
        for (letter in letters) {
            joined += letter
        }
        return joined
    }

    private fun makeTranslucent() {
        val fade = AlphaAnimation(0.5f, 0.5f)
        fade.duration = 0
        fade.fillAfter = true
        return
    }

    /**
     * Uses the same width as fillLetterTiles without the letter count. For example, 1080 px gives
     * 1080 / 8 - 10 = 125, and the gap is 30 on screens up to 4.7 inches and 40 above.
     */
    private fun computeTileSizes() {
        val display = windowManager.defaultDisplay
        val bounds = Point()
        display.getSize(bounds)
        val screenWidth = bounds.x
        tileWidth = (screenWidth / 8) - 10
        tileGap = if (screenInches <= 4.7f) 30 else 40
    }

    /**
     * Reads the "guide" entry for languageCode from the asset file and falls back to the English
     * text passed here when no translation is found.
     */
    private fun loadGuideText() {
        val bundle = lookupTranslations(
            this,
            "localization/shuffled_word_form.txt",
            languageCode,
            arrayListOf("guide"),
            arrayListOf("Tap any 2 letters to exchange their places")
        )
        // lookupTranslations returns one entry per requested key in the same order, so index 0 is
        // the "guide" text.
        guideText = bundle[0]
        return
    }

    private var guideText = ""

    /**
     * Converts pixel size to inches per axis using the physical dpi and returns the hypotenuse.
     * For example, 1080 x 1920 px at 440 dpi gives 2.45 and 4.36 inches, which is about 5.0
     * inches.
     */
    private fun getScreenDiagonalInches(): Double {
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        val widthPx = metrics.widthPixels
        val heightPx = metrics.heightPixels
        val widthIn = widthPx.toDouble() / metrics.xdpi
        val heightIn = heightPx.toDouble() / metrics.ydpi
        return sqrt(widthIn.pow(2.0) + heightIn.pow(2.0))
    }

    /**
     * Rebuilds the row's current letters left to right from the tiles' text. Every child must be a
     * TextView, and firstRow must already be set, as onCreate does.
     */
    private fun getFirstRowText(): String {
        var text = ""
        for (i in 0 until firstRow!!.childCount) {
            if (((firstRow!!.getChildAt(i)) as TextView).tag != null) {
                text += ((firstRow!!.getChildAt(i)) as TextView).text
            }
        }
        return text
    }

    /**
     * Same as getFirstRowText for the second row. It returns an empty string when the row has no
     * tiles, and checkAnswer relies on that to skip the separating space.
     */
    private fun getSecondRowText(): String {
        var text = ""
        for (i in 0 until secondRow!!.childCount) {
            if (((secondRow!!.getChildAt(i)) as TextView).tag != null) {
                text += ((secondRow!!.getChildAt(i)) as TextView).text
            }
        }
        return text
    }

    /**
     * Same as getFirstRowText for the third row. It is empty for words with fewer than three
     * parts.
     */
    private fun getThirdRowText(): String {
        var text = ""
        for (i in 0 until thirdRow!!.childCount) {
            if (((thirdRow!!.getChildAt(i)) as TextView).tag != null) {
                text += ((thirdRow!!.getChildAt(i)) as TextView).text
            }
        }
        return text
    }

    private fun closeForm() {
        finish()
    }

    /**
     * Gives every tile in the row the square_mistake background. finishWord calls it on all three
     * rows after a solved word, and every child must be a TextView.
     */
    private fun resetTileBackgrounds(row: LinearLayout) {
        for (i in 0 until row.childCount) {
            (row.getChildAt(i) as TextView).setBackgroundResource(DrawableIds.square_mistake)
        }
        return
    }

    /**
     * Loads a full-screen ad in the background and keeps it in interstitialAd. onClick checks that
     * field to decide whether to show the ad before startMatchGame.
     */
    private fun loadInterstitialAd() {
        // Missing ad classes or any load exception are caught, so the field stays null and the
        // form works without an interstitial.
        try {
            val request = AdRequest.Builder().build()
            InterstitialAd.load(
                this, "YOUR_INTERSTITIAL_AD_UNIT_ID", request,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(err: LoadAdError) {
                        interstitialAd = null
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                    }
                })
        } catch (_: NoClassDefFoundError) {
        } catch (_: Exception) {
        }
        return
    }

    /**
     * Adds a banner to adContainer and shows it only while an ad is loaded. It is hidden on load
     * failure or on any exception while building it.
     */
    private fun loadBannerAd() {
        try {
            val adContainer = findViewById<LinearLayout>(ViewIds.adContainer)
            adView = AdView(this)
            val banner = adView
            banner!!.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
            banner.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            banner.visibility = View.VISIBLE
            adContainer.addView(banner)
            val adRequest = AdRequest.Builder().build()
            // The adaptive size is set before loadAd, because the ads library needs a size on the
            // AdView before a request is made.
            banner.setAdSize(getAdaptiveBannerSize(this))
            banner.loadAd(adRequest)
        } catch (_: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (_: Exception) {
            adView?.visibility = View.GONE
        }
        return
    }

    /**
     * Countdown for the current word that drives progressBar. It is created once in onCreate and
     * restarted by showNextWord for each word. Its constructor reads progressBar, so the bar must
     * be found first.
     */
    private inner class WordTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // The bar's max equals the full duration, so progress falls linearly from max to 0 as
            // the time runs out.
            progressBar.progress = millisUntilFinished.toInt()
        }

        override fun onFinish() {
            try {
                // Does nothing once the activity is closing, so no sound or UI update happens
                // after finish().
                if (isFinishing) return
                progressBar.progress = 0
                // Ends the round as a failure unless timerFinished is set. Any exception in this
                // path is caught.
                if (!timerFinished) handleTimeOut()
            } catch (_: Exception) {
            }
            return
        }

        /**
         * Fills the bar completely at creation. For example, a 90000 ms limit sets both max and
         * progress to 90000.
         */
        init {
            progressBar.max = millisInFuture.toInt()
            progressBar.progress = millisInFuture.toInt()
        }
    }

    /**
     * Marks the word as failed and blocks further taps before finishWord runs. finishWord reads
     * wordSolved, so it must be set first.
     */
    private fun handleTimeOut() {
        wordSolved = false
        isAnswering = true
        player = MediaPlayer.create(this, RawRes.time_over)
        prepareAndStartPlayer(player)
        finishWord()
        return
    }

    /**
     * Prepares the course result panel and hides it until showResult. The panel button's clicks go
     * to onClick, which handles btnCourseNext.
     */
    private fun loadResources() {
        courseResultLayout = findViewById<RelativeLayout>(ViewIds.relCourseResult)
        courseResultLayout.setVisibility(View.INVISIBLE)
        findViewById<TextView>(ViewIds.txtResultTitle).setTypeface(fonts.loadTypeface("fonts/Dosis-Bold.ttf", this))
        findViewById<TextView>(ViewIds.txtResultMessage).setTypeface(fonts.loadTypeface("fonts/Dosis-Bold.ttf", this))
        nextCourseButton = findViewById<Button>(ViewIds.btnCourseNext)
        nextCourseButton.setTypeface(fonts.loadTypeface("fonts/Dosis-Bold.ttf", this))
        nextCourseButton.setOnClickListener(this)
        return
    }

    /**
     * Styles the board texts, loads the star image and starts the looping animations. starImage
     * must already be assigned, as onCreate does just before calling this.
     */
    private fun initViews() {
        val statusText = findViewById<TextView>(ViewIds.txtStatus)
        statusText.setTypeface(fonts.loadTypeface("fonts/Dosis-Bold.ttf", this))

        val awardText = findViewById<TextView>(ViewIds.txtAward)
        awardText.setTypeface(fonts.loadTypeface("fonts/Dosis-Bold.ttf", this))

        val imageLoader = Glide.with(this)
        imageLoader.load(Uri.parse("file:///android_asset/images/star1_1.png"))
            .into(starImage!!)

        val starPan = findViewById<View>(ViewIds.starPanel)
        VocabUtils.playTadaAnimation(starPan)

        val nextButton = findViewById<View>(ViewIds.btnNext)
        startBounceLoop(nextButton)

        return
    }

    /**
     * Plays the icon_blur animation only when the star is visible, so a timed-out word shows no
     * star effect. The star panel is raised above the rows either way.
     */
    private fun animateStar() {
        if (starImage!!.visibility == View.VISIBLE) starImage!!.startAnimation(
            AnimationUtils.loadAnimation(
                this,
                AnimRes.icon_blur
            )
        )
        findViewById<View>(ViewIds.starPanel).bringToFront()
        return
    }

    /**
     * Replaces the puzzle with the course result panel by hiding all three rows and the board. The
     * success branch also raises the stored course scene and plays confetti.
     */
    private fun showResult(isSuccess: Boolean) {
        courseResultLayout.visibility = View.VISIBLE

        // Every view used here must be set, which onCreate does before the first showNextWord.
        firstRow!!.setVisibility(View.INVISIBLE)
        secondRow!!.setVisibility(View.INVISIBLE)
        thirdRow!!.setVisibility(View.INVISIBLE)
        boardLayout!!.setVisibility(View.INVISIBLE)

        if (isSuccess) {
            val imageHolder = findViewById<ImageView>(ViewIds.imgMedal)
            VocabUtils.loadResizedImage(this, imageHolder, DrawableIds.medal_happy, 200, 200)

            nextCourseButton.visibility = View.INVISIBLE
            nextCourseButton.setBackgroundResource(DrawableIds.orange_gradient_box)
            nextCourseButton.text = VocabUtils.getContinueLabel(languageCode)


            // The continue button stays hidden for 3000 ms and becomes visible when its
            // BounceInDown animation starts.
            Handler().postDelayed({
                YoYo.with(Techniques.BounceInDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
                    .onStart { nextCourseButton.visibility = View.VISIBLE }
                    .playOn(nextCourseButton)
            }, 3000)

            findViewById<TextView>(ViewIds.txtResultTitle).text = "WELL-DONE"

            findViewById<TextView>(ViewIds.txtResultMessage).text = ""

            findViewById<TextView>(ViewIds.txtResultTitle).setTextColor(Color.rgb(46, 198, 70))


            player = MediaPlayer.create(this, RawRes.well_done)
            prepareAndStartPlayer(player)

            // Only raises the stored scene when this course is beyond the one already saved in
            // UserPrefs.
            if (courseId > UserPrefs.getVocabCourse(this))
                UserPrefs.setVocabCourseScene(this, 4)



            val kfView = findViewById<KonfettiView>(ViewIds.konfettiView)
            playKonfettiLong(kfView!!)
        } else {
            // Shows the sad medal and turns the same button into a retry button with a red
            // background.
            val imageHolder = findViewById<ImageView>(ViewIds.imgMedal)
            VocabUtils.loadResizedImage(this, imageHolder, DrawableIds.medal_sad, 200, 200)


            nextCourseButton.setBackgroundResource(DrawableIds.red_gradient_box)
            nextCourseButton.text = VocabUtils.tryAgainLabel(languageCode)

            findViewById<TextView>(ViewIds.txtResultTitle).text = "FAIL"

            findViewById<TextView>(ViewIds.txtResultMessage).text = "You have to pass all words"
            findViewById<TextView>(ViewIds.txtResultTitle).setTextColor(Color.rgb(215, 20, 27))

            player = MediaPlayer.create(this, RawRes.time_over)
            prepareAndStartPlayer(player)
        }
        // Both outcomes end with the medal bouncing in over 700 ms.
        YoYo.with(Techniques.BounceIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(findViewById<ImageView>(ViewIds.imgMedal))
    }

    /**
     * Shows the loaded ad and clears the field in every callback, because an interstitial can be
     * shown only once. Only closing the ad continues to startMatchGame.
     */
    private fun showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    interstitialAd = null
                    // The match game starts only after the ad is closed, so it does not open
                    // underneath the ad.
                    startMatchGame()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    interstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    interstitialAd = null
                }
            })
            interstitialAd?.show(this)
        }
    }

    /**
     * Ends the current word in both outcomes. It stops the countdown, sets the status text and
     * award, and finally reveals boardLayout, which showNextWord hides again.
     */
    private fun finishWord() {
        // Cancelling here stops onFinish from calling handleTimeOut for a word that is already
        // solved.
        countDownTimer.cancel()
        if (wordSolved) {
            findViewById<TextView>(ViewIds.txtStatus).text = "COMPLETED"
            findViewById<TextView>(ViewIds.txtStatus).setTextColor(Color.rgb(58, 173, 73))
            starImage?.setVisibility(View.VISIBLE)

            animateScoreIncrement()

            player = MediaPlayer.create(this, RawRes.completed)
            prepareAndStartPlayer(player)

            // Adds 5 to the stored points. The animation above only updates the on-screen counter.
            UserPrefs.addPoints(this, 5)

            // Increments AppUtils' page index by 5 and stores the result with setRemainder.
            val lastSeenIndicator = AppUtils.getPageIndex() + 5
            AppUtils.setRemainder(lastSeenIndicator)
            topics.AppUtils.addAccumulatedBonus(this)

            findViewById<TextView>(ViewIds.txtAward).text = "+5"

            clearHints()
            // Restores full opacity and brings the three rows in front of the other board
            // children.
            boardLayout!!.alpha = 1f
            firstRow?.bringToFront()
            secondRow?.bringToFront()
            thirdRow?.bringToFront()
            animateStar()
            resetTileBackgrounds(firstRow!!)
            resetTileBackgrounds(secondRow!!)
            resetTileBackgrounds(thirdRow!!)
            makeTranslucent()
        } else {
            // Failure branch, reached from handleTimeOut. It shows a red status, hides the star
            // and awards nothing.
            findViewById<TextView>(ViewIds.txtStatus).text = "TIME OVER"
            findViewById<TextView>(ViewIds.txtStatus).setTextColor(Color.rgb(221, 61, 55))
            starImage?.setVisibility(View.INVISIBLE)
            findViewById<TextView>(ViewIds.txtAward).text = "+0"
        }
        animateStar()
        // The board is made visible only here, after a word ends, in both branches.
        boardLayout!!.visibility = View.VISIBLE
    }

    /**
     * First tile of a pending swap, or null when no tile is selected. showNextWord clears it so a
     * selection never carries over to the next word.
     */
    private var selectedView: TextView? = null
    /**
     * Two-tap swap: the first tap marks a tile, and the second exchanges the texts of the two
     * tiles and checks the answer. Tiles may be in different rows, so letters can move between
     * parts of the word.
     */
    fun answer_click(v: View) {
        if (isAnswering) return
        // First tap: remembers the tile and gives it the square_filled background.
        if (selectedView == null) {
            selectedView = v as? TextView
            selectedView?.setBackgroundResource(DrawableIds.square_filled)
        } else {

            // Tapping the same tile twice swaps it with itself, which leaves the text unchanged
            // but still clears the selection and runs checkAnswer.
            val tempChar = (v as TextView).text.toString()
            v.text = selectedView?.text.toString()
            selectedView?.text = tempChar
            selectedView?.setBackgroundResource(DrawableIds.square_empty)


            YoYo.with(Techniques.StandUp)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)
                .playOn(selectedView)
            YoYo.with(Techniques.StandUp)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)
                .playOn(v)

            // The selection is cleared before checkAnswer, so a solved word leaves no pending
            // tile.
            selectedView = null

            checkAnswer()
        }
    }

    /**
     * Advances without checking wordSolved, so the player can skip a word.
     */
    fun next_click(v: View) {
        showNextWord()
    }

    /**
     * Dispatches the form's buttons. Tile clicks do not come here, because fillLetterTiles gives
     * each tile its own listener.
     */
    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.btnNext -> this.next_click(v)
            // The course button continues to the match game, going through the interstitial first
            // when one has loaded.
            ViewIds.btnCourseNext -> if (interstitialAd != null)
                showInterstitial()
            else
                startMatchGame()

            ViewIds.btnSound -> {
                player = MediaPlayer()
                // Plays the current word's audio file in a new player. currentIndex must point at
                // a shown word.
                playAudioAsset(this, wordList!![currentIndex].audioName, player)
            }

            ViewIds.btnBack, ViewIds.relBack -> closeForm()
        }
    }

    /**
     * Opens the match game for the same course with six words. It is only reached through the
     * result panel, which showResult shows only in course mode, so courseTitle has been set.
     */
    private fun startMatchGame() {
        val intent = Intent(this, MatchGameNewForm::class.java)
        // With FLAG_ACTIVITY_NO_HISTORY, the match game is not kept in the back stack once the
        // user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("level", 2)
        intent.putExtra("called_from_course", true)
        intent.putExtra("course_id", courseId)
        intent.putExtra("words_count", 6)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    private fun clearHints() {
        return
    }

    private lateinit var topic: String

    /**
     * The intent must carry extras. In course mode "course_id" and "course_title" are required,
     * and otherwise "Topic" is required, or the !! calls throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.shuffled_word_form)

        // Assigned first because WordTimer's constructor reads progressBar.
        progressBar = findViewById<ProgressBar>(ViewIds.progressBar)
        topic = ""

        // A missing "called_from_course" key leaves the form in topic mode.
        if (intent.extras!!.containsKey("called_from_course")) {
            calledFromCourse = intent.extras!!.getBoolean("called_from_course")
        }
        if (calledFromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
            // In course mode the countdown is hidden and never started, so words have no time
            // limit.
            timeLimitMs = 1 * 1000
            progressBar.visibility = View.INVISIBLE
        } else {
            topic = intent.extras!!.getString("Topic")!!
            useLocalizedTopic = VocabUtils.isFeaturedTopic(topic)
            timeLimitMs = 90 * 1000
        }

        initDatabase(this)
        languageCode = UserPrefs.getLanguage(this)

        loadGuideText()
        screenInches = getScreenDiagonalInches()

        computeTileSizes()
        scoreView = findViewById<TextView>(ViewIds.txtScore)
        scoreView!!.setTypeface(fonts.loadTypeface("fonts/Dosis-Bold.ttf", this))
        guideView = findViewById(ViewIds.txtGuide)
        guideView!!.setTypeface(fonts.loadTypeface("fonts/Dosis-Bold.ttf", this))
        guideView!!.text = guideText
        score = UserPrefs.getScore(this)
        scoreView?.text = score.toString()
        firstRow = findViewById<View>(ViewIds.layoutRow1) as? LinearLayout
        secondRow = findViewById<View>(ViewIds.layoutRow2) as? LinearLayout
        thirdRow = findViewById<View>(ViewIds.layoutRow3) as? LinearLayout
        boardLayout = findViewById<RelativeLayout>(ViewIds.relBoard)
        boardLayout!!.visibility = View.INVISIBLE
        findViewById<Button>(ViewIds.btnNext).typeface =
            fonts.loadTypeface("fonts/Dosis-Bold.ttf", this)
        starImage = findViewById<ImageView>(ViewIds.imgStar)
        initViews()

        // Created once for the chosen limit and restarted by showNextWord for each word.
        countDownTimer = WordTimer(timeLimitMs.toLong(), tickIntervalMs.toLong())

        findViewById<View>(ViewIds.btnBack).setOnClickListener(this)
        findViewById<View>(ViewIds.relBack).setOnClickListener(this)
        findViewById<View>(ViewIds.btnNext).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnNext).text =
            VocabUtils.getContinueLabel(languageCode)
        hintButton = findViewById<ImageButton>(ViewIds.btnSound)
        VocabUtils.loadButtonImage(this, hintButton!!, DrawableIds.sound_green_icon, 150, 150)
        hintButton!!.setOnClickListener(this)

        val titleHolder = findViewById<TextView>(ViewIds.txtTitle)
        titleHolder.setTypeface(fonts.loadTypeface("fonts/Dosis-Bold.ttf", this))
        // The title comes from the course extra in course mode. Otherwise "-" (in any case) gives
        // a fixed title, featured topics use AppUtils' title, and other topics use the Topic enum.
        val titleText = if (!calledFromCourse) {
            if (!topic.equals("-", true)) {
                if (!useLocalizedTopic)
                    // TopicEnum.valueOf throws IllegalArgumentException if the topic string is not
                    // an enum constant name.
                    VocabUtils.localizedTopic(TopicEnum.valueOf(topic), languageCode)
                else
                    topics.AppUtils.getTopicTitle(topic)
            } else
                "Shuffled Word"
        } else
            intent.extras!!.getString("course_title")
        titleHolder.text = titleText

        loadResources()

        // Start at -1 so that the first showNextWord() moves to index 0.
        currentIndex = -1
        isAnswering = false

        // Topic mode reads the topic's words and course mode reads the course's words. Both must
        // return a non-null list for the filter below.
        if (!calledFromCourse)
            wordList = AppUtils.getTopicWords(this, topic)
        else
            wordList = loadVocabCourse(this, courseId)

        // Keeps only words that fit the board. A word must have at most three space-separated
        // parts, one per row, and more than one character in total.
        var filteredList = ArrayList<WordItem>()
        for (word in wordList!!) {
            val rows = word.subject.split(" ")
            // For example, "a" is dropped by length and "one two three four" is dropped for having
            // four parts.
            if (rows.size >= 4 || word.subject.length <= 1) continue
            var isSuccess = true
            for (row in rows) {

                // Parts longer than 9 letters don't fit in the tiles; hyphenated parts are skipped too
                if (row.length > 9 || row.indexOf("-") >= 0) {
                    isSuccess = false
                    break
                }
            }

            if (!isSuccess) continue
            filteredList.add(word)
        }
        wordList = filteredList


        // Randomizes the order before the learned-word sort, so words of equal rank stay in random
        // order.
        Collections.shuffle(wordList)


        // Moves words already recorded as passed toward the end. If the course database is missing
        // or any call throws, the shuffled order is kept.
        try {
            val courseDatabase = getCourse()!!
            val learnedWords = courseDatabase.loadWords(
                topic.trim().lowercase(),
                "16"
            )
            // loadWords is called with the same "16" key that checkAnswer uses when it records a
            // solved word.
            wordList = AppUtils.sortPassedLast(learnedWords, wordList!!)
        } catch (_: Exception) {

        }

        // Shows the first word, at index 0, since currentIndex is -1 here. An empty list goes
        // straight to the end-of-list branch.
        showNextWord()

        clearHints()

        val fleshImage = findViewById<ImageView>(ViewIds.imgFleshBack)
        VocabUtils.loadResizedImage(this, fleshImage, DrawableIds.flesh_back, 200, 200)

        val cffImage = findViewById<ImageView>(ViewIds.imgGameIcon)
        VocabUtils.loadResizedImage(this, cffImage, DrawableIds.cff_word_game, 200, 200)

        // Ads are requested only when the stored hide-ads flag is 0.
        if (UserPrefs.getHideAds(this) == 0) {
            // Load ads unless they are hidden
            loadInterstitialAd()
            loadBannerAd()
        }

        return
    }

    /**
     * Back closes the form directly, the same as the back controls handled in onClick.
     */
    override fun onBackPressed() {
        closeForm()
    }

    /**
     * Moves to the next word, or ends the session when the list is used up or, in course mode,
     * when enough words have been shown.
     */
    private fun showNextWord() {
        courseResultLayout.visibility = View.INVISIBLE

        // With an empty list, -1 < -1 is false, so the form ends at once. In topic mode that shows
        // the finished dialog, and in course mode it shows the result panel.
        if (currentIndex < (wordList!!.size - 1)) {
            if (calledFromCourse) {
                var percent = 40
                // The course needs 40% of the list, rounded, and at least 2. For example, 10 words
                // give 4, so the result shows when currentIndex is 4, after five words.
                var minimumNeeded = (wordList!!.size * (percent.toDouble() / 100.0)).roundToInt()
                if (minimumNeeded < 2) minimumNeeded = 2
                // Only counts words shown, not words solved, since btnNext can skip a word.
                if (currentIndex >= minimumNeeded) {
                    // course completed
                    showResult(true)
                    return
                }
            }

            isAnswering = false
            selectedView = null

            firstRow?.removeAllViews()
            secondRow?.removeAllViews()
            thirdRow?.removeAllViews()

            boardLayout!!.visibility = View.INVISIBLE

            // The index is incremented before any tiles are built, so checkAnswer and the sound
            // button see the new word.
            currentIndex++
            makeOpaque()

            val word = wordList!![currentIndex]

            showTranslation(word)
            // The filter in onCreate guarantees one to three parts, so the rows beyond the part
            // count stay empty after removeAllViews above.
            val rows = wordList!![currentIndex].subject.split(" ")

            // Fill each row with the shuffled letters of one part of the word
            fillLetterTiles(firstRow, rows[0])
            if (rows.size >= 2) fillLetterTiles(secondRow, rows[1])
            if (rows.size >= 3) fillLetterTiles(thirdRow, rows[2])

            // Restarting an existing CountDownTimer begins a new full countdown. Course mode never
            // starts it.
            if (!calledFromCourse) countDownTimer.start()

        } else if (!calledFromCourse) {
            // Topic mode ends with a dialog whose button closes the form.
            val dialog = AppUtils.showButtonDialog(this, "AWESOME! You've finished all words.", 140)
            val btn: TextView = dialog.findViewById(ViewIds.dialogYes)

            btn.setOnClickListener {
                closeForm()
                dialog.dismiss()
            }
        } else showResult(true)
    }

    private fun makeOpaque() {
        val fade = AlphaAnimation(1f, 1f)
        fade.duration = 0
        fade.fillAfter = true
        return
    }

    /**
     * Shuffles the characters of word, reshuffling while the result still equals the original
     * ignoring case, for at most 10 tries.
     */
    private fun shuffleLetters(word: String): String {
        var shuffledWord: String
        val letters = word.toCharArray()
        val collection = ArrayList<String>()
        var iterationCount = 0
        for (letter in letters) {
            collection.add(Character.toString(letter))
        }
        // The cap stops the loop for words that cannot change, such as a single letter or "aa",
        // which are then shown in their original order.
        do {
            iterationCount++
            Collections.shuffle(collection)
            shuffledWord = joinLetters(collection)
        } while (shuffledWord.equals(word, ignoreCase = true) && iterationCount < 10)
        // Returns the same text as the last shuffledWord, because the list has not changed since
        // that join.
        return joinLetters(collection)
    }

    /**
     * Rebuilds the typed answer as the row texts joined with single spaces. This matches the
     * subject, because each row was filled from one space-separated part.
     */
    private fun checkAnswer() {
        var rawInput = getFirstRowText()
        val row2 = getSecondRowText()
        val row3 = getThirdRowText()
        // Rows with no tiles add nothing, so a two-part word becomes "row1 row2" with no trailing
        // space.
        if (row2.isNotEmpty()) rawInput += " $row2"
        if (row3.isNotEmpty()) rawInput += " $row3"
        // Stops early when no tiles are on the board.
        if (rawInput.equals("", ignoreCase = true)) return
        // Compares ignoring case. On a match it blocks taps, marks the word solved and finishes
        // it, which also cancels the countdown.
        if (rawInput.equals(wordList!![currentIndex].subject, ignoreCase = true)) {
            isAnswering = true
            wordSolved = true
            finishWord()
            // Only topic mode records the solved word, under the lowercased topic and the same
            // "16" key that onCreate reads to sort passed words last.
            if (!calledFromCourse) {
                val courseDatabase = getCourse()
                if (courseDatabase != null) {
                    courseDatabase.insertWordIfAbsent(
                        wordList!![currentIndex],
                        topic.lowercase(), "16"
                    )
                }
            }
        }
    }

    /**
     * Shows the word's text for the current app language by choosing one WordItem field per
     * language code.
     */
    private fun showTranslation(word: WordItem) {
        val translationView = findViewById<TextView>(ViewIds.txtTranslation)
        // Reads the language from UserPrefs again instead of the languageCode field. "fi" and any
        // code not listed leave the view blank.
        when (UserPrefs.getLanguage(this)) {
            "en" -> {
                translationView.text = word.phonetic
            }

            "cnt" -> {
                translationView.text = word.slang
            }

            "cns" -> {
                translationView.text = word.informal
            }

            "fi" -> {
                translationView.text = ""
            }

            "de" -> {
                translationView.text = word.usage
            }

            "sv" -> {
                translationView.text = word.label
            }

            "nb" -> {
                translationView.text = word.plural
            }

            "da" -> {
                translationView.text = word.variant
            }

            "es" -> {
                translationView.text = word.example
            }

            "fr" -> {
                translationView.text = word.definition
            }

            "hi" -> {
                translationView.text = word.region
            }

            "it" -> {
                translationView.text = word.tag
            }

            "pt" -> {
                translationView.text = word.origin
            }

            "ro" -> {
                translationView.text = word.kind
            }

            "nl" -> {
                translationView.text = word.context
            }

            "cs" -> {
                translationView.text = word.formal
            }

            "po" -> {
                translationView.text = word.memo
            }

            "ru" -> {
                translationView.text = word.note
            }

            "uk" -> {
                translationView.text = word.form
            }

            "tr" -> {
                translationView.text = word.source
            }

            "ar" -> {
                translationView.text = word.answer
            }

            "he" -> {
                translationView.text = word.mood
            }

            "id" -> {
                translationView.text = word.hint
            }

            "ms" -> {
                translationView.text = word.alternate
            }

            "th" -> {
                translationView.text = word.translation
            }

            "ja" -> {
                translationView.text = word.category
            }

            "ko" -> {
                translationView.text = word.level
            }

            "vi" -> {
                translationView.text = word.synonym
            }

            "bn" -> {
                translationView.text = word.usageNote
            }

            "gr" -> {
                translationView.text = word.theme
            }

            "hu" -> {
                translationView.text = word.gloss
            }

            else ->
                translationView.text = ""
        }
    }
}
