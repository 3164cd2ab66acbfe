/*
 * Runs a memory match round on six image buttons. startNewRound draws three words for the topic,
 * lays each out twice in shuffled order and stores each word on a button's tag. Taps go through
 * imgPic_Click, which plays the word's audio, turns up at most two cards and compares their word
 * text: a pair is marked isPlayed and shows its picture, and otherwise resetCardStates turns the
 * unmatched cards back. flipCount, matchCount, firstCard and firstCardButton carry state between
 * taps, while the tags' isReviewed and isPlayed flags decide which cards can still be chosen.
 * Three seconds after the third pair, showCompletion awards points, flies coins into the score and
 * shows the completion panel, and the restart button from there starts a fresh round.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.View.OnClickListener
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import com.bumptech.glide.request.RequestOptions

import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.anim as AnimRes
import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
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
import app.topics.playMediaItem
import app.topics.prepareAndStartPlayer

import java.util.ArrayList
import java.util.Locale

import nl.dionsegijn.konfetti.KonfettiView

/**
 * The activity is the OnClickListener only for the back button, the back layout and the replay
 * button; the six cards get their own lambdas in onCreate.
 */
class MatchGameForm() : BaseActivity(), OnClickListener {
   
    /**
     * These are the six card buttons, card1 through card6. Each button's tag holds the WordItem it
     * shows, set in startNewRound and read by every tap and every reset.
     */
    private lateinit var card1: ImageButton

    private lateinit var card2: ImageButton

    private lateinit var card3: ImageButton

    private lateinit var card4: ImageButton

    private lateinit var card5: ImageButton

    private lateinit var card6: ImageButton

    /**
     * This is the deck for the current round; once startNewRound finishes it holds exactly six
     * items, three words each appearing twice.
     */
    private var cards: ArrayList<WordItem>? = null


    /**
     * Taken from the "Topic" extra, it is used to load words, to choose the title and to build the
     * premium image address.
     */
    private lateinit var topic: String

    /**
     * This is the card picked on the first flip of an attempt; it is cleared to null after every
     * second flip.
     */
    private var firstCard: WordItem? = null

    private var secondCard: WordItem? = null

    /**
     * Counts cards turned up in the current attempt as 0, 1 or 2; it returns to 0 as soon as the
     * second card is judged.
     */
    private var flipCount: Int = 0

    /**
     * Counts pairs found this round; reaching 3 blocks further card taps and schedules
     * showCompletion.
     */
    private var matchCount: Int = 0

    private lateinit var statusText: TextView

    /**
     * Holds the first flipped card's button so a match can mark and reveal both cards; being
     * lateinit, it is only read after a first flip has set it.
     */
    private lateinit var firstCardButton: ImageButton

    /**
     * Counts second flips, that is pair attempts, and is zeroed at the start of each round.
     */
    private var attemptCount: Int = 0

    private var scoreText: TextView? = null

    private val ADMOB_BANNER_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"


    private lateinit var completionLayout: RelativeLayout

    private lateinit var starImage: ImageView

    private lateinit var restartButton: ImageButton

    /**
     * A new player is assigned here on every card tap and again on completion.
     */
    private lateinit var mediaPlayer: MediaPlayer

    /**
     * Set from VocabUtils.isFeaturedTopic, it chooses where the title comes from and how matched
     * pictures are loaded.
     */
    private var isPremium: Boolean = false

    /**
     * Holds the displayed score, seeded from UserPrefs.getScore in onCreate and raised by one for
     * each arriving coin.
     */
    private var score = 0


    /**
     * Flies coins from the coinSource view toward coinTarget. Each arrival adds one to score and
     * rewrites scoreText, so the number climbs in step with the animation rather than jumping.
     * Only the displayed counter changes here; the stored points are added separately by
     * UserPrefs.addPoints in showCompletion.
     */
    private fun animateScoreIncrease() {
        val sourceView = findViewById<ImageView>(ViewIds.coinSource)

        val targetView = findViewById<View>(ViewIds.coinTarget)

        val animator = CoinAnimator(sourceView, targetView, 5, 100.0f)
            .setDuration(1000)
            .setListener(object : CoinAnimator.CoinAnimatorListener {
                // Only onCoinArrived changes state; the other callbacks are empty.
                override fun onStarted() {
                }

                override fun onCoinArrived(coinIndex: Int) {
                    score++               // Increase the internal score variable

                    scoreText?.text = score.toString()   // Update the text on screen
                }

                override fun onFinished() {
                }

                override fun onRepeat() {
                }

                override fun onCancelled() {
                }

            })

        animator.startFlight()
    }

