/*
 * Runs a listen-and-pick quiz screen. Each round plays a word's audio and shows four picture
 * buttons, and the player taps the picture that matches. onCreate reads the launch extras (either
 * a topic, or a course id and title), loads the question and option word lists, and prebuilds one
 * OptionBuilder per question word into rounds. It then calls advanceToNextRound, which drives
 * every round through the shared roundIndex, the answered flag and the single countdown timer. A
 * first correct tap awards points, records progress and advances 1.5 s later, and timer expiry
 * also advances. After the last round, topic mode offers the next level in a dialog, while course
 * mode shows a pass or fail panel whose button either opens the next game (optionally after an
 * interstitial ad) or restarts the same rounds. HideInfoTask works with this class by hiding its
 * infoLayout once the banner slide-out ends.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.base.BaseActivity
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
import nl.dionsegijn.konfetti.KonfettiView
import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.LearningDatabase
import app.topics.OptionBuilder
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.Topic
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.WordItem
import app.topics.AppUtils
import app.topics.getAdaptiveBannerSize
import app.topics.getBounceInLeft
import app.topics.getCourse
import app.topics.getSlideOutLeft
import app.topics.initDatabase
import app.topics.loadVocabCourse
import app.topics.lookupTranslations
import app.topics.playKonfettiLong
import app.topics.playMediaItem
import app.topics.prepareAndStartPlayer
import java.util.Collections
import java.util.Locale

class GameMediumForm : BaseActivity(), View.OnClickListener {
    // UI
    private lateinit var listenButton: ImageButton
    /**
     * Each choice button carries a tag: showRoundOptions sets "1" on the button whose picture
     * matches the round's answer and "0" on the rest, and imgPic_Click reads the tag to judge a
     * tap.
     */
    private lateinit var choiceButton1: ImageButton
    private lateinit var choiceButton2: ImageButton
    private lateinit var choiceButton3: ImageButton
    private lateinit var choiceButton4: ImageButton
    private lateinit var scoreText: TextView
    private lateinit var infoText: TextView
    /**
     * Internal rather than private so that HideInfoTask can make the banner invisible after its
     * slide-out animation.
     */
    internal lateinit var infoLayout: RelativeLayout
    private lateinit var questionPicture: ImageView
    private lateinit var checkMark: ImageView
    private lateinit var timerBar: ProgressBar
    private lateinit var courseResultLayout: RelativeLayout
    private lateinit var courseNextButton: Button

    // Audio
    private lateinit var mediaPlayer: MediaPlayer

    // Ad
    private var adView: AdView? = null
    /**
     * Holds a loaded interstitial until it is shown, dismissed or fails. onClick treats null here
     * as the signal to skip the ad and open the next level directly.
     */
    private var interstitialAd: InterstitialAd? = null

    // Data
    private lateinit var courseTitle: String
    /**
     * One round is built per entry, in this list's order, so any reordering before the build loop
     * sets the order in which words are asked.
     */
    private lateinit var questionWords: ArrayList<WordItem>
    /**
     * The pool that the four options of each round are drawn from. It is reshuffled before each
     * round is built, so the options vary between rounds.
     */
    private  lateinit var wordPool: ArrayList<WordItem>
    /**
     * rounds[i] holds the options and answer for the question at questionWords[i], and roundIndex
     * indexes into it. In course mode, each entry's ready flag records whether that round was
     * answered correctly.
     */
    private lateinit var rounds: ArrayList<OptionBuilder>
    private lateinit var currentWord: WordItem

    // State
    private var roundIndex = 0
    /**
     * Incremented once per first correct tap. The course pass check counts ready rounds rather
     * than reading this value.
     */
    private var correctCount = 0
    /**
     * Set on the first correct tap of a round and cleared when the next round starts, so further
     * taps on the correct picture do nothing.
     */
    private var answered = false
    /**
     * Decided at the end of a course run; onClick uses it to choose between moving on and
     * restarting.
     */
    private var courseCompleted = false
    private var autoAdvanceDisabled = false
    private var fromCourse = false
    private var premiumTopic = false
    /**
     * True when the course pool had to be topped up to four words, which switches option building
     * to fillOptionsQuick.
     */
    private var wordPoolPadded = false

    // Course
    private var courseId = 0

    // Config
    private var level = 0
    private var score = 0
    /**
     * Per-round time limit passed to RoundCountdownTimer. onCreate sets it to 120000 before the
     * timer is built, so that is the value in use.
     */
    private var timeLimitMillis = 60000
    /**
     * With the 120000 ms limit, ticking every 100 ms gives the bar about 1200 progress updates per
     * round.
     */
    private val tickIntervalMillis = 100
    private var languageCode = "en"
    private var guideText = ""
    private var checkText = ""
    private var topic = ""

    // Timer
    private lateinit var countdown: RoundCountdownTimer

    // ── Lifecycle ─────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.gameMediumForm)

        val extras = intent.extras
        // The extras must exist and carry "level", because the force unwrap throws otherwise.
        // Level 1 or 2 later decides which course progress value is stored and which activity
        // openNextLevel launches.
        level = extras!!.getInt("level")
        topic = ""

        // Without the "called_from_course" key the screen stays in topic mode, which then requires
        // a "Topic" string extra.
        if (intent.extras!!.containsKey("called_from_course")) {
            fromCourse = intent.extras!!.getBoolean("called_from_course")
        }

        if (fromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else {
            topic = intent.extras!!.getString("Topic")!!
            // A featured topic changes where the title comes from. It also loads option images
            // through AppUtils.loadImageIntoButton with a remote base path instead of through
            // VocabUtils.
            premiumTopic = VocabUtils.isFeaturedTopic(topic)
        }

        // Two minutes per round, whatever the extras say.
        timeLimitMillis = 120000

        initDatabase(this)
        languageCode = UserPrefs.getLanguage(this)
        // Must come after languageCode is read, since the lookup uses it to pick the translation.
        loadLocalizedStrings()

        // Score + Texts
        scoreText = findViewById<TextView>(ViewIds.txtScore)
        scoreText.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        infoText = findViewById<TextView>(ViewIds.txtInfo)
        infoText.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        // Lets the banner text shrink to fit, from 40 down to 12 in steps of 1. Unit 2 is
        // TypedValue.COMPLEX_UNIT_SP.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(infoText, 12, 40, 1, 2)
        score = UserPrefs.getScore(this@GameMediumForm)
        scoreText.setText("$score")

        // Bind views
        listenButton = findViewById<ImageButton>(ViewIds.imgListen)
        choiceButton1 = findViewById<ImageButton>(ViewIds.imgPic1)
        choiceButton2 = findViewById<ImageButton>(ViewIds.imgPic2)
        choiceButton3 = findViewById<ImageButton>(ViewIds.imgPic3)
        choiceButton4 = findViewById<ImageButton>(ViewIds.imgPic4)
        timerBar = findViewById<ProgressBar>(ViewIds.progressTimer)
        infoLayout = findViewById<RelativeLayout>(ViewIds.relInfo)
        questionPicture = findViewById<ImageView>(ViewIds.imgQuestion)
        VocabUtils.loadResizedImage(this, questionPicture, DrawableIds.icQuestion, 200, 200)
        checkMark = findViewById<ImageView>(ViewIds.imgCheck)
        VocabUtils.loadResizedImage(this, checkMark, DrawableIds.icCheck, 200, 200)

        // Wire existing click listeners
        findViewById<View>(ViewIds.btnBack).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.relBack).setOnClickListener(this)

        // Topic title
        val topicTitle = findViewById<TextView>(ViewIds.txtTopicTitle)
        topicTitle.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        // Title choice: course mode uses the course_title extra, topic "-" shows "Medium", and a
        // featured topic uses AppUtils.getTopicTitle. Any other topic must be a Topic enum name,
        // because Topic.valueOf throws IllegalArgumentException otherwise.
        topicTitle.setText(if (!fromCourse) if (!topic.equals("-", ignoreCase = true)) if (!premiumTopic) VocabUtils.localizedTopic(
            Topic.valueOf(
                topic
            ), languageCode
        ) else topics.AppUtils.getTopicTitle(topic) else "Medium" else intent.extras!!.getString("course_title")
        )

        // Wire UI click listeners
        listenButton.setOnClickListener { view -> imgListen_Click(view) }
        choiceButton1.setOnClickListener { view -> imgPic_Click(view) }
        choiceButton2.setOnClickListener { view -> imgPic_Click(view) }
        choiceButton3.setOnClickListener { view -> imgPic_Click(view) }
        choiceButton4.setOnClickListener { view -> imgPic_Click(view) }

        // Must run before advanceToNextRound, which touches courseResultLayout, a lateinit that is
        // bound here.
        setupCourseNextButton()

        // Starting at -1 lets the first advanceToNextRound step to round 0.
        roundIndex = -1
        correctCount = 0
        answered = false
        courseCompleted = false

        // Course setup
        if (!fromCourse) {
            // Two fetches are made: wordPool supplies options and is reshuffled per round, while
            // questionWords fixes the round order.
            wordPool = AppUtils.getTopicWords(this, topic)!!
            questionWords = AppUtils.getTopicWords(this, topic)!!
        } else {
            wordPool = loadVocabCourse(this, courseId)
            questionWords = loadVocabCourse(this, courseId)
            wordPool = loadVocabCourse(this, courseId)
            questionWords = loadVocabCourse(this, courseId)
            wordPoolPadded = false
            // Tops the pool up to four entries by cycling through questionWords from the start.
            // Example: pool [A, B] with questionWords [A, B] gives remaining 2, so A then B are
            // appended, giving [A, B, A, B]. A single word A is appended three times. If
            // questionWords is empty, get(0) throws.
            if (wordPool.size < 4) {
                wordPoolPadded = true
                var paddingIndex = 0
                var remaining = 4 - wordPool.size
                while (remaining > 0) {
                    wordPool.add(questionWords.get(paddingIndex))
                    paddingIndex++
                    if (paddingIndex >= questionWords.size) paddingIndex = 0
                    remaining--
                }
            }
        }

        rounds = ArrayList<OptionBuilder>()

        // Prioritize unlearned words
        Collections.shuffle(questionWords)
        if (!fromCourse) {
            // Reorder questionWords so unlearned words come first
            try {
                val learningDb = getCourse()!!
                val currentTopic = topic.trim().lowercase(Locale.ROOT)
                val learned = learningDb.loadWords(currentTopic, "6")
                questionWords = AppUtils.sortPassedLast(
                    learned,
                    questionWords
                )
            } catch (e: Exception) {
                // on error, fall back to full questionWords (already initialized)
            }
        }
        // Builds every round up front. Shuffling wordPool before each build gives each builder a
        // fresh order to draw its four options from, with currentWord as the word the round asks
        // for.
        for (i in questionWords.indices) {
            Collections.shuffle(wordPool)
            currentWord = questionWords.get(i)
            val builder = OptionBuilder()
            if (fromCourse && wordPoolPadded) builder.fillOptionsQuick(4, wordPool, currentWord)
            else builder.fillOptions(4, wordPool, currentWord)
            rounds.add(builder)
        }

        // Built once, and its init resets timerBar to full. Each advanceToNextRound then calls
        // start() again to run a fresh full-length countdown.
        countdown = RoundCountdownTimer(
            timeLimitMillis.toLong(),
            tickIntervalMillis.toLong()
        )
        resetRoundTimer()
        advanceToNextRound()

        // Ads are only requested when the hide-ads preference reads 0.
        if (UserPrefs.getHideAds(this) == 0) {
            loadBannerAd()
            loadInterstitialAd()
        }
    }

    override fun onPause() {
        // Forwarding pause and resume lets the banner stop and restart along with the activity.
        if (adView != null) adView!!.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (adView != null) adView!!.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from firing after the activity is gone. The catch also covers
        // the case where onCreate failed before the lateinit countdown was set.
        try {
            if (adView != null) adView!!.destroy()
            countdown.cancel()
        } catch (e: Exception) {
        }
    }

    override fun onBackPressed() {
        // Back leaves the game at once, with no confirmation step.
        exitGame()
    }

    // ── Banner Ad ─────────────────────────────────────────────────────

    private fun loadBannerAd() {
        // Adds an AdView to the container, hiding it when loading fails and showing it once it
        // loads. The ad size is set before loadAd, as the ads SDK requires. NoClassDefFoundError
        // is caught separately because it is an Error, not an Exception.
        try {
            val adContainer = findViewById<LinearLayout>(ViewIds.adContainer)
            val lp = adContainer as ViewGroup

            adView = AdView(this)
            adView!!.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    adView!!.setVisibility(View.GONE)
                }

                override fun onAdLoaded() {
                    adView!!.setVisibility(View.VISIBLE)
                }
            })
            adView!!.setVisibility(View.VISIBLE)
            lp.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(getAdaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (e: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    // ── Interstitial Ad ──────────────────────────────────────────────

    private fun loadInterstitialAd() {
        // Loads asynchronously and shows nothing here. The callback either stores the ad for the
        // Next button or clears the field.
        try {
            val adRequest = AdRequest.Builder().build()

            InterstitialAd
                .load(
                    this,
                    "YOUR_INTERSTITIAL_AD_UNIT_ID",
                    adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(ad: InterstitialAd) {
                            interstitialAd = ad
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            interstitialAd = null
                        }
                    })
        } catch (e: NoClassDefFoundError) {
        } catch (e: Exception) {
        }
    }

    /**
     * Clearing the field in every callback keeps a shown ad from being reused. Only dismissal
     * continues to openNextLevel. If showing fails, the player stays on the result panel, and the
     * next Next tap sees null and opens the next level directly.
     */
    private fun showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    openNextLevel()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }
            }
            interstitialAd!!.show(this)
        }
    }

    // ── Localization ─────────────────────────────────────────────────

    private fun loadLocalizedStrings() {
        // keys and defaults are parallel lists, and the values come back in the same order, so
        // index 0 is the guide text and index 1 the check text.
        val keys = arrayListOf("guide", "check")
        val defaults = arrayListOf("Listen & Pick the right image", "Check")
        val values = lookupTranslations(
            this,
            "localization/game_easy_form.txt",
            languageCode,
            keys,
            defaults
        )
        guideText = values.get(0) as String
        checkText = values.get(1) as String
    }

    // ── Round Timer ───────────────────────────────────────────────────

    private inner class RoundCountdownTimer(millisInFuture: Long, intervalMs: Long) :
        CountDownTimer(millisInFuture, intervalMs) {
        /**
         * Runs during construction, so timerBar must already be bound. The bar's max equals the
         * time limit in milliseconds and counts down to 0.
         */
        init {
            val totalMs = millisInFuture.toInt()
            timerBar.setMax(totalMs)
            timerBar.setProgress(totalMs)
        }

        override fun onTick(millisUntilFinished: Long) {
            // Progress equals the remaining milliseconds, so the bar empties over the round.
            timerBar.setProgress(millisUntilFinished.toInt())
        }

        /**
         * A round that runs out advances without awarding anything. The isFinishing check avoids
         * starting a round while the activity is closing.
         */
        override fun onFinish() {
            try {
                if (!this@GameMediumForm.isFinishing()) {
                    timerBar.setProgress(0)
                    if (!autoAdvanceDisabled) {
                        this@GameMediumForm.onTimeUp()
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun resetRoundTimer() {
    }

    private fun onTimeUp() {
        advanceToNextRound()
    }

    private fun exitGame() {
        finish()
    }

    // ── Round Management ─────────────────────────────────────────────

    private fun advanceToNextRound() {
        // Every round starts with the result panel hidden and the question mark shown in place of
        // the check mark left by the last correct answer.
        courseResultLayout.setVisibility(View.INVISIBLE)
        questionPicture.setVisibility(View.VISIBLE)
        checkMark.setVisibility(View.INVISIBLE)

        // Example: with 5 rounds, roundIndex runs from 0 to 4. At 4 the test 4 < 4 fails and the
        // end-of-game branch runs. With no rounds at all, -1 < -1 fails and the game ends at once.
        if (roundIndex < (rounds.size - 1)) {
            answered = false

            // Slides the previous banner out, then brings in the guide text 500 ms later.
            showInfoBanner(-1, false, "")
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    showInfoBanner(2, true, guideText)
                }
            }, 500)

            // Incremented before showRoundOptions and the audio thread, since both read
            // roundIndex.
            roundIndex++
            countdown.start()
            showRoundOptions()
            // Waits 1 s off the UI thread, then creates a new player on the UI thread and plays
            // the answer word's audio.
            Thread {
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                runOnUiThread {
                    mediaPlayer = MediaPlayer()
                    val currentWordInternal = rounds.get(roundIndex).getAnswer()!!
                    playMediaItem(
                        this@GameMediumForm,
                        currentWordInternal,
                        null,
                        mediaPlayer
                    )
                }
            }.start()
        } else {
            // Topic mode ends with the next-level dialog; course mode scores the run.
            if (!fromCourse) {
                showNextLevelDialog()
            } else {
                courseCompleted = true

                // Counts the rounds flagged ready by a correct tap, and at least 3 are needed to
                // pass. Example: 6 rounds with 2 correct gives 2 and a fail, while 3 correct gives
                // a pass.
                var totalScore = 0
                for (b in rounds) {
                    if (b.isReady()) {
                        totalScore++
                    }
                }

                if (totalScore < 3) courseCompleted = false
                showCourseResult(courseCompleted)
            }
        }
    }

    private fun showRoundOptions() {
        // Option order comes from the builder, and option i goes to choiceButton i+1, so all four
        // entries must be present.
        val currentOptions = rounds.get(roundIndex).getOptions()!!

        if (!premiumTopic) {
            VocabUtils.loadImageButton(
                this,
                choiceButton1,
                currentOptions.get(0)!!.imageName,
                180,
                180
            )
            VocabUtils.loadImageButton(
                this,
                choiceButton2,
                currentOptions.get(1)!!.imageName,
                180,
                180
            )
            VocabUtils.loadImageButton(
                this,
                choiceButton3,
                currentOptions.get(2)!!.imageName,
                180,
                180
            )
            VocabUtils.loadImageButton(
                this,
                choiceButton4,
                currentOptions.get(3)!!.imageName,
                180,
                180
            )
        } else {
            // Featured topics load their pictures from a remote base path built from the topic
            // name.
            val base = "https://media.example/e4k_premium/vocab/" + topic
            topics.AppUtils.loadImageIntoButton(
                this,
                choiceButton1,
                currentOptions.get(0)!!.imageName,
                180,
                180,
                base
            )
            topics.AppUtils.loadImageIntoButton(
                this,
                choiceButton2,
                currentOptions.get(1)!!.imageName,
                180,
                180,
                base
            )
            topics.AppUtils.loadImageIntoButton(
                this,
                choiceButton3,
                currentOptions.get(2)!!.imageName,
                180,
                180,
                base
            )
            topics.AppUtils.loadImageIntoButton(
                this,
                choiceButton4,
                currentOptions.get(3)!!.imageName,
                180,
                180,
                base
            )
        }

        // Clears the green or red tap feedback from the previous round and resets every tag to
        // "0".
        choiceButton1.setBackgroundColor(Color.TRANSPARENT)
        choiceButton2.setBackgroundColor(Color.TRANSPARENT)
        choiceButton3.setBackgroundColor(Color.TRANSPARENT)
        choiceButton4.setBackgroundColor(Color.TRANSPARENT)
        choiceButton1.setTag("0")
        choiceButton2.setTag("0")
        choiceButton3.setTag("0")
        choiceButton4.setTag("0")

        val locale = Locale.ROOT
        val subject1: String = currentOptions.get(0)!!.word.lowercase(locale)
        val correctSubject: String = rounds.get(roundIndex).getAnswer()!!.word.lowercase(locale)

        // Checks the options in order and tags only the first one whose word equals the answer,
        // ignoring case, so duplicates from a padded pool still leave a single correct button. If
        // no option matches, no button is correct and only the timer can end the round.
        if (subject1.equals(correctSubject, ignoreCase = true)) {
            choiceButton1.setTag("1")
        } else {
            val subject: String = currentOptions.get(1)!!.word.lowercase(locale)
            val correctSubject: String =
                rounds.get(roundIndex).getAnswer()!!.word.lowercase(locale)
            if (subject.equals(correctSubject, ignoreCase = true)) {
                choiceButton2.setTag("1")
            } else {
                var subject: String = currentOptions.get(2)!!.word.lowercase(locale)
                var correctSubject: String =
                    rounds.get(roundIndex).getAnswer()!!.word.lowercase(locale)
                if (subject.equals(correctSubject, ignoreCase = true)) {
                    choiceButton3.setTag("1")
                } else {
                    subject = currentOptions.get(3)!!.word.lowercase(locale)
                    correctSubject = rounds.get(roundIndex).getAnswer()!!.word.lowercase(locale)
                    if (subject.equals(correctSubject, ignoreCase = true)) {
                        choiceButton4.setTag("1")
                    }
                }
            }
        }

        // The buttons enter from alternating sides, all over the same 500 ms.
        val animDuration: Long = 500
        YoYo.with(Techniques.BounceInRight).pivot(Float.Companion.MAX_VALUE, Float.Companion.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0)
            .duration(animDuration).repeat(0).playOn(choiceButton1)
        YoYo.with(Techniques.BounceInLeft).pivot(Float.Companion.MAX_VALUE, Float.Companion.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0)
            .duration(animDuration).repeat(0).playOn(choiceButton2)
        YoYo.with(Techniques.BounceInRight).pivot(Float.Companion.MAX_VALUE, Float.Companion.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0)
            .duration(animDuration).repeat(0).playOn(choiceButton3)
        YoYo.with(Techniques.BounceInLeft).pivot(Float.Companion.MAX_VALUE, Float.Companion.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0)
            .duration(animDuration).repeat(0).playOn(choiceButton4)
    }

    /**
     * statusType 0, 1 and 2 select the correct, wrong and guide backgrounds, and the value is
     * ignored when show is false. Showing with any other type sets the text and makes the banner
     * visible, but returns before the animation plays.
     */
    private fun showInfoBanner(statusType: Int, show: Boolean, message: String?) {
        val banner = infoLayout
        val anim: YoYo.AnimationComposer
        if (show) {
            infoText.setText(message)
            banner.setVisibility(View.VISIBLE)
            when (statusType) {
                0 -> banner.setBackgroundResource(DrawableIds.bgInfoCorrect)
                1 -> banner.setBackgroundResource(DrawableIds.bgInfoWrong)
                2 -> banner.setBackgroundResource(DrawableIds.bgInfoGuide)
                else -> return
            }
            anim = YoYo.with(getBounceInLeft())
                .pivot(Float.Companion.MAX_VALUE, Float.Companion.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0)
                .duration(700).repeat(0)
        } else {
            // When the slide-out ends, HideInfoTask is posted to make the banner invisible until
            // the next show.
            anim = YoYo.with(getSlideOutLeft())
                .pivot(Float.Companion.MAX_VALUE, Float.Companion.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0)
                .duration(400).repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        Handler().post(HideInfoTask(this@GameMediumForm))
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
        }
        anim.playOn(banner)
    }

    /**
     * On a win: shows the win picture, keeps the Continue button hidden for 3 s and then bounces
     * it in, plays the win sound and confetti, and updates course progress. On a fail: the retry
     * button stays visible straight away and the fail sound plays. The result picture bounces in
     * either way.
     */
    private fun showCourseResult(win: Boolean) {
        courseResultLayout.setVisibility(View.VISIBLE)
        if (win) {
            VocabUtils.loadResizedImage(
                this,
                findViewById<ImageView>(ViewIds.imgResult),
                DrawableIds.icCourseWin,
                200,
                200
            )
            courseNextButton.setVisibility(View.INVISIBLE)
            courseNextButton.setBackgroundResource(DrawableIds.bgButtonNext)
            courseNextButton.setText(VocabUtils.getContinueLabel(languageCode))
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    YoYo.with(Techniques.BounceInDown)
                        .pivot(Float.Companion.MAX_VALUE, Float.Companion.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator()).delay(0)
                        .duration(1000).repeat(0)
                        .onStart(object : YoYo.AnimatorCallback {
                            override fun call(animator: Animator?) {
                                courseNextButton.setVisibility(View.VISIBLE)
                            }
                        }).playOn(courseNextButton)
                }
            }, 3000)
            findViewById<TextView>(ViewIds.txtResultTitle).setText("WELL-DONE")
            findViewById<TextView>(ViewIds.txtResultMessage).setText("")
            findViewById<TextView>(ViewIds.txtResultTitle)
                .setTextColor(Color.rgb(46, 198, 70))
            mediaPlayer = MediaPlayer.create(this, StringRes.soundWin)
            prepareAndStartPlayer(mediaPlayer)

            // Progress is only written when this course id is past the stored value for its level.
            // Level 1 stores 1 through setVocabCourseScenePre, and level 2 stores 2 through
            // setVocabCourseScene.
            if (level == 1) {
                val prePassed = UserPrefs.getVocabCoursePre(this@GameMediumForm)
                if (courseId > prePassed) UserPrefs.setVocabCourseScenePre(
                    this@GameMediumForm,
                    1
                )
            } else if (level == 2) {
                val passed = UserPrefs.getVocabCourse(this@GameMediumForm)
                if (courseId > passed) UserPrefs.setVocabCourseScene(this@GameMediumForm, 2)
            }

            val konfettiView = findViewById<KonfettiView>(ViewIds.konfettiView)
            playKonfettiLong(konfettiView)
        } else {
            VocabUtils.loadResizedImage(
                this,
                findViewById<ImageView>(ViewIds.imgResult),
                DrawableIds.icCourseFail,
                200,
                200
            )
            courseNextButton.setBackgroundResource(DrawableIds.bgButtonRetry)
            courseNextButton.setText(VocabUtils.tryAgainLabel(languageCode))
            findViewById<TextView>(ViewIds.txtResultTitle).setText("FAIL")
            findViewById<TextView>(ViewIds.txtResultMessage)
                .setText("You must complete at least 3 words. Come on!")
            findViewById<TextView>(ViewIds.txtResultTitle).setTextColor(Color.rgb(215, 20, 27))
            mediaPlayer = MediaPlayer.create(this, StringRes.soundFail)
            prepareAndStartPlayer(mediaPlayer)
        }
        YoYo.with(Techniques.BounceIn)
            .pivot(Float.Companion.MAX_VALUE, Float.Companion.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0)
            .duration(700).repeat(0)
            .playOn(findViewById<ImageView>(ViewIds.imgResult))
    }

    /**
     * Reached from the retry button. Resets round state, cancels the running timer, rebuilds
     * rounds from the same word lists in a new shuffle, and starts again from round 0.
     */
    private fun restartGame() {
        roundIndex = -1
        correctCount = 0
        answered = false
        courseCompleted = false
        countdown.cancel()

        Collections.shuffle(questionWords)
        rounds.clear()
        for (i in questionWords.indices) {
            Collections.shuffle(wordPool)
            currentWord = questionWords.get(i)
            val builder = OptionBuilder()
            if (fromCourse && wordPoolPadded) builder.fillOptionsQuick(4, wordPool, currentWord)
            else builder.fillOptions(4, wordPool, currentWord)
            rounds.add(builder)
        }
        advanceToNextRound()
    }

    /**
     * Level 1 opens MatchGameNewForm with a word count of 6, and level 2 opens WordGameNewForm.
     * Both are flagged NO_HISTORY and given the course id and title. Any other level opens
     * nothing, and this activity is not finished here.
     */
    private fun openNextLevel() {
        var nextActivity: Intent? = null
        if (level == 1) {
            nextActivity = Intent(this, MatchGameNewForm::class.java)
            nextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            nextActivity.putExtra("level", level)
            nextActivity.putExtra("called_from_course", true)
            nextActivity.putExtra("course_id", courseId)
            nextActivity.putExtra("words_count", 6)
        } else if (level == 2) {
            nextActivity = Intent(this, WordGameNewForm::class.java)
            nextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            nextActivity.putExtra("called_from_course", true)
            nextActivity.putExtra("course_id", courseId)
        }
        if (nextActivity == null) return
        nextActivity.putExtra("course_title", courseTitle)
        startActivity(nextActivity)
    }

    /**
     * The yes button finishes this screen and opens GameHardForm for the same topic. The second
     * button closes both the dialog and this screen.
     */
    private fun showNextLevelDialog() {
        val dialog = AppUtils.showInfoDialog(
            this,
            "English 4 kids",
            "You've finished this test.\nWould you like to test the next level?",
            160
        )
        val yesButton = dialog.findViewById<TextView>(ViewIds.dialogYes)
        yesButton.setOnClickListener { view ->
            finish()
            val i = Intent(this@GameMediumForm, GameHardForm::class.java)
            i.putExtra("Topic", topic)
            startActivity(i)
            dialog.dismiss()
        }

        val noButton = dialog.findViewById<TextView>(ViewIds.dialogTitleTwo)
        noButton.setOnClickListener { v ->
            dialog.dismiss()
            finish()
        }
    }

    /**
     * Binds the result panel, starts it hidden, and routes the Next button to onClick.
     */
    private fun setupCourseNextButton() {
        courseResultLayout = findViewById<RelativeLayout>(ViewIds.relCourseResult)
        courseResultLayout.setVisibility(View.INVISIBLE)
        findViewById<TextView>(ViewIds.txtResultTitle).setTypeface(
            TypefaceCache.loadTypeface(
                "fonts/Dosis-Bold.ttf",
                this
            )
        )
        findViewById<TextView>(ViewIds.txtResultMessage).setTypeface(
            TypefaceCache.loadTypeface(
                "fonts/Dosis-Bold.ttf",
                this
            )
        )

        courseNextButton = findViewById<Button>(ViewIds.btnCourseNext)
        courseNextButton.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        courseNextButton.setOnClickListener(this)
    }

    /**
     * Each onCoinArrived call adds one to the displayed score only; the stored points were already
     * added by UserPrefs.addPoints in imgPic_Click.
     */
    private fun animateScoreIncrement() {
        val coin = findViewById<ImageView>(ViewIds.imgCoin)
        val target = findViewById<View>(ViewIds.coinTarget)
        CoinAnimator(
            coin, target, 4, 100f
        ).setDuration(1000).setListener(object : CoinAnimator.CoinAnimatorListener {
            override fun onStarted() {
            }

            override fun onCoinArrived(index: Int) {
                score++
                scoreText.setText("" + score)
            }

            override fun onFinished() {
            }

            override fun onCancelled() {
            }

            override fun onRepeat() {
            }
        }).startFlight()
    }

    // ── Click Handlers ────────────────────────────────────────────────

    override fun onClick(view: View) {
        // What the Next button does depends on courseCompleted. A pass moves on, through the
        // interstitial if one is loaded, and a fail restarts the run.
        val id = view.getId()
        if (id == ViewIds.btnBack || id == ViewIds.relBack) {
            // Back button clicked
            exitGame()
        } else if (id == ViewIds.btnCourseNext) {
            if (courseCompleted) {
                if (interstitialAd != null) showInterstitialAd()
                else openNextLevel()
            } else {
                restartGame()
            }
        }
    }

    /**
     * Replays the current answer's audio with a fresh MediaPlayer on each tap. Errors, such as no
     * round being active, are ignored.
     */
    fun imgListen_Click(v: View) {
        try {
            mediaPlayer = MediaPlayer()
            val currentWordInternal = rounds.get(roundIndex).getAnswer()!!
            playMediaItem(this, currentWordInternal, null, mediaPlayer)
        } catch (e: Exception) {
        }
    }

    /**
     * A tag of "1" marks the correct button. Wrong taps are never blocked: each one tints the
     * button red and plays the wrong sound, even after the round has been answered.
     */
    fun imgPic_Click(v: View) {
        try {
            val correct = v.getTag().toString().equals("1", ignoreCase = true)
            if (correct) {
                if (answered) return
                answered = true
                questionPicture.setVisibility(View.INVISIBLE)
                checkMark.setVisibility(View.VISIBLE)
                YoYo.with(Techniques.Swing)
                    .pivot(Float.Companion.MAX_VALUE, Float.Companion.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator()).delay(0)
                    .duration(700).repeat(0)
                    .playOn(checkMark)
                v.setBackgroundColor(Color.rgb(181, 255, 190))

                val konfettiView = findViewById<KonfettiView>(ViewIds.konfettiView)
                topics.AppUtils.launchConfettiLong(this, konfettiView, v)

                mediaPlayer = MediaPlayer.create(this, StringRes.soundCorrect)
                prepareAndStartPlayer(mediaPlayer)

                // answered keeps a second tap on the correct answer during the 1.5 s delay, or
                // after the last round, from counting again.
                correctCount++
                UserPrefs.addPoints(this, 4)
                AppUtils.setRemainder(AppUtils.getPageIndex() + 4)
                topics.AppUtils.addAccumulatedBonus(this@GameMediumForm)

                showInfoBanner(0, true, rounds.get(roundIndex).getAnswer()!!.subject)
                // Topic mode stores the word under the topic and "6" marker that onCreate reads
                // for ordering. Course mode marks the round ready so the end-of-run count includes
                // it.
                if (!fromCourse) {
                    val learningDb: LearningDatabase? = getCourse()
                    if (learningDb != null) {
                        val currentQuestion = rounds.get(roundIndex).getAnswer()!!
                        val currentTopic = topic.lowercase(Locale.ROOT)
                        learningDb.insertWordIfAbsent(currentQuestion, currentTopic, "6")
                    }
                } else {
                    rounds.get(roundIndex).setReady(true)
                }

                // Cancelling keeps the timer from also advancing this round when it runs out.
                countdown.cancel()
                resetRoundTimer()
                animateScoreIncrement()

                // Waits 1.5 s so the feedback can be seen, then advances only if the activity is
                // still alive.
                Thread {
                    try {
                        Thread.sleep(1500)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    runOnUiThread { if (!isFinishing && !isDestroyed) this.advanceToNextRound() }
                }.start()
            } else {
                v.setBackgroundColor(Color.rgb(255, 198, 192))
                mediaPlayer = MediaPlayer.create(this, StringRes.soundWrong)
                prepareAndStartPlayer(mediaPlayer)
            }
        } catch (e: Exception) {
        }
    }
}
