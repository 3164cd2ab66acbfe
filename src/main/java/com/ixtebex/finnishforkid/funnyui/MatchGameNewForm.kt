/*
 * A timed sound-matching game screen. It deals a grid of face-down cards holding two cards for
 * each chosen word, plays a card's audio on every tap, and counts pairs whose words match when
 * case is ignored. Grid taps go through onItemClicked to onCardSelected, which changes the
 * isReviewed and isPlayed flags on deck items and the shared openCount, firstCard, secondCard and
 * matchCount fields; the adapter redraws every card from those flags. Outside course mode a
 * GameTimer drains the progress bar and ends the round through finishGame; in course mode no
 * countdown runs, and the start button ends the game through showResult, whose next button may
 * show an interstitial before opening PictureMemoryForm. onCreate must assign every view, the
 * timer and wordList before its first startRound call.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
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

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import app.base.BaseActivity

import app.topics.AppUtils
import app.topics.CoinAnimator
import app.topics.R
import app.topics.Topic as TopicEnum
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.VocabUtils
import app.topics.WordItem
import app.topics.dpToPixels
import app.topics.getBounceInLeft
import app.topics.getBounceInRight
import app.topics.loadVocabCourse
import app.topics.playKonfettiLong
import app.topics.playMediaItem
import app.topics.prepareAndStartPlayer

import java.util.Collections

import nl.dionsegijn.konfetti.KonfettiView

/**
 * Implements View.OnClickListener so the back, close, start, shuffle and next buttons all go to
 * one onClick, which dispatches on the view id.
 */
class MatchGameNewForm : BaseActivity(), View.OnClickListener {
    /**
     * Topic key read from the intent outside course mode: "-" gives the Sound Match caption, a
     * featured key loads its title from AppUtils, any other key must name a TopicEnum constant,
     * and premium cards use it in their remote image location.
     */
    private var topicStr = ""

    // Game data
    private var wordList: ArrayList<WordItem>? = null
    /**
     * Rebuilt by startRound with two cards per chosen word, so its size is 2 × wordsCount; a grid
     * position is an index into this list.
     */
    private var deck: ArrayList<WordItem>? = null
    /**
     * Overwritten in onCreate from the words_count extra (0 when the key is absent) and clamped to
     * the word list size in startRound; matchCount must reach it for a win.
     */
    private var wordsCount = 5 // Default to 5 words

    // Game state
    private var openCount = 0
    /**
     * Pairs found this round; reset by startRound and compared with wordsCount for the win check,
     * for the course Finish button and for the next button's retry branch.
     */
    private var matchCount = 0
    private var roundCount = 0
    /**
     * Read by finishGame to choose the COMPLETED or TIME OVER header. Only the delayed runnable
     * after the last pair sets it true; startRound and onTimeExpired set it false.
     */
    private var isCompleted = false
    /**
     * True when VocabUtils.isFeaturedTopic accepts the topic; it changes the caption source and
     * makes the adapter load revealed images remotely. It stays false in course mode.
     */
    private var isPremium = false

    // UI components
    private lateinit var gridView: GridView
    private var gridAdapter: ImageAdapter? = null
    /**
     * Card side length in pixels. The adapter uses it as both width and height of every card
     * image, and the grid uses it as the column width; it is set once in onCreate from wordsCount.
     */
    private var columnWidth = 0
    /**
     * finishGame shows it over the hidden game area; startRound and showResult hide it again.
     */
    private lateinit var overlayScreen: RelativeLayout
    /**
     * Course result panel, shown only by showResult. The next button hides it again after a failed
     * result.
     */
    private lateinit var relCourseResult: RelativeLayout
    /**
     * showResult switches its text and background between a green CONTINUE and a red Try again.
     */
    private lateinit var btnCourseNext: Button
    private lateinit var textInfo: TextView
    private lateinit var textScore: TextView
    /**
     * Made visible only on a completed round; animateStar animates it only while it is visible.
     */
    private lateinit var star1: ImageView

    // Card selection state
    private var firstCard: WordItem? = null
    /**
     * firstCard and secondCard hold the deck items of the open pair. Both are cleared after every
     * comparison, so they carry state only between the first and second tap of a pair.
     */
    private var secondCard: WordItem? = null
    /**
     * Grid cells of the open pair. onItemClicked keeps them only to animate both cards when a
     * match is reported; the match itself is decided from the deck items.
     */
    private var firstView: View? = null
    private var secondView: View? = null

