/*
 * Runs a hangman word game for one topic: it loads that topic's words, shows one word at a time as
 * blanks, and builds a grid of letter buttons from the word's distinct letters plus filler
 * letters. Each tap on a letter goes through guessLetter, which fills in matching letters or
 * counts a mistake and advances the gallows picture. The word's state is shared across the class
 * in wordIndex, maskedWord and mistakes. setupRound resets that state for the next word, and the
 * Continue button calls it again, sometimes after an interstitial ad. A solved word awards points,
 * shows its picture and audio button, and is recorded in the course store so that loadWords can
 * move passed words to the end next time.
 */
package com.ixtebex.finnishforkid.funnyui

import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.base.BaseActivity
import app.topics.AppUtils
import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.color as ColorIds
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import com.ixtebex.finnishforkid.R.raw as RawIds
import app.topics.Topic as TopicEnum
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.WordItem
import app.topics.VocabUtils
import app.topics.getAdaptiveBannerSize
import app.topics.getCourse
import app.topics.initDatabase
import app.topics.playAudioAsset
import app.topics.playTada
import app.topics.prepareAndStartPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import org.apmem.tools.layouts.FlowLayout
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Activity that holds the whole game, with one click listener shared by the back, continue, speak
 * and info views.
 */
class HangmanForm : BaseActivity(), View.OnClickListener {

    private lateinit var topic: String
    /**
     * Stays null until loadWords runs, and is later reordered in place by shuffle; the code reads
     * it with !! after onCreate.
     */
    private var words: ArrayList<WordItem>? = null
    /**
     * Index of the word on screen; onCreate starts it at -1 so that the first setupRound
     * increments it to 0.
     */
    private var wordIndex: Int = 0

    private lateinit var scoreView: TextView
    private var score: Int = 0

    private lateinit var letterLayout: FlowLayout

    private lateinit var wordView: TextView
    private lateinit var hangmanImage: ImageView
    private lateinit var rightImage: ImageView
    private lateinit var speakButton: ImageButton
    private lateinit var continueButton: Button
    private lateinit var backgroundLayout: RelativeLayout

    /**
     * Wrong guesses for the current word, from 0 to 10; reaching 10 ends the word as lost.
     */
    private var mistakes: Int = 0
    /**
     * Display state of the word, with one '_' for each letter not yet guessed; it has the same
     * length as the trimmed target.
     */
    private var maskedWord: String? = null
    /**
     * True for featured topics; it switches the title lookup and the source of the picture shown
     * for a solved word.
     */
    private var premium: Boolean = false

    /**
     * Twenty lowercase letters used to pad the letter grid; setupRound uppercases them before
     * comparing them with the word's letters.
     */
    private val fillerLetters = arrayOf(
        "a","b","c","d","e","f","g","h","i","l","m","n","o","p","q","r","s","t","u","v"
    )

    /**
     * Reassigned on each sound played, whether a speak tap, a win or a loss.
     */
    private lateinit var player: MediaPlayer
    private var screenDiagonal: Double = 0.0

    private var interstitialAd: InterstitialAd? = null
    private var adView: AdView? = null

    companion object {
        /**
         * Used only as the second key string when words are read from and written to the course
         * store.
         */
        private const val WORDS_PER_ROUND = 17
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.hangmanForm)

        // The "Topic" extra is required, and the !! calls throw if the extras or the string are
        // missing.
        topic = intent.extras!!.getString("Topic")!!
        premium = VocabUtils.isFeaturedTopic(topic)

        initDatabase(this)

        val txtTopic = findViewById<TextView>(ViewIds.txtTopic)
        txtTopic.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        val localizedTitle = when {
            topic.equals("-", ignoreCase = true) -> "Everything"
            // TopicEnum.valueOf throws unless the topic string exactly names an enum constant, so
            // non-featured topics must use those names.
            !premium -> VocabUtils.localizedTopic(TopicEnum.valueOf(topic), UserPrefs.getLanguage(this))
            else -> topics.AppUtils.getTopicTitle(topic)
        }
        txtTopic.text = localizedTitle

        screenDiagonal = getScreenDiagonal()

        scoreView = findViewById(ViewIds.txtScore)
        letterLayout = findViewById(ViewIds.flowLetters)
        wordView = findViewById(ViewIds.txtWord)
        continueButton = findViewById(ViewIds.btnContinue)
        backgroundLayout = findViewById(ViewIds.layoutBackground)

        hangmanImage = findViewById(ViewIds.imgHangman)
        rightImage = findViewById(ViewIds.imgWord)
        rightImage.visibility = View.INVISIBLE

        speakButton = findViewById(ViewIds.btnSpeak)
        loadIcon(speakButton, DrawableIds.icSpeaker, 80, 80)

