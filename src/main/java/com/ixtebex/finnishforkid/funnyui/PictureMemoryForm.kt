/*
 * Runs a picture memory game: each dealt word becomes two face-down cards in a grid, a tap turns a
 * card up and plays its audio, and two cards with the same subject stay face up. onCreate reads
 * the intent extras and picks the word source, which is one topic, six random topics or a vocab
 * course, then calls startGame to build and shuffle the cards and, outside course mode, start the
 * countdown. Taps go from onGridItemClick into onCardClicked, which keeps the turn state in
 * selectedCount, firstCard, secondCard and inputEnabled and asks the adapter to redraw. Matching
 * every pair, or the timer running out, leads to endGame and the animated result board. Continue
 * then deals a new round or, in a course, shows the course result, whose next button opens the
 * following game, after an interstitial ad if one has loaded.
 */
package com.ixtebex.finnishforkid.funnyui

import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.anim as AnimIds
import app.topics.VocabUtils as AppUtils
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import app.topics.TypefaceCache as FontCache
import app.topics.CoinAnimator as GameCoinAnimator
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.UserPrefs as Prefs
import app.topics.Topic as TopicEnum
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.WordItem
import app.topics.dpToPixels
import app.topics.getBounceInLeft
import app.topics.getBounceInRight
import app.topics.getSlideOutLeft
import app.topics.getSlideOutRight
import app.topics.loadVocabCourse
import app.topics.playKonfettiLong
import app.topics.playMediaItem
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import nl.dionsegijn.konfetti.KonfettiView
import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.CountDownTimer
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.ArrayList
import java.util.Collections
import kotlin.random.Random

class PictureMemoryForm : BaseActivity(), View.OnClickListener {

    /**
     * Binds each card to a square image whose side is columnWidth. The face shown depends only on
     * the card's played and reviewed flags, so onCardClicked changes those flags and then calls
     * notifyDataSetChanged to redraw the grid.
     */
    inner class PictureAdapter(context: Context?, private val layoutResId: Int, private val items: ArrayList<WordItem>?) :
        ArrayAdapter<WordItem>(context!!, layoutResId, items!!) {
        override fun getView(i1: Int, _view: View?, parent: ViewGroup): View {
            var view:View? = _view
            val viewHolder:ViewHolder
            // Inflates only when GridView passes no recycled view; a recycled view already carries
            // its ViewHolder in its tag.
            if (view == null) {
                val inflater = (context as Activity).layoutInflater
                view = inflater.inflate(layoutResId, parent, false)
                viewHolder = ViewHolder()

                viewHolder.image = view!!.findViewById<View>(ViewIds.imgCard) as ImageView
                // Both sides take columnWidth, which onCreate sets in pixels, so cards are square;
                // for a words_count other than 6 or 8 the width is 0.
                viewHolder.image!!.layoutParams.width = columnWidth
                viewHolder.image!!.layoutParams.height = columnWidth

                view.tag = viewHolder
            } else {
                viewHolder = view.tag as ViewHolder
            }
            val item = items!![i1]
            // The back is drawn first on every bind, so a recycled view never keeps the face of
            // the card it showed before.
            AppUtils.loadResizedImage(this@PictureMemoryForm, viewHolder.image!!,
                DrawableIds.cardBack, 150, 150)

            // A card shows its picture while it is picked in the current turn (reviewed) or once
            // it is matched (played).
            if (item.isPlayed() || item.isReviewed()) {
                if (!specialTopic){
                    AppUtils.loadVocabImage(this@PictureMemoryForm, viewHolder.image!!,
                        item.getImageName(), 200, 200)
                } else{
                    // Featured topics load the picture from a remote folder formed by appending
                    // topicStr to a fixed base path; other topics go through loadVocabImage.
                    var topic = topicStr
                    val folder_path = "https://content.example/premium/vocab/" + topic
                    topics.AppUtils.loadImageIntoView(this@PictureMemoryForm, viewHolder.image!!,
                        item.getImageName(), 200, 200, folder_path)
                }
            }
            return view
        }
    }