    // Timer
    private var timer: GameTimer? = null
    /**
     * Set to 1000 ms in course mode, but there the timer is built and never started, so the value
     * only changes the hidden progress bar's maximum.
     */
    private var timeLimitMs: Long = 90000L // 1.5 minutes
    /**
     * The progress bar is updated about every 100 ms, so a 90 000 ms round gives roughly 900
     * ticks.
     */
    private val tickIntervalMs: Long = 100L
    /**
     * Max and progress are in milliseconds; GameTimer sets both.
     */
    private var progressBar: ProgressBar? = null

    // Course mode
    private var calledFromCourse = false
    /**
     * Used only in course mode: it picks the course word list, is compared with saved course
     * progress in showResult and is passed on to PictureMemoryForm.
     */
    private var courseId = 0
    /**
     * Decides the course progress update in showResult and whether openPictureMemory opens
     * anything; only levels 1 and 2 do.
     */
    private var level = 0
    /**
     * lateinit and assigned only when called_from_course is true; openPictureMemory reads it, and
     * that method is reached from the course result panel.
     */
    private lateinit var courseTitle: String

    // Score
    private var score = 0

    // Sound
    private lateinit var player: MediaPlayer

    // Ad
    private var interstitialAd: InterstitialAd? = null

    // Pause state
    private var isPaused = false

