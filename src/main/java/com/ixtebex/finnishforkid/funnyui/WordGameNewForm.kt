/*
 * Runs a spelling game: it shows a picture, plays the word's audio, and lays out 16 shuffled
 * letter buttons that the player taps to build the word. onCreate reads the intent extras to pick
 * topic mode (shuffled topic words, reordered with words stored under key "9") or course mode
 * (course words, possibly resumed from a saved index), then calls loadNextWord. Each tap goes
 * appendLetter → checkAnswer, which on a match awards points, saves progress and shows Next.
 * onClick routes every button, and Next moves currentIndex forward before the next word is loaded.
 * selectedButtons keeps the tapped buttons in tap order so the clear button can undo the last
 * letter.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.LoadAdError as AdLoadError
import com.google.android.gms.ads.AdListener as BannerAdListener
import com.google.android.gms.ads.AdRequest as BannerAdRequest
import com.google.android.gms.ads.AdView as BannerAdView
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Color
import android.media.MediaPlayer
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
import androidx.core.widget.TextViewCompat
import app.base.BaseActivity
import app.topics.AppUtils
import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.Topic as TopicEnum
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.VocabUtils
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.WordItem
import app.topics.getAdaptiveBannerSize
import app.topics.getCourse
import app.topics.getSlideOutLeft
import app.topics.initDatabase
import app.topics.loadVocabCourse
import app.topics.playKonfettiLong
import app.topics.prepareAndStartPlayer
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.bumptech.glide.request.RequestOptions
import nl.dionsegijn.konfetti.KonfettiView
import org.apmem.tools.layouts.FlowLayout
import java.util.Collections
import java.util.Locale
import java.util.Random
import kotlin.math.pow
import kotlin.math.sqrt

class WordGameNewForm : BaseActivity(), View.OnClickListener {

    // region состояние
    private var isRemoteTopic: Boolean = false
    /**
     * Words in play order; in topic mode the list is shuffled at load and shuffled again each time
     * play wraps back to the start.
     */
    private var wordList: ArrayList<WordItem> = arrayListOf()
    private var topicStr: String = ""

    /**
     * Index into wordList of the word on screen; in course mode it can start from a saved value
     * instead of 0.
     */
    private var currentIndex: Int = 0
    /**
     * Points added on a correct answer; loadNextWord resets it to 5, the same value shown by the
     * "+5" reward label.
     */
    private var rewardPoints: Int = 5

    private lateinit var btnReplay: ImageButton
    private lateinit var btnHelp: ImageButton

    // компоненты
    private var selectedButtons: ArrayList<Button>? = null

    private val defaultAnswerColor: Int = Color.rgb(24, 61, 184)
    private val correctAnswerColor: Int = Color.rgb(40, 174, 51)

    /**
     * Pool that random filler letters are drawn from to pad the button grid up to 16.
     */
    private val fillerLetters: Array<String> = arrayOf(
        "a", "b", "c", "d", "e", "f", "g", "h", "i", "l", "m", "n", "o", "p", "q", "r",
        "s", "t", "u", "v"
    )

    /**
     * Read from UserPrefs; picks the localized topic title and the label of the Next button.
     */
    private var language: String = "en"

    // контролы звука и анимации
    private lateinit var player: MediaPlayer
    /**
     * Set while word audio plays and cleared when playback completes; replayWordAudio does nothing
     * while it is true, so playbacks do not overlap.
     */
    private var isAudioPlaying: Boolean = false
    private var answered: Boolean = false

    // геометрия экрана
    private var screenDiagonal: Double = 0.0
    /**
     * Selects course mode over topic mode; onCreate, loadNextWord, checkAnswer and onClick all
     * branch on it.
     */
    private var fromCourse: Boolean = false
    /**
     * Progress is saved only when this id is greater than UserPrefs.getVocabCourse.
     */
    private var courseId: Int = 0
    /**
     * Assigned only in course mode, and only read by openShuffledWordForm, which is reached only
     * in course mode.
     */
    private lateinit var courseTitle: String
    /**
     * Score as displayed; the coin animation raises it one step per arriving coin.
     */
    private var score: Int = 0
    private lateinit var txtScore: TextView
    /**
     * Nullable because the banner is created only when ads are not hidden.
     */
    private var adView: BannerAdView? = null
    private lateinit var relReward: RelativeLayout
    private lateinit var textScoreReward: TextView
    private lateinit var btnNext: Button
    private lateinit var btnListen: ImageButton
    private lateinit var btnClearAnswer: ImageButton
    private lateinit var textAnswer: TextView
    private lateinit var buttonsContainer: FlowLayout
    private lateinit var relInfo: RelativeLayout
    private lateinit var relHelp: RelativeLayout

    // endregion

    // region жизненный цикл
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.wordGameNew)
        language = UserPrefs.getLanguage(this)
        topicStr = ""

        // The activity needs intent extras: with no Bundle, the !! throws before any view is set
        // up.
        if (intent.extras!!.containsKey("called_from_course")) {
            fromCourse = intent.extras!!.getBoolean("called_from_course")
        }
        // Course mode needs "course_id" and "course_title"; topic mode needs "Topic".
        if (fromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else {
            topicStr = intent.extras!!.getString("Topic")!!
            isRemoteTopic = VocabUtils.isFeaturedTopic(topicStr)
        }

        // The database is set up before getCourse is called below and in checkAnswer.
        initDatabase(this)
        // Measured before loadNextWord runs, because addLetterButton picks its button size from
        // it.
        screenDiagonal = getScreenDiagonalInches()

        val headerTitle = findViewById<TextView>(ViewIds.txtTitle)
        headerTitle.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        // "-" gets a fixed title, a non-remote topic must be a valid TopicEnum name or valueOf
        // throws, and remote topics get their title from AppUtils.
        val titleSource: String? = when {
            fromCourse -> intent.extras!!.getString("course_title")
            topicStr.equals("-", ignoreCase = true) -> "1 Picture 1 Word"
            !isRemoteTopic -> VocabUtils.localizedTopic(TopicEnum.valueOf(topicStr), language)
            else -> topics.AppUtils.getTopicTitle(topicStr)
        }
        headerTitle.text = titleSource

        val btnBackK = findViewById<ImageButton>(ViewIds.btnBack)
        btnBackK.setOnClickListener(this)
        val btnBack = findViewById<RelativeLayout>(ViewIds.relBack)
        btnBack.setOnClickListener(this)

        loadImageView(
            findViewById<ImageView>(ViewIds.imgHeader), DrawableIds.headerImage, 60, 60
        )

        relReward = findViewById<RelativeLayout>(ViewIds.relReward)
        textScoreReward = findViewById<TextView>(ViewIds.textScoreReward)
        textScoreReward.text = "+5"
        txtScore = findViewById<TextView>(ViewIds.txtScore)

        btnNext = findViewById<Button>(ViewIds.btnNext)
        btnListen = findViewById<ImageButton>(ViewIds.btnListen)
        btnClearAnswer = findViewById<ImageButton>(ViewIds.btnClearAnswer)
        textAnswer = findViewById<TextView>(ViewIds.textAnswer)
        buttonsContainer = findViewById<FlowLayout>(ViewIds.buttonsContainer)
        relInfo = findViewById<RelativeLayout>(ViewIds.relInfo)

        val txtInfoTitle = findViewById<TextView>(ViewIds.txtInfo)
        txtInfoTitle.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        relInfo.visibility = View.INVISIBLE

        // Shows the stored score; animateScoreIncrement later counts up from this value.
        score = UserPrefs.getScore(this)
        txtScore.text = score.toString()

        relHelp = findViewById<RelativeLayout>(ViewIds.relHelp)
        btnHelp = findViewById<ImageButton>(ViewIds.btnHelp)
        relHelp.setOnClickListener(this)
        btnHelp.setOnClickListener(this)
        findViewById<Button>(ViewIds.btnFirstLetter)
            .setOnClickListener(this)

        // обработчики
        btnNext.setOnClickListener(this)
        btnListen.setOnClickListener(this)
        btnClearAnswer.setOnClickListener(this)

        btnClearAnswer.visibility = View.INVISIBLE
        // A course id above the stored vocab course resumes from the saved word index; any other
        // course starts at word 0.
        if (fromCourse) {
            currentIndex =
                if (courseId > UserPrefs.getVocabCourse(this)) UserPrefs.getWordGame(this) else 0
        } else currentIndex = 0

        btnReplay = findViewById<ImageButton>(ViewIds.btnReplay)
        VocabUtils.loadButtonImage(
            this,
            btnReplay,
            DrawableIds.iconReplay,
            150,
            150
        )
        btnReplay.setOnClickListener(this)

        // Topic mode: shuffle the topic's words, then pass them with the words stored under this
        // topic and key "9" to sortPassedLast.
        if (!fromCourse) {
            // загрузка слов
            wordList = AppUtils.getTopicWords(this, topicStr)!!
            Collections.shuffle(wordList)

            // затем уже общий курс
            try {
                val course = getCourse()!!
                val topicKey = topicStr.trim().lowercase()
                val deferredWords: ArrayList<String?> = course.loadWords(topicKey, "9")
                wordList = AppUtils.sortPassedLast(deferredWords, wordList)

            } catch (ex: Exception) {
                // игнорируем
            }
        } else {
            wordList = loadVocabCourse(this, courseId)
        }

        // Needs wordList filled in by the branch above.
        loadNextWord()

        // The banner is requested only while the hide-ads flag is 0.
        if (UserPrefs.getHideAds(this) == 0) {
            loadBannerAd()
        }
    }
    // endregion



    // region главная логика
    private fun loadNextWord() {
        // Topic mode wraps around. With 10 words and index 10, the index becomes 0 and the list is
        // reshuffled. In course mode the guard below skips the body instead.
        if (!fromCourse && currentIndex >= wordList.size) {
            currentIndex = 0
            Collections.shuffle(wordList)
        }
        if (currentIndex <= wordList.size - 1) {
            // The first-letter button is hidden again for each word, and the help bubble is set to
            // reappear later.
            findViewById<Button>(ViewIds.btnFirstLetter).visibility = View.INVISIBLE
            findViewById<Button>(ViewIds.btnFirstLetter).isEnabled = true
            showHelpHint()

            // Slides the result panel out, then hides it once the animation ends so it does not
            // show for the new word.
            val anim1 = com.daimajia.androidanimations.library.YoYo.with(getSlideOutLeft())
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(android.view.animation.AccelerateDecelerateInterpolator())
                .delay(0).duration(300).repeat(0)
                .withListener(object : android.animation.Animator.AnimatorListener {
                    override fun onAnimationStart(animation: android.animation.Animator) {}
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        android.os.Handler().post { relInfo.visibility = View.INVISIBLE }
                    }
                    override fun onAnimationCancel(animation: android.animation.Animator) {}
                    override fun onAnimationRepeat(animation: android.animation.Animator) {}
                })
            anim1.playOn(relInfo)

            relReward.visibility = View.INVISIBLE
            textAnswer.text = ""
            rewardPoints = 5

            // Local topics load the picture through VocabUtils; remote topics load it from a
            // folder URL named after the topic.
            if (!isRemoteTopic) {
                VocabUtils.loadImageButton(this, btnListen, wordList[currentIndex].imageName, 200, 200)
            } else {
                val folder = topicStr
                val baseUrl = "https://media.example/e4k_premium/vocab/$folder"
                topics.AppUtils.loadImageIntoButton(
                    this,
                    btnListen,
                    wordList[currentIndex].imageName,
                    200,
                    200,
                    baseUrl
                )
            }

            textAnswer.setTextColor(defaultAnswerColor)
            loadButtonImage(
                btnClearAnswer,
                DrawableIds.iconClear,
                0,
                0
            )
            btnClearAnswer.isEnabled = true
            btnClearAnswer.visibility = View.INVISIBLE

            btnNext.text = VocabUtils.getContinueLabel(language)
            btnNext.visibility = View.INVISIBLE

            val storedScore = UserPrefs.getScore(this)
            txtScore.text = storedScore.toString()
            isAudioPlaying = false
            answered = false

            // The list is reused between words, so undo history never carries over from one word
            // to the next.
            if (selectedButtons == null) {
                selectedButtons = arrayListOf()
            } else {
                selectedButtons!!.clear()
            }

            // Trimmed length up to 17 gives 25sp, longer gives 20sp. "elephant" (8) → 25sp, an
            // 18-letter phrase → 20sp.
            val textSize: Float =
                if (wordList[currentIndex].subject.trim().length <= 17) 25f else 20f
            textAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)

            // Each character of the untrimmed subject becomes one button, spaces included.
            val letters: ArrayList<String> = wordList[currentIndex]
                .subject
                .map { it.toString() }
                .toCollection(arrayListOf())

            // дополняем до 16 кнопок случайными буквами
            if (letters.size < 16) {
                val remaining = 16 - letters.size
                for (i in 0 until remaining) {
                    letters.add(fillerLetters[Random().nextInt(fillerLetters.size - 1)])
                }
            }
            // Shuffling mixes the word's letters with the fillers so the order gives no hint.
            Collections.shuffle(letters)

            // Clears the previous word's buttons before the new ones are added.
            buttonsContainer.removeAllViews()
            letters.forEach { addLetterButton(it) }

            playWordAudio(wordList[currentIndex], false)
        }
    }

    private fun playWordAudio(wordItem: WordItem, playOldVoice: Boolean) {
        try {
            isAudioPlaying = true
            // Favorite items play no audio and clear the playing flag at once.
            if (!wordItem.isFavorite) {
                var audioFile = wordItem.audioName
                // The asset path is audio/<lowercased audioName>.mp3.
                audioFile = audioFile.lowercase(Locale.ROOT)
                val assets: AssetManager = this.assets
                val descriptor = assets.openFd("audio/$audioFile.mp3")
                val start = descriptor.startOffset
                val end = descriptor.length
                val audioPlayer = MediaPlayer()
                // The asset sits inside the package file, so both its start offset and its length
                // are passed to the player.
                audioPlayer.setDataSource(descriptor.fileDescriptor, start, end)
                audioPlayer.prepare()
                audioPlayer.start()
                // Each playback creates its own player, which releases itself and clears the
                // playing flag when done.
                audioPlayer.setOnCompletionListener {
                    isAudioPlaying = false
                    it.release()
                }
            } else {
                isAudioPlaying = false
            }
        } catch (_: Exception) {
        }
    }

    private fun addLetterButton(letterText: String) {
        // Base size 26 on screens with a diagonal of 4.7 inches or less, otherwise 50. spToPx(30)
        // is added to the base. If it returns 90, a larger screen gets 140-pixel square buttons.
        var buttonSizeDp: Int = if (screenDiagonal <= 4.7f) 26 else 50
        val button = Button(this)
        button.text = letterText.uppercase(Locale.ROOT)
        // Uniform autosize from 1 to 200 dip lets the letter fill the square whatever its size.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            button, 1, 200, 1,
            TypedValue.COMPLEX_UNIT_DIP
        )
        button.setTextColor(Color.rgb(52, 53, 54))

        button.setPadding(0, 0, 0, 0)
        button.setBackgroundResource(DrawableIds.letterButton)
        buttonSizeDp += AppUtils.spToPx(30f, this)
        val layout = FlowLayout.LayoutParams(buttonSizeDp, buttonSizeDp)
        layout.setMargins(10, 10, 0, 0)
        button.layoutParams = layout
        button.gravity = Gravity.CENTER
        button.setOnClickListener { v -> appendLetter(v as Button) }
        buttonsContainer.addView(button)
    }

    private fun appendLetter(button: Button) {
        try {
            // Input is capped at 35 characters.
            if (textAnswer.text.toString().length >= 35) return
            textAnswer.text = "" + textAnswer.text + button.text
            // Tap order is recorded so deleteLastLetter can re-enable the matching button.
            selectedButtons!!.add(button)
            btnClearAnswer.visibility = View.VISIBLE
            // A button is disabled once used, so each letter button supplies at most one
            // character.
            setButtonEnabled(button, false)
            // The answer is checked after every tap, so a match is caught as soon as the last
            // letter is placed.
            checkAnswer()
        } catch (_: Exception) {
        }
    }

    private fun deleteLastLetter() {
        try {
            if (textAnswer.text.toString().isEmpty()) return
            // Removes one character and re-enables the last recorded button; the two stay in step
            // as long as each character came from a tap.
            textAnswer.text = textAnswer.text.toString().substring(0, textAnswer.text.toString().length - 1)
            val lastIndex = selectedButtons!!.size - 1
            setButtonEnabled(selectedButtons!![lastIndex], true)
            selectedButtons!!.removeAt(lastIndex)
            if (textAnswer.text.toString().isEmpty()) btnClearAnswer.visibility = View.INVISIBLE
        } catch (_: Exception) {
            // If revealAnswer added a letter with no button, the list can be empty and
            // removeAt(-1) throws; the catch then re-enables all letter buttons.
            setLetterButtonsEnabled(true)
        }
    }

    private fun checkAnswer() {
        val input = textAnswer.text.toString().trim()
        // Comparison is trimmed and ignores case, because buttons show uppercase: "CAT" matches a
        // subject of "cat ".
        if (input.equals(wordList[currentIndex].subject.trim(), ignoreCase = true)) {
            relInfo.setBackgroundResource(DrawableIds.infoCorrectBackground)

            val anim = com.daimajia.androidanimations.library.YoYo.with(Techniques.BounceInLeft)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(android.view.animation.AccelerateDecelerateInterpolator())
                .delay(0).duration(800).repeat(0)
                .withListener(object : android.animation.Animator.AnimatorListener {
                    override fun onAnimationStart(animation: android.animation.Animator) {
                        android.os.Handler().post {
                            try {
                                relInfo.visibility = View.VISIBLE
                            } catch (_: Exception) {
                            }
                        }
                    }
                    override fun onAnimationEnd(animation: android.animation.Animator) {}
                    override fun onAnimationCancel(animation: android.animation.Animator) {}
                    override fun onAnimationRepeat(animation: android.animation.Animator) {}
                })
            anim.playOn(relInfo)

            textAnswer.setTextColor(correctAnswerColor)

            loadButtonImage(
                btnClearAnswer,
                DrawableIds.iconCorrect,
                60,
                60
            )
            // The clear button shows the correct icon and is disabled, so a solved answer cannot
            // be undone.
            btnClearAnswer.isEnabled = false

            // All letter buttons are locked until Next loads a new word.
            setLetterButtonsEnabled(false)
            btnNext.visibility = View.VISIBLE

            UserPrefs.addPoints(this, rewardPoints)
            // For a course not yet passed, the solved index is saved so onCreate can resume there.
            if (fromCourse && courseId > UserPrefs.getVocabCourse(this)) {
                UserPrefs.setWordGame(this, currentIndex)
            }

            // Passes the page index plus this word's points to setRemainder.
            AppUtils.setRemainder(AppUtils.getPageIndex() + rewardPoints)
            topics.AppUtils.addAccumulatedBonus(this)

            animateScoreIncrement()
            answered = true
            btnListen.isEnabled = true
            relReward.visibility = View.VISIBLE
            player = MediaPlayer.create(applicationContext, StringRes.correctSound)
            prepareAndStartPlayer(player)

            val relReward2 = findViewById<View>(ViewIds.relReward)
            VocabUtils.playTadaAnimation(relReward2)

            // Topic mode stores the solved word under the lowercased topic and key "9", the same
            // key onCreate loads.
            if (!fromCourse) {
                var course = getCourse()
                if (course != null) {
                    val word = wordList[currentIndex]
                    val topicKey = topicStr.lowercase(Locale.ROOT)
                    course.insertWordIfAbsent(word, topicKey, "9")
                }
            }

            // Solving the last word of a course also plays the long confetti and the finish sound.
            if (fromCourse && currentIndex >= wordList.size - 1) {
                val konfettiView = findViewById<KonfettiView>(ViewIds.konfettiView)
                playKonfettiLong(konfettiView)

                player = MediaPlayer.create(this, StringRes.finishSound)
                prepareAndStartPlayer(player)
            }
        }
    }

    private fun animateScoreIncrement() {
        val coinImage = findViewById<ImageView>(ViewIds.imgCoin)
        val coinTarget = findViewById<View>(ViewIds.coinTarget)
        // Each onCoinArrived callback adds one to score and redraws it.
        CoinAnimator(coinImage!!, coinTarget!!, 5, 100f).setDuration(1000L)
            .setListener(object : CoinAnimator.CoinAnimatorListener {
                override fun onStarted() {}

                override fun onFinished() {}

                override fun onCancelled() {}

                override fun onCoinArrived(index: Int) {
                    score += 1
                    txtScore.text = score.toString()
                }

                override fun onRepeat() {}
            }).startFlight()
    }

    private fun replayWordAudio() {
        try {
            // Ignored while audio is already playing.
            if (isAudioPlaying) return
            playWordAudio(wordList[currentIndex], false)
        } catch (_: Exception) {
        }
    }

    private fun showFirstLetterHint() {
        try {
            // Shows the first letter as a tappable hint and hides the help bubble; tapping the
            // hint calls revealAnswer.
            findViewById<Button>(ViewIds.btnFirstLetter).visibility = View.VISIBLE
            findViewById<Button>(ViewIds.btnFirstLetter).text =
                "'" + wordList[currentIndex].subject.trim().first().uppercase() + "' is the first letter"
            relHelp.visibility = View.INVISIBLE
        } catch (_: Exception) {
        }
    }

    private fun revealAnswer() {
        try {
            btnClearAnswer.visibility = View.VISIBLE
            // Puts the uppercase first letter in front of the current text, then checks. For
            // "cat", empty text becomes "C" (no match), while "AT" becomes "CAT" (a match).
            textAnswer.text = wordList[currentIndex].subject.trim().first()
                .uppercase() + textAnswer.text
            checkAnswer()
        } catch (_: Exception) {
        }
    }
    // endregion

    // region утилиты загрузки / UI
    private fun loadButtonImage(button: ImageButton?, imageId: Int, height: Int, width: Int) {
        try {
            // Passing 0 for both sizes loads the drawable at its own size; any other pair is
            // passed to override. Load errors are swallowed.
            if (height == 0 && width == 0) {
                Glide.with(this)
                    .load(imageId)
                    .apply(
                        RequestOptions().placeholder(DrawableIds.imagePlaceholder)
                            .error(DrawableIds.imagePlaceholder)
                    )
                    .into(button!!)
            } else {
                Glide.with(this)
                    .load(imageId)
                    .apply(
                        RequestOptions().placeholder(DrawableIds.imagePlaceholder)
                            .error(DrawableIds.imagePlaceholder)
                            .override(height, width)
                    )
                    .into(button!!)
            }
        } catch (_: Exception) {
        }
    }

    private fun loadImageView(imageView: ImageView?, imageId: Int, height: Int, width: Int) {
        try {
            // Same loading rules as loadButtonImage, but the target is an ImageView.
            if (height == 0 && width == 0){

                Glide.with(this)
                    .load(imageId)
                    .apply(
                        RequestOptions().placeholder(DrawableIds.imagePlaceholder)
                            .error(DrawableIds.imagePlaceholder)
                    )
                    .into(imageView!!)
            } else {
                Glide.with(this)
                    .load(imageId)
                    .apply(
                        RequestOptions().placeholder(DrawableIds.imagePlaceholder)
                            .error(DrawableIds.imagePlaceholder)
                            .override(height, width)
                    )
                    .into(imageView!!)
            }
        } catch (_: Exception) {
        }
    }

    private fun showHelpHint() {
        relHelp.visibility = View.INVISIBLE
        // The help bubble reappears with a bounce 3 seconds after each new word is shown.
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            relHelp.visibility = View.VISIBLE
            val anim = com.daimajia.androidanimations.library.YoYo.with(Techniques.BounceInRight)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(android.view.animation.AccelerateDecelerateInterpolator())
                .delay(0).duration(1000).repeat(0)
            anim.playOn(relHelp)
        }, 3000)
    }

    private fun setButtonEnabled(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        // The background swaps between the normal and disabled letter drawables so used letters
        // look spent.
        button.setBackgroundResource(if (enabled) DrawableIds.letterButton else DrawableIds.letterButtonDisabled)
    }

    private fun setLetterButtonsEnabled(enabled: Boolean) {
        for (i in 0 until buttonsContainer.childCount) {
            // Only Button children are touched; other views in the container are skipped.
            if (buttonsContainer.getChildAt(i) is Button) {
                setButtonEnabled(buttonsContainer.getChildAt(i) as Button, enabled)
            }
        }
    }

    private fun getScreenDiagonalInches(): Double {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val widthPx = displayMetrics.widthPixels
        val heightPx = displayMetrics.heightPixels
        val widthInches = widthPx.toDouble() / displayMetrics.xdpi
        val heightInches = heightPx.toDouble() / displayMetrics.ydpi
        // For 1080×1920 pixels at 480 dpi: 2.25 and 4 inches, √(5.0625+16) ≈ 4.59, which is at
        // most 4.7, so small buttons are used.
        return sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))
    }
    // endregion

    // region навигация между экранами






    override fun onClick(v: View) {
        val id = v.id
        if (id == ViewIds.btnBack || id == ViewIds.relBack) {
            finish()
        } else if (id == ViewIds.btnNext) {
            // Topic mode wraps: with 10 words, index 9 goes to 0, and loadNextWord loads that
            // word.
            if (!fromCourse) {
                currentIndex = if (currentIndex < wordList.size - 1) currentIndex + 1 else 0
            } else {
                // At the last course word, a course not yet passed gets scene 3 and word index 0
                // stored, then the next screen opens and no word is loaded here.
                if (currentIndex >= wordList.size - 1) {
                    if (courseId > UserPrefs.getVocabCourse(this)) {
                        UserPrefs.setVocabCourseScene(this, 3)
                        UserPrefs.setWordGame(this, 0)
                    }
                    openShuffledWordForm()
                    return
                } else {
                    currentIndex += 1
                }
            }
            loadNextWord()
        } else if (id == ViewIds.btnListen || id == ViewIds.btnReplay) {
            replayWordAudio()
        } else if (id == ViewIds.btnClearAnswer) {
            deleteLastLetter()
        } else if (id == ViewIds.relHelp || id == ViewIds.btnHelp) {
            showFirstLetterHint()
        } else if (id == ViewIds.btnFirstLetter) {
            revealAnswer()
        }
    }

    // endregion

    private fun loadBannerAd() {
        try {
            val wrapper = findViewById<LinearLayout>(ViewIds.adContainer)
            adView = BannerAdView(this)
            // The listener shows the banner when an ad loads and hides it when loading fails.
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView!!.setAdListener(object : BannerAdListener() {
                override fun onAdFailedToLoad(loadAdError: AdLoadError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            adView!!.visibility = View.VISIBLE
            wrapper.addView(adView)
            val adRequest = BannerAdRequest.Builder().build()
            // The ad size is set before loadAd, which the ads library requires.
            adView!!.setAdSize(getAdaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun openShuffledWordForm() {
        val intent = Intent(this@WordGameNewForm, ShuffledWordForm::class.java)
        // NO_HISTORY and the same three extras onCreate reads let the next screen continue the
        // course with this course's id and title.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.putExtra("called_from_course", true)
        intent.putExtra("course_id", courseId)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }
}
