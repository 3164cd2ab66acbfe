/*
 * Runs a timed picture quiz: each round shows one word and nine image buttons, and the player taps
 * the picture whose subject matches the word. onCreate loads a word pool and a distractor list,
 * builds one OptionBuilder per word and calls showNextRound. showNextRound advances roundIndex,
 * draws the round through showCurrentRound and restarts QuestionTimer. A tap goes through onClick
 * to answer_click; a correct pick or a timeout swaps the question panel for the feedback layout,
 * and onNextPressed leads back to showNextRound. After the last round, a topic run offers a
 * play-again dialog, while a course run shows a pass or fail screen based on how many rounds were
 * answered correctly.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.anim as AnimRes
import app.topics.AppUtils
import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.OptionBuilder
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.Topic
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.VocabUtils
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.WordItem
import app.topics.getAdaptiveBannerSize
import app.topics.getBounceInLeft
import app.topics.getBounceInRight
import app.topics.getCourse
import app.topics.getSlideOutLeft
import app.topics.getSlideOutRight
import app.topics.loadVocabCourse
import app.topics.playKonfettiLong
import app.topics.playMediaItem
import app.topics.prepareAndStartPlayer
import nl.dionsegijn.konfetti.KonfettiView
import java.util.Locale

/**
 * The activity is its own View.OnClickListener, so the nine choices, the next, back and speak
 * buttons and the course next button all route through onClick.
 */
class PicturePickForm : BaseActivity(), View.OnClickListener {
    /**
     * Created only by loadBannerAd, so it stays null when ads are hidden; onDestroy destroys it if
     * it was set.
     */
    private var bannerAdView: AdView? = null

    private var currentWord: WordItem? = null

    /**
     * Starts from the stored score in onCreate and rises by one for each coin that lands in
     * animateCoinCount; it only feeds coinText, and stored points are added separately through
     * UserPrefs.addPoints.
     */
    private var coinCount: Int = 0

    private var courseResultLayout: RelativeLayout? = null

    /**
     * Counts correct answers in the current run; startNewRun sets it back to zero.
     */
    private var correctCount = 0
    /**
     * Set by showNextRound at the end of a course run; onClick reads it to decide whether the
     * course next button opens the next game or restarts the course.
     */
    private var coursePassed = false

    private var courseId = 0
    private var courseTitle: String = ""

    /**
     * Pool that the nine options of each round are drawn from; in course mode it may be padded
     * with repeated course words to reach nine, and it is reshuffled before each round is built.
     */
    private var distractors: ArrayList<WordItem>? = null

    /**
     * True when launched with called_from_course; it switches word loading, the end-of-run
     * behaviour, and whether correct answers mark rounds ready instead of updating topic progress.
     */
    private var fromCourse = false

    private var language: String = "en"

    /**
     * True while the number of words stored for this topic differs from the topic's file count;
     * when a correct answer makes the counts equal it is cleared and the marquee text is shown.
     */
    private var needsReview = false

    private var nextCourseButton: Button? = null
    /**
     * Set in onCreate when the course had fewer than nine words; rounds are then built with
     * fillOptionsQuick instead of fillOptions.
     */
    private var paddedCourseWords = false

    /**
     * Holds the most recent sound player, which is handed to prepareAndStartPlayer or
     * playMediaItem.
     */
    private var player: MediaPlayer? = null

    /**
     * One OptionBuilder per word, in the same order as wordPool, so round i was built from
     * wordPool[i].
     */
    private var rounds: ArrayList<OptionBuilder>? = null

    private var roundAnswered = false

    /**
     * Starts at -1 before the first round; showNextRound increments it before drawing, so the
     * first round shown is index 0.
     */
    private var roundIndex = 0
    private var scrollText: TextView? = null

    private var starImage: ImageView? = null
    /**
     * Checked by QuestionTimer.onFinish before a timeout is handled.
     */
    private var timeoutHandled = false

    /**
     * onCreate overwrites this with 120000 before the timer is built, so each round gets two
     * minutes.
     */
    private var timeLimitMs = 10000
    private var timerBar: ProgressBar? = null
    /**
     * Tick interval of QuestionTimer, so the progress bar drops in 100 ms steps.
     */
    private val timerStepMs = 100

    /**
     * Topic name from the Topic extra; it stays empty in course mode. The value "-" marks a run
     * with no specific topic, which skips progress tracking and uses a generic title.
     */
    private var topic: String = ""
    private var topicProgress = 0

    /**
     * Chosen by VocabUtils.isFeaturedTopic; when true, choice images are loaded through
     * AppUtils.loadImageIntoButton with a server path built from the topic instead of through
     * VocabUtils.loadImageButton.
     */
    private var useHttp = false

    /**
     * Words to be asked, one round per entry; its order is the round order.
     */
    private var wordPool: ArrayList<WordItem>? = null

    private lateinit var wordText: TextView

    private lateinit var coinText: TextView
    private lateinit var resultText: TextView

    /**
     * The nine answer buttons; option k of each round is drawn into button k+1, and its lowercased
     * subject is stored in that button's tag for answer_click.
     */
    private lateinit var choice1: ImageButton
    private lateinit var choice2: ImageButton
    private lateinit var choice3: ImageButton
    private lateinit var choice4: ImageButton
    private lateinit var choice5: ImageButton
    private lateinit var choice6: ImageButton
    private lateinit var choice7: ImageButton
    private lateinit var choice8: ImageButton
    private lateinit var choice9: ImageButton

