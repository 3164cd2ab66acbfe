/*
 * Runs a spelling round: letters are hidden from a word, and the player taps rising balloons to
 * fill them in. onCreate reads the topic and the number of hidden letters from the intent, then
 * loads and orders the word list. It waits for the first layout pass so measureContentAndStart can
 * measure relContent before showNextWord builds a 5 by 10 grid of balloons. Each tap goes through
 * checkAnswer, which fills matching gaps, hides matching balloons and counts lives; a finished
 * word or a lost round ends in showResult, which shows the overlay. The Continue button then calls
 * showNextWord or resetGame depending on answeredCorrectly, and all rounds share the fields score,
 * currentIndex, livesLeft, positions and correctChars.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Point
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.anim as AnimRes
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.Topic
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.VocabUtils
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.WordItem
import app.topics.AppUtils
import app.topics.dpToPixels
import app.topics.getBounceInLeft
import app.topics.getBounceInRight
import app.topics.getCourse
import app.topics.initDatabase
import app.topics.pickRandomIndices
import app.topics.prepareAndStartPlayer
import app.topics.randomInt
import app.topics.startBounceLoop
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import java.util.Collections
import java.util.Locale

/**
 * Acts as its own click listener; onClick handles only the back, exit and continue ids, while
 * balloons get their own lambdas in addBalloon.
 */
class WordBalloonForm : BaseActivity(), View.OnClickListener {

