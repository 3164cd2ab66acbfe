/*
 * Runs a spelling-by-ear exercise. It plays a word's audio from the app assets and shows a grid of
 * letter tiles: the word's letters, padded with random filler letters up to 16 tiles. The child
 * taps tiles to spell the word. onCreate loads and shuffles the topic's words, then calls
 * nextWord, which resets the round state and rebuilds the tiles. appendLetter, typeFirstLetter and
 * deleteLastLetter edit textAnswer, and the first two then call checkAnswer. On a match,
 * checkAnswer awards points, animates coins, plays a sound and stores the word in the course.
 * wordIndex, wordItems and selectedButtons are shared by all of these steps.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import app.base.BaseActivity

import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.Topic
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.WordItem
import app.topics.AppUtils
import app.topics.getAdaptiveBannerSize
import app.topics.getCourse
import app.topics.getSlideOutLeft
import app.topics.initDatabase
import app.topics.prepareAndStartPlayer

import android.animation.Animator
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import java.util.Collections
import java.util.Locale
import java.util.Random

import kotlin.math.pow

import org.apmem.tools.layouts.FlowLayout

/**
 * One onClick handles every fixed control by view id, while each generated letter tile gets its
 * own lambda that calls appendLetter.
 */
class DictationForm : BaseActivity(), View.OnClickListener {
    private var topicStr: String = ""
    private var useFinnishTopic: Boolean = false
    /**
     * Index into wordItems of the word being spelled; both onClick for btnNext and nextWord wrap
     * it back to 0.
     */
    private var wordIndex: Int = 0
    private var wordItems: ArrayList<WordItem> = ArrayList()
    /**
     * Stack of tapped tiles in tap order: appendLetter pushes one, and deleteLastLetter pops the
     * last one to re-enable it.
     */
    private var selectedButtons: ArrayList<Button> = ArrayList()
    private var score: Int = 0
    private val blueColor: Int = Color.rgb(24, 61, 184)
    private val greenColor: Int = Color.rgb(40, 174, 51)
    /**
     * Set when playback starts and cleared on completion or when nothing is played; replayWord
     * ignores taps while it is true.
     */
    private var isPlaying: Boolean = false
    /**
     * Pool that nextWord draws filler tiles from.
     */
    private val alphabet: Array<String> = arrayOf("a", "b", "c", "d", "e", "f", "g", "h", "i", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v")
    private var language: String = "en"
    private var answered: Boolean = false
    private var adView: AdView? = null
    private lateinit var player: MediaPlayer
    /**
     * Measured once in onCreate; addLetterButton reads it to pick the tile size.
     */
    private var screenDiagonalInches: Double = 0.0
    /**
     * Reset to 5 by each nextWord and decremented only when playWord gets isHint true; every call
     * shown here passes false.
     */
    private var hintsLeft: Int = 5

    private lateinit var relInfo: RelativeLayout
    private lateinit var relHelp: RelativeLayout
    private lateinit var btnHelp: ImageButton
    private lateinit var relReward: RelativeLayout
    private lateinit var btnNext: Button
    private lateinit var btnListen: ImageButton
    private lateinit var btnClearAnswer: ImageButton
    private lateinit var textAnswer: TextView
    private lateinit var textScoreReward: TextView
    private lateinit var txtScore: TextView
    private lateinit var buttonsContainer: FlowLayout

    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.btnBack, ViewIds.relBack -> {
                // Back
                finish()
            }
            ViewIds.btnNext -> {
                // Advances with wrap-around: with 10 words, index 9 goes back to 0. Because of
                // that wrap, nextWord's reshuffle branch is not reached from this path.
                wordIndex = if (wordIndex < wordItems.size - 1) wordIndex + 1 else 0
                nextWord()
            }
            ViewIds.btnListen, ViewIds.relListen -> {
                // Replay
                replayWord()
            }
            ViewIds.btnClearAnswer -> {
                // Delete last letter
                deleteLastLetter()
            }
            ViewIds.relHelp, ViewIds.btnHelp -> {
                // Show first letter hint
                showFirstLetterHint()
            }
            ViewIds.btnFirstLetter -> {
                // Type first letter
                typeFirstLetter()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.dictationForm)

        val extras = intent.extras
        // Both non-null assertions throw if the Topic extra is missing, so the activity cannot
        // start without it.
        topicStr = extras!!.getString("Topic")!!

        useFinnishTopic = VocabUtils.isFeaturedTopic(topicStr)

        initDatabase(this)

        language = UserPrefs.getLanguage(this)

        screenDiagonalInches = getScreenDiagonalInches()

        val txtTopic: TextView = findViewById(ViewIds.txtTopic)
        val tf = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        txtTopic.typeface = tf

        // The topic "-" is shown as "Everything". Featured topics take their title from AppUtils,
        // and all others are localized from the Topic enum, which throws if the name isn't a
        // constant.
        txtTopic.text = if (topicStr.equals("-", ignoreCase = true))
            "Everything"
        else if (useFinnishTopic) topics.AppUtils.getTopicTitle(topicStr) else VocabUtils.localizedTopic(Topic.valueOf(topicStr), language)

        val btnBack: ImageButton = findViewById(ViewIds.btnBack)
        btnBack.setOnClickListener(this)

        val relBack: RelativeLayout = findViewById(ViewIds.relBack)
        relBack.setOnClickListener(this)

        val txtReward: ImageView = findViewById(ViewIds.imgReward)
        loadImage(txtReward, DrawableIds.reward, 60, 60)

        relReward = findViewById(ViewIds.relReward)
        textScoreReward = findViewById(ViewIds.textScoreReward)
        textScoreReward.text = "+5"
        txtScore = findViewById(ViewIds.txtScore)

        btnNext = findViewById(ViewIds.btnNext)
        btnListen = findViewById(ViewIds.btnListen)
        btnClearAnswer = findViewById(ViewIds.btnClearAnswer)
        textAnswer = findViewById(ViewIds.textAnswer)
        buttonsContainer = findViewById(ViewIds.buttonsContainer)
        relInfo = findViewById(ViewIds.relInfo)

        val txtFound = findViewById<TextView>(ViewIds.txtFound)
        txtFound.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        relInfo.visibility = View.INVISIBLE

        score = UserPrefs.getScore(this)

        txtScore.text = score.toString()

        relHelp = findViewById(ViewIds.relHelp)
        btnHelp = findViewById(ViewIds.btnHelp)

        relHelp.setOnClickListener(this)
        btnHelp.setOnClickListener(this)
        val bloc: Button = findViewById(ViewIds.btnFirstLetter)
        bloc.setOnClickListener(this)

        btnNext.setOnClickListener(this)
        btnListen.setOnClickListener(this)
        findViewById<View>(ViewIds.relListen).setOnClickListener(this)
        btnClearAnswer.setOnClickListener(this)
        btnClearAnswer.visibility = View.INVISIBLE

        // Load words
        wordItems = AppUtils.getTopicWords(this, topicStr)!!
            // Shuffles first, so any order that the course step below imposes is applied on top of
            // a random order.
            Collections.shuffle(wordItems)
        
        // The course reordering is optional: a null course or any failure leaves the shuffled list
        // as it is.
        try {
            val course = getCourse()!!
                val topicKey = topicStr.trim().lowercase(Locale.ROOT)
            // Reads the words stored for this topic under the same "15" key that checkAnswer
            // writes with insertWordIfAbsent.
            val passed = course.loadWords(topicKey, "15")
                wordItems = AppUtils.sortPassedLast(passed, wordItems)
        } catch (ignored: Exception) {}
        
        wordIndex = 0
        nextWord()

        // The banner is requested only while the hide-ads preference is 0.
        if (UserPrefs.getHideAds(this) == 0) loadAd()
    }

