/*
 * Runs a word game in which five words are each split into a left half and a right half, and the
 * child pairs the halves back together. onCreate reads the intent extras to choose topic mode or
 * course mode, loads the word list and calls resetRound to fill the ten half buttons. Every tap
 * goes through onClick, which sends half-button taps to answer_click; a correct pair opens the
 * word's image overlay, and dismissing that overlay runs rewardCompletion. On the fifth match,
 * rewardCompletion flips to a summary page, stores points and animates coins. In topic mode the
 * continue button then deals a new round; in course mode it opens the result panel, whose button
 * leads to PuzzleGameForm, after an interstitial ad when one has loaded.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper


import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import app.base.BaseActivity
import app.topics.AppUtils
import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import app.topics.TypefaceCache as FontCache
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.UserPrefs as Prefs
import com.ixtebex.finnishforkid.R.raw as RawIds
import app.topics.Topic as TopicEnum
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.WordItem
import app.topics.VocabUtils
import app.topics.loadVocabCourse
import app.topics.playKonfettiLong
import app.topics.playMediaItem
import app.topics.prepareAndStartPlayer
import com.google.android.gms.ads.AdView

import nl.dionsegijn.konfetti.KonfettiView

/**
 * The activity is the one click listener for every half button, the continue buttons, the back
 * views and the word overlay, so onClick tells them apart by view id; the listeners are registered
 * in onCreate and initCourseViews.
 */
class MatchTheHalvesForm : BaseActivity(), android.view.View.OnClickListener {

    private var correctCount: Int = 0
    /**
     * Score shown in scoreText. It starts from Prefs.getScore and goes up by one for each coin
     * that arrives in animateCountUp, apart from the points that rewardCompletion stores through
     * Prefs.addPoints.
     */
    private var coins = 0
    /**
     * True only when the called_from_course extra is present and true. It selects course words and
     * the course title, and in next_click it selects the result panel instead of a new round.
     */
    private var fromCourse = false
    /**
     * Correct pairs in the current round, from 0 to 5; resetRound sets it to zero and
     * rewardCompletion acts only when it is 5.
     */
    private var matchCount = 0
    /**
     * Stops repeated taps on the word overlay from starting more than one slide-out; showWordImage
     * clears it for the next word.
     */
    private var exiting = false
    /**
     * True while a matched word's overlay is up; answer_click ignores every half-button tap until
     * the overlay's dismiss tap clears it.
     */
    private var answerLocked = false
    /**
     * 0 means no half is picked; 1 means one half is pending, and the next tap either changes that
     * pick or tries a pair.
     */
    private var selectionState = 0

    /**
     * Topic key from the intent; it stays empty in course mode and drives the title lookup, the
     * featured check, word loading and the featured image path.
     */
    private var topicStr: String = ""
    private var language: String = "en"
    private lateinit var courseTitle: String

    private var courseId = 0
    /**
     * Set from VocabUtils.isFeaturedTopic in topic mode only; it chooses the title source in
     * onCreate and the image loader in showWordImage.
     */
    private var premium = false
    private var lifecycleHelper: AdView? = null
    /**
     * Holds a loaded interstitial until it is shown; every show callback sets it back to null, so
     * each loaded ad is shown at most once.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Player for the latest sound; each new sound replaces this reference.
     */
    private var player: MediaPlayer? = null
    /**
     * Words for the topic or course; resetRound shuffles it in place and puts its first five
     * entries on the board.
     */
    private lateinit var wordList: ArrayList<WordItem>

    // Views
    private lateinit var statusText: TextView
    private lateinit var scoreText: TextView
    private lateinit var summaryText: TextView
    private lateinit var flipper: ViewFlipper
    private lateinit var nextButton: Button

    private lateinit var leftButton1: Button
    private lateinit var leftButton2: Button
    private lateinit var leftButton3: Button
    private lateinit var leftButton4: Button
    private lateinit var leftButton5: Button

    private lateinit var rightButton1: Button
    private lateinit var rightButton2: Button
    private lateinit var rightButton3: Button
    private lateinit var rightButton4: Button
    private lateinit var rightButton5: Button

