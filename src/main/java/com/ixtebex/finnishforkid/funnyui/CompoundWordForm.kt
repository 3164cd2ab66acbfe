/*
 * Runs a compound-word quiz: the child taps the picture of the word's first part, then the picture
 * of its second part, and then the joined word and its picture are shown. onCreate binds the
 * views, loads and shuffles the word list, and shows the first quiz. showCurrentQuiz resets the
 * stage, showStage draws whichever of the three stages quiz_step points to, and checkAnswer moves
 * quiz_step forward on correct taps. quiz_index, quiz_step, is_locked and is_finished together
 * hold the progress, and every click goes through onClick.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.AdView as WordItem
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.base.CompoundWord
import app.topics.VocabUtils
import app.topics.getAdaptiveBannerSize
import app.topics.loadCompoundWords
import app.topics.playAudioAsset
import app.topics.playKonfettiShort
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import nl.dionsegijn.konfetti.KonfettiView

class CompoundWordForm : AppCompatActivity(), View.OnClickListener {

    /**
     * A new MediaPlayer is assigned here each time a word is spoken, both in checkAnswer and when
     * the compound picture is tapped.
     */
    private lateinit var player : MediaPlayer
    /**
     * Null until loadQuizzes runs in onCreate; every later access uses !!, so all handlers depend
     * on onCreate having loaded it.
     */
    private var quiz_list : ArrayList<CompoundWord>? = null

    private var quiz_index = 0
    /**
     * Set once the second part is picked, so taps on the part pictures are ignored until
     * showCurrentQuiz clears it for the next word.
     */
    private var is_locked = false
    /**
     * Set by showCompletion; it makes the Next button close the form instead of advancing.
     */
    private var is_finished = false
    /**
     * Stage of the current word: 0 waits for the first part, 1 waits for the second, and 2 shows
     * the joined word; showStage has no branch for other values.
     */
    private var quiz_step = 0
    /**
     * Captured before the parts are shuffled, so these keep word order whatever pictures the parts
     * end up on.
     */
    private lateinit var part1_text : String
    private lateinit var part2_text : String

    private lateinit var lbl_compound_word : TextView
    private lateinit var lbl_compound_word_final : TextView

    private lateinit var btn_part1 : ImageButton
    private lateinit var btn_part2 : ImageButton
    private lateinit var btn_part3 : ImageButton
    private lateinit var btn_part4 : ImageButton
    private lateinit var btn_compound : ImageButton
    private lateinit var btn_next : Button

    private lateinit var layout_compound : RelativeLayout

    private fun exitForm() {
        finish()
    }

    private fun loadQuizzes() {
        quiz_list = loadCompoundWords(this)
        // Shuffled in place, so the word order differs each time the form opens, and the index
        // restarts at 0.
        quiz_list!!.shuffle()
        quiz_index = 0
    }

    private var bannerAd: WordItem? = null

    private fun setupAd() {
        // The banner is made visible before it loads, and the listener hides it again if loading
        // fails. NoClassDefFoundError is caught on its own because it is an Error, not an
        // Exception, and the general catch would miss it.
        try {
            val bannerContainer = findViewById<LinearLayout>(ViewIds.adContainer)
            bannerAd = WordItem(this)
            
            val adUnitId = "YOUR_AD_UNIT_ID"

            
            bannerAd!!.adUnitId = adUnitId
            bannerAd!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    bannerAd!!.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    bannerAd!!.visibility = View.GONE
                }
            }
            bannerAd!!.visibility = View.VISIBLE
            bannerContainer.addView(bannerAd)
            
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd, since the ad view needs a size before it can load.
            bannerAd!!.setAdSize(getAdaptiveBannerSize(this))
            bannerAd!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            // Ads SDK classes are missing at runtime
            bannerAd?.visibility = View.GONE
        } catch (e: Exception) {
            // Error initializing ad
            bannerAd?.visibility = View.GONE
        }    }

    private fun nextQuiz(){
        // Advances only while a later word remains. For example, with 5 words, presses at indexes
        // 0 to 3 advance, and a press at index 4 shows the completion screen instead.
        if(quiz_index < quiz_list!!.size - 1) {
            quiz_index++
            showCurrentQuiz()
        }
        else{
            showCompletion()
        }
    }

    /**
     * Reuses the word label for the message and hides the compound layout and all four part
     * pictures; is_finished makes the next press of Next close the form.
     */
    private fun showCompletion() {
        lbl_compound_word.visibility = View.VISIBLE
        layout_compound.visibility = View.INVISIBLE

        is_finished = true

        lbl_compound_word.setText("GOOD JOB!\n" + "You've completed all quizzes.")
        btn_next.setText("BACK")

        btn_part1.visibility= View.INVISIBLE
        btn_part2.visibility= View.INVISIBLE
        btn_part3.visibility= View.INVISIBLE
        btn_part4.visibility= View.INVISIBLE

    }

    private fun showCurrentQuiz() {

        // Clears highlights left by taps on the previous word.
        btn_part1.setBackgroundColor(Color.TRANSPARENT)
        btn_part2.setBackgroundColor(Color.TRANSPARENT)
        btn_part3.setBackgroundColor(Color.TRANSPARENT)
        btn_part4.setBackgroundColor(Color.TRANSPARENT)

        is_locked = false
        // Next stays hidden until checkAnswer accepts the second part.
        btn_next.visibility = View.INVISIBLE

        quiz_step = 0

        val quizi = quiz_list!![quiz_index]

        // The texts are read before the shuffle. The shuffle changes the loaded list's parts in
        // place, so each showing places the pictures in a new order while part1_text and
        // part2_text keep word order. Each word needs at least four parts.
        part1_text = quizi.parts[0].text
        part2_text = quizi.parts[1].text

        quizi.parts.shuffle()

        VocabUtils.loadVocabImage(this, btn_part1, quizi.parts[0].image, 150, 150)
        VocabUtils.loadVocabImage(this, btn_part2, quizi.parts[1].image, 150, 150)
        VocabUtils.loadVocabImage(this, btn_part3, quizi.parts[2].image, 150, 150)
        VocabUtils.loadVocabImage(this, btn_part4, quizi.parts[3].image, 150, 150)

        // Each button's tag carries the text of the part it shows, and checkAnswer compares this
        // tag rather than the image.
        btn_part1.tag = quizi.parts[0].text
        btn_part2.tag = quizi.parts[1].text
        btn_part3.tag = quizi.parts[2].text
        btn_part4.tag = quizi.parts[3].text

        showStage()

    }

    private fun updateScore() {
        val lbl_score = findViewById<TextView>(ViewIds.txtScore)
        lbl_score.setText(UserPrefs.getScore(this).toString())
    }

    private fun showStage() {
        // Stages 0 and 1 show the sought part's text in the label, and stage 2 hides the label and
        // shows the compound layout. For example, parts "sauna" and "talo" show "sauna", then
        // "talo", then "saunatalo".
        when(quiz_step){
            0->{
                lbl_compound_word.visibility = View.VISIBLE
                layout_compound.visibility = View.INVISIBLE
                lbl_compound_word.text = part1_text
            }
            1->{
                lbl_compound_word.visibility = View.VISIBLE
                layout_compound.visibility = View.INVISIBLE
                lbl_compound_word.text = part2_text

                YoYo.with(Techniques.RollIn)
                    .pivot(Float.MAX_VALUE.toFloat(), Float.MAX_VALUE.toFloat())
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(2000).repeat(0).playOn(lbl_compound_word)
            }
            2->{
                lbl_compound_word.visibility = View.INVISIBLE
                layout_compound.visibility = View.VISIBLE
                lbl_compound_word_final.text = part1_text + part2_text
                VocabUtils.loadVocabImage(this,btn_compound,quiz_list!![quiz_index].image,160,160)
                YoYo.with(Techniques.BounceInDown).
                pivot(Float.MAX_VALUE.toFloat(), Float.MAX_VALUE.toFloat()).
                interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(1000)
                    .repeat(0).playOn(btn_compound)

                // Play party effect for compound word completion
                playKonfettiShort(findViewById<KonfettiView>(ViewIds.konfettiView))
            }
        }
    }

    private fun checkAnswer(btn : ImageButton){
        // Locked once the second part is right, so neither stage 2 nor the wait for Next accepts
        // taps.
        if(is_locked)
            return
        val tag = btn.tag.toString()
        // The expected text for the stage; it stays empty for any other stage.
        var part_over = ""
        if(quiz_step == 0)
            part_over = part1_text
        else if(quiz_step == 1)
            part_over = part2_text
        // At stage 1, a tap on the already found first part is ignored rather than marked wrong.
        if(quiz_step == 1 && tag == part1_text)
            return;

        // The match ignores case.
        if(tag.equals(part_over, true)){

            // Only finishing the second part scores: it adds one point, refreshes the score label
            // and speaks the whole word.
            if(quiz_step == 1){
                is_locked = true
                btn_next.visibility = View.VISIBLE
                UserPrefs.addPoints(this, 1)
                updateScore();
                player = MediaPlayer()
                val word = quiz_list!![quiz_index].word
                playAudioAsset(this, word, player)


            }
            btn.setBackgroundColor(Color.parseColor("#99F7A9"))

            // The stage is incremented before showStage, so 0 moves to 1 and 1 moves to 2.
            quiz_step++

            showStage()
        }
        else{
            // A wrong pick keeps the stage, so the child can try another picture; the mark stays
            // until the next word resets the backgrounds.
            btn.setBackgroundColor(Color.parseColor("#F79178"))
        }


    }

    override fun onBackPressed() {
        exitForm()
    }

    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.btnBack -> exitForm()
            ViewIds.layoutBack -> exitForm()

            ViewIds.imgPic1, ViewIds.imgPic2, ViewIds.imgPic3, ViewIds.imgPic4 ->{
                checkAnswer(v as ImageButton)
            }

            ViewIds.btnNext ->{
                // After completion, Next closes the form instead of advancing.
                if(is_finished)
                    this.finish()
                else
                    nextQuiz()
            }
            ViewIds.imgCompound ->{
                // Replays the word's audio; the compound picture is only visible at stage 2.
                player = MediaPlayer()
                val word = quiz_list!![quiz_index].word
                playAudioAsset(this, word, player)
            }

        }
    }

    /**
     * Views must be bound before loadQuizzes and showCurrentQuiz, because showCurrentQuiz writes
     * to the lateinit buttons and labels.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.compoundWordForm)
        var lbl_title =  findViewById<TextView>(ViewIds.txtTitle)
        lbl_title.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@CompoundWordForm)

        var btn_back = findViewById<ImageButton>(ViewIds.btnBack)
        btn_back.setOnClickListener(this)

        var layout_back = findViewById<RelativeLayout>(ViewIds.layoutBack)
        layout_back.setOnClickListener(this)

        lbl_compound_word = findViewById(ViewIds.txtCompoundWord)
        lbl_compound_word.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@CompoundWordForm)

        lbl_compound_word_final = findViewById(ViewIds.txtCompoundWordFinal)
        lbl_compound_word_final.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@CompoundWordForm)

        btn_part1 = findViewById(ViewIds.imgPic1)
        btn_part2 = findViewById(ViewIds.imgPic2)
        btn_part3 = findViewById(ViewIds.imgPic3)
        btn_part4 = findViewById(ViewIds.imgPic4)
        btn_compound = findViewById(ViewIds.imgCompound)
        btn_compound.setOnClickListener(this)
        btn_next = findViewById(ViewIds.btnNext)

        btn_part1.setOnClickListener(this)
        btn_part2.setOnClickListener(this)
        btn_part3.setOnClickListener(this)
        btn_part4.setOnClickListener(this)

        btn_next.setOnClickListener(this)

        layout_compound = findViewById(ViewIds.relCompound)

        updateScore()

        loadQuizzes()
        showCurrentQuiz()

        // Ads are created only when the stored hide-ads value is 0; otherwise bannerAd stays null,
        // and the lifecycle calls below do nothing through ?.
        if (UserPrefs.getHideAds(this) == 0) {
            setupAd()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the banner if setupAd created one.
        bannerAd?.destroy()
    }

    override fun onPause() {
        super.onPause()
        bannerAd?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Any exception from resume is swallowed here, so a banner failure does not propagate out
        // of onResume.
        try {
            bannerAd?.resume()
        } catch (e: Exception) {
            // Ad resume failed
        }
    }

}
