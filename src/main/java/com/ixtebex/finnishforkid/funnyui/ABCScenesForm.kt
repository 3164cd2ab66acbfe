/*
 * Runs a one-letter lesson as a chain of screens on one ViewFlipper: a review reveal of the
 * letter, a tap-the-letter scene, a find-the-chest scene, a picture quiz, a letter grid, a
 * frog-jump quiz, a listening quiz over earlier letters that is skipped for 'a' and 'b', and a
 * gift-box reward. onCreate reads the letter and level from the intent extras and opens the review
 * screen. From there each scene's Continue button calls the next setup method, and each Play again
 * button calls that scene's replay or setup method. The scenes share the fields isAnswered,
 * correctAnswerCount, player and strChar, so the setup methods reset the counters they use before
 * a round starts. Timed steps are chained through YoYo animation callbacks and main-looper Handler
 * delays, and several nested listener classes reach back into the activity's private fields.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper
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
import java.util.Arrays
import java.util.Collections
import nl.dionsegijn.konfetti.KonfettiView
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.WordItem
import android.animation.ObjectAnimator
import app.topics.R
import app.topics.AppUtils.getDrawableId
import app.topics.getAdaptiveBannerSize
import app.topics.getCourse
import app.topics.initDatabase
import app.topics.lookupTranslations
import app.topics.normalizeTopic
import app.topics.padNumber
import app.topics.playAudioAsset
import app.topics.playKonfettiLong
import app.topics.prepareAndStartPlayer
import app.topics.randomInt
import app.topics.readItemsFromAsset
import topics.AppUtils.launchConfetti

/**
 * Acts as the single View.OnClickListener for the buttons of all scenes, so onClick dispatches by
 * view id. Taps on the scene 4 grid cells go to scene4ClickListener instead.
 */
class ABCScenesForm : BaseActivity(), View.OnClickListener {

