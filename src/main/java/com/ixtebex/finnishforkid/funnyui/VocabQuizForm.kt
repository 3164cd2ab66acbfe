/*
 * Runs a picture vocabulary quiz screen: onCreate reads either a topic or a course id from the
 * launching intent, loads and shuffles the matching WordItem list, and calls showQuestion.
 * showQuestion advances questionIndex and fills four answer buttons with the correct subject plus
 * up to three others. A tap goes through onClick to answer_click; a right answer cancels the
 * QuizTimer, awards points and animates a feedback panel in, and the continue button slides that
 * panel out, after which NextQuestionListener calls showQuestion again. In topic mode the
 * QuizTimer counts down on the progress bar and moves to the next question when it runs out; in
 * course mode the timer is never started, and reaching the end of the list shows a course result
 * panel. questionIndex, wordList and the view fields are shared state read by these callbacks in
 * turn, so onCreate must assign them before the first showQuestion.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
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

import com.google.android.gms.ads.AdListener as BannerListener
import com.google.android.gms.ads.LoadAdError as BannerLoadError
import com.google.android.gms.ads.AdRequest as BannerRequest
import com.google.android.gms.ads.AdView as BannerView

import app.base.BaseActivity

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import com.ixtebex.finnishforkid.R.anim as AnimRes
import app.topics.AppUtils
import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.Topic as TopicEnum
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.WordItem
import app.topics.VocabUtils
import app.topics.getAdaptiveBannerSize
import app.topics.getBounceInLeft
import app.topics.getBounceInRight
import app.topics.getCourse
import app.topics.getSlideOutLeft
import app.topics.getSlideOutRight
import app.topics.initDatabase
import app.topics.loadVocabCourse
import app.topics.prepareAndStartPlayer
import app.topics.startBounceLoop

import com.bumptech.glide.request.RequestOptions as ImageLoadOptions

import java.util.Collections

@Suppress("unused", "SetTextI18n", "ResultOfMethodCallIgnored", "SameParameterValue")
class VocabQuizForm : BaseActivity(), View.OnClickListener {
    /**
     * Created only when the stored hide-ads value is 0 and stays null otherwise; the listener
     * attached in loadBannerAd switches its visibility.
     */
    private var adView: BannerView? = null  // banner ad view
    /**
     * Holds the intent's "Topic" extra and stays empty in course mode; lowercased, it is also the
     * key for stored passed words.
     */
    private var topic = ""
    /**
     * Reassigned for every sound played, so it always refers to the most recently created player.
     */
    private lateinit var mediaPlayer: MediaPlayer
    private var wordList: ArrayList<WordItem> = ArrayList()
    private var correctCount = 0
    /**
     * Read by QuizTimer.onFinish: while it is false, a timeout moves on to the next question.
     */
    private var answered = false
    /**
     * Starts at -1 because showQuestion increments before reading, so the first call shows
     * wordList[0].
     */
    private var questionIndex = -1
    /**
     * Countdown length in milliseconds: 120000 is two minutes. Course mode replaces it with 1000
     * before the QuizTimer is built.
     */
    private var timeLimit = 120000      // 2 minutes per quiz
    /**
     * Milliseconds between QuizTimer ticks, so the progress bar updates about ten times a second.
     */
    private val tickInterval = 100      // progress tick
    private var fromCourse = false
    private var courseId = 0
    private var language: String = "en"
    /**
     * True for topics that VocabUtils.isFeaturedTopic accepts; it switches both the title source
     * and the image loader.
     */
    private var premiumTopic = false
    /**
     * Display copy of the stored score. The coin animation raises it by one per coin, while
     * UserPrefs.addPoints stores the +3 separately.
     */
    private var points = 0
    private lateinit var optionButton1: Button
    private lateinit var optionButton2: Button
    private lateinit var optionButton3: Button
    private lateinit var optionButton4: Button
    private lateinit var pictureButton: ImageButton
    private lateinit var pointsText: TextView
    private lateinit var quizTimer: QuizTimer
    private lateinit var progressBar: ProgressBar
    /**
     * Answer-feedback panel, shown over the question area after a right answer and hidden again by
     * showQuestion.
     */
    private lateinit var quizLayout: RelativeLayout
    private lateinit var starImage: ImageView
    private lateinit var feedbackText: TextView
    private lateinit var actionButton: Button
    private lateinit var courseResultLayout: RelativeLayout
    private lateinit var courseNextButton: Button

    /**
     * Shared exit for the back key, the back button, the back layout and the course-next button;
     * it only finishes the activity.
     */
    private fun closeQuiz() {
        finish()
    }

    /**
     * Builds a banner, adds it to the ad container, sets an adaptive size and requests an ad. Any
     * failure during setup hides the banner instead of ending the screen.
     */
    private fun loadBannerAd() {
        try {
            val view = findViewById<LinearLayout>(ViewIds.adContainer)
            adView = BannerView(this).apply {
                adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                adListener = object : BannerListener() {
                    override fun onAdLoaded() {
                        // The view is already in the container, so this only decides whether it
                        // takes space: visible once an ad loads, gone after a load error.
                        adView!!.setVisibility(View.VISIBLE)
                    }

                    override fun onAdFailedToLoad(adError: BannerLoadError) {
                        adView!!.setVisibility(View.GONE)
                    }
                }
                visibility = View.VISIBLE
            }
            view.addView(adView)

            val adRequest = BannerRequest.Builder().build()

            val adSize = getAdaptiveBannerSize(this)
            // The size is set before loadAd, because the ads library needs a size before it makes
            // a request.
            adView!!.setAdSize(adSize)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.setVisibility(View.GONE)
        } catch (e: Exception) {
            adView?.setVisibility(View.GONE)
        }
    }

    /**
     * Routes every registered click by view id: the four options to answer_click, the continue
     * button and next area to dismissFeedback, and the back and course-next controls to closeQuiz.
     */
    override fun onClick(view: View) {
        when (view.id) {
            ViewIds.option1, ViewIds.option2, ViewIds.option3, ViewIds.option4 -> answer_click(view)
            ViewIds.continueButton, ViewIds.nextArea -> dismissFeedback()
            ViewIds.backButton, ViewIds.backLayout, ViewIds.courseNextButton -> closeQuiz()
        }
    }

    override fun onBackPressed() {
        closeQuiz()
    }

    /**
     * The order matters: progressBar, quizLayout, the option buttons and the course views must be
     * assigned before the QuizTimer is built and before showQuestion runs, since both read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activityVocabQuiz)

        // language
        language = UserPrefs.getLanguage(this)
        progressBar = findViewById(ViewIds.timerProgress)

        topic = ""
        // determine if quiz is part of a course
        if (intent.extras!!.containsKey("called_from_course")) {
            fromCourse = intent.extras!!.getBoolean("called_from_course")
        }
        // if from course, get course info
        if (fromCourse) {
            // get course id
            courseId = intent.extras!!.getInt("course_id")
            // make time 1 second
            timeLimit = 1000
            // The bar is hidden because showQuestion starts the timer only outside course mode.
            progressBar.visibility = View.INVISIBLE
        } else {
            // gets the topic
            topic = intent.extras!!.getString("Topic")!!
            // is this premium content?
            premiumTopic = VocabUtils.isFeaturedTopic(topic)
        }

        // create database
        initDatabase(this)

        // points label
        pointsText = findViewById(ViewIds.pointsText)
        // set appearance
        var font = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        pointsText.setTypeface(font)

        // options
        optionButton1 = findViewById(ViewIds.option1)
        optionButton1.setTypeface(font)
        optionButton2 = findViewById(ViewIds.option2)
        optionButton2.setTypeface(font)
        optionButton3 = findViewById(ViewIds.option3)
        optionButton3.setTypeface(font)
        optionButton4 = findViewById(ViewIds.option4)
        optionButton4.setTypeface(font)

        // picture
        pictureButton = findViewById(ViewIds.pictureButton)

        // Reads the stored score once; after this the label is updated locally by the coin
        // animation.
        points = UserPrefs.getScore(this)
        pointsText.setText(points.toString())

        // Both icons are preloaded at fixed sizes, so showFeedback only has to switch which one is
        // visible.
        loadImage(findViewById(ViewIds.correctImage), DrawableIds.correctIcon, 80, 80)
        loadImage(findViewById(ViewIds.wrongImage), DrawableIds.failImage, 120, 120)

        // feedback panel shown after a correct answer
        quizLayout = findViewById(ViewIds.answerFeedbackLayout)
        // The panel stays hidden until the first right answer.
        quizLayout.visibility = View.INVISIBLE

        // correct choice animation
        starImage = findViewById(ViewIds.starImage)
        // load ok image
        Glide.with(this)
            .load(Uri.parse("file:///android_asset/images/star1_1.png"))
            .apply(
                ((ImageLoadOptions()
                    .placeholder(DrawableIds.placeholderImage) as ImageLoadOptions)
                    .error(DrawableIds.placeholderImage) as ImageLoadOptions)
                    .override(150, 150)
            )
            .into(starImage)

        feedbackText = findViewById(ViewIds.feedbackText)
        feedbackText.setTypeface(
            TypefaceCache.loadTypeface(
                "fonts/Dosis-Bold.ttf",
                this
            )
        )

        actionButton = findViewById(ViewIds.continueButton)
        actionButton.setTypeface(
            TypefaceCache.loadTypeface(
                "fonts/Dosis-Bold.ttf",
                this
            )
        )
        // Localized through the language read above; showCourseResult reuses the same label for
        // its pass button.
        actionButton.text = VocabUtils.getContinueLabel(language)
        actionButton.setOnClickListener(this)
        findViewById<View>(ViewIds.nextArea).setOnClickListener(this)

        // bonus points label
        findViewById<TextView>(ViewIds.bonusPointsText).setTypeface(
            TypefaceCache.loadTypeface(
                "fonts/Dosis-Bold.ttf",
                this
            )
        )

        VocabUtils.playTadaAnimation(findViewById(ViewIds.feedbackContainer))
        startBounceLoop(findViewById(ViewIds.continueButton))

        optionButton1.setOnClickListener(this)
        optionButton2.setOnClickListener(this)
        optionButton3.setOnClickListener(this)
        optionButton4.setOnClickListener(this)
        findViewById<View>(ViewIds.backButton).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.backLayout).setOnClickListener(this)

        // topic label
        font = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        val labelTopic = findViewById<TextView>(ViewIds.topicTitle)
        labelTopic.setTypeface(font)
        // Course mode shows the intent's course_title. A topic of "-" gets a generic heading,
        // premium topics use AppUtils.getTopicTitle, and other topics go through
        // TopicEnum.valueOf, which throws if the name matches no constant.
        labelTopic.text = if (!fromCourse) {
            if (!topic.equals("-", ignoreCase = true)) {
                if (!premiumTopic) {
                    VocabUtils.localizedTopic(TopicEnum.valueOf(topic), language)
                } else {
                    topics.AppUtils.getTopicTitle(topic)
                }
            } else {
                "Pick the right vocab"
            }
        } else {
            intent.extras!!.getString("course_title")
        }

        // Must run before showQuestion: an empty course list goes straight to showCourseResult,
        // which uses courseResultLayout and courseNextButton.
        initCourseViews()

        wordList = if (!fromCourse) {
            // The !! turns a null word list into an exception that ends onCreate.
            AppUtils.getTopicWords(this, topic)!!
        } else {
            loadVocabCourse(this, courseId)
        }
        // Its init block reads progressBar, so progressBar has to be assigned first. It is created
        // before showQuestion, which starts it.
        quizTimer = QuizTimer(timeLimit.toLong(), tickInterval.toLong())
        onQuestionReset()
        // The shuffle comes first so that the reordering below works on an already random list.
        Collections.shuffle(wordList)
        // sort by pass, then show
        if (!fromCourse) {
            // Passes the words stored under the trimmed, lowercased topic key and "10" to
            // AppUtils.sortPassedLast and keeps its result. Any exception, including a null course
            // from the !!, leaves the shuffled list unchanged.
            try {
                val localCourse = getCourse()!!
                val key = topic.trim().lowercase()
                val passedWords = localCourse.loadWords(key, "10")
                wordList = AppUtils.sortPassedLast(passedWords, wordList)
            } catch (e: Exception) {
            }
        }

        // show the first question
        showQuestion()

        // show ad
        if (UserPrefs.getHideAds(this) == 0) {
            // Only a stored hide-ads value of 0 loads a banner; any other value leaves adView
            // null.
            loadBannerAd()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * The isInitialized check covers an onCreate that failed before the timer was built.
     * Cancelling stops onFinish from calling showQuestion on a destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::quizTimer.isInitialized) {
            quizTimer.cancel()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Restores the four distinct blue shades, which replaces the green or red background left from
     * the previous answer.
     */
    private fun resetOptionColors() {
        optionButton1?.setBackgroundColor(Color.parseColor("#0F9FEF"))
        optionButton2?.setBackgroundColor(Color.parseColor("#1EA7F4"))
        optionButton3?.setBackgroundColor(Color.parseColor("#32B2F9"))
        optionButton4?.setBackgroundColor(Color.parseColor("#4EBCF9"))
    }

    /**
     * Advances to the next word and fills the screen for it. Past the last word it shows either a
     * message (topic mode) or the course result. Any exception ends the method quietly, and if
     * that happens before the timer start, the timer does not run for that question.
     */
    private fun showQuestion() {
        findViewById<View>(ViewIds.questionArea).visibility = View.VISIBLE
        quizLayout.visibility = View.INVISIBLE

        val choices: MutableList<String> = ArrayList()
        try {
            // Incrementing first means a timeout and a continue tap both move forward by exactly
            // one.
            questionIndex++
            if (questionIndex < wordList.size) {
                // Re-enables the buttons that answer_click disabled after the previous right
                // answer.
                enableOptions()

                // reset color
                resetOptionColors()
                val wordItem = wordList[questionIndex]
                if (!premiumTopic) {
                    // Regular topics load the picture through VocabUtils.loadVocabImage. Premium
                    // topics use AppUtils.loadImageIntoButton with a remote base path built from
                    // the topic. Both request 250 by 250.
                    VocabUtils.loadVocabImage(
                        this,
                        pictureButton,
                        wordItem.imageName,
                        250,
                        250
                    )
                } else {
                    val path = "https://content.example/e4k_premium/vocab/$topic"
                    topics.AppUtils.loadImageIntoButton(
                        this,
                        pictureButton,
                        wordItem.imageName,
                        250,
                        250,
                        path
                    )
                }
                val questionLabel = findViewById<TextView>(ViewIds.questionText)
                // The prompt is the localized field chosen by getLocalizedWord, while the buttons
                // show subjects.
                questionLabel.text = getLocalizedWord(wordItem)
                // add right choice
                choices.add(wordItem.subject)
                // get all words
                val shuffledWords = ArrayList(wordList)
                // shuffle words
                Collections.shuffle(shuffledWords)
                // add maximum of three random words as choices
                var count = 0

                // Takes other words from a shuffled copy, skipping any whose subject matches the
                // answer without regard to case. Example: for answer "cat" in a ten-word list,
                // entries "Cat" or "cat" are skipped and the loop stops after three others, giving
                // four choices.
                for (vocabQuiz in shuffledWords) {
                    // compare subject for topic, regardless of capitalization
                    if (!vocabQuiz.subject.equals(wordItem.subject, ignoreCase = true)) {
                        // add choice
                        choices.add(vocabQuiz.subject)
                        count++
                    }
                    // once there are three words, we are done
                    if (count >= 3) break
                }

                // shuffle choices
                Collections.shuffle(choices)

                // then populate choices
                optionButton1.text = choices[0]
                // Needs at least four distinct subjects in the list; with fewer, choices[3] throws
                // and the catch below ends the method.
                optionButton2.text = choices[1]
                optionButton3.text = choices[2]
                optionButton4.text = choices[3]

                // 2 minutes per quiz
                if (!fromCourse) {
                    // Calling start again restarts the countdown from the full limit, so each
                    // question gets its own two minutes.
                    quizTimer.start()
                }
            } else {
                // questionIndex is now past the end, which also makes answer_click ignore later
                // taps.
                if (!fromCourse) {
                    topics.AppUtils.showMessageDialog(this, "You've finished all quizzes.")
                }
                // in course mode, show the course result
                else {
                    showCourseResult(true)
                }
            }
        } catch (e: Exception) {
        }
    }

    // disable button once question is answered
    private fun disableOptions() {
        optionButton1.isEnabled = false
        optionButton2.isEnabled = false
        optionButton3.isEnabled = false
        optionButton4.isEnabled = false
    }

    // enable after feedback (correct/incorrect)
    private fun enableOptions() {
        optionButton1.isEnabled = true
        optionButton2.isEnabled = true
        optionButton3.isEnabled = true
        optionButton4.isEnabled = true
    }

    /**
     * Checks the tapped button's text against the current word. A right answer scores and shows
     * feedback; a wrong one marks the button red, plays a sound and leaves the question open.
     */
    fun answer_click(view: View) {
        // Guards against taps after the list is finished, when wordList[questionIndex] would be
        // out of range.
        if (questionIndex < wordList.size) {
            val btn = view as Button
            val selection = btn.text.toString()

            // check if answer matches selection, regardless of capitalization
            val isCorrect =
                selection.equals(wordList[questionIndex].subject, ignoreCase = true)
            // The comparison ignores case, matching how showQuestion excludes duplicates of the
            // answer.
            if (isCorrect) {
                findViewById<View>(ViewIds.questionArea).visibility =
                    View.INVISIBLE
                quizLayout.visibility = View.VISIBLE

                // animate points
                showPointsAnimation()

                showFeedback(true)

                // show correct
                view.setBackgroundResource(DrawableIds.greenButton)

                // The score goes up by 3 through UserPrefs.addPoints, matching the "+3" label and
                // the three coins.
                correctCount++

                UserPrefs.addPoints(this, 3)

                // Passes the current page index plus 3 to AppUtils.setRemainder.
                AppUtils.setRemainder(AppUtils.getPageIndex() + 3)

                topics.AppUtils.addAccumulatedBonus(this)

                // store passed word
                if (!fromCourse) {
                    // getCourse may return null, and then the word is simply not recorded. The key
                    // here is the lowercased topic without trimming.
                    val localCourse = getCourse()
                    if (localCourse != null) {
                        val wordItem = wordList[questionIndex]
                        val key = topic.lowercase()
                        localCourse.insertWordIfAbsent(wordItem, key, "10")
                    }
                }

                onQuestionReset()

                // Blocks further taps so one question cannot score twice; showQuestion re-enables
                // the buttons.
                disableOptions()

                // stop timer
                quizTimer.cancel()

                // Timing: the text bounces in over 700 ms. The container, hidden first, starts
                // bouncing in at 500 ms, and ViewRevealListener makes it visible when that
                // animation starts.
                try {
                    // hide the panel until it is animated back in
                    findViewById<View>(ViewIds.feedbackContainer).visibility = View.INVISIBLE

                    // show feedback
                    YoYo.with(getBounceInLeft())
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(700)
                        .repeat(0)
                        .playOn(feedbackText)

                    // then animate the panel back in
                    val handler = Handler()
                    // Handler() binds to this thread's looper, which is the main thread here, so
                    // the delayed call runs on the UI thread.
                    handler.postDelayed({ playCorrectAnimation() }, 500)
                } catch (ex: Exception) {
                }
            } else {
                // show incorrect
                view.setBackgroundResource(DrawableIds.redButton)

                // On a wrong answer the buttons stay enabled and the timer keeps running, so the
                // child can try another option.
                mediaPlayer = MediaPlayer.create(this, StringRes.wrongAnswerSound)
                prepareAndStartPlayer(mediaPlayer)
            }
        }
    }

    private fun onQuestionReset() {}

    /**
     * Flies three coins from the coin icon toward the coin target over 1000 ms. Each arrival adds
     * one to the label, so a score of 10 shows 13 when the flight ends.
     */
    private fun showPointsAnimation() {
        val iconView = findViewById<ImageView>(ViewIds.coinIcon)
        val bottomView = findViewById<View>(ViewIds.coinTarget)

        CoinAnimator(iconView, bottomView, 3, 100f)
            .setDuration(1000)
            .setListener(object : CoinAnimator.CoinAnimatorListener {
                override fun onStarted() {}
                override fun onCoinArrived(arrivedIndex: Int) {
                    // normal usage
                    points++
                    pointsText.text = points.toString()
                }

                override fun onFinished() {}
                override fun onCancelled() {}
                override fun onRepeat() {}
            })
            .startFlight()
    }

    /**
     * Bounces the feedback container in from the right over 500 ms; the listener makes it visible
     * as the animation starts.
     */
    private fun playCorrectAnimation() {
        YoYo.with(getBounceInRight())
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .withListener(ViewRevealListener(this))
            .playOn(findViewById(ViewIds.feedbackContainer))
    }

    /**
     * Sets the sound, text, colour and icons for a result. answer_click only passes true.
     */
    private fun showFeedback(isCorrect: Boolean) {
        if (isCorrect) {
            // show star
            mediaPlayer = MediaPlayer.create(this, StringRes.correctSound)
            prepareAndStartPlayer(mediaPlayer)
            feedbackText.setTextColor(Color.rgb(53, 219, 68))
            feedbackText.text = "CORRECT"
            starImage.visibility = View.VISIBLE
            // Clearing the animation in the other branch stops this star animation from continuing
            // while the star is hidden.
            val alp = AnimRes.starAnimation
            val animation = AnimationUtils.loadAnimation(this, alp)
            starImage.startAnimation(animation)
            findViewById<ImageView>(ViewIds.wrongImage).visibility =
                View.GONE
            findViewById<TextView>(ViewIds.bonusPointsText).text = "+3"
            findViewById<View>(ViewIds.correctImage).visibility = View.VISIBLE
            // Brings the panel to the front so it draws above the question views that share its
            // parent.
            findViewById<View>(ViewIds.feedbackContainer).bringToFront()
        } else {
            // bring up look of sadness
            mediaPlayer = MediaPlayer.create(this, StringRes.tryAgainSound)
            prepareAndStartPlayer(mediaPlayer)
            feedbackText.setTextColor(Color.rgb(255, 99, 2))
            feedbackText.text = "TRY AGAIN"
            starImage.clearAnimation()
            starImage.visibility = View.INVISIBLE
            findViewById<ImageView>(ViewIds.wrongImage).visibility =
                View.VISIBLE
            findViewById<TextView>(ViewIds.bonusPointsText).text = ""
            findViewById<View>(ViewIds.correctImage).visibility = View.GONE
        }
    }

    /**
     * Picks the WordItem field shown as the question for the stored language code, read fresh from
     * UserPrefs. For example "fr" yields item.definition. Unknown codes give an empty string,
     * which leaves the prompt blank.
     */
    private fun getLocalizedWord(item: WordItem): String {
        return when (UserPrefs.getLanguage(this)) {
            "en" -> item.phonetic
            "cns" -> item.informal
            "cnt" -> item.slang
            "pt" -> item.origin
            "ru" -> item.note
            "ja" -> item.category
            "ko" -> item.level
            "fr" -> item.definition
            "de" -> item.usage
            "nl" -> item.context
            "it" -> item.tag
            "th" -> item.translation
            "hi" -> item.region
            "po" -> item.memo
            "bn" -> item.usageNote
            "vi" -> item.synonym
            "ar" -> item.answer
            "he" -> item.mood
            "ro" -> item.kind
            "hu" -> item.gloss
            "cs" -> item.formal
            "es" -> item.example
            "tr" -> item.source
            "id" -> item.hint
            "ms" -> item.alternate
            "nb" -> item.plural
            "sv" -> item.label
            "da" -> item.variant
            "uk" -> item.form
            "gr" -> item.theme
            else -> ""
        }
    }

    /**
     * Loads a drawable into an ImageView with the placeholder used both while loading and on
     * error. A width and height of 0 together mean no size override; any other pair is passed to
     * override.
     */
    private fun loadImage(view: ImageView?, drawable: Int, width: Int, height: Int) {
        try {
            val requestBuilder = if (width == 0 && height == 0) {
                Glide.with(this)
                    .load(drawable)
                    .apply(
                        (ImageLoadOptions()
                            .placeholder(DrawableIds.placeholderImage) as ImageLoadOptions)
                            .error(DrawableIds.placeholderImage)
                    )
            } else {
                Glide.with(this)
                    .load(drawable)
                    .apply(
                        ((ImageLoadOptions()
                            .placeholder(DrawableIds.placeholderImage) as ImageLoadOptions)
                            .error(DrawableIds.placeholderImage) as ImageLoadOptions)
                            .override(width, height)
                    )
            }
            // A null view throws here, and the catch swallows it, so nothing is loaded.
            requestBuilder.into(view!!)
        } catch (ex: Exception) {
        }
    }

    /**
     * Hides the course result panel, sets its fonts and wires courseNextButton, whose click goes
     * through onClick to closeQuiz.
     */
    private fun initCourseViews() {
        courseResultLayout = findViewById(ViewIds.courseResultLayout)
        courseResultLayout.visibility = View.INVISIBLE
        var tf = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        // set typeface
        var tv = findViewById<TextView>(ViewIds.courseResultTitle)
        tv.typeface = tf
        tv = findViewById(ViewIds.courseResultMessage)
        tv.typeface = tf

        // button
        courseNextButton = findViewById(ViewIds.courseNextButton)
        courseNextButton.typeface = tf
        courseNextButton.setOnClickListener(this)
    }

    /**
     * Replaces the quiz with the result panel. true shows the pass image, a green continue button
     * and a well-done title; false shows the fail image and red text. showQuestion calls this only
     * with true, once the course words run out.
     */
    private fun showCourseResult(isRight: Boolean) {
        courseResultLayout.visibility = View.VISIBLE
        quizLayout.visibility = View.INVISIBLE
        if (isRight) {
            VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.courseResultImage), DrawableIds.passImage, 200, 200)
            courseNextButton.setBackgroundResource(DrawableIds.greenButton)
            courseNextButton.text = VocabUtils.getContinueLabel(language)
            findViewById<TextView>(ViewIds.courseResultTitle).text = topics.AppUtils.getWellDoneMessage(language)
            findViewById<TextView>(ViewIds.courseResultMessage).text = ""
            findViewById<TextView>(ViewIds.courseResultTitle).setTextColor(Color.rgb(46, 198, 70))
            mediaPlayer = MediaPlayer.create(this, StringRes.passSound)
        } else {
            VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.courseResultImage), DrawableIds.failImage, 200, 200)
            courseNextButton.setBackgroundResource(DrawableIds.failButton)
            courseNextButton.text = VocabUtils.tryAgainLabel(language)
            findViewById<TextView>(ViewIds.courseResultTitle).text = "FAIL"
            findViewById<TextView>(ViewIds.courseResultMessage).text = "You have to pass all words"
            findViewById<TextView>(ViewIds.courseResultTitle).setTextColor(Color.rgb(215, 20, 27))
            mediaPlayer = MediaPlayer.create(this, StringRes.failSound)
        }
        // Each branch assigns its own sound first, so the shared start call plays the matching
        // one.
        prepareAndStartPlayer(mediaPlayer)
        YoYo.with(Techniques.BounceIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(findViewById(ViewIds.courseResultImage))
    }

    // timeout
    private fun onTimeout() {
        // Reached only from QuizTimer.onFinish; moving forward skips the current word unscored.
        showQuestion()
    }

    /**
     * Called from the continue button or the next area. The text slides out over 300 ms, then the
     * container slides out, and the next question appears when that second animation ends.
     */
    fun dismissFeedback() {
        try {
            YoYo.with(getSlideOutLeft())
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(300)
                .repeat(0)
                .playOn(feedbackText)

            // then slide the panel out
            val handler = Handler()
            handler.postDelayed({ playEntranceAnimation() }, 300)
        } catch (ex: Exception) {
        }
    }

    /**
     * Slides the feedback container out to the right over 300 ms; NextQuestionListener shows the
     * next question when it finishes.
     */
    private fun playEntranceAnimation() {
        YoYo.with(getSlideOutRight())
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(300)
            .repeat(0)
            .withListener(NextQuestionListener(this))
            .playOn(findViewById(ViewIds.feedbackContainer))
    }

    /**
     * Keeps the container visible while it slides out, then calls showQuestion. Both actions are
     * posted to a Handler so they run after the current animator callback.
     */
    private class NextQuestionListener(private val form: VocabQuizForm) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            val handler = Handler()
            handler.post(ShowViewRunnable(form))
        }

        /**
         * showQuestion hides quizLayout and shows the question area, so the panel's end position
         * does not matter.
         */
        override fun onAnimationEnd(animator: Animator) {
            val handler = Handler()
            handler.post(NextQuestionRunnable(form))
        }

        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}

        private class ShowViewRunnable(private val form: VocabQuizForm) : Runnable {
            override fun run() {
                form.findViewById<View>(ViewIds.feedbackContainer).visibility = View.VISIBLE
            }
        }

        private class NextQuestionRunnable(private val form: VocabQuizForm) : Runnable {
            override fun run() {
                form.showQuestion()
            }
        }
    }

    /**
     * Makes the feedback container visible at the start of its bounce-in; answer_click hid it
     * beforehand so it would not show before the animation.
     */
    private class ViewRevealListener(private val form: VocabQuizForm) :
        Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
            val handler = Handler()
            handler.post(RevealViewRunnable(form))
        }

        override fun onAnimationEnd(animator: Animator) {}
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}

        private class RevealViewRunnable(private val form: VocabQuizForm) :
            Runnable {
            override fun run() {
                form.findViewById<View>(ViewIds.feedbackContainer).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Countdown that mirrors the remaining time on progressBar. Its max equals the start time in
     * milliseconds, so each tick sets the progress directly to millisUntilFinished.
     */
    private inner class QuizTimer(startTime: Long, interval: Long) :
        CountDownTimer(startTime, interval) {
        init {
            progressBar.max = startTime.toInt()
            progressBar.setProgress(progressBar.max)
        }

        /**
         * Example: with 120000 ms and 100 ms ticks, after 30 seconds the progress reads about
         * 90000, three quarters of the bar.
         */
        override fun onTick(millisUntilFinished: Long) {
            progressBar.setProgress(millisUntilFinished.toInt())
        }

        /**
         * Clears the bar, then advances through onTimeout unless answered is set. Cancelling in
         * answer_click stops this from running after a right answer.
         */
        override fun onFinish() {
            progressBar.setProgress(0)
            // on time out
            if (!answered) {
                onTimeout()
            }
        }
    }
}
