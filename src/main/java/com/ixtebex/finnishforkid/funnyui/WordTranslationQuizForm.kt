/*
 * Runs a multiple-choice vocabulary quiz. Each question shows a word's subject and four buttons
 * holding translations in the user's language: one belongs to the current word and three come from
 * other words. onCreate reads the intent extras to pick a mode. Topic mode loads a topic's word
 * list, runs a countdown per question and moves passed words via sortPassedLast. Course mode loads
 * a course list and hides the timer bar. currentIndex is the shared cursor: loadNextQuestion
 * advances it, and answer_click and the speak handler read it. A correct click cancels the timer
 * and shows feedback; Next runs an animation chain whose final listener posts loadNextQuestion.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.finnishforkid.R.anim as AnimRes
import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import com.ixtebex.finnishforkid.R.raw as RawRes
import app.topics.Topic
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.WordItem
import app.topics.AppUtils
import app.topics.getAdaptiveBannerSize
import app.topics.getBounceInLeft
import app.topics.getBounceInRight
import app.topics.getCourse
import app.topics.getSlideOutRight
import app.topics.initDatabase
import app.topics.loadVocabCourse
import app.topics.playMediaItem
import app.topics.prepareAndStartPlayer
import app.topics.startBounceLoop
import app.base.BaseActivity
import android.animation.Animator
import android.graphics.Color
import android.graphics.drawable.Drawable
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
import java.util.ArrayList
import java.util.Collections
import java.util.Locale

/**
 * Implements View.OnClickListener so that a single onClick handles every option, navigation and
 * speak control, dispatching by view id.
 */
