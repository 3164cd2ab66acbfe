/*
 * Runs a timed listening quiz in which each round plays one word's audio and the player taps the
 * matching picture among six image buttons. onCreate builds one OptionBuilder per topic word up
 * front. It shuffles the words, reorders them through sortPassedLast with keys stored for level
 * "7", then starts the first round. nextRound moves roundIndex through that prebuilt list,
 * refreshes the buttons, restarts a two-minute countdown and plays the answer after a second. A
 * correct tap cancels the countdown, awards points, records the word and schedules the next round
 * 1.5 s later on a worker thread that returns to the UI thread. Expiry of the countdown advances
 * without points, and after the last round a dialog closes the screen.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import android.animation.Animator
import android.app.Dialog
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.TypedValue
import android.view.View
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

import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.OptionBuilder
import com.ixtebex.finnishforkid.R.raw as RawIds
import app.topics.Topic as TopicEnum
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import topics.AppUtils.addAccumulatedBonus
import app.topics.getBounceInLeft
import app.topics.getCourse
import topics.AppUtils.getTopicTitle
import app.topics.AppUtils.getTopicWords
import app.topics.initDatabase
import app.topics.VocabUtils.isFeaturedTopic
import topics.AppUtils.launchConfettiLong
import app.topics.VocabUtils.loadImageButton
import topics.AppUtils.loadImageIntoButton
import app.topics.VocabUtils.loadResizedImage
import app.topics.lookupTranslations
import app.topics.playMediaItem
import app.topics.prepareAndStartPlayer
import app.topics.AppUtils.setRemainder
import app.topics.AppUtils.showButtonDialog
import app.topics.getSlideOutLeft
import app.topics.AppUtils.sortPassedLast
import app.topics.WordItem
import app.topics.AppUtils
import app.topics.getAdaptiveBannerSize

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import java.util.Collections

import nl.dionsegijn.konfetti.KonfettiView

/**
 * View.OnClickListener is used only by the back button and the top bar; the listen and option
 * buttons get their own lambdas in onCreate.
 */
class GameHardForm : BaseActivity(), View.OnClickListener {
    private lateinit var topicStr: String
    private lateinit var listenButton: ImageButton
    private lateinit var optionButton1: ImageButton
    private lateinit var optionButton2: ImageButton
    private lateinit var optionButton3: ImageButton
    private lateinit var optionButton4: ImageButton
    private lateinit var optionButton5: ImageButton
    private lateinit var optionButton6: ImageButton
    private lateinit var scoreText: TextView
    private lateinit var infoText: TextView
    private lateinit var progressBar: ProgressBar
    /**
     * Left internal so HideRelInfoRunnable can hide the info banner after its slide-out animation
     * ends.
     */
    internal lateinit var relInfo: RelativeLayout

    /**
     * One instance serves every round: nextRound calls start on it again, and cancel is called on
     * it after a correct answer.
     */
    private lateinit var timer: Game4Timer
    /**
     * Reassigned for every sound, whether from the listen button, answer feedback or the delayed
     * auto-play of a new round.
     */
    private lateinit var player: MediaPlayer

    private var score = 0
    private var online = false
    private var correctCount: Int = 0
    /**
     * 2 * 60 * 1000 = 120000 ms per round, also used as the progress bar's max.
     */
    private val timeLimitMs = 2 * 60 * 1000
    /**
     * Passed to the timer as its tick interval in milliseconds, so onTick fires about every 100 ms
     * and the bar updates at that rate.
     */
    private val progressMax = 100
    /**
     * When true, onFinish leaves the round unchanged instead of advancing.
     */
    private var timeUp: Boolean = false
    /**
     * Reset at the start of each round and set by a correct tap, so further taps are ignored
     * until the delayed round change.
     */
    private var answered: Boolean = false