    private fun addLetterButton(text: String) {
        // Tiles on screens of 4.7 inches or less get 26 px extra, larger screens 50 px. If 30 sp
        // is 90 px, a tile is 116 or 140 px square.
        val diameter = if (screenDiagonalInches <= 4.7f) 26 else 50
        val btn = Button(this)
        btn.text = text.uppercase(Locale.ROOT)
        // Auto-sizes the label uniformly between 1 and 200 sp in 1 sp steps, so one letter fills
        // the fixed square.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btn, 1, 200, 1, 1)
        btn.setTextColor(Color.rgb(52, 53, 54))
        btn.setPadding(0, 0, 0, 0)
        btn.setBackgroundResource(DrawableIds.letterButton)

        val buttonSize = AppUtils.spToPx(30f, this) + diameter
        val lp = FlowLayout.LayoutParams(buttonSize, buttonSize)
        lp.setMargins(10, 10, 0, 0)
        btn.layoutParams = lp
        btn.gravity = Gravity.CENTER
        // Each tile passes itself to appendLetter, which disables it after use.
        btn.setOnClickListener { v -> appendLetter(v as Button) }
        buttonsContainer.addView(btn)
    }

    private fun animateScoreIncrement() {
        // Each coin-arrival callback bumps the on-screen score by one. The stored points were
        // already added in checkAnswer, so this only animates the label toward them.
        CoinAnimator(
            findViewById(ViewIds.imgCoin),
            findViewById(ViewIds.scoreTarget),
            5, 100f
        ).setDuration(1000).setListener(object : CoinAnimator.CoinAnimatorListener {
            override fun onStarted() {}
            override fun onCoinArrived(coinsRemaining: Int) {
                score++
                txtScore.text = score.toString()
            }
            override fun onFinished() {}
            override fun onRepeat() {}
            override fun onCancelled() {}
        }).startFlight()
    }