    /**
     * Stored in each cell view's tag so getView reaches the ImageView without searching the layout
     * again.
     */
    class ViewHolder {
        var image: ImageView? = null
    }

    /**
     * Drives the progress bar in milliseconds. With the default 120000 ms limit and 100 ms
     * interval, the bar's max is 120000 and each tick, about every 100 ms, sets the bar to the
     * remaining time.
     */
    private inner class GameTimer(initialTimeMs: Long, countdownInterval: Long) :
        CountDownTimer(initialTimeMs, countdownInterval) {
        init {
            // The bar starts full and counts down to 0 in onFinish.
            val progressMax = initialTimeMs.toInt()
            progressBar!!.max = progressMax
            progressBar!!.progress = progressMax
        }

        override fun onFinish() {
            try {
                // The isFinishing check and the catch keep a late finish from touching the views
                // of an activity that is closing.
                if (!isFinishing) {
                    progressBar!!.progress = 0
                    if (!timerFinished) {
                        onTimerFinished()
                    }
                }
            } catch (e: Exception) {
            }
        }

        override fun onTick(remainingMs: Long) {
            progressBar!!.progress = remainingMs.toInt()
        }
    }

    /**
     * Used when Continue slides the result board out. The board is made visible when the animation
     * starts; when it ends, either a new round is dealt or, in course mode, the course result is
     * shown.
     */
    private inner class BoardAnimationListener : Animator.AnimatorListener {
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {
            // Posting to the main looper runs the next step after this animation callback has
            // returned.
            Handler(mainLooper).post(StartGameRunnable())
        }

        override fun onAnimationRepeat(animator: Animator) {}
        override fun onAnimationStart(animator: Animator) {
            Handler(mainLooper).post(ShowBoardRunnable())
        }

        private inner class ShowBoardRunnable : Runnable {
            override fun run() {
                findViewById<View>(ViewIds.resultBoard).visibility = View.VISIBLE
            }
        }

        private inner class StartGameRunnable : Runnable {
            override fun run() {

                // Outside course mode, unlimited play draws a fresh set of random words before
                // dealing; a topic round deals from the same list again, which startGame
                // reshuffles.
                if (!calledFromCourse) {
                    if (unlimitedMatch) {
                        loadRandomWords()
                    }
                    startGame(applicationContext)
                }else{
                    // In course mode the course's word list is the only round, so Continue leads
                    // straight to the success screen.
                    showResultScreen(true)
                }
            }
        }
    }