    /**
     * Whole topic word list, reshuffled before building each round so every OptionBuilder draws
     * its decoys from a different order.
     */
    private lateinit var decoyImages: ArrayList<WordItem>
    /**
     * Its final order after shuffling and reordering fixes the round order, one round per entry.
     */
    private lateinit var roundImages: ArrayList<WordItem>
    /**
     * Entry i holds the six options for roundImages[i]; showOptions and the audio methods index it
     * with roundIndex.
     */
    private lateinit var rounds: ArrayList<OptionBuilder>
    /**
     * Starts at -1 so the first nextRound call moves it to 0.
     */
    private var roundIndex: Int = 0
    /**
     * Stays null unless loadAd runs.
     */
    private var adView: AdView? = null

    /**
     * Set by the onCreate loop to each round's answer in turn; the other methods declare a local
     * of the same name instead.
     */
    private lateinit var currentItem: WordItem
    private var language:String="en"
    /**
     * Filled by loadLocalization and shown in the guide banner at the start of each round.
     */
    private var guideText: String = ""
    private var checkText:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.gameHardForm)

        // Both non-null assertions throw if the launching intent has no extras or no "Topic"
        // string.
        topicStr= intent.extras!!.getString("Topic")!!
        // Chooses between bundled and remote option images in showOptions and between the enum and
        // lookup title below.
        online = isFeaturedTopic(topicStr)
        initDatabase(this)

        // The language must be read before loadLocalization, which passes it to
        // lookupTranslations.
        language= UserPrefs.getLanguage(this)
        loadLocalization()

        scoreText = findViewById(ViewIds.txtScore) as TextView

        val scoreTypeFace= TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        scoreText.typeface=scoreTypeFace

        infoText= findViewById(ViewIds.txtInfo) as TextView
        val infoTextTypeface= TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        infoText.typeface= infoTextTypeface
        // The banner text shrinks or grows uniformly between 12 and 40 sp in 1 sp steps to fit its
        // box.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            infoText,
            12, //min size
            40, //max size
            1, TypedValue.COMPLEX_UNIT_SP)

        // The stored total seeds the on-screen counter; animateScoreBump raises only this field,
        // while the saved points change through UserPrefs.addPoints.
        score= UserPrefs.getScore(this)
        scoreText.text = "${score}"

        listenButton = findViewById(ViewIds.btnListen) as ImageButton
        optionButton1 = findViewById(ViewIds.btnOption1) as ImageButton
        optionButton2 = findViewById(ViewIds.btnOption2) as ImageButton
        optionButton3 = findViewById(ViewIds.btnOption3) as ImageButton
        optionButton4 = findViewById(ViewIds.btnOption4) as ImageButton
        optionButton5 = findViewById(ViewIds.btnOption5) as ImageButton
        optionButton6 = findViewById(ViewIds.btnOption6) as ImageButton
        progressBar = findViewById(ViewIds.progressBar) as ProgressBar
        relInfo = findViewById<RelativeLayout>(ViewIds.relInfo)

        val back = findViewById<View>(ViewIds.btnBack)
        back.setOnClickListener(this)
        val topBar = findViewById(ViewIds.relBack) as RelativeLayout
        topBar.setOnClickListener(this)

        val gameTitle= findViewById(ViewIds.txtTitle) as TextView
        val levelTypeface= TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        gameTitle.typeface= levelTypeface

        // Show title
        var levelNumber = "Hard"
        // A topic of "-" keeps the "Hard" title. An offline topic must be the exact name of a
        // Topic constant, or valueOf throws IllegalArgumentException.
        if (!topicStr.equals("-", true)) {
            if (!online) {
                val topicEnum: TopicEnum = TopicEnum.valueOf(topicStr)
                levelNumber=topicEnum.title
            }else{
                levelNumber=getTopicTitle(topicStr)
            }
        }
        gameTitle.text=levelNumber

        listenButton.setOnClickListener { v -> imgListen_Click(v) }
        optionButton1.setOnClickListener { v -> imgPic_Click(v) }
        optionButton2.setOnClickListener { v -> imgPic_Click(v) }
        optionButton3.setOnClickListener { v -> imgPic_Click(v) }
        optionButton4.setOnClickListener { v -> imgPic_Click(v) }
        optionButton5.setOnClickListener { v -> imgPic_Click(v) }
        optionButton6.setOnClickListener { v -> imgPic_Click(v) }

        // 1) Initialize state
        roundIndex = -1
        correctCount = 0
        answered = false

        // 2) Prepare the word lists
        decoyImages = getTopicWords(this, topicStr)!!

        roundImages = getTopicWords(this, topicStr)!!

        rounds = arrayListOf()
        // Shuffled first, then passed to sortPassedLast together with the keys loaded for level
        // "7".
        Collections.shuffle(roundImages)

        // Any failure here, including a null getCourse() hitting the assertion, is swallowed and
        // leaves the plain shuffled order.
        try{
            val courseId=topicStr.trim().lowercase()
            val playedKeys = getCourse()!!.loadWords(courseId,"7")
            roundImages=sortPassedLast(playedKeys,roundImages)

        }catch (ex:Exception){}

        // With N words there are N rounds; for example 10 words give rounds 0 to 9.
        for (i in 0 until roundImages.size){

            Collections.shuffle(decoyImages)

            currentItem= roundImages[i]

            val optionBuilder=OptionBuilder()
            val maxOptions=6
            // showOptions reads option indices 0 to 5, so it relies on getOptions returning at
            // least six entries for every round.
            optionBuilder.fillOptions(maxOptions, decoyImages, currentItem)

            rounds.add(optionBuilder)

        }

        // 3) Countdown timer
        timer = Game4Timer(timeLimitMs.toLong(), progressMax.toLong())
        doNothing()


        infoText.text= "Listen & pick the right image"


        // Must run after rounds is filled and the timer exists, because it reads rounds[0] and
        // starts the timer.
        nextRound()


        val imgButton1 = findViewById<ImageView>(ViewIds.imgShaking)
        loadResizedImage(this, imgButton1, DrawableIds.shakingPicture,160, 160)

        val imgButton2 = findViewById<ImageView>(ViewIds.imgWobbling)
        loadResizedImage(this, imgButton2, DrawableIds.wobblingPicture,160, 160)

        val imgButton2Anim = YoYo.with(Techniques.Shake)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)

        // repeat(-1) loops without end: a 3 s wait, then 3 s of shaking, repeated; the wobble
        // below loops in 15 s cycles.
        imgButton2Anim
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(3000)
            .duration(3000)
            .repeat(-1)
            .playOn(findViewById<View>(ViewIds.imgShaking))

        val imageAnim = YoYo.with(Techniques.Wobble)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)

        imageAnim
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(15000)
            .repeat(-1)
            .playOn(findViewById<View>(ViewIds.imgWobbling))


        // Ads load only when getHideAds returns 0.
        if (UserPrefs.getHideAds(this)==0) {
            loadAd()//Show AdMob
        }

    }

    /**
     * Adds an adaptive banner to adContainer and starts loading it. The view hides itself when
     * loading fails, or when building it throws, including NoClassDefFoundError when the ads
     * classes are missing at runtime.
     */
    private fun loadAd() {
        var wrapperView: LinearLayout? = null
        try {
            wrapperView = findViewById(ViewIds.adContainer) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility =
                        View.GONE
                }

                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    adView!!.visibility =
                        View.VISIBLE
                }
            })

            // The view is shown and attached before its size and request are set; the listener
            // then hides it on a failed load.
            adView!!.visibility = View.VISIBLE
            wrapperView.addView(adView)
            // Create an ad request.
            val adRequest: AdRequest = AdRequest.Builder().build()

            // Get the adaptive ad size.
            val adSize = getAdaptiveBannerSize(this)
            adView!!.setAdSize(adSize)

            // Start loading the ad in the background.
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (e: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    /**
     * The guard advances only while a next round exists. For example, with 8 rounds, a call at
     * roundIndex 7 fails 7 < 7 and opens the end dialog. The banner slides out at once and the
     * guide slides back in after 500 ms, after the 400 ms slide-out.
     */
    private fun nextRound() {
        if (roundIndex < rounds.size - 1) { //Continue the game with new roundIndex
            answered = false                // reset for the new round
            showInfo(-1, visible = false, status = "")
            Handler().postDelayed({ showInfo(2, true, guideText) }, 500)
            // The increment must come before showOptions and the audio thread, which both read
            // rounds[roundIndex].
            roundIndex++
            showOptions()
            timer.start()

            // Auto-plays the new answer about one second later through delayedPrepareAudio.
            Thread { delayedPrepareAudio(this) }.start()

        } else { //End of game
            showMaxLevelDialog()
        }
    }

    private fun showMaxLevelDialog() {
        // The dialog's dialogYes view is its only wired button and leads to onMaxLevelOk.
        val dialog: Dialog = showButtonDialog(this,"You've finished the max level.",150)

        val closeButton: TextView = dialog.findViewById(ViewIds.dialogYes) as TextView
        closeButton.setOnClickListener { it -> onMaxLevelOk(dialog, it) }
    }

    /**
     * Reads roundIndex only when it runs on the UI thread, so the answer played is from whatever
     * round is current at that moment.
     */
    private fun prepareAudio(form: GameHardForm) {
        form.player = MediaPlayer()
        val currentItem: WordItem = form.rounds[form.roundIndex].answer!!
        playMediaItem(form, currentItem, null, form.player)

    }

    /**
     * Type 0 uses the correct style, 1 the warning style and 2 the guide style; any other type
     * with visible true returns without animating. With visible false, type and status are
     * ignored: the banner slides out and is then set INVISIBLE, which keeps its layout space.
     */
    private fun showInfo(type: Int, visible: Boolean, status: String) {

        val anim: YoYo.AnimationComposer
        if (visible) {
            infoText.text = status
            relInfo.visibility = View.VISIBLE
            when (type) {
                0 -> {
                    relInfo.setBackgroundResource(DrawableIds.bgInfoCorrect)
                    anim = YoYo.with(getBounceInLeft())
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(700)
                        .repeat(0)
                }
                1 -> {
                    relInfo.setBackgroundResource(DrawableIds.bgInfoWarning)
                    anim = YoYo.with(getBounceInLeft())
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(700)
                        .repeat(0)
                }
                2 -> {
                    relInfo.setBackgroundResource(DrawableIds.bgInfoGuide)
                    anim = YoYo.with(getBounceInLeft())
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(700)
                        .repeat(0)
                }
                else -> return
            }
        } else {
            anim = YoYo.with(getSlideOutLeft())
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(400)
                .repeat(0)
            anim.withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // Posts the hide to the Handler's looper instead of changing visibility inside
                    // the animator callback.
                    Handler().post(HideRelInfoRunnable(this@GameHardForm))
                }
            })
        }
        anim.playOn(relInfo)
    }

    /**
     * Resets each button for a new round by clearing the green or red feedback colour and setting
     * tag "0". It then tags "1" only on the first button whose option word equals the answer,
     * ignoring case. For example, options [dog, Cat, cat, …] with answer "cat" tag button 2 only.
     * If nothing matches, no tap can be correct.
     */
    private fun showOptions(){
        val optionBuilder = rounds[roundIndex]
        val optionsList: ArrayList<WordItem> = optionBuilder.getOptions()!!

        if(!online){
            loadImageButton(this, optionButton1, optionsList[0].imageName, 180, 180)
            loadImageButton(this, optionButton2, optionsList[1].imageName, 180, 180)
            loadImageButton(this, optionButton3, optionsList[2].imageName, 180, 180)
            loadImageButton(this, optionButton4, optionsList[3].imageName, 180, 180)
            loadImageButton(this, optionButton5, optionsList[4].imageName, 180, 180)
            loadImageButton(this, optionButton6, optionsList[5].imageName, 180, 180)
        }else{
            // Remote images are resolved against a base path that ends with the topic string.
            val basePath= "https://media.example/e4k_premium/vocab/$topicStr"
            loadImageIntoButton(this, optionButton1, optionsList[0].imageName, 180, 180, basePath)
            loadImageIntoButton(this, optionButton2, optionsList[1].imageName, 180, 180, basePath)
            loadImageIntoButton(this, optionButton3, optionsList[2].imageName, 180, 180, basePath)
            loadImageIntoButton(this, optionButton4, optionsList[3].imageName, 180, 180, basePath)
            loadImageIntoButton(this, optionButton5, optionsList[4].imageName, 180, 180, basePath)
            loadImageIntoButton(this, optionButton6, optionsList[5].imageName, 180, 180, basePath)
        }

        optionButton1.setBackgroundColor(Color.TRANSPARENT)
        optionButton2.setBackgroundColor(Color.TRANSPARENT)
        optionButton3.setBackgroundColor(Color.TRANSPARENT)
        optionButton4.setBackgroundColor(Color.TRANSPARENT)
        optionButton5.setBackgroundColor(Color.TRANSPARENT)
        optionButton6.setBackgroundColor(Color.TRANSPARENT)

        optionButton1.tag="0"
        optionButton2.tag="0"
        optionButton3.tag="0"
        optionButton4.tag="0"
        optionButton5.tag="0"
        optionButton6.tag="0"

        // tag the right one
        val allButtons = listOf(
            optionButton1, optionButton2, optionButton3,
            optionButton4, optionButton5, optionButton6
        )
        // Buttons and options pair by position, so button k shows and is judged against
        // optionsList[k].
        val target = rounds[roundIndex].answer!!.word.lowercase()
        allButtons
            .firstOrNull { btn -> optionsList[allButtons.indexOf(btn)].word.lowercase().equals(target, true) }
            ?.tag = "1"

    }

    /**
     * Declared inner so it can reach progressBar, timeUp and the activity's finishing state.
     */
    private inner class Game4Timer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

        init {
            // Runs only once, at construction; after a restart the bar is refilled by the next
            // onTick.
            progressBar.max = millisInFuture.toInt()
            progressBar.progress = millisInFuture.toInt()
        }

        override fun onTick(millisLeft: Long) {
            // Progress tracks the milliseconds left, so the bar drains from 120000 toward 0.
            progressBar.progress = millisLeft.toInt()
        }

        /**
         * Does nothing once the activity is finishing; any exception while advancing is swallowed.
         */
        override fun onFinish() {
            try {
                if (isFinishing) {
                    return
                }
                progressBar.progress = 0
                if (!timeUp) {
                    onTimeout()
                }
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * Running out of time only skips to the next round; no points are given or taken.
     */
    private fun onTimeout() {
        nextRound()
    }

    private fun doNothing() {
    }

    /**
     * Flies 5 coins from imgCoinStart to imgCoinTarget over 1000 ms. Each landing adds 1 to the
     * displayed score regardless of currentValue, so one call per coin shows +5, matching
     * UserPrefs.addPoints(this, 5).
     */
    private fun animateScoreBump() {

        val startView:ImageView=findViewById(ViewIds.imgCoinStart)
        val endView: View =findViewById<View>(ViewIds.imgCoinTarget)
        val numCoins=5
        val totalValue=100.0f    // total you want to distribute

        val animator = CoinAnimator(
            startView,
            endView,
            numCoins,
            totalValue
        )
        animator
            .setDuration(1000)
            .setListener(object : CoinAnimator.CoinAnimatorListener {
                override fun onStarted() {}

                override fun onRepeat() {}

                override fun onCoinArrived(currentValue: Int) {

                    // called each time a coin lands
                    score += 1
                    scoreText.text=score.toString()
                }

                override fun onCancelled() {}

                override fun onFinished() {}
            })
            .startFlight()



    }

    /**
     * Behaves like the back button and finishes the screen.
     */
    override fun onBackPressed() {
        exitScreen()
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == ViewIds.btnBack || id == ViewIds.relBack) {
            exitScreen()
        }
    }

    /**
     * The isInitialized guard covers an onCreate that threw before the timer was built, such as a
     * missing Topic extra. Cancelling stops ticks and onFinish from reaching views after
     * destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            if (::timer.isInitialized) {
                timer.cancel()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Replays the current round's answer audio on a fresh player; errors are swallowed.
     */
    fun imgListen_Click(v: View) {
        try {
            player = MediaPlayer()
            val currentItem: WordItem = rounds[roundIndex].answer!!
            playMediaItem(this@GameHardForm, currentItem, null, player)

        } catch (ex: Exception) {
        }
    }

    /**
     * The answered flag blocks taps after the first correct one until the next round resets it.
     * Wrong taps can repeat, each turning red and playing the wrong sound, with no penalty while
     * the countdown keeps running.
     */
    fun imgPic_Click(v: View) {
        try {
            if (answered) return
            val isCorrect=v.tag.toString().equals("1", true)
            if (isCorrect) {
                answered = true

                v.setBackgroundColor(Color.rgb(181, 255, 190))
                val konfettiView = findViewById<KonfettiView>(ViewIds.konfettiView)
                launchConfettiLong(this, konfettiView, v)

                player = MediaPlayer.create(this@GameHardForm, RawIds.correctSound)
                prepareAndStartPlayer(player)

                correctCount+=1
                UserPrefs.addPoints(this,5)
                setRemainder(AppUtils.getPageIndex() + 5)
                addAccumulatedBonus(this)

                val currentItem: WordItem = rounds[roundIndex].answer!!
                showInfo(0, true, currentItem.getSubject())
                val course = getCourse()
                if (course != null) {
                    val currentItem=rounds[roundIndex].answer!!
                    val courseId=topicStr.lowercase()
                    // Same level id used in onCreate's loadWords call, so words inserted here feed
                    // the reordering in later sessions.
                    val levelId="7"
                    course.insertWordIfAbsent(currentItem,courseId, levelId)

                }

                // Cancelled before the delayed advance so an expiry during the 1.5 s wait can't
                // call nextRound a second time and skip a round.
                timer.cancel()

                doNothing()
                animateScoreBump()

                val form=this@GameHardForm
                Thread { delayedNextRound(form) }.start()

            } else {
                v.setBackgroundColor(Color.rgb(255, 198, 192))
                player = MediaPlayer.create(this@GameHardForm, RawIds.wrongSound)
                prepareAndStartPlayer(player)
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Runs on a worker thread. The 1500 ms sleep leaves the success feedback on screen; an
     * interrupt only prints its stack trace and then continues.
     */
    private fun delayedNextRound(form:GameHardForm){
        try {
            Thread.sleep(1500)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        runOnUiThread { runNextRound(form) }
    }

    /**
     * Same pattern with a 1000 ms delay before the answer audio is prepared on the UI thread.
     */
    private fun delayedPrepareAudio(form: GameHardForm){
        try {
            Thread.sleep(1000)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        runOnUiThread { prepareAudio(form) }
    }

    /**
     * Guards against the screen having been closed during the worker thread's sleep.
     */
    private fun runNextRound(form: GameHardForm){
        if (form.isFinishing || form.isDestroyed) return
        form.nextRound()
    }

    private fun exitScreen() {
        finish()
    }

    /**
     * Finishes the activity and then dismisses the dialog.
     */
    private fun onMaxLevelOk(dialog: Dialog, v: View){
        exitScreen()
        dialog.dismiss()
    }

    /**
     * Keys and defaultValues pair by index, and the values returned by lookupTranslations are read
     * back in that same order.
     */
    private fun loadLocalization(){
        val fileName="localization/game_easy_form.txt"
        val keys=ArrayList<String>()
        keys.add("guide")
        keys.add("check")

        val defaultValues=ArrayList<String>()
        defaultValues.add("Listen & Pick the right image")
        defaultValues.add("Check")

        val loadedValues=lookupTranslations(this, fileName, language, keys, defaultValues)
        guideText =loadedValues[0] as String
        checkText=loadedValues[1] as String

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }


}