    /**
     * Pending left-half pick; answer_click stores only left buttons here.
     */
    private var firstSelected: Button? = null
    /**
     * Pending right-half pick; answer_click stores only right buttons here.
     */
    private var secondSelected: Button? = null

    /**
     * Course result panel and its continue button; initCourseViews binds both before any
     * showResult call.
     */
    private lateinit var relCourseResult: RelativeLayout
    private lateinit var btnCourseNext: Button

    // --------------------------------------------------
    // LIFECYCLE
    // --------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.matchTheHalves)

        // Language code that chooses the localized labels and titles used across the screen.
        language = Prefs.getLanguage(this)
        topicStr = ""

        // Extras must be present because of the !! calls; the course flag is optional and stays
        // false when it is missing.
        if (intent.extras!!.containsKey("called_from_course")) {
            fromCourse = intent.extras!!.getBoolean("called_from_course")
        }

        // Course mode needs the course_id and course_title extras, and topic mode needs Topic; a
        // missing string extra throws at its !!.
        if (fromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else {
            topicStr = intent.extras!!.getString("Topic")!!
            premium = VocabUtils.isFeaturedTopic(topicStr)
        }

        flipper = findViewById(ViewIds.viewFlipper)

        scoreText = findViewById(ViewIds.txtScore)
        scoreText.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        summaryText = findViewById(ViewIds.txtSummary)
        summaryText.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        statusText = findViewById(ViewIds.txtStatus)

        // Display counter starts from the stored score; later coin arrivals raise it one at a
        // time.
        coins = Prefs.getScore(this)
        scoreText.text = coins.toString()

        leftButton1 = findViewById(ViewIds.btnLeft1)
        leftButton2 = findViewById(ViewIds.btnLeft2)
        leftButton3 = findViewById(ViewIds.btnLeft3)
        leftButton4 = findViewById(ViewIds.btnLeft4)
        leftButton5 = findViewById(ViewIds.btnLeft5)

        rightButton1 = findViewById(ViewIds.btnRight1)
        rightButton2 = findViewById(ViewIds.btnRight2)
        rightButton3 = findViewById(ViewIds.btnRight3)
        rightButton4 = findViewById(ViewIds.btnRight4)
        rightButton5 = findViewById(ViewIds.btnRight5)

        nextButton = findViewById(ViewIds.btnNext)
        nextButton.text = VocabUtils.getContinueLabel(language)

        // All ten half buttons share this listener, and onClick routes them to answer_click.
        leftButton1.setOnClickListener(this)
        leftButton2.setOnClickListener(this)
        leftButton3.setOnClickListener(this)
        leftButton4.setOnClickListener(this)
        leftButton5.setOnClickListener(this)

        rightButton1.setOnClickListener(this)
        rightButton2.setOnClickListener(this)
        rightButton3.setOnClickListener(this)
        rightButton4.setOnClickListener(this)
        rightButton5.setOnClickListener(this)

        nextButton.setOnClickListener(this)
        // The word overlay can be dismissed with its button or by tapping the overlay itself; both
        // ids share one branch in onClick.
        findViewById<Button>(ViewIds.btnWordNext).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.relWordImage).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnWordNext).text = VocabUtils.getContinueLabel(language)
        findViewById<android.view.View>(ViewIds.btnBack).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.relBack).setOnClickListener(this)

        val titleView = findViewById<TextView>(ViewIds.txtTitle)
        titleView.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        // Course mode shows the course title. For a topic other than "-", the title is the
        // localized name of the matching Topic constant, or the AppUtils title for a featured
        // topic. A non-featured topicStr must name a Topic constant or valueOf throws. "-" falls
        // back to the fixed caption.
        titleView.text = when {
            fromCourse -> intent.extras!!.getString("course_title")
            !topicStr.equals("-", true) -> {
                val t = if (!premium) {
                    VocabUtils.localizedTopic(TopicEnum.valueOf(topicStr), language)
                } else {
                    topics.AppUtils.getTopicTitle(topicStr)
                }
                t
            }
            else -> "Match the halves"
        }

        // Binds the result panel views first, so a later showResult or course-button click finds
        // them ready.
        initCourseViews()

        // Topic words come from AppUtils and must not be null, because of the !!; course words
        // come from loadVocabCourse by course id.
        wordList = if (!fromCourse) {
            AppUtils.getTopicWords(this, topicStr)!!
        } else {
            loadVocabCourse(this, courseId)
        }

        resetRoundState()
        // Runs only after wordList is loaded and all ten buttons are bound, since it reads both.
        resetRound()

        VocabUtils.loadResizedImage(this, findViewById(ViewIds.imgDecoration1), DrawableIds.decoration1, 160, 160)
        VocabUtils.loadResizedImage(this, findViewById(ViewIds.imgDecoration2), DrawableIds.decoration2, 160, 160)

        // Both decorations animate forever (repeat -1): the first shakes for 3 s per cycle after a
        // 3 s delay, and the second wobbles over 15 s with no delay.
        YoYo.with(Techniques.Shake).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000).duration(3000).repeat(-1)
            .playOn(findViewById(ViewIds.imgDecoration1))

        YoYo.with(Techniques.Wobble).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0).duration(15000).repeat(-1)
            .playOn(findViewById(ViewIds.imgDecoration2))

        // The word overlay stays hidden until the first correct pair calls showWordImage.
        findViewById<RelativeLayout>(ViewIds.relWordImage).visibility =
            android.view.View.INVISIBLE

        // An interstitial is requested only when the hide-ads preference returns 0.
        if (Prefs.getHideAds(this) == 0) {
            loadInterstitialAd()
        }
    }

    override fun onPause() {
        super.onPause()
        lifecycleHelper?.pause()
    }

    override fun onResume() {
        super.onResume()
        lifecycleHelper?.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            lifecycleHelper?.destroy()
        } catch (_: Exception) {
        }
    }

    // --------------------------------------------------
    // GAME LOGIC
    // --------------------------------------------------

    private fun resetRound() {
        // The whole setup runs in one try. It needs at least five words: with fewer, an index
        // access throws, the catch ends the method at that point, and later buttons keep their
        // earlier text and tags.
        try {
            statusText.text = "Match the halves."
            // Any leftover pick has its isReviewed flag cleared, because answer_click reads that
            // flag to tell a reselect from an undo.
            firstSelected?.let { (it.tag as WordItem).isReviewed = false }
            secondSelected?.let { (it.tag as WordItem).isReviewed = false }
            secondSelected = null
            firstSelected = null
            matchCount = 0
            selectionState = 0

            resetRoundState()
            // Shuffling first means each round draws a new five from the whole list, not the same
            // first five.
            wordList.shuffle()

            // The right side uses the same five words in a separately shuffled order, so each left
            // half has exactly one partner, usually in a different row.
            val rightSide = collectTexts(wordList, 5)
            rightSide.shuffle()

            // answer_click hides matched buttons, so every button is shown again and set back to
            // its normal look before the new round.
            showAllButtons()
            resetButtonBackgrounds()

            // Continue stays hidden until rewardCompletion shows it after the fifth match.
            nextButton.visibility =
                android.view.View.INVISIBLE

            // The left half is the first length/2 characters and the right half is the rest;
            // "koira" (length 5) gives "ko" and "ira", so an odd length always puts the extra
            // letter on the right.
            leftButton1.text = wordList[0].subject.substring(0, wordList[0].subject.length  / 2)
            leftButton2.text = wordList[1].subject.substring(0, wordList[1].subject.length / 2)
            leftButton3.text = wordList[2].subject.substring(0, wordList[2].subject.length / 2)
            leftButton4.text = wordList[3].subject.substring(0, wordList[3].subject.length / 2)
            leftButton5.text = wordList[4].subject.substring(0, wordList[4].subject.length / 2)

            // Tags carry the word, so answer_click can read its isReviewed flag and showCompletion
            // can read the full subject back from the button.
            leftButton1.tag = wordList[0]
            leftButton2.tag = wordList[1]
            leftButton3.tag = wordList[2]
            leftButton4.tag = wordList[3]
            leftButton5.tag = wordList[4]

            rightButton1.text = rightSide[0].subject.substring(rightSide[0].subject.length / 2)
            rightButton2.text = rightSide[1].subject.substring(rightSide[1].subject.length / 2)
            rightButton3.text = rightSide[2].subject.substring(rightSide[2].subject.length / 2)
            rightButton4.text = rightSide[3].subject.substring(rightSide[3].subject.length / 2)
            rightButton5.text = rightSide[4].subject.substring(rightSide[4].subject.length / 2)

            rightButton1.tag = rightSide[0]
            rightButton2.tag = rightSide[1]
            rightButton3.tag = rightSide[2]
            rightButton4.tag = rightSide[3]
            rightButton5.tag = rightSide[4]
        } catch (_: Exception) {
        }
    }

    /**
     * Returns copies of the first count entries in order; source must hold at least count items or
     * the index throws.
     */
    private fun collectTexts(source: ArrayList<WordItem>, count: Int): ArrayList<WordItem> {
        val result = ArrayList<WordItem>()
        for (i in 0 until count) {
            result.add(source[i].copy())
        }
        return result
    }

    /**
     * Undoes the hiding that answer_click applies to matched pairs.
     */
    private fun showAllButtons() {
        leftButton1.visibility = android.view.View.VISIBLE
        leftButton2.visibility = android.view.View.VISIBLE
        leftButton3.visibility = android.view.View.VISIBLE
        leftButton4.visibility = android.view.View.VISIBLE
        leftButton5.visibility = android.view.View.VISIBLE

        rightButton1.visibility = android.view.View.VISIBLE
        rightButton2.visibility = android.view.View.VISIBLE
        rightButton3.visibility = android.view.View.VISIBLE
        rightButton4.visibility = android.view.View.VISIBLE
        rightButton5.visibility = android.view.View.VISIBLE
    }

    private fun resetButtonBackgrounds() {
        leftButton1.setBackgroundResource(DrawableIds.leftButtonNormal)
        leftButton2.setBackgroundResource(DrawableIds.leftButtonNormal)
        leftButton3.setBackgroundResource(DrawableIds.leftButtonNormal)
        leftButton4.setBackgroundResource(DrawableIds.leftButtonNormal)
        leftButton5.setBackgroundResource(DrawableIds.leftButtonNormal)

        rightButton1.setBackgroundResource(DrawableIds.rightButtonNormal)
        rightButton2.setBackgroundResource(DrawableIds.rightButtonNormal)
        rightButton3.setBackgroundResource(DrawableIds.rightButtonNormal)
        rightButton4.setBackgroundResource(DrawableIds.rightButtonNormal)
        rightButton5.setBackgroundResource(DrawableIds.rightButtonNormal)
    }

    /**
     * Fades from full to clear in 100 ms, then plays twice more in reverse: out, in, out, about
     * 300 ms in total. Afterwards the view returns to its normal alpha.
     */
    private fun blinkButton(button: Button) {
        val blink = AlphaAnimation(1.0f, 0.0f)
        blink.duration = 100
        blink.interpolator = LinearInterpolator()
        blink.repeatCount = 2
        blink.repeatMode = Animation.REVERSE
        button.startAnimation(blink)
    }

    /**
     * The highlight drawable depends on the side, so left and right picks keep their own styles.
     */
    private fun setSelectedBackground(button: Button) {
        button.setBackgroundResource(
            if (isLeftButton(button)) DrawableIds.leftButtonSelected else DrawableIds.rightButtonSelected)
    }

    private fun setUnselectedBackground(button: Button) {
        button.setBackgroundResource(
            if (isLeftButton(button)) DrawableIds.leftButtonNormal else DrawableIds.rightButtonNormal)
    }

    /**
     * The side comes from the view id alone, not from the button's position or tag.
     */
    private fun isLeftButton(button: Button): Boolean {
        val id = button.id
        return id == ViewIds.btnLeft1 || id == ViewIds.btnLeft2 || id == ViewIds.btnLeft3 ||
                id == ViewIds.btnLeft4 || id == ViewIds.btnLeft5
    }

    /**
     * Joins the two halves and compares them, ignoring case, with every word in wordList, not only
     * the five on the board. "ko" + "ira" matches "koira". Returns the first hit, or null when
     * none matches.
     */
    private fun findMatchingWord(part1: String, part2: String): WordItem? {
        for (item in wordList) {
            if ((part1 + part2).equals(item.subject, true)) return item
        }
        return null
    }

    /**
     * Called after each word overlay slides out, but acts only at the fifth match. It shows the
     * summary page, stores 6 points, sets the AppUtils remainder to the page index plus 6, adds
     * the accumulated bonus and shows continue.
     */
    private fun rewardCompletion() {
        if (matchCount == 5) {
            showCompletion()
            Prefs.addPoints(this, 6)
            AppUtils.setRemainder(AppUtils.getPageIndex() + 6)
            topics.AppUtils.addAccumulatedBonus(this)
            resetRoundState()
            nextButton.visibility = android.view.View.VISIBLE
        }
    }

    private fun resetRoundState() {
    }

    // --------------------------------------------------
    // COURSE
    // --------------------------------------------------

    private fun initCourseViews() {
        // The result panel starts hidden; only showResult makes it visible.
        relCourseResult = findViewById(ViewIds.relCourseResult)
        relCourseResult.visibility =
            android.view.View.INVISIBLE

        val resultTitle = findViewById<TextView>(ViewIds.txtResultTitle)
        resultTitle.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        val resultMessage = findViewById<TextView>(ViewIds.txtResultMessage)
        resultMessage.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        // The course continue button shares the activity listener, and onClick sends it to the ad
        // or straight to the puzzle.
        btnCourseNext = findViewById(ViewIds.btnCourseNext)
        btnCourseNext.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        btnCourseNext.setOnClickListener(this)
    }

    private fun showResult(status: Boolean) {
        // true shows the pass layout and false shows the fail layout; both end with a bounce on
        // the result image. The board's continue button is hidden so it cannot restart the flow
        // behind the panel.
        relCourseResult.visibility =
            android.view.View.VISIBLE

        findViewById<android.view.View>(ViewIds.resultBackground).visibility =
            android.view.View.VISIBLE

        nextButton.visibility =
            android.view.View.INVISIBLE

        if (status) {
            VocabUtils.loadResizedImage(this, findViewById(ViewIds.imgResult), DrawableIds.resultPass, 200, 200)

            // On a pass, the course button is hidden first and brought in 3 s later with
            // BounceInDown. Its onStart makes it visible, so the button appears as the bounce
            // begins.
            btnCourseNext.visibility =
                android.view.View.INVISIBLE

            btnCourseNext.setBackgroundResource(DrawableIds.courseNextPass)
            btnCourseNext.text = VocabUtils.getContinueLabel(language)

            Handler().postDelayed({
                fun showCourseNext(animator: Animator?) {
                    btnCourseNext.visibility =
                        android.view.View.VISIBLE
                }

                YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0).duration(1000).repeat(0)
                    .onStart { animator -> showCourseNext(animator) }
                    .playOn(btnCourseNext)
            }, 3000)

            findViewById<TextView>(ViewIds.txtResultTitle).text =
                topics.AppUtils.getWellDoneMessage(language)
            findViewById<TextView>(ViewIds.txtResultMessage).text = ""
            findViewById<TextView>(ViewIds.txtResultTitle).setTextColor(Color.rgb(46, 198, 70))

            // Pass sound plays through a new player created from the raw resource.
            player = MediaPlayer.create(this, RawIds.passSound)
            prepareAndStartPlayer(player!!)
            // Scene value 7 is stored only when this course id is higher than the saved course
            // progress.
            if (courseId > Prefs.getVocabCourse(this)) {
                Prefs.setVocabCourseScene(this, 7)
            }

            findViewById<Button>(ViewIds.btnNext).visibility =
                android.view.View.INVISIBLE

            playKonfettiLong(findViewById<KonfettiView>(ViewIds.konfettiView))
        } else {
            VocabUtils.loadResizedImage(this, findViewById(ViewIds.imgResult), DrawableIds.resultFail, 200, 200)
            btnCourseNext.setBackgroundResource(DrawableIds.courseNextFail)
            btnCourseNext.text = VocabUtils.tryAgainLabel(language)
            findViewById<TextView>(ViewIds.txtResultTitle).text = "FAIL"
            findViewById<TextView>(ViewIds.txtResultMessage).text = "You have to pass all words"
            findViewById<TextView>(ViewIds.txtResultTitle).setTextColor(Color.rgb(215, 20, 27))

            // Fail sound, with the retry label and red title set just above.
            player = MediaPlayer.create(this, RawIds.failSound)
            prepareAndStartPlayer(player!!)
        }

        YoYo.with(Techniques.BounceIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0).duration(700).repeat(0)
            .playOn(findViewById(ViewIds.imgResult))
    }

    // --------------------------------------------------
    // ADS
    // --------------------------------------------------

    private fun loadInterstitialAd() {
        try {
            // Loading is asynchronous, and interstitialAd is set only in onAdLoaded, so a
            // course-button tap before then starts the puzzle directly. Both catches swallow
            // errors, including an ads class missing at runtime, so the game carries on without
            // ads.
            val adRequest = AdRequest.Builder().build()

            InterstitialAd.load(
                this,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                    }
                }
            )
        } catch (_: NoClassDefFoundError) {
        } catch (_: Exception) {
        }
    }

    private fun showAdThenNext() {
        // Callbacks are set before show; the puzzle starts from the dismiss callback, after the ad
        // closes.
        interstitialAd?.let { ad ->
            ad.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        interstitialAd = null
                        startPuzzleGame()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        interstitialAd = null
                    }

                    // Clearing the ad as soon as it shows keeps the same ad object from being
                    // shown again.
                    override fun onAdShowedFullScreenContent() {
                        interstitialAd = null
                    }
                }

            interstitialAd?.show(this)
        }
    }

    private fun startPuzzleGame() {

        // Opens the puzzle at level 2 in course mode with this course's id and title. courseTitle
        // is lateinit and set only in course mode, so this must be reached only from the course
        // flow. FLAG_ACTIVITY_NO_HISTORY keeps the puzzle off the back stack once the user leaves
        // it.
        val intent = Intent(this, PuzzleGameForm::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("level", 2)
        intent.putExtra("called_from_course", true)
        intent.putExtra("course_id", courseId)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)

    }

    private fun showCompletion() {
        // Lists the full words from the left buttons' tags, which are the five words of this
        // round, one per line.
        val summary =
            (leftButton1.tag as WordItem).subject + "\n" +
            (leftButton2.tag as WordItem).subject + "\n" +
            (leftButton3.tag as WordItem).subject + "\n" +
            (leftButton4.tag as WordItem).subject + "\n" +
            (leftButton5.tag as WordItem).subject
        summaryText.text = summary
        statusText.text = "COMPLETE"
        // Moves the flipper to its next child, the summary page; next_click returns with
        // showPrevious.
        flipper.showNext()
        animateCountUp()
    }

    private fun animateCountUp() {
        // Coins fly from imgCoin to layoutScore over 1000 ms; the listener only reacts to
        // arrivals.
        val coinStartView = findViewById<ImageView>(ViewIds.imgCoin)
        val coinEndView = findViewById<android.view.View>(ViewIds.layoutScore)
        val animator = CoinAnimator(
            coinStartView,
            coinEndView,
            6,
            100f
        )

        animator.setDuration(1000)
            .setListener(object : CoinAnimator.CoinAnimatorListener {
                override fun onStarted() {}
                override fun onFinished() {}
                override fun onRepeat() {}

                // Each arriving coin adds one to the displayed score
                override fun onCoinArrived(index: Int) {
                    // Each arrival adds one to the local counter and rewrites scoreText, so the
                    // display climbs step by step, apart from the Prefs.addPoints call in
                    // rewardCompletion.
                    coins += 1
                    scoreText.text = coins.toString()
                }

                override fun onCancelled() {}
            })
            .startFlight()

    }

    // --------------------------------------------------