    private lateinit var textScene3Result: TextView
    private lateinit var gridScene4: GridView
    private lateinit var scene4GridAdapter: Scene4GridAdapter
    private lateinit var txtReviewText1: TextView
    private lateinit var txtReviewText2: TextView
    private lateinit var imgMagicBox: ImageView
    private lateinit var btnListeningLetter1: Button
    private lateinit var btnListeningLetter2: Button
    private lateinit var btnListeningLetter3: Button
    private lateinit var btnListeningLetter4: Button
    /**
     * Letters that come before strChar in alphabetList, shuffled. The listening scene takes its
     * questions from this pool and draws its wrong choices from it too.
     */
    private lateinit var listeningLetters: ArrayList<String>
    private var adView: AdView? = null
    /**
     * At most two letters taken from listeningLetters. listeningIndex walks through them, and a
     * value equal to the size means the quiz is over.
     */
    private lateinit var listeningQuestions: ArrayList<String>
    /**
     * Holds a loaded interstitial until it is shown. Null means none is ready, and the Continue
     * handlers then open the next scene directly.
     */
    private var interstitial: InterstitialAd? = null
    private lateinit var scene1Buttons: ArrayList<Button>
    private lateinit var scene1Colors: ArrayList<Int>
    /**
     * Rebuilt by each setupScene2 call. The index in this list is the chest index that onClick
     * passes to openChest.
     */
    private lateinit var scene2Boxes: ArrayList<ChestBox>
    /**
     * Shared by every sound in the lesson and reassigned before each one. The nested listener
     * classes also write to it.
     */
    private lateinit var player: MediaPlayer
    /**
     * Normalized letters for the four chests of the current round: the target plus three decoys,
     * shuffled so that list index matches chest index.
     */
    private lateinit var scene2Chars: ArrayList<String>
    private lateinit var scene3Pictures: ArrayList<Scene3Picture>
    /**
     * Six word pairs for scene 3, built by loadScene3Vocab. scene3Index selects the current pair.
     */
    private lateinit var scene3VocabList: ArrayList<ObjectScene3>
    private lateinit var scene4Gems: ArrayList<ImageView>
    /**
     * Backing list of the scene 4 grid adapter. A cell's status is changed in place when it is
     * found, and the adapter reads it again when it rebinds that cell.
     */
    private lateinit var scene4Data: ArrayList<LetterCell>
    private lateinit var awardGiftBoxes: ArrayList<ImageButton>
    private lateinit var awardStickers: ArrayList<ImageView>
    private lateinit var awardBonusPoints: ArrayList<TextView>
    private lateinit var frogJumpLevel1: ArrayList<Button>
    private lateinit var frogJumpLevel2: ArrayList<Button>
    private lateinit var frogJumpLevel3: ArrayList<Button>
    private lateinit var frogJumpLevel4: ArrayList<Button>
    private lateinit var imgCongrat1: ImageView
    private lateinit var imgCongrat2: ImageView
    private lateinit var imgCongrat3: ImageView
    private lateinit var imgMonkeyRight: ImageView
    /**
     * True while the monkey transition runs. animateMonkey ignores calls until its closing
     * animation clears the flag, so repeated taps on a Continue button open the next scene only
     * once.
     */
    private var monkeyState: Boolean = false
    /**
     * When true, the review screen shows only the uppercase text and the frog choices come from
     * digitList instead of alphabetList.
     */
    private var isDigitMode: Boolean = false
    private lateinit var frogJump: ImageView
    private lateinit var frog1: ImageView
    private lateinit var frog2: ImageView
    private lateinit var correctLeaf: ImageView
    /**
     * Frog level still to be answered, counting 4, 3, 2, 1. It is set to -1 when the frog heads
     * for the finish, and ResultAnimationListener reads that value to run the ending.
     */
    private var remainingJumps: Int = 0
    /**
     * Last number drawn by getRandomStickerDrawable. openGiftBox reads it straight after drawing,
     * before revealOtherGifts draws again and overwrites it.
     */
    private var stickerNumber: Int = 0
    /**
     * Correct answers in the current scene. Scene 2 finishes at 6 and scene 4 at the number of
     * gems, which is seven.
     */
    private var correctAnswerCount: Int = 0
    /**
     * Shared lock across scenes. It is set when a round is solved so that further taps are
     * ignored, until the next round or scene clears it.
     */
    private var isAnswered: Boolean = false
    /**
     * Loaded on first use, which is in onCreate, and reused for every styled view.
     */
    private val primaryTypeface: Typeface by lazy {
        TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this) }
    private lateinit var viewFlipper: ViewFlipper
    /**
     * The lesson's letter from the "character" extra. Each use changes its case or passes it
     * through normalizeTopic, and comparisons ignore case.
     */
    private lateinit var strChar: String
    /**
     * Taken from the "level" extra. When the lesson finishes, it is written as ABC course progress
     * if the stored value is lower.
     */
    private var currentLevel: Int = 0
    /**
     * Index into scene1Buttons of the one button currently shown.
     */
    private var scene1Index: Int = 0
    /**
     * Starts at -1 before the first question. nextScene3Question pre-increments it, and a value
     * equal to the list size means the quiz is done.
     */
    private var scene3Index: Int = 0
    /**
     * Starts at -1 and is pre-incremented by nextListeningQuestion, like scene3Index.
     */
    private var listeningIndex: Int = 0
    private lateinit var textFormTitle: TextView
    private lateinit var textInfo1: TextView
    private lateinit var textExample1: TextView
    private lateinit var textExample2: TextView
    private lateinit var textInfo2: TextView
    private lateinit var textInfo3: TextView
    private lateinit var textInfo4: TextView
    private lateinit var btnContinue1: Button
    private lateinit var relScene3Result: RelativeLayout

    /**
     * Source of decoys, grid filler, frog choices and listening letters. If strChar does not match
     * any entry, the listening pool takes all 26 letters.
     */
    private var alphabetList = arrayOf(
        "A","B","C","D","E","F","G","H","I","J","K","L","M",
        "N","O","P","Q","R","S","T","U","V","W","X","Y","Z"
    )

    private var digitList = arrayOf("0","1","2","3","4","5","6","7","8","9")

    // Screen to open after the interstitial is dismissed
    private var lastScreenIndex: Int = 1
    private var appLanguage = "en"
    /**
     * These localized texts are empty until loadLocalization fills them. onCreate runs that before
     * any button label is set from them.
     */
    private var vocalPlayAgain: String = ""
    private var vocalComplete: String = ""
    private var vocalOpenGiftStr: String = ""
    private var vocalCongrat: String = ""
    private var vocalCompleteInfo: String = ""

    // Taps on the letter grid of scene 4
    private val scene4ClickListener: View.OnClickListener = View.OnClickListener { view ->
        val textView = view as TextView
        // The adapter writes the cell's position into the TextView tag on every bind. That
        // position indexes scene4Data.
        val position = textView.getTag() as Int
        // The rubber-band effect plays on every tap, even after the round is solved.
        YoYo.with(Techniques.RubberBand)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .playOn(textView)
        // After the seventh find, taps still animate but do nothing else until setupScene4 clears
        // isAnswered.
        if (isAnswered) {
            return@OnClickListener
        }

        // Only a tap on a target cell that is not yet found (status 0) counts. A target cell
        // already found falls through to the wrong sound, like any other letter.
        if (textView.getText().toString().equals(strChar, ignoreCase = true)) {
            if (scene4Data[position].status == 0) {
                // The count doubles as the next gem index. Example: the third find makes the count
                // 3 and fills gem index 2.
                correctAnswerCount++
                textView.setTextColor(-256)
                // Marks the cell as found so a second tap on it does not count again. getView uses
                // the same status to keep its color when the cell is recycled.
                scene4Data[position].status = 1
                VocabUtils.loadResizedImage(this, scene4Gems[correctAnswerCount - 1], DrawableIds.GEM_FILLED, 100, 100)
                YoYo.with(Techniques.BounceInDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(700)
                    .repeat(0)
                    .playOn(scene4Gems[correctAnswerCount - 1])

                // With seven gems, the seventh find ends the round.
                if (correctAnswerCount >= scene4Gems.size) {
                    isAnswered = true
                    // Continue and Play again appear 3 s later, after the confetti and sound.
                    Handler(Looper.getMainLooper()).postDelayed({
                        YoYo.with(Techniques.BounceInRight)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0)
                            .duration(1000)
                            .repeat(0)
                            .onStart { findViewById<Button>(ViewIds.BTN_CONTINUE4).setVisibility(View.VISIBLE) }
                            .playOn(findViewById(ViewIds.BTN_CONTINUE4))

                        YoYo.with(Techniques.BounceInLeft)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0)
                            .duration(1000)
                            .repeat(0)
                            .onStart { findViewById<Button>(ViewIds.BTN_PLAY_AGAIN4).setVisibility(View.VISIBLE) }
                            .playOn(findViewById(ViewIds.BTN_PLAY_AGAIN4))
                    }, 3000)
                    textInfo4.setText(vocalComplete)
                    player = MediaPlayer.create(this, StringRes.END_COOL)
                    prepareAndStartPlayer(player)
                    playKonfettiLong(findViewById<KonfettiView>(ViewIds.KONFETTI_SCENE4))
                    YoYo.with(Techniques.Swing)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(800)
                        .repeat(0)
                        .playOn(findViewById(ViewIds.IMG_SCENE4_CHARACTER))
                    // Scene 4 shows the third medal image.
                    showMedalIcons(3)
                    return@OnClickListener
                }

                // Ordinary finds play the letter's own sound. Only the last find plays the ending
                // clip above.
                player = MediaPlayer()
                playAudioAsset(this, getLetterAudioName(strChar), player)
                return@OnClickListener
            }
        }

        // Reached for any other letter and for a target cell already found.
        player = MediaPlayer.create(this, StringRes.WRONG_ONE)
        prepareAndStartPlayer(player)
    }

    /**
     * Order matters. Localized strings load before buttons get their labels, the extras are read
     * before any text shows strChar, and the scene 1 buttons and colors are prepared before the
     * review screen can lead into scene 1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.FUN_ABC_SCENES)

        initDatabase(this)

        appLanguage = UserPrefs.getLanguage(this)
        loadLocalization()

        // The bundle and the "character" string are both required; a missing one throws here
        // through the non-null assertion.
        val bundle = intent.extras!!
        strChar = bundle.getString("character")!!

        val bundle2 = intent.extras!!
        // A missing "level" reads as 0, which never raises the stored course progress.
        currentLevel = bundle2.getInt("level")

        textFormTitle = findViewById(ViewIds.TXT_CHAR)
        // Title shows the lowercase letter. setupListeningScene later replaces it with "Learn
        // Again", and showAwards replaces it with the localized complete text.
        textFormTitle.setText("Letter '${strChar.lowercase()}'")
        textFormTitle.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))

        (findViewById<View>(ViewIds.TXT_POINT) as? TextView)?.setTypeface(primaryTypeface)

        btnContinue1 = findViewById(ViewIds.BTN_CONTINUE1)
        btnContinue1.setTypeface(primaryTypeface)
        btnContinue1.setOnClickListener(this)

        findViewById<Button>(ViewIds.BTN_CONTINUE2).setOnClickListener(this)
        findViewById<Button>(ViewIds.BTN_CONTINUE3).setOnClickListener(this)
        findViewById<Button>(ViewIds.BTN_CONTINUE4).setOnClickListener(this)
        findViewById<Button>(ViewIds.BTN_COMPLETE).setOnClickListener(this)
        findViewById<Button>(ViewIds.BTN_CONTINUE5).setOnClickListener(this)
        findViewById<Button>(ViewIds.BTN_FROG_PLAY_AGAIN).setOnClickListener(this)
        (findViewById<View>(ViewIds.IMGBTN_BACK) as ImageButton).setOnClickListener(this)
        (findViewById<View>(ViewIds.REL_BACKGROUND) as RelativeLayout).setOnClickListener(this)

        viewFlipper = findViewById(ViewIds.MAIN_VIEW_FLIPPER)
        textInfo1 = findViewById(ViewIds.TXT_INFO1)
        textInfo1.setTypeface(primaryTypeface)
        textExample1 = findViewById(ViewIds.TXT_EXAMPLE1)
        textExample1.setTypeface(primaryTypeface)
        textExample2 = findViewById(ViewIds.TXT_EXAMPLE2)
        textExample2.setTypeface(primaryTypeface)
        textInfo2 = findViewById(ViewIds.TXT_INFO2)
        textInfo2.setTypeface(primaryTypeface)
        textInfo3 = findViewById(ViewIds.TXT_INFO3)
        textInfo3.setTypeface(primaryTypeface)
        textInfo4 = findViewById(ViewIds.TXT_INFO4)
        textInfo4.setTypeface(primaryTypeface)

        findViewById<TextView>(ViewIds.TXT_SCENE3_RESULT).setTypeface(primaryTypeface)

        findViewById<Button>(ViewIds.BTN_CONTINUE6).setOnClickListener(this)
        findViewById<ImageButton>(ViewIds.IMGBTN_LISTENING_PLAY).setOnClickListener(this)
        findViewById<Button>(ViewIds.BTN_CONTINUE6).setTypeface(primaryTypeface)

        findViewById<TextView>(ViewIds.TXT_LISTENING_TITLE).setTypeface(primaryTypeface)

        btnListeningLetter1 = findViewById(ViewIds.BTN_LISTENING_LETTER1)
        btnListeningLetter2 = findViewById(ViewIds.BTN_LISTENING_LETTER2)
        btnListeningLetter3 = findViewById(ViewIds.BTN_LISTENING_LETTER3)
        btnListeningLetter4 = findViewById(ViewIds.BTN_LISTENING_LETTER4)

        btnListeningLetter1.setOnClickListener(this)
        btnListeningLetter2.setOnClickListener(this)
        btnListeningLetter3.setOnClickListener(this)
        btnListeningLetter4.setOnClickListener(this)

        btnListeningLetter1.setTypeface(primaryTypeface)
        btnListeningLetter2.setTypeface(primaryTypeface)
        btnListeningLetter3.setTypeface(primaryTypeface)
        btnListeningLetter4.setTypeface(primaryTypeface)

        // Six buttons, all of them correct targets. Scene 1 reveals them one at a time in shuffled
        // order.
        scene1Buttons = ArrayList()
        scene1Buttons.add(findViewById(ViewIds.BTN_SCENE1_CHAR1))
        scene1Buttons.add(findViewById(ViewIds.BTN_SCENE1_CHAR2))
        scene1Buttons.add(findViewById(ViewIds.BTN_SCENE1_CHAR3))
        scene1Buttons.add(findViewById(ViewIds.BTN_SCENE1_CHAR4))
        scene1Buttons.add(findViewById(ViewIds.BTN_SCENE1_CHAR5))
        scene1Buttons.add(findViewById(ViewIds.BTN_SCENE1_CHAR6))

        // Must run before scene 1 starts, because fillScene1Buttons indexes this color list by
        // button position.
        setupColorBox()

        findViewById<Button>(ViewIds.BTN_PLAY_AGAIN4).setOnClickListener(this)
        findViewById<Button>(ViewIds.BTN_PLAY_AGAIN3).setOnClickListener(this)
        findViewById<Button>(ViewIds.BTN_PLAY_AGAIN2).setOnClickListener(this)
        findViewById<Button>(ViewIds.BTN_PLAY_AGAIN1).setOnClickListener(this)

        // Continue labels come from VocabUtils for the chosen language. Play again labels come
        // from this class's localization lookup.
        findViewById<Button>(ViewIds.BTN_CONTINUE1).setText(VocabUtils.getContinueLabel(appLanguage))
        findViewById<Button>(ViewIds.BTN_CONTINUE2).setText(VocabUtils.getContinueLabel(appLanguage))
        findViewById<Button>(ViewIds.BTN_CONTINUE3).setText(VocabUtils.getContinueLabel(appLanguage))
        findViewById<Button>(ViewIds.BTN_CONTINUE4).setText(VocabUtils.getContinueLabel(appLanguage))
        findViewById<Button>(ViewIds.BTN_COMPLETE).setText(VocabUtils.getContinueLabel(appLanguage))
        findViewById<Button>(ViewIds.BTN_REVIEW_CONTINUE).setText(VocabUtils.getContinueLabel(appLanguage))
        findViewById<Button>(ViewIds.BTN_CONTINUE6).setText(VocabUtils.getContinueLabel(appLanguage))
        findViewById<Button>(ViewIds.BTN_CONTINUE5).setText(VocabUtils.getContinueLabel(appLanguage))
        findViewById<Button>(ViewIds.BTN_PLAY_AGAIN1).setText(vocalPlayAgain)
        findViewById<Button>(ViewIds.BTN_PLAY_AGAIN2).setText(vocalPlayAgain)
        findViewById<Button>(ViewIds.BTN_PLAY_AGAIN3).setText(vocalPlayAgain)
        findViewById<Button>(ViewIds.BTN_PLAY_AGAIN4).setText(vocalPlayAgain)
        findViewById<Button>(ViewIds.BTN_FROG_PLAY_AGAIN).setText(vocalPlayAgain)

        // Lets long localized labels shrink to fit, between sizes 12 and 22 in steps of 1.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_CONTINUE1), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_CONTINUE2), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_CONTINUE3), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_CONTINUE4), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_COMPLETE), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_REVIEW_CONTINUE), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_CONTINUE6), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_PLAY_AGAIN1), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_PLAY_AGAIN2), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_PLAY_AGAIN3), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_PLAY_AGAIN4), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_FROG_PLAY_AGAIN), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.BTN_CONTINUE5), 12, 22, 1, 2)

        // Every scene 1 button shares the activity's click handler, which passes it to
        // onScene1LetterTapped.
        for (i in 0 until scene1Buttons.size) {
            scene1Buttons[i].setOnClickListener(this)
            scene1Buttons[i].setTypeface(primaryTypeface)
            scene1Buttons[i].setIncludeFontPadding(false)
        }

        imgCongrat1 = findViewById(ViewIds.IMG_CONGRAT1)
        imgCongrat2 = findViewById(ViewIds.IMG_CONGRAT2)
        imgCongrat3 = findViewById(ViewIds.IMG_CONGRAT3)
        // Medal images start hidden, because showMedalIcons animates only an image that is
        // invisible.
        imgCongrat1.setVisibility(View.INVISIBLE)
        imgCongrat2.setVisibility(View.INVISIBLE)
        imgCongrat3.setVisibility(View.INVISIBLE)

        imgMonkeyRight = findViewById(ViewIds.IMG_MONKEY_RIGHT)
        imgMonkeyRight.setVisibility(View.INVISIBLE)

        // The lesson always opens on the review screen. Its Continue button leads to scene 1
        // through the monkey transition.
        setupReviewScene()
        // Shows the stored score. AwardSoundListener calls this again after points are added.
        updatePointLabel()

        // Ads load only when the hide-ads setting is 0. Otherwise interstitial stays null and
        // every Continue tap goes straight to the next scene.
        if (UserPrefs.getHideAds(this) == 0) {
            setupBannerAd()
            setupInterstitialAd()
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
    }

    public override fun onPause() {
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
    }

    /**
     * Back closes the whole lesson instead of returning to an earlier scene.
     */
    override fun onBackPressed() {
        exitAction()
    }

    //
    // Localization
    //

    private fun loadLocalization() {
        // Keys, defaults and the reads below are matched by position, so the three arrays and the
        // indices 0–4 must stay in the same order.
        val strKey = arrayOf("play_again", "complete", "open_gift", "congrat", "complete_info")
        val strDefault = arrayOf(
            "Play again",
            "Complete",
            "Open a gift to get a sticker",
            "Congratulations",
            "You have completed the lesson"
        )

        val translations =
            lookupTranslations(this, "localization/abc_scenes_form.txt", appLanguage, arrayListOf(*strKey), arrayListOf(*strDefault))

        vocalPlayAgain = translations[0]
        vocalComplete = translations[1]
        vocalOpenGiftStr = translations[2]
        vocalCongrat = translations[3]
        vocalCompleteInfo = translations[4]
    }

    private fun exitAction() {
        finish()
    }

    /**
     * Reads the stored score on each call, so calling it after UserPrefs.addPoints shows the new
     * total.
     */
    private fun updatePointLabel() {
        val myPoint = UserPrefs.getScore(this)
        findViewById<TextView>(ViewIds.TXT_POINT).setText(myPoint.toString())
    }

    // Sound file name of a letter; Nordic letters have their own names
    private fun getLetterAudioName(letter: String): String {
        // Only the comparison uses the normalized form. Any other letter is returned exactly as
        // passed, case included; for example "B" returns "B" and "b" returns "b".
        when (normalizeTopic(letter)) {
            "\u00f6" -> return "o_1"
            "\u00e5" -> return "a_1"
            "\u00e4" -> return "a_2"
        }
        return letter
    }

    //
    //------------------------------Review scene-------------------------------
    //

    private fun setupReviewScene() {
        // Flipper child 5 is the review screen. The other screens use children 0–4, 6 and 7.
        viewFlipper.setDisplayedChild(5)

        imgMagicBox = findViewById(ViewIds.IMG_MAGIC_BOX)
        VocabUtils.loadResourceImage(this, imgMagicBox, DrawableIds.MAGIC_BOX_CLOSED)
        // The closed box stays hidden until its drop-in animation starts at 1 s.
        imgMagicBox.setVisibility(View.INVISIBLE)

        txtReviewText1 = findViewById(ViewIds.TXT_REVIEW_TEXT1)
        txtReviewText1.setTypeface(primaryTypeface)
        txtReviewText1.setText(strChar.uppercase())

        txtReviewText2 = findViewById(ViewIds.TXT_REVIEW_TEXT2)
        txtReviewText2.setTypeface(primaryTypeface)
        txtReviewText2.setText(strChar.lowercase())

        // Both letters stay hidden until showReviewLetters raises them out of the opened box.
        txtReviewText1.setVisibility(View.INVISIBLE)
        txtReviewText2.setVisibility(View.INVISIBLE)

        // The sound and Continue buttons appear only after the letters, so the lesson cannot move
        // on before the reveal ends.
        findViewById<ImageButton>(ViewIds.IMGBTN_REVIEW_SOUND).setVisibility(View.INVISIBLE)
        findViewById<Button>(ViewIds.BTN_REVIEW_CONTINUE).setVisibility(View.INVISIBLE)
        findViewById<Button>(ViewIds.BTN_REVIEW_CONTINUE).setTypeface(primaryTypeface)
        findViewById<ImageButton>(ViewIds.IMGBTN_REVIEW_SOUND).setOnClickListener(this)
        findViewById<Button>(ViewIds.BTN_REVIEW_CONTINUE).setOnClickListener(this)

        VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.IMG_REVIEW_DECOR), DrawableIds.REVIEW_DECOR, 200, 200)

        // The decoration starts swinging at 0.5 s and keeps swinging without end (repeat -1).
        Handler(Looper.getMainLooper()).postDelayed({
            YoYo.with(Techniques.Swing)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(2500)
                .repeat(-1)
                .playOn(findViewById(ViewIds.IMG_REVIEW_DECOR))
        }, 500)

        // The letter is spoken as soon as the screen opens, before the box animation.
        player = MediaPlayer()
        playAudioAsset(this, getLetterAudioName(strChar), player)

        // Timeline: at 1 s the box drops in over 0.4 s, then bounces in 0.2 s steps with 7
        // repeats. When that ends, the open-box image replaces the closed one, and 0.3 s later
        // showReviewLetters runs.
        Handler(Looper.getMainLooper()).postDelayed({
            YoYo.with(Techniques.BounceInDown)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(400)
                .repeat(0)
                .onStart { imgMagicBox.setVisibility(View.VISIBLE) }
                .onEnd {
                    YoYo.with(Techniques.Bounce)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(200)
                        .repeat(7)
                        .onEnd {
                            VocabUtils.loadResourceImage(this, imgMagicBox, DrawableIds.MAGIC_BOX_OPEN)
                            Handler(Looper.getMainLooper()).postDelayed({ showReviewLetters() }, 300)
                        }
                        .playOn(imgMagicBox)
                }
                .playOn(imgMagicBox)
        }, 1000)
    }

    /**
     * The uppercase text always rises first. In letter mode the lowercase follows before the
     * Continue and sound buttons appear, while digit mode shows those buttons right after the
     * single text.
     */
    private fun showReviewLetters() {
        YoYo.with(Techniques.BounceInUp)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .duration(500)
            .repeat(0)
            .onStart { txtReviewText1.setVisibility(View.VISIBLE) }
            .onEnd {
                if (!isDigitMode) {
                    YoYo.with(Techniques.BounceInUp)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .duration(500)
                        .repeat(0)
                        .onStart { txtReviewText2.setVisibility(View.VISIBLE) }
                        .onEnd {
                            findViewById<Button>(ViewIds.BTN_REVIEW_CONTINUE).setVisibility(View.VISIBLE)
                            val techniques = Techniques.BounceIn
                            YoYo.with(techniques)
                                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                .interpolate(AccelerateDecelerateInterpolator())
                                .delay(0)
                                .duration(800)
                                .playOn(findViewById(ViewIds.BTN_REVIEW_CONTINUE))
                            findViewById<ImageButton>(ViewIds.IMGBTN_REVIEW_SOUND).setVisibility(View.VISIBLE)
                            YoYo.with(techniques)
                                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                .interpolate(AccelerateDecelerateInterpolator())
                                .delay(0)
                                .duration(800)
                                .playOn(findViewById(ViewIds.IMGBTN_REVIEW_SOUND))
                        }
                        .playOn(txtReviewText2)
                } else {
                    findViewById<Button>(ViewIds.BTN_REVIEW_CONTINUE).setVisibility(View.VISIBLE)
                    val techniques = Techniques.BounceIn
                    YoYo.with(techniques)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(800)
                        .playOn(findViewById(ViewIds.BTN_REVIEW_CONTINUE))
                    findViewById<ImageButton>(ViewIds.IMGBTN_REVIEW_SOUND).setVisibility(View.VISIBLE)
                    YoYo.with(techniques)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(800)
                        .playOn(findViewById(ViewIds.IMGBTN_REVIEW_SOUND))
                }
            }
            .playOn(txtReviewText1)
    }

    //
    //------------------------------Scene1-------------------------------
    //

    private fun setupScene1() {
        // Flipper child 0. Reached from the review screen through animateMonkey(1).
        viewFlipper.setDisplayedChild(0)

        btnContinue1.setVisibility(View.INVISIBLE)
        // The first prompt names both cases, because fillScene1Buttons picks a random case for
        // each button.
        textInfo1.setText("TAP ON '${strChar.uppercase()}', '${strChar.lowercase()}'")
        textExample1.setText("")
        textExample2.setText("")

        findViewById<Button>(ViewIds.BTN_PLAY_AGAIN1).setVisibility(View.INVISIBLE)

        // Colors are assigned in the first shuffled order, and the second shuffle sets the order
        // in which buttons appear. Screen position, text case and color therefore vary
        // independently.
        Collections.shuffle(scene1Buttons)
        fillScene1Buttons()
        Collections.shuffle(scene1Buttons)

        for (i in 0 until scene1Buttons.size) {
            // Tag 0 means the button can still be tapped. onScene1LetterTapped sets it to 1.
            scene1Buttons[i].setTag(0)
            scene1Buttons[i].setVisibility(View.INVISIBLE)
        }

        // Only one button is visible at a time. SceneCompleteListener reveals the next one when
        // the tapped one has zoomed out.
        scene1Buttons[0].setVisibility(View.VISIBLE)
        doPulse(scene1Buttons[0])
        scene1Index = 0

        VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.IMG_SCENE1_CHARACTER), DrawableIds.EAGLE, 200, 200)
    }

    /**
     * Same round as setupScene1 but starts from Play again. It keeps the character image and
     * prompts with the uppercase letter only.
     */
    private fun replayScene1() {
        viewFlipper.setDisplayedChild(0)

        textInfo1.setText("TAP ON '${strChar.uppercase()}'")
        btnContinue1.setVisibility(View.INVISIBLE)

        findViewById<Button>(ViewIds.BTN_PLAY_AGAIN1).setVisibility(View.INVISIBLE)

        Collections.shuffle(scene1Buttons)
        fillScene1Buttons()
        Collections.shuffle(scene1Buttons)

        for (i in 0 until scene1Buttons.size) {
            scene1Buttons[i].setVisibility(View.INVISIBLE)
            scene1Buttons[i].setTag(0)
        }

        scene1Buttons[0].setVisibility(View.VISIBLE)
        doPulse(scene1Buttons[0])
        scene1Index = 0
    }

    private fun setupColorBox() {
        // Six colors for six buttons, with red used twice. fillScene1Buttons needs at least as
        // many entries as buttons.
        scene1Colors = ArrayList()
        scene1Colors.add(DrawableIds.BOX_RED)
        scene1Colors.add(DrawableIds.BOX_GREEN)
        scene1Colors.add(DrawableIds.BOX_BLUE)
        scene1Colors.add(DrawableIds.BOX_YELLOW)
        scene1Colors.add(DrawableIds.BOX_PURPLE)
        scene1Colors.add(DrawableIds.BOX_RED)
    }

    /**
     * Shuffles the colors, then gives each button the next color and a random case of strChar.
     * Every button is a correct answer.
     */
    private fun fillScene1Buttons() {
        Collections.shuffle(scene1Colors)
        var i = 0
        for (button in scene1Buttons) {
            val ch = if ((0..1).random() == 0) strChar.uppercase() else strChar.lowercase()
            button.setText(ch)
            button.setBackgroundResource(scene1Colors[i])
            i++
        }
    }

    /**
     * Repeat -1 keeps the button bouncing as the marker of what to tap next.
     */
    private fun doPulse(v: View) {
        YoYo.with(Techniques.Bounce)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1500)
            .repeat(-1)
            .playOn(v)
    }

    /**
     * Used for each newly revealed button: it drops in over 0.5 s, then keeps pulsing.
     */
    private fun bounceInAndPulse(v: View) {
        YoYo.with(Techniques.BounceInDown)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .onEnd { doPulse(v) }
            .playOn(v)
    }

    /**
     * Tag 1 blocks a second tap while the button zooms out.
     */
    private fun onScene1LetterTapped(view: TextView) {
        if (view.getTag().toString().toInt() == 1) {
            return
        }
        view.setTag(1)

        player = MediaPlayer()
        playAudioAsset(this, getLetterAudioName(strChar), player)

        YoYo.with(Techniques.Swing)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1200)
            .repeat(0)
            .playOn(findViewById(ViewIds.IMG_SCENE1_CHARACTER))

        // SceneCompleteListener runs when the zoom-out ends. It either shows the next button or,
        // after the sixth, finishes the scene.
        YoYo.with(Techniques.ZoomOutUp)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1000)
            .repeat(0)
            .withListener(SceneCompleteListener(view, this))
            .playOn(view)

        // Each tap shows one of the three medal images at random.
        showMedalIcons(randomInt(1, 3))
    }

    //
    //------------------------------Scene2: Find Box Match-------------------------------
    //

    private fun setupScene2() {
        // Flipper child 1. The correct-answer count spans all rounds of this scene.
        viewFlipper.setDisplayedChild(1)
        correctAnswerCount = 0

        scene2Boxes = ArrayList()
        scene2Boxes.add(ChestBox(findViewById(ViewIds.IMGBTN_CHEST1), findViewById(ViewIds.TXT_CHEST1)))
        scene2Boxes.add(ChestBox(findViewById(ViewIds.IMGBTN_CHEST2), findViewById(ViewIds.TXT_CHEST2)))
        scene2Boxes.add(ChestBox(findViewById(ViewIds.IMGBTN_CHEST3), findViewById(ViewIds.TXT_CHEST3)))
        scene2Boxes.add(ChestBox(findViewById(ViewIds.IMGBTN_CHEST4), findViewById(ViewIds.TXT_CHEST4)))

        // Listeners are set on every setup, and onClick maps each chest id to its index in
        // scene2Boxes.
        findViewById<ImageButton>(ViewIds.IMGBTN_CHEST1).setOnClickListener(this)
        findViewById<ImageButton>(ViewIds.IMGBTN_CHEST2).setOnClickListener(this)
        findViewById<ImageButton>(ViewIds.IMGBTN_CHEST3).setOnClickListener(this)
        findViewById<ImageButton>(ViewIds.IMGBTN_CHEST4).setOnClickListener(this)

        VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.IMG_SCENE2_CHARACTER), DrawableIds.TREASURE, 200, 200)

        // Each round redraws the letters and replays the chest entry animation.
        startScene2Round()
    }

    /**
     * Reuses the chest list built by setupScene2 and only resets the count.
     */
    private fun replayScene2() {
        viewFlipper.setDisplayedChild(1)
        correctAnswerCount = 0
        startScene2Round()
    }

    /**
     * Tag 0 marks a chest as unopened for openChest. Images go back to the closed chest.
     */
    private fun resetChests() {
        VocabUtils.loadButtonImage(this, scene2Boxes[0].btn, DrawableIds.CHEST_CLOSED, 150, 150)
        VocabUtils.loadButtonImage(this, scene2Boxes[1].btn, DrawableIds.CHEST_CLOSED, 150, 150)
        VocabUtils.loadButtonImage(this, scene2Boxes[2].btn, DrawableIds.CHEST_CLOSED, 150, 150)
        VocabUtils.loadButtonImage(this, scene2Boxes[3].btn, DrawableIds.CHEST_CLOSED, 150, 150)
        for (box in scene2Boxes) {
            box.btn.setTag(0)
        }
    }

    private fun startScene2Round() {
        // Built anew each round, so the chests never keep letters from an earlier round.
        scene2Chars = ArrayList()
        textInfo2.setText("Find the chest '${strChar.lowercase()}'")

        findViewById<Button>(ViewIds.BTN_CONTINUE2).setVisibility(View.INVISIBLE)
        findViewById<Button>(ViewIds.BTN_PLAY_AGAIN2).setVisibility(View.INVISIBLE)

        resetChests()
        // Cleared here so the new round's chests accept taps again after the previous correct
        // answer locked them.
        isAnswered = false

        // The target is stored in normalized form, and decoys are compared in that same form so
        // none duplicates it.
        scene2Chars.add(normalizeTopic(strChar))
        val letters = ArrayList(Arrays.asList(*alphabetList))
        Collections.shuffle(letters)

        // Three other letters as decoys
        var added = 0
        // Takes the first three shuffled letters whose normalized form is not already listed.
        // Example: with target "b" and a shuffle that starts B, K, Q, T, the B is skipped and K, Q
        // and T are added, giving four entries.
        var i = 0
        while (added < 3 && i < letters.size) {
            if (!scene2Chars.contains(normalizeTopic(letters[i]))) {
                scene2Chars.add(normalizeTopic(letters[i]))
                added++
            }
            i++
        }

        // The shuffle decides which chest holds the target, because the list index maps straight
        // to the chest index.
        Collections.shuffle(scene2Chars)

        // Chests start hidden so that the chained animations below can bring them in.
        for (j in 0 until scene2Boxes.size) {
            scene2Boxes[j].txt.setText(scene2Chars[j])
            scene2Boxes[j].btn.setVisibility(View.INVISIBLE)
            scene2Boxes[j].txt.setVisibility(View.INVISIBLE)
        }

        // Chests come in one after another
        YoYo.with(Techniques.BounceInLeft)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(300)
            .repeat(0)
            .onStart { scene2Boxes[0].btn.setVisibility(View.VISIBLE) }
            .onEnd {
                // Each chest's label appears only when its own animation ends, and the next chest
                // starts then. The four chests take about 1.2 s in all.
                scene2Boxes[0].txt.setVisibility(View.VISIBLE)
                YoYo.with(Techniques.BounceInRight)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(300)
                    .repeat(0)
                    .onStart { scene2Boxes[1].btn.setVisibility(View.VISIBLE) }
                    .onEnd {
                        scene2Boxes[1].txt.setVisibility(View.VISIBLE)
                        YoYo.with(Techniques.BounceInLeft)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0)
                            .duration(300)
                            .repeat(0)
                            .onStart { scene2Boxes[2].btn.setVisibility(View.VISIBLE) }
                            .onEnd {
                                scene2Boxes[2].txt.setVisibility(View.VISIBLE)
                                YoYo.with(Techniques.BounceInRight)
                                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                    .interpolate(AccelerateDecelerateInterpolator())
                                    .delay(0)
                                    .duration(300)
                                    .repeat(0)
                                    .onStart { scene2Boxes[3].btn.setVisibility(View.VISIBLE) }
                                    .onEnd { scene2Boxes[3].txt.setVisibility(View.VISIBLE) }
                                    .playOn(scene2Boxes[3].btn)
                            }
                            .playOn(scene2Boxes[2].btn)
                    }
                    .playOn(scene2Boxes[1].btn)
            }
            .playOn(scene2Boxes[0].btn)
    }

    /**
     * The tag is set before the isAnswered check, so a chest tapped after the round is solved
     * stays marked. resetChests clears every tag at the next round.
     */
    private fun openChest(index: Int) {
        if (scene2Boxes[index].btn.getTag().toString().toInt() == 1) {
            return
        }
        scene2Boxes[index].btn.setTag(1)
        if (isAnswered) {
            return
        }

        // The chest label holds the normalized letter set in startScene2Round.
        val chestChar = scene2Boxes[index].txt.getText().toString()
        // The chest pulses with 15 repeats of 0.1 s, and only then does onAnimationEnd judge the
        // answer and change the image.
        val animJump = YoYo.with(Techniques.Pulse)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(100)
            .repeat(15)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    // Both sides are normalized, matching how the labels were built.
                    if (normalizeTopic(strChar).equals(normalizeTopic(chestChar))) {
                        correctAnswerCount = correctAnswerCount + 1
                        val techniques = Techniques.Wave
                        YoYo.with(techniques)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0)
                            .duration(500)
                            .repeat(0)
                            .playOn(findViewById(ViewIds.IMG_SCENE2_CHARACTER))

                        VocabUtils.loadButtonImage(this@ABCScenesForm, scene2Boxes[index].btn, DrawableIds.CHEST_CORRECT, 150, 150)

                        YoYo.with(techniques)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0)
                            .duration(500)
                            .repeat(0)
                            .playOn(scene2Boxes[index].btn)

                        // Set before the next round is scheduled, so the other chests stay inert
                        // during the 2 s pause.
                        isAnswered = true
                        // Only the praise text is used here. With false, playRandomSound plays no
                        // clip, and the letter sound below is what the child hears.
                        textInfo2.setText(playRandomSound(false))

                        player = MediaPlayer()
                        playAudioAsset(this@ABCScenesForm, getLetterAudioName(strChar), player)

                        val konfettiView = findViewById<KonfettiView>(ViewIds.KONFETTI_SCENE2)
                        val parent = scene2Boxes[index].btn.getParent() as RelativeLayout
                        launchConfetti(this@ABCScenesForm, konfettiView, parent)

                        // One target per round, so a full scene takes six correct rounds. Example:
                        // after the fifth correct answer a new round starts at 2 s, and the sixth
                        // shows the finish.
                        if (correctAnswerCount >= 6) {
                            textInfo2.setText(vocalComplete)

                            Handler(Looper.getMainLooper()).postDelayed({
                                YoYo.with(Techniques.BounceInRight)
                                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                    .interpolate(AccelerateDecelerateInterpolator())
                                    .delay(0)
                                    .duration(1000)
                                    .repeat(0)
                                    .onStart { findViewById<Button>(ViewIds.BTN_CONTINUE2).setVisibility(View.VISIBLE) }
                                    .playOn(findViewById(ViewIds.BTN_CONTINUE2))

                                YoYo.with(Techniques.BounceInLeft)
                                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                    .interpolate(AccelerateDecelerateInterpolator())
                                    .delay(0)
                                    .duration(1000)
                                    .repeat(0)
                                    .onStart { findViewById<Button>(ViewIds.BTN_PLAY_AGAIN2).setVisibility(View.VISIBLE) }
                                    .playOn(findViewById(ViewIds.BTN_PLAY_AGAIN2))
                            }, 3000)

                            player = MediaPlayer.create(this@ABCScenesForm, StringRes.END_COOL)
                            prepareAndStartPlayer(player)

                            playKonfettiLong(findViewById<KonfettiView>(ViewIds.KONFETTI_SCENE2))

                            // Scene 2 shows the second medal image.
                            showMedalIcons(2)
                        } else {
                            Handler(Looper.getMainLooper()).postDelayed({ startScene2Round() }, 2000)
                        }
                    } else {
                        // A wrong chest leaves isAnswered false, so the other closed chests can
                        // still be tried. This chest is tagged and cannot be judged twice.
                        VocabUtils.loadButtonImage(this@ABCScenesForm, scene2Boxes[index].btn, DrawableIds.CHEST_WRONG, 150, 150)
                        textInfo2.setText("WRONG - TRY AGAIN")

                        player = MediaPlayer.create(this@ABCScenesForm, StringRes.WRONG_ONE)
                        prepareAndStartPlayer(player)
                    }
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })

        animJump.playOn(scene2Boxes[index].btn)
    }

    //
    //------------------------------Scene3: Pictures-------------------------------
    //

    private fun setupScene3() {
        // Flipper child 2. The two picture buttons and their sound buttons are wired to onClick,
        // which maps them to positions 0 and 1 of the current pair.
        viewFlipper.setDisplayedChild(2)
        correctAnswerCount = 0

        scene3Pictures = ArrayList()
        scene3Pictures.add(Scene3Picture(findViewById(ViewIds.IMGBTN_SCENE3_PICTURE1), findViewById(ViewIds.IMGBTN_SCENE3_SOUND1)))
        scene3Pictures.add(Scene3Picture(findViewById(ViewIds.IMGBTN_SCENE3_PICTURE2), findViewById(ViewIds.IMGBTN_SCENE3_SOUND2)))

        VocabUtils.loadButtonImage(this, findViewById<ImageButton>(ViewIds.IMGBTN_SCENE3_SOUND1), DrawableIds.SOUND_BUTTON, 120, 120)
        VocabUtils.loadButtonImage(this, findViewById<ImageButton>(ViewIds.IMGBTN_SCENE3_SOUND2), DrawableIds.SOUND_BUTTON, 120, 120)

        for (i in 0 until scene3Pictures.size) {
            scene3Pictures[i].btnPic.setOnClickListener(this)
            scene3Pictures[i].btnSound.setOnClickListener(this)
        }

        // Result panel that slides in after each answer, showing the word or the retry text.
        relScene3Result = findViewById(ViewIds.REL_SCENE3_RESULT)
        textScene3Result = findViewById(ViewIds.TXT_SCENE3_RESULT)

        loadScene3Vocab()
        // Set to -1 so that the first nextScene3Question call lands on index 0.
        scene3Index = -1
        nextScene3Question()
    }

    /**
     * Reads the word file again and reshuffles the pairs, so a replay can pair words differently.
     */
    private fun replayScene3() {
        correctAnswerCount = 0
        loadScene3Vocab()
        scene3Index = -1
        nextScene3Question()
    }

    // Pairs each of the first six words with one of the other six
    private fun loadScene3Vocab() {
        // Each pair joins one of items 0–5 with one of items 6–11 taken in shuffled order. The
        // answer check goes by the words' first letters, not by position. The asset needs at least
        // 12 items, or the indexing throws.
        scene3VocabList = ArrayList()
        // The file name uses the normalized letter, so a letter and its other case map to the same
        // file.
        val items = readItemsFromAsset(this, "abc_scene3_" + normalizeTopic(strChar) + ".txt")

        val others = ArrayList<WordItem>()
        for (i in 6 until 12) {
            others.add(items[i])
        }

        Collections.shuffle(others)

        for (i in 0 until 6) {
            scene3VocabList.add(ObjectScene3(arrayListOf(items[i], others[i])))
        }

        // The question order is shuffled too.
        Collections.shuffle(scene3VocabList)
    }

    private fun nextScene3Question() {
        // Pre-increment: from -1 the first call asks question 0, and the seventh call reaches 6,
        // which equals the size and ends the quiz.
        val index = ++scene3Index
        if (index < scene3VocabList.size) {
            isAnswered = false
            findViewById<Button>(ViewIds.BTN_CONTINUE3).setVisibility(View.INVISIBLE)
            findViewById<Button>(ViewIds.BTN_PLAY_AGAIN3).setVisibility(View.INVISIBLE)
            relScene3Result.setVisibility(View.INVISIBLE)

            // Shuffling the pair in place decides which word shows on which picture button. The
            // click handlers read the same list, so picture and word stay matched.
            Collections.shuffle(scene3VocabList[scene3Index].vocabList)
            val item = scene3VocabList[scene3Index].vocabList

            VocabUtils.loadImageButton(this, scene3Pictures[0].btnPic, item[0].imageName, 200, 200)
            VocabUtils.loadImageButton(this, scene3Pictures[1].btnPic, item[1].imageName, 200, 200)

            // The prompt shows the normalized letter.
            textInfo3.setText("Which picture starts with '" + normalizeTopic(strChar) + "'")
        } else {
            // The result text is set here while the panel stays hidden, because nextScene3Question
            // hid it when the last question was set up.
            textScene3Result.setText(vocalComplete)

            Handler(Looper.getMainLooper()).postDelayed({
                YoYo.with(Techniques.BounceInRight)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
                    .onStart { findViewById<Button>(ViewIds.BTN_CONTINUE3).setVisibility(View.VISIBLE) }
                    .playOn(findViewById(ViewIds.BTN_CONTINUE3))

                YoYo.with(Techniques.BounceInLeft)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
                    .onStart { findViewById<Button>(ViewIds.BTN_PLAY_AGAIN3).setVisibility(View.VISIBLE) }
                    .playOn(findViewById(ViewIds.BTN_PLAY_AGAIN3))
            }, 3000)

            player = MediaPlayer.create(this, StringRes.END_COOL)
            prepareAndStartPlayer(player)

            playKonfettiLong(findViewById<KonfettiView>(ViewIds.KONFETTI_SCENE3))

            // Scene 3 shows the first medal image.
            showMedalIcons(1)
        }
    }

    /**
     * The answer is judged by the word itself: trimmed, lowercased and tested for starting with
     * the lesson letter. Example: "Auto" against "A" matches.
     */
    private fun checkScene3Answer(word: String) {
        if (isAnswered) {
            return
        }

        val answer = word.trim().lowercase()
        val letter = strChar.trim().lowercase()

        if (answer.startsWith(letter)) {
            isAnswered = true
            relScene3Result.setBackgroundResource(DrawableIds.RESULT_CORRECT_BG)
            textScene3Result.setText(word)
            playRandomSound(false)

            // Finds the word that starts with the letter so that its audio, not the other
            // picture's, is played.
            val firstWord = scene3VocabList[scene3Index].vocabList[0].word.lowercase()
            val item: WordItem = if (firstWord.startsWith(strChar.lowercase())) {
                scene3VocabList[scene3Index].vocabList[0]
            } else {
                scene3VocabList[scene3Index].vocabList[1]
            }

            player = MediaPlayer()
            playAudioAsset(this, item.audioName, player)
        } else {
            // A wrong answer keeps the same pair on screen and leaves taps open.
            isAnswered = false
            relScene3Result.setBackgroundResource(DrawableIds.RESULT_WRONG_BG)
            textScene3Result.setText("WRONG - TRY AGAIN")
            player = MediaPlayer.create(this, StringRes.TRY_ONE)
            prepareAndStartPlayer(player)
        }

        YoYo.with(Techniques.BounceInLeft)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(800)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    // Only a correct answer moves on, 2 s after the panel lands.
                    if (isAnswered) {
                        Handler(Looper.getMainLooper()).postDelayed({ nextScene3Question() }, 2000)
                    }
                }

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {
                    // The panel is made visible through a post, as the slide-in starts.
                    Handler(Looper.getMainLooper()).post { relScene3Result.setVisibility(View.VISIBLE) }
                }
            })
            .playOn(relScene3Result)
    }

    //
    //------------------------------Scene4: Letter grid-------------------------------
    //

    private fun setupScene4() {
        // Flipper child 3, reached from scene 3 or from Play again. It resets the lock and the
        // count for a new grid.
        viewFlipper.setDisplayedChild(3)
        isAnswered = false
        correctAnswerCount = 0

        // GONE instead of INVISIBLE, so the hidden buttons take no space until the round ends.
        findViewById<Button>(ViewIds.BTN_CONTINUE4).setVisibility(View.GONE)
        findViewById<Button>(ViewIds.BTN_PLAY_AGAIN4).setVisibility(View.GONE)

        gridScene4 = findViewById(ViewIds.GRID_SCENE4)
        textInfo4.setText("Find the letter '${strChar.lowercase()}'")

        // The number of gems sets how many finds end the round; scene4ClickListener compares the
        // count with this list's size.
        scene4Gems = ArrayList()
        scene4Gems.add(findViewById(ViewIds.IMG_GEM1))
        scene4Gems.add(findViewById(ViewIds.IMG_GEM2))
        scene4Gems.add(findViewById(ViewIds.IMG_GEM3))
        scene4Gems.add(findViewById(ViewIds.IMG_GEM4))
        scene4Gems.add(findViewById(ViewIds.IMG_GEM5))
        scene4Gems.add(findViewById(ViewIds.IMG_GEM6))
        scene4Gems.add(findViewById(ViewIds.IMG_GEM7))

        for (i in 0 until scene4Gems.size) {
            VocabUtils.loadResizedImage(this, scene4Gems[i], DrawableIds.GEM_EMPTY, 100, 100)
        }

        buildScene4Data()
        // A new adapter over fresh data, so a replay starts with every cell unfound.
        scene4GridAdapter = Scene4GridAdapter(this, LayoutIds.ITEM_SCENE4_GRID, scene4Data)
        gridScene4.setAdapter(scene4GridAdapter)
    }

    // 7 cells with the letter and 28 with other letters, shuffled
    private fun buildScene4Data() {
        // The seven target cells come first. The final shuffle scatters them among the others.
        scene4Data = ArrayList()
        val letters = ArrayList(Arrays.asList(*alphabetList))
        Collections.shuffle(letters)

        for (i in 0 until 7) {
            scene4Data.add(LetterCell(strChar.lowercase(), 0))
        }

        // Walks the shuffled alphabet and wraps back to 0, skipping the target and ignoring case,
        // until 28 other letters are added. Example: target 'k' leaves 25 letters, so one pass
        // adds 25 and the wrap adds 3 more, which repeat; the grid then holds 35 cells.
        var index = -1
        var count = 0
        while (true) {
            index++
            if (index >= letters.size) {
                index = 0
            }

            if (!letters[index].equals(strChar, ignoreCase = true)) {
                scene4Data.add(LetterCell(letters[index].lowercase(), 0))
                if (++count >= 28) {
                    Collections.shuffle(scene4Data)
                    return
                }
            }
        }
    }

    //
    //------------------------------Frog scene-------------------------------
    //

    private fun setupFrogScreen() {
        // Flipper child 7. All four levels get the shared click handler, and their labels and tags
        // are cleared before the first level is filled.
        viewFlipper.setDisplayedChild(7)

        frogJump = findViewById(ViewIds.IMG_FROG_JUMP)
        frog1 = findViewById(ViewIds.IMG_FROG1)
        frog2 = findViewById(ViewIds.IMG_FROG2)
        correctLeaf = findViewById(ViewIds.IMG_CORRECT_LEAF)

        // The second frog and the leaf appear only during play. The result panel appears when the
        // climb ends.
        frog2.setVisibility(View.INVISIBLE)
        correctLeaf.setVisibility(View.INVISIBLE)
        findViewById<RelativeLayout>(ViewIds.REL_FROG_RESULT).setVisibility(View.INVISIBLE)

        frogJumpLevel1 = ArrayList()
        frogJumpLevel1.add(findViewById(ViewIds.BTN_FROG_LEVEL1_1))
        frogJumpLevel1.add(findViewById(ViewIds.BTN_FROG_LEVEL1_2))
        frogJumpLevel1.add(findViewById(ViewIds.BTN_FROG_LEVEL1_3))

        frogJumpLevel2 = ArrayList()
        frogJumpLevel2.add(findViewById(ViewIds.BTN_FROG_LEVEL2_1))
        frogJumpLevel2.add(findViewById(ViewIds.BTN_FROG_LEVEL2_2))
        frogJumpLevel2.add(findViewById(ViewIds.BTN_FROG_LEVEL2_3))

        frogJumpLevel3 = ArrayList()
        frogJumpLevel3.add(findViewById(ViewIds.BTN_FROG_LEVEL3_1))
        frogJumpLevel3.add(findViewById(ViewIds.BTN_FROG_LEVEL3_2))
        frogJumpLevel3.add(findViewById(ViewIds.BTN_FROG_LEVEL3_3))

        frogJumpLevel4 = ArrayList()
        frogJumpLevel4.add(findViewById(ViewIds.BTN_FROG_LEVEL4_1))
        frogJumpLevel4.add(findViewById(ViewIds.BTN_FROG_LEVEL4_2))
        frogJumpLevel4.add(findViewById(ViewIds.BTN_FROG_LEVEL4_3))

        for (button in frogJumpLevel1) {
            button.setOnClickListener(this)
        }
        for (button in frogJumpLevel2) {
            button.setOnClickListener(this)
        }
        for (button in frogJumpLevel3) {
            button.setOnClickListener(this)
        }
        for (button in frogJumpLevel4) {
            button.setOnClickListener(this)
        }

        clearFrogLevel1Labels()
        clearFrogLevel2Labels()
        clearFrogLevel3Labels()
        clearFrogLevel4Labels()

        // Level 4 is filled first, and each correct answer moves down one level.
        remainingJumps = 4
        fillFrogChoices(4)
    }

    /**
     * Puts the jumping frog back in its start position by clearing the margins and resetting the
     * layout rules that ResultAnimationListener changed. It then enables every level again and
     * starts a new climb from level 4.
     */
    private fun replayFrog() {
        frogJump.setVisibility(View.VISIBLE)
        frog2.setVisibility(View.INVISIBLE)
        correctLeaf.setVisibility(View.INVISIBLE)
        findViewById<RelativeLayout>(ViewIds.REL_FROG_RESULT).setVisibility(View.INVISIBLE)

        val params = frogJump.getLayoutParams() as RelativeLayout.LayoutParams
        params.topMargin = 0
        params.leftMargin = 0
        params.addRule(14)
        params.addRule(3, ViewIds.REL_FROG_TOP)
        frogJump.setLayoutParams(params)

        setButtonsEnabled(frogJumpLevel1, true)
        setButtonsEnabled(frogJumpLevel2, true)
        setButtonsEnabled(frogJumpLevel3, true)
        setButtonsEnabled(frogJumpLevel4, true)

        clearFrogLevel1Labels()
        clearFrogLevel2Labels()
        clearFrogLevel3Labels()
        clearFrogLevel4Labels()

        remainingJumps = 4
        fillFrogChoices(4)
    }

    /**
     * Tag 0 marks a wrong or empty button. fillChoiceButtons later tags the correct one with 1.
     */
    private fun clearFrogLevel1Labels() {
        for (button in frogJumpLevel1) {
            button.setText("")
            button.setTag(0)
        }
    }

    private fun clearFrogLevel2Labels() {
        for (button in frogJumpLevel2) {
            button.setText("")
            button.setTag(0)
        }
    }

    private fun clearFrogLevel3Labels() {
        for (button in frogJumpLevel3) {
            button.setText("")
            button.setTag(0)
        }
    }

    private fun clearFrogLevel4Labels() {
        for (button in frogJumpLevel4) {
            button.setText("")
            button.setTag(0)
        }
    }

    /**
     * ResultAnimationListener disables each level once the frog has landed on it.
     */
    private fun setButtonsEnabled(buttons: ArrayList<Button>, enabled: Boolean) {
        for (button in buttons) {
            button.setEnabled(enabled)
        }
    }

    /**
     * Builds three answers: strChar plus the first two shuffled letters, or digits, that differ
     * from it ignoring case. They are shuffled so the right one lands on a random button. A level
     * outside 1–4 returns without filling anything.
     */
    private fun fillFrogChoices(level: Int) {
        val list: ArrayList<String> = if (!isDigitMode) {
            ArrayList(listOf(*alphabetList))
        } else {
            ArrayList(listOf(*digitList))
        }

        Collections.shuffle(list)

        val answers = ArrayList<String>()
        answers.add(strChar)

        // Starts at 1 because strChar is already in the list, so the loop stops after adding two
        // others.
        var count = 1
        for (item in list) {
            if (item.equals(strChar, ignoreCase = true)) {
                continue
            }
            answers.add(item)
            if (++count >= 3) break
        }

        Collections.shuffle(answers)

        val buttons: ArrayList<Button> = when (level) {
            1 -> frogJumpLevel1
            2 -> frogJumpLevel2
            3 -> frogJumpLevel3
            4 -> frogJumpLevel4
            else -> return
        }

        fillChoiceButtons(answers, buttons)
    }

    // Tag 1 marks the button with the right letter
    private fun fillChoiceButtons(letters: ArrayList<String>, buttons: ArrayList<Button>) {
        // The list must hold at least as many entries as buttons; each level has three buttons and
        // fillFrogChoices supplies three entries.
        var i = 0
        for (button in buttons) {
            // Lowercased and then uppercased at random, so the case gives no hint of the answer.
            button.setText(randomUpperCase(letters[i].lowercase()))
            button.setTag(0)
            if (letters[i].equals(strChar, ignoreCase = true)) {
                button.setTag(1)
            }
            i++
        }
    }

    private fun randomUpperCase(s: String): String {
        var result = s
        if (randomInt(0, 1) != 0) {
            result = result.uppercase()
        }
        return result
    }

    /**
     * Only the button tagged 1 reacts. Its tag is reset to 0 straight away, so a second tap cannot
     * start another jump; wrong buttons do nothing.
     */
    private fun onFrogTapped(v: View) {
        if (v.getTag() == 1) {
            v.setTag(0)
            correctLeaf.setVisibility(View.VISIBLE)

            val location = IntArray(2)
            v.getLocationOnScreen(location)

            val paramsLeaf = correctLeaf.getLayoutParams() as RelativeLayout.LayoutParams
            val leafParentLocation = IntArray(2)
            (correctLeaf.getParent() as View).getLocationOnScreen(leafParentLocation)
            // The leaf is placed one button height above the tapped button, in its parent's
            // coordinates. Example: button at (300, 1200), parent at (0, 100) and height 80 give
            // margins (300, 1020).
            paramsLeaf.leftMargin = location[0] - leafParentLocation[0]
            paramsLeaf.topMargin = location[1] - leafParentLocation[1] - v.height
            correctLeaf.setLayoutParams(paramsLeaf)

            YoYo.with(Techniques.Bounce)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .duration(400)
                .playOn(correctLeaf)

            player = MediaPlayer()
            playAudioAsset(this, getLetterAudioName(strChar), player)

            // The frog's moves all go through jumpTo and PreDrawMoveListener.
            jumpTo(frogJump, v)

            // The 2.2 s wait lets the jump finish first: about 1 s of bouncing, then a 0.6 s move.
            // ResultAnimationListener therefore still sees the level just answered. Example: a tap
            // on level 4 disables level 4, then this block sets 3 and fills level 3; after level 1
            // it sets -1 and sends the frog to the finish.
            Handler(Looper.getMainLooper()).postDelayed({
                val jumps = remainingJumps
                if (jumps > 1) {
                    remainingJumps = jumps - 1
                    fillFrogChoices(remainingJumps)
                } else {
                    remainingJumps = -1
                    jumpTo(frogJump, findViewById<View>(ViewIds.IMG_FROG_FINISH))
                }
            }, 2200)
        }
    }

    /**
     * Bounces the frog in place with 5 repeats of 0.2 s. After 1 s it adds a pre-draw listener
     * that measures both views and slides the frog onto the target.
     */
    private fun jumpTo(frog: View, target: View) {
        YoYo.with(Techniques.Bounce)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(200)
            .repeat(5)
            .playOn(frog)

        Handler(Looper.getMainLooper()).postDelayed({
            frog.getViewTreeObserver().addOnPreDrawListener(PreDrawMoveListener(frog, target, this))
        }, 1000)
    }

    //
    //------------------------------Listening letters-------------------------------
    //

    private fun setupListeningScene() {
        // Flipper child 6. Reached only when strChar is not 'a' or 'b'.
        viewFlipper.setDisplayedChild(6)
        textFormTitle.setText("Learn Again")

        var count = 0
        isAnswered = false
        listeningIndex = -1
        findViewById<LinearLayout>(ViewIds.LAYOUT_LISTENING_RESULT).setVisibility(View.INVISIBLE)

        // Letters learned before this one
        listeningLetters = ArrayList()
        // Collects every letter before strChar. Example: for 'e' the pool is A, B, C and D. If
        // strChar matches no entry, the pool holds all 26.
        for (s in alphabetList) {
            if (s.equals(strChar, ignoreCase = true)) {
                break
            }
            listeningLetters.add(s)
        }

        Collections.shuffle(listeningLetters)

        listeningQuestions = ArrayList()
        // Takes up to two letters, so a pool of one gives one question.
        for (s in listeningLetters) {
            listeningQuestions.add(s)
            if (++count >= 2) {
                break
            }
        }

        Collections.shuffle(listeningQuestions)
        nextListeningQuestion()
    }

    /**
     * Either asks the next question or, when none are left, saves progress and shows the result.
     */
    private fun nextListeningQuestion() {
        val index = ++listeningIndex
        if (index < listeningQuestions.size) {
            isAnswered = false

            // Four choices: the answer plus the first three letters of the reshuffled pool, which
            // may include the answer again. A pool smaller than three is padded with its first
            // letter. Example: for 'c' the pool is A and B, so the choices are the answer, A, B
            // and a second copy of the pool's first letter.
            val choices = ArrayList<String>()
            choices.add(listeningQuestions[listeningIndex])

            Collections.shuffle(listeningLetters)

            var count = 1
            for (letter in listeningLetters) {
                choices.add(letter)
                if (++count >= 4) {
                    break
                }
            }

            if (count < 4) {
                val missing = 4 - count
                for (i in 1..missing) {
                    choices.add(listeningLetters[0])
                }
            }

            Collections.shuffle(choices)

            // Each choice gets a random case, which is why checkListeningAnswer ignores case.
            btnListeningLetter1.setText(randomLetterCase(choices[0]))
            btnListeningLetter2.setText(randomLetterCase(choices[1]))
            btnListeningLetter3.setText(randomLetterCase(choices[2]))
            btnListeningLetter4.setText(randomLetterCase(choices[3]))

            // Resets the correct and wrong marks left from the previous question.
            btnListeningLetter1.setBackgroundResource(DrawableIds.NORMAL_LABEL)
            btnListeningLetter2.setBackgroundResource(DrawableIds.NORMAL_LABEL)
            btnListeningLetter3.setBackgroundResource(DrawableIds.NORMAL_LABEL)
            btnListeningLetter4.setBackgroundResource(DrawableIds.NORMAL_LABEL)

            // The audio file is named by the letter as stored in alphabetList; getLetterAudioName
            // is not used here.
            player = MediaPlayer()
            playAudioAsset(this, listeningQuestions[listeningIndex], player)
            return
        }

        // Progress only goes up: a stored course at or above currentLevel is left as it is.
        val course = UserPrefs.getAbcCourse(this)
        if (course < currentLevel) {
            UserPrefs.setAbcCourse(this, currentLevel)
        }

        playKonfettiLong(findViewById<KonfettiView>(ViewIds.KONFETTI_LISTENING))
        findViewById<LinearLayout>(ViewIds.LAYOUT_LISTENING_RESULT).setVisibility(View.VISIBLE)
    }

    private fun randomLetterCase(s: String): String {
        return if (randomInt(0, 1) == 0) {
            s.lowercase()
        } else {
            s.uppercase()
        }
    }

    /**
     * A correct tap locks the question and moves on after 2 s. A wrong tap only marks that button,
     * so the child can try again.
     */
    private fun checkListeningAnswer(button: Button) {
        if (isAnswered) {
            return
        }

        if (button.getText().toString().equals(listeningQuestions[listeningIndex], ignoreCase = true)) {
            isAnswered = true
            button.setBackgroundResource(DrawableIds.CORRECT_LABEL)
            launchConfetti(this, findViewById<KonfettiView>(ViewIds.KONFETTI_LISTENING), button)
            Handler(Looper.getMainLooper()).postDelayed({ nextListeningQuestion() }, 2000)
        } else {
            button.setBackgroundResource(DrawableIds.WRONG_LABEL)
        }
    }

    //
    //------------------------------Awards-------------------------------
    //

    private fun showAwards() {
        // Flipper child 4. isAnswered is cleared so that one gift can be opened.
        viewFlipper.setDisplayedChild(4)
        textFormTitle.setText(vocalComplete)
        isAnswered = false

        awardGiftBoxes = ArrayList()
        awardGiftBoxes.add(findViewById(ViewIds.IMGBTN_GIFT_BOX1))
        awardGiftBoxes.add(findViewById(ViewIds.IMGBTN_GIFT_BOX2))
        awardGiftBoxes.add(findViewById(ViewIds.IMGBTN_GIFT_BOX3))
        // Each tag holds the box index, which onClick passes to openGiftBox.
        awardGiftBoxes[0].setTag(0)
        awardGiftBoxes[1].setTag(1)
        awardGiftBoxes[2].setTag(2)

        awardStickers = ArrayList()
        awardStickers.add(findViewById(ViewIds.IMG_STICKER1))
        awardStickers.add(findViewById(ViewIds.IMG_STICKER2))
        awardStickers.add(findViewById(ViewIds.IMG_STICKER3))

        awardBonusPoints = ArrayList()
        awardBonusPoints.add(findViewById(ViewIds.TXT_BONUS_POINT1))
        awardBonusPoints.add(findViewById(ViewIds.TXT_BONUS_POINT2))
        awardBonusPoints.add(findViewById(ViewIds.TXT_BONUS_POINT3))

        findViewById<Button>(ViewIds.BTN_COMPLETE).setVisibility(View.INVISIBLE)
        findViewById<TextView>(ViewIds.TXT_OPEN_GIFT).setTypeface(primaryTypeface)
        findViewById<TextView>(ViewIds.TXT_OPEN_GIFT).setText(vocalOpenGiftStr)

        for (box in awardGiftBoxes) {
            box.setOnClickListener(this)
        }

        for (label in awardBonusPoints) {
            label.setVisibility(View.INVISIBLE)
            label.setTypeface(primaryTypeface)
        }

        for (sticker in awardStickers) {
            sticker.setVisibility(View.INVISIBLE)
        }

        VocabUtils.loadButtonImage(this, awardGiftBoxes[0], DrawableIds.GIFT_BOX1, 150, 150)
        VocabUtils.loadButtonImage(this, awardGiftBoxes[1], DrawableIds.GIFT_BOX2, 150, 150)
        VocabUtils.loadButtonImage(this, awardGiftBoxes[2], DrawableIds.GIFT_BOX3, 150, 150)
    }

    /**
     * Bonus size comes from randomInt(30, 60). It is added to the stored score and shown on the
     * opened box.
     */
    private fun getBonusPoints(): Int {
        return randomInt(30, 60)
    }

    /**
     * Any index other than 0–2 returns 0.
     */
    private fun getOpenedGiftDrawable(index: Int): Int {
        return when (index) {
            0 -> DrawableIds.GIFT_BOX1_OPEN
            1 -> DrawableIds.GIFT_BOX2_OPEN
            2 -> DrawableIds.GIFT_BOX3_OPEN
            else -> 0
        }
    }

    private fun getRandomStickerDrawable(): Int {
        // The drawable is looked up by name from the padded number.
        stickerNumber = randomInt(1, 36)
        return getDrawableId(this, "sticker_" + padNumber(stickerNumber))
    }

    /**
     * Only the first gift chosen counts. isAnswered blocks the other boxes until showAwards runs
     * again.
     */
    private fun openGiftBox(index: Int) {
        if (isAnswered) {
            return
        }
        isAnswered = true

        val points = getBonusPoints()
        awardBonusPoints[index].setText("+$points Points")
        // Points are saved at once, before any animation. The score label updates only at the end
        // of the chain.
        UserPrefs.addPoints(this, points)

        VocabUtils.loadResizedImage(this, awardStickers[index], getRandomStickerDrawable(), 170, 170)
        // Must follow getRandomStickerDrawable directly, because revealOtherGifts later overwrites
        // stickerNumber. Only the chosen sticker is counted.
        getCourse()?.incrementStickerCount(stickerNumber)

        // The box shakes with 12 repeats of 0.1 s before it opens. The chain then goes on in
        // AwardPopListener and AwardSoundListener.
        YoYo.with(Techniques.Pulse)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(100)
            .repeat(12)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    player = MediaPlayer.create(this@ABCScenesForm, StringRes.GIFT_OPEN)
                    prepareAndStartPlayer(player)

                    VocabUtils.loadButtonImage(this@ABCScenesForm, awardGiftBoxes[index], getOpenedGiftDrawable(index), 170, 170)

                    YoYo.with(Techniques.ZoomInUp)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(800)
                        .repeat(0)
                        .withListener(AwardPopListener(this@ABCScenesForm, index))
                        .playOn(awardStickers[index])

                    awardStickers[index].setVisibility(View.VISIBLE)
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            .playOn(awardGiftBoxes[index])
    }

    // Shows, faded, the stickers of the gifts that were not chosen
    private fun revealOtherGifts(chosen: Int) {
        // Picks the two indices other than the chosen one. Example: chosen 1 gives 0 and 2.
        var first = 0
        var second = 0
        if (chosen == 0) {
            first = 1
            second = 2
        } else if (chosen == 1) {
            first = 0
            second = 2
        } else if (chosen == 2) {
            first = 0
            second = 1
        }

        VocabUtils.loadButtonImage(this, awardGiftBoxes[first], getOpenedGiftDrawable(first), 150, 150)
        VocabUtils.loadButtonImage(this, awardGiftBoxes[second], getOpenedGiftDrawable(second), 150, 150)
        // These stickers are only shown and not counted. Each fades to 0.4 alpha when its zoom-in
        // ends.
        VocabUtils.loadResizedImage(this, awardStickers[first], getRandomStickerDrawable(), 150, 150)
        VocabUtils.loadResizedImage(this, awardStickers[second], getRandomStickerDrawable(), 150, 150)
        awardStickers[first].setVisibility(View.VISIBLE)
        awardStickers[second].setVisibility(View.VISIBLE)

        val techniques = Techniques.ZoomInUp
        YoYo.with(techniques)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(800)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    awardStickers[first].setAlpha(0.4f)
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            .playOn(awardStickers[first])

        YoYo.with(techniques)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(800)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    awardStickers[second].setAlpha(0.4f)
                }

                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            .playOn(awardStickers[second])
    }

    //
    //------------------------------Shared animations and sounds-------------------------------
    //

    private fun showMedalIcons(medalCount: Int) {
        // Maps 1, 2 or 3 to a medal image and hides the other two. Any other value keeps
        // imgCongrat1 and leaves the others as they are.
        var imageView: ImageView = imgCongrat1

        if (medalCount == 1) {
            imageView = imgCongrat1
            imgCongrat2.setVisibility(View.INVISIBLE)
            imgCongrat3.setVisibility(View.INVISIBLE)
        } else if (medalCount == 2) {
            imageView = imgCongrat2
            imgCongrat1.setVisibility(View.INVISIBLE)
            imgCongrat3.setVisibility(View.INVISIBLE)
        } else if (medalCount == 3) {
            imageView = imgCongrat3
            imgCongrat1.setVisibility(View.INVISIBLE)
            imgCongrat2.setVisibility(View.INVISIBLE)
        }

        // Runs only when the chosen medal is hidden, so a medal already on screen is not
        // restarted. It swings, bounces in, and slides out and hides after 3 s.
        if (imageView.getVisibility() == View.INVISIBLE) {
            YoYo.with(Techniques.Swing)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(1200)
                .repeat(-1)
                .playOn(imageView)

            Handler(Looper.getMainLooper()).postDelayed({
                YoYo.with(Techniques.BounceInUp)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(500)
                    .repeat(0)
                    .onStart { imageView.setVisibility(View.VISIBLE) }
                    .playOn(imageView)
            }, 0)

            Handler(Looper.getMainLooper()).postDelayed({
                YoYo.with(Techniques.SlideOutDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(400)
                    .repeat(0)
                    .onEnd { imageView.setVisibility(View.INVISIBLE) }
                    .playOn(imageView)
            }, 3000)
        }
    }

    // The monkey runs across the screen, then the given scene opens
    private fun animateMonkey(target: Int) {
        // A call made while the monkey is running is ignored, so the target scene opens once.
        if (monkeyState) {
            return
        }
        monkeyState = true

        imgMonkeyRight.setVisibility(View.INVISIBLE)
        if (imgMonkeyRight.getVisibility() == View.INVISIBLE) {
            YoYo.with(Techniques.Swing)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(1000)
                .repeat(15)
                .playOn(imgMonkeyRight)

            // Timeline: the monkey swings with 15 repeats of 1 s, bounces in from the right at 10
            // ms, and slides out at 1.5 s. Only when the slide-out ends does the target scene
            // open.
            Handler(Looper.getMainLooper()).postDelayed({
                YoYo.with(Techniques.BounceInRight)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
                    .onStart { imgMonkeyRight.setVisibility(View.VISIBLE) }
                    .playOn(imgMonkeyRight)
            }, 10)

            Handler(Looper.getMainLooper()).postDelayed({
                YoYo.with(Techniques.SlideOutRight)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(300)
                    .repeat(0)
                    .onEnd {
                        imgMonkeyRight.setVisibility(View.INVISIBLE)
                        monkeyState = false
                        // Only targets 1 and 2 are handled. Any other value just ends the
                        // transition.
                        if (target == 1) {
                            setupScene1()
                        } else if (target == 2) {
                            setupScene2()
                        }
                    }
                    .playOn(imgMonkeyRight)
            }, 1500)
        }
    }

    /**
     * Returns one of seven praise labels for the numbers 0–6 and plays the matching clip only when
     * isSuccess is true. Any other number returns "AMAZING" silently. The callers in this class
     * pass false.
     */
    private fun playRandomSound(isSuccess: Boolean): String {
        val number = randomInt(0, 6)
        when (number) {
            0 -> {
                if (isSuccess) {
                    player = MediaPlayer.create(this, StringRes.VALID_AMAZING)
                    prepareAndStartPlayer(player)
                }
                return "AMAZING"
            }
            1 -> {
                if (isSuccess) {
                    player = MediaPlayer.create(this, StringRes.WELLDONE)
                    prepareAndStartPlayer(player)
                }
                return "WELL-DONE"
            }
            2 -> {
                if (isSuccess) {
                    player = MediaPlayer.create(this, StringRes.VALID_FANTASTIC)
                    prepareAndStartPlayer(player)
                }
                return "CORRECT"
            }
            3 -> {
                if (isSuccess) {
                    player = MediaPlayer.create(this, StringRes.VALID_KEEP)
                    prepareAndStartPlayer(player)
                }
                return "GOOD"
            }
            4 -> {
                if (isSuccess) {
                    player = MediaPlayer.create(this, StringRes.VALID_AWESOME)
                    prepareAndStartPlayer(player)
                }
                return "AWESOME"
            }
            5 -> {
                if (isSuccess) {
                    player = MediaPlayer.create(this, StringRes.VALID_NICE)
                    prepareAndStartPlayer(player)
                }
                return "NICE"
            }
            6 -> {
                if (isSuccess) {
                    player = MediaPlayer.create(this, StringRes.VALID_COOL)
                    prepareAndStartPlayer(player)
                }
                return "WONDERFUL"
            }
        }

        return "AMAZING"
    }

    //
    //------------------------------Ads-------------------------------
    //

    private fun setupBannerAd() {
        // Adds an AdView to LAYOUT_AD and hides it if loading fails. NoClassDefFoundError is
        // caught along with exceptions, so a failure here does not end the lesson.
        try {
            val layout = findViewById<View>(ViewIds.LAYOUT_AD) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("BANNER_AD_UNIT_ID")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.setVisibility(View.GONE)
                }

                override fun onAdLoaded() {
                    adView!!.setVisibility(View.VISIBLE)
                }
            })
            adView!!.setVisibility(View.VISIBLE)
            layout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd.
            adView!!.setAdSize(getAdaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) {
                adView!!.setVisibility(View.GONE)
            }
        } catch (e: Exception) {
            if (adView != null) {
                adView!!.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Loads in the background. interstitial stays null until onAdLoaded runs, so a Continue tap
     * before then opens the next scene directly. Errors are caught and leave it null.
     */
    private fun setupInterstitialAd() {
        try {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this, "INTERSTITIAL_AD_UNIT_ID", adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitial = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    interstitial = interstitialAd
                }
            })
        } catch (e: NoClassDefFoundError) {
        } catch (e: Exception) {
        }
    }

    /**
     * The next scene opens only from the dismiss callback, using lastScreenIndex, and a new ad
     * load starts then as well. If showing fails, only the reference is cleared and the current
     * screen stays; the next Continue tap, finding no ad, opens the scene directly.
     */
    private fun showInterstitialThen() {
        if (interstitial != null) {
            interstitial?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitial = null
                    setupInterstitialAd()
                    if (lastScreenIndex == 2) {
                        setupScene2()
                    } else if (lastScreenIndex == 3) {
                        setupScene3()
                    } else if (lastScreenIndex == 4) {
                        setupScene4()
                    }
                }

                override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                    interstitial = null
                }

                // Clears the reference as soon as the ad is on screen, so the Continue handlers
                // cannot show it again.
                override fun onAdShowedFullScreenContent() {
                    interstitial = null
                }
            })
            interstitial?.show(this)
        }
    }

    override fun onClick(v: View) {
        val id = v.getId()

        when {
            // Taps on the background layout also close the lesson.
            id == ViewIds.IMGBTN_BACK || id == ViewIds.REL_BACKGROUND -> exitAction()
            id == ViewIds.BTN_SCENE1_CHAR1 || id == ViewIds.BTN_SCENE1_CHAR2 || id == ViewIds.BTN_SCENE1_CHAR3 ||
                id == ViewIds.BTN_SCENE1_CHAR4 || id == ViewIds.BTN_SCENE1_CHAR5 || id == ViewIds.BTN_SCENE1_CHAR6 -> {
                onScene1LetterTapped(v as TextView)
            }
            // The step from scene 1 to scene 2 goes through the monkey transition, not an ad, but
            // lastScreenIndex is still recorded.
            id == ViewIds.BTN_CONTINUE1 -> {
                lastScreenIndex = 2
                animateMonkey(2)
            }
            // Records the destination before any ad, because showInterstitialThen's dismiss
            // callback reads it.
            id == ViewIds.BTN_CONTINUE2 -> {
                lastScreenIndex = 3
                if (interstitial != null) {
                    showInterstitialThen()
                    return
                }
                setupScene3()
            }
            id == ViewIds.BTN_CONTINUE3 -> {
                lastScreenIndex = 4
                if (interstitial != null) {
                    showInterstitialThen()
                    return
                }
                setupScene4()
            }
            id == ViewIds.BTN_CONTINUE4 -> setupFrogScreen()
            id == ViewIds.IMGBTN_CHEST1 -> openChest(0)
            id == ViewIds.IMGBTN_CHEST2 -> openChest(1)
            id == ViewIds.IMGBTN_CHEST3 -> openChest(2)
            id == ViewIds.IMGBTN_CHEST4 -> openChest(3)
            id == ViewIds.IMGBTN_SCENE3_PICTURE1 -> {
                // Guards against taps after the last question, when scene3Index equals the list
                // size.
                if (scene3Index >= scene3VocabList.size) {
                    return
                }
                checkScene3Answer(scene3VocabList[scene3Index].vocabList[0].word)
            }
            id == ViewIds.IMGBTN_SCENE3_PICTURE2 -> {
                if (scene3Index >= scene3VocabList.size) {
                    return
                }
                checkScene3Answer(scene3VocabList[scene3Index].vocabList[1].word)
            }
            id == ViewIds.IMGBTN_SCENE3_SOUND1 -> {
                if (scene3Index >= scene3VocabList.size) {
                    return
                }
                player = MediaPlayer()
                playAudioAsset(this, scene3VocabList[scene3Index].vocabList[0].audioName, player)
            }
            id == ViewIds.IMGBTN_SCENE3_SOUND2 -> {
                if (scene3Index >= scene3VocabList.size) {
                    return
                }
                player = MediaPlayer()
                playAudioAsset(this, scene3VocabList[scene3Index].vocabList[1].audioName, player)
            }
            id == ViewIds.BTN_PLAY_AGAIN4 -> setupScene4()
            id == ViewIds.BTN_PLAY_AGAIN3 -> replayScene3()
            id == ViewIds.BTN_PLAY_AGAIN2 -> replayScene2()
            id == ViewIds.BTN_PLAY_AGAIN1 -> replayScene1()
            id == ViewIds.IMGBTN_GIFT_BOX1 || id == ViewIds.IMGBTN_GIFT_BOX2 || id == ViewIds.IMGBTN_GIFT_BOX3 -> {
                // The tag set in showAwards is the box index.
                openGiftBox(v.getTag().toString().toInt())
            }
            id == ViewIds.IMGBTN_REVIEW_SOUND -> {
                player = MediaPlayer()
                playAudioAsset(this, getLetterAudioName(strChar), player)
                val techniques = Techniques.Bounce
                YoYo.with(techniques)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(800)
                    .playOn(txtReviewText1)
                YoYo.with(techniques)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(800)
                    .playOn(txtReviewText2)
            }
            // Review Continue leads to scene 1 through the monkey transition.
            id == ViewIds.BTN_REVIEW_CONTINUE -> animateMonkey(1)
            id == ViewIds.BTN_COMPLETE -> {
                val intent = Intent(this, CongratCompletionForm::class.java)
                intent.addFlags(1073741824)
                // The completion screen receives course type 0 and the lesson letter as its title.
                intent.putExtra("course_type", 0)
                intent.putExtra("course_title", strChar)
                startActivity(intent)
            }
            id == ViewIds.IMGBTN_LISTENING_PLAY -> {
                // Same end-of-list guard as in scene 3.
                if (listeningIndex >= listeningQuestions.size) {
                    return
                }
                player = MediaPlayer()
                playAudioAsset(this, listeningQuestions[listeningIndex], player)
            }
            id == ViewIds.BTN_LISTENING_LETTER1 || id == ViewIds.BTN_LISTENING_LETTER2 ||
                id == ViewIds.BTN_LISTENING_LETTER3 || id == ViewIds.BTN_LISTENING_LETTER4 -> {
                checkListeningAnswer(v as Button)
            }
            id == ViewIds.BTN_CONTINUE6 -> showAwards()
            id == ViewIds.BTN_FROG_LEVEL4_1 || id == ViewIds.BTN_FROG_LEVEL4_2 || id == ViewIds.BTN_FROG_LEVEL4_3 ||
                id == ViewIds.BTN_FROG_LEVEL1_1 || id == ViewIds.BTN_FROG_LEVEL1_2 || id == ViewIds.BTN_FROG_LEVEL1_3 ||
                id == ViewIds.BTN_FROG_LEVEL2_1 || id == ViewIds.BTN_FROG_LEVEL2_2 || id == ViewIds.BTN_FROG_LEVEL2_3 ||
                id == ViewIds.BTN_FROG_LEVEL3_1 || id == ViewIds.BTN_FROG_LEVEL3_2 || id == ViewIds.BTN_FROG_LEVEL3_3 -> {
                onFrogTapped(v)
            }
            id == ViewIds.BTN_FROG_PLAY_AGAIN -> replayFrog()
            id == ViewIds.BTN_CONTINUE5 -> {
                // The first letters have no earlier letters to listen to
                if (strChar.equals("a", ignoreCase = true) || strChar.equals("b", ignoreCase = true)) {
                    // For 'a' and 'b', the frog ending has already saved course progress, since
                    // these letters skip the listening scene where it is otherwise saved.
                    showAwards()
                } else {
                    setupListeningScene()
                }
            }
        }
    }

    /**
     * Pairs a chest button with its letter label. openChest tags the button and reads the label.
     */
    class ChestBox(val btn: ImageButton, val txt: TextView)

    /**
     * Pairs a picture button with its sound button, at positions 0 and 1 of the current word pair.
     */
    class Scene3Picture(val btnPic: ImageButton, val btnSound: ImageButton)

    /**
     * Holds a pair of two words. Its order is shuffled for each question and decides which picture
     * button shows each word.
     */
    class ObjectScene3(val vocabList: ArrayList<WordItem>)

    // status 1 means the letter was already found
    inner class LetterCell(val charVal: String, var status: Int)

    /**
     * Binds each LetterCell to a TextView and sends taps to scene4ClickListener. It is an inner
     * class so it can reach that listener and the activity's typeface.
     */
    inner class Scene4GridAdapter(context: Context?, private val resource: Int, private val items: ArrayList<LetterCell>?) :
        ArrayAdapter<LetterCell>(context!!, resource, items!!) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ViewHolder
            // A new row is inflated only when there is no view to reuse, and the click listener is
            // attached just once, at that point.
            if (view == null) {
                val layoutInflater = (getContext() as Activity).getLayoutInflater()
                view = layoutInflater.inflate(resource, parent, false)
                holder = ViewHolder()
                holder.textView = view.findViewById<View>(ViewIds.TXT_GRID_CHAR) as TextView
                holder.textView?.setOnClickListener(scene4ClickListener)
                view.setTag(holder)
            } else {
                holder = view.getTag() as ViewHolder
            }

            val cell = items!![position]
            holder.textView?.setText(cell.charVal)
            // Rewritten on every bind because views are reused. The click listener relies on it to
            // find the cell.
            holder.textView?.setTag(position)
            holder.textView?.setTypeface(primaryTypeface)
            // Status picks the text color, the same one scene4ClickListener sets when a cell is
            // found, so recycled cells show the right state.
            if (cell.status == 0) {
                holder.textView?.setTextColor(-1)
            } else if (cell.status == 1) {
                holder.textView?.setTextColor(-256)
            }

            return view!!
        }
    }

    /**
     * Caches the row's TextView in the row tag so that rebinding skips findViewById.
     */
    class ViewHolder {
        var textView: TextView? = null
    }

    /**
     * Measures the frog and the target on screen just before the next draw, and animates the
     * frog's translation by the difference. ResultAnimationListener then turns that translation
     * into layout margins.
     */
    class PreDrawMoveListener(
        private val animatedView: View,
        private val targetView: View,
        private val form: ABCScenesForm
    ) : ViewTreeObserver.OnPreDrawListener {

        override fun onPreDraw(): Boolean {
            // Remove the listener before proceeding
            animatedView.viewTreeObserver.removeOnPreDrawListener(this)

            // Measure the locations
            val initialLocation = IntArray(2)
            animatedView.getLocationOnScreen(initialLocation)

            val targetLocation = IntArray(2)
            targetView.getLocationOnScreen(targetLocation)

            // Compute deltas
            val deltaX = targetLocation[0] - initialLocation[0]
            val deltaY = targetLocation[1] - initialLocation[1]
            // Both axes animate from 0 over 0.6 s. Example: a frog at (500, 1500) and a target at
            // (300, 1200) give deltas of -200 and -300.
            val moveX = ObjectAnimator.ofFloat(animatedView, "translationX", 0f, deltaX.toFloat())
            moveX.duration = 600
            val moveY = ObjectAnimator.ofFloat(animatedView, "translationY", 0f, deltaY.toFloat())
            moveY.duration = 600
            // The target's screen position is captured now and turned into a margin relative to
            // the view's parent at the end.
            val resultAnimatorListener = ResultAnimationListener(targetLocation, animatedView, form)
            // The same listener is added to both animators, so its end logic runs once for each
            // axis.
            moveX.addListener(resultAnimatorListener)
            moveY.addListener(resultAnimatorListener)
            moveX.start()
            moveY.start()
            // Returning true lets this frame draw.
            return true
        }

        /**
         * Turns the finished move into margins, disables the level just answered, and when
         * remainingJumps is -1 plays the ending.
         */
        class ResultAnimationListener(
            private val positions: IntArray,
            private val view: View,
            private val form: ABCScenesForm
        ) : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator) {}
            override fun onAnimationEnd(p0: Animator) {
                // The view is placed 10 px right of the target's left edge. Its bottom sits 40 px
                // above the target's top. For example, a target at (200, 900) in a parent at the
                // screen origin with a 120 px view gives margins (210, 740).
                val parentLocation = IntArray(2)
                (view.parent as View).getLocationOnScreen(parentLocation)
                val endLeft  = positions[0] - parentLocation[0] + 10
                val endTop: Int = positions[1] - parentLocation[1] - view.height - 40
                val frogParams = view.layoutParams as RelativeLayout.LayoutParams
                // Removing these rules frees the view from its starting relative placement, so the
                // margins alone set its position.
                frogParams.removeRule(RelativeLayout.BELOW)
                frogParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                frogParams.leftMargin = endLeft
                frogParams.topMargin = endTop
                view.layoutParams = frogParams
                // Translation is cleared in the same pass as the new margins, so the view does not
                // move twice as far.
                view.setTranslationX(0f)
                view.setTranslationY(0f)
                view.requestLayout()
                // Read before onFrogTapped's 2.2 s timer lowers it, so it names the level just
                // landed on.
                val leftJumps: Int = form.remainingJumps
                // Disable buttons after jump completes
                when (leftJumps) {
                    4 -> form.setButtonsEnabled(form.frogJumpLevel4, false)
                    3 -> form.setButtonsEnabled(form.frogJumpLevel3, false)
                    2 -> form.setButtonsEnabled(form.frogJumpLevel2, false)
                    1 -> form.setButtonsEnabled(form.frogJumpLevel1, false)
                    else -> {}
                }
                if (leftJumps == -1) {
                    if (!form.isDigitMode) {
                        // Letters 'a' and 'b' skip the listening scene, so their progress is saved
                        // here instead.
                        if (form.strChar.equals("a", ignoreCase = true)|| form.strChar.equals("b", ignoreCase = true)) {
                            if (UserPrefs.getAbcCourse(form) < form.currentLevel) {
                                UserPrefs.setAbcCourse(form,form.currentLevel)
                            }
                        }
                    }
                    // The jumping frog is hidden and replaced by frog2 at the finish. Both finish
                    // frogs then bounce with 15 repeats.
                    view.setVisibility(View.INVISIBLE)

                    val frogImage = form.frog2
                    frogImage.setVisibility(View.VISIBLE)
                    val correctLeaf: View = form.correctLeaf
                    correctLeaf.setVisibility(View.INVISIBLE) //No leaf

                    YoYo.with(Techniques.Bounce)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(400)
                        .repeat(15)
                        .playOn(form.frog1)
                    YoYo.with(Techniques.Bounce)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(400)
                        .repeat(15)
                        .playOn(form.frog2)
                    form.showMedalIcons(2)
                    val handler2 = Handler(Looper.getMainLooper())
                    // The result panel slides in 1.5 s after the landing.
                    handler2.postDelayed(Runnable {
                        showBounceIn(form)
                      }, 1500)
                }
            }

            override fun onAnimationCancel(p0: Animator) {

            }

            override fun onAnimationRepeat(p0: Animator) {

            }

            companion object {
                private fun showBounceIn(form: ABCScenesForm) {
                    // Shows the frog result panel, whose buttons the activity's onClick handles.
                    val relativeLayout = form.findViewById<RelativeLayout>(ViewIds.REL_FROG_RESULT)
                    relativeLayout.setVisibility(View.VISIBLE)
                    YoYo.with(Techniques.BounceInLeft)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(900)
                        .playOn(form.findViewById(ViewIds.REL_FROG_RESULT))
                }
            }
        }
    }

    /**
     * Second link of the gift chain. When the sticker has zoomed in, it drops in the bonus label
     * for the same index, and AwardSoundListener finishes the sequence.
     */
    class AwardPopListener(
        private val form: ABCScenesForm,
        private val index: Int
    ) :
        Animator.AnimatorListener {
        override fun onAnimationStart(p0: Animator) {
            val pic = form.awardStickers[index]
            pic.visibility = View.VISIBLE
        }

        override fun onAnimationEnd(p0: Animator) {
            YoYo.with(Techniques.BounceInDown)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(500)
                .repeat(0)
                .withListener(AwardSoundListener())
                .playOn(form.awardBonusPoints[index])
        }

        override fun onAnimationCancel(p0: Animator) {

        }

        override fun onAnimationRepeat(p0: Animator) {

        }

        /**
         * Last link of the chain. It plays the bonus sound and refreshes the score label, since
         * points were already saved in openGiftBox. It then reveals the other gifts and shows the
         * Complete button.
         */
        private inner class AwardSoundListener : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator) {
                form.awardBonusPoints[index].visibility = View.VISIBLE
            }

            override fun onAnimationEnd(p0: Animator) {
                val player = MediaPlayer.create(form, R.raw.bonus_sound)
                form.player = player
                prepareAndStartPlayer(player)
                form.updatePointLabel()
                form.revealOtherGifts(index)
                val nextLetter: Button = form.findViewById<Button>(ViewIds.BTN_COMPLETE)
                nextLetter.setVisibility(View.VISIBLE)
            }

            override fun onAnimationCancel(p0: Animator) {

            }

            override fun onAnimationRepeat(p0: Animator) {

            }
        }
    }

    /**
     * Drives scene 1 after each zoom-out. It hides the tapped button and reveals the next one;
     * after the last of the six it celebrates and shows Continue and Play again 3 s later.
     */
    class SceneCompleteListener(
        private val view: TextView,
        private val form: ABCScenesForm
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(p0: Animator) {
        }

        override fun onAnimationEnd(p0: Animator) {
            view.visibility = View.INVISIBLE
            // With six buttons, indices 0–4 advance to the next button and index 5 ends the scene.
            if (form.scene1Index < form.scene1Buttons.size - 1) {
                form.scene1Index = form.scene1Index + 1 // Show Scene1 next button
                form.scene1Buttons[form.scene1Index].visibility = View.VISIBLE
                form.bounceInAndPulse(form.scene1Buttons[form.scene1Index])
            } else {
                val textView: TextView = form.textInfo1
                textView.text = "AMAZING!"
                val mediaPlayer = MediaPlayer.create(form,R.raw.scene_complete_sound)
                form.player = mediaPlayer
                prepareAndStartPlayer( mediaPlayer)
                val kpv = form.findViewById<KonfettiView>(R.id.konfettiView)
                playKonfettiLong(kpv)
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(Runnable {
                    animateContinueButtons(form)
                }, 3000) // 3000 milliseconds = 3 seconds
            }
        }

        override fun onAnimationCancel(p0: Animator) {
        }

        override fun onAnimationRepeat(p0: Animator) {
        }

        companion object {
            /**
             * Continue enters from the right and Play again from the left, and each becomes
             * visible as its animation starts.
             */
            private fun animateContinueButtons(form: ABCScenesForm) {
                YoYo.with(Techniques.BounceInRight)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .onStart { animator: Animator? -> showContinueButton(form, animator) }
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
                    .playOn(form.btnContinue1)
                YoYo.with(Techniques.BounceInLeft)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .onStart { animator: Animator? -> showNextButton(form, animator) }
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
                    .playOn(form.findViewById(ViewIds.BTN_PLAY_AGAIN1))
            }

            private fun showContinueButton(form: ABCScenesForm, animator: Animator?) {
                val continueButton1: Button = form.btnContinue1
                continueButton1.visibility = View.VISIBLE
            }

            private fun showNextButton(form: ABCScenesForm, animator: Animator?) {
                val nextButton: Button = form.findViewById(ViewIds.BTN_PLAY_AGAIN1)
                nextButton.visibility = View.VISIBLE
            }
        }
    }
}
