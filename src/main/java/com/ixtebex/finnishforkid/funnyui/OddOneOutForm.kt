/*
 * Runs an "odd one out" vocabulary game. Each question shows four words from the chosen topic and
 * one word from AppUtils.pickRandomWord, and the learner taps the word that does not belong.
 * onCreate reads the topic, wires the five choice buttons and Next to onClick, loads the topic's
 * words into questions, then calls showQuestion. A tap on a choice goes to answer_click, which
 * plays a sound, colours the button, awards points when the answer is right, locks all choices and
 * shows Next. Next calls showQuestion again to reset the buttons and fill them. A banner ad is
 * loaded only when the hide-ads preference is 0, and its pause, resume and destroy follow the
 * activity's lifecycle.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import com.ixtebex.finnishforkid.R.raw as RawIds
import app.topics.Topic
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.WordItem
import app.topics.AppUtils
import app.topics.getAdaptiveBannerSize
import app.topics.prepareAndStartPlayer

class OddOneOutForm : BaseActivity(), View.OnClickListener {
    /**
     * Set only by loadBannerAd, so it stays null when ads are hidden, and the lifecycle overrides
     * skip it.
     */
    private var adView: AdView? = null
    private lateinit var topicStr: String
    private lateinit var topicView: TextView
    private lateinit var scoreView: TextView
    private lateinit var firstChoice: Button
    private lateinit var secondChoice: Button
    private lateinit var thirdChoice: Button
    private lateinit var fourthChoice: Button
    private lateinit var fifthChoice: Button
    private lateinit var nextButton: Button
    /**
     * The topic's word pool. showQuestion shuffles it in place each round and takes the first four
     * entries.
     */
    private lateinit var questions: ArrayList<WordItem>
    /**
     * Counts correct answers in this activity instance. The score shown on screen comes from
     * UserPrefs instead.
     */
    private var correctCount: Int = 0
    /**
     * Replaced by a new player on every answer tap, so it only ever refers to the last sound
     * played.
     */
    private lateinit var player : MediaPlayer
    // the word that does not belong to the topic
    private var currentQuestion: WordItem? = null

    /**
     * An answer counts as correct when the tapped button's text equals the odd word's meaning with
     * case ignored. For example, "Cat" matches a meaning of "cat". Any exception here is
     * swallowed, and the choices then stay enabled.
     */
    fun answer_click(v: View) {
        try {
            val b: Button = v as Button
            val s = b.text.toString()
            // currentQuestion must already be set by showQuestion. If it is null, the !! throws
            // and the catch below ends the tap with no effect.
            val correct = s.equals(currentQuestion!!.meaning, ignoreCase = true)
            if (correct) {
                player = MediaPlayer.create(this, RawIds.soundCorrect);
                prepareAndStartPlayer(player)
                v.setBackgroundResource(DrawableIds.choiceCorrect);
                correctCount++
                UserPrefs.addPoints(this,3);
                AppUtils.setRemainder(AppUtils.getPageIndex() +3);
                topics.AppUtils.addAccumulatedBonus(this);
                } else {
                player= MediaPlayer.create(this,RawIds.soundWrong);
                prepareAndStartPlayer(player)
                v.setBackgroundResource(DrawableIds.choiceWrong)
            }
            // The score is refreshed on both paths. A wrong answer changes nothing in storage, so
            // the number stays the same.
            updateScore()
            // Locking every choice stops a second tap from scoring the same question again. Only
            // Next, made visible below, moves the game on.
            disableChoices()
            nextButton.visibility = View.VISIBLE
        } catch (ex: Exception) {
        }
    }

    private fun disableChoices() {
        firstChoice.isEnabled = false
        secondChoice.isEnabled = false
        thirdChoice.isEnabled = false
        fourthChoice.isEnabled = false
        fifthChoice.isEnabled = false
    }

    private fun enableChoices() {
        firstChoice.isEnabled = true
        secondChoice.isEnabled = true
        thirdChoice.isEnabled = true
        fourthChoice.isEnabled = true
        fifthChoice.isEnabled = true
    }

    private fun exitForm() {
        this.finish()
    }

    /**
     * Builds the AdView in code and adds it to the adContainer layout. The size is set before
     * loadAd is called. The listener hides the view if loading fails and shows it once an ad
     * arrives.
     */
    private fun loadBannerAd() {
        try {
            val linearLayout = findViewById<LinearLayout>(ViewIds.adContainer)
            adView = AdView(this)
            adView!!.setAdUnitId("YOUR_AD_UNIT_ID")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                       adView!!.visibility = View.VISIBLE
                }
            })
            adView!!.setVisibility(View.VISIBLE)
            linearLayout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(getAdaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (Ex: NoClassDefFoundError) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        } catch (ex: Exception) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Resets the five buttons and hides Next first. It then builds five words and writes their
     * meanings to the buttons in order.
     */
    private fun showQuestion() {
        val words = ArrayList<WordItem>()
        try {
            // Shuffling the whole pool means the four topic words are a fresh random pick each
            // round. questions must hold at least four entries, or the indexing below throws into
            // the empty catch.
            questions.shuffle()

            enableChoices()
            resetChoiceBackgrounds()
            nextButton.visibility = View.INVISIBLE

            // four words from the topic plus one odd word
            val rightSet = ArrayList<WordItem>()

            // These are copies, so nothing done to the shown words can reach the entries stored in
            // questions.
            rightSet.add(questions[0].copy())
            rightSet.add(questions[1].copy())
            rightSet.add(questions[2].copy())
            rightSet.add(questions[3].copy())

            words.addAll(rightSet)

            // The four topic words are passed in so the helper can pick the odd word against them.
            currentQuestion = AppUtils.pickRandomWord(this, topicStr, words)

            words.add(currentQuestion!!)

            // The odd word is added last, so this shuffle is what moves it off the fifth button.
            // After it, the odd word can sit on any of the five buttons.
            words.shuffle()

            firstChoice.text = words[0].meaning
            secondChoice.text = words[1].meaning
            thirdChoice.text = words[2].meaning
            fourthChoice.text = words[3].meaning
            fifthChoice.text = words[4].meaning


        } catch (ex: Exception) {
        }
    }
    private fun resetChoiceBackgrounds() {
        firstChoice.setBackgroundResource(DrawableIds.choiceNormal)
        secondChoice.setBackgroundResource(DrawableIds.choiceNormal)
        thirdChoice.setBackgroundResource(DrawableIds.choiceNormal)
        fourthChoice.setBackgroundResource(DrawableIds.choiceNormal)
        fifthChoice.setBackgroundResource(DrawableIds.choiceNormal)

    }

    /**
     * Shows the stored total from UserPrefs.getScore, not correctCount.
     */
    private fun updateScore() {
        val score = UserPrefs.getScore(this)
        scoreView.text = score.toString()
    }

    fun next_click(v: View) {
        showQuestion()
    }

    override fun onBackPressed() {
        exitForm()
    }

    /**
     * A single handler for every button, routed by view id. btnHome and btnClose both just finish
     * the activity.
     */
    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.btnNext -> next_click(v)
            ViewIds.btnChoice1, ViewIds.btnChoice2, ViewIds.btnChoice3, ViewIds.btnChoice4, ViewIds.btnChoice5 -> answer_click(v)
            ViewIds.btnHome, ViewIds.btnClose -> exitForm()
        }
    }


    /**
     * Expects intent extras with a non-null "Topic" string. Without them the !! throws before the
     * layout is fully bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.oddOneOutForm)
        val b = this.intent.extras!!
        topicStr = b.getString("Topic")!!
        scoreView = findViewById(ViewIds.txtScore)
        scoreView.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        topicView = findViewById(ViewIds.txtTopic)
        topicView.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        firstChoice = findViewById(ViewIds.btnChoice1)
        firstChoice.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        secondChoice = findViewById(ViewIds.btnChoice2)
        secondChoice.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        thirdChoice = findViewById(ViewIds.btnChoice3)
        thirdChoice.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        fourthChoice = findViewById(ViewIds.btnChoice4)
        fourthChoice.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        fifthChoice = findViewById(ViewIds.btnChoice5)
        fifthChoice.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        nextButton = findViewById(ViewIds.btnNext)
        nextButton.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        //Handling click event of every Button
        firstChoice.setOnClickListener(this)
        secondChoice.setOnClickListener(this)
        thirdChoice.setOnClickListener(this)
        fourthChoice.setOnClickListener(this)
        fifthChoice.setOnClickListener(this)

        nextButton.setOnClickListener(this)
        val btnClose = this.findViewById<View>(ViewIds.btnClose)
        btnClose.setOnClickListener(this)
        val btnHome = this.findViewById<View>(ViewIds.btnHome) as RelativeLayout
        btnHome.setOnClickListener(this)

        val tv = findViewById<TextView>(ViewIds.txtTitle)
        tv.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        // A topic of "-" gets the fixed title "Odd one out". Featured topics take their title from
        // getTopicTitle. All other topics are localized to the user's language through
        // Topic.valueOf.
        tv.text = if (!topicStr.equals("-",ignoreCase = true)) {
            if (!VocabUtils.isFeaturedTopic(topicStr)) {
                VocabUtils.localizedTopic(Topic.valueOf(topicStr), UserPrefs.getLanguage(this))
            } else {
                topics.AppUtils.getTopicTitle(topicStr)
            }
        } else {
            "Odd one out"
        }
        // questions is loaded before showQuestion, because showQuestion reads this lateinit field.
        questions = AppUtils.getTopicWords(this, topicStr)!!
        updateScore()
        showQuestion()
        // When the hide-ads value is anything other than 0, no AdView is created and adView stays
        // null.
        if(UserPrefs.getHideAds(this) == 0) {
            loadBannerAd()
        }

    }

    /**
     * The ad is destroyed before super.onDestroy. This step is skipped when no banner was created.
     */
    override fun onDestroy() {
        if (adView != null) {
            adView!!.destroy()
        }
        super.onDestroy()
    }

    override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        super.onPause()
    }

    /**
     * Unlike onPause, this calls super first and then resumes the ad.
     */
    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
    }

}