    private var timer: QuestionTimer? = null

    private var fbLayout: RelativeLayout? = null
    /**
     * cancelPendingCallbacks clears queued work on these three handlers when they are set; the
     * delayed posts made elsewhere in this class use new Handler instances and are not affected by
     * it.
     */
    private var delayHandler: Handler? = null
    private var handler: Handler? = null
    private var retryHandler: Handler? = null

    /**
     * Counts down one round and mirrors the remaining time on timerBar, whose max equals the full
     * limit; with 120000 ms and 100 ms steps, the bar starts at 120000 and drops by about 100 per
     * tick. The init block needs timerBar to be found already, so the timer must be built after
     * the views in onCreate.
     */
    private inner class QuestionTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        init {
            timerBar!!.max = millisInFuture.toInt()
            timerBar!!.progress = millisInFuture.toInt()
        }

        override fun onFinish() {
            try {
                // The UI work is skipped once the activity is finishing, and any exception from
                // the views is swallowed so a late finish cannot crash the screen.
                if (!isFinishing) {
                    timerBar!!.progress = 0
                    if (!timeoutHandled) {
                        handleTimeUp()
                    }
                }
            } catch (ignored: Exception) {
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            timerBar!!.progress = millisUntilFinished.toInt()
        }
    }

    /**
     * Loads a drawable through Glide, showing the placeholder while it loads and again on error.
     * Passing 0 for both sizes keeps the source size; any other pair resizes the image to that
     * width and height. Failures, including a null view hitting the !!, are swallowed by the
     * catch.
     */
    private fun loadImage(
        imageView: ImageView?,
        drawableId: Int,
        overrideWidth: Int,
        overrideHeight: Int
    ) {
        try {
            val options =
                RequestOptions().placeholder(DrawableIds.placeholder)
                    .error(DrawableIds.placeholder)
            val request = if (overrideWidth == 0 && overrideHeight == 0) {
                Glide.with(this).load(drawableId).apply(options)
            } else {
                Glide.with(this).load(drawableId)
                    .apply(options.override(overrideWidth, overrideHeight))
            }
            request.into(imageView!!)
        } catch (ignored: Exception) {
        }
    }

    private fun resetRound() {
    }

    private fun finishWithTopic(topicName: String) {
        finish()
    }

