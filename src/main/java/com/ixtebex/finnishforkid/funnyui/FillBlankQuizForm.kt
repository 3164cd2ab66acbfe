package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.base.CountryQuiz
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.AppUtils
import app.topics.getAdaptiveBannerSize
import app.topics.playKonfettiShort
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import nl.dionsegijn.konfetti.KonfettiView

class FillBlankQuizForm : AppCompatActivity(), View.OnClickListener {
    private lateinit var questionText: TextView
    private lateinit var answerButton1: Button
    private lateinit var answerButton2: Button
    private lateinit var answerButton3: Button
    private lateinit var answerButton4: Button
    private lateinit var nextButton: Button
    private var adView: AdView? = null
    private var questions: ArrayList<CountryQuiz>? = null
    private var currentIndex = 0
    private var answered = false
    private var quizFinished = false

    //loads the quizzes and the saved position, only library 4 is handled
    private fun loadQuestions() {
        // Throws if the activity is started without extras; any library other than 4 leaves
        // questions null, and the later questions!! in showQuestion then throws.
        val library = this.intent.extras!!.getInt("library_id")
        if (library == 4) {
            questions = AppUtils.loadCountryQuizzes(this)
            // The saved index is used as is, so a value past the end of the list shows the
            // finished state at once.
            currentIndex = UserPrefs.getCountryQuiz(this)
        }
    }

    //sets up the banner ad
    private fun setupAd() {
        // Any failure while building the ad, including a missing class, just hides the banner so
        // the quiz keeps working without it.
        try {
            val layout = findViewById<View>(ViewIds.adContainer) as LinearLayout
            adView = AdView(this)
            // Uses a placeholder unit id of all zeros.
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            adView!!.visibility = View.VISIBLE
            layout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.setAdSize(getAdaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) adView!!.visibility = View.GONE
        } catch (e: Exception) {
            if (adView != null) adView!!.visibility = View.GONE
        }
    }

    //moves onto the next question in the quiz
    private fun goToNextQuestion() {
        // Stepping forward only while below size - 1; Next on the last question finishes.
        if (currentIndex < questions!!.size - 1) { //check if we are at the end of the quizzes
            currentIndex = currentIndex + 1
            // The new index is saved before display, so reopening the quiz resumes at this
            // question rather than the one just answered.
            UserPrefs.setCountryQuiz(this, currentIndex) //save the current question so users dont have to start from 0
            showQuestion()
        } else {
            showFinishedState()
        }
    }

    //all questions have been finished, no more left
    private fun showFinishedState() {
        // From here the next button only finishes the activity instead of advancing.
        quizFinished = true //we are done baby woo hoo
        questionText.text = "GOOD JOB!\nYou've completed all quizzes." //the question text becomes a good job message
        nextButton.text = "BACK" //the next button becomes back so people can go out of the quiz
        answerButton1.visibility = View.INVISIBLE //no more answering is allowed
        answerButton2.visibility = View.INVISIBLE
        answerButton3.visibility = View.INVISIBLE
        answerButton4.visibility = View.INVISIBLE //all 4 answer buttons are hidden now bc no more answering
    }

    //displays each question
    private fun showQuestion() {
        // An index past the last entry, or an empty list, goes straight to the finished state.
        if (currentIndex >= questions!!.size) { //means the quiz is finished
            showFinishedState()
            return
        }
        answered = false //the new question has not been answered correctly yet
        nextButton.visibility = View.INVISIBLE //next button is hidden so the user cant go to the next question
        val quiz = questions!![currentIndex] //gets the current question
        questionText.text = quiz.question //display the question
        answerButton1.setBackgroundColor(Color.parseColor("#076C7A")) //sets the answer buttons back to the original color
        answerButton2.setBackgroundColor(Color.parseColor("#076C7A"))
        answerButton3.setBackgroundColor(Color.parseColor("#076C7A"))
        answerButton4.setBackgroundColor(Color.parseColor("#076C7A"))
        answerButton1.setTextColor(Color.parseColor("#5BF1ED")) //sets the answer buttons back to the original color
        answerButton2.setTextColor(Color.parseColor("#5BF1ED"))
        answerButton3.setTextColor(Color.parseColor("#5BF1ED"))
        answerButton4.setTextColor(Color.parseColor("#5BF1ED"))
        // Each question must carry at least four answers or this indexing throws.
        answerButton1.text = quiz.answers[0] //display answer choices
        answerButton2.text = quiz.answers[1]
        answerButton3.text = quiz.answers[2]
        answerButton4.text = quiz.answers[3]
    }

