/*
 * Shows a lesson-complete screen with a point reward that the child claims with one button.
 * onCreate reads the course type, title and level from the intent extras, sets the reward to 60,
 * 100 or 180 points, fills the labels with localized texts and shows the current score. The first
 * press of the complete button credits the points and runs a coin animation that counts the score
 * label upward. The form closes 200 ms after the animation finishes.
 */
package com.ixtebex.finnishforkid.funnyui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.BaseActivity
import app.topics.AppRater
import app.topics.AppUtils
import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.VocabUtils
import app.topics.lookupTranslations
import com.ixtebex.finnishforkid.R.id as ViewIds
import kotlin.math.min

class CongratCompletionForm : BaseActivity(), View.OnClickListener {

    /**
     * Reward size, set in onCreate from the course type and level before any claim can happen.
     */
    private var points = 0
    /**
     * Only the first press of the complete button pays out; later presses see this flag and do
     * nothing.
     */
    private var claimed = false
    private var level = 0
    private var courseType = 0
    private var courseTitle = ""

    private var language = "en"
    private var infoText = ""
    private var titleText = ""
    private var buttonText = ""

    private lateinit var lblScore : TextView
    /**
     * Score before the reward; it is shown, then counted up by one for each arriving coin.
     */
    private var score = 0

    /**
     * This is loaded on first use, since the activity has no context before onCreate, and nothing
     * in the shown code reads it.
     */
    private val Typeface by lazy { TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@CongratCompletionForm) }

    private fun playRewardAnimation(){
        val imageCoin = findViewById<ImageView>(ViewIds.imgCoin)
        val drawerView = findViewById<View>(ViewIds.coinTarget)

        // Points are credited before the animation starts, so finalScore, read below, already
        // includes them.
        UserPrefs.addPoints(this@CongratCompletionForm, points)
        AppUtils.setRemainder(AppUtils.getPageIndex() + points)
        topics.AppUtils.addAccumulatedBonus(this@CongratCompletionForm)

        // Number of coins that have arrived so far.
        var count = 0

        val finalScore = UserPrefs.getScore(this)
        val animator = CoinAnimator(
            imageCoin!!, drawerView!!, points, 150f)
            .setDuration(1000)
            .setListener(object : CoinAnimator.CoinAnimatorListener {

                private fun closeForm(ctx : CongratCompletionForm) {
                    try {
                        ctx.finish()
                    } catch (exc: Exception) {

                    }
                }

                override fun onRepeat() {
                }

                override fun onFinished() {
                    // Finishes the form on the main thread 200 ms after the animation ends;
                    // closeForm swallows any exception from finish.
                    val h = Handler(Looper.getMainLooper())
                    h.postDelayed({
                        closeForm(this@CongratCompletionForm)
                    }, 200)
                }

                override fun onCancelled() {

                }

                // Example: with score 500 and 60 points, each arrival adds one, so after 20 coins
                // the label shows 520. It is then replaced with finalScore 560 because count has
                // reached min(60, 20) = 20.
                override fun onCoinArrived(index: Int) {
                    score++
                    count++

                    lblScore.text = score.toString()
                    if(count >= min(points, 20)){
                        lblScore.text = finalScore.toString()
                    }
                }

                override fun onStarted() {

                }
            })

        animator.startFlight()
    }

    private fun loadLocalizedTexts() {

        // The three keys map by position to the title, info and button texts, and the second list
        // gives English fallbacks. language must already be set, as onCreate does.
        val list = lookupTranslations(this@CongratCompletionForm, "localization/abc_scenes_form.txt", language, arrayListOf("congrat", "complete_info", "complete"), arrayListOf("Congratulations", "You have completed the lesson", "Complete"))
        titleText = list[0]
        infoText = list[1]
        buttonText = list[2]
    }

    private fun exitForm()
    {
                finish()

    }

    override fun onBackPressed() {
        exitForm()
    }

    override fun onClick(v: View) {
        when(v.id){
            ViewIds.btnBack-> exitForm()
            ViewIds.layoutBack-> exitForm()
            ViewIds.btnComplete ->{
                if(claimed == false) {
                    claimed = true
                    playRewardAnimation()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.congratCompletionForm)

        language = UserPrefs.getLanguage(this)

        loadLocalizedTexts()

        // Each extra is read with !!, so starting this form without extras or without course_title
        // throws. course_type 0 gives 60 points; otherwise level 1 gives 100 and any other level
        // gives 180.
        courseType = intent.getExtras()!!.getInt("course_type")
        if(courseType == 0){
            points = 60
            courseTitle = intent.getExtras()!!.getString("course_title")!!

            val lblPointAward = findViewById<TextView>(ViewIds.txtPointAward)
            lblPointAward.text = "+" + points.toString()
        }
        else{
            level = intent.getExtras()!!.getInt("level")
            points = if(level == 1) 100 else 180
            val lblPointAward = findViewById<TextView>(ViewIds.txtPointAward)
            lblPointAward.text = "+" + points.toString()

            courseTitle = intent.getExtras()!!.getString("course_title")!!
        }


        var lblTitle = findViewById<TextView>(ViewIds.txtTitle)
        lblTitle.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        val btnBack =  findViewById<ImageButton>(ViewIds.btnBack)
        btnBack.setOnClickListener(this)

        val layoutBack =  findViewById<RelativeLayout>(ViewIds.layoutBack)
        layoutBack.setOnClickListener(this)

        val lblCongrat =  findViewById<TextView>(ViewIds.txtCongratInfo)
        lblCongrat.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        val lblPointAward = findViewById<TextView>(ViewIds.txtPointAward)
        lblPointAward.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        val lblTopicComplete = findViewById<TextView>(ViewIds.txtCourseTitle)
        lblTopicComplete.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        val lblLessonComplete = findViewById<TextView>(ViewIds.txtCongratTitle)
        lblLessonComplete.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        val btnStart =  findViewById<Button>(ViewIds.btnComplete)
        btnStart.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        btnStart.setOnClickListener(this)
        btnStart.text = VocabUtils.getContinueLabel(language)

        findViewById<TextView>(ViewIds.txtCongratInfo).text = infoText

        lblLessonComplete.text = titleText
        lblTitle.text = buttonText
        lblTopicComplete.text = courseTitle

        lblScore = findViewById<TextView>(ViewIds.txtScore)
        // Read before any claim; playRewardAnimation counts up from this value.
        score = UserPrefs.getScore(this@CongratCompletionForm)

        lblScore.text = score.toString()

        AppRater.requestReview(this)

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

}
