/*
 * Runs one word-ordering lesson. It reads a course id and title from the launching intent, loads
 * that course's expressions in shuffled order, and splits each expression into shuffled word
 * tiles. Tapping a source tile hides it and appends a copy to the target row; tapping a target
 * tile brings back the matching source tile and rebuilds the target row. Once no source tile is
 * visible, the joined target text is compared with the expression, ignoring spaces and case. A
 * match sets `passed`, awards points and enables Next, which moves `currentIndex` forward until
 * the list ends and the result panel appears; `passed` blocks every tile edit and Clear until the
 * next item loads.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.Gravity
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import topics.AppUtils
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import app.topics.ExpressionItem
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.getAdaptiveBannerSize
import app.topics.initDatabase
import app.topics.loadExpressionWords
import app.topics.prepareAndStartPlayer
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import org.apmem.tools.layouts.FlowLayout
import java.util.Collections
import java.util.Locale

class ExpressionBuilderForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Expressions of the course in shuffled order; `currentIndex` points into this list.
     */
    private lateinit var data: ArrayList<ExpressionItem>
    /**
     * Words of the current expression, shuffled once per item; refillSource rebuilds the source
     * tiles from this list, so Clear brings back the same tile order.
     */
    private lateinit var words: ArrayList<String>
    private var currentIndex = 0
    /**
     * True once the current item has been solved; goToNext does nothing until it is set, and
     * loadCurrentItem resets it.
     */
    private var passed = false
    /**
     * Set by showInfoAnimated and cleared by hideInfo; removeFromTarget reads it to slide the
     * feedback label away.
     */
    private var infoVisible = false
    private var courseId = 0
    private lateinit var courseTitle: String
    private lateinit var targetContainer: FlowLayout
    private lateinit var sourceContainer: FlowLayout
    private lateinit var text_info: TextView
    private lateinit var btn_clear: Button
    private lateinit var textEmptyTarget: TextView
    private lateinit var relCourseResult: RelativeLayout
    private lateinit var btnCourseNext: Button
    /**
     * Holds whichever player was created last by playSound, showResult or a correct answer; each
     * of them overwrites this reference.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Lazy, so the font is first loaded when onCreate reads it after setContentView.
     */
    private val dosisTypeface: Typeface by lazy { TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this) }
    /**
     * Stays null unless loadAd ran, which is why the lifecycle methods check for null.
     */
    private var adView: AdView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.formExpressionBuilder)
        // Both extras are required; a missing Bundle or title throws here through the non-null
        // assertions.
        courseId = intent.extras!!.getInt("course_id")
        courseTitle = intent.extras!!.getString("course_title")!!
        // Runs before the expression list is loaded at the end of onCreate.
        initDatabase(this)
        (findViewById<View>(ViewIds.textTitle) as TextView).typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        // The `as?` cast yields null for a view that is not a TextView, and the typeface is then
        // left unset.
        val textScore = findViewById<View>(ViewIds.textScore) as? TextView
        textScore?.typeface = dosisTypeface
        val btnClose = findViewById<View>(ViewIds.btnClose) as ImageButton
        btnClose.setOnClickListener(this)
        textEmptyTarget = findViewById<TextView>(ViewIds.textEmptyTarget)
        textEmptyTarget.typeface = dosisTypeface
        text_info = findViewById<TextView>(ViewIds.textInfo)
        text_info.typeface = dosisTypeface
        btn_clear = findViewById<Button>(ViewIds.btnClear)
        btn_clear.setOnClickListener(this)
        val btnNext = findViewById<View>(ViewIds.btnNext)
        btnNext.setOnClickListener(this)
        targetContainer = findViewById<FlowLayout>(ViewIds.targetContainer)
        sourceContainer = findViewById<FlowLayout>(ViewIds.sourceContainer)
        val btnSound = findViewById<Button>(ViewIds.btnSound)
        btnSound.typeface = dosisTypeface
        btnSound.setOnClickListener(this)
        // Initializes relCourseResult and btnCourseNext, which showResult relies on later.
        setupViews()

        // Load score
        refreshScore()
        data = loadExpressionWords(this, courseId)
        // Shuffled so each visit presents the expressions in a new order; loadCurrentItem then
        // reads element 0, so an empty list would throw here.
        Collections.shuffle(data)
        currentIndex = 0
        loadCurrentItem()
        // The banner is requested only while the hide-ads preference is 0.
        if (UserPrefs.getHideAds(this) == 0) {
            loadAd()
        }
    }

    /**
     * Builds a tappable source tile that calls addToTarget. One- and two-letter words get padding
     * spaces, for example "ja" becomes " ja ". All comparisons trim the text, so the padding never
     * affects matching.
     */
    private fun createSourceTile(item: String, container: FlowLayout) {
        val tv = TextView(this)
        // Pad one- and two-letter words so their tiles are not too narrow
        var item = item.trim()
        if (item.length == 1) {
            item = "  $item  "
        } else if (item.length == 2) item = " $item "
        tv.text = item
        tv.typeface = dosisTypeface
        tv.setTextSize(COMPLEX_UNIT_SP, 22f)
        tv.setTextColor(Color.rgb(255, 255, 255))
        tv.includeFontPadding = false
        tv.setPadding(20, 20, 20, 20)
        tv.setBackgroundResource(DrawableIds.tileNormal)
        val plp = FlowLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        plp.setMargins(10, 10, 0, 0)
        tv.layoutParams = plp
        tv.gravity = Gravity.CENTER
        tv.setOnClickListener(OnClickListener { view -> addToTarget(view as TextView) })
        container.addView(tv)
    }

    /**
     * Builds a target tile that is tapped to call removeFromTarget, styled like a source tile but
     * with smaller text. doAnimation is true only for a tile just added by the player, not when
     * removeFromTarget rebuilds the row.
     */
    private fun createTargetTile(item: String, container: FlowLayout, doAnimation: Boolean) {
        val tv = TextView(this)
        var item = item.trim()
        if (item.length == 1) {
            item = "  $item  "
        } else if (item.length == 2) item = " $item "
        tv.text = item
        tv.typeface = dosisTypeface
        tv.setTextSize(COMPLEX_UNIT_SP, 20f)
        tv.setTextColor(Color.rgb(255, 255, 255))
        tv.includeFontPadding = false
        tv.setPadding(20, 20, 20, 20)
        tv.setBackgroundResource(DrawableIds.tileNormal)
        val plp = FlowLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        plp.setMargins(10, 10, 0, 0)
        tv.layoutParams = plp
        tv.gravity = Gravity.CENTER
        tv.setOnClickListener(OnClickListener { view -> removeFromTarget(view as TextView) })
        container.addView(tv)
        if (doAnimation) {
            YoYo.with(Techniques.BounceIn)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(500).repeat(0)
                .playOn(tv)
        }
    }

    /**
     * Joins the trimmed text of every target tile with no separator, so tiles "on" and "kissa"
     * give "onkissa"; removeFromTarget rebuilds the row, so every child here is visible.
     */
    private fun getTargetText(): String {
        var txt = ""
        val total = targetContainer.childCount
        for (i in 0 until total) {
            val child = targetContainer.getChildAt(i)
            if (child is TextView) {
                txt += child.text.trim()
            }
        }
        return txt
    }

    /**
     * Shared by the close button and the back key.
     */
    private fun exitForm() {
        finish()
    }

    /**
     * Tapped source tiles are only hidden, never removed, so a child count cannot tell if the
     * source row is empty; this looks for any visible tile instead. A container with no children
     * counts as empty.
     */
    private fun isSourceEmpty(): Boolean {
        var i = 0
        val len = sourceContainer.childCount
        while (i < len) {
            val item = sourceContainer.getChildAt(i)
            if (item is TextView) {
                if (item.getVisibility() == VISIBLE) {
                    return false
                }
            }
            i++
        }
        return true
    }

    /**
     * Adds a banner to the ad container: the listener hides it when loading fails and shows it
     * when an ad arrives. The adaptive size is set before loadAd. A NoClassDefFoundError from the
     * ads library, or any other exception, hides whatever view was already created.
     */
    private fun loadAd() {
        try {
            val linear = findViewById<View>(ViewIds.adContainer) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.setVisibility(GONE)
                }

                override fun onAdLoaded() {
                    adView!!.setVisibility(VISIBLE)
                }
            })
            adView!!.setVisibility(VISIBLE)
            linear.addView(adView)
            // Request for Ads
            val adRequest = AdRequest.Builder().build()
            adView!!.adSize = getAdaptiveBannerSize(this)
            adView!!.loadAd(adRequest)
        } catch (ignored: NoClassDefFoundError) {
            adView?.setVisibility(GONE)
        } catch (ex: Exception) {
            adView?.setVisibility(GONE)
        }
    }

    /**
     * Only visible tiles are recolored; after removeFromTarget rebuilds the row, this covers every
     * target tile.
     */
    private fun markTargetsCorrect() {
        val max = targetContainer.childCount
        for (i in 0 until max) {
            val tv = targetContainer.getChildAt(i)
            if (tv is TextView) {
                val itm = tv as TextView
                if (itm.getVisibility() == VISIBLE) {
                    itm.setBackgroundResource(DrawableIds.tileCorrect)
                }
            }
        }
    }

    private fun markTargetsWrong() {
        val max = targetContainer.childCount
        for (i in 0 until max) {
            val tv = targetContainer.getChildAt(i)
            if (tv is TextView) {
                val itm = tv as TextView
                if (itm.getVisibility() == VISIBLE) {
                    itm.setBackgroundResource(DrawableIds.tileWrong)
                }
            }
        }
    }

    /**
     * Makes the feedback label visible and marks it shown before the slide-in starts.
     */
    private fun showInfoAnimated() {
        text_info.visibility = VISIBLE
        infoVisible = true
        YoYo.with(Techniques.BounceInLeft)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
            .playOn(text_info)
    }

    /**
     * infoVisible is cleared at once, but the text is cleared only after the 400 ms slide-out
     * ends, so the label does not go blank mid-animation.
     */
    private fun hideInfo() {
        infoVisible = false
        YoYo.with(Techniques.SlideOutLeft)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(400).repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(arg0: Animator) {}
                override fun onAnimationRepeat(arg0: Animator) {}
                override fun onAnimationEnd(arg0: Animator) {
                    // Handler() binds to the calling thread's Looper; the text change is posted to
                    // it.
                    val uiHandler = Handler()
                    uiHandler.post(object : Runnable {
                        override fun run() {
                            text_info.text = ""
                        }
                    })
                }

                override fun onAnimationCancel(arg0: Animator) {}
            })
            .playOn(text_info)
    }

    /**
     * Ignored until the current item is passed. With 5 expressions, passing index 4 makes the
     * index 5, which is above 4, so the result panel is shown instead of loading an item.
     */
    private fun goToNext() {
        if (!passed) return
        currentIndex++
        if (currentIndex > data.size - 1) {
            showResult(true)
            return
        }
        loadCurrentItem()
    }

    /**
     * Opens folder/name.mp3 from assets with the name in lower case, so "Moi" in
     * "expression_sounds" becomes "expression_sounds/moi.mp3". The completion listener releases
     * the player and clears the field. Any exception, such as a missing file, is swallowed.
     */
    fun playSound(context: Context, fileName: String, folder: String) {
        try {
            val afd = context.assets.openFd(
                folder + "/" + fileName.lowercase(Locale.ROOT) + ".mp3"
            )
            val startOffset = afd.startOffset
            val length = afd.length
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setDataSource(afd.fileDescriptor, startOffset, length)
            mediaPlayer?.prepare()
            mediaPlayer?.start()
            mediaPlayer?.setOnCompletionListener(OnCompletionListener { mp ->
                try {
                    mp.release()
                    mediaPlayer = null
                } catch (ex: Exception) {
                }
            })
        } catch (ignored: Exception) {
        }
    }

    /**
     * Recreating every tile from `words` makes all of them visible again, undoing any taps.
     */
    private fun refillSource() {
        sourceContainer.removeAllViews()
        for (w in words) {
            createSourceTile(w, sourceContainer)
        }
    }

    /**
     * Keeps the result overlay invisible until showResult, applies the font to its texts and loads
     * the course icon at 100 by 100.
     */
    private fun setupViews() {
        relCourseResult = findViewById<RelativeLayout>(ViewIds.relCourseResult)
        relCourseResult.setVisibility(INVISIBLE)
        findViewById<TextView>(ViewIds.textResultTitle).typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(ViewIds.textResultMessage).typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(ViewIds.textResultReward).typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        btnCourseNext = findViewById<Button>(ViewIds.btnCourseNext)
        btnCourseNext.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        btnCourseNext.setOnClickListener(this)
        VocabUtils.loadButtonImage(
            this,
            findViewById<ImageButton>(ViewIds.btnCourseIcon),
            DrawableIds.courseIcon,
            100,
            100
        )
        findViewById<ImageButton>(ViewIds.btnCourseIcon).setOnClickListener(this)
    }

    /**
     * The passed branch adds one gift and raises the stored expression course only upward. A
     * stored 3 with courseId 5 becomes 5, while a stored 7 stays 7. The failed branch gives no
     * reward. Both branches play a sound and bounce the result image.
     */
    private fun showResult(isPassed: Boolean) {
        var soundId: Int
        relCourseResult.setVisibility(VISIBLE)
        findViewById<View>(ViewIds.courseResultPanel).setVisibility(VISIBLE)
        val imgResult = findViewById<ImageView>(ViewIds.imgResult)
        if (isPassed) {
            VocabUtils.loadResizedImage(this, imgResult, DrawableIds.resultPassed, 200, 200)
            btnCourseNext.setBackgroundResource(DrawableIds.btnContinue)
            btnCourseNext.text = "CONTINUE"
            findViewById<TextView>(ViewIds.textResultTitle).text = "AWESOME"
            findViewById<TextView>(ViewIds.textResultMessage).text =
                "You've completed the lesson '" + intent.extras!!.getString("course_title")!! + "'"
            findViewById<TextView>(ViewIds.textResultTitle).setTextColor(Color.rgb(46, 198, 70))
            findViewById<TextView>(ViewIds.textResultReward).text = "+1"
            UserPrefs.addGifts(this, 1)
            val course_id = UserPrefs.getExpressionCourse(this)
            if (courseId > course_id) {
                UserPrefs.setExpressionCourse(this, courseId)
            }
            soundId = StringRes.lessonPassed
        } else {
            VocabUtils.loadResizedImage(this, imgResult, DrawableIds.resultFailed, 200, 200)
            btnCourseNext.setBackgroundResource(DrawableIds.btnTryAgain)
            btnCourseNext.text = "Try again"
            findViewById<TextView>(ViewIds.textResultTitle).text = "FAIL"
            findViewById<TextView>(ViewIds.textResultMessage).text = "You have to pass all words"
            findViewById<TextView>(ViewIds.textResultTitle).setTextColor(Color.rgb(215, 20, 27))
            soundId = StringRes.lessonFailed
        }
        mediaPlayer = MediaPlayer.create(this, soundId)
        prepareAndStartPlayer(mediaPlayer!!)
        YoYo.with(Techniques.BounceIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(700).repeat(0)
            .playOn(imgResult)
    }

    /**
     * Prepares data[currentIndex]: resets passed and shows the disabled Next background. It hides
     * any feedback, splits and shuffles the words, empties the target row and refills the source
     * row.
     */
    private fun loadCurrentItem() {
        passed = false
        findViewById<View>(ViewIds.btnNext).setBackgroundResource(DrawableIds.btnNextDisabled)
        hideInfo()
        words = VocabUtils.splitWords(data[currentIndex].expression).toCollection(ArrayList<String>())
        Collections.shuffle(words)
        targetContainer.removeAllViews()
        textEmptyTarget.visibility = VISIBLE
        refillSource()
    }

    /**
     * Green "CORRECT" or red "WRONG" is set before the label animates in.
     */
    private fun showFeedback(correct: Boolean) {
        text_info.visibility = VISIBLE
        var s: String
        if (correct) {
            text_info.setTextColor(Color.rgb(26, 153, 24))
            s = "CORRECT"
        } else {
            text_info.setTextColor(Color.rgb(235, 18, 24))
            s = "WRONG"
        }
        text_info.text = s
        showInfoAnimated()
    }

    private fun refreshScore() {
        findViewById<TextView>(ViewIds.textScore).text =
            UserPrefs.getScore(this).toString()
    }

    /**
     * Hides the tapped tile, then rebuilds the target row from the texts of the tiles that stay
     * visible, without animation, so the hidden tile leaves no gap. With tiles "a", "b" and "c",
     * tapping "b" leaves a row of "a" and "c". The empty hint returns when no tiles remain.
     */
    private fun removeFromTarget(tile: TextView) {
        if (passed) return
        if (infoVisible) {
            hideInfo()
        }
        // Brings back one matching source tile before this tile is hidden.
        restoreSourceTile(tile.text.toString().trim())
        tile.visibility = INVISIBLE
        val list = ArrayList<String>()
        val max = targetContainer.childCount
        for (i in 0 until max) {
            val t = targetContainer.getChildAt(i)
            if (t is TextView) {
                if (t.visibility == VISIBLE) {
                    list.add(t.text.toString().trim())
                }
            }
        }
        targetContainer.removeAllViews()
        for (s in list) {
            createTargetTile(s, targetContainer, false)
        }
        if (targetContainer.childCount > 0) textEmptyTarget.visibility = INVISIBLE else textEmptyTarget.visibility =
            VISIBLE
    }

    /**
     * Shows the first hidden source tile whose text matches, ignoring case, and stops. When a word
     * appears twice, each call brings back only one of its tiles, and visible matches are skipped.
     */
    private fun restoreSourceTile(text: String) {
        val max = sourceContainer.childCount
        for (i in 0 until max) {
            val tv = sourceContainer.getChildAt(i)
            if (tv is TextView) {
                val t = tv.text.toString().trim()
                if (t.equals(text.trim(), true)) if (tv.visibility == INVISIBLE) {
                    tv.visibility = VISIBLE
                    return
                }
            }
        }
    }

    /**
     * Appends the tapped word, then builds the expected answer by joining the expression's split
     * words without spaces. For "Hyvää huomenta" the answer is "Hyväähuomenta", and tiles placed
     * in that order match it ignoring case. The answer is judged only when the last source tile
     * has been used.
     */
    private fun addToTarget(tile: TextView) {
        if (passed) return
        var text = tile.text.toString().trim()
        createTargetTile(text, targetContainer, true)
        val base = getTargetText()
        text = data[currentIndex].expression.trim()
        val words = VocabUtils.splitWords(text)
        var correct = ""
        for (s in words) {
            correct += s.trim()
        }
        // Hidden rather than removed, so restoreSourceTile can show it again.
        tile.visibility = INVISIBLE
        if (isSourceEmpty()) {
            if (base.equals(correct, true)) {
                passed = true
                findViewById<View>(ViewIds.btnNext).setBackgroundResource(
                    DrawableIds.btnNextEnabled
                )
                markTargetsCorrect()
                showFeedback(true)
                // A correct answer adds 3 points, updates the reminder value and the accumulated
                // bonus, refreshes the score and plays the correct sound.
                UserPrefs.addPoints(this, 3)
                app.topics.AppUtils.setRemainder(app.topics.AppUtils.getPageIndex() + 3)
                AppUtils.addAccumulatedBonus(this)
                refreshScore()
                mediaPlayer = MediaPlayer.create(applicationContext, StringRes.answerCorrect)
                prepareAndStartPlayer(mediaPlayer!!)
            } else {
                // A wrong order leaves passed false, so the player can still remove tiles or press
                // Clear.
                passed = false
                markTargetsWrong()
                showFeedback(false)
            }
        }
        if (targetContainer.childCount > 0) textEmptyTarget.visibility = INVISIBLE else textEmptyTarget.visibility =
            VISIBLE
    }

    override fun onBackPressed() {
        exitForm()
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    override fun onClick(v: View) {
        // Dispatches by view id; any id not listed is ignored.
        val id = v.id
        when (id) {
            ViewIds.btnClose -> exitForm()
            ViewIds.btnNext -> goToNext()
            ViewIds.btnClear -> {
                // Clear is ignored once the item is passed. Feedback is shown only after the
                // source row empties, so it is hidden only in that case.
                if (passed) return
                if (isSourceEmpty()) {
                    hideInfo()
                }
                textEmptyTarget.visibility = VISIBLE
                targetContainer.removeAllViews()
                refillSource()
            }

            // Plays the audio named by the current expression from the expression_sounds asset
            // folder.
            ViewIds.btnSound -> playSound(
                this,
                data[currentIndex].audioName,
                "expression_sounds"
            )

            ViewIds.btnCourseNext -> {
                // Closes the activity after either a passed or a failed result.
                finish()
                return
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the banner together with the activity.
        if (adView != null) adView!!.destroy()
    }

    override fun onPause() {
        super.onPause()
        // Pauses the banner while the activity is not in front.
        if (adView != null) adView!!.pause()
    }

    override fun onResume() {
        super.onResume()
        try {
            // The banner is resumed only if it was created, and any exception from resuming is
            // ignored.
            if (adView != null) adView!!.resume()
        } catch (ignored: Exception) {
        }
    }
}