class WordTranslationQuizForm : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * 2 * 60 * 1000 = 120000 ms, the per-question countdown in topic mode; course mode
         * replaces it with 1000 before the timer is built.
         */
        private const val TIME_TO_FINISH_QUIZ_MILLLISECONDS = 2 * 60 * 1000
    }

    /**
     * Milliseconds between onTick calls, so over a 120000 ms countdown the progress bar is
     * refreshed about 1200 times.
     */
    private val tickInterval = 100
    private lateinit var player: MediaPlayer
    private lateinit var timerBar: ProgressBar
    /**
     * Built once in onCreate and restarted with start() for each topic-mode question; cancelled on
     * a correct answer and in onDestroy.
     */
    private var questionTimer: QuizCountDownTimer? = null
    /**
     * Read only by the timer's onFinish, which moves to the next question only while this is
     * false.
     */
    private var questionAnswered = false
    private lateinit var feedbackText: TextView
    private var words = ArrayList<WordItem>()
    /**
     * Starts at -1 so the first loadNextQuestion increment lands on index 0; a value equal to
     * words.size means every word has been asked.
     */
    private var currentIndex = -1
    private var correctAnswers = 0
    private lateinit var optionButton1: Button
    private lateinit var optionButton2: Button
    private lateinit var optionButton3: Button
    private lateinit var optionButton4: Button
    private lateinit var questionText: TextView
    private var adView: AdView? = null
    private lateinit var starImage: ImageView
    /**
     * Holds the "Topic" extra in topic mode; "-" selects a generic header, otherwise it is either
     * a featured topic id or a Topic enum name.
     */
    private var topicStr = ""
    private var nextButton: Button? = null
    private var timeLimit = TIME_TO_FINISH_QUIZ_MILLLISECONDS
    private var calledFromCourse: Boolean = false
    private var courseId = 0
    private lateinit var relCourseResult: RelativeLayout
    private lateinit var btnCourseNext: Button
    private var languageCode = ""
    private var isTopicWordList = false
    /**
     * Displayed score, seeded from UserPrefs and bumped by one for each coin that arrives in
     * animateScoreIncrease; the stored points are added separately by UserPrefs.addPoints.
     */
    private var score = 0
    private lateinit var scoreText: TextView
    private lateinit var contentLayout: RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.wordTranslationQuizForm)

        timerBar = findViewById(ViewIds.timerProgress)

        languageCode = UserPrefs.getLanguage(this)

        topicStr = ""
        // The launching intent must carry extras, because every extras access here is forced with
        // !!; without the flag the quiz defaults to topic mode.
        if (intent.extras!!.containsKey("called_from_course")) {
            calledFromCourse = intent.extras!!.getBoolean("called_from_course")
        }

        if (calledFromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            // In course mode the timer is still built with this value, but loadNextQuestion never
            // starts it there, so the hidden bar never drains.
            timeLimit = 1000

            timerBar.visibility = View.INVISIBLE
        } else {
            // Topic mode requires a non-null "Topic" extra; the featured check decides below how
            // the title is looked up.
            topicStr = intent.extras!!.getString("Topic")!!
            isTopicWordList = VocabUtils.isFeaturedTopic(topicStr)
        }

        // Runs before the word lists are loaded further down in onCreate.
        initDatabase(this)

        scoreText = findViewById(ViewIds.scoreText)
        scoreText.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))

        optionButton1 = findViewById(ViewIds.option1)
        optionButton1.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this));
        optionButton2 = findViewById(ViewIds.option2)
        optionButton2.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this));
        optionButton3 = findViewById(ViewIds.option3)
        optionButton3.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this));
        optionButton4 = findViewById(ViewIds.option4)
        optionButton4.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this));

        questionText = findViewById(ViewIds.questionText)

        // Shows the stored score before any answers; animateScoreIncrease counts up from this
        // value.
        score = UserPrefs.getScore(this)
        scoreText.setText(score.toString())

        // The correct and wrong icons are loaded once at fixed sizes; playAnswerFeedback later
        // toggles only their visibility.
        loadImage(findViewById(ViewIds.correctImage), DrawableIds.correctIcon, 80, 80)
        loadImage(findViewById(ViewIds.wrongImage), DrawableIds.failImage, 120, 120)

        contentLayout = findViewById(ViewIds.resultLayout)

        contentLayout.visibility = View.INVISIBLE

        starImage = findViewById(ViewIds.starImage)

        // The star is loaded from the app's assets at 150x150, falling back to the placeholder if
        // the load fails.
        Glide.with(this)
            .load(Uri.parse("file:///android_asset/images/star1_1.png"))
            .apply(
                RequestOptions()
                    .placeholder(DrawableIds.placeholderImage)
                    .error(DrawableIds.placeholderImage)
                    .override(150, 150)
            )
            .into(starImage)

        feedbackText = findViewById(ViewIds.feedbackText)
        feedbackText.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this));

        nextButton = findViewById(ViewIds.nextButton)
        nextButton?.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this));
        nextButton?.setText(VocabUtils.getContinueLabel(languageCode))
        nextButton!!.setOnClickListener(this)
        // Both the Next button and its surrounding layout route through onClick to
        // onNextRequested, so a tap anywhere in that area advances.
        findViewById<View>(ViewIds.nextLayout).setOnClickListener(this)

        findViewById<TextView>(ViewIds.bonusText).setTypeface(
            TypefaceCache.loadTypeface(
                "fonts/Dosis-Bold.ttf",
                this
            )
        )
        VocabUtils.playTadaAnimation(findViewById(ViewIds.feedbackPanel))
        startBounceLoop(findViewById(ViewIds.nextButton))

        optionButton1.setOnClickListener(this)
        optionButton2.setOnClickListener(this)
        optionButton3.setOnClickListener(this)
        optionButton4.setOnClickListener(this)

        findViewById<ImageButton>(ViewIds.speakButton).setOnClickListener(this)
        findViewById<View>(ViewIds.backButton)
            .setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.backLayout)
            .setOnClickListener(this)
        val topicName = findViewById<TextView>(ViewIds.titleText)
        topicName.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this));
        // Header choice: course mode uses the "course_title" extra; "-" gives a fixed prompt; a
        // featured topic uses its stored title; any other value must match a Topic enum name, or
        // valueOf throws IllegalArgumentException.
        val headerText: String? = if (!calledFromCourse) {
            if (topicStr.equals("-", ignoreCase = true)) {
                "Pick the right vocab"
            } else {
                if (!isTopicWordList) {
                    VocabUtils.localizedTopic(
                        Topic.valueOf(topicStr),
                        UserPrefs.getLanguage(this)
                    )
                } else {
                    topics.AppUtils.getTopicTitle(topicStr)
                }
            }
        } else {
            intent.extras!!.getString("course_title")
        }
        topicName.text = headerText

        // Must run before loadNextQuestion, since reaching the end of a course calls
        // showCourseResult, which reads relCourseResult and btnCourseNext.
        initCourseResultViews()

        // Topic mode forces a non-null result from getTopicWords; course mode takes the course
        // list as returned.
        words = if (!calledFromCourse) {
            AppUtils.getTopicWords(this, topicStr)!!
        } else {
            loadVocabCourse(this, courseId)
        }
        // Created after timerBar is bound, because the timer's init block writes the bar's max and
        // progress.
        questionTimer = QuizCountDownTimer(timeLimit.toLong(), tickInterval.toLong())
        clearQuizState()
        // Shuffles first, then in topic mode reorders with sortPassedLast; if any step in the try
        // throws, the plain shuffled order is kept.
        Collections.shuffle(words)

        if (!calledFromCourse) {
            try {
                val course = getCourse()!!
                val topicString: String = topicStr.trim().lowercase(Locale.ROOT)
                val passedWords = course.loadWords(
                    topicString,
                    "10"
                )

                val lookupResult = passedWords

                words = AppUtils.sortPassedLast(
                    lookupResult,
                    words
                )
            } catch (ex: Exception) {
            }
        }

        // Shows the first question, which also starts the countdown in topic mode.
        loadNextQuestion()

        // The banner is requested only when the stored hide-ads flag is 0.
        if(UserPrefs.getHideAds(this) == 0)
            loadAdBanner()
    }

    /**
     * Flies coins from coinImage toward scoreIcon; each onCoinArrived callback adds one to the
     * displayed score, and the other callbacks do nothing.
     */
    private fun animateScoreIncrease() {
        val starImage = findViewById<ImageView>(ViewIds.coinImage)
        val scoreImage = findViewById<View>(ViewIds.scoreIcon)
        CoinAnimator(starImage, scoreImage, 3, 100f)
            .setDuration(1000)
            .setListener(object : CoinAnimator.CoinAnimatorListener {
                override fun onStarted() {

                }

                override fun onCancelled() {

                }

                override fun onCoinArrived(coinCount: Int) {
                    score++
                    scoreText.text = score.toString()
                }

                override fun onRepeat() {

                }

                override fun onFinished() {

                }

            })
            .startFlight()
    }

    /**
     * Binds the course result panel and keeps it hidden until showCourseResult; its button is
     * dispatched in onClick to exitQuiz.
     */
    private fun initCourseResultViews() {
        relCourseResult = findViewById(ViewIds.courseResultLayout)
        relCourseResult.visibility = View.INVISIBLE
        val courseTitle = findViewById<TextView>(ViewIds.courseResultTitle)
        val courseSubTitle = findViewById<TextView>(ViewIds.courseResultSubtitle)
        courseTitle.setTypeface(
            TypefaceCache.loadTypeface(
                "fonts/Dosis-Bold.ttf",
                this
            )
        )
        courseSubTitle.setTypeface(
            TypefaceCache.loadTypeface(
                "fonts/Dosis-Bold.ttf",
                this
            )
        )

        btnCourseNext = findViewById<Button>(ViewIds.courseNextButton)
        btnCourseNext.setTypeface(
            TypefaceCache.loadTypeface(
                "fonts/Dosis-Bold.ttf",
                this
            )
        )
        btnCourseNext.setOnClickListener(this)

    }

    /**
     * Replaces the quiz content with the result panel. success picks the image, button background,
     * label, title colour and sound. The shown code calls it only with true, when a course list is
     * exhausted. Either way, clicking btnCourseNext goes to exitQuiz.
     */
    private fun showCourseResult(success: Boolean) {
        relCourseResult.visibility = View.VISIBLE
        contentLayout.visibility = View.INVISIBLE
        if (success) {
            VocabUtils.loadResizedImage(this, findViewById(ViewIds.courseResultImage), DrawableIds.courseSuccessImage, 200, 200)
            btnCourseNext.setBackgroundResource(DrawableIds.correctBackground)
            btnCourseNext.text = VocabUtils.getContinueLabel(languageCode)
            findViewById<TextView>(ViewIds.courseResultTitle).text = "WELL-DONE"
            findViewById<TextView>(ViewIds.courseResultSubtitle).text = ""
            findViewById<TextView>(ViewIds.courseResultTitle).setTextColor(Color.rgb(46, 198, 70))
            player = MediaPlayer.create(this, RawRes.wellDoneSound)
        } else {
            VocabUtils.loadResizedImage(this, findViewById(ViewIds.courseResultImage), DrawableIds.failImage, 200, 200)
            btnCourseNext.setBackgroundResource(DrawableIds.retryBackground)
            btnCourseNext.text = VocabUtils.tryAgainLabel(languageCode)
            findViewById<TextView>(ViewIds.courseResultTitle).text = "FAIL"
            findViewById<TextView>(ViewIds.courseResultSubtitle).text = "You have to pass all words"
            findViewById<TextView>(ViewIds.courseResultTitle).setTextColor(Color.rgb(215, 20, 27))
            player = MediaPlayer.create(this, RawRes.failSound)
        }
        // The sound created in the branch above is assigned to the shared player field before
        // being started.
        prepareAndStartPlayer(player)

        YoYo.with(Techniques.BounceIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
            .playOn(findViewById<View>(ViewIds.courseResultImage))

    }

    /**
     * Loads a drawable resource through Glide with a placeholder; passing 0 for both width and
     * height skips the size override. Any exception is swallowed, leaving the view unchanged.
     */
    private fun loadImage(imageView: ImageView, imageRes: Int, width: Int, height: Int) {
        try {
            var cur: RequestBuilder<Drawable>
            if (width == 0 && height == 0) {
                cur = Glide.with(this)
                    .load(imageRes)
                    .apply(
                        RequestOptions()
                            .placeholder(DrawableIds.placeholderImage)
                            .error(DrawableIds.placeholderImage)
                    )
            } else {
                cur = Glide.with(this)
                    .load(imageRes)
                    .apply(
                        RequestOptions()
                            .placeholder(DrawableIds.placeholderImage)
                            .error(DrawableIds.placeholderImage).override(width, height)
                    )
            }

            cur.into(imageView)
        } catch (ex: Exception) {
        }
    }

    /**
     * Adds an adaptive banner into adContainer, and the listener shows or hides it based on load
     * success. NoClassDefFoundError is an Error, not an Exception, so it needs its own catch. In
     * both failure paths the view is hidden only if it was already created.
     */
    private fun loadAdBanner() {
        try {
            val adContainer = findViewById<View>(ViewIds.adContainer) as LinearLayout
            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            adView!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
            }
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            val request = AdRequest.Builder().build()

            adView!!.setAdSize(getAdaptiveBannerSize(this))
            adView!!.loadAd(request)
        } catch (exc: NoClassDefFoundError) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        } catch (ex: java.lang.Exception) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Called only from the timer's onFinish when the countdown runs out unanswered.
     */
    private fun advanceQuestion() {
        // Time has passed, move to next question.
        loadNextQuestion()
    }

    /**
     * Advances currentIndex and fills the four buttons, or ends the quiz when the list runs out.
     * The question panel is shown and the result layout hidden first, so feedback from the
     * previous answer disappears.
     */
    private fun loadNextQuestion() {
        findViewById<View>(ViewIds.questionPanel).visibility = View.VISIBLE
        contentLayout.visibility = View.INVISIBLE
        val arr = ArrayList<String>()
        try {
            // Incremented before the bounds check, so after the last word currentIndex stays at
            // words.size; answer_click then ignores clicks, and the speak handler clamps it back.
            currentIndex++

            if (currentIndex < words.size) {
                // Re-enables the buttons disabled after a correct answer and restores their blue
                // colours, which the answer backgrounds overwrote.
                enableOptionButtons()
                applyOptionColors()

                val item: WordItem = words[currentIndex]!!

                questionText.text = item.subject

                    // The correct translation goes in first, and the shuffle below moves it to a
                    // random button.
                    val firstItem = getLocalizedWord(item)

                    arr.add(firstItem)

                var tempIndex = 0
                // Distractors come from a shuffled copy, so the main list's order and currentIndex
                // are not disturbed.
                val randomWords = words.clone() as ArrayList<WordItem>
                Collections.shuffle(randomWords)
                for (rndItem in randomWords) {
                    // Skips every word whose subject matches the current one, ignoring case.
                    // Example: with words A, B, C, D, E and A current, the copy might give C, A,
                    // E, B, and arr becomes [A's, C's, E's, B's] after three additions.
                    if (!(rndItem.subject
                            .equals(item.subject, ignoreCase = true)) // Farkli kelimeder olmasina dikkat et
                    ) {
                            val i_lang = getLocalizedWord(rndItem)
                            arr.add(i_lang)
                        tempIndex++
                    }

                    // Checked after every item, skipped or not; tempIndex counts only added
                    // distractors, so the loop stops once three are in. If fewer than three other
                    // subjects exist, arr has under four entries, arr[3] throws, and the catch
                    // ends the method silently without starting the timer.
                    if (tempIndex < 3) continue else break
                }
                Collections.shuffle(arr)
                optionButton1.text = arr[0]
                optionButton2.text = arr[1]
                optionButton3.text = arr[2]
                optionButton4.text = arr[3]

                // Only topic mode times each question.
                if (!calledFromCourse) {
                    questionTimer!!.start()
                }
            } else {
                // Topic mode shows a finishing dialog, while course mode shows the success panel;
                // this branch is the only caller of showCourseResult.
                if (!calledFromCourse) {
                    topics.AppUtils.showMessageDialog(this, "You've finished all quizzes.")
                } else {
                    showCourseResult(true)
                }
            }
        } catch (ex: Exception) {

        } finally {

        }
    }

    /**
     * Picks the WordItem field that holds the translation for the user's language code. Matching
     * is exact and case-sensitive. An unlisted code returns an empty string, so all four options
     * read empty and any click compares equal in answer_click.
     */
    private fun getLocalizedWord(item: WordItem): String {
        var word = ""
        when (languageCode) {
            "nl" -> word = item.context
            "en" -> word = item.phonetic
            "fi" -> word = item.subject
            "tr" -> word = item.source
            "sv" -> word = item.label
            "de" -> word = item.usage
            "da" -> word = item.variant
            "nb" -> word = item.plural
            "es" -> word = item.example
            "fr" -> word = item.definition
            "it" -> word = item.tag
            "pt" -> word = item.origin
            "ro" -> word = item.kind
            "gr" -> word = item.theme
            "ru" -> word = item.note
            "cs" -> word = item.formal
            "po" -> word = item.memo
            "cnt" -> word = item.slang
            "cns" -> word = item.informal
            "ja" -> word = item.category
            "ko" -> word = item.level
            "hu" -> word = item.gloss
            "uk" -> word = item.form
            "hi" -> word = item.region
            "ar" -> word = item.answer
            "he" -> word = item.mood
            "th" -> word = item.translation
            "vi" -> word = item.synonym
            "bn" -> word = item.usageNote
            "id" -> word = item.hint
            "ms" -> word = item.alternate
        }
        return word
    }

    /**
     * Inner class so it can write the activity's timerBar. The init block sets max and progress to
     * the full duration, for example 120000, so the bar starts full.
     */
    private inner class QuizCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        init {
            timerBar.max = millisInFuture.toInt()
            timerBar.progress = millisInFuture.toInt()
        }

        /**
         * Empties the bar and, if the question is still open, advances without any feedback.
         */
        override fun onFinish() {
            timerBar.progress = 0

            if (!questionAnswered) {
                advanceQuestion()
            }
        }

        /**
         * Progress equals the remaining milliseconds, so the bar drains from max to 0 as time
         * passes.
         */
        override fun onTick(millisUntilFinished: Long) {
            timerBar.progress = millisUntilFinished.toInt()
        }
    }

    /**
     * Compares the clicked button's text with the current word's translation, ignoring case.
     * Clicks are ignored once currentIndex has passed the end of the list.
     */
    fun answer_click(v: View) {
        if (currentIndex < words.size) {
            val btnMyWord = v as Button
            val userAnswer = btnMyWord.text.toString()
            val results = words[currentIndex]!!

            if (userAnswer.equals(
                    getLocalizedWord(results), ignoreCase = true
                )
            ) {
                // A correct answer swaps the question panel for the result layout; the result
                // layout is hidden again by loadNextQuestion.
                findViewById<View>(ViewIds.questionPanel).visibility = View.INVISIBLE
                contentLayout.visibility = View.VISIBLE

                animateScoreIncrease()
                playAnswerFeedback(true)
                v.setBackgroundResource(DrawableIds.correctBackground)

                correctAnswers++

                UserPrefs.addPoints(this, 3)
                AppUtils.setRemainder(AppUtils.getPageIndex() + 3)
                topics.AppUtils.addAccumulatedBonus(this)
                clearQuizState()
                // Disabling the buttons blocks a second scoring click on the same question.
                disableOptionButtons()
                // Cancelling stops onFinish from auto-advancing, so only the Next control moves on
                // after a correct answer.
                questionTimer!!.cancel()

                try {
                    // The panel is hidden here and made visible again by ShowViewAnimationListener
                    // as its bounce-in starts, 500 ms later.
                    val starImage = findViewById<View>(ViewIds.feedbackPanel)

                    starImage.visibility = View.INVISIBLE

                    YoYo.with(getBounceInRight()).pivot(
                        Float.MAX_VALUE,
                        Float.MAX_VALUE
                    )
                        .interpolate(AccelerateDecelerateInterpolator()).delay(0)
                        .duration(700).repeat(0)
                        .playOn(feedbackText)

                    val form = this
                    Handler().postDelayed({ playCorrectAnswerTransition(form) }, 500)
                } catch (ex: java.lang.Exception) {
                }

            } else {
                // A wrong answer only marks the button and plays a sound. The buttons stay enabled
                // and the timer keeps running, so the user can try again until time runs out.
                v.setBackgroundResource(DrawableIds.wrongBackground)
                player = MediaPlayer.create(this, RawRes.wrongSound)
                prepareAndStartPlayer(player)
            }
        }
    }

    private fun disableOptionButtons() {
        optionButton1.isEnabled = false
        optionButton2.isEnabled = false
        optionButton3.isEnabled = false
        optionButton4.isEnabled = false
    }

    private fun enableOptionButtons() {
        optionButton1.isEnabled = true
        optionButton2.isEnabled = true
        optionButton3.isEnabled = true
        optionButton4.isEnabled = true
    }

    override fun onBackPressed() {
        exitQuiz()
    }

    /**
     * Cancelling stops pending ticks and onFinish from touching views or loading questions after
     * the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        questionTimer?.cancel()
    }

    private fun exitQuiz() {
        finish()
    }

    /**
     * Routes all registered clicks by view id; the course result button shares the back handling
     * and closes the quiz.
     */
    override fun onClick(v: View) {
        val id = v.id
        if ((id == ViewIds.option1) || (id == ViewIds.option2) || (id == ViewIds.option3) || (id == ViewIds.option4)) {
            answer_click(v)
        } else if ((id == ViewIds.nextLayout) || (id == ViewIds.nextButton)) {
            onNextRequested()
        } else if ((id == ViewIds.backButton) || (id == ViewIds.backLayout) || (id == ViewIds.courseNextButton)) {
            // Back button
            exitQuiz()
        } else if (id == ViewIds.speakButton) {
            try {
                // After the last question currentIndex equals words.size, so it is pulled back to
                // the last word. With an empty list it becomes -1, and the lookup throws into the
                // silent catch.
                if (currentIndex >= words!!.size) {
                    currentIndex = words!!.size - 1
                }
                // A new MediaPlayer is created for every speak tap and stored in the shared player
                // field.
                player = MediaPlayer()

                playMediaItem(
                    this@WordTranslationQuizForm,
                    words[currentIndex],
                    null,
                    player
                )
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Step one of the Next chain: feedbackText slides out over 300 ms, and a posted call after the
     * same 300 ms starts playNextQuestionTransition.
     */
    fun onNextRequested() {
        try {
            YoYo.with(getSlideOutRight()).pivot(
                Float.MAX_VALUE,
                Float.MAX_VALUE
            )
                .interpolate(AccelerateDecelerateInterpolator()).delay(0)
                .duration(300).repeat(0)
                .playOn(feedbackText)

            val form = this
            Handler().postDelayed({ playNextQuestionTransition(form) }, 300)
        } catch (ex: java.lang.Exception) {
        }
    }

    /**
     * Step two: feedbackPanel bounces in over 300 ms, and NextQuestionAnimationListener posts
     * loadNextQuestion when the animation ends.
     */
    private fun playNextQuestionTransition(form: WordTranslationQuizForm) {
        YoYo.with(getBounceInLeft()).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0)
            .duration(300).repeat(0)
            .withListener(NextQuestionAnimationListener(form))
            .playOn(findViewById<View>(ViewIds.feedbackPanel))
    }

    /**
     * Bounces feedbackPanel in over 500 ms, and its listener makes the panel visible as soon as
     * the animation starts.
     */
    private fun playCorrectAnswerTransition(form: WordTranslationQuizForm) {
        val transitionAnim = getBounceInRight()
        YoYo.with(transitionAnim).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0)
            .duration(500).repeat(0)
            .withListener(ShowViewAnimationListener(form))
            .playOn(
                findViewById<View>(ViewIds.feedbackPanel)
            )
    }

    /**
     * Sets the sound, text, colour and icons for the answer. The shown code calls it only with
     * true; the false branch clears the star animation and the bonus text.
     */
    private fun playAnswerFeedback(isSuccess: Boolean) {
        if (isSuccess) {
            player = MediaPlayer.create(this, RawRes.correctSound)
            prepareAndStartPlayer(player)

            feedbackText.setTextColor(Color.rgb(53, 219, 68))
            feedbackText.text = "CORRECT"
            starImage.visibility = View.VISIBLE
            starImage.startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    AnimRes.starAnimation
                )
            )

            (findViewById<View>(ViewIds.wrongImage) as ImageView).visibility = View.GONE
            (findViewById<View>(ViewIds.bonusText) as TextView).text = "+3"
            findViewById<View>(ViewIds.correctImage).visibility = View.VISIBLE
            // Raises the panel above sibling views so the feedback is drawn on top.
            findViewById<View>(ViewIds.feedbackPanel).bringToFront()

        } else {
            player = MediaPlayer.create(this, RawRes.tryAgainSound)
            prepareAndStartPlayer(player)

            feedbackText.setTextColor(Color.rgb(255, 99, 2))
            feedbackText.text = "TRY AGAIN"
            starImage.clearAnimation()
            starImage.visibility = View.INVISIBLE

            (findViewById<View>(ViewIds.wrongImage) as ImageView).visibility = View.VISIBLE
            (findViewById<View>(ViewIds.bonusText) as TextView).text = ""
            findViewById<View>(ViewIds.correctImage).visibility = View.GONE

        }
    }

    /**
     * Resets each option to its own shade of blue, undoing the correct or wrong backgrounds set in
     * answer_click; it runs for every new question.
     */
    private fun applyOptionColors() {
        optionButton1.setBackgroundColor(Color.parseColor("#0F9FEF"))
        optionButton2.setBackgroundColor(Color.parseColor("#1EA7F4"))
        optionButton3.setBackgroundColor(Color.parseColor("#32B2F9"))
        optionButton4.setBackgroundColor(Color.parseColor("#4EBCF9"))
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }
    private fun clearQuizState() {
    }

    /**
     * Holds the activity and, when an animation starts, posts a runnable that makes feedbackPanel
     * visible. The runnable forces form with !!, so a null form throws when it runs.
     */
    private class ShowViewAnimationListener (private val form: WordTranslationQuizForm?) :
        Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {
            val handler = Handler()
            handler.post(ShowViewRunnable(form))
        }

        override fun onAnimationCancel(animation: Animator) {}

        private class ShowViewRunnable (private val form: WordTranslationQuizForm?) : Runnable {
            override fun run() {
                form!!.findViewById<View>(ViewIds.feedbackPanel).visibility = View.VISIBLE
            }
        }

    }

    /**
     * Used by the Next chain. On start it posts a runnable that shows feedbackPanel; on end it
     * posts loadNextQuestion, so the next question appears only after the bounce-in finishes.
     */
    private class NextQuestionAnimationListener (private val form: WordTranslationQuizForm?) :
        Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator) {
            val handler = Handler()
            handler.post(NextQuestionRunnable(form))
        }

        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationStart(animation: Animator) {
            val handler = Handler()
            handler.post(ShowViewOnStartRunnable(form))
        }

        override fun onAnimationCancel(animation: Animator) {}

        private class NextQuestionRunnable (private val form: WordTranslationQuizForm?) : Runnable {
            override fun run() {
                form!!.loadNextQuestion()
            }
        }

        private class ShowViewOnStartRunnable (private val form: WordTranslationQuizForm?) : Runnable {
            override fun run() {
                form!!.findViewById<View>(ViewIds.feedbackPanel).visibility = View.VISIBLE
            }
        }

    }
}