    /**
     * Counts words completed since the last resetGame; it shows in txtScore only until
     * updateScoreText replaces it with the stored total.
     */
    private var score = 0
    /**
     * Index into words of the word on screen; -1 means none yet, so the next showNextWord starts
     * at index 0.
     */
    private var currentIndex = -1
    private var words: ArrayList<WordItem>? = null
    /**
     * Set when the word is completed and cleared for each new word; onClick reads it to choose
     * between the next word and a full reset.
     */
    private var answeredCorrectly = false
    /**
     * Wrong taps allowed before the round is lost; it is reset to startingLives for each word, so
     * with 5 lives the sixth wrong tap ends the round.
     */
    private var livesLeft = 0
    /**
     * Screen y of relContent's bottom edge in pixels, measured after layout; together with
     * contentTop it sets how far each balloon must rise.
     */
    private var contentBottom = 0
    private val startingLives = 5
    private val columns = 5
    private val rows = 10
    /**
     * Milliseconds the first row of balloons takes to cross relContent; every other row moves at
     * that same speed.
     */
    private val durationScale = 10000
    private var screenWidth = 0
    /**
     * Balloon size, row spacing and the random start shift are in dp and go through dpToPixels
     * before use.
     */
    private val balloonWidth = 60
    private val balloonHeight = 70
    private val rowSpacing = 120
    private val balloonMargin = 20
    private lateinit var button_bgrs: IntArray
    private var contentTop = 0
    /**
     * Number of balloon animations that ran to their end in the current round; showNextWord resets
     * it.
     */
    private var poppedCount = 0
    /**
     * Pool from which fillWithDecoys picks decoy letters; these are lowercase while target letters
     * come from an uppercased word, and checkAnswer compares them ignoring case.
     */
    private val alphabet =
        arrayOf(
            "a",
            "b",
            "c",
            "d",
            "e",
            "f",
            "g",
            "h",
            "i",
            "l",
            "m",
            "n",
            "o",
            "p",
            "q",
            "r",
            "s",
            "t",
            "u",
            "v"
        )
    /**
     * Number of letters hidden per word, taken from the "poscount" extra; it also picks the level
     * key, "19" for 1 and "20" otherwise, when words are stored or loaded.
     */
    private var difficulty = 1
    /**
     * Holds the hidden letters in the same order as positions, so correctChars[i] belongs at
     * positions[i].
     */
    private lateinit var correctChars: ArrayList<String>
    private lateinit var topicStr: String
    private var isCustomTopic = false
    private lateinit var player: MediaPlayer
    private var language = "en"
    // Indices of the hidden letters in the current word
    private lateinit var positions: IntArray
    // UI
    private lateinit var star1: ImageView
    private lateinit var txtScore: TextView
    private lateinit var relContent: RelativeLayout
    private lateinit var relOverlay: RelativeLayout
    private lateinit var correctText: TextView
    private lateinit var bonusText: TextView
    private lateinit var txtWord: TextView
    /**
     * Creates one balloon button with a random background, pinned to the bottom of relContent and
     * pushed below it by a negative bottom margin that grows with verticalOffset, so higher rows
     * start further down. It then animates translationY upward and starts a wobble. The rising
     * animator is stored in the tag, which other methods use to tell balloons apart from other
     * children.
     */
    private fun addBalloon(letter: String, horizontalMargin: Int, verticalOffset: Int) {
        val balloonButton = Button(this)

        // background
        VocabUtils.loadButtonBackground(this,balloonButton,button_bgrs[randomInt(0,button_bgrs.size-1)],60,78)

        // text color
        balloonButton.setTextColor(Color.WHITE)

        // text size & font
        balloonButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
        var face = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf",this)
        balloonButton.typeface = face
        balloonButton.text = letter
        val params = RelativeLayout.LayoutParams(
            dpToPixels(this,balloonWidth),
            dpToPixels(this,balloonHeight)
        )
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        // Shifts the start by whole multiples of balloonMargin; the same amount is taken off the
        // travel below, so every balloon ends at the same point.
        val randomFactor = randomInt(-1, 1)
        params.setMargins(
            horizontalMargin,
            0,
            0,
            -10 - dpToPixels(this,balloonHeight) - verticalOffset - randomFactor * dpToPixels(this,balloonMargin)
        )
        balloonButton.layoutParams = params
        balloonButton.setOnClickListener { view: View? ->
            onBalloonClicked(
                this,
                view!!
            )
        }
        balloonButton.setLayerType(2, null)
        relContent.addView(balloonButton)
        // travelDistance is the negative pixel distance a row-0 balloon travels; speed divides it
        // by durationScale, so every balloon moves at the same pixels per millisecond and the rows
        // keep their spacing.
        val travelDistance =
            contentTop - contentBottom - dpToPixels(this,balloonHeight) - 10 - randomFactor * dpToPixels(this,balloonMargin)
        val speed = travelDistance / durationScale.toFloat()
        // remaining also covers this row's verticalOffset, so the balloon ends with its bottom
        // edge at relContent's top, out of view. Example: top 200, bottom 1800, height 140 px,
        // shift 0 gives travel -1750 and speed -0.175; a row offset of 480 gives remaining -2230
        // and a duration of about 12743 ms.
        val remaining =
            contentTop - (contentBottom + verticalOffset) - dpToPixels(this,balloonHeight) - 10 - randomFactor * dpToPixels(this,balloonMargin)
        val animator = ObjectAnimator.ofFloat(balloonButton, "translationY", remaining.toFloat())
        animator.duration = Math.round(remaining / speed).toLong()
        animator.interpolator = LinearInterpolator()
        animator.repeatCount = 0
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // Each balloon that reaches the top is counted, hidden ones included; once all
            // rows*columns have ended, the round is lost. The count runs in a message posted to
            // the current thread's looper rather than inside the callback.
            override fun onAnimationEnd(animation: Animator) {
                Handler().post {
                    try {
                        poppedCount += 1
                        if (poppedCount >= rows * columns) {
                            showTryAgain()
                        }
                    } catch (ignored: Exception) {
                    }
                }
            }

            // Once the listeners are removed here, a later end callback for this cancelled
            // animator has no counter to bump.
            override fun onAnimationCancel(animation: Animator) {
                try {
                    animation.removeAllListeners()
                } catch (ignored: Exception) {
                }
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
        // hideMatchingBalloons and removeAllBalloons use this tag to find balloons and reach their
        // animators.
        balloonButton.tag = animator
        animator.start()
        startWobble(balloonButton)
    }

    /**
     * Casts the tapped button to TextView and passes its letter and the view on to checkAnswer.
     */
    private fun onBalloonClicked(form: WordBalloonForm, view: View) {
        form.checkAnswer((view as TextView).text.toString(), view)
    }

    /**
     * Plays the wrong-letter sound and scales the tapped balloon to 1.3 and back on both axes,
     * with the x and y sequences running together.
     */
    private fun playWrongAnswerFeedback(view: View) {
        player = MediaPlayer.create(this, StringRes.wrongLetter)
        prepareAndStartPlayer(player)
        val zoomInX = ObjectAnimator.ofFloat(view, "scaleX", 1.3f)
        val zoomOutX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f)
        val zoomInY = ObjectAnimator.ofFloat(view, "scaleY", 1.3f)
        val zoomOutY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f)
        zoomInX.duration = 300
        zoomInY.duration = 300
        val xSequence = AnimatorSet()
        xSequence.playSequentially(zoomInX, zoomOutX)
        xSequence.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        val ySequence = AnimatorSet()
        ySequence.playSequentially(zoomInY, zoomOutY)
        ySequence.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {}
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(xSequence, ySequence)
        animatorSet.start()
        val buttonView = findViewById<View>(ViewIds.btnLives)
        refreshBalloonColor(buttonView)
    }

    // Lives UI updates immediately
    private fun decrementLives() {
        livesLeft -= 1
        (findViewById<View>(ViewIds.btnLives) as TextView).text =
            Integer.valueOf(livesLeft).toString()
    }

    /**
     * Five balloon backgrounds; addBalloon picks one at random for each balloon, so this must run
     * before the first balloon is built.
     */
    private fun initBalloonBackgrounds() {
        button_bgrs = intArrayOf(
            DrawableIds.balloon1,
            DrawableIds.balloon2,
            DrawableIds.balloon3,
            DrawableIds.balloon4,
            DrawableIds.balloon5
        )
    }

    /**
     * Returns exactly rows*columns letters: every target letter once and the rest random picks
     * from alphabet, shuffled so the targets land in random cells. Example: difficulty 2 gives 2
     * targets and 48 decoys. Decoys can repeat and can equal a target letter.
     */
    private fun fillWithDecoys(correct: ArrayList<String>): ArrayList<String> {
        val total = rows * columns
        val list = ArrayList<String>()

        // Add correct letters first (one for each target)
        for (i in correct.indices) {
            list.add(correct[i])
        }

        // Fill remaining slots with random decoys
        val decoys = total - correct.size
        for (i in 0 until decoys) {
            list.add(alphabet[randomInt(0, alphabet.size - 1)])
        }
        Collections.shuffle(list)
        return list
    }

    // Wraps the letters at the target positions in green font tags.
    private fun highlightCorrectLetters(baseText: String): String {
        // Rebuilds the string one character at a time. Indices listed in positions are wrapped
        // whether they hold an underscore or a filled-in letter, so gaps stay green before and
        // after they are answered.
        var result = ""
        for (idx in baseText.indices) {
            val ch = baseText[idx]
            val sb = StringBuilder(result)
            if (positions.contains(idx)) {
                sb.append("<font color='Green'>")
                sb.append(ch)
                sb.append("</font>")
            } else {
                sb.append(ch)
            }
            result = sb.toString()
        }
        return result
    }

    /**
     * Fills every gap whose target equals the tapped letter, ignoring case, so one tap fills two
     * gaps when the word hides the same letter twice. Calling toString on txtWord's text drops the
     * markup, so the indices still match the word.
     */
    private fun checkAnswer(choice: String, view: View) {
        var workingText = txtWord.text.toString()
        var replaced = false
        for (i in correctChars.indices) {
            if (choice.equals(correctChars[i], ignoreCase = true)) {
                replaced = true
                val idx = positions[i]
                workingText =
                    workingText.substring(0, idx) + choice + workingText.substring(idx + 1)
            }
        }

        // letter not in the word
        if (!replaced) {
            playWrongAnswerFeedback(view)
            // With 5 starting lives, five wrong taps bring livesLeft to 0; the sixth skips this
            // branch and ends the round.
            if (livesLeft > 0) {
                decrementLives()
                return
            }
            removeAllBalloons()
            showTryAgain()
        } else {
            // Hide the balloons that carry this letter
            hideMatchingBalloons(choice)
            // workingText is plain text, so the green markup is added again before it goes back
            // into txtWord.
            val highlighted = VocabUtils.spannedFromHtml(highlightCorrectLetters(workingText))
            txtWord.text = highlighted
            // The word is complete once no underscore remains; score here is only the session
            // count, and showResult then replaces txtScore with the stored total.
            if (!txtWord.text.toString().contains("_", ignoreCase = false)) {
                answeredCorrectly = true
                score += 1
                txtScore.text = score.toString()
                removeAllBalloons()
                showResult(true)

            } else {
                // A correct letter that leaves gaps only plays a sound; the remaining balloons
                // keep rising.
                player = MediaPlayer.create(this, StringRes.rightLetter)
                prepareAndStartPlayer(player);
            }
        }
    }

    /**
     * The loss path shared by the lives check in checkAnswer and by the animation counter in
     * addBalloon.
     */
    private fun showTryAgain() {
        showResult(false)
    }

    /**
     * Full display width in pixels, read once in onCreate; showNextWord divides it into balloon
     * columns.
     */
    private fun readScreenWidth() {
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        screenWidth = size.x
    }

    /**
     * Screen y of relContent's top; it is read from the layout listener and from
     * measureContentAndStart, once relContent has been laid out.
     */
    private fun readContentTop() {
        val location = IntArray(2)
        relContent.getLocationOnScreen(location)
        contentTop = location[1]
    }

    /**
     * Rocks the view between -10 and 10 degrees, 2000 ms each way with a random starting
     * direction, forever. The detach listener cancels it, so removing a balloon from relContent
     * also stops its wobble.
     */
    private fun startWobble(view: View) {
        var from = 10
        var to = -10
        if (randomInt(0, 1) == 0) {
            from = -10
            to = 10
        }
        val wobbleAnimator = ObjectAnimator.ofFloat(view, "rotation", from.toFloat(), to.toFloat())
        wobbleAnimator.duration = 2000
        wobbleAnimator.interpolator = AccelerateDecelerateInterpolator()
        wobbleAnimator.repeatCount = ValueAnimator.INFINITE
        wobbleAnimator.repeatMode = ValueAnimator.REVERSE
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                wobbleAnimator.cancel()
            }
        })
        wobbleAnimator.start()
    }

    // Hide every balloon whose letter equals the matched letter
    private fun hideMatchingBalloons( letter: String) {
        // Only children with an ObjectAnimator tag are balloons. Matches are made invisible but
        // keep rising, and they still count toward poppedCount when they end. Any exception stops
        // the loop and is dropped.
        try {
            val childCount = relContent.childCount
            for (i in 0 until childCount) {
                val child = relContent.getChildAt(i)
                val tag = child.tag
                if (tag != null && tag is ObjectAnimator) {
                    val button = child as Button
                    if (button.text.toString().equals(
                            letter,
                            ignoreCase = true
                        )
                    ) {
                        button.visibility = View.INVISIBLE
                        refreshBalloonColor(button)
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Starts over after a lost round: the session score goes to 0, and the words are reshuffled
     * with the index reset, so showNextWord begins at the new first word.
     */
    private fun resetGame() {
        score = 0
        txtScore.text = "0"
        Collections.shuffle(words!!)
        currentIndex = -1
        relOverlay.visibility = View.INVISIBLE
        showNextWord()
    }

    /**
     * Cancels every balloon's rising animator before removing all children; removeAllViews
     * detaches the balloons, which also cancels their wobble animators.
     */
    private fun removeAllBalloons() {
        try {
            val childCount = relContent.childCount
            for (i in 0 until childCount) {
                val tag = relContent.getChildAt(i).tag
                if (tag is ObjectAnimator) {
                    tag.cancel()
                }
            }
            relContent.removeAllViews()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Sets fonts, button backgrounds and the star image on the result overlay, then starts the
     * looping bounce on Continue and the tada animation on the result buttons; it is called once,
     * from onCreate.
     */
    private fun setupViews() {
        var face = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(ViewIds.txtCorrect) as TextView).typeface = face
        (findViewById<View>(ViewIds.txtBonus) as TextView).typeface = face
        (findViewById<View>(ViewIds.btnContinue) as Button).typeface = face
        (findViewById<View>(ViewIds.btnExit) as TextView).typeface = face
        findViewById<View>(ViewIds.imgResult).visibility = View.VISIBLE
        VocabUtils.loadResizedImage(this,findViewById<View>(ViewIds.imgIcon) as ImageView,DrawableIds.headerIcon,70,70)
        // background
        VocabUtils.loadButtonBackground(this,findViewById<View>(ViewIds.btnContinue) as Button,DrawableIds.continueButtonBg,150,75)
        VocabUtils.loadButtonBackground(this,findViewById<View>(ViewIds.btnExit) as Button,DrawableIds.exitButtonBg,150,75)
        // The star is loaded from the app's assets at 150 by 150 px, with the placeholder shown
        // while loading and on error.
        Glide.with(this).load(
            Uri.parse(
                "file:///android_asset/images/star1_1.png"
            )
        ).apply(
            RequestOptions().placeholder(DrawableIds.starPlaceholder).error(
                DrawableIds.starPlaceholder
            ).override(150,150)
        )
            .into(star1)


        startBounceLoop(findViewById<View>(ViewIds.btnContinue))
        VocabUtils.playTadaAnimation(findViewById<View>(ViewIds.resultButtons))
    }

    /**
     * Plays the star animation only while the star is visible.
     */
    private fun playStarAnimation() {
        if (star1.visibility == View.VISIBLE) {
            star1.startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    AnimRes.starAnim
                )
            )
        }
    }

    /**
     * Shows the round's outcome on the overlay. On a win it records the word in the course under
     * the level key, shows and adds 3 bonus points for difficulty 1 or 5 otherwise, and refreshes
     * txtScore from the stored total; on a loss it shows TRY AGAIN and +0. Both paths then hide
     * the game layout and animate the overlay in.
     */
    private fun showResult(correct: Boolean) {
        try {
            if (correct) {

                playStarAnimation()
                player = MediaPlayer.create(this, StringRes.wordComplete)
                prepareAndStartPlayer(player);
                VocabUtils.loadResizedImage(this,findViewById<View>(ViewIds.imgResult) as ImageView,DrawableIds.resultCorrect,120,120)
                        correctText.setTextColor(Color.GREEN)
                        correctText.text = "CORRECT"
                        bonusText.visibility = View.INVISIBLE
                        val course = getCourse()
                        if (course != null) {
                            val word = words!![currentIndex]
                            val topicName = topicStr.lowercase(Locale.ROOT)

                            // This local shadows the field and turns difficulty 1 into "19" and
                            // anything else into "20", the same keys onCreate uses to load stored
                            // words.
                            val difficulty:String
                            if(this.difficulty==1){
                                difficulty = "19"
                            }else{
                                difficulty = "20"
                            }
                            course.insertWordIfAbsent(word, topicName,difficulty)
                        }
                        // From here on, difficulty refers to the field again.
                        bonusText.text =
                            "+" + (if (difficulty == 1) 3 else 5).toString()
                        bonusText.visibility = View.VISIBLE

                        UserPrefs.addPoints(this,if (difficulty == 1) 3 else 5)
                        AppUtils.setRemainder(AppUtils.getPageIndex()+if (difficulty == 1) 3 else 5)
                        topics.AppUtils.addAccumulatedBonus(this)


                    updateScoreText()


            } else {
                player = MediaPlayer.create(this, StringRes.gameOver)
                prepareAndStartPlayer(player);
                VocabUtils.loadResizedImage(this,findViewById<View>(ViewIds.imgResult) as ImageView,DrawableIds.resultWrong,120,120)
                correctText.setTextColor(Color.RED)
                correctText.text = "TRY AGAIN"
                bonusText.text = "+0"
            }
            // The result buttons are hidden first and shown again 500 ms later, when
            // revealBalloonArea's animation starts, so they appear after CORRECT or TRY AGAIN has
            // bounced in.
            try {
                findViewById<View>(ViewIds.resultButtons).visibility = View.INVISIBLE
                YoYo.with(getBounceInLeft())
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
                        AccelerateDecelerateInterpolator()
                    )
                    .delay(0)
                    .duration(700L)
                    .repeat(0)
                    .playOn(correctText)
                val handler4 = Handler()
                val form = this
                handler4.postDelayed({ revealBalloonArea(form) }, 500)
            } catch (ignored: Exception) {
            }

            // The overlay is set visible in a posted message once the fade starts; txtWord and
            // topBar are then brought to the front so they stay above it.
            findViewById<View>(ViewIds.layoutGame).visibility = View.INVISIBLE
            YoYo.with(Techniques.FadeIn).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(
                    AccelerateDecelerateInterpolator()
                )
                .delay(0)
                .duration(500L)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        val handler = Handler()
                        handler.post { relOverlay.visibility = View.VISIBLE }
                    }

                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(relOverlay)

            txtWord.bringToFront()
            findViewById<View>(ViewIds.topBar).bringToFront()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Bounces the result buttons in from the right and makes them visible as the animation starts;
     * it runs 500 ms after showResult.
     */
    private fun revealBalloonArea(form: WordBalloonForm) {
        YoYo.with(getBounceInRight())
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(
                AccelerateDecelerateInterpolator()
            )
            .delay(0)
            .duration(500L)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    val handler2 = Handler()
                    handler2.post {
                        form.findViewById<View>(ViewIds.resultButtons).visibility =
                            View.VISIBLE
                    }
                }

                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .playOn(form.findViewById<View>(ViewIds.resultButtons))
    }

    /**
     * Shows the stored total from UserPrefs, not the session score.
     */
    private fun updateScoreText() {
        txtScore.text = UserPrefs.getScore(this).toString()
    }

    /**
     * Advances to the next word, reshuffling and wrapping around after the last one. It then
     * resets lives, hides difficulty letters of the uppercased word and lays out a new balloon
     * grid; any exception ends the setup silently.
     */
    private fun showNextWord() {
        try {
            findViewById<View>(ViewIds.layoutGame).visibility = View.VISIBLE
            if (currentIndex >= words!!.size - 1) {
                Collections.shuffle(words!!)
                currentIndex = -1
            }
            // After the wrap currentIndex is -1, so this returns only when words is empty (-1 >=
            // -1).
            if (currentIndex >= words!!.size - 1) {
                return
            }
            currentIndex += 1
            answeredCorrectly = false
            livesLeft = startingLives
            val lifeView = findViewById<View>(ViewIds.btnLives) as TextView
            lifeView.text = Integer.valueOf(livesLeft).toString()
            val subject = words!![currentIndex].subject.uppercase(Locale.ROOT)
            // Picks difficulty indices within the word; correctChars is filled in the same order,
            // so the two stay paired.
            positions = pickRandomIndices(0, subject.length-1,difficulty)
            correctChars = ArrayList<String>()
            for(i in 0 until difficulty){
                correctChars.add(subject[positions[i]].toString())
            }


            txtWord.text = VocabUtils.spannedFromHtml(highlightCorrectLetters(maskLetters(subject,positions)))

            val finalLetters = fillWithDecoys(correctChars)
            // Splits the leftover width into columns+1 equal gaps. Example: with a width of 1080
            // px and balloons of 180 px, (1080-900)/6 = 30, so column 2 starts at 30*3+2*180 =
            // 450.
            val horizontalSpacing = (screenWidth - columns * dpToPixels(this,balloonWidth)) / (columns + 1)
            // Old balloons are cleared and the counter reset before the new grid starts, so the 50
            // new balloons are counted from zero.
            removeAllBalloons()
            poppedCount = 0
            for (row in 0 until rows) {
                val verticalOffset = row * dpToPixels(this,rowSpacing)
                for (col in 0 until columns) {
                    // Row-major index into finalLetters, which holds exactly rows*columns letters.
                    val tileIndex = row * columns + col
                    val horizontalOffset = horizontalSpacing * (col + 1) + col * dpToPixels(this,balloonWidth)
                    addBalloon(finalLetters[tileIndex], horizontalOffset, verticalOffset)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Reads both edges of relContent, then starts the first word; it needs a finished layout, so
     * it runs from the global layout listener.
     */
    private fun measureContentAndStart() {
        readContentTop()
        val location1 = topics.AppUtils.getScreenLocation(relContent)
        contentBottom = location1[1] + relContent.height
        showNextWord()
    }

    // Compares the background with each balloon drawable; no branch changes the view.
    private fun refreshBalloonColor(view: View) {

        if (view.background.constantState == ContextCompat.getDrawable(
                this,
                DrawableIds.balloon3
            )!!.constantState
        ) {
        } else if (view.background.constantState == ContextCompat.getDrawable(
                this,
                DrawableIds.balloon4
            )!!.constantState
        ) {
        }else if (view.background.constantState == ContextCompat.getDrawable(
                this,
                DrawableIds.balloon5
            )!!.constantState
        ) {
        }else if (view.background.constantState == ContextCompat.getDrawable(
                this,
                DrawableIds.balloon1
            )!!.constantState
        ) {
        }else if (view.background.constantState == ContextCompat.getDrawable(
                this,
                DrawableIds.balloon2
            )!!.constantState
        ) {
        }
    }

    /**
     * Replaces each listed index with an underscore and keeps the length, so positions still point
     * at the same slots in the masked text.
     */
    private fun maskLetters(text: String, positions: IntArray): String {
        var workingText = text
        for (i in positions.indices) {
            val idx = positions[i]
            workingText =
                workingText.substring(0, idx)  + "_" + workingText.substring(idx + 1)
        }
        return workingText
    }

    /**
     * Back, its surrounding area and Exit all finish the activity; Continue starts the next word
     * after a win or resets the game after a loss; any other id is ignored.
     */
    override fun onClick(clickedView: View) {
        val viewId = clickedView.id
        if (viewId != ViewIds.btnBack && viewId != ViewIds.relBack) {
            if (viewId == ViewIds.btnContinue) {
                if (!answeredCorrectly) {
                    resetGame()
                    return
                }
                relOverlay.visibility = View.INVISIBLE
                showNextWord()
                return
            } else if (viewId != ViewIds.btnExit) {
                return
            }
        }
        finish()
    }

    /**
     * Order matters: views are looked up before anything uses them, initBalloonBackgrounds runs
     * before any balloon is built, and balloons are created only after the layout listener has
     * measured relContent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.wordBalloonForm)
        // Both extras are required; "poscount" becomes difficulty, the number of hidden letters.
        topicStr = intent.extras!!.getString("Topic")!!
        difficulty = intent.extras!!.getInt("poscount")
        isCustomTopic = VocabUtils.isFeaturedTopic(topicStr)
        readScreenWidth()
        initDatabase(this)
        language = UserPrefs.getLanguage(this)
        findViewById<View>(ViewIds.btnBack).setOnClickListener(this)
        (findViewById<View>(ViewIds.relBack) as RelativeLayout).setOnClickListener(this)
        txtScore = findViewById(ViewIds.txtScore)
        relContent = findViewById(ViewIds.relContent)
        relOverlay = findViewById(ViewIds.relOverlay)
        correctText = findViewById(ViewIds.txtCorrect)
        txtWord = findViewById(ViewIds.txtWord)
        bonusText = findViewById(ViewIds.txtBonus)
        star1 = findViewById(ViewIds.imgStar)
        findViewById<View>(ViewIds.btnContinue).setOnClickListener(this)
        findViewById<View>(ViewIds.btnExit).setOnClickListener(this)
        (findViewById<View>(ViewIds.btnContinue) as Button).text =
            VocabUtils.getContinueLabel(language)
        (findViewById<View>(ViewIds.btnExit) as Button).text =
            VocabUtils.getExitLabel(language)

        VocabUtils.loadButtonBackground(this,findViewById<View>(ViewIds.btnLives) as Button,DrawableIds.balloon3,80,104)

        initBalloonBackgrounds()
        relContent.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        var face = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        val topicView = findViewById<View>(ViewIds.txtTopic) as TextView
        topicView.typeface = face
        // "-" shows "Everything"; otherwise built-in topics are looked up by enum name and
        // localized, and other topics use their stored title.
        topicView.text = if (!(topicStr.equals("-", ignoreCase = true))) {
            if (!isCustomTopic) VocabUtils.localizedTopic( Topic.valueOf(topicStr),
                UserPrefs.getLanguage(this)
            ) else topics.AppUtils.getTopicTitle(
                topicStr
            )
        } else "Everything"
        // The list is shuffled, then reordered by sortPassedLast against the words the course has
        // stored for this topic and level; if that step fails, the shuffled list is kept.
        words = AppUtils.getTopicWords(this,topicStr)
        Collections.shuffle(words!!)
        try {
            val course = getCourse()!!
            words = AppUtils.sortPassedLast(course.loadWords(topicStr.trim().lowercase(Locale.ROOT), if (difficulty == 1) "19" else "20"), words!!)
        } catch (ignored: Exception) {
        }
        currentIndex = -1
        relContent.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself on its first call, so the grid is built only
                    // once.
                    relContent.viewTreeObserver.removeOnGlobalLayoutListener(this);
                    val location = topics.AppUtils.getScreenLocation(relContent)
                    contentBottom = location[1] + relContent.height
                    readContentTop()
                    measureContentAndStart()
                }
            })
        setupViews()
        // The overlay starts hidden, and the score shows the stored total until a round changes
        // it.
        relOverlay.visibility = View.INVISIBLE
        updateScoreText()
    }
}