    //checks if the user answered correctly
    private fun checkAnswer(button: Button) {
        // Only a correct answer sets answered, so wrong buttons stay red and can be tapped again
        // until the right one is found.
        if (answered) return //already answered correctly, further taps are ignored
        val userAnswer = button.text.toString() //get the text of what the user selected
        val quiz = questions!![currentIndex] //get the current question
        // Compared ignoring case against the button text, so the stored correct answer must match
        // one of the four choices apart from case.
        if (userAnswer.equals(quiz.correctAnswer, true)) { //user selected the right answer
            answered = true //tells the program that the user has answered this question correctly
            UserPrefs.addPoints(this, 1) //add a point
            button.setBackgroundColor(Color.parseColor("#25A72E")) //set the button color to green to indicate its correct
            button.setTextColor(Color.WHITE) //set the button text to white to indicate its correct
            // Replaces every "..." in the shown text, not just the first, so a question holding
            // two blanks gets both filled with the answer.
            questionText.text = questionText.text.toString().replace("...", userAnswer) //fill the blank with the answer
            val viewKonfetti = findViewById<KonfettiView>(ViewIds.konfettiView)
            playKonfettiShort(viewKonfetti)

            // Next button appears after a 2 seconds delay
            val handler = Handler()
            // Reset or a later question within the 2 seconds does not cancel this, so the next
            // button can appear over an unanswered question.
            handler.postDelayed({
                nextButton.visibility = View.VISIBLE
                YoYo.with(Techniques.BounceInUp)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .duration(1000)
                    .playOn(findViewById(ViewIds.btnNext))
            }, 2000)
        } else { //user selected the wrong answer
            button.setBackgroundColor(Color.parseColor("#E0433D")) //set the button color to red to indicate its wrong
            button.setTextColor(Color.WHITE) //sets the text to white to again indicate its wrong
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.fillBlankQuiz)

        // title of quiz
        val titleTextView = findViewById<TextView>(ViewIds.txtTitle)
        titleTextView.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        titleTextView.text = this.intent.extras!!.getString("title")

        //back button
        val backButton = findViewById<ImageButton>(ViewIds.btnBack)
        backButton.setOnClickListener(this)

        //back button invisible
        val backButtonInvisible = findViewById<RelativeLayout>(ViewIds.backArea)
        backButtonInvisible.setOnClickListener(this)

        questionText = findViewById(ViewIds.txtQuestion)
        answerButton1 = findViewById(ViewIds.btnAnswer1)
        answerButton2 = findViewById(ViewIds.btnAnswer2)
        answerButton3 = findViewById(ViewIds.btnAnswer3)
        answerButton4 = findViewById(ViewIds.btnAnswer4)
        nextButton = findViewById(ViewIds.btnNext)

        //sets the fonts
        questionText.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)
        answerButton1.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)
        answerButton2.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)
        answerButton3.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)
        answerButton4.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)
        nextButton.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        val resetButton = findViewById<Button>(ViewIds.btnReset)
        resetButton.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)

        answerButton1.setOnClickListener(this)
        answerButton2.setOnClickListener(this)
        answerButton3.setOnClickListener(this)
        answerButton4.setOnClickListener(this)
        nextButton.setOnClickListener(this)
        findViewById<Button>(ViewIds.btnReset).setOnClickListener(this)

        loadQuestions()
        showQuestion()

        // Ads are set up only when the saved flag is 0; otherwise adView stays null and the
        // lifecycle calls below skip it.
        if (UserPrefs.getHideAds(this) == 0) setupAd()
    }

    // resumes the banner ad
    override fun onResume() {
        super.onResume()
        try {
            // Errors from resuming the ad are swallowed; pause and destroy have no such guard.
            if (adView != null) adView!!.resume()
        } catch (ex: java.lang.Exception) {
        }
    }

    //pauses the banner ad
    override fun onPause() {
        super.onPause()
        if (adView != null) adView!!.pause()
    }

    //stops the banner ad
    override fun onDestroy() {
        super.onDestroy()
        if (adView != null) adView!!.destroy()
    }

    //exits the quiz
    private fun exitQuiz() {
        this.finish()
    }

    override fun onBackPressed() {
        exitQuiz()
    }

    override fun onClick(view: View) {
        when (view.id) {
            ViewIds.btnBack, ViewIds.backArea -> exitQuiz()
            ViewIds.btnAnswer1, ViewIds.btnAnswer2, ViewIds.btnAnswer3, ViewIds.btnAnswer4 -> checkAnswer(view as Button)
            // Once finished, the same button that advanced now closes the activity.
            ViewIds.btnNext -> if (!quizFinished) goToNextQuestion() else this.finish() // Finish the quiz if completed
            ViewIds.btnReset -> {
                val bAlert = AlertDialog.Builder(this)
                bAlert.setTitle("Quiz") //dialog title
                bAlert.setMessage("Do you want to reset the game?") //message
                val listener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            //player selected yes to reset the quiz
                            currentIndex = 0
                            UserPrefs.setCountryQuiz(this, currentIndex) //reset the quiz
                            // From the finished state the answers come back and Next advances again.
                            quizFinished = false
                            nextButton.text = "NEXT"
                            for (b in listOf(answerButton1, answerButton2, answerButton3, answerButton4)) b.visibility = View.VISIBLE
                            showQuestion()
                        }
                    }
                }
                bAlert.setPositiveButton("YES", listener)
                bAlert.setNegativeButton("NO", listener)
                bAlert.create().show()
            }
        }
    }
}