// SOLUTION WORD FLOW
// --------------------------------------------------

    private fun showWordImage(word: WordItem?) {
        // Locks the board and clears exiting so the next dismiss tap is accepted. For a non-null
        // word it shows the overlay, loads the image, and slides the overlay in from the left over
        // 500 ms. Normal topics use the VocabUtils loader; featured topics load by image name from
        // a base path built from topicStr.
        answerLocked = true
        exiting = false
        findViewById<Button>(ViewIds.btnNext).visibility =
            android.view.View.INVISIBLE

        word?.let { item ->
            findViewById<RelativeLayout>(ViewIds.relWordImage).visibility =
                android.view.View.VISIBLE

            if (!premium) {
                VocabUtils.loadVocabImage(this, findViewById(ViewIds.imgWord), item.imageName, 200, 200)
            } else {
                topics.AppUtils.loadImageIntoView(
                    this,
                    findViewById(ViewIds.imgWord),
                    item.imageName,
                    200,
                    200,
                    "https://assets.example/e4k_premium/vocab/$topicStr"
                )
            }

            YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0).duration(500)
                .playOn(findViewById(ViewIds.relWordImage))
        }
    }

    private fun onSlideOutEnd(animator: Animator?) {
        // Runs when the slide-out ends: it hides the overlay, then checks for round completion, so
        // the summary appears only after the fifth word's image is dismissed.
        findViewById<RelativeLayout>(ViewIds.relWordImage).visibility =
            android.view.View.INVISIBLE

        rewardCompletion()
    }

    // --------------------------------------------------