    private fun typeFirstLetter() {
        try {
            btnClearAnswer.visibility = View.VISIBLE
                // Prepends the uppercased first letter of the trimmed subject, then checks the
                // answer. An empty subject makes first() throw, and the catch swallows it.
                val letter = wordItems[wordIndex].subject.trim().first().toString().uppercase(Locale.ROOT)
            textAnswer.text = letter + textAnswer.text
            checkAnswer()
        } catch (ignored: Exception) {}
    }

    private fun deleteLastLetter() {
        try {
            // An empty answer has nothing to delete.
            if (textAnswer.text.toString().length == 0) return
            textAnswer.text = textAnswer.text.toString().substring(0, textAnswer.text.toString().length - 1)
            // Pops the most recent tile and re-enables it. If the stack is empty, index -1 throws,
            // and the catch re-enables every tile.
            selectedButtons[selectedButtons.size - 1].let { last ->
                setLetterEnabled(last, true)
                selectedButtons.removeAt(selectedButtons.size - 1)
            }
            if (textAnswer.text.toString().length == 0) {
                btnClearAnswer.visibility = View.INVISIBLE
            }
        } catch (ignored: Exception) { setLettersEnabled(true) }
    }

    /**
     * Only Button children are touched, so other views in the container are skipped.
     */
    private fun setLettersEnabled(enabled: Boolean) {
        for (i in 0 until buttonsContainer.childCount) {
            if (buttonsContainer.getChildAt(i) is Button) {
                setLetterEnabled(buttonsContainer.getChildAt(i) as Button, enabled)
            }
        }
    }

    private fun setLetterEnabled(btn: Button, enabled: Boolean) {
        btn.isEnabled = enabled
        // The background swaps together with the enabled flag, so disabled tiles look used.
        btn.setBackgroundResource(if (enabled) DrawableIds.letterButton else DrawableIds.letterButtonDisabled)
    }

    /**
     * Diagonal in inches from pixel size over physical dpi. For example, 1080×1920 at 440 dpi on
     * both axes gives 2.45 and 4.36 inches, and sqrt(6.03 + 19.04) ≈ 5.0.
     */
    private fun getScreenDiagonalInches(): Double {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        val wi = width.toDouble() / dm.xdpi
        val hi = height.toDouble() / dm.ydpi
        val x = wi.pow(2.0)
        val y = hi.pow(2.0)
        return kotlin.math.sqrt(x + y)
    }

