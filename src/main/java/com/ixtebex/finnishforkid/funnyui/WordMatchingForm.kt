/*
 * Runs a timed memory-matching game for one topic. Each chosen word becomes two cards: one shows
 * the word's picture and one shows its subject text, and all cards are shuffled into a grid. Grid
 * taps go to handleCardTap, which tracks up to two face-up cards through flipCount, firstFlipped
 * and secondFlipped and the isReviewed and isPlayed flags on each WordItem. WordAdapter draws
 * every cell from those same flags. A GameTimer drains the progress bar, and either a full set of
 * matches or the timer running out leads to finishGame, which shows the animated result overlay.
 * onCreate must assign the views, the timer and wordPairs before startNewGame, which the replay
 * button calls again.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.anim as AnimRes
import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.Topic as TopicEnum
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.WordItem
import app.topics.AppUtils
import app.topics.dpToPixels
import app.topics.getBounceInLeft
import app.topics.getBounceInRight
import app.topics.getSlideOutLeft
import app.topics.getSlideOutRight
import app.topics.playMediaItem
import app.topics.prepareAndStartPlayer

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

/**
 * Handles its own button clicks through onClick and grid taps through an item listener set up in
 * onCreate.
 */
class WordMatchingForm() : BaseActivity(), View.OnClickListener {
    private lateinit var textInfo: TextView
    private lateinit var textScore: TextView
    private lateinit var overlayScreen: RelativeLayout
    private lateinit var star1: ImageView
    private lateinit var gridView: GridView
    private lateinit var topicStr: String
    private lateinit var player: MediaPlayer
    /**
     * The grid's cards, two per word in shuffled order, rebuilt by every startNewGame; WordAdapter
     * holds this same list, so flag changes show after notifyDataSetChanged.
     */
    private var cardList: kotlin.collections.ArrayList<WordItem>? = null
    /**
     * Topic word pool, shuffled in place for each game; only its first wordCount entries become
     * cards.
     */
    private var wordPairs: kotlin.collections.ArrayList<WordItem>? = null

    /**
     * Cards turned up in the current turn, from 0 to 2; both the match and the mismatch paths set
     * it back to 0.
     */
    private var flipCount = 0
    /**
     * Pairs found this game; the game is won once it reaches wordCount.
     */
    private var matchCount = 0
    private var attempts = 0
    private var adapter: WordAdapter? = null
    /**
     * Pixel size used for the grid column width and each cell image; onCreate sets it from 100 dp
     * when wordCount is 6 or 8, otherwise from 0.
     */
    private var cellSize: Int = 0
    /**
     * Cards of the current turn; cleared at once on a match, but only after the 1 s pause on a
     * mismatch.
     */
    private var firstFlipped: WordItem? = null
    private var secondFlipped: WordItem? = null
    /**
     * Cell views of the current turn, kept so a matched pair can get the rubber-band animation.
     */
    private var firstView: View? = null
    private var secondView: View? = null

    /**
     * When true, GameTimer.onFinish does not call onTimeUp.
     */
    private var timerStopped = false
    /**
     * Two minutes in ms with a 100 ms tick, so the progress bar max is 120000 and it updates ten
     * times a second.
     */
    private val totalTimeMs = 120000
    private val tickMs = 100
    private lateinit var timer: GameTimer
    private lateinit var progressBar: ProgressBar
    private var won = false
    /**
     * Gate for card taps; false during the 1 s mismatch pause so no third card can be turned while
     * the wrong pair is still shown.
     */
    private var canTap = false
    /**
     * Chooses between local and remote card images in WordAdapter and between the two sources of
     * the topic title.
     */
    private var useRemoteImages = false
    /**
     * Starts from UserPrefs.getScore and rises by one for each coin that arrives in
     * showScorePopup.
     */
    private var score = 0
    /**
     * Pairs per game: 5 by default, replaced by the intent extra in onCreate, then capped to the
     * pool size in startNewGame.
     */
    private var wordCount = 5

