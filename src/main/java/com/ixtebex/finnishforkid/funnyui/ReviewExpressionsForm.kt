/*
 * Pages through a course's expressions one at a time, showing each one's picture, main text and
 * secondary text and playing its sound. onCreate reads the course id and title from the launching
 * intent, loads the list, then sets currentIndex to -1 and calls showNextWord so the first item
 * appears. The next and previous actions wrap the index around the list ends and call
 * showCurrentWord, which stops any sound, slides the old picture out, and fills the views and
 * plays the new sound in that animation's end callback. The shared mediaPlayer field is replaced
 * by each playSound call and cleared when playback completes. A banner ad is loaded only when the
 * hide-ads preference is 0, and it is paused, resumed and destroyed with the activity.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import topics.AppUtils
import app.topics.ExpressionItem
import topics.R
import app.topics.TypefaceCache
import app.topics.UserPrefs

/**
 * The activity is its own click listener, so every view registered in onCreate is routed through
 * the single when on view id in onClick.
 */
class ReviewExpressionsForm : AppCompatActivity(), View.OnClickListener {
    private lateinit var wordList: ArrayList<ExpressionItem>
    private var courseId: Int = 0
    /**
     * Index into wordList of the shown expression; it holds -1 only between onCreate's reset and
     * its first showNextWord call.
     */
    private var currentIndex: Int = 0
    private lateinit var wordText: TextView
    private lateinit var imageButton: ImageButton
    private lateinit var readyButton: Button
    /**
     * Written by showNextWord (true) and showPreviousWord (false) just before showCurrentWord
     * reads it to pick the slide direction.
     */
    private var forward: Boolean = false
    private lateinit var progressText: TextView
    private lateinit var progressLayout: RelativeLayout
    private lateinit var courseTitle: String
    /**
     * Player for the most recent sound; each playSound replaces it and releaseSound sets it back
     * to null after playback completes.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var bannerAdView: AdView? = null
    /**
     * Loaded once on first access and then shared by every view that onCreate styles with it.
     */
    private val dosisTypeface: Typeface? by lazy { TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this) }

    private fun closeForm() {
        finish()
    }

    /**
     * Builds the AdView in code, adds it to adViewContainer and requests an ad; the listener hides
     * the view on failure and shows it on success. A NoClassDefFoundError or other exception
     * during setup hides the view instead of ending the activity.
     */
    private fun loadBannerAd() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.adViewContainer)
            bannerAdView = AdView(this)
            bannerAdView!!.apply {
                adUnitId = "ca-app-pub-0000000000000000/0000000000"
                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        bannerAdView!!.visibility = View.GONE
                    }

                    override fun onAdLoaded() {
                        bannerAdView!!.visibility = View.VISIBLE
                    }
                }
                visibility = View.VISIBLE
                adContainer.addView(this)
                val adRequest = AdRequest.Builder().build()
                // The ad size is set before loadAd, since an AdView needs its size before a
                // request.
                adSize = app.topics.getAdaptiveBannerSize(this@ReviewExpressionsForm)
                loadAd(adRequest)
            }
        } catch (noClassDefFoundError: NoClassDefFoundError) {
            bannerAdView?.visibility = View.GONE
        } catch (e: Exception) {
            bannerAdView?.visibility = View.GONE
        }
    }

    /**
     * Fetches the expressions of courseId into wordList; any exception from the loader is caught
     * and ignored.
     */
    private fun loadWordList() {
        try {
            wordList = app.topics.loadExpressionLessons(this, this.courseId)
        } catch (e: Exception) {
        }
    }

    /**
     * Wraps from the last item to the first: with 3 items, index 2 becomes 0, and the -1 set in
     * onCreate also becomes 0.
     */
    private fun showNextWord() {
        forward = true
        if (currentIndex < wordList.size - 1) {
            currentIndex += 1
        } else {
            currentIndex = 0
        }
        showCurrentWord()
    }

    /**
     * Hands the same course_id and course_title extras this activity received on to
     * ExpressionBuilderForm.
     */
    private fun openExpressionBuilder() {
        val intent = Intent(this@ReviewExpressionsForm, ExpressionBuilderForm::class.java)
        intent.addFlags(1073741824)
        intent.putExtra("course_id", courseId)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    /**
     * Wraps from the first item to the last: with 3 items, index 0 becomes 2.
     */
    private fun showPreviousWord() {
        forward = false
        if (currentIndex > 0) {
            currentIndex -= 1
        } else {
            currentIndex = wordList.size - 1
        }
        showCurrentWord()
    }

    /**
     * Stops and releases any playing sound, then runs a 200 ms slide-out on imageButton. Only when
     * that ends are the picture, texts and sound for currentIndex loaded and the 400 ms entry
     * animations played, so new content appears after the old image has left.
     */
    private fun showCurrentWord() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer!!.stop()
                mediaPlayer!!.release()
            }
        } catch (e: IllegalStateException) {}

        // Slide direction follows the navigation direction
        var hide = Techniques.SlideOutRight
        var show = Techniques.BounceInLeft
        if (!forward) {
            hide = Techniques.SlideOutLeft
            show = Techniques.BounceInRight
        }

        YoYo.with(hide).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(200)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    try {
                        // Skips the content update when the index is outside the list; with an
                        // empty list, showNextWord sets the index to 0, and 0 < 0 fails here.
                        if (currentIndex < wordList.size) {
                            val wordItem = wordList[currentIndex]
                            Glide.with(this@ReviewExpressionsForm)
                                .load(Uri.parse("file:///android_asset/images/expressions/${wordItem.imageName}.png"))
                                .apply(RequestOptions()
                                    .placeholder(R.drawable.image_placeholder)
                                    .error(R.drawable.image_placeholder)
                                    .override(250, 250))
                                .into(imageButton)
                            // In both texts each caret becomes a line break and each at sign is
                            // dropped, so "a^b@" shows as "a" and "b" on two lines.
                            wordText.text =
                                wordItem.expression.replace("^", "\n").replace("@", "")
                            findViewById<TextView>(R.id.txtWordAlt).text =
                                wordItem.subExpression.replace("^", "\n").replace("@", "")
                            // The previous player was released at the start of showCurrentWord, so
                            // this starts a fresh one for the new item.
                            playSound(this@ReviewExpressionsForm, wordItem.audioName, "expression_sounds")

                            YoYo.with(show).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                .interpolate(AccelerateDecelerateInterpolator())
                                .delay(0)
                                .duration(400)
                                .repeat(0)
                                .playOn(imageButton)

                            YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                .interpolate(AccelerateDecelerateInterpolator())
                                .delay(0)
                                .duration(400)
                                .repeat(0)
                                .playOn(wordText)
                        }

                        // The ready button only shows on the last expression
                        if (currentIndex == wordList.size - 1) {
                            readyButton.visibility = View.VISIBLE
                            YoYo.with(Techniques.BounceIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                .interpolate(AccelerateDecelerateInterpolator())
                                .delay(0)
                                .duration(400)
                                .repeat(0)
                                .playOn(readyButton)
                        } else {
                            // INVISIBLE rather than GONE keeps the button's space in the layout,
                            // so the other views do not shift between items.
                            readyButton.visibility = View.INVISIBLE
                        }
                    } catch (e: Exception) {}
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            }).playOn(imageButton)
    }

    private fun showScore() {
        findViewById<TextView>(R.id.txtScore).text = UserPrefs.getScore(this@ReviewExpressionsForm).toString()
    }

    /**
     * Opens folder/name.mp3 from the assets with the name lowercased, so "Kissa" in
     * expression_sounds reads expression_sounds/kissa.mp3. The descriptor's start offset and
     * length pass only that asset's bytes to the player. Preparation runs synchronously before
     * start, and any failure, such as a missing file, is caught and plays nothing.
     */
    fun playSound(context: Context, fileName: String, folder: String) {
        try {
            val assetFileDescriptor = context.assets.openFd("$folder/${fileName.lowercase()}.mp3")
            val startOffset = assetFileDescriptor.startOffset
            val length = assetFileDescriptor.length

            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setDataSource(assetFileDescriptor.fileDescriptor, startOffset, length)
            mediaPlayer?.prepare()
            mediaPlayer?.start()

            // When playback finishes, the player is released and the field cleared, so
            // showCurrentWord and onDestroy find null and skip it.
            mediaPlayer?.setOnCompletionListener { releaseSound(this, it) }
        } catch (e: Exception) {}
    }

    /**
     * The form is passed in, so the callback clears the mediaPlayer field of that activity.
     */
    private fun releaseSound(form: ReviewExpressionsForm, mp: MediaPlayer) {
        try {
            mp.release()
            form.mediaPlayer = null
        } catch (e: Exception) {}
    }

    override fun onBackPressed() {
        closeForm()
    }

    /**
     * Several ids share one action; for example, btnNext and the RelativeLayout btnNextClick both
     * advance, and btnEdit, btnReady and btnReadyClick all open the builder.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnBack, R.id.btnCloseReviewExpressions -> closeForm()
            R.id.btnNext, R.id.btnNextClick -> showNextWord()
            R.id.btnPrevious, R.id.btnPreviousClick -> showPreviousWord()
            R.id.btnEdit, R.id.btnReadyClick, R.id.btnReady -> openExpressionBuilder()
            R.id.imageButton -> {
                YoYo.with(Techniques.Bounce).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(400)
                    .repeat(0)
                    .playOn(imageButton)
                // The bounds check keeps a tap on the image from indexing an empty list; the
                // bounce still plays.
                if (currentIndex in 0 until wordList.size) {
                    playSound(this, wordList[currentIndex].audioName, "expression_sounds")
                }
            }
        }
    }

    /**
     * Both extras must be present, since the !! on extras and on the title throw if the launching
     * intent lacks them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.review_expressions_form)

        courseId = intent.extras!!.getInt("course_id")
        courseTitle = intent.extras!!.getString("course_title")!!

        AppUtils.prepareActivity(this)

        findViewById<TextView>(R.id.txtTitle).typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        (findViewById<View>(R.id.txtScore) as? TextView)?.typeface = dosisTypeface

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btnCloseReviewExpressions).setOnClickListener(this)

        findViewById<TextView>(R.id.btnEdit).typeface = dosisTypeface

        wordText = findViewById(R.id.txtWord)
        wordText.typeface = dosisTypeface

        findViewById<ImageButton>(R.id.btnPrevious).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnNext).setOnClickListener(this)
        findViewById<Button>(R.id.btnEdit).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btnPreviousClick).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btnNextClick).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.btnReadyClick).setOnClickListener(this)

        progressText = findViewById(R.id.txtProgress)
        progressText.typeface = dosisTypeface

        progressLayout = findViewById(R.id.blueLayout)
        // The progress area stays hidden for the whole review; no method in this activity shows it
        // again.
        progressLayout.visibility = View.GONE

        imageButton = findViewById(R.id.imageButton)
        imageButton.setOnClickListener(this)

        readyButton = findViewById(R.id.btnReady)
        readyButton.typeface = dosisTypeface
        readyButton.setOnClickListener(this)

        // The list must be loaded before the first showNextWord, which reads its size to wrap the
        // index.
        loadWordList()
        showScore()
        // showNextWord advances from -1 to the first expression
        currentIndex = -1
        showNextWord()

        // Only a stored value of 0 loads the banner; any other value leaves bannerAdView null, and
        // the lifecycle methods' safe calls then do nothing.
        if (UserPrefs.getHideAds(this) == 0) {
            loadBannerAd()
        }
    }

    /**
     * Releases the ad view and any player still held, for example when the activity closes while a
     * sound is playing.
     */
    override fun onDestroy() {
        super.onDestroy()
        bannerAdView?.destroy()
        mediaPlayer?.release()
    }

    override fun onPause() {
        super.onPause()
        bannerAdView?.pause()
    }

    /**
     * The try block keeps an exception from resuming the ad from ending the activity's resume.
     */
    override fun onResume() {
        super.onResume()
        try {
            bannerAdView?.resume()
        } catch (e: Exception) {}
    }
}