        score = UserPrefs.getScore(this)
        scoreView.text = score.toString()

        findViewById<View>(ViewIds.btnBack).setOnClickListener(this)
        (findViewById<View>(ViewIds.layoutBack) as RelativeLayout).setOnClickListener(this)

        continueButton.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)
        scoreView.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        continueButton.setOnClickListener(this)
        speakButton.setOnClickListener(this)
        findViewById<View>(ViewIds.btnInfo).setOnClickListener(this)

        // The order matters: wordIndex must be -1 and words must be loaded before setupRound reads
        // them.
        onRoundReset()
        wordIndex = -1
        loadWords()
        setupRound()

        // Ads load only when the hide-ads preference reads 0.
        if (UserPrefs.getHideAds(this) == 0) {
            loadInterstitialAd()
            loadBannerAd()
        }
    }

    override fun onClick(view: View) {
        val id = view.id
        when {
            id == ViewIds.btnContinue -> {
                // When an interstitial is ready, the next word starts from its dismiss callback
                // rather than here.
                if (interstitialAd != null) {
                    showInterstitialAd()
                } else {
                    startNextRound()
                }
            }
            id == ViewIds.btnSpeak -> {
                val list = words!!
                // Creates a fresh player on every tap and plays the current word's audio file.
                player = MediaPlayer()
                playAudioAsset(this, list[wordIndex].audioName, player)
            }
            id == ViewIds.btnInfo -> AppUtils.showInfoDialog(this, words!![wordIndex])
            id == ViewIds.btnBack || id == ViewIds.layoutBack -> finish()
        }
    }

    /**
     * Builds one square letter button and adds it to the flow layout; its tap goes to guessLetter.
     */
    private fun addLetterButton(letter: String) {
        // Bigger letter buttons on larger screens
        val w = if (screenDiagonal <= 4.7f) 26 else 50
        val btn = Button(this)
        btn.text = letter.uppercase()
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
        btn.setTextColor(Color.rgb(52, 53, 54))
        btn.setPadding(0, 0, 0, 0)
        btn.setBackgroundResource(DrawableIds.letterButton)

        // Side length in pixels is the base value plus 30sp converted to pixels, so a screen whose
        // diagonal is over 4.7 inches gets buttons 24px wider.
        val sizePx = w + AppUtils.spToPx(30f, this)
        val params = FlowLayout.LayoutParams(sizePx, sizePx)
        params.setMargins(10, 10, 0, 0)
        btn.layoutParams = params
        btn.gravity = Gravity.CENTER
        btn.setOnClickListener { v -> guessLetter(v as Button) }
        letterLayout.addView(btn)
    }

    private fun playScoreAnimation() {
        val start = findViewById<ImageView>(ViewIds.imgCoin)
        val end = findViewById<View>(ViewIds.imgScore)

        CoinAnimator(start, end, 5, 100f)
            .setDuration(1000L)
            .setListener(object : CoinAnimator.CoinAnimatorListener {
                override fun onStarted() {}
                override fun onRepeat() {}
                override fun onFinished() {}
                override fun onCancelled() {}
                // Raises the on-screen score by one per call; the stored score was already raised
                // in guessLetter, so this only animates the display.
                override fun onCoinArrived(index: Int) {
                    scoreView.text = (++score).toString()
                }
            })
            .startFlight()
    }

    /**
     * Maps the mistake count to a gallows picture, with 0 and 1 sharing the first image; any count
     * outside 0 to 10 returns and leaves the picture unchanged.
     */
    private fun showHangmanStage() {
        val resId = when (mistakes) {
            0, 1 -> DrawableIds.hangman1
            2 -> DrawableIds.hangman2
            3 -> DrawableIds.hangman3
            4 -> DrawableIds.hangman4
            5 -> DrawableIds.hangman5
            6 -> DrawableIds.hangman6
            7 -> DrawableIds.hangman7
            8 -> DrawableIds.hangman8
            9 -> DrawableIds.hangman9
            10 -> DrawableIds.hangman10
            else -> return
        }
        loadImage(hangmanImage, resId, 170, 170)
    }

    /**
     * Swaps the background along with the enabled flag so that used letters look greyed out.
     */
    private fun setButtonEnabled(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        button.setBackgroundResource(if (enabled) DrawableIds.letterButton else DrawableIds.letterButtonDisabled)
    }

    private fun maskWord(word: String, @Suppress("UNUSED_PARAMETER") visibleIndices: IntArray?): String {
        var sb = ""
        for (i in 0 until word.length) sb += '_'
        return sb
    }

    private fun onRoundReset() {}

    private fun startNextRound() {
        setupRound()
    }

    /**
     * Moves to the next word and rebuilds the board; the first check wraps the index back to -1
     * and reshuffles once the last word has been reached.
     */
    private fun setupRound() {
        // With an empty list, size - 1 is -1, so this resets the index and the next condition
        // fails, leaving the board untouched.
        if (wordIndex >= words!!.size - 1) {
            wordIndex = -1
            words!!.shuffle()
        }

        if (wordIndex < words!!.size - 1) {
            continueButton.visibility = View.INVISIBLE
            onRoundReset()

            backgroundLayout.setBackgroundColor(ContextCompat.getColor(this, ColorIds.defaultBackground))
            mistakes = 0
            showHangmanStage()
            hangmanImage.visibility = View.VISIBLE
            rightImage.visibility = View.INVISIBLE
            speakButton.visibility = View.INVISIBLE
            wordIndex++

            val target = words!![wordIndex].subject.trim().uppercase()

            maskedWord = maskWord(target, null)
            wordView.text = formatWord(maskedWord!!)

            // Holds the target's distinct characters in the order they first appear.
            val letters = mutableListOf<String>()
            for (i in target.indices) {
                val c = target[i].toString()
                if (!letters.contains(c)) letters.add(c)
            }

            // Pads the set up to 20 buttons. For example, "KISSA" gives K, I, S and A, so 16
            // fillers are needed; the fillers I, S and A are skipped as duplicates, which leaves
            // 17 candidates and enough to reach 20.
            val minLetters = 20
            if (letters.size < minLetters) {
                val needed = minLetters - letters.size
                val fillers = ArrayList(fillerLetters.map { it.uppercase() })
                fillers.shuffle()
                var added = 0
                var idx = 0
                // The loop also stops when the filler list runs out, so fewer than 20 buttons are
                // possible.
                while (added < needed && idx < fillers.size) {
                    if (!letters.contains(fillers[idx])) {
                        letters.add(fillers[idx])
                        added++
                    }
                    idx++
                }
            }

            letters.shuffle()

            letterLayout.removeAllViews()
            for (letter in letters) addLetterButton(letter)
        }
    }

    /**
     * Handles one letter tap: it reveals every position holding that letter or adds a mistake,
     * then checks for a loss and a win.
     */
    private fun guessLetter(button: Button) {
        // Ignores taps once the word is lost or fully revealed.
        if (mistakes == 10 || !maskedWord!!.contains("_")) return

        // Disables the button first, so each letter can be tried only once per word.
        setButtonEnabled(button, false)

        val targetWord = words!![wordIndex].subject.trim()
        val letter = button.text.toString()
        var found = false

        val updated = StringBuilder(maskedWord!!)
        for (i in targetWord.indices) {
            // The comparison ignores case but writes the target's own character. For example,
            // "Kala" masked as "____" plus the guess "A" becomes "_a_a", which formatWord shows as
            // "_ A _ A".
            if (targetWord[i].toString().equals(letter, ignoreCase = true)) {
                updated.setCharAt(i, targetWord[i])
                found = true
            }
        }

        if (found) {
            maskedWord = updated.toString()
        } else {
            mistakes++
            showHangmanStage()
        }

        wordView.text = formatWord(maskedWord!!)

        if (mistakes == 10) {
            backgroundLayout.setBackgroundColor(ContextCompat.getColor(this, ColorIds.wrongBackground))
            continueButton.visibility = View.VISIBLE
            player = MediaPlayer.create(this, RawIds.wrongSound)
            prepareAndStartPlayer(player)
            continueButton.text = "CONTINUE"
        }

        // Solved once the mask matches the target ignoring case, which can only happen after every
        // blank is filled.
        if (maskedWord!!.trim().equals(targetWord, ignoreCase = true)) {
            backgroundLayout.setBackgroundColor(ContextCompat.getColor(this, ColorIds.correctBackground))

            // Five points are stored persistently here, while playScoreAnimation counts the
            // on-screen score up separately.
            UserPrefs.addPoints(this, 5)
            AppUtils.setRemainder(AppUtils.getPageIndex() + 5)
            topics.AppUtils.addAccumulatedBonus(this)

            onRoundReset()
            playScoreAnimation()

            continueButton.visibility = View.VISIBLE
            continueButton.text = "CONTINUE"
            hangmanImage.visibility = View.INVISIBLE
            rightImage.visibility = View.VISIBLE

            if (!premium) {
                VocabUtils.loadVocabImage(applicationContext, rightImage, words!![wordIndex].imageName, 200, 200)
            } else {
                val url = "https://media.example/e4k_premium/vocab/" + topic
                topics.AppUtils.loadImageIntoView(applicationContext, rightImage, words!![wordIndex].imageName, 200, 200, url)
            }

            speakButton.visibility = View.VISIBLE
            playTada(rightImage)
            player = MediaPlayer.create(this, RawIds.correctSound)
            prepareAndStartPlayer(player)

            // Records the solved word under the lowercase topic and the round key, and loadWords
            // reads it back with the same key.
            getCourse()?.insertWordIfAbsent(words!![wordIndex], topic.lowercase(), WORDS_PER_ROUND.toString())
        }
    }

    /**
     * Shuffles the topic's words, then uses the course store to move already passed words to the
     * end; if that step throws, the shuffled list is kept as it is.
     */
    private fun loadWords() {
        words = AppUtils.getTopicWords(this, topic)
        words?.shuffle()
        try {
            val course = getCourse()!!
            val passed = course.loadWords(topic.trim().lowercase(), WORDS_PER_ROUND.toString())
            words = AppUtils.sortPassedLast(passed, words!!)
        } catch (e: Exception) {}
    }

    private fun loadInterstitialAd() {
        try {
            AdRequest.Builder().build().let { request ->
                InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", request, object : InterstitialAdLoadCallback() {
                    // Only a loaded ad is kept; a failed load clears the field, so Continue falls
                    // back to starting the next word directly.
                    override fun onAdLoaded(p0: InterstitialAd) { interstitialAd = p0 }
                    override fun onAdFailedToLoad(p0: LoadAdError) { interstitialAd = null }
                })
            }
        } catch (e: NoClassDefFoundError) {
        } catch (e: Exception) {}
    }

    private fun showInterstitialAd() {
        // Does nothing when no ad is loaded, and clears the reference once the ad is shown or
        // fails so that it is never shown twice.
        interstitialAd?.apply {
            fullScreenContentCallback = object : FullScreenContentCallback() {
                // After the user closes the ad, this requests another ad and then moves on to the
                // next word.
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    loadInterstitialAd()
                    startNextRound()
                }

                override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                    interstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    interstitialAd = null
                }
            }
            show(this@HangmanForm)
        }
    }

    private fun loadBannerAd() {
        try {
            val adContainer = findViewById<LinearLayout>(ViewIds.adContainer)
            adView = AdView(this)
            // The view is made visible and added before loading; the listener then hides it if the
            // load fails.
            adView!!.apply {
                adUnitId = "YOUR_BANNER_AD_UNIT_ID"
                adListener = object : AdListener() {
                    override fun onAdLoaded() { adView!!.visibility = View.VISIBLE }
                    override fun onAdFailedToLoad(errorCode: LoadAdError) {
                        adView!!.visibility = View.GONE
                    }
                }
                visibility = View.VISIBLE
                adContainer.addView(this)
                AdRequest.Builder().build().let { request ->
                    setAdSize(getAdaptiveBannerSize(this@HangmanForm))
                    loadAd(request)
                }
            }
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Computes the physical diagonal in inches from pixel counts and dpi. For example, 1080x1920
     * px at 420 dpi gives 2.57 by 4.57 inches, about 5.25 inches, which is above the 4.7
     * threshold.
     */
    private fun getScreenDiagonal(): Double {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val widthInches = dm.widthPixels.toDouble() / dm.xdpi
        val heightInches = dm.heightPixels.toDouble() / dm.ydpi
        return sqrt(widthInches.pow(2) + heightInches.pow(2))
    }

    /**
     * Puts a space after each character, trims the final one and uppercases the result, so "KALA"
     * becomes "K A L A".
     */
    private fun formatWord(word: String): String {
        var spaced = ""
        for (i in word.indices) spaced += word[i].toString() + " "
        return spaced.trim { it.code <= 32 }.uppercase()
    }

    private fun loadIcon(imageView: ImageButton, resourceId: Int, width: Int, height: Int) {
        try {
            // The size override applies unless both sizes are zero; the same placeholder is used
            // while loading and on error.
            val options = if (width == 0 && height == 0)
                RequestOptions().placeholder(DrawableIds.imagePlaceholder).error(DrawableIds.imagePlaceholder)
            else
                RequestOptions().placeholder(DrawableIds.imagePlaceholder).error(DrawableIds.imagePlaceholder).override(width, height)
            Glide.with(this).load(resourceId).apply(options).into(imageView)
        } catch (e: Exception) {}
    }

    /**
     * Same Glide loading as loadIcon, but for a plain ImageView such as the gallows picture.
     */
    private fun loadImage(imageView: ImageView, resourceId: Int, width: Int, height: Int) {
        try {
            val options = if (width == 0 && height == 0)
                RequestOptions().placeholder(DrawableIds.imagePlaceholder).error(DrawableIds.imagePlaceholder)
            else
                RequestOptions().placeholder(DrawableIds.imagePlaceholder).error(DrawableIds.imagePlaceholder).override(width, height)
            Glide.with(this).load(resourceId).apply(options).into(imageView)
        } catch (e: Exception) {}
    }
}
