/*
 * Runs a picture puzzle for one vocabulary word at a time. The word's image is split into parts,
 * the shuffled parts appear as draggable buttons, and the player drops them onto four slot
 * buttons. onCreate reads the intent, loads localized labels and the word list, then nextWord
 * picks a word while resetPuzzle and loadPuzzleParts build the pieces. PartTouchListener starts
 * each drag with the part id as clip text, and PartDragListener fills a slot, tags it with that id
 * and lets checkPuzzleComplete compare the four slot tags. A correct order triggers coins,
 * confetti and the feedback banner, and in course mode the flow ends in showResult.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import app.base.BaseActivity
import app.topics.AppUtils
import app.topics.CoinAnimator
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import app.topics.ImagePart
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.WordItem
import app.topics.loadVocabCourse
import app.topics.lookupTranslations
import app.topics.playKonfettiLong
import app.topics.prepareAndStartPlayer

import nl.dionsegijn.konfetti.KonfettiView

import org.apmem.tools.layouts.FlowLayout

class PuzzleGameForm : BaseActivity(), View.OnClickListener {
    /**
     * Container of the four slots; it is shaken and passed as the confetti anchor when the puzzle
     * is solved.
     */
    private lateinit var piecesLayout: RelativeLayout
    /**
     * Holds the loose piece buttons; it is emptied and refilled whenever parts are built, and
     * emptied again when the puzzle is solved.
     */
    private lateinit var imagesContainer: FlowLayout

    /**
     * Slot state lives in each slot's tag: -1 means empty, otherwise it holds the id of the part
     * dropped there; resetPuzzle and checkPuzzleComplete both read these tags.
     */
    private lateinit var pictureButton1: ImageButton
    private lateinit var pictureButton2: ImageButton
    private lateinit var pictureButton3: ImageButton
    private lateinit var pictureButton4: ImageButton

    /**
     * Parts of the current word's image in shuffled order; a part's placed flag stops its button
     * from being dragged again after it lands on a slot.
     */
    private lateinit var imageParts: ArrayList<ImagePart>

    private lateinit var topic: String
    /**
     * Starts at -1 so the first nextWord call advances it to 0.
     */
    private var wordIndex: Int = -1
    /**
     * Null until loadWords runs in onCreate; the word methods dereference it with !!.
     */
    private var words: ArrayList<WordItem>? = null

    private lateinit var continueButton:Button
    private lateinit var clearButton:Button

    /**
     * Builds one draggable piece: an 80dp square button tagged with the part id, which
     * PartTouchListener later sends as the drag's clip text.
     */
    private fun addPartView(bitmap: Bitmap?, p: ImagePart) {
        // create button
        val btn = ImageButton(this)
        btn.tag = p.id
        setButtonBitmap(btn, bitmap)
        btn.scaleType = ImageView.ScaleType.FIT_XY
        btn.setBackgroundResource(DrawableIds.puzzlePieceBackground)
        btn.setPadding(0, 0, 0, 0)
        val px = AppUtils.dpToPx(80f, this)
        val lp = FlowLayout.LayoutParams(px, px)
        // Margins are raw pixels, unlike the button size, which is converted from dp.
        lp.setMargins(10, 10, 0, 0)
        btn.layoutParams = lp
        btn.setOnTouchListener(PartTouchListener())
        // add to puzzles layout
        imagesContainer.addView(btn)
    }

    private lateinit var infoLayout: RelativeLayout
    private lateinit var infoText: TextView
    private lateinit var rewardText: TextView

    private lateinit var wordText:TextView

    /**
     * Starts a drag only on ACTION_MOVE, so a plain tap does nothing, and only for parts not yet
     * placed.
     */
    private inner class PartTouchListener : View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            if (motionEvent.action == MotionEvent.ACTION_MOVE) {
                if (!imageParts[view.tag.toString().toInt()].placed) { // only if not on answer layout
                    dragSource = view as? ImageButton // so we can reset this button later on
                    // The part id travels as plain text and is parsed back to an Int in
                    // ACTION_DROP; the view itself goes along as local state.
                    val data = ClipData.newPlainText("index", view.tag.toString())
                    val shadowBuilder = View.DragShadowBuilder(view)
                    // startDragAndDrop exists from API 24; older devices use the deprecated
                    // startDrag with the same arguments.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        view.startDragAndDrop(data, shadowBuilder, view, 0)
                    } else {
                        @Suppress("DEPRECATION")
                        view.startDrag(data, shadowBuilder, view, 0)
                    }
                    // Returning true consumes the move event; every other action returns false and
                    // passes through.
                    return true
                }
            }
            return false
        }
    }

    /**
     * The piece button being dragged right now, or null between drags.
     */
    private var dragSource: ImageButton? = null
    @Suppress("DEPRECATION")
    inner class PartDragListener : View.OnDragListener {
        override fun onDrag(v: View, e: DragEvent): Boolean {
            when (e.action) {
                // Highlights the slot while a piece hovers over it, and restores the plain slot
                // image when the piece leaves.
                DragEvent.ACTION_DRAG_ENTERED -> VocabUtils.loadButtonImage(applicationContext, v as ImageButton, DrawableIds.puzzleSlotActive,100,100)
                DragEvent.ACTION_DRAG_EXITED -> VocabUtils.loadButtonImage(applicationContext, v as ImageButton, DrawableIds.puzzleSlot,100,100)
                // Every slot that still has this listener receives ACTION_DRAG_ENDED. The first
                // one updates the dragged button and clears dragSource, so the others see null.
                DragEvent.ACTION_DRAG_ENDED -> {
                    if (e.result) { // the drop was accepted
                        dragSource?.visibility = View.INVISIBLE
                    } else {
                        // A drop outside any slot ends with result false, so the piece shows again
                        // in the tray.
                        dragSource?.visibility = View.VISIBLE
                    }
                    dragSource = null
                }
                DragEvent.ACTION_DROP -> {
                    // The clip text is the part id set by PartTouchListener; text that is not a
                    // number would throw here.
                    val filename = e.clipData.getItemAt(0).text.toString()
                    val i = filename.toInt()
                    // add it on the answer's layout
                    val part = findPartByTag(i)!!
                    // The slot shows the dropped part's bitmap and takes the part id as its tag,
                    // which checkPuzzleComplete compares against 0 to 3.
                    setButtonBitmap(v as ImageButton,part.bitmap)
                    imageParts[i].placed = true
                    // this slot no longer accepts drops
                    v.setOnDragListener(null)
                    // once on the answers layout assign it an index.
                    v.tag = i
                    // Runs after every drop; it returns early until all four slots are filled.
                    checkPuzzleComplete()
                }
            }
            return true
        }
    }

    /**
     * Sets the image and ignores any exception from setImageBitmap; a null button is skipped.
     */
    private fun setButtonBitmap(b:ImageButton?,bitmap:Bitmap?){
        if(b!=null) {
            try{
                b.setImageBitmap(bitmap)
            }catch (e:Exception){
            }
        }
    }

    /**
     * Linear search by part id rather than by list position, because the list is shuffled; returns
     * null when no part has that id.
     */
    private fun findPartByTag(index: Int): ImagePart? {
        for (i in 0 until imageParts.size)
            if (imageParts[i].id == index)
                return imageParts[i]
        return null
    }

    /**
     * Builds the pieces for words[wordIndex]. Local topics load and split the image at once, while
     * featured topics fetch it from the network and build the pieces in onBitmapLoaded when it
     * arrives.
     */
    private fun loadPuzzleParts(){
        try{
            val wi = words!![wordIndex]
            if(!VocabUtils.isFeaturedTopic(topic)) {
                val bt = VocabUtils.loadVocabImage(this,wi.imageName)
                // Called with 2; checkPuzzleComplete expects the parts in the four slots to carry
                // ids 0 to 3.
                imageParts = VocabUtils.splitBitmap(bt!!,2)
                // Shuffling changes only the list order; each part keeps its id, and the slots are
                // checked against those ids.
                imageParts.shuffle()
                imagesContainer.removeAllViews()
                for (l in imageParts)
                    addPartView(l.bitmap,l)
            }else {
                val url = "https://media.example/e4k_premium/vocab/" + topic + "/" + wi.imageName + ".png"
                VocabUtils.loadImageFromUrl(this,url){ bitmap -> onBitmapLoaded(bitmap)}
            }
        }catch (ex:Exception){
            // Any failure here, such as a missing image or an empty word list, shows a toast and
            // reveals Continue so the player can move on to another word.
            Toast.makeText(this, "Error. Tap RESET to fix it.", Toast.LENGTH_LONG).show()
            continueButton.visibility = View.VISIBLE
        }
    }

    /**
     * Callback for the network load; a null bitmap leaves the tray as it was.
     */
    private fun onBitmapLoaded(bitmap:Bitmap?)
    {
        if(bitmap!=null) {
            imageParts = VocabUtils.splitBitmap(bitmap, 2)
            imageParts.shuffle()
            imagesContainer.removeAllViews()
            for (l in imageParts)
                addPartView(l.bitmap, l)
        }
    }

    /**
     * Empties all slots and returns the pieces to the tray. It calls loadPuzzleParts first, then
     * restores the slot images, listeners and tags.
     */
    private fun resetPuzzle() {
        continueButton.visibility = View.INVISIBLE
        loadPuzzleParts()

        VocabUtils.loadButtonImage(applicationContext,pictureButton1,DrawableIds.puzzleSlot,100,100)
        VocabUtils.loadButtonImage(applicationContext,pictureButton2,DrawableIds.puzzleSlot,100,100)
        VocabUtils.loadButtonImage(applicationContext,pictureButton3,DrawableIds.puzzleSlot,100,100)
        VocabUtils.loadButtonImage(applicationContext,pictureButton4,DrawableIds.puzzleSlot,100,100)

        // A tag of 0 or more means a piece was dropped on this slot and its drag listener was
        // removed, so the listener is attached again. The tag must already be an Int, because
        // toString().toInt() on a null tag throws; onCreate sets every tag to -1 for this reason.
        if (pictureButton1.tag.toString().toInt() >= 0) {
            pictureButton1.setOnDragListener(PartDragListener())
        }
        if (pictureButton2.tag.toString().toInt() >= 0) {
            pictureButton2.setOnDragListener(PartDragListener())
        }
        if (pictureButton3.tag.toString().toInt() >= 0) {
            pictureButton3.setOnDragListener(PartDragListener())
        }
        if (pictureButton4.tag.toString().toInt() >= 0) {
            pictureButton4.setOnDragListener(PartDragListener())
        }

        // Tags are reset only after the checks above, because those checks read the old values.
        pictureButton1.tag = -1
        pictureButton2.tag = -1
        pictureButton3.tag = -1
        pictureButton4.tag = -1

        wordText.text = ""

        // Shows every tray button again and clears the placed flag of the part its tag names,
        // undoing the INVISIBLE set on accepted drops.
        val size = imagesContainer.childCount
        for (i in 0 until size) {
            val v: View = imagesContainer.getChildAt(i)
            v.visibility = View.VISIBLE
            imageParts[v.tag.toString().toInt()].placed = false
        }
    }

    private lateinit var scoreText:TextView
    /**
     * Flies three coins from imgCoin to coinTarget with a 1000 ms duration. Each arrival adds one
     * to the in-memory score and its label, so the shown score rises by 3, matching the +3 reward.
     */
    private fun animateScoreIncrement() {
        val coinsCount = 3
        val coinDelay = 1000
        val coinSize = 100f
        val start: ImageView = findViewById(ViewIds.imgCoin)
        val end: View = findViewById(ViewIds.coinTarget)
        val coinAnimator = CoinAnimator(start, end, coinsCount, coinSize)
        coinAnimator.setDuration(coinDelay.toLong())
        coinAnimator.setListener(object : CoinAnimator.CoinAnimatorListener {
            override fun onStarted() {
            }
            override fun onCoinArrived(total: Int) {
                score++
                scoreText.text = score.toString()
            }
            override fun onFinished() {
            }
            override fun onRepeat() {
            }
            override fun onCancelled() {
            }
        })
        coinAnimator.startFlight()
    }

    /**
     * Returns while any slot still has tag -1. With all four filled, only the order 0,1,2,3 counts
     * as solved. For example, tags 0,1,3,2 pass the empty checks, fail at the third slot and
     * return with no feedback, so the player has to use the clear button. Exceptions are
     * swallowed.
     */
    private fun checkPuzzleComplete() {
        try{
            if (pictureButton1.tag == -1) return
            if (pictureButton2.tag == -1) return
            if (pictureButton3.tag == -1) return
            if (pictureButton4.tag == -1) return
            // puzzle is complete already - check result
            if (pictureButton1.tag == 0) if (pictureButton2.tag == 1) if (pictureButton3.tag == 2) if (pictureButton4.tag == 3) {

                // Continue appears on a solved puzzle, and otherwise only after a load error.
                continueButton.visibility = View.VISIBLE

                animateScoreIncrement()
                // remove the remaining pieces
                imagesContainer.removeAllViews()
                // Shakes the slot area for 2000 ms with one repeat.
                val techniques = Techniques.Shake
                YoYo.with(techniques)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(2000)
                    .repeat(1)
                    .playOn(piecesLayout)
                // Confetti is launched with the slot area as its anchor view.
                topics.AppUtils.launchConfettiLong(this, findViewById<KonfettiView>(ViewIds.konfettiView), findViewById<View>(ViewIds.rel4Pics))
                showAnswerFeedback(true)
            }
        }catch (ex:Exception){

        }
    }

    /**
     * Fills the info banner and plays a sound; every call in this class passes true. The banner is
     * INVISIBLE from nextWord and is made visible when its bounce-in starts.
     */
    private fun showAnswerFeedback(isCorrect: Boolean) {
        try{
            clearButton.visibility = View.INVISIBLE
            if (isCorrect) {
                wordText.text = words!![wordIndex].subject
                infoLayout.setBackgroundResource(DrawableIds.infoCorrect)
                infoText.text = "CORRECT"
                rewardText.text = "+3"
                // Saves 3 points, matching the +3 label and the three coins.
                UserPrefs.addPoints(this, 3)

                AppUtils.setRemainder(AppUtils.getPageIndex() + 3)
                topics.AppUtils.addAccumulatedBonus(this)
                updateProgress()

                // mediaPlayer is lateinit and is first assigned here or in showResult;
                // prepareAndStartPlayer gets whichever clip was just created.
                mediaPlayer = MediaPlayer.create(applicationContext, StringRes.soundCorrect)
            } else {
                infoLayout.setBackgroundResource(DrawableIds.infoWrong)
                infoText.text = "WRONG"
                rewardText.text = "+0"
                mediaPlayer = MediaPlayer.create(applicationContext, StringRes.soundWrong)
            }
            prepareAndStartPlayer(mediaPlayer)
            val techniques = Techniques.BounceInLeft
            YoYo.with(techniques)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(800)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        // Posting defers the visibility change to the next message on this
                        // thread's looper, so the banner turns visible once the bounce-in has
                        // begun rather than before it.
                        Handler().post(ShowInfoRunnable(this@PuzzleGameForm))
                    }
                    override fun onAnimationEnd(animation: Animator) {}
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(infoLayout)
        }catch (ex:Exception){
        }
    }

    private fun updateProgress() {
    }

    private lateinit var courseResultLayout: RelativeLayout
    private lateinit var courseNextButton: Button

    /**
     * Set from the called_from_course extra; when false, topic is filled and the course fields
     * keep their defaults, and courseTitle is only initialized in course mode.
     */
    private var fromCourse: Boolean = false
    private var courseId: Int = 0
    private lateinit var courseTitle: String
    /**
     * Read from the intent; showResult uses the values 1 and 2 to choose which course progress to
     * save.
     */
    private var level: Int = 0

    /**
     * Topic mode reads the topic's words and course mode the course's words; the list is shuffled,
     * so word order differs on each launch.
     */
    private fun loadWords() {
        words = if (!fromCourse) {
            AppUtils.getTopicWords(this,topic)
        } else {
            loadVocabCourse(this,courseId)
        }
        words?.shuffle()
    }

    /**
     * Reads the extras first: level, then either the course id and title or the Topic, depending
     * on called_from_course. Localization loads before clearButton, whose text is playAgainText.
     * Slot tags are set to -1 before nextWord because resetPuzzle parses them as integers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.puzzle_game_form)

        language = UserPrefs.getLanguage(this)
        loadLocalization()

        // The extras bundle is required; a missing bundle or a missing Topic or course_title
        // throws.
        level = intent.extras!!.getInt("level")
        topic = ""
        if (intent.extras!!.containsKey("called_from_course"))
            fromCourse = intent.extras!!.getBoolean("called_from_course")
        if (fromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else {
            topic = intent.extras!!.getString("Topic")!!
        }

        findViewById<View>(ViewIds.btnBack).setOnClickListener(this)
        (findViewById<View>(ViewIds.relBack) as RelativeLayout).setOnClickListener(this)

        piecesLayout = findViewById(ViewIds.rel4Pics)

        pictureButton1 = findViewById(ViewIds.btnPic1)
        pictureButton2 = findViewById(ViewIds.btnPic2)
        pictureButton3 = findViewById(ViewIds.btnPic3)
        pictureButton4 = findViewById(ViewIds.btnPic4)

        clearButton = findViewById(ViewIds.btnClear)
        clearButton.text  = playAgainText
        clearButton.setOnClickListener(this)

        val title: TextView = findViewById(ViewIds.txtTitle)
        title.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf",this)
        title.text = if(!fromCourse) "Puzzle" else courseTitle
        pictureButton1.tag = -1
        pictureButton2.tag = -1
        pictureButton3.tag = -1
        pictureButton4.tag = -1
        imagesContainer = findViewById(ViewIds.imagesContainer)
        findViewById<View>(ViewIds.btnContinue).setOnClickListener(this)
        continueButton = findViewById(ViewIds.btnContinue)
        continueButton.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf",this)
        continueButton.text = VocabUtils.getContinueLabel(language)

        scoreText = findViewById<View>(ViewIds.txtScore) as TextView
        scoreText.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf",this)
        // Score starts from the saved value; animateScoreIncrement raises only this in-memory copy
        // and its label.
        score = UserPrefs.getScore(this)
        scoreText.text = score.toString()

        infoLayout = findViewById(ViewIds.relInfo)
        infoText = findViewById(ViewIds.txtInfo)

        rewardText = findViewById(ViewIds.txtReward)
        rewardText.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf",this)

        wordText = findViewById(ViewIds.txtWord)
        wordText.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf",this)

        // Must run before nextWord, which can call showResult and use courseResultLayout and
        // courseNextButton.
        setupViews()

        updateProgress()
        loadWords()
        // loadWords has to come first, because nextWord reads words with !!.
        nextWord()
    }

    /**
     * Hides the course result panel until showResult and routes the course-next and free-stickers
     * buttons to onClick.
     */
    private fun setupViews() {
        courseResultLayout = findViewById(ViewIds.relCourseResult)
        courseResultLayout.visibility = View.INVISIBLE
        val resultTitle = findViewById<TextView>(ViewIds.txtResultTitle)
        resultTitle.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf",this)
        val resultText = findViewById<TextView>(ViewIds.txtResultMessage)
        resultText.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf",this)
        val resultReward = findViewById<TextView>(ViewIds.txtResultReward)
        resultReward.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf",this)
        courseNextButton = findViewById(ViewIds.btnCourseNext)
        courseNextButton.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf",this)
        courseNextButton.setOnClickListener(this)
        VocabUtils.loadButtonImage(this,findViewById(ViewIds.btnFreeStickers), DrawableIds.freeStickers,100,100) // free stickers
        findViewById<ImageButton>(ViewIds.btnFreeStickers).setOnClickListener(this)
    }

    private var goodJobText:String = ""
    private var completedAllText:String = ""
    private var playAgainText:String = ""
    private var language:String = "en"

    /**
     * Results are read by position, so the keys, the defaults and the three assignments below must
     * stay in the same order.
     */
    private fun loadLocalization() {
        val result = lookupTranslations(
            this,
            "localization/puzzle_form.txt",
            language,
            arrayListOf("goodjob", "completed_all", "play_again"),
            arrayListOf("Good job", "You have completed the lessons", "Play again")
        )
        goodJobText = result[0]
        completedAllText = result[1]
        playAgainText = result[2]
    }

    /**
     * Shows the course result panel; every call in this class passes true.
     */
    private fun showResult(isPassed: Boolean) {
        courseResultLayout.visibility = View.VISIBLE
        findViewById<View>(ViewIds.resultOverlay).visibility = View.VISIBLE
        if (isPassed) {
            // success
            VocabUtils.loadResizedImage(this,findViewById<ImageView>(ViewIds.imgResult),DrawableIds.resultPassed,200,200)

            // The next button stays hidden and bounces in after 3000 ms, turning visible when that
            // animation starts.
            courseNextButton.visibility = View.INVISIBLE
            courseNextButton.setBackgroundResource(DrawableIds.buttonPassed)
            courseNextButton.text = "CONTINUE"
            Handler().postDelayed(object:Runnable{
                override fun run() {
                    YoYo.with(Techniques.BounceInDown)
                        .pivot(Float.MAX_VALUE,Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(1000)
                        .repeat(0)
                        .onStart{
                            courseNextButton.visibility = View.VISIBLE
                        }
                        .playOn(courseNextButton)
                }
            },3000)
            findViewById<TextView>(ViewIds.txtResultTitle).text = goodJobText
            findViewById<TextView>(ViewIds.txtResultMessage).text = "$completedAllText: '${intent.extras!!.getString("course_title")!!}'"
            // rating
            findViewById<TextView>(ViewIds.txtResultTitle).setTextColor(Color.rgb(46, 198, 70))
            findViewById<TextView>(ViewIds.txtResultReward).text = "+1"
            UserPrefs.addGifts(this,1)
            // save course progress
            if (level == 1) {
                if (courseId > UserPrefs.getVocabCoursePre(this)) {
                    UserPrefs.setVocabCoursePre(this,courseId)
                    UserPrefs.setVocabCourseScenePre(this,0)
                }
            } else if (level == 2) {
                if (courseId > UserPrefs.getVocabCourse(this)) {
                    UserPrefs.setVocabCourse(this,courseId)
                    UserPrefs.setVocabCourseScene(this,0)
                }
            }
            mediaPlayer = MediaPlayer.create(this, StringRes.soundCourseCompleted)
            // Start success sound
            prepareAndStartPlayer(mediaPlayer)
            // hide the continue button
            continueButton.visibility = View.INVISIBLE
            // success celebration
            playKonfettiLong(findViewById<KonfettiView>(ViewIds.konfettiView))

        } else {
            // Fail
            VocabUtils.loadResizedImage(this,findViewById<ImageView>(ViewIds.imgResult),DrawableIds.resultFailed,200,200)
            courseNextButton.setBackgroundResource(DrawableIds.buttonFailed)
            courseNextButton.text  = "Try again"
            findViewById<TextView>(ViewIds.txtResultTitle).text = "FAIL"
            findViewById<TextView>(ViewIds.txtResultMessage).text = "You have to pass all words"
            // rating
            findViewById<TextView>(ViewIds.txtResultTitle).setTextColor(Color.rgb(215, 20, 27))
            // Play fail sound
            mediaPlayer = MediaPlayer.create(this, StringRes.soundCourseFailed)
            prepareAndStartPlayer(mediaPlayer)
        }
        // Both outcomes bounce the result image in over 700 ms.
        YoYo.with(Techniques.BounceIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .playOn(findViewById(ViewIds.imgResult))
    }

    /**
     * In-memory score shown in scoreText, loaded from UserPrefs in onCreate.
     */
    private var score = 0
    /**
     * Advances wordIndex. In course mode the result appears as soon as the index reaches 1, so one
     * puzzle completes the course: from -1 the first call moves to 0 and plays that word, and the
     * next call moves to 1 and shows the result. Past the last word, topic mode wraps to 0 and
     * course mode shows the result.
     */
    private fun nextWord() {
        // With an empty list, size - 1 is -1, so the else branch runs: course mode shows the
        // result, and topic mode sets the index to 0, after which loadPuzzleParts falls into its
        // error toast.
        if (wordIndex < words!!.size - 1) {
            wordIndex++
            if (wordIndex >= 1 && fromCourse) {
                showResult(true)
                return
            }
        } else {
            // no more words
            if (fromCourse) {
                showResult(true)
                return
            } else
                wordIndex = 0
        }
        // continue
        infoLayout.visibility = View.INVISIBLE

        continueButton.visibility = View.INVISIBLE

        clearButton.visibility = View.VISIBLE
        // resetPuzzle already builds the parts. The slot listeners are then attached to all four
        // slots, including the empty ones it skipped, and the parts are built once more.
        resetPuzzle()

        pictureButton1.setOnDragListener(PartDragListener())
        pictureButton2.setOnDragListener(PartDragListener())
        pictureButton3.setOnDragListener(PartDragListener())
        pictureButton4.setOnDragListener(PartDragListener())

        loadPuzzleParts()
    }

    private lateinit var mediaPlayer: MediaPlayer
    /**
     * Routes by id every view registered with this listener in onCreate and setupViews.
     */
    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.btnBack, ViewIds.relBack -> {
                finish()
            }

            ViewIds.btnClear -> { // clear
                resetPuzzle()
            }

            ViewIds.btnContinue -> {
                nextWord()
            }

            ViewIds.btnFreeStickers -> { // free stickers
                startActivity(Intent(this, GetStickersForm::class.java))
            }

            // Opens the completion screen; FLAG_ACTIVITY_NO_HISTORY keeps it out of the back stack
            // once the user leaves it.
            ViewIds.btnCourseNext -> {
                val intent = Intent(this, CongratCompletionForm::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.putExtra("course_type", 1)
                intent.putExtra("course_title", courseTitle)
                intent.putExtra("level", level)
                startActivity(intent)
            }
        }

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Nested class that reaches the private infoLayout through the form passed in; it is posted
     * when the feedback animation starts.
     */
    internal class ShowInfoRunnable(private val form: PuzzleGameForm) : Runnable {
        override fun run() {
            form.infoLayout.visibility = View.VISIBLE
        }
    }
}