    /**
     * Stays null until loadBannerAd runs, and stays null for the whole session when ads are
     * hidden.
     */
    private var adView: AdView? = null

    /**
     * Closes the activity; it serves the back button, the back layout and the system back press
     * alike.
     */
    private fun exitGame() {
        finish()
    }

    /**
     * Builds an AdView in code, adds it to adContainer and requests a banner. NoClassDefFoundError
     * is an Error, not an Exception, so it needs its own catch for the case where the ads library
     * classes are absent. Either failure only hides the view, and the game keeps running.
     */
    private fun loadBannerAd() {
        try {
            // Banner container
            val adContainer = findViewById<LinearLayout>(ViewIds.adContainer)

            // Create AdView
            adView = AdView(this).apply {
                adUnitId = ADMOB_BANNER_UNIT_ID
                // The listener shows the banner once an ad arrives and sets it GONE on failure, so
                // an empty slot takes no layout space.
                setAdListener(object : AdListener() {
                    override fun onAdLoaded() {
                        adView!!.visibility = View.VISIBLE
                    }

                    override fun onAdFailedToLoad(
                        adError: LoadAdError
                    ) {
                        // Hide the banner when loading fails
                        adView!!.visibility = View.GONE
                    }
                })
            }

            // Add AdView to container
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)

            // Load the ad
            val adRequest = AdRequest.Builder().build()

            // AdMob needs the ad size set before loadAd is called, so this line must stay ahead of
            // the request.
            adView!!.setAdSize(getAdaptiveBannerSize(this))

            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            // AdMob SDK not available, silently fail
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            // Any other error, silently fail
            adView?.visibility = View.GONE
        }
    }

    /**
     * Puts the card-back image on every card whose word is not yet matched (isPlayed false) and
     * clears isReviewed on all six, so any card outside a found pair can be picked again. Matched
     * cards keep their pictures. It runs after every second flip, on a match and on a miss, and at
     * the start of each round. It casts every tag to WordItem, so it must come after the tag
     * assignment in startNewRound.
     */
    private fun resetCardStates() {
        if (!(card1.tag as WordItem).isPlayed)
            VocabUtils.loadButtonImage(this, card1, DrawableIds.cardBack, 150, 150)

        if (!(card2.tag as WordItem).isPlayed)
            VocabUtils.loadButtonImage(this, card2, DrawableIds.cardBack, 150, 150)

        if (!(card3.tag as WordItem).isPlayed)
            VocabUtils.loadButtonImage(this, card3, DrawableIds.cardBack, 150, 150)

        if (!(card4.tag as WordItem).isPlayed)
            VocabUtils.loadButtonImage(this, card4, DrawableIds.cardBack, 150, 150)

        if (!(card5.tag as WordItem).isPlayed)
            VocabUtils.loadButtonImage(this, card5, DrawableIds.cardBack, 150, 150)

        if (!(card6.tag as WordItem).isPlayed)
            VocabUtils.loadButtonImage(this, card6, DrawableIds.cardBack, 150, 150)

        (card1.tag as WordItem).isReviewed = false
        (card2.tag as WordItem).isReviewed = false
        (card3.tag as WordItem).isReviewed = false
        (card4.tag as WordItem).isReviewed = false
        (card5.tag as WordItem).isReviewed = false
        (card6.tag as WordItem).isReviewed = false
    }

    /**
     * Prepares the completion panel by setting the bold font on its title and reward text and
     * loading its icon and bonus pictures. It also loads the star at 150x150, with the placeholder
     * shown on failure. The bonus image is set GONE before its picture loads, and nothing in this
     * class shows it again.
     */
    private fun setupStyling() {
        findViewById<TextView>(ViewIds.completionTitle).typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        findViewById<TextView>(ViewIds.rewardText).typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        findViewById<View>(ViewIds.bonusImage).visibility = View.GONE

        loadImage(findViewById(ViewIds.completionIcon), DrawableIds.completionIconImage, 80, 80)

        loadImage(findViewById(ViewIds.bonusImage), DrawableIds.bonus, 120, 120)

        val starUri = Uri.parse("file:///android_asset/images/star1.png")

        val requestOptions = RequestOptions()
            .placeholder(DrawableIds.placeholderImage)
            .error(DrawableIds.placeholderImage)
            .override(150, 150)

        val requestBuilder = Glide.with(this)
            .load(starUri)
            .apply(requestOptions)

        requestBuilder.into(starImage)
    }

    /**
     * Plays the star animation only while the star itself is visible. It then raises the continue
     * button above its sibling views so the star cannot cover it.
     */
    private fun animateStar() {
        if (starImage.visibility == View.VISIBLE) {
            starImage.startAnimation(AnimationUtils.loadAnimation(this, AnimRes.starAnimation))
        }

        // Bring continue button to front
        findViewById<View>(ViewIds.continueButton).bringToFront()
    }

    /**
     * Loads a drawable into an ImageView through Glide. When both width and height are 0 the size
     * override is skipped, and any other pair resizes the image, for example to 80x80 for the
     * completion icon. Exceptions thrown while building the request are swallowed.
     */
    private fun loadImage(view: ImageView, resId: Int, width: Int, height: Int) {
        try {
            val requestBuilder = if (width == 0 && height == 0) {
                Glide.with(this)
                    .load(resId)
                    .apply(RequestOptions().placeholder(DrawableIds.placeholderImage).error(DrawableIds.placeholderImage))
            } else {
                Glide.with(this)
                    .load(resId)
                    .apply(
                        RequestOptions()
                            .placeholder(DrawableIds.placeholderImage)
                            .error(DrawableIds.placeholderImage)
                            .override(width, height)
                    )
            }

            requestBuilder.into(view)
        } catch (e: Exception) {
            // Ignore image loading errors
        }
    }

    /**
     * Ends the round. It hides the board, plays the completion sound, stores 5 points, sets the
     * remainder to the current page index plus 5, adds the accumulated bonus and starts the coin
     * flight. The title bounces in at once, and the continue button bounces in from the right 500
     * ms later. The completion layout becomes visible last.
     */
    private fun showCompletion() {
        findViewById<View>(ViewIds.gameBoard).visibility = View.INVISIBLE

        mediaPlayer = MediaPlayer.create(this, RawRes.completionSound)
        prepareAndStartPlayer(mediaPlayer)

        // The "+5" label has to stay in step with the 5 passed to addPoints just below.
        findViewById<TextView>(ViewIds.rewardText).text = "+5"

        UserPrefs.addPoints(this, 5)

        AppUtils.setRemainder(AppUtils.getPageIndex() + 5)

        topics.AppUtils.addAccumulatedBonus(this)

        onRoundStart()

        animateScoreIncrease()

        statusText.text = "COMPLETED"

        card1.visibility = View.VISIBLE

        card2.visibility = View.VISIBLE

        card3.visibility = View.VISIBLE

        card4.visibility = View.VISIBLE

        card5.visibility = View.VISIBLE

        card6.visibility = View.VISIBLE

        try {
            // The button is hidden before its delayed bounce so it does not sit in its final spot
            // during the first 500 ms.
            findViewById<View>(ViewIds.continueButton).visibility = View.INVISIBLE

            YoYo.with(getBounceInLeft())
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(700)
                .repeat(0)
                .playOn(findViewById(ViewIds.completionTitle))

            // Animate the continue button in after a short delay
            android.os.Handler().postDelayed({
                YoYo.with(getBounceInRight())
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(500)
                    .repeat(0)
                    .withListener(object : android.animation.Animator.AnimatorListener {
                        // The button becomes visible only when its bounce starts. Posting the
                        // change through a Handler on the current looper runs it after this
                        // callback returns.
                        override fun onAnimationStart(animator: android.animation.Animator) {
                            // Show the button once its animation starts
                            android.os.Handler().post({
                                findViewById<View>(ViewIds.continueButton).visibility = View.VISIBLE
                            })
                        }

                        override fun onAnimationEnd(animator: android.animation.Animator) {
                        }

                        override fun onAnimationCancel(animator: android.animation.Animator) {}
                        override fun onAnimationRepeat(animator: android.animation.Animator) {}
                    })
                    .playOn(findViewById(ViewIds.continueButton))
            }, 500)

        } catch (e: Exception) {
        }

        // animateStar runs while completionLayout is still invisible; its check reads starImage's
        // own visibility, not the layout's.
        animateStar()

        completionLayout.visibility = View.VISIBLE
    }

    private fun onRoundStart() {

    }

    /**
     * Resets the counters and panels, then builds a six-card deck. The topic words are shuffled,
     * indices 3 to 5 are overwritten with copy() of indices 0 to 2, everything past index 5 is
     * dropped, and the deck is shuffled again. With ten words shuffled to A..J, the list becomes A
     * B C A' B' C' G H I J, dropLast(4) keeps A B C A' B' C', and the last shuffle spreads the
     * pairs over the buttons. The topic needs at least six words, because index 5 is written and
     * dropLast rejects a negative count.
     */
    private fun startNewRound(context: Context) {
        findViewById<View>(ViewIds.gameBoard).visibility = View.VISIBLE
        completionLayout.visibility = View.INVISIBLE
        flipCount = 0
        matchCount = 0
        attemptCount = 0
        restartButton.visibility = View.INVISIBLE

        cards = AppUtils.getTopicWords(context, topic)
        cards!!.shuffle()

        // Replace indices 3-5 with copies of indices 0-2
        cards!![3] = cards!![0].copy()

        cards!![4] = cards!![1].copy()

        cards!![5] = cards!![2].copy()

        // Then keep the first 6 items and shuffle
        val slicedCards = cards!!.dropLast(cards!!.size - 6)
        cards = slicedCards as? ArrayList<WordItem>

        cards!!.shuffle()

        statusText.text = "Tap to hear"

        // Taps and resets find each card's word through its tag, so all six tags must be set
        // before resetCardStates runs below.
        card1.tag = cards!![0]

        card2.tag = cards!![1]

        card3.tag = cards!![2]

        card4.tag = cards!![3]

        card5.tag = cards!![4]

        card6.tag = cards!![5]

        resetCardStates()

    }

    /**
     * System back does the same as the on-screen back button and finishes at once, with no
     * confirmation.
     */
    override fun onBackPressed() {
        exitGame()
    }


    /**
     * Replay calls startNewRound even in the middle of a game, discarding the pairs found so far.
     */
    override fun onClick(view: View) {
        val id = view.id
        when (id) {
            ViewIds.backButton, ViewIds.backLayout -> exitGame()
            ViewIds.replayButton -> startNewRound(this)
        }
    }

    /**
     * Requires a "Topic" string extra, and a missing one throws at the !! before any view is
     * bound. Views and listeners are wired before startNewRound because it touches statusText,
     * restartButton, completionLayout and all six cards.
     */
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(LayoutIds.matchGame)
        val extras = intent.extras
        topic = extras!!.getString("Topic")!!
        isPremium = VocabUtils.isFeaturedTopic(topic)

        scoreText = findViewById<TextView>(ViewIds.scoreText)

        scoreText!!.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        statusText = findViewById<TextView>(ViewIds.statusText)

        statusText.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        restartButton = findViewById<ImageButton>(ViewIds.restartButton)

        card1 = findViewById<ImageButton>(ViewIds.card1)

        card2 = findViewById<ImageButton>(ViewIds.card2)

        card3 = findViewById<ImageButton>(ViewIds.card3)

        card4 = findViewById<ImageButton>(ViewIds.card4)

        card5 = findViewById<ImageButton>(ViewIds.card5)

        card6 = findViewById<ImageButton>(ViewIds.card6)

        // Seeds the on-screen score from the stored score; coins then raise only this displayed
        // copy.
        score = UserPrefs.getScore(this)

        scoreText?.text = score.toString()

        completionLayout = findViewById<RelativeLayout>(ViewIds.completionLayout)

        completionLayout.visibility = View.INVISIBLE

        // Initialize star ImageView
        starImage = findViewById<ImageView>(ViewIds.starImage)


        setupStyling()

        findViewById<View>(ViewIds.backButton).setOnClickListener(this)

        findViewById<RelativeLayout>(ViewIds.backLayout).setOnClickListener(this)

        findViewById<View>(ViewIds.replayButton).setOnClickListener(this)

        findViewById<TextView>(ViewIds.titleText).apply {
            typeface = TypefaceCache.loadTypeface(
                "fonts/Dosis-Bold.ttf",
                this@MatchGameForm
            )

            // A topic of "-" in any case shows "Matching game". Any other non-premium topic must
            // name a Topic enum constant, because valueOf throws for any other name, and its title
            // is localized to the saved language. A premium topic takes its title from
            // AppUtils.getTopicTitle.
            text = if (!topic.equals("-", true)) (if (!isPremium)
                VocabUtils.localizedTopic(
                    Topic.valueOf(topic), UserPrefs.getLanguage(this@MatchGameForm)
                )
            else
                topics.AppUtils.getTopicTitle(topic))
            else
                "Matching game"
        }

        restartButton.setOnClickListener {
            startNewRound(this)
        }

        // Each card sends its own button to imgPic_Click as the view.
        card1.setOnClickListener { card1: View ->
            imgPic_Click(card1)
        }

        card2.setOnClickListener { card2: View ->
            imgPic_Click(card2)
        }

        card3.setOnClickListener { card3: View ->
            imgPic_Click(card3)
        }

        card4.setOnClickListener { card4: View ->
            imgPic_Click(card4)
        }

        card5.setOnClickListener { card5: View ->
            imgPic_Click(card5)
        }

        card6.setOnClickListener { card6: View ->
            imgPic_Click(card6)
        }



        startNewRound(this)


        onRoundStart()

        VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.shakeImage), DrawableIds.shakeDecoration, 160, 160)

        VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.wobbleImage), DrawableIds.wobbleDecoration, 160, 160)

        // The two decorations repeat forever (repeat -1). The shake starts after 3 s and runs 3 s
        // per cycle, while the wobble starts at once with a 15 s cycle.
        YoYo.with(Techniques.Shake).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(3000).duration(3000).repeat(-1)
            .playOn(findViewById<View?>(ViewIds.shakeImage))

        YoYo.with(Techniques.Wobble).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(15000).repeat(-1)
            .playOn(findViewById<View?>(ViewIds.wobbleImage))

        // The banner is requested only when this preference reads exactly 0; any other value
        // leaves adView null.
        val hideAds = UserPrefs.getHideAds(this)

        if (hideAds == 0) {
            loadBannerAd()
        }

    }


    /**
     * Handles a tap on any card. The shake and the word's audio come first and run on every tap,
     * so matched or selected cards can still be tapped to hear their word; the guards stop only
     * the game logic that follows. A counted tap either records the first card of an attempt, or,
     * as the second, compares the two words and settles the attempt within the same tap.
     */
    fun imgPic_Click(view: View) {
        YoYo.with(Techniques.Shake).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0)
            .playOn(view)

        val clickedCard = view.tag as WordItem

        // A new MediaPlayer is created for each tap and handed to playMediaItem together with the
        // tapped word.
        mediaPlayer = MediaPlayer()

        playMediaItem(
            this,
            clickedCard,
            null,
            mediaPlayer
        )

        // If card is fully matched, do nothing more
        if (clickedCard.isPlayed) {
            return
        }

        // Ignore cards that are already selected, and clicks once all pairs are found
        if (clickedCard.isReviewed || matchCount >= 3) {
            return
        }

        // Reaching this point means the tap counts: the card is unmatched, not already selected,
        // and the round is not over. isReviewed stops one card from being picked twice in an
        // attempt, and the matchCount check blocks taps during the 3 s wait before showCompletion.
        statusText.text = ""

        if (flipCount < 2) {
            flipCount++ // Increment count for this flip action

            // Flip the card (show image)
            VocabUtils.loadButtonImage(
                this,
                (view as ImageButton),
                DrawableIds.cardSelected,
                150,
                150
            )

            // The first flip keeps both the card and its button, and the second keeps the card and
            // counts an attempt. Each flip sets isReviewed so that card is refused for the rest of
            // the attempt.
            if (flipCount == 1) {
                firstCard = clickedCard
                firstCardButton = view
                clickedCard.isReviewed = true
            } else { // flipCount == 2
                secondCard = clickedCard
                clickedCard.isReviewed = true
                attemptCount++
            }

            // After the second card is flipped, check for a match
            if (flipCount == 2) {
                // Cards are matched, mark them as played
                if (firstCard!!.word.lowercase(Locale.ROOT)
                        .equals(secondCard!!.word.lowercase(Locale.ROOT), true)
                ) {
                    // A pair is found by equal word text, compared lowercased and ignoring case,
                    // not by object identity. resetCardStates runs before the pair is marked
                    // isPlayed, so both matched cards first get the card-back image, which the
                    // word pictures loaded below then replace.
                    matchCount++
                    resetCardStates() // Turn unmatched cards face down
                    flipCount = 0 // Reset flip for the next pair attempt
                    firstCard = null // Clear selection
                    secondCard = null // Clear selection
                    statusText.text = "COMPLETED"
                    (view.tag as WordItem).isPlayed = true
                    (firstCardButton.tag as WordItem).isPlayed = true

                    // Premium topics load their images from the server
                    if (!isPremium) {

                        // Non-premium pictures are looked up by imageName through
                        // VocabUtils.loadVocabImage at 200x200.
                        VocabUtils.loadVocabImage(
                            this@MatchGameForm,
                            view as ImageView,
                            (view.tag as WordItem).imageName,
                            200,
                            200
                        )

                        VocabUtils.loadVocabImage(
                            this,
                            firstCardButton,
                            (firstCardButton.tag as WordItem).imageName,
                            200,
                            200
                        )

                    } else {

                        // The base address is built for each topic by appending the topic name to
                        // a fixed prefix.
                        val BaseURL = "https://cdn.example/premium/vocab/$topic"

                        topics.AppUtils.loadImageIntoView(
                            this@MatchGameForm,
                            view as ImageView,
                            (view.tag as WordItem).imageName,
                            200,
                            200,
                            BaseURL
                        )

                        topics.AppUtils.loadImageIntoView(
                            this,
                            firstCardButton,
                            (firstCardButton.tag as WordItem).imageName,
                            200,
                            200,
                            BaseURL
                        )
                    }

                    // Launch custom confetti
                    topics.AppUtils.launchConfettiCustom(
                        this,
                        findViewById<KonfettiView>(ViewIds.konfettiView),
                        view,
                        3f,
                        4f,
                        500,
                        8, 50
                    )
                    // A second burst from the first card's button on the same KonfettiView gives
                    // both matched cards confetti.
                    topics.AppUtils.launchConfettiCustom(
                        this,
                        findViewById<KonfettiView>(ViewIds.konfettiView),
                        firstCardButton,
                        3f,
                        4f,
                        500,
                        8, 50
                    )


                    // On the third pair, completion runs 3 s later, after the last pictures and
                    // confetti have started. An exception thrown inside showCompletion is caught
                    // and dropped, and whatever it had already done stays in effect.
                    if (matchCount >= 3) {
                        android.os.Handler().postDelayed({
                            try {
                                showCompletion()
                            } catch (e: Exception) {
                                // Ignore errors while showing the completion screen
                            }
                        }, 3000)
                    }
                } else {
                    // Cards don't match, turn them face down again
                    resetCardStates()
                    // On a miss, resetCardStates turns both cards back within this same tap and
                    // clears their isReviewed flags. The status then shows "WRONG!" and the next
                    // tap starts a new attempt.
                    flipCount = 0 // Reset flip for the next pair attempt
                    firstCard = null // Clear selection
                    secondCard = null // Clear selection
                    statusText.text = "WRONG!"
                }
            }
        } else {
            // Two cards are already flipped: clear the selection
            flipCount = 0 // Reset flip for the next pair attempt
            firstCard = null // Clear selection
            secondCard = null // Clear selection
            resetCardStates()
        }
    }

    /**
     * These lifecycle overrides only pass through to BaseActivity.
     */
    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