    /**
     * Shows the time-over feedback when a round's timer runs out. The result text bounces in from
     * the left and the next panel follows 500 ms later. The question panel is replaced by the
     * feedback layout, a fail sound plays, and all choices are disabled until showNextRound
     * enables them again.
     */
    private fun handleTimeUp() {
        showTimeUpState()
        try {
            // Hidden first so that animateTimeUpResult can reveal the panel when its entrance
            // starts.
            findViewById<View>(ViewIds.nextPanel).visibility = View.INVISIBLE
            YoYo.with(getBounceInLeft()).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700)
                .repeat(0).playOn(resultText)
            Handler().postDelayed({ animateTimeUpResult(this) }, 500L)
        } catch (ignored: Exception) {
        }
        prepareFeedbackView()
        findViewById<View>(ViewIds.questionPanel).visibility = View.INVISIBLE
        fbLayout!!.visibility = View.VISIBLE
        scrollText?.visibility = View.INVISIBLE
        player = MediaPlayer.create(this, StringRes.failSound)
        prepareAndStartPlayer(player!!)
        timer!!.cancel()
        resetRound()
        disableChoices()
    }

    /**
     * Bounces the next panel in from the right; the panel is made visible in onAnimationStart
     * through a post to the current looper, so it does not appear before the animation begins.
     */
    private fun animateTimeUpResult(activity: PicturePickForm) {
        YoYo.with(getBounceInRight()).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    Handler().post { activity.findViewById<View>(ViewIds.nextPanel).visibility = View.VISIBLE }
                }

                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            }).playOn(activity.findViewById(ViewIds.nextPanel))
    }

    /**
     * Flies coin icons from flyingCoin toward coinTarget with CoinAnimator; each onCoinArrived
     * call adds one to coinCount and refreshes coinText, so the label counts up as coins land
     * instead of jumping at once.
     */
    private fun animateCoinCount() {
        val coinIcon = findViewById<ImageView>(ViewIds.flyingCoin)
        val coinTarget = findViewById<View>(ViewIds.coinTarget)
        CoinAnimator(coinIcon, coinTarget, 3, 100f)
            .setDuration(1000)
            .setListener(object : CoinAnimator.CoinAnimatorListener {
                override fun onStarted() {}
                override fun onFinished() {}
                override fun onCancelled() {}

                override fun onCoinArrived(index: Int) {
                    coinCount++
                    coinText.text = coinCount.toString()
                }

                override fun onRepeat() {}
            })
            .startFlight()
    }

    /**
     * Fades all nine choices to 40% opacity; answer_click then restores the tapped one to full
     * opacity so the correct picture stands out.
     */
    private fun dimChoices() {
        choice1.alpha = 0.4f
        choice2.alpha = 0.4f
        choice3.alpha = 0.4f
        choice4.alpha = 0.4f
        choice5.alpha = 0.4f
        choice6.alpha = 0.4f
        choice7.alpha = 0.4f
        choice8.alpha = 0.4f
        choice9.alpha = 0.4f
    }

    /**
     * removeCallbacksAndMessages(null) drops every queued callback and message on each handler
     * that is set.
     */
    private fun cancelPendingCallbacks() {
        try {
            handler?.removeCallbacksAndMessages(null)
            delayHandler?.removeCallbacksAndMessages(null)
            retryHandler?.removeCallbacksAndMessages(null)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Blocks further taps after a correct answer or a timeout; enableChoices, called from
     * showNextRound, is the only place that turns the buttons back on.
     */
    private fun disableChoices() {
        choice1.isEnabled = false
        choice2.isEnabled = false
        choice3.isEnabled = false
        choice4.isEnabled = false
        choice5.isEnabled = false
        choice6.isEnabled = false
        choice7.isEnabled = false
        choice8.isEnabled = false
        choice9.isEnabled = false
    }

    /**
     * Resets both the enabled state and the opacity that dimChoices and answer_click change.
     */
    private fun enableChoices() {
        choice1.isEnabled = true
        choice2.isEnabled = true
        choice3.isEnabled = true
        choice4.isEnabled = true
        choice5.isEnabled = true
        choice6.isEnabled = true
        choice7.isEnabled = true
        choice8.isEnabled = true
        choice9.isEnabled = true
        choice1.alpha = 1.0f
        choice2.alpha = 1.0f
        choice3.alpha = 1.0f
        choice4.alpha = 1.0f
        choice5.alpha = 1.0f
        choice6.alpha = 1.0f
        choice7.alpha = 1.0f
        choice8.alpha = 1.0f
        choice9.alpha = 1.0f
    }

    /**
     * Asks whether to replay after the last round of a topic run; both buttons share one listener,
     * which dispatches on the button id in onPlayAgainChoice. The isFinishing check keeps the
     * dialog from being shown over an activity that is closing.
     */
    private fun showPlayAgainDialog() {
        try {
            val listener = DialogInterface.OnClickListener { dialog, which ->
                onPlayAgainChoice(this, dialog, which)
            }
            val builder = AlertDialog.Builder(this)
            if (!isFinishing) {
                builder.setMessage("Do you want to play again?")
                    .setPositiveButton("YES", listener)
                    .setNegativeButton("NO", listener)
                    .show()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * NO finishes through finishWithTopic using the Topic extra. That extra is present because the
     * dialog only appears outside course mode, where onCreate already required it. YES restarts
     * with a freshly shuffled run.
     */
    private fun onPlayAgainChoice(activity: PicturePickForm, dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                val topicName = activity.intent.extras!!.getString("Topic")
                activity.finishWithTopic(topicName!!)
            }

            DialogInterface.BUTTON_POSITIVE -> {
                activity.startNewRun()
                dialog.dismiss()
            }
        }
    }

    private fun exitActivity() {
        finish()
    }

    /**
     * Adds an adaptive banner to adContainer and requests an ad; the listener hides the banner on
     * load failure and shows it on success. NoClassDefFoundError is caught separately because it
     * is an Error, not an Exception, so the plain catch would miss it when the ads library classes
     * cannot be loaded.
     */
    private fun loadBannerAd() {
        try {
            val adContainer = findViewById<View>(ViewIds.adContainer) as LinearLayout
            bannerAdView = AdView(this)
            bannerAdView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            bannerAdView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    bannerAdView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    bannerAdView!!.visibility = View.VISIBLE
                }
            }
            bannerAdView!!.visibility = View.VISIBLE
            adContainer.addView(bannerAdView)
            val adRequest = AdRequest.Builder().build()
            // The ad size is set before loadAd is called, because the ads SDK needs a size to load
            // a banner.
            bannerAdView!!.setAdSize(getAdaptiveBannerSize(this))
            bannerAdView!!.loadAd(adRequest)
        } catch (ignored: NoClassDefFoundError) {
            bannerAdView?.visibility = View.GONE
        } catch (ignored: Exception) {
            bannerAdView?.visibility = View.GONE
        }
    }

    /**
     * Opens GameMediumForm at level 2 for the same course, passing course_id and course_title
     * along with called_from_course. FLAG_ACTIVITY_NO_HISTORY keeps the started activity out of
     * the back stack once the user leaves it.
     */
    private fun startCourseGame() {
        val intent = Intent(this, GameMediumForm::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("level", 2)
        intent.putExtra("called_from_course", true)
        intent.putExtra("course_id", courseId)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    /**
     * Restores the question view, then takes one of three paths: advance to the next round, end a
     * topic run with the play-again dialog, or score a course run. Example: with 5 rounds,
     * roundIndex goes from -1 to 0 on the first call and from 3 to 4 on the fifth. On the sixth
     * call roundIndex is 4, which equals size-1, so the run ends. An empty rounds list ends at
     * once, since -1 < -1 is false.
     */
    private fun showNextRound() {
        findViewById<View>(ViewIds.questionPanel).visibility = View.VISIBLE
        enableChoices()
        fbLayout!!.visibility = View.INVISIBLE
        courseResultLayout!!.visibility = View.INVISIBLE
        if (roundIndex < rounds!!.size - 1) {
            roundAnswered = false
            roundIndex++
            showCurrentRound()
            // CountDownTimer.start begins again from the full duration, so each new round gets the
            // whole time limit.
            timer!!.start()
        } else if (!fromCourse) {
            cancelPendingCallbacks()
            if (!isFinishing) {
                showPlayAgainDialog()
            }
        } else {
            // A course run passes only when at least 3 rounds were marked ready by correct
            // answers; for example, 5 words with 2 correct gives readyCount 2 and a fail screen.
            coursePassed = true
            var readyCount = 0
            for (options in rounds!!) {
                if (options.isReady()) {
                    readyCount++
                }
            }
            if (readyCount < 3) {
                coursePassed = false
            }
            showCourseResult(coursePassed)
        }
    }

    /**
     * Disables the next button at once so a second tap cannot start another transition; only
     * showTimeUpState or a correct answer enables it again. The result text slides out to the
     * left, then after 300 ms the next panel slides out to the right. showNextRound is posted only
     * when that animation ends, so the new round appears after the feedback has left.
     */
    private fun onNextPressed() {
        val nextButton = findViewById<View>(ViewIds.nextButton) as Button
        nextButton.isEnabled = false
        try {
            YoYo.with(getSlideOutLeft()).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(300)
                .repeat(0).playOn(resultText)
            Handler().postDelayed({
                YoYo.with(getSlideOutRight())
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(300)
                    .repeat(0)
                    .withListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            Handler().post {
                                findViewById<View>(ViewIds.nextPanel).visibility = View.VISIBLE
                            }
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            Handler().post { showNextRound() }
                        }

                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    }).playOn(findViewById(ViewIds.nextPanel))
            }, 300L)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Gives the feedback its time-over look: orange text, the bonus row hidden, the fail image
     * shown, and the star stopped and hidden. Hiding the star here also makes prepareFeedbackView
     * skip its animation.
     */
    private fun showTimeUpState() {
        resultText.setTextColor(Color.rgb(255, 99, 2))
        resultText.text = "Time Over"
        findViewById<View>(ViewIds.bonusText).visibility = View.GONE
        findViewById<View>(ViewIds.bonusIcon).visibility = View.GONE
        findViewById<View>(ViewIds.timeOverImage).visibility = View.VISIBLE
        starImage!!.clearAnimation()
        starImage!!.visibility = View.GONE
        dimChoices()
        val nextButton = findViewById<View>(ViewIds.nextButton) as Button
        // Re-enabled so the player can move on, since onNextPressed disabled it on the previous
        // tap.
        nextButton.isEnabled = true
    }

    /**
     * Rebuilds all rounds from a reshuffled wordPool and starts again at the first round;
     * roundIndex is set to -1 so the showNextRound call lands on index 0. Used by YES in the
     * play-again dialog and by the retry button after a failed course. New OptionBuilder objects
     * replace the old ones, so ready marks from the previous run are not carried over.
     */
    private fun startNewRun() {
        correctCount = 0
        roundIndex = -1
        coursePassed = false
        timer!!.cancel()
        resetRound()
        // The pool is shuffled before the rounds are built, so round i still comes from
        // wordPool[i], which the speak button relies on.
        wordPool!!.shuffle()
        rounds!!.clear()
        val wordCount = wordPool!!.size
        for (i in 0 until wordCount) {
            // Reshuffled before each round so that every round receives the distractors in a new
            // order.
            distractors!!.shuffle()
            currentWord = wordPool!![i]
            val options = OptionBuilder()
            // When the course list was padded with repeats in onCreate, rounds are built with
            // fillOptionsQuick.
            if (fromCourse && paddedCourseWords) {
                options.fillOptionsQuick(9, distractors, currentWord)
            } else {
                options.fillOptions(9, distractors, currentWord)
            }
            rounds!!.add(options)
        }
        showNextRound()
    }

    /**
     * Styles the course result title, message and next button with the shared font, and routes the
     * button to onClick, where coursePassed decides what it does.
     */
    private fun setupCourseViews() {
        val resultTitle = findViewById<TextView>(ViewIds.courseResultTitle)
        resultTitle.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        val resultDescription = findViewById<TextView>(ViewIds.courseResultMessage)
        resultDescription.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        nextCourseButton = findViewById<View>(ViewIds.courseNextButton) as Button
        nextCourseButton!!.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        nextCourseButton!!.setOnClickListener(this)
    }

    /**
     * Prepares the feedback layout: fonts, the coin and fail images at fixed sizes, the star image
     * from the app assets, and the styling of the next panel and button. It uses starImage, so
     * onCreate calls it only after finding that view.
     */
    private fun setupViews() {
        courseResultLayout = findViewById<View>(ViewIds.courseResultLayout) as RelativeLayout?
        val titleView = findViewById<View>(ViewIds.resultText) as TextView
        titleView.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        val coinLabel = findViewById<View>(ViewIds.bonusText) as TextView
        coinLabel.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        // The time-over image stays hidden until a timeout shows it.
        findViewById<View>(ViewIds.timeOverImage).visibility = View.GONE
        loadImage(findViewById(ViewIds.bonusIcon), DrawableIds.coin, 80, 80)
        loadImage(findViewById(ViewIds.timeOverImage), DrawableIds.failImage, 200, 200)
        Glide.with(this)
            .load(Uri.parse("file:///android_asset/images/star1_1.png"))
            .apply(
                RequestOptions().placeholder(DrawableIds.placeholder).error(DrawableIds.placeholder)
                    .override(180, 180)
            )
            .into(starImage!!)
        AppUtils.stylePanel(findViewById(ViewIds.nextPanel))
        AppUtils.styleButton(findViewById(ViewIds.nextButton))
    }

    /**
     * The star animation plays only when the star is visible, which is the case after a correct
     * answer and not after a timeout. bringToFront moves the next panel above its sibling views in
     * drawing order.
     */
    private fun prepareFeedbackView() {
        if (starImage!!.visibility == View.VISIBLE) {
            starImage!!.startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    AnimRes.starAnimation
                )
            )
        }
        findViewById<View>(ViewIds.nextPanel).bringToFront()
    }

    /**
     * Shows the end-of-course screen and hides the speak button. A pass loads the pass image,
     * plays the pass sound, updates stored course progress and fires confetti. A fail loads the
     * fail image, plays the fail sound and turns the same button into a retry that reruns the
     * course.
     */
    private fun showCourseResult(success: Boolean) {
        courseResultLayout!!.visibility = View.VISIBLE
        (findViewById<View>(ViewIds.speakButton) as ImageButton).visibility = View.INVISIBLE
        if (success) {
            VocabUtils.loadResizedImage(
                this,
                findViewById<View>(ViewIds.courseResultImage) as ImageView,
                DrawableIds.passImage,
                200,
                200
            )
            nextCourseButton!!.visibility = View.INVISIBLE
            nextCourseButton!!.setBackgroundResource(DrawableIds.nextCourseBackground)
            nextCourseButton!!.text = VocabUtils.getContinueLabel(language)
            // After 3000 ms the button bounces down, and onStart makes it visible only as that
            // animation begins.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000)
                        .repeat(0).onStart { _ ->
                            nextCourseButton!!.visibility = View.VISIBLE
                        }.playOn(nextCourseButton)
                }
            }, 3000L)
            findViewById<TextView>(ViewIds.courseResultTitle).text = topics.AppUtils.getWellDoneMessage(language)
            (findViewById<View>(ViewIds.courseResultMessage) as TextView).text = ""
            findViewById<TextView>(ViewIds.courseResultTitle).setTextColor(Color.rgb(46, 198, 70))
            player = MediaPlayer.create(this, StringRes.passSound)
            prepareAndStartPlayer(player!!)
            // The next step (scene 1) is saved only when this course is beyond the stored progress.
            // Replaying an earlier course leaves progress unchanged.
            if (courseId > UserPrefs.getVocabCourse(this)) {
                UserPrefs.setVocabCourseScene(this, 1)
            }
            playKonfettiLong(findViewById<View>(ViewIds.konfettiView) as KonfettiView)
        } else {
            VocabUtils.loadResizedImage(
                this,
                findViewById<View>(ViewIds.courseResultImage) as ImageView,
                DrawableIds.failImage,
                200,
                200
            )
            nextCourseButton!!.setBackgroundResource(DrawableIds.retryBackground)
            nextCourseButton!!.text = VocabUtils.tryAgainLabel(language)
            findViewById<TextView>(ViewIds.courseResultTitle).text = "FAIL"
            (findViewById<View>(ViewIds.courseResultMessage) as TextView).text =
                "You must complete at least 3 words. Come on!"
            findViewById<TextView>(ViewIds.courseResultTitle).setTextColor(Color.rgb(215, 20, 27))
            player = MediaPlayer.create(this, StringRes.failSound)
            prepareAndStartPlayer(player!!)
        }
        // Both outcomes bounce the result image in over 700 ms.
        YoYo.with(Techniques.BounceIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
            .playOn(findViewById<View>(ViewIds.courseResultImage))
    }

    /**
     * Draws round roundIndex: the answer's subject goes into wordText, option k's image into
     * button k+1, and option k's lowercased subject into that button's tag. It reads options at
     * fixed indices 0 to 8, so every OptionBuilder must hold at least nine. The buttons then
     * bounce in with durations from 500 to 1500 ms, so they settle one after another.
     */
    private fun showCurrentRound() {
        // Clears any queued handler work left over from the previous round before the new one is
        // drawn.
        cancelPendingCallbacks()
        wordText.text =
            rounds!![roundIndex].getAnswer()!!.getSubject()
        // Bundled images are used unless the topic is a featured one; featured images are loaded
        // with the server path built from the topic.
        if (!useHttp) {
            VocabUtils.loadImageButton(
                this,
                choice1,
                rounds!![roundIndex].getOptions()!![0].getImageName(),
                180,
                180
            )
            VocabUtils.loadImageButton(
                this,
                choice2,
                rounds!![roundIndex].getOptions()!![1].getImageName(),
                180,
                180
            )
            VocabUtils.loadImageButton(
                this,
                choice3,
                rounds!![roundIndex].getOptions()!![2].getImageName(),
                180,
                180
            )
            VocabUtils.loadImageButton(
                this,
                choice4,
                rounds!![roundIndex].getOptions()!![3].getImageName(),
                180,
                180
            )
            VocabUtils.loadImageButton(
                this,
                choice5,
                rounds!![roundIndex].getOptions()!![4].getImageName(),
                180,
                180
            )
            VocabUtils.loadImageButton(
                this,
                choice6,
                rounds!![roundIndex].getOptions()!![5].getImageName(),
                180,
                180
            )
            VocabUtils.loadImageButton(
                this,
                choice7,
                rounds!![roundIndex].getOptions()!![6].getImageName(),
                180,
                180
            )
            VocabUtils.loadImageButton(
                this,
                choice8,
                rounds!![roundIndex].getOptions()!![7].getImageName(),
                180,
                180
            )
            VocabUtils.loadImageButton(
                this,
                choice9,
                rounds!![roundIndex].getOptions()!![8].getImageName(),
                180,
                180
            )
        } else {
            val server = "https://files.example/e4k_premium/vocab/$topic"
            topics.AppUtils.loadImageIntoButton(
                this,
                choice1,
                rounds!![roundIndex].getOptions()!![0].getImageName(),
                180,
                180,
                server
            )
            topics.AppUtils.loadImageIntoButton(
                this,
                choice2,
                rounds!![roundIndex].getOptions()!![1].getImageName(),
                180,
                180,
                server
            )
            topics.AppUtils.loadImageIntoButton(
                this,
                choice3,
                rounds!![roundIndex].getOptions()!![2].getImageName(),
                180,
                180,
                server
            )
            topics.AppUtils.loadImageIntoButton(
                this,
                choice4,
                rounds!![roundIndex].getOptions()!![3].getImageName(),
                180,
                180,
                server
            )
            topics.AppUtils.loadImageIntoButton(
                this,
                choice5,
                rounds!![roundIndex].getOptions()!![4].getImageName(),
                180,
                180,
                server
            )
            topics.AppUtils.loadImageIntoButton(
                this,
                choice6,
                rounds!![roundIndex].getOptions()!![5].getImageName(),
                180,
                180,
                server
            )
            topics.AppUtils.loadImageIntoButton(
                this,
                choice7,
                rounds!![roundIndex].getOptions()!![6].getImageName(),
                180,
                180,
                server
            )
            topics.AppUtils.loadImageIntoButton(
                this,
                choice8,
                rounds!![roundIndex].getOptions()!![7].getImageName(),
                180,
                180,
                server
            )
            topics.AppUtils.loadImageIntoButton(
                this,
                choice9,
                rounds!![roundIndex].getOptions()!![8].getImageName(),
                180,
                180,
                server
            )
        }
        // answer_click compares these tags with the word; Locale.ROOT keeps lowercasing
        // independent of the device language.
        choice1.tag = rounds!![roundIndex].getOptions()!![0].getSubject().lowercase(Locale.ROOT)
        choice2.tag = rounds!![roundIndex].getOptions()!![1].getSubject().lowercase(Locale.ROOT)
        choice3.tag = rounds!![roundIndex].getOptions()!![2].getSubject().lowercase(Locale.ROOT)
        choice4.tag = rounds!![roundIndex].getOptions()!![3].getSubject().lowercase(Locale.ROOT)
        choice5.tag = rounds!![roundIndex].getOptions()!![4].getSubject().lowercase(Locale.ROOT)
        choice6.tag = rounds!![roundIndex].getOptions()!![5].getSubject().lowercase(Locale.ROOT)
        choice7.tag = rounds!![roundIndex].getOptions()!![6].getSubject().lowercase(Locale.ROOT)
        choice8.tag = rounds!![roundIndex].getOptions()!![7].getSubject().lowercase(Locale.ROOT)
        choice9.tag = rounds!![roundIndex].getOptions()!![8].getSubject().lowercase(Locale.ROOT)
        YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0)
            .playOn(choice1)
        YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(600).repeat(0)
            .playOn(choice2)
        YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
            .playOn(choice3)
        YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0)
            .playOn(choice4)
        YoYo.with(Techniques.BounceIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000).repeat(0)
            .playOn(choice5)
        YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1200).repeat(0)
            .playOn(choice6)
        YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1300).repeat(0)
            .playOn(choice7)
        YoYo.with(Techniques.BounceInUp).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1400).repeat(0)
            .playOn(choice8)
        YoYo.with(Techniques.BounceInRight).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1500).repeat(0)
            .playOn(choice9)
    }

    private fun onTopicLearned() {
    }

    /**
     * Handles a tap on one of the nine choices. The tapped button's tag is compared with wordText
     * ignoring case, so any option whose subject matches the answer counts, whatever picture it
     * shows. A wrong tap only plays a sound and pulses the button; the timer keeps running and the
     * choices stay enabled, so the player can try again.
     */
    fun answer_click(view: View) {
        val chosen = view.tag.toString()
        val ok = chosen.equals(wordText.text.toString(), true)
        if (ok) {
            findViewById<View>(ViewIds.questionPanel).visibility = View.INVISIBLE
            scrollText?.visibility = View.INVISIBLE
            animateCoinCount()
            player = MediaPlayer.create(this, StringRes.correctSound)
            prepareAndStartPlayer(player!!)
            resultText.setTextColor(Color.rgb(38, 243, 23))
            resultText.text = "CORRECT"
            (findViewById<View>(ViewIds.bonusText) as TextView).text = "+3"
            // The stored score gains 3 points per correct answer, while coinText climbs by one per
            // arriving coin from animateCoinCount.
            UserPrefs.addPoints(this, 3)
            AppUtils.setRemainder(AppUtils.getPageIndex() + 3)
            topics.AppUtils.addAccumulatedBonus(this)
            findViewById<View>(ViewIds.bonusText).visibility = View.VISIBLE
            findViewById<View>(ViewIds.bonusIcon).visibility = View.VISIBLE
            findViewById<View>(ViewIds.timeOverImage).visibility = View.GONE
            starImage!!.visibility = View.VISIBLE
            val nextButton = findViewById<View>(ViewIds.nextButton) as Button
            nextButton.isEnabled = true
            dimChoices()
            view.alpha = 1.0f
            correctCount++
            if (!fromCourse) {
                if (getCourse() != null) {
                    getCourse()!!.insertWordIfAbsent(
                        rounds!![roundIndex].getAnswer()!!,
                        topic.lowercase(Locale.ROOT),
                        "13"
                    )
                }
                // Once the stored word count for the topic equals the file count read in onCreate,
                // the topic counts as learned. needsReview is cleared, so this check succeeds at
                // most once per activity, and the marquee text is shown. Example: with
                // topicProgress 12, the check passes on the first correct answer after which
                // countWords returns 12.
                if (!topic.equals("-", true) && needsReview && getCourse() != null) {
                    if (topicProgress == getCourse()!!.countWords(
                            "13",
                            topic.lowercase(Locale.ROOT)
                        )
                    ) {
                        needsReview = false
                        onTopicLearned()
                        scrollText?.visibility = View.VISIBLE
                    }
                }
            } else {
                rounds!![roundIndex].setReady(true)
            }
            // Uses the same two-step entrance as handleTimeUp: the result text first, then the
            // next panel 500 ms later.
            try {
                findViewById<View>(ViewIds.nextPanel).visibility = View.INVISIBLE
                YoYo.with(getBounceInLeft()).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700)
                    .repeat(0).playOn(resultText)
                Handler().postDelayed({
                    YoYo.with(getBounceInRight())
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(500)
                        .repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                Handler().post {
                                    findViewById<View>(ViewIds.nextPanel).visibility = View.VISIBLE
                                }
                            }

                            override fun onAnimationEnd(animation: Animator) {}
                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                        }).playOn(findViewById(ViewIds.nextPanel))
                }, 500L)
            } catch (ignored: Exception) {
            }
            prepareFeedbackView()
            // The feedback layout is made visible when its fade-in starts, not before.
            YoYo.with(Techniques.FadeIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500)
                .repeat(0).withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        Handler().post { fbLayout!!.visibility = View.VISIBLE }
                    }

                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                }).playOn(fbLayout!!)
            // The countdown is stopped so that onFinish cannot show time-over on top of this
            // correct result.
            timer!!.cancel()
            resetRound()
            disableChoices()
        } else {
            scrollText?.visibility = View.INVISIBLE
            player = MediaPlayer.create(this, StringRes.wrongSound)
            prepareAndStartPlayer(player!!)
            YoYo.with(Techniques.Pulse).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(200).repeat(3)
                .playOn(view)
        }
    }

    /**
     * Reads the launch mode from the extras, computes topic progress, finds and styles the views,
     * loads the word lists, builds every round and shows the first one. The order matters:
     * QuestionTimer reads timerBar in its init, setupViews needs starImage, and showNextRound
     * needs rounds, fbLayout and courseResultLayout in place. intent.extras must be present, since
     * it is read with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.pictureRick)
        language = UserPrefs.getLanguage(this)
        topic = ""
        // Without the called_from_course extra the activity runs in topic mode, which then
        // requires a Topic extra.
        if (intent.extras!!.containsKey("called_from_course")) {
            fromCourse = intent.extras!!.getBoolean("called_from_course")
        }
        if (fromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else {
            topic = intent.extras!!.getString("Topic")!!
            useHttp = VocabUtils.isFeaturedTopic(topic)
        }
        timeLimitMs = 120000
        topics.AppUtils.prepareActivity(this)
        roundIndex = -1
        correctCount = 0
        roundAnswered = false
        needsReview = false
        // needsReview starts true only when the number of stored words for this topic differs from
        // the topic's file count; for example, 20 files and 20 stored words leaves it false. When
        // there is no course store, it stays true.
        if (!fromCourse && !topic.equals("-", true)) {
            topicProgress = AppUtils.topicFileCount(this, topic)
            needsReview = true
            if (getCourse() != null && topicProgress == getCourse()!!.countWords(
                    "13",
                    topic.lowercase(Locale.ROOT)
                )
            ) {
                needsReview = false
            }
        }
        wordText = findViewById<View>(ViewIds.wordText) as TextView
        coinText = findViewById<View>(ViewIds.coinText) as TextView
        timerBar = findViewById<View>(ViewIds.timerBar) as ProgressBar
        resultText = findViewById<View>(ViewIds.resultText) as TextView
        val titleView = findViewById<View>(ViewIds.titleText) as TextView
        titleView.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        // In topic mode a bundled topic gets its title through Topic.valueOf, which throws for a
        // name that is not a Topic constant; featured topics take their title from
        // AppUtils.getTopicTitle instead.
        val title = if (fromCourse) {
            intent.extras!!.getString("course_title")
        } else {
            if (!topic.equals("-", true)) {
                if (!useHttp) VocabUtils.localizedTopic(
                    Topic.valueOf(topic),
                    language
                ) else topics.AppUtils.getTopicTitle(topic)
            } else {
                "Pick a picture"
            }
        }
        titleView.text = title
        coinCount = UserPrefs.getScore(this)
        coinText.text = coinCount.toString()
        findViewById<ImageButton>(ViewIds.speakButton).setOnClickListener(this)
        fbLayout = findViewById<View>(ViewIds.feedbackLayout) as RelativeLayout
        fbLayout!!.visibility = View.INVISIBLE
        starImage = findViewById<View>(ViewIds.starImage) as ImageView
        scrollText = findViewById<View>(ViewIds.marqueeText) as TextView
        scrollText?.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        // TextView marquee scrolling only runs while the view is selected.
        scrollText?.isSelected = true
        wordText.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        coinText.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        choice1 = findViewById<View>(ViewIds.choice1) as ImageButton
        choice2 = findViewById<View>(ViewIds.choice2) as ImageButton
        choice3 = findViewById<View>(ViewIds.choice3) as ImageButton
        choice4 = findViewById<View>(ViewIds.choice4) as ImageButton
        choice5 = findViewById<View>(ViewIds.choice5) as ImageButton
        choice6 = findViewById<View>(ViewIds.choice6) as ImageButton
        choice7 = findViewById<View>(ViewIds.choice7) as ImageButton
        choice8 = findViewById<View>(ViewIds.choice8) as ImageButton
        choice9 = findViewById<View>(ViewIds.choice9) as ImageButton
        val choiceButtons = listOf(choice1, choice2, choice3, choice4, choice5, choice6, choice7, choice8, choice9)
        choiceButtons.forEach { it.setOnClickListener(this) }
        (findViewById<View>(ViewIds.backButton) as ImageButton).setOnClickListener(this)
        (findViewById<View>(ViewIds.backLayout) as RelativeLayout).setOnClickListener(this)
        val nextButton = findViewById<View>(ViewIds.nextButton) as Button
        nextButton.setOnClickListener(this)
        nextButton.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        nextButton.text = VocabUtils.getContinueLabel(language)
        setupViews()
        setupCourseViews()
        if (!fromCourse) {
            distractors = AppUtils.loadTopicWords(this, topic)
            wordPool = AppUtils.loadTopicWords(this, topic)
        } else {
            distractors = loadVocabCourse(this, courseId)
            wordPool = loadVocabCourse(this, courseId)
            paddedCourseWords = false
            // Example: a course with 4 words needs 5 more. The loop appends wordPool[0] to
            // wordPool[3], wraps i back to 0 and appends wordPool[0] again, giving 9. wordPool is
            // not shuffled yet at this point, so the repeats follow the loaded order.
            if (distractors!!.size < 9) {
                paddedCourseWords = true
                var i = 0
                var needed = 9 - distractors!!.size
                // Repeat course words until there are enough pictures for all nine buttons
                while (needed > 0) {
                    distractors!!.add(wordPool!![i])
                    i++
                    if (i >= wordPool!!.size) {
                        i = 0
                    }
                    needed--
                }
            }
        }
        wordPool!!.shuffle()
        if (!fromCourse) {
            // In topic mode the shuffled pool is reordered by AppUtils.sortPassedLast against the
            // words stored for the topic. If that throws, for example when getCourse() returns
            // null and the !! fails, the shuffled order is kept.
            try {
                wordPool = AppUtils.sortPassedLast(
                    getCourse()!!.loadWords(
                        topic.trim().lowercase(Locale.ROOT),
                        "13"
                    ), wordPool!!
                )
            } catch (ignored: Exception) {
            }
        }
        // The timer is built only now, after timerBar has been found and timeLimitMs holds its
        // final value.
        timer = QuestionTimer(timeLimitMs.toLong(), timerStepMs.toLong())
        rounds = ArrayList()
        // Builds the rounds the same way startNewRun does, one OptionBuilder for each word in
        // wordPool order.
        for (i in 0 until wordPool!!.size) {
            distractors!!.shuffle()
            currentWord = wordPool!![i]
            val options = OptionBuilder()
            if (fromCourse && paddedCourseWords) {
                options.fillOptionsQuick(9, distractors, currentWord)
            } else {
                options.fillOptions(9, distractors, currentWord)
            }
            rounds!!.add(options)
        }
        resetRound()
        showNextRound()
        // The banner is requested only when the hide-ads preference is 0.
        if (UserPrefs.getHideAds(this) == 0) {
            loadBannerAd()
        }
    }

    /**
     * Cancelling the timer keeps onFinish from running handleTimeUp after the activity is gone,
     * and destroying the banner releases its resources.
     */
    public override fun onDestroy() {
        super.onDestroy()
        try {
            bannerAdView?.destroy()
            timer?.cancel()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Back finishes the activity directly, without asking for confirmation.
     */
    override fun onBackPressed() {
        exitActivity()
    }

    /**
     * Dispatches every click registered in onCreate and setupCourseViews.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == ViewIds.choice1 || id == ViewIds.choice2 || id == ViewIds.choice3 || id == ViewIds.choice4 ||
            id == ViewIds.choice5 || id == ViewIds.choice6 || id == ViewIds.choice7 || id == ViewIds.choice8 ||
            id == ViewIds.choice9
        ) {
            answer_click(view)
        } else if (id == ViewIds.nextButton) {
            onNextPressed()
        } else if (id == ViewIds.backButton || id == ViewIds.backLayout) {
            exitActivity()
        } else if (id == ViewIds.courseNextButton) {
            // After a pass the button opens the next course game; after a fail it reruns the same
            // course.
            if (coursePassed) {
                startCourseGame()
            } else {
                startNewRun()
            }
        } else if (id == ViewIds.speakButton) {
            player = MediaPlayer()
            // Plays the current round's word from wordPool, which lines up with rounds because
            // round i was built from wordPool[i]; a new MediaPlayer is created on each tap.
            playMediaItem(this, wordPool!![roundIndex], null, player!!)
        }
    }
}