    /**
     * Reads the intent extras, wires views and listeners, loads the words and then deals the first
     * round. The order matters: startRound uses overlayScreen, textInfo, the timer and wordList,
     * so each must be assigned before that call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.match_game_onlyimg)

        // Get level
        val extras = intent.extras
        // The intent must carry extras; a null bundle throws here. An absent key yields 0 or false
        // rather than an error.
        level = extras!!.getInt("level")

        // Initialize progress bar
        progressBar = findViewById(R.id.progressBar)
        topicStr = ""

        // Check whether started from a course
        if (intent.extras!!.containsKey("called_from_course")) {
            calledFromCourse = intent.extras!!.getBoolean("called_from_course")
        }

        // Get the course id
        if (calledFromCourse) {
            // Course mode: words come from the course id, no countdown runs, and both the progress
            // bar and the shuffle button are hidden.
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
            timeLimitMs = 1000L
            progressBar!!.visibility = View.INVISIBLE
            findViewById<Button>(R.id.btnShuffle).visibility = View.INVISIBLE
        } else {
            // Outside course mode the Topic extra must be present, or the !! throws.
            topicStr = intent.extras!!.getString("Topic")!!
            isPremium = VocabUtils.isFeaturedTopic(topicStr)
        }

        // Get words count
        wordsCount = intent.extras!!.getInt("words_count")

        // Set column width
        columnWidth = if (wordsCount == 6) 100 else 0
        // The dp value is converted to pixels before the grid and the adapter use it.
        columnWidth = dpToPixels(this, columnWidth)

        // Initialize back button
        findViewById<ImageButton>(R.id.btn_back_arcade).setOnClickListener(this)

        // Initialize close result button
        findViewById<RelativeLayout>(R.id.close_results).setOnClickListener(this)

        // Start button
        findViewById<Button>(R.id.btnStart).setOnClickListener(this)

        // Shuffle button
        findViewById<Button>(R.id.btnShuffle).setOnClickListener(this)

        // Text info
        textInfo = findViewById(R.id.text_info)

        // Score text
        textScore = findViewById(R.id.scoreText)

        // Set typeface
        textInfo.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        textScore.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))

        // Grid view
        gridView = findViewById(R.id.gridview)
        // Matches the square card size the adapter gives each image.
        gridView.columnWidth = columnWidth

        // Score
        score = UserPrefs.getScore(this)
        // The header starts from the saved score; animateScoreBump then raises it by one for each
        // coin that arrives.
        textScore.text = "" + score

        // Overlay screen
        overlayScreen = findViewById(R.id.overlay_screen)
        overlayScreen.visibility = View.INVISIBLE

        // Star
        star1 = findViewById(R.id.imgStar)

        val txtCaption = findViewById<TextView>(R.id.txt_topic)
        txtCaption.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))

        var myTopic: String?

        if (!calledFromCourse) {
            // Caption choice: "-" gives a fixed title, and a non-featured topic goes through
            // TopicEnum.valueOf, which throws IllegalArgumentException for a key that is not a
            // constant name. Featured topics use AppUtils.getTopicTitle, and course mode uses
            // course_title.
            if (!topicStr.equals("-", ignoreCase = true)) {
                if (!isPremium) {
                    myTopic = VocabUtils.localizedTopic(
                        TopicEnum.valueOf(topicStr), UserPrefs.getLanguage(this)
                    )
                } else {
                    myTopic = topics.AppUtils.getTopicTitle(topicStr)
                }
            } else {
                myTopic = "Sound Match"
            }
        } else {
            myTopic = intent.extras!!.getString("course_title")
        }
        txtCaption.text = myTopic

        // Set up the result header views
        setupHeaderViews()

        // Create timer
        timer = GameTimer(timeLimitMs, tickIntervalMs)

        onBoardReady()

        // Results
        setupResultViews()

        // Get word list
        if (!calledFromCourse) {
            // Both sources must return a non-null list, since startRound dereferences wordList
            // with !!.
            wordList = AppUtils.getTopicWords(this, topicStr)
        } else {
            wordList = loadVocabCourse(this, courseId)
        }

        // Item click
        gridView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                onItemClicked(parent, view, position, id)
            }

        // Start the first round
        startRound(this)

        VocabUtils.loadResizedImage(
            this, findViewById<ImageView>(R.id.back_header), R.drawable.header_d1, 160, 160
        )

        VocabUtils.loadResizedImage(
            this, findViewById<ImageView>(R.id.nottus), R.drawable.d9_aim, 160, 160
        )

        // Loops forever after a 3 s delay, independent of the game state.
        YoYo.with(Techniques.Shake)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000) // Wait 3 seconds before first run
            .duration(3000)
            .repeat(YoYo.INFINITE) // Simple loop
            .playOn(findViewById<View>(R.id.back_header))

        YoYo.with(Techniques.Wobble)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(15000)
            .repeat(YoYo.INFINITE)
            .playOn(findViewById<View>(R.id.nottus))

        // The ad is requested only when hide-ads is 0. Otherwise interstitialAd stays null, and
        // the next button goes straight to openPictureMemory.
        if (UserPrefs.getHideAds(this) == 0) {
            loadInterstitialAd()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The shuffle button deals a new shuffled round; it is hidden in course mode.
            R.id.btn_back_arcade, R.id.close_results -> {
                // Both finish the activity; onDestroy then cancels the countdown.
                finish()
            }

            R.id.btnStart, R.id.btnShuffle -> {
                // Outside course mode, Start begins a new round: it rebuilds the deck and restarts
                // the timer. In course mode it ends the game, as a success only when every
                // pair has been matched.
                if (!calledFromCourse) {
                    // startRound also resets matchCount and deals a new deck, so progress in the
                    // current round is dropped.
                    startRound(this)
                } else {
                    // In course mode, this becomes a "Finish" button
                    showResult(matchCount >= wordsCount)
                }
            }

            R.id.btnNext -> {
                // The next screen opens only from the ad's dismiss callback. If the ad fails to
                // show, nothing is opened and interstitialAd is cleared, so a second tap opens it
                // directly. After a fail the button reads "Try again" and deals a new round.
                if (matchCount < wordsCount) {
                    // Failed course result: the panel closes and a new deck is dealt. In course
                    // mode no timer starts, so the player can retry without a time limit.
                    relCourseResult.visibility = View.INVISIBLE
                    startRound(this)
                } else if (interstitialAd != null) {
                    // Reached only after every pair was matched and an ad has finished loading.
                    showInterstitialThenNext()
                } else {
                    openPictureMemory()
                }
            }
        }
    }

    /**
     * Levels 1 and 2 build the same intent: PictureMemoryForm in course mode with six words, the
     * same level and the same course id. Any other level returns without opening anything.
     * FLAG_ACTIVITY_NO_HISTORY keeps the opened screen off the back stack once the user leaves it.
     */
    private fun openPictureMemory() {
        val intent: Intent
        if (level == 1) {
            intent = Intent(this, PictureMemoryForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("level", level)
            intent.putExtra("called_from_course", true)
            intent.putExtra("course_id", courseId)
            intent.putExtra("words_count", 6)
        } else if (level == 2) {
            intent = Intent(this, PictureMemoryForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("level", level)
            intent.putExtra("called_from_course", true)
            intent.putExtra("course_id", courseId)
            intent.putExtra("words_count", 6)
        } else {
            return
        }
        // courseTitle must be initialized here, which holds only in course mode.
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    /**
     * Resets the round state and deals a fresh deck. Example: wordsCount 5 with a 12-word list
     * shuffles the list, takes its first five items twice each into a 10-card deck, shuffles the
     * deck, clears both flags on all ten cards and hands them to a new adapter.
     */
    private fun startRound(ctx: Context) {
        // Reset UI
        findViewById<View>(R.id.game_area).visibility = View.VISIBLE
        overlayScreen.visibility = View.INVISIBLE

        // Reset state
        openCount = 0
        matchCount = 0
        roundCount = 0
        isCompleted = false

        // Ensure we have enough words
        if (wordsCount > wordList!!.size) {
            // Clamping: asking for 6 words from a 4-word list deals 4 pairs, and matchCount then
            // only has to reach 4. An empty list gives an empty deck.
            wordsCount = wordList!!.size
        }

        // Shuffle the word list and take a subset, adding two copies of each word
        Collections.shuffle(wordList!!)
        // copy() is called separately for each of the two cards, so each one gets its own WordItem
        // object.
        deck = ArrayList()
        for (i in 0 until wordsCount) {
            deck!!.add(wordList!!.get(i).copy())
            deck!!.add(wordList!!.get(i).copy())
        }

        // Reshuffle
        Collections.shuffle(deck!!)

        // Display instructions
        textInfo.text = "Tap to hear"

        // Reset the cards
        resetCardStates(true)

        // Apply adapter
        gridAdapter = ImageAdapter(this, R.layout.list_image_only, deck)
        // A new adapter is made each round. It reads the flags on the deck items every time
        // getView runs, so flag changes appear after notifyDataSetChanged.
        gridView.adapter = gridAdapter

        // Start the countdown outside course mode
        if (!calledFromCourse) {
            // start() restarts the reused timer from timeLimitMs. In course mode it is skipped, so
            // rounds there have no time limit.
            timer!!.start()
        }
    }

    /**
     * Called only from GameTimer.onFinish when the round is not paused.
     */
    private fun onTimeExpired() {
        // Time ran out => mark as not completed and show result overlay
        isCompleted = false
        finishGame()
    }

    /**
     * Applies one tap to the deck and returns a code for onItemClicked. It returns -1 for an
     * already matched card and 2 when the tap completes a matching pair. Otherwise it returns the
     * new openCount: 1 after opening a first card, or 0 after closing it again, after a mismatch
     * or after a reset.
     */
    private fun onCardSelected(position: Int): Int {
        val item = deck!!.get(position)

        // Start playing audio
        player = MediaPlayer()

        // Audio plays on every tap, before any state check, so matched cards still play their
        // sound.
        playMediaItem(this@MatchGameNewForm, item, null, player)

        // Update text info
        textInfo.text = ""

        // Check if the item has already been played
        if (item.isPlayed) {
            // Matched cards stay face up and change no state.
            return -1
        }

        // Check if the word is already reviewed
        if (item.isReviewed) {
            // Tapping the only open card again closes it. Its reference stays in firstCard until
            // the next first tap overwrites it.
            item.isReviewed = false
            openCount--
        } else {
            item.isReviewed = true

            // Check if two cards opened
            if (openCount < 2) {
                // Every second tap ends with openCount reset to 0, so this branch always sees 0 or
                // 1; the else below only clears state.
                openCount += 1

                if (openCount == 1) {
                    firstCard = item
                    textInfo.text = "WAITING"
                } else {
                    secondCard = item
                }

                // Check if the matching
                if (openCount == 2) {
                    // Pairs are compared by word text, ignoring case, not by object identity or
                    // grid position.
                    if (firstCard?.word.equals(secondCard?.word, ignoreCase = true)) {
                        matchCount += 1

                        // This runs before the two cards are marked played, so it also clears
                        // isReviewed on them. They then show their images through isPlayed.
                        resetCardStates()

                        openCount = 0
                        textInfo.text = "MATCHED"

                        // Set as played
                        firstCard?.isPlayed = true
                        secondCard?.isPlayed = true

                        firstCard = null
                        secondCard = null

                        // Advance and check completion
                        if (matchCount >= wordsCount) {
                            // All matched => success; show result after 3 sec
                            val handler = Handler()
                            // The result waits 3000 ms so the match animation and confetti can
                            // play. The countdown keeps running during the wait until finishGame
                            // cancels it, and any exception from finishGame inside the runnable is
                            // swallowed.
                            val r = Runnable {
                                try {
                                    isCompleted = true
                                    finishGame()
                                } catch (ignored: Exception) {
                                }
                            }
                            handler.postDelayed(r, 3000)
                        }

                        // Redraws now so the matched pair shows its images before the early return
                        // skips the shared redraw below.
                        gridAdapter?.notifyDataSetChanged()

                        return 2
                    } else {
                        // Not matching
                        resetCardStates()
                        openCount = 0

                        // Clear the cards
                        firstCard = null
                        secondCard = null

                        textInfo.text = "WRONG"
                    }
                }
            } else {
                // Reset cards
                resetCardStates()
                openCount = 0

                // Clear the cards
                firstCard = null
                secondCard = null
            }
        }

        // Notify the data set
        gridAdapter?.notifyDataSetChanged()

        // After a first open this is 1, and after a close or a mismatch it is 0.
        return openCount
    }

    /**
     * Shakes the tapped cell, applies the tap, then uses the response code: 1 stores the cell as
     * firstView, 2 stores it as secondView and plays rubber band and confetti on both cells, -1
     * returns with the stored cells untouched, and 0 falls through to clear them.
     */
    private fun onItemClicked(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        YoYo.with(Techniques.Shake)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(800)
            .repeat(0)
            .playOn(view)

        val response = onCardSelected(position)

        if (response == 1) {
            // The first card is opened
            firstView = view
            return
        } else if (response == 2) {
            // Match
            secondView = view

            // Animate the first matched card
            if (firstView != null) {
                // Both cells wait 500 ms, then bounce for 2000 ms, which ends within the 3 s delay
                // before the result after the last pair.
                YoYo.with(Techniques.RubberBand)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(500)
                    .duration(2000)
                    .repeat(0)
                    .playOn(firstView)

                val konfettiView = findViewById<KonfettiView>(R.id.konfettiView)
                // Confetti starts from the first card's cell; the second card below uses the same
                // arguments.
                topics.AppUtils.launchConfettiCustom(this@MatchGameNewForm, konfettiView, firstView!!, 3.0f, 4.0f, 500, 8, 50)
            }

            // Animate the second matched card
            if (secondView != null) {
                YoYo.with(Techniques.RubberBand)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(500)
                    .duration(2000)
                    .repeat(0)
                    .playOn(secondView)

                val konfettiView = findViewById<KonfettiView>(R.id.konfettiView)
                topics.AppUtils.launchConfettiCustom(this@MatchGameNewForm, konfettiView, secondView!!, 3.0f, 4.0f, 500, 8, 50)
            }
        } else if (response != 0) {
            // Already played card or other state: keep the stored views
            return
        }

        // Clear views
        firstView = null
        // Reached after a match, a mismatch or a close, so no stale cell stays paired with the
        // next first tap.
        secondView = null
    }

    /**
     * With resetAll, both flags are cleared on every card, which is a fresh round. Otherwise only
     * isReviewed is cleared, and only on cards not yet matched, so matched cards stay face up.
     * deck must already be built.
     */
    private fun resetCardStates(resetAll: Boolean = false) {
        if (resetAll) {
            // Reset all cards status
            for (i in deck!!.indices) {
                deck!!.get(i).isReviewed = false
                deck!!.get(i).isPlayed = false
            }
        } else {
            // Reset not-completed ones
            for (i in deck!!.indices) {
                if (!deck!!.get(i).isPlayed) {
                    deck!!.get(i).isReviewed = false
                }
            }
        }
    }

    /**
     * Must run before any showResult call or btnNext tap, because it assigns the lateinit
     * relCourseResult and btnCourseNext. The panel starts hidden.
     */
    private fun setupResultViews() {
        // Setup course result views
        relCourseResult = findViewById(R.id.course_result_layout)
        relCourseResult.visibility = View.INVISIBLE

        var myFont: String = "fonts/Dosis-Bold.ttf"

        // Caption views
        TypefaceCache.loadTypeface(myFont, this)
            .let { findViewById<TextView>(R.id.txtGOPromptResultCaption).typeface = it }
        TypefaceCache.loadTypeface(myFont, this)
            .let { findViewById<TextView>(R.id.txt_result_info).typeface = it }

        // Button
        btnCourseNext = findViewById(R.id.btnNext)
        TypefaceCache.loadTypeface(myFont, this)
            .let { btnCourseNext.typeface = it }
        // btnNext then goes through onClick, where matchCount decides between a retry and the next
        // screen.
        btnCourseNext.setOnClickListener(this)
    }

    /**
     * Needs star1 to be assigned first, which onCreate does before calling this. The star image is
     * loaded from the app's assets through Glide.
     */
    private fun setupHeaderViews() {
        val txtGame = findViewById<TextView>(R.id.text_gameover)
        txtGame.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))

        val txtPointsScore = findViewById<TextView>(R.id.txtPointsScore)
        txtPointsScore.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))