    /**
     * Adds an adaptive banner to adContainer. The banner is shown when it loads and removed from
     * layout when loading fails.
     */
    private fun loadAd() {
        try {
            val layout = findViewById<View>(ViewIds.adContainer) as LinearLayout
            adView = AdView(this).apply {
                adUnitId = "ca-app-pub-0000000000000000/0000000000"
                setAdListener(object : AdListener() {
                    override fun onAdLoaded() {
                        adView!!.visibility = View.VISIBLE
                    }
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        adView!!.visibility = View.GONE
                    }
                })
                visibility = View.VISIBLE
            }
            layout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The ad size must be set before loadAd is called on the view.
            adView!!.setAdSize(getAdaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (ignored: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (ex: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    private fun playWord(item: WordItem, isHint: Boolean) {
        try {
            isPlaying = true
            if (isHint) hintsLeft--
            if (!item.isFavorite) {
                val name = item.audioName.lowercase(Locale.ROOT)
                // Opens assets/audio/<lowercased audioName>.mp3 and plays it through the
                // descriptor's offset and length within the asset file.
                val afd = assets.openFd("audio/$name.mp3")
                val start = afd.startOffset
                val length = afd.length
                val mp = MediaPlayer()
                mp.setDataSource(afd.fileDescriptor, start, length)
                mp.prepare()
                mp.start()
                // Each playback creates its own player, and this listener releases it and clears
                // isPlaying when the audio ends.
                mp.setOnCompletionListener { mediaPlayer ->
                    isPlaying = false
                    mediaPlayer.release()
                }
            } else {
                isPlaying = false
            }
        } catch (ignored: Exception) {}
    }

    /**
     * Hides the hint control at the start of a word and brings it back 3000 ms later on the main
     * thread.
     */
    private fun hideHelpThenShowLater() {
        relHelp.visibility = View.INVISIBLE
        // show the help again after three seconds
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ showHelp() }, 3000)
    }

    private fun showHelp() {
        relHelp.visibility = View.VISIBLE
        // Slides the hint control back in from the right over 1000 ms, played once.
        YoYo.with(Techniques.BounceInRight)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1000)
            .repeat(0)
            .playOn(relHelp)
    }

    /**
     * Loads a drawable into a button through Glide with a placeholder for loading and errors. w
     * and h of 0 keep the natural size; otherwise the image is resized to w×h.
     */
    private fun loadButtonImage(button: ImageButton, resId: Int, w: Int, h: Int) {
        try {
            val options = RequestOptions().placeholder(DrawableIds.placeholder).error(DrawableIds.placeholder)
            val req = if (w == 0 && h == 0) Glide.with(this).load(resId).apply(options)
            else Glide.with(this).load(resId).apply(options.override(w, h))
            req.into(button)
        } catch (ignored: Exception) {}
    }

    /**
     * Same as loadButtonImage, but for a plain ImageView.
     */
    private fun loadImage(image: ImageView, resId: Int, w: Int, h: Int) {
        try {
            val options = RequestOptions().placeholder(DrawableIds.placeholder).error(DrawableIds.placeholder)
            val req = if (w == 0 && h == 0) Glide.with(this).load(resId).apply(options)
            else Glide.with(this).load(resId).apply(options.override(w, h))
            req.into(image)
        } catch (ignored: Exception) {}
    }

    private fun nextWord() {
        // An out-of-range index restarts at 0 with a fresh shuffle. With an empty list the next
        // check returns, because 0 > -1.
        if (wordIndex >= wordItems.size) { wordIndex = 0; Collections.shuffle(wordItems) }
        if (wordIndex > wordItems.size - 1) return
        // Hides the first-letter hint left over from the previous word.
        findViewById<Button>(ViewIds.btnFirstLetter).visibility = View.INVISIBLE
        hideHelpThenShowLater()

        // Slides the result panel out over 300 ms and hides it only after the animation ends, so
        // it stays visible while moving.
        YoYo.with(getSlideOutLeft())
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(300)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    android.os.Handler().post { relInfo.visibility = View.INVISIBLE }
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .playOn(relInfo)
        relReward.visibility = View.INVISIBLE
        textAnswer.text = ""
        hintsLeft = 5

        loadButtonImage(btnListen, DrawableIds.listen, 100, 100)
        textAnswer.setTextColor(blueColor)
        loadButtonImage(btnClearAnswer, DrawableIds.clearAnswer, 0, 0)
        btnClearAnswer.isEnabled = true
        btnClearAnswer.visibility = View.INVISIBLE
        btnNext.text = VocabUtils.getContinueLabel(language)

        // Re-reads the stored score so the label matches the points checkAnswer saved, even if the
        // coin animation has not finished.
        val newScore = UserPrefs.getScore(this)
        txtScore.text = newScore.toString()

        isPlaying = false
        answered = false
        // Empties the tile stack for the new round.
        if (selectedButtons == null) selectedButtons = ArrayList() else selectedButtons.clear()

            val tokenLen = wordItems[wordIndex].subject.trim().length
            // Words longer than 17 characters after trimming use 20 sp, others 27 sp; unit 2 is
            // TypedValue.COMPLEX_UNIT_SP.
            val size = if (tokenLen > 17) 20f else 27f
            textAnswer.setTextSize(2, size)

            val current = wordItems[wordIndex]
        val letters: MutableList<String> = ArrayList()
        // Every character of the untrimmed subject becomes a tile, including repeats and any
        // spaces.
        for (j in 0 until current.subject.length) letters.add(current.subject[j].toString())
        // Pads to 16 tiles: a 5-letter word gets 11 random filler letters, and words of 16 or more
        // characters get none.
        if (letters.size < 16) {
            val remaining = 16 - letters.size
            for (j in 0 until remaining) {
                val rnd = Random().nextInt(alphabet.size - 1)
                letters.add(alphabet[rnd])
            }
        }
        // Shuffling mixes the word's letters in with the filler so tile order gives nothing away.
        Collections.shuffle(letters)
        buttonsContainer.removeAllViews()
        for (s in letters) addLetterButton(s)

        // The new word plays automatically once its tiles are built.
        playWord(wordItems[wordIndex], false)
    }

    private fun replayWord() {
        try {
            // Ignores replay while a clip is still playing, so clips don't overlap.
            if (isPlaying) return
            playWord(wordItems[wordIndex], false)
        } catch (ignored: Exception) {}
    }

    /**
     * Replaces the hint control with a button that states the first letter of the trimmed subject.
     */
    private fun showFirstLetterHint() {
        try {
            relHelp.visibility = View.INVISIBLE
            findViewById<Button>(ViewIds.btnFirstLetter).visibility = View.VISIBLE
                val firstLetter = wordItems[wordIndex].subject.trim().first().toString().uppercase(Locale.ROOT)
                findViewById<Button>(ViewIds.btnFirstLetter).text = "'$firstLetter' is the first letter"
        } catch (ignored: Exception) {}
    }

    private fun appendLetter(btn: Button) {
        try {
            // Caps the answer at 30 characters; taps beyond that are ignored.
            if (textAnswer.text.toString().length >= 30) return
                // Tile text is already uppercase, and the tile is disabled after this, so each
                // tile is used at most once.
                textAnswer.text = textAnswer.text.toString() + btn.text
            selectedButtons.add(btn)
            btnClearAnswer.visibility = View.VISIBLE
            setLetterEnabled(btn, false)
            checkAnswer()
        } catch (ignored: Exception) {}
    }

    private fun checkAnswer() {
            // Compares after trimming and ignoring case, so uppercase tile letters match a
            // lowercase subject. The check runs after every added letter.
            val word = textAnswer.text.toString().trim()
            val subject = wordItems[wordIndex].subject.trim()
            if (word.equals(subject, ignoreCase = true)) {
            // Success branch: shows the correct-answer panel and locks the round.
            relInfo.setBackgroundResource(DrawableIds.infoCorrect)
            YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0).withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        android.os.Handler().post { try { relInfo.visibility = View.VISIBLE } catch (ignored: Exception) {} }
                    }
                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                }).playOn(relInfo)
            textAnswer.setTextColor(greenColor)
            loadButtonImage(btnClearAnswer, DrawableIds.answerCorrect, 60, 60)
            btnClearAnswer.isEnabled = false
            // Disabling all tiles and the clear button freezes the correct answer until nextWord.
            setLettersEnabled(false)
            btnNext.visibility = View.VISIBLE

                // Stores 5 points, updates the AppUtils values and adds the accumulated bonus
                // before the coin animation runs.
                UserPrefs.addPoints(this, 5)
                AppUtils.setRemainder(AppUtils.getPageIndex() + 5)
                topics.AppUtils.addAccumulatedBonus(this)

            animateScoreIncrement()
            answered = true
            btnListen.isEnabled = true
            loadButtonImage(btnListen, DrawableIds.listen, 100, 100)

            relReward.visibility = View.VISIBLE
                // Creates a new player for the success sound each time, assigned to the player
                // field.
                player = MediaPlayer.create(applicationContext, StringRes.correctSound)
                prepareAndStartPlayer(player)

                val coinView: View = findViewById(ViewIds.relReward)
                VocabUtils.playTadaAnimation(coinView)
                // Adds the solved word to the course under the lowercased topic and the "15" key;
                // with no course, this is skipped.
                val court = getCourse()
            if (court != null) {
                    court.insertWordIfAbsent(wordItems[wordIndex], topicStr.lowercase(Locale.ROOT), "15")
            }
        }
    }
}