// CLICK HANDLING
// --------------------------------------------------

    override fun onClick(v: android.view.View) {

        // Dispatch by view id; an id with no branch is ignored.
        when (v.id) {

            ViewIds.btnLeft1,
            ViewIds.btnLeft2,
            ViewIds.btnLeft3,
            ViewIds.btnLeft4,
            ViewIds.btnLeft5,
            ViewIds.btnRight1,
            ViewIds.btnRight2,
            ViewIds.btnRight3,
            ViewIds.btnRight4,
            ViewIds.btnRight5 -> {
                answer_click(v)
            }

            ViewIds.btnNext -> {
                next_click(v)
            }

            ViewIds.btnBack,
            ViewIds.relBack -> {
                exitForm()
            }

            ViewIds.btnCourseNext -> {
                // With a loaded ad, the puzzle starts after the ad is dismissed; without one it
                // starts at once.
                if (interstitialAd != null) showAdThenNext()
                else startPuzzleGame()
            }

            ViewIds.btnWordNext,
            ViewIds.relWordImage -> {
                // exiting stops double taps from starting a second slide-out. answerLocked is
                // cleared at once, so the board takes taps again while the overlay is still
                // sliding away.
                if (!exiting) {
                    exiting = true
                    answerLocked = false
                    YoYo.with(Techniques.SlideOutLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .duration(500)
                        .onEnd { animator -> onSlideOutEnd(animator) }
                        .playOn(findViewById<RelativeLayout>(ViewIds.relWordImage))
                }
            }

        }
    }

    private fun exitForm() {
        // Closing just finishes the activity; the back button and both back views all end here.
        finish()
    }

    override fun onBackPressed() {
        exitForm()
    }

    // --------------------------------------------------
// ANSWER FLOW
// --------------------------------------------------

    fun answer_click(v: android.view.View) {

        // Taps are ignored while a word overlay is up. Every half button has a WordItem tag from
        // resetRound, and the tag's isReviewed flag marks the button that is currently picked.
        if (answerLocked) return
        statusText.text = "Tap to match the halves."

        val tappedItem = v.tag as WordItem

        when (selectionState) {

            // First pick: the tapped half becomes pending, whichever side it is on, and is
            // highlighted. The arrow text points to the side still to choose.
            0 -> {
                val button = v as Button

                if (isLeftButton(button)) {
                    selectionState++
                    tappedItem.isReviewed = true
                    setSelectedBackground(button)
                    firstSelected = button
                    statusText.text = "-->"
                } else {
                    selectionState++
                    tappedItem.isReviewed = true
                    setSelectedBackground(button)
                    secondSelected = button
                    statusText.text = "<--"
                }
            }

            // State 1: a tap on the same side as the pending pick changes or undoes that pick; a
            // tap on the other side tries to form a word.
            1 -> {
                val button = v as Button
                var item: WordItem?
                var errBtn: Button? = null

                if (isLeftButton(button)) {

                    // A left tap with a pending left pick: an unpicked button takes over the pick,
                    // while the picked button itself undoes the pick and returns to state 0.
                    if (firstSelected != null && secondSelected == null) {
                        if (!tappedItem.isReviewed) {
                            setUnselectedBackground(firstSelected!!)
                            (firstSelected!!.tag as WordItem).isReviewed = false
                            setSelectedBackground(button)
                            tappedItem.isReviewed = true
                            firstSelected = button
                        } else {
                            selectionState--
                            tappedItem.isReviewed = false
                            firstSelected = null
                            setUnselectedBackground(button)
                        }
                        return
                    }

                    // Past this point the pending pick is on the right; in any other state the tap
                    // does nothing.
                    if (firstSelected != null || secondSelected == null) return

                    firstSelected = button
                    // The button texts, not the tags, form the pair, so two halves match whenever
                    // they join into any word in wordList.
                    item = findMatchingWord(firstSelected!!.text.toString(), secondSelected!!.text.toString())

                    if (item == null) {

                        // On a miss, only the earlier right pick was highlighted and flagged, so
                        // only it is reset; the new left tap never got the selected look. Both
                        // buttons blink to show the miss.
                        player = MediaPlayer.create(this, RawIds.wrongSound)
                        prepareAndStartPlayer(player!!)
                        statusText.text = "WRONG!"

                        setUnselectedBackground(secondSelected!!)
                        blinkButton(firstSelected!!)
                        blinkButton(secondSelected!!)
                        errBtn = secondSelected!!

                    } else {
                        // On a hit, a fresh MediaPlayer is created and handed to playMediaItem
                        // below together with the matched word.
                        correctCount++
                        matchCount++
                        resetRoundState()

                        statusText.text = "CORRECT!"

                        player = MediaPlayer()
                    }

                } else {

                    // A right tap with a pending right pick: the mirror of the left case, where
                    // another button takes over the pick and the same button undoes it.
                    if (secondSelected != null && firstSelected == null) {
                        if (!tappedItem.isReviewed) {
                            setUnselectedBackground(secondSelected!!)
                            (secondSelected!!.tag as WordItem).isReviewed = false
                            setSelectedBackground(button)
                            tappedItem.isReviewed = true
                            secondSelected = button
                        } else {
                            selectionState--
                            tappedItem.isReviewed = false
                            secondSelected = null
                            setUnselectedBackground(button)
                        }
                        return
                    }

                    // Past this point the pending pick is on the left; in any other state the tap
                    // does nothing.
                    if (secondSelected != null || firstSelected == null) return

                    secondSelected = button
                    item = findMatchingWord(firstSelected!!.text.toString(), secondSelected!!.text.toString())

                    if (item == null) {
                        // On a miss, the earlier left pick is the one to reset; errBtn holds it
                        // for the flag reset below.
                        player = MediaPlayer.create(this, RawIds.wrongSound)
                        prepareAndStartPlayer(player!!)
                        statusText.text = "WRONG!"

                        setUnselectedBackground(firstSelected!!)
                        blinkButton(firstSelected!!)
                        blinkButton(secondSelected!!)

                        errBtn = firstSelected
                    } else {
                        matchCount++
                        correctCount++
                        resetRoundState()
                        statusText.text = "CORRECT!"
                        player = MediaPlayer()
                    }

                }

                // On a hit, both halves disappear and the word overlay takes over the board. On a
                // miss, the earlier pick's flag is cleared, so a later tap on it counts as a new
                // pick. In both cases the picks are cleared and the state returns to 0.
                if (item != null) {

                    playMediaItem(this, item, null, player!!)

                    showWordImage(item)

                    firstSelected!!.visibility =
                        android.view.View.INVISIBLE
                    secondSelected!!.visibility =
                        android.view.View.INVISIBLE

                    secondSelected = null
                    firstSelected = null

                } else {
                    (errBtn!!.tag as WordItem).isReviewed = false
                    firstSelected = null
                    secondSelected = null
                }
                selectionState = 0

            }
        }
    }

    fun next_click(v: android.view.View) {

        // Topic mode flips back from the summary page to the board and deals a new round; course
        // mode shows the pass panel instead, so a course plays a single round here.
        if (!fromCourse) {

            flipper.showPrevious()

            resetRound()

        } else {

            showResult(true)

        }

    }
}