    /**
     * Inner class so it can reach progressBar and the activity; its init writes to progressBar, so
     * progressBar must be assigned before a GameTimer is built.
     */
    private inner class GameTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        init {
            progressBar.max = millisInFuture.toInt()
            progressBar.progress = progressBar.max
        }

        /**
         * The bar shows time left: with 30 s remaining, progress is 30000 of 120000, a quarter
         * full.
         */
        override fun onTick(millisUntilFinished: Long) {
            progressBar.progress = millisUntilFinished.toInt()
        }

        /**
         * Ends the game as a loss unless the activity is finishing; any exception here is
         * swallowed.
         */
        override fun onFinish() {
            try {
                if (!this@WordMatchingForm.isFinishing) {
                    progressBar.progress = 0
                    if (!timerStopped) {
                        this@WordMatchingForm.onTimeUp()
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Flies coins from coin_image toward coin_target; each onCoinArrived callback adds one to
     * score and refreshes textScore.
     */
    private fun showScorePopup() {
        CoinAnimator(
            findViewById<ImageView>(ViewIds.coin_image)!!,
            findViewById<View>(ViewIds.coin_target)!!,
            6,
            100f
        )
            .setDuration(1000)
            .setListener(object : CoinAnimator.CoinAnimatorListener {
                override fun onStarted() {
                }

                override fun onCoinArrived(count: Int) {
                    score++
                    textScore.text = score.toString()
                }

                override fun onFinished() {
                }

                override fun onRepeat() {
                }

                override fun onCancelled() {
                }
            })
            .startFlight()
    }


    /**
     * Returns -1 for an ignored tap (card already up or matched, or taps disabled), 1 for a first
     * card, 2 for a matching second card, and 0 for a mismatch or a tap that only clears a
     * finished turn. Example: tapping card A gives flipCount 1 and returns 1; tapping its twin B
     * makes flipCount 2, captures result 2, then resets flipCount to 0 and still returns 2.
     */
    private fun handleCardTap(position: Int): Int {
        val item: WordItem = cardList!!.get(position)
        // Clears the status text on every tap, including ignored ones.
        textInfo.text = ""

        if (item.isPlayed || item.isReviewed || !canTap) {
            return -1
        }

        // If two cards are still counted as up, this tap does not turn a card: it turns back the
        // unmatched cards and starts a fresh turn.
        if (flipCount >= 2) {
            flipCount = 0
            firstFlipped = null
            secondFlipped = null
            resetCards(false)
            adapter?.notifyDataSetChanged()
            return 0
        }

        flipCount++

        // Handle the first flipped item
        if (flipCount == 1) {
            firstFlipped = item
            item.isReviewed = true
            textInfo.text = "WAITING"
        } else {
            secondFlipped = item
            item.isReviewed = true
            adapter?.notifyDataSetChanged()

        }

        var result = flipCount

        // Handle the second flipped item
        if (flipCount == 2) {
            // Cards count as a pair when their getWord values are equal, ignoring case; the two
            // copies of one pool entry always qualify.
            val match: Boolean = firstFlipped?.getWord().equals(secondFlipped?.getWord(), ignoreCase = true)

            if (match) {
                // A new MediaPlayer plays the matched word's media.
                player = MediaPlayer()
                playMediaItem(this, firstFlipped!!, null, player)

                matchCount++
                resetCards(false)
                flipCount = 0
                textInfo.text = "MATCHED"

                firstFlipped?.isPlayed = true
                secondFlipped?.isPlayed = true

                firstFlipped = null
                secondFlipped = null

                // Check for win condition
                if (matchCount >= wordCount) {
                    Handler().postDelayed({
                        try {
                            won = true
                            finishGame()
                        } catch (e: Exception) {
                        }
                    }, 3000L)
                }
            } else {
                // flipCount resets now, but the two wrong cards stay up for 1 s; canTap is
                // restored outside the try, so taps come back even if the reset throws.
                flipCount = 0
                textInfo.text = "WRONG"
                canTap = false

                // Handle mismatch
                Handler().postDelayed({
                    try {
                        firstFlipped?.isReviewed = false
                        secondFlipped?.isReviewed = false
                        adapter?.notifyDataSetChanged()
                        firstFlipped = null
                        secondFlipped = null
                    } catch (e: Exception) {
                    }
                    canTap = true
                }, 1000L)
                // Returning 0 keeps the listener from playing the match animation on a wrong pair.
                result = 0
            }
        }

        adapter?.notifyDataSetChanged()

        return result
    }

    /**
     * resetAll true clears both flags on every card for a new game; false turns back only cards
     * not yet matched.
     */
    private fun resetCards(resetAll: Boolean) {
        val gridSize = cardList!!.size
        if (resetAll) {
            for (i in 0..<gridSize) {
                cardList!!.get(i).isReviewed = false
                cardList!!.get(i).isPlayed = false
            }
        } else {
            for (i in 0..<gridSize) {
                if (!cardList!!.get(i).isPlayed) {
                    cardList!!.get(i).isReviewed = false
                }
            }
        }
    }

    /**
     * Besides the result fonts, hides hidden_view and loads the star image from app assets into
     * star1 through Glide.
     */
    private fun setupFonts() {
        findViewById<TextView>(ViewIds.result_title).setTypeface(
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        )
        findViewById<TextView>(ViewIds.bonus_text).setTypeface(
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        )

        findViewById<View>(ViewIds.hidden_view).visibility = View.GONE
        val requestBuilder = Glide.with(this)
            .load(Uri.parse("file:///android_asset/images/star1.png"))
        requestBuilder.into(star1)

    }

    /**
     * Animates the star only when finishGame made it visible, which happens only on a win; the
     * result panel is then raised above the other views.
     */
    private fun showStar() {
        if (star1.getVisibility() == View.VISIBLE) {
            val animation = AnimationUtils.loadAnimation(this, AnimRes.star_anim)
            star1.startAnimation(animation)
        }
        findViewById<View>(ViewIds.result_panel).bringToFront()
    }

    /**
     * Cancels the timer first, fills the result panel for a win or a timeout, hides the grid,
     * fades in the overlay, bounces the title in from the left and, 500 ms later, the panel in
     * from the right.
     */
    private fun finishGame() {
        timer.cancel()
        if (won) {
            // Success
            findViewById<TextView>(ViewIds.result_title)
                .setText("COMPLETED")
            findViewById<TextView>(ViewIds.result_title)
                .setTextColor(Color.rgb(58, 173, 73))

            showScorePopup()
            star1.setVisibility(View.VISIBLE)
            // player is replaced by a new MediaPlayer for the win sound.
            player = MediaPlayer.create(this, StringRes.win_sound)
            prepareAndStartPlayer(player)
            findViewById<TextView>(ViewIds.bonus_text)
                .setText("+" + 6)
            // A win shows "+6" and adds 6 points through UserPrefs.addPoints; a timeout shows "+0"
            // and adds nothing.
            UserPrefs.addPoints(this, 6)
            AppUtils.setRemainder(AppUtils.getPageIndex() + 6)
            topics.AppUtils.addAccumulatedBonus(this)
            refreshLayout()
            textInfo.setText("COMPLETED")
        } else {
            // Time over
            findViewById<TextView>(ViewIds.result_title)
                .setText("TIME OVER")
            findViewById<TextView>(ViewIds.result_title)
                .setTextColor(Color.rgb(221, 61, 55))
            star1.setVisibility(View.INVISIBLE)
            findViewById<TextView>(ViewIds.bonus_text)
                .setText("+0")
        }

        showStar()

        // The grid is hidden so only the overlay and result panel remain.
        findViewById<View>(ViewIds.game_layout).visibility =
            View.INVISIBLE

        YoYo.with(Techniques.FadeIn)
            .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    // The overlay is made visible from a posted runnable at animation start, so it
                    // appears as the fade begins.
                    Handler().post(Runnable { overlayScreen.setVisibility(View.VISIBLE) })
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            .playOn(overlayScreen)

        // Show score UI
        try {
            // The panel stays invisible until its bounce starts, so it does not sit in its final
            // place during the 500 ms wait.
            findViewById<View>(ViewIds.result_panel).visibility = View.INVISIBLE
            YoYo
                .with(getBounceInLeft())
                .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)
                .playOn(findViewById<View>(ViewIds.result_title))

            Handler().postDelayed(
                {
                    YoYo.with(getBounceInRight())
                        .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(500)
                        .repeat(0)
                        .withListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {
                                Handler().post(Runnable {
                                    findViewById<View>(ViewIds.result_panel).visibility = View.VISIBLE
                                })
                            }

                            override fun onAnimationEnd(animation: Animator) {
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationRepeat(animation: Animator) {
                            }
                        })
                        .playOn(findViewById<View>(ViewIds.result_panel))
                },
                500
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Called only from GameTimer.onFinish; marks the game lost before showing the result.
     */
    private fun onTimeUp() {
        won = false
        finishGame()
    }

    private fun refreshLayout() {
    }

    /**
     * Resets the counters, caps wordCount, builds the shuffled card list, attaches a new adapter
     * and starts the timer. Example: with a pool of 4 words and wordCount 6, wordCount becomes 4
     * and the grid holds 8 cards.
     */
    private fun startNewGame(context: Context?) {
        findViewById<View>(ViewIds.game_layout).visibility = View.VISIBLE
        overlayScreen.setVisibility(View.INVISIBLE)

        flipCount = 0
        matchCount = 0
        attempts = 0
        won = false
        canTap = true

        // Limit word count to available items
        if (wordCount > wordPairs!!.size) {
            wordCount = wordPairs!!.size
        }

        // Shuffle and build card list (pairs)
        java.util.Collections.shuffle(wordPairs!!)
        cardList = kotlin.collections.ArrayList()
        for (i in 0..<wordCount) {
            val first = wordPairs!!.get(i).copy()
            // isCompleted false makes the adapter show this card as a picture; its twin below,
            // with true, shows the subject text.
            first.isCompleted = false
            cardList!!.add(first)

            val second = wordPairs!!.get(i).copy()
            second.isCompleted = true
            cardList!!.add(second)
        }
        java.util.Collections.shuffle(cardList!!)

        textInfo.text = "Tap to match"
        // Clears any isReviewed or isPlayed flags the new cards carry in from the pool.
        resetCards(true)
        adapter = WordAdapter(this, LayoutRes.word_cell, cardList)
        gridView.setAdapter(adapter)
        // CountDownTimer.start restarts the countdown from the full two minutes, so a replay gets
        // fresh time.
        timer.start()
    }

    /**
     * Back and close buttons end the activity; replay slides the title out left and, 300 ms later,
     * the result panel out right, starting a new game when that slide ends.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == ViewIds.back_button || id == ViewIds.close_button || id == ViewIds.close_layout) {
            finish()
        } else if (id == ViewIds.replay_button) {
            try {
                YoYo
                    .with(getSlideOutLeft())
                    .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(300)
                    .repeat(0)
                    .playOn(findViewById<View>(ViewIds.result_title))

                Handler().postDelayed(
                    {
                        YoYo.with(getSlideOutRight())
                            .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0)
                            .duration(300)
                            .repeat(0)
                            .withListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {
                                    Handler().post(Runnable {
                                        findViewById<View>(ViewIds.result_panel)
                                            .visibility = View.VISIBLE
                                    })
                                }

                                override fun onAnimationEnd(animation: Animator) {
                                    // Starting the new game after the slide ends keeps the grid
                                    // hidden until the panel has left; startNewGame also hides the
                                    // overlay.
                                    Handler().post(Runnable { this@WordMatchingForm.startNewGame(getApplicationContext()) })
                                }

                                override fun onAnimationCancel(animation: Animator) {
                                }

                                override fun onAnimationRepeat(animation: Animator) {
                                }
                            })
                            .playOn(findViewById<View>(ViewIds.result_panel))
                    },
                    300
                )
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Order matters: views and progressBar before the timer, the timer and wordPairs before
     * startNewGame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_word_matching)

        // Read intent params
        topicStr = getIntent().getExtras()!!.getString("Topic")!!
        wordCount = getIntent().getExtras()!!.getInt("words_count")
        useRemoteImages = VocabUtils.isFeaturedTopic(topicStr)
        // Example: words_count 8 gives 100 dp converted to pixels; words_count 5 gives 0.
        cellSize = (if ((wordCount == 6 || wordCount == 8)) 100 else 0)
        cellSize = dpToPixels(this, cellSize)

        // Wire buttons
        findViewById<ImageButton>(ViewIds.back_button)
            .setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.close_layout)
            .setOnClickListener(this)
        findViewById<ImageButton>(ViewIds.replay_button)
            .setOnClickListener(this)
        findViewById<ImageButton>(ViewIds.close_button)
            .setOnClickListener(this)

        // Views and fonts
        textInfo = findViewById<TextView>(ViewIds.text_info)
        textScore = findViewById<TextView>(ViewIds.text_score)
        textInfo.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        textScore.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        gridView = findViewById<GridView>(ViewIds.grid_view)
        gridView.columnWidth = cellSize

        progressBar = findViewById<ProgressBar>(ViewIds.progress_bar)
        score = UserPrefs.getScore(this)
        textScore.text = score.toString()

        overlayScreen = findViewById<RelativeLayout>(ViewIds.overlay_screen)
        overlayScreen.visibility = View.INVISIBLE
        star1 = findViewById<ImageView>(ViewIds.star1)

        // Topic title
        val topicTitle = findViewById<TextView>(ViewIds.topic_title)
        topicTitle.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        // A topic of "-" gets the fixed title; local topics must name a TopicEnum constant, or
        // valueOf throws, while featured topics take their title from AppUtils.
        topicTitle.text = if (!topicStr.equals("-", ignoreCase = true))
            (if (!useRemoteImages)
                VocabUtils.localizedTopic(TopicEnum.valueOf(topicStr), UserPrefs.getLanguage(this))
            else topics.AppUtils.getTopicTitle(topicStr))
        else "Word Matching"

        setupFonts()
        // Built only after progressBar is assigned, because GameTimer's init writes to it.
        timer = GameTimer(totalTimeMs.toLong(), tickMs.toLong())
        refreshLayout()

        // Word pool for this topic
        wordPairs = AppUtils.getTopicWords(this, topicStr)

        // Every tap plays the tap sound and shakes the cell, even a tap handleCardTap then
        // ignores.
        gridView.setOnItemClickListener(
            AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                player = MediaPlayer.create(this, StringRes.tap_sound)
                prepareAndStartPlayer(player)
                YoYo
                    .with(Techniques.Shake)
                    .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(800)
                    .repeat(0)
                    .playOn(view)

                val result: Int = handleCardTap(position)
                // Result 1 keeps the view as the first card; 2 plays the delayed rubber band on
                // both cells; -1 returns early; 0 and 2 fall through and clear the stored views.
                if (result != 0) {
                    when (result) {
                        1 -> {
                            firstView = view
                            return@OnItemClickListener
                        }

                        2 -> {
                            secondView = view
                            if (firstView != null) {
                                YoYo.with(Techniques.RubberBand)
                                    .pivot(
                                        java.lang.Float.MAX_VALUE,
                                        java.lang.Float.MAX_VALUE
                                    ) // mid x,y
                                    .interpolate(AccelerateDecelerateInterpolator())
                                    .delay(500)
                                    .duration(2000)
                                    .repeat(0)
                                    .playOn(firstView)
                            }
                            if (secondView != null) {
                                YoYo.with(Techniques.RubberBand)
                                    .pivot(
                                        java.lang.Float.MAX_VALUE,
                                        java.lang.Float.MAX_VALUE
                                    ) // mid x,y
                                    .interpolate(AccelerateDecelerateInterpolator())
                                    .delay(500)
                                    .duration(2000)
                                    .repeat(0)
                                    .playOn(secondView)
                            }
                        }

                        else -> return@OnItemClickListener
                    }
                }

                // Clear once a pair has been resolved
                firstView = null
                secondView = null
            })

        startNewGame(this)

        // Decorative images; the shake repeats forever after a 3 s delay and the wobble repeats
        // forever from the start, since repeat(-1) loops.
        VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.shaking_image), DrawableIds.shaking_art, 160, 160)
        VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.wobbling_image), DrawableIds.wobbling_art, 160, 160)

        YoYo.with(Techniques.Shake)
            .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000)
            .duration(3000)
            .repeat(-1)
            .playOn(findViewById<View>(ViewIds.shaking_image))
        YoYo.with(Techniques.Wobble)
            .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(15000)
            .repeat(-1)
            .playOn(findViewById<View>(ViewIds.wobbling_image))
    }

    /**
     * Cancels the countdown so onFinish cannot run after the activity is destroyed; isInitialized
     * covers an onCreate that failed before the timer was built.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (::timer.isInitialized) {
                timer.cancel()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Every getView first resets the cell to the card back and then draws the face for cards that
     * are up, so a recycled view never keeps another card's face.
     */
    inner class WordAdapter(
        context: Context?,
        private val layoutId: Int,
        private val items: kotlin.collections.ArrayList<WordItem>?
    ) :
        ArrayAdapter<WordItem>(context!!, layoutId, items!!) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var convertView = convertView
            var holder: ViewHolder?
            if (convertView == null) {
                // The adapter is always created with the activity as context, which makes this
                // cast hold.
                val inflater: LayoutInflater = (getContext() as Activity).getLayoutInflater()
                convertView = inflater.inflate(layoutId, parent, false)!!
                holder = ViewHolder()
                holder.image = convertView.findViewById<ImageView?>(ViewIds.cell_image)
                // Cell images are square, cellSize pixels on each side.
                holder.image!!.layoutParams.width = cellSize
                holder.image!!.layoutParams.height = cellSize
                holder.label = convertView.findViewById<TextView?>(ViewIds.cell_label)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }
            val rowItem: WordItem = items!!.get(position)

            VocabUtils.loadResizedImage(
                this@WordMatchingForm,
                holder!!.image!!,
                DrawableIds.card_back,
                150, 150
            )
            holder.image?.visibility = View.VISIBLE
            holder.label?.visibility = View.INVISIBLE

            // A card is face up when it is matched or turned this turn; picture cards load a local
            // vocab image or, for featured topics, a remote one from a base URL built from
            // topicStr.
            if (rowItem.isPlayed || rowItem.isReviewed) {
                if (!rowItem.isCompleted) {
                    holder.image?.visibility = View.VISIBLE
                    holder.label?.visibility = View.INVISIBLE
                    if (!useRemoteImages) {
                        VocabUtils.loadVocabImage(
                            this@WordMatchingForm, holder.image!!,
                            rowItem.getImageName(), 200, 200
                        )
                    } else {
                        val baseUrl = "https://cdn.example/premium/vocab/" + topicStr
                        topics.AppUtils.loadImageIntoView(
                            this@WordMatchingForm,
                            holder.image!!,
                            rowItem.getImageName(),
                            200, 200,
                            baseUrl
                        )
                    }
                } else {
                    // Text cards hide the picture and show the word's subject.
                    holder.image?.visibility = View.INVISIBLE
                    holder.label?.visibility = View.VISIBLE
                    holder.label?.text = rowItem.subject
                }
            }

            // Cards that are not played/reviewed keep the card back image

            return convertView
        }
    }

    /**
     * Caches a cell's image and label in the view's tag, so recycled cells skip repeated
     * findViewById calls.
     */
    class ViewHolder {
        var image: ImageView? = null
        var label: TextView? = null
    }
}