    /**
     * Number of pairs to deal. It is read from words_count and lowered by startGame when the word
     * list is shorter.
     */
    private var wordsCount = 6
    /**
     * Source words for the round; cards holds two copies of each dealt word.
     */
    private var words: ArrayList<WordItem>? = null
    private var cards: ArrayList<WordItem>? = null
    private lateinit var player: MediaPlayer
    private var columnWidth = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityPictureMemory)
        language = Prefs.getLanguage(this)
        // extras is unwrapped with !!, so the activity must be started with extras. level also
        // picks the next game and which course progress keys are written.
        level = intent.extras!!.getInt("level")

        progressBar = findViewById<View>(ViewIds.progressBar) as ProgressBar

        topicStr = ""
        if (intent.extras!!.containsKey("called_from_course")) {
            calledFromCourse = intent.extras!!.getBoolean("called_from_course")
        }
        if (intent.extras!!.containsKey("is_unlimited_match")) {
            unlimitedMatch = intent.extras!!.getBoolean("is_unlimited_match")
        }

        // Course mode stores the course id and title and hides the progress bar and the Exit
        // button. The timer is still built with the 100000 ms limit, but startGame never starts it
        // in this mode.
        if (calledFromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
            timeLimit = 100000
            progressBar!!.visibility = View.INVISIBLE

            findViewById<Button>(ViewIds.btnExit).visibility = View.INVISIBLE
        } else {
            // Topic is required outside course mode. It decides the title and, through
            // isFeaturedTopic, where the card images come from.
            topicStr = intent.extras!!.getString("Topic")!!
            specialTopic = AppUtils.isFeaturedTopic(topicStr)
        }

        wordsCount = intent.extras!!.getInt("words_count")

        // Only 6 or 8 pairs get a fixed 100 dp column. For example, 6 pairs give 12 cards, each
        // 100 dp converted to pixels for the screen density.
        val widthDp = if (wordsCount == 6 || wordsCount == 8) {
            100
        } else {
            0
        }

        columnWidth = widthDp
        columnWidth = dpToPixels(this, columnWidth)

        findViewById<ImageButton>(ViewIds.btnBack).setOnClickListener(this)
        (findViewById<View>(ViewIds.relClose) as RelativeLayout).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnContinue).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnExit).setOnClickListener(this)

        findViewById<Button>(ViewIds.btnContinue).text = AppUtils.getContinueLabel(language)
        findViewById<Button>(ViewIds.btnExit).text = AppUtils.getExitLabel(language)

        textInfo = findViewById(ViewIds.textInfo)
        textScore = findViewById(ViewIds.textScore)

        textInfo.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        textScore.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        gridView = findViewById(ViewIds.gridView)
        gridView.setColumnWidth(columnWidth)


        // The shown score starts at the stored total; endGame's coin animation raises the shown
        // value by one per arriving coin.
        score = Prefs.getScore(this)
        textScore.text = score.toString()

        overlayScreen = findViewById(ViewIds.overlayScreen)
        overlayScreen.visibility = View.INVISIBLE

        star1 = findViewById(ViewIds.star1)


        val tv = findViewById<TextView>(ViewIds.txtTitle)
        tv.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        // TopicEnum.valueOf throws for a name with no matching constant, so a non-featured topic
        // string other than "-" or "-u-" must be a TopicEnum name.
        tv.text = if (!calledFromCourse) {
            if (topicStr.equals("-", ignoreCase = true)) {
                "Picture Match"
            } else if (topicStr.equals("-u-", ignoreCase = true)) {
                "Random Match"
            } else if (!specialTopic) {
                AppUtils.localizedTopic(TopicEnum.valueOf(topicStr), language)
            } else {
                topics.AppUtils.getTopicTitle(topicStr)
            }
        } else {
            intent.extras!!.getString("course_title")
        }
        initStarViews()
        // Built once, after timeLimit is final; each later startGame restarts this same timer.
        timer = GameTimer(timeLimit.toLong(), timerInterval.toLong())
        onRoundReset()
        initCourseViews()

        // The word source is six random topics for unlimited play, the named topic's list, or the
        // course's list.
        if (!calledFromCourse) {
            if (unlimitedMatch) {
                loadRandomWords()
            }else{
                words = app.topics.AppUtils.getTopicWords(this, topicStr)
            }
        } else {
            words = loadVocabCourse(this, courseId)
        }
        // Every tap goes through onGridItemClick, which runs the shake and match effects around
        // onCardClicked.
        gridView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                onGridItemClick(
                    parent,
                    view,
                    position,
                    id
                )
            }
        startGame(this)
        AppUtils.loadResizedImage(this, findViewById(ViewIds.imgShake),
            DrawableIds.decorShake, 160, 160)
        AppUtils.loadResizedImage(this, findViewById(ViewIds.imgWobble),
            DrawableIds.decorWobble, 160, 160)
        // Both decorations loop forever (repeat -1), independent of the game state.
        YoYo.with(Techniques.Shake).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(3000).duration(3000)
            .repeat(-1).playOn(findViewById(ViewIds.imgShake))

        YoYo.with(Techniques.Wobble).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(15000)
            .repeat(-1).playOn(findViewById(ViewIds.imgWobble))

        // An ad is requested only when hide-ads is 0. Otherwise interstitialAd stays null and the
        // course next button goes straight to openNextGame.
        if (Prefs.getHideAds(this) == 0)
            loadInterstitialAd()

    }

    private lateinit var textInfo: TextView
    private lateinit var textScore: TextView
    private lateinit var overlayScreen: RelativeLayout
    private lateinit var star1: ImageView
    private lateinit var gridView: GridView
    /**
     * Cards picked in the current turn, from 0 to 2.
     */
    private var selectedCount = 0
    /**
     * Pairs matched this round; reaching wordsCount ends the round.
     */
    private var matchedPairs = 0
    private var clickCount = 0
    private var adapter: PictureAdapter? = null
    /**
     * The two cards of the current turn. They are cleared right after a match, or when a
     * mismatched pair flips back.
     */
    private var firstCard: WordItem? = null
    private var secondCard: WordItem? = null
    private var firstView: View? = null
    private var secondView: View? = null
    /**
     * GameTimer.onFinish checks this flag before ending the round on time.
     */
    private var timerFinished = false
    private var timeLimit = 120000
    private val timerInterval = 100
    private lateinit var topicStr: String
    private var timer: GameTimer? = null
    private var progressBar: ProgressBar? = null
    /**
     * Tells endGame whether the round ended by matching everything (true) or by the timer (false).
     */
    private var completed = false
    /**
     * False during the one-second pause after a mismatch, so taps are ignored while two wrong
     * cards are still face up.
     */
    private var inputEnabled = false
    private var calledFromCourse = false
    private var courseId = 0
    private lateinit var relCourseResult: RelativeLayout
    private lateinit var btnCourseNext: Button
    private lateinit var courseTitle: String
    private var interstitialAd: InterstitialAd? = null
    private var level = 0
    private var unlimitedMatch =false
    private var specialTopic = false
    private var score = 0
    private var language = "en"

    // resetAll clears every card; otherwise only unmatched cards are turned face down again
    private fun resetCards(resetAll: Boolean = false) {
        // startGame calls this with resetAll on the freshly dealt cards. onCardClicked uses the
        // default, so matched cards keep their played flag and stay face up.
        if (resetAll) {
            val j = cards!!.size
            for (i in 0 until j) {
                cards!![i].setReviewed(false)
                cards!![i].setPlayed(false)
            }
        } else {
            val j = cards!!.size
            for (i in 0 until j) {
                if (!cards!![i].isPlayed()) {
                    cards!![i].setReviewed(false)
                }
            }
        }
    }

    /**
     * Sets up the course result panel hidden; only showResultScreen makes it visible.
     */
    private fun initCourseViews() {
        relCourseResult = findViewById(ViewIds.relCourseResult)
        relCourseResult.visibility = View.INVISIBLE
        val tv = findViewById<TextView>(ViewIds.txtCourseResult)
        tv.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        val tv2 = findViewById<TextView>(ViewIds.txtCourseResultInfo)
        tv2.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        btnCourseNext = findViewById(ViewIds.btnCourseNext)
        btnCourseNext.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        btnCourseNext.setOnClickListener(this)
    }

    private fun initStarViews() {
        val tv = findViewById<View>(ViewIds.txtResult) as TextView
        tv.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        val tv2 = findViewById<View>(ViewIds.txtBonus) as TextView
        tv2.typeface = FontCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<View>(ViewIds.hiddenResultView).visibility = View.GONE
        // The star image comes from the app's bundled assets and is shown only after a completed
        // round.
        val url: Uri = Uri.parse("file:///android_asset/images/star1.png")
        Glide.with(this)
            .load(url)
            .into(star1)
    }

    /**
     * Plays the star animation only when endGame has made the star visible, which happens on a
     * completed round. The result board is raised above the other views either way.
     */
    private fun animateStar() {
        if (star1.visibility == View.VISIBLE) {
            val animation = AnimationUtils.loadAnimation(this,  AnimIds.starAnimation)
            star1.startAnimation(animation)
        }
        findViewById<View>(ViewIds.resultBoard).bringToFront()
    }

    /**
     * Course-mode end screen, reached through Continue. It shows the result panel over the game
     * panel and sets up the next button for either success or retry.
     */
    private fun showResultScreen(isSuccess: Boolean) {
        relCourseResult.visibility = View.VISIBLE
        overlayScreen.visibility = View.INVISIBLE
        findViewById<View>(ViewIds.gamePanel).visibility =
            View.VISIBLE
        if (isSuccess) {
            AppUtils.loadResizedImage(this, findViewById<View>(ViewIds.imgCourseResult) as ImageView,
                DrawableIds.resultSuccess, 200, 200)

            // The next button stays hidden for 3 seconds and then bounces in, becoming visible as
            // its animation starts.
            btnCourseNext.visibility = View.INVISIBLE
            btnCourseNext.setBackgroundResource(DrawableIds.btnNextBg)

            btnCourseNext.text = AppUtils.getContinueLabel(language)
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000)
                        .repeat(0).onStart { animator -> btnCourseNext.visibility = View.VISIBLE }
                        .playOn(btnCourseNext)
                }
            }, 3000)
            findViewById<TextView>(ViewIds.txtCourseResult).text = topics.AppUtils.getWellDoneMessage(language)
            findViewById<TextView>(ViewIds.txtCourseResultInfo).text = ""

            findViewById<TextView>(ViewIds.txtCourseResult).setTextColor(Color.rgb(46, 198, 70))


            // Course progress is saved only when this course is beyond the stored one for the
            // level: level 1 uses the Pre keys, level 2 the plain ones.
            if (level == 1){
                if (courseId > Prefs.getVocabCoursePre(this))
                    Prefs.setVocabCourseScenePre(this, 3)

            } else if (level == 2){
                if (courseId > Prefs.getVocabCourse(this))
                    Prefs.setVocabCourseScene(this, 6)
            }

            playKonfettiLong(findViewById<KonfettiView>(ViewIds.konfettiView))

        } else {
            AppUtils.loadResizedImage(this,  findViewById<View>(ViewIds.imgCourseResult) as ImageView,
                DrawableIds.resultFail, 200, 200)


            // The retry branch swaps the button's background and label and shows a fail message in
            // red.
            btnCourseNext.setBackgroundResource(DrawableIds.btnRetryBg)
            btnCourseNext.text = AppUtils.tryAgainLabel(language)
            findViewById<TextView>(ViewIds.txtCourseResult).text = "FAIL"
            findViewById<TextView>(ViewIds.txtCourseResultInfo).text = "You have to pass all words"
            findViewById<TextView>(ViewIds.txtCourseResult).setTextColor(Color.rgb(215, 20, 27))
        }
        YoYo.with(Techniques.BounceIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
            .playOn(findViewById<View>(ViewIds.imgCourseResult))
    }

    /**
     * Every callback clears interstitialAd, so a shown ad is never reused. Only dismissal
     * continues to openNextGame; if showing fails, the next tap on the button goes straight there.
     */
    private fun showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {

                    interstitialAd = null

                    openNextGame()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }
            }
            interstitialAd?.show(this)
        }
    }

    /**
     * Stops the timer and fills in the result board for a completed or timed-out round. It then
     * hides the game panel, fades in the overlay and bounces the result text in; 500 ms later
     * showBoardAfterDelay bounces the result board in.
     */
    private fun endGame() {
        timer!!.cancel()
        if (completed) {
            (findViewById<View>(ViewIds.txtResult) as TextView).text = "COMPLETED"
            (findViewById<View>(ViewIds.txtResult) as TextView).setTextColor(Color.rgb(58, 173, 73))
            // A completed round awards six points: Prefs stores all six at once, while the coin
            // animation updates the shown score as coins arrive.
            animateScoreIncrement()
            star1.visibility = View.VISIBLE

            (findViewById<View>(ViewIds.txtBonus) as TextView).text = "+6"


            Prefs.addPoints(this, 6)

            app.topics.AppUtils.setRemainder(app.topics.AppUtils.getPageIndex() + 6)
            topics.AppUtils.addAccumulatedBonus(this)

            onRoundReset()

            textInfo.text = "COMPLETED"
        } else {
            (findViewById<View>(ViewIds.txtResult) as TextView).text = "TIME OVER"
            (findViewById<View>(ViewIds.txtResult) as TextView).setTextColor(Color.rgb(221, 61, 55))
            // A timed-out round hides the star, so animateStar skips it, and awards nothing.
            star1.visibility = View.INVISIBLE
            (findViewById<View>(ViewIds.txtBonus) as TextView).text = "+0"
        }
        animateStar()
        findViewById<View>(ViewIds.gamePanel).visibility =
            View.INVISIBLE
        YoYo.with(Techniques.FadeIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
                override fun onAnimationStart(animator: Animator) {
                    Handler().post(object : Runnable {
                        override fun run() {
                            overlayScreen.visibility = View.VISIBLE
                        }
                    })
                }
            }).playOn(overlayScreen)
        try {
            // The board is hidden here so that ResultAnimationListener can reveal it as its
            // bounce-in starts.
            findViewById<View>(ViewIds.resultBoard).visibility = View.INVISIBLE
            YoYo.with(getBounceInLeft()).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
                .playOn(findViewById<View>(ViewIds.txtResult))

            Handler().postDelayed({ showBoardAfterDelay() }, 500)
        } catch (e: Exception) {
        }
    }

    /**
     * Reveals the result board when its bounce-in from showBoardAfterDelay begins.
     */
    private inner class ResultAnimationListener : Animator.AnimatorListener {
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
        override fun onAnimationStart(animation: Animator) {
            Handler().post(ShowResultBoardRunnable())
        }

        private inner class ShowResultBoardRunnable : Runnable {
            override fun run() {
                findViewById<View>(ViewIds.resultBoard)
                    .visibility = View.VISIBLE
            }
        }
    }

    private fun showBoardAfterDelay() {
        YoYo.with(getBounceInRight()).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0)
            .withListener(ResultAnimationListener())
            .playOn(findViewById<View>(ViewIds.resultBoard))
    }


    /**
     * A timeout always counts as not completed.
     */
    private fun onTimerFinished() {
        completed = false
        endGame()
    }

    private fun onRoundReset() {}

    /**
     * Resets the turn state, deals wordsCount pairs from the shuffled words and binds a new
     * adapter. For example, 6 words give 12 cards, two per word, shuffled again so that the copies
     * of a word are not kept side by side.
     */
    private fun startGame(context: Context?) {
        findViewById<View>(ViewIds.gamePanel).visibility =
            View.VISIBLE
        overlayScreen.visibility = View.INVISIBLE
        selectedCount = 0
        matchedPairs = 0
        clickCount = 0
        completed = false
        inputEnabled = true
        // Clamping keeps the loop inside words; with 4 words and words_count 6, 4 pairs (8 cards)
        // are dealt.
        if (wordsCount > words!!.size) {
            wordsCount = words!!.size
        }

        // Shuffling before taking the first wordsCount entries varies the chosen words between
        // rounds when the list is longer.
        Collections.shuffle(words!!)

        // each word is placed twice so that it can be matched
        cards = ArrayList()
        for (i in 0 until wordsCount) {
            val itemA = words!![i].copy()
            itemA.setCompleted(false)
            cards!!.add(itemA)

            val itemB = words!![i].copy()
            itemA.setCompleted(false)

            cards!!.add(itemB)
        }

        Collections.shuffle(cards!!)
        resetCards(true)
        adapter = PictureAdapter(this, LayoutIds.itemPictureCard, cards)
        gridView.adapter = adapter


        // Course rounds have no time limit, since the timer is never started for them.
        if (!calledFromCourse)
            timer!!.start()

    }

    override fun onDestroy() {
        super.onDestroy()
       try {
           // Cancelling here keeps onFinish from firing after the activity is destroyed.
           timer?.cancel()
       }catch (_ex: Exception){}
    }


    /**
     * Each arriving coin raises the shown score by one. The stored total was already updated in
     * endGame.
     */
    private fun animateScoreIncrement() {
        GameCoinAnimator(
            findViewById<ImageView>(ViewIds.imgCoin),
            findViewById<View>(ViewIds.coinTarget),
            6, 100F
        ).setDuration(1000)
            .setListener(object : GameCoinAnimator.CoinAnimatorListener {

                override fun onStarted() {
                }

                override fun onRepeat() {
                }

                override fun onCancelled() {
                }

                override fun onCoinArrived(index: Int) {
                    score++
                    textScore.text = score.toString()
                }

                override fun onFinished() {
                }
            }).startFlight()
    }

    /**
     * Back, Exit and the close area leave the activity, and the course next button shows a loaded
     * ad first. Continue slides the result text out and, 300 ms later, animateBoardIn slides the
     * board out; that animation's listener starts the next step.
     */
    override fun onClick(view: View) {
        val i1 = view.id
        if (i1 == ViewIds.btnBack || i1 == ViewIds.btnExit || i1 == ViewIds.relClose) {
            finish()
        } else if (i1 == ViewIds.btnCourseNext) {
            if (interstitialAd != null) {
                showInterstitialAd()
            } else {
                openNextGame()
            }
        } else if (i1 == ViewIds.btnContinue) {
            try {
                YoYo.with(getSlideOutLeft()).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(300).repeat(0)
                    .playOn(findViewById<View>(ViewIds.txtResult))
                Handler().postDelayed({ animateBoardIn() }, 300)
            } catch (e: Exception) {
            }
        }
    }

    // picks one random word from each of six random topics
    private fun loadRandomWords(){
        try{
            words = ArrayList()
            // Topics whose code is 2 are left out, except Alphabet, which stays in the pool.
            val excludedTopics = TopicEnum.values().filter { it.code == 2 && it != TopicEnum.Alphabet }.toSet()
            val topics = TopicEnum.values().toMutableList()
            val filtered = topics.filter { it !in excludedTopics }

            // A pool of fewer than six topics gives fewer words, and a topic whose list is null
            // adds nothing.
            val randomTopics = filtered.shuffled().take(6)
            for (topic in randomTopics) {
                val topicWords = app.topics.AppUtils.getTopicWords(this, topic.name)
                if (topicWords != null){
                    // An empty list makes nextInt throw; the catch then leaves the words gathered
                    // so far in place.
                    val randomWord = topicWords[Random.nextInt(topicWords.size)]
                    words?.add(randomWord)
                }
            }
        }catch (_: Exception){

        }
    }
    /**
     * Loading is asynchronous, and interstitialAd is set only when the ad arrives. Load errors,
     * including NoClassDefFoundError, are swallowed and leave interstitialAd null.
     */
    private fun loadInterstitialAd() {
        try {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {

                        interstitialAd = null
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {

                        interstitialAd = ad
                    }
                })
        } catch (e1: NoClassDefFoundError) {
        } catch (e2: Exception) {
        }
    }

    // returns -1 if the click is ignored, 1 after the first pick, 2 on a match and 0 otherwise
    private fun onCardClicked(index: Int): Int {
        var action = -1
        val item = cards!![index]
        // The tapped card's audio plays before any check, so even ignored taps make a sound.
        player = MediaPlayer()
        playMediaItem(this, item, null, player)
        textInfo.text = ""
        // Taps on a matched card, on a card already turned this turn, or during a mismatch pause
        // stop here.
        if (item.isPlayed() || item.isReviewed() || !inputEnabled) {
            return -1
        }
        if (selectedCount < 2) {
            selectedCount++
            if (selectedCount == 1) {
                firstCard = item
                item.setReviewed(true)
                textInfo.text = firstCard?.getSubject()
            } else {
                secondCard = item
                item.setReviewed(true)
                adapter?.notifyDataSetChanged()
            }

            if (selectedCount == 2) {

                val subjectA = firstCard?.getSubject()
                val subjectB = secondCard?.getSubject()
                // Cards match by subject, ignoring case, so the two copies of a word always match,
                // and two different words with the same subject would match too.
                if (subjectA.equals(subjectB, ignoreCase = true)) {

                    player = MediaPlayer()
                    playMediaItem(this, firstCard!!, null, player)
                    action = 2
                    matchedPairs++
                    resetCards()
                    selectedCount = 0
                    textInfo.text = firstCard?.getSubject()
                    firstCard?.setPlayed(true)
                    secondCard?.setPlayed(true)
                    firstCard = null
                    secondCard = null


                    // After the last match, endGame runs 3 seconds later with completed set to
                    // true.
                    if (matchedPairs >= wordsCount) {
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                try {
                                    completed = true
                                    endGame()
                                } catch (e: Exception) {
                                }
                            }
                        }, 3000)
                    }
                } else {

                    action = 0
                    selectedCount = 0
                    // Input stays off for one second while the wrong pair is shown. The delayed
                    // runnable then turns both cards back, clears the turn's cards and turns input
                    // back on.
                    inputEnabled = false
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            try {
                                firstCard?.setReviewed(false)
                                secondCard?.setReviewed(false)
                                adapter?.notifyDataSetChanged()
                                firstCard = null
                                secondCard = null
                            } catch (e: Exception) {
                            }
                            inputEnabled = true
                        }
                    }, 1000)
                }
            } else {

                action = selectedCount
            }
        } else {

            // Reached only if a turn already holds two cards. Unmatched cards are hidden and the
            // turn starts over.
            action = 0
            resetCards()
            selectedCount = 0
            firstCard = null
            secondCard = null

        }
        adapter?.notifyDataSetChanged()
        return action
    }

    /**
     * Level 1 continues to PuzzleGameForm and level 2 to MatchTheHalvesForm, both in course mode
     * with this course's id and title; any other level opens nothing. NO_HISTORY keeps the next
     * game off the back stack once the user leaves it.
     */
    private fun openNextGame() {
        var intent: Intent? = null
        var courseTitle = ""
        if (level == 1) {
            intent = Intent(this, PuzzleGameForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("level", level)
            intent.putExtra("called_from_course", true)
            intent.putExtra("course_id", courseId)
            courseTitle = this.courseTitle
        } else if (level == 2) {
            intent = Intent(this, MatchTheHalvesForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("called_from_course", true)
            intent.putExtra("course_id", courseId)
            courseTitle = this.courseTitle
        }
        if (intent == null) return
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }
    /**
     * Slides the result board out; BoardAnimationListener then deals the next round or shows the
     * course result.
     */
    private fun animateBoardIn() {
        YoYo.with(getSlideOutRight()).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(300).repeat(0)
            .withListener(BoardAnimationListener())
            .playOn(findViewById<View>(ViewIds.resultBoard))
    }

    /**
     * View of the first card in the current turn, kept across taps so that a match can animate
     * both cells.
     */
    private var firstCorrectView: View? = null
    private var secondCorrectView: View? = null

    /**
     * Every tap shakes the cell. First tap: onCardClicked returns 1 and the view is stored. A
     * matching second tap returns 2, and both views get a rubber-band animation and confetti
     * before being cleared. A mismatch returns 0 and clears them. An ignored tap returns -1 and
     * leaves firstCorrectView as it was, so a later match still animates the first cell.
     */
    private fun onGridItemClick(
        adapterView: AdapterView<*>?,
        view: View,
        index: Int,
        arg3: Long
    ) {

        YoYo.with(Techniques.Shake).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0)
            .playOn(view)

        val action = onCardClicked(index)
        if (action == 1) {

            firstCorrectView = view
            return
        } else if (action == 2) {

            secondCorrectView = view
            if (firstCorrectView != null) {
                YoYo.with(Techniques.RubberBand).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(500).duration(2000)
                    .repeat(0).playOn(firstCorrectView)

                val konfettiView = findViewById<KonfettiView>(ViewIds.konfettiView)
                topics.AppUtils.launchConfettiCustom(this, konfettiView, firstCorrectView!!,
                    3F, 4F, 500, 8, 50)
            }
            if (secondCorrectView != null) {
                YoYo.with(Techniques.RubberBand).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(500).duration(2000)
                    .repeat(0).playOn(secondCorrectView)

                val konfettiView = findViewById<KonfettiView>(ViewIds.konfettiView)
                topics.AppUtils.launchConfettiCustom(this, konfettiView, secondCorrectView!!,
                    3F, 4F, 500, 8, 50)
            }
        } else if (action != 0) {
            return
        }
        firstCorrectView = null
        secondCorrectView = null
    }
}