        // Hide the number text
        val numHeader = findViewById<View>(R.id.text_num)
        // Hidden for every result, so finishGame only shows the header text and the points.
        numHeader.visibility = View.GONE

        // Load the star image
        Glide.with(this@MatchGameNewForm)
            .load(Uri.parse("file:///android_asset/images/star1.png"))
            .into(star1)
    }

    /**
     * Animates only when finishGame has made the star visible, which happens only on completion.
     * imgExclamation is brought to the front in both cases so it draws above the star.
     */
    private fun animateStar() {
        if (star1.visibility == View.VISIBLE) {
            // Apply animation to star
            val anim = AnimationUtils.loadAnimation(this, R.anim.math_glow_green)
            star1.startAnimation(anim)
        }
        findViewById<View>(R.id.imgExclamation).bringToFront()
    }

    /**
     * Course-mode result panel. The parameter shadows the isCompleted field; onClick passes
     * matchCount >= wordsCount. On success the next button stays hidden and then bounces in after
     * 3 s; on failure it becomes a red retry button at once.
     */
    private fun showResult(isCompleted: Boolean) {
        // Get result layout
        relCourseResult.visibility = View.VISIBLE

        // Hide the overlay
        overlayScreen.visibility = View.INVISIBLE

        // Show the game area
        findViewById<View>(R.id.game_area).visibility = View.VISIBLE

        if (isCompleted) {
            // Resize the image
            VocabUtils.loadResizedImage(
                this@MatchGameNewForm, findViewById<ImageView>(R.id.coursePromptResultImage), R.drawable.progress_collection, 200, 200
            )

            // Hide initially
            btnCourseNext.visibility = View.INVISIBLE
            // The background and text are set on every success, since an earlier failure may have
            // switched them to the red retry style.
            btnCourseNext.setBackgroundResource(R.drawable.button_green)
            btnCourseNext.text = "CONTINUE"

            // Animate after 3 seconds
            val handler = Handler()
            // The next button becomes visible only when the bounce starts, so it stays hidden for
            // the first 3 seconds after the result.
            val r = Runnable {
                YoYo.with(Techniques.BounceInDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
                    .onStart {
                        // Show next button
                        btnCourseNext.visibility = View.VISIBLE
                    }
                    .playOn(btnCourseNext)
            }
            handler.postDelayed(r, 3000)

            // Set text
            findViewById<TextView>(R.id.txtGOPromptResultCaption).text = "WELL-DONE"
            findViewById<TextView>(R.id.txt_result_info).text = ""

            // Set color
            findViewById<TextView>(R.id.txtGOPromptResultCaption)
                .setTextColor(Color.rgb(46, 198, 70))

            // Play correct audio
            player = MediaPlayer.create(this@MatchGameNewForm, R.raw.correct)
            prepareAndStartPlayer(player)

            // Increase vocab course scene
            if (level == 1) {
                // Progress is written only when this course id is beyond the saved progress for
                // its level, so replaying an earlier course leaves the saved value unchanged.
                if (courseId > UserPrefs.getVocabCoursePre(this)) {
                    UserPrefs.setVocabCourseScenePre(this, 2)
                }
            } else if (level == 2) {
                if (courseId > UserPrefs.getVocabCourse(this)) {
                    UserPrefs.setVocabCourseScene(this, 5)
                }
            }

            // Launch konfetti
            playKonfettiLong(findViewById<KonfettiView>(R.id.konfettiView))
        } else {
            // Resize the image
            VocabUtils.loadResizedImage(
                this@MatchGameNewForm, findViewById<ImageView>(R.id.coursePromptResultImage), R.drawable.course_question_d1, 200, 200
            )

            // The next button's visibility is not changed here, so it keeps whatever visibility it
            // already has.
            btnCourseNext.setBackgroundResource(R.drawable.button_red)

            // Set text
            btnCourseNext.text = "Try again"
            findViewById<TextView>(R.id.txtGOPromptResultCaption).text = "FAIL"
            findViewById<TextView>(R.id.txt_result_info).text = "You have to pass all words"

            // Set color
            findViewById<TextView>(R.id.txtGOPromptResultCaption)
                .setTextColor(Color.rgb(215, 20, 27))

            // Play wrong
            player = MediaPlayer.create(this@MatchGameNewForm, R.raw.wrong)
            prepareAndStartPlayer(player)
        }

        // Bounce effect
        YoYo.with(Techniques.BounceIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(findViewById<View>(R.id.coursePromptResultImage))
    }

    /**
     * Installs the callbacks, then shows the ad. Every callback clears interstitialAd, so one
     * loaded ad is shown at most once. Clearing it in onAdShowedFullScreenContent does not stop
     * the dismiss callback from running later.
     */
    private fun showInterstitialThenNext() {
        if (interstitialAd != null) {
            interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Ad closed
                    interstitialAd = null
                    openPictureMemory()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Ad failed to show
                    interstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }
            })
            interstitialAd?.show(this@MatchGameNewForm)
        }
    }

    /**
     * Ends a round in either outcome. It cancels the countdown, fills the header for success (6
     * points saved, coin animation, star) or for time over (+0), animates the header and
     * exclamation icon, then swaps the game area for the overlay. It is called from the delayed
     * win runnable and from onTimeExpired.
     */
    private fun finishGame() {
        // The timer is created in onCreate before any round, so the !! holds. Cancelling also runs
        // in course mode, where the timer never started.
        timer!!.cancel()

        if (isCompleted) {
            // "COMPLETED" in header and the star shown
            findViewById<TextView>(R.id.text_gameover).setText("COMPLETED")
            findViewById<TextView>(R.id.text_gameover).setTextColor(Color.rgb(58, 173, 73))

            star1.visibility = View.VISIBLE
            // Each coin arrival adds 1 to the displayed score; the saved total is updated
            // separately below.
            animateScoreBump()

            // Play star sound
            player = MediaPlayer.create(this@MatchGameNewForm, R.raw.star_sound)
            prepareAndStartPlayer(player)

            // "+X" points earned
            findViewById<TextView>(R.id.txtPointsScore).setText("+6")

            // Add the points
            UserPrefs.addPoints(this, 6)

            // Adds the same 6 to the value read from AppUtils.getPageIndex before storing it.
            AppUtils.setRemainder(AppUtils.getPageIndex() + 6)

            topics.AppUtils.addAccumulatedBonus(this)

            onBoardReady()
            textInfo.text = "COMPLETED"
        } else {
            // "TIME OVER" in header; star hidden
            findViewById<TextView>(R.id.text_gameover).setText("TIME OVER")
            findViewById<TextView>(R.id.text_gameover).setTextColor(Color.rgb(221, 61, 55))

            star1.visibility = View.INVISIBLE

            // "+X" points earned
            findViewById<TextView>(R.id.txtPointsScore).setText("+0")
        }

        // Errors from the header animation are swallowed, so the star animation and the overlay
        // switch below still run.
        try {
            // Hidden first so that animateResultIcon can reveal it when its bounce starts 500 ms
            // later.
            findViewById<View>(R.id.imgExclamation).visibility = View.INVISIBLE
            // Animate the header title
            YoYo.with(getBounceInLeft())
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)
                .playOn(findViewById<View>(R.id.text_gameover))

            // Animate the exclamation mark
            val handler = Handler()
            val r = Runnable { animateResultIcon() }
            handler.postDelayed(r, 500)
        } catch (ignored: Exception) {
        }

        // Animate the stars
        animateStar()

        // Hide the game area
        findViewById<View>(R.id.game_area).visibility = View.INVISIBLE

        // Show the overlay
        overlayScreen.visibility = View.VISIBLE
    }

    /**
     * Both views must exist in the layout, or the !! throws. Only onCoinArrived does anything; the
     * other listener methods are empty.
     */
    private fun animateScoreBump() {
        val coinIcon = findViewById<ImageView?>(R.id.imgCoinIcon)
        val scoreTarget = findViewById<View?>(R.id.scoreTarget)
        CoinAnimator(coinIcon!!, scoreTarget!!, 6, 100.0f)
            .setDuration(1000)
            .setListener(object : CoinAnimator.CoinAnimatorListener {
                override fun onStarted() {
                }

                override fun onCoinArrived(index: Int) {
                    // score is only the displayed counter; the stored points come from
                    // UserPrefs.addPoints in finishGame.
                    score += 1
                    textScore.text = "" + score
                }

                override fun onFinished() {
                }

                override fun onCancelled() {
                }

                override fun onRepeat() {
                }
            })
            .startFlight()
    }

    /**
     * The icon is made visible through a posted runnable from onAnimationStart. It therefore stays
     * hidden until the bounce begins instead of showing first at its final place.
     */
    private fun animateResultIcon() {
        // Animate the exclamation mark
        YoYo.with(getBounceInRight())
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // Show the exclamation mark once the animation starts
                    Handler().post(object : Runnable {
                        override fun run() {
                            findViewById<View>(R.id.imgExclamation).visibility = View.VISIBLE
                        }
                    })
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            .playOn(findViewById<View>(R.id.imgExclamation))
    }

    private fun onBoardReady() {
    }

    /**
     * Loads asynchronously, so interstitialAd stays null until onAdLoaded; a next tap before then
     * skips the ad. NoClassDefFoundError is caught separately because it is an Error, not an
     * Exception.
     */
    private fun loadInterstitialAd() {
        try {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                    }
                })
        } catch (e: NoClassDefFoundError) {
        } catch (e: Exception) {
        }
    }

    /**
     * Cancels the countdown so onFinish cannot end a round after the activity is destroyed.
     */
    public override fun onDestroy() {
        super.onDestroy()
        try {
            if (timer != null) {
                timer?.cancel()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Inner class so it can reach progressBar, isPaused and the activity. The constructor fills
     * the bar at once, so progressBar must be assigned before construction. Values are
     * milliseconds cast to Int: a 90 000 ms round sets the max to 90 000, then roughly 89 900, 89
     * 800 and so on each tick.
     */
    private inner class GameTimer(
        millisInFuture: Long,
        countDownInterval: Long
    ) : CountDownTimer(millisInFuture, countDownInterval) {
        init {
            progressBar!!.setMax(millisInFuture.toInt())
            progressBar!!.setProgress(millisInFuture.toInt())
        }

        override fun onTick(millisUntilFinished: Long) {
            progressBar!!.setProgress(millisUntilFinished.toInt())
        }

        // Time is up
        override fun onFinish() {
            try {
                // Skips everything once finish() has been called, so a closing screen shows no
                // result.
                if (isFinishing) return
                progressBar!!.setProgress(0)
                // Skip when paused
                if (!isPaused) {
                    // When isPaused is true, the bar still drops to 0 but the round does not end.
                    this@MatchGameNewForm.onTimeExpired()
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Stored on each inflated row through the view tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        var imageView: ImageView? = null
    }

    /**
     * Draws each card from its flags: a default face for closed cards, a question mark while
     * reviewed, and the word image once matched. It reads columnWidth, isPremium and topicStr from
     * the activity.
     */
    inner class ImageAdapter(
        context: Context?,
        private val layoutResourceId: Int,
        private val data: ArrayList<WordItem>?
    ) : ArrayAdapter<WordItem?>(context!!, layoutResourceId, data!!) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            val holder: ViewHolder

            if (row == null) {
                val inflater = (getContext() as Activity).layoutInflater
                row = inflater.inflate(layoutResourceId, parent, false)

                holder = ViewHolder()
                holder.imageView = row.findViewById<ImageView>(R.id.image)
                // Square sizing is applied only when a row is inflated; recycled rows keep the
                // size they already have.
                holder.imageView!!.layoutParams.width = columnWidth
                holder.imageView!!.layoutParams.height = columnWidth

                row.setTag(holder)
            } else {
                holder = row.getTag() as ViewHolder
            }

            // Reads from the deck passed in, which is the same list onCardSelected changes, so
            // notifyDataSetChanged shows the new flags.
            val item = data!!.get(position)

            // Default card face
            VocabUtils.loadResizedImage(
                this@MatchGameNewForm, holder.imageView!!,
                R.drawable.angry_face, 150, 150
            )

            // isPlayed is checked first, so a matched card shows its image even if isReviewed is
            // still set.
            if (item.isPlayed) {
                // Check if the lesson is premium
                if (!isPremium) {
                    VocabUtils.loadVocabImage(
                        this@MatchGameNewForm, holder.imageView!!,
                        item.imageName, 200, 200
                    )
                } else {
                    val imgUrl =
                        "https://content.example/e4k_premium/vocab/" + topicStr
                    // Premium images are fetched from a remote base location built from topicStr,
                    // using the item's imageName.
                    topics.AppUtils.loadImageIntoView(
                        this@MatchGameNewForm, holder.imageView!!,
                        item.imageName, 200, 200, imgUrl
                    )
                }
            } else if (item.isReviewed) {
                // An open, unmatched card shows a question mark rather than its image, so a pair
                // can only be found by sound.
                VocabUtils.loadResizedImage(
                    this@MatchGameNewForm, holder.imageView!!,
                    R.drawable.question_mark, 150, 150
                )
            }

            // The row is never null here, because a null convertView was replaced by an inflated
            // one above.
            return row!!
        }
    }
}
