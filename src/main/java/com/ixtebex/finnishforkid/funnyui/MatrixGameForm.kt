/*
 * Runs a drag-and-drop picture puzzle: questions are read from an asset text file, shuffled, and
 * shown one at a time as four picture slots, one of which is blank and waits for a drop. onCreate
 * wires the views and then calls updateScore, loadQuestions, setupLayout and showQuestion in that
 * order. showQuestion fills the slots and builds the draggable choices in the FlowLayout. A
 * TouchListener starts a drag that carries the picture name, and the DragListener on the blank
 * slot takes the drop, sets answered and calls checkAnswer, which scores the answer through
 * showResult. The continue button slides the result panel away before the next question is shown.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.content.ClipData
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import topics.MatrixQuestion
import com.ixtebex.finnishforkid.R.raw as RawIds
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.AppUtils
import app.topics.getSlideOutLeft
import app.topics.prepareAndStartPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import org.apmem.tools.layouts.FlowLayout
import java.io.BufferedReader
import java.io.InputStreamReader

class MatrixGameForm : BaseActivity(), View.OnClickListener {

    /**
     * Filled and shuffled once in loadQuestions. index points into it and starts at -1, so the
     * first showQuestion call moves it to 0.
     */
    private lateinit var data: ArrayList<MatrixQuestion>
    private var index: Int = -1
    /**
     * Set true when a choice is dropped and reset by showQuestion. While it is true, touches start
     * no drag and DragListener ignores every event.
     */
    private var answered = false

    private lateinit var btnPic1: ImageButton
    private lateinit var btnPic2: ImageButton
    private lateinit var btnPic3: ImageButton
    private lateinit var btnPic4: ImageButton

    private lateinit var imagesContainer: FlowLayout  // Container for the draggable options
    private lateinit var relInfo: RelativeLayout
    private lateinit var txtInfo: TextView
    private lateinit var txtReward: TextView
    private lateinit var btnContinue: Button
    private lateinit var txtScore: TextView

    /**
     * Assigned again in showResult for each answer, with the correct or the wrong sound.
     */
    private lateinit var player: MediaPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.matrixGame)

        findViewById<View>(ViewIds.btnBack).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.relBack).setOnClickListener(this)

        btnPic1 = findViewById(ViewIds.btnPic1)
        btnPic2 = findViewById(ViewIds.btnPic2)
        btnPic3 = findViewById(ViewIds.btnPic3)
        btnPic4 = findViewById(ViewIds.btnPic4)

        imagesContainer = findViewById(ViewIds.imagesContainer)

        relInfo = findViewById(ViewIds.relInfo)
        txtInfo = findViewById(ViewIds.txtInfo)
        txtReward = findViewById(ViewIds.txtReward)
        txtReward.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        findViewById<View>(ViewIds.btnContinue).setOnClickListener(this)
        btnContinue = findViewById(ViewIds.btnContinue)
        btnContinue.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        txtScore = findViewById(ViewIds.txtScore)
        txtScore.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(ViewIds.txtTitle).typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(ViewIds.txtInfo).typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        // showQuestion reads data[index], so loadQuestions must run before it and must leave at
        // least one question in data.
        updateScore()
        loadQuestions()
        setupLayout()
        showQuestion()
    }

    private fun loadQuestions() {
        data = ArrayList()
        val inputStream = assets.open("files/matrix_game.txt")
        val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        // useLines closes the reader once the sequence has been consumed.
        reader.useLines { lines ->
            lines.forEach {
                // Blank lines and lines starting with // are skipped. Every other line is split on
                // | and needs at least seven fields: four puzzle images, then three extra choices.
                if (it.isNotBlank() && !it.trim().startsWith("//")) {
                    val parts = it.trim().split("|")
                    var optionCount = 0

                    // A trailing @ selects the vocab folder and is removed, otherwise the
                    // matrixgame folder is used: "cat@" becomes "vocab/cat" and "cat" becomes
                    // "matrixgame/cat".
                    var image1 = parts[0]
                    image1 = if (image1.endsWith("@", true)) "vocab/" + image1.substring(0, image1.length - 1) else "matrixgame/" + image1

                    var image2 = parts[1]
                    image2 = if (image2.endsWith("@", true)) "vocab/" + image2.substring(0, image2.length - 1) else "matrixgame/" + image2

                    var image3 = parts[2]
                    // A trailing * marks the missing piece and is stripped before the @ check, so
                    // "dog*@" becomes "vocab/dog" with optionCount 3. If both the third and fourth
                    // fields are starred, the fourth is checked later and optionCount ends as 4.
                    if (image3.endsWith("*", true)) {
                        image3 = image3.substring(0, image3.length - 1)
                        optionCount = 3
                    }
                    image3 = if (image3.endsWith("@", true)) "vocab/" + image3.substring(0, image3.length - 1) else "matrixgame/" + image3

                    var image4 = parts[3]
                    if (image4.endsWith("*", true)) {
                        image4 = image4.substring(0, image4.length - 1)
                        optionCount = 4
                    }
                    image4 = if (image4.endsWith("@", true)) "vocab/" + image4.substring(0, image4.length - 1) else "matrixgame/" + image4

                    var option1 = parts[4]
                    option1 = if (option1.endsWith("@", true)) "vocab/" + option1.substring(0, option1.length - 1) else "matrixgame/" + option1

                    var option2 = parts[5]
                    option2 = if (option2.endsWith("@", true)) "vocab/" + option2.substring(0, option2.length - 1) else "matrixgame/" + option2

                    var option3 = parts[6]
                    option3 = if (option3.endsWith("@", true)) "vocab/" + option3.substring(0, option3.length - 1) else "matrixgame/" + option3

                    data.add(MatrixQuestion(image1, image2, image3, image4, option1, option2, option3, optionCount))
                }
            }
        }

        // Question order is randomised again on every launch of the screen.
        data.shuffle()
    }

    private fun setupLayout() {
    }

    private fun showQuestion() {
        // Wraps to 0 after the last question, so with three questions index runs 0, 1, 2, 0.
        index = if (index < data.size - 1) index + 1 else 0

        answered = false
        relInfo.visibility = View.INVISIBLE
        btnContinue.visibility = View.INVISIBLE

        val q = data[index]

        // Set images for btnPic1 and btnPic2
        loadImage(btnPic1, q.image1, 150, 150)
        loadImage(btnPic2, q.image2, 150, 150)

        // Collect all options in a list
        val options = mutableListOf<String>()

        // The starred image is not shown. Its slot gets the dropTarget picture and the only drag
        // listener, and the other slot's listener is cleared. The starred image is also added to
        // options, so the right answer is always among the choices.
        if (q.optionCount == 3) {
            loadImage(btnPic4, q.image4, 150, 150)
            VocabUtils.loadButtonImage(applicationContext, btnPic3, DrawableIds.dropTarget, 100, 100)
            options.add(q.image3)
            btnPic3.setOnDragListener(DragListener())
            btnPic4.setOnDragListener(null)
        } else if (q.optionCount == 4) {
            loadImage(btnPic3, q.image3, 150, 150)
            VocabUtils.loadButtonImage(applicationContext, btnPic4, DrawableIds.dropTarget, 100, 100)
            options.add(q.image4)
            btnPic4.setOnDragListener(DragListener())
            btnPic3.setOnDragListener(null)
        }

        // Add the three remaining options
        options.add(q.option1)
        options.add(q.option2)
        options.add(q.option3)

        // Shuffle options and dynamically add them to the FlowLayout
        options.shuffle()
        imagesContainer.removeAllViews()
        options.forEach { addImageOption(it) }
    }

    private fun addImageOption(imageName: String) {
        val imageButton = ImageButton(this).apply {
            // The tag holds the folder-prefixed name. TouchListener sends it as the drag text, and
            // checkAnswer compares it with the answer.
            tag = imageName
            loadImage(this, imageName, 120, 120)
            scaleType = ImageView.ScaleType.FIT_XY
            setPadding(0, 0, 0, 0)
            setBackgroundColor(Color.TRANSPARENT)

            // The size is 80 dp converted to pixels, while the margins below are raw pixels.
            val sizeInPixels = AppUtils.dpToPx(80f, context)
            layoutParams = FlowLayout.LayoutParams(sizeInPixels, sizeInPixels).apply {
                setMargins(10, 10, 0, 0)
            }

            setOnTouchListener(TouchListener())  // Enable dragging
        }
        imagesContainer.addView(imageButton)
    }

    private fun loadImage(imageButton: ImageButton, imageName: String, width: Int, height: Int) {
        try {
            val bmpUri = Uri.parse("file:///android_asset/images/$imageName.png")
            Glide.with(this)
                .load(bmpUri)
                .apply(RequestOptions().placeholder(DrawableIds.blankImage).error(DrawableIds.blankImage)
                    .override(width, height))
                .into(imageButton)
        } catch (e: Exception) {
        }
    }

    private fun checkAnswer(selectedImage: String) {
        try {
            val q = data[index]
            // The correct answer is whichever of image3 or image4 was starred. The comparison
            // ignores case.
            val selected = if (q.optionCount == 3) q.image3 else q.image4
            if (selected.equals(selectedImage, ignoreCase = true)) {
                showResult(true)
            } else {
                showResult(false)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A correct answer adds 2 points, refreshes the score and plays correctSound. A wrong answer
     * gives no points and plays wrongSound. Either way relInfo then bounces in over 800 ms.
     */
    private fun showResult(correct: Boolean) {
        try {
            if (correct) {
                relInfo.setBackgroundResource(DrawableIds.correctBackground)
                txtInfo.text = "CORRECT"
                txtReward.text = "+2"
                UserPrefs.addPoints(this, 2)
                AppUtils.setRemainder(AppUtils.getPageIndex() + 2)
                topics.AppUtils.addAccumulatedBonus(this)
                updateScore()
                player = MediaPlayer.create(applicationContext, RawIds.correctSound)
            } else {
                relInfo.setBackgroundResource(DrawableIds.wrongBackground)
                txtInfo.text = "WRONG"
                txtReward.text = "+0"
                player = MediaPlayer.create(applicationContext, RawIds.wrongSound)
            }
            prepareAndStartPlayer(player)
            YoYo.with(Techniques.BounceInLeft)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(800)
                .repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        // relInfo was made INVISIBLE by showQuestion. It is made visible once the
                        // bounce animation starts, so it does not show before it begins to move.
                        android.os.Handler().post {
                            relInfo.visibility = View.VISIBLE
                        }
                    }

                    override fun onAnimationEnd(animation: Animator) {}

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}

                })
                .playOn(relInfo)
        } catch (e: Exception) {
        }
    }

    private inner class TouchListener : View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // The drag starts on the first ACTION_MOVE, not on touch down. The view is passed as
            // the local state, and it is hidden so that only the drag shadow follows the finger.
            if (motionEvent.action == MotionEvent.ACTION_MOVE && !answered) {
                // Remembered so that ACTION_DRAG_ENDED can show the choice again if it was not
                // dropped.
                draggedButton = view as? ImageButton
                val data = ClipData.newPlainText("image_name", view.tag.toString())
                val shadowBuilder = View.DragShadowBuilder(view)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    view.startDragAndDrop(data, shadowBuilder, view, 0)
                } else {
                    @Suppress("DEPRECATION")
                    view.startDrag(data, shadowBuilder, view, 0)
                }
                view.visibility = View.INVISIBLE
                return true
            }
            return false
        }
    }

    /**
     * Set by TouchListener when a drag starts and cleared by DragListener when the drag ends.
     */
    private var draggedButton: ImageButton? = null

    inner class DragListener : View.OnDragListener {
        override fun onDrag(v: View, event: DragEvent): Boolean {
            // Returning true even here keeps the slot registered for the events of later drags.
            if (answered) { // Prevent multiple interactions
                return true
            }

            when (event.action) {
                // The slot shows dropTargetHover while a drag is over it, and ACTION_DRAG_EXITED
                // puts dropTarget back.
                DragEvent.ACTION_DRAG_ENTERED -> VocabUtils.loadButtonImage(
                    applicationContext,
                    v as ImageButton,
                    DrawableIds.dropTargetHover,
                    100,
                    100
                )

                DragEvent.ACTION_DRAG_EXITED -> VocabUtils.loadButtonImage(
                    applicationContext,
                    v as ImageButton,
                    DrawableIds.dropTarget,
                    100,
                    100
                )

                // The clip text is the dragged button's tag. It is drawn in the slot, marks the
                // question answered and is checked, and only then does btnContinue appear.
                DragEvent.ACTION_DROP -> {
                    // Show the dropped image in the target and check it
                    val item: ClipData.Item = event.clipData.getItemAt(0)
                    @Suppress("DEPRECATION") val text: String = item.getText().toString()
                    loadImage(v as ImageButton, text, 150, 150)
                    answered = true
                    checkAnswer(text)
                    btnContinue.visibility = View.VISIBLE
                }

                // After a drop, answered is already true, so this branch runs only for drags that
                // end elsewhere. event.result is then false and the choice reappears in the
                // FlowLayout. A dropped choice stays hidden from the touch handler.
                DragEvent.ACTION_DRAG_ENDED -> {
                    if (event.result) {
                        draggedButton?.visibility = View.INVISIBLE
                    } else {
                        draggedButton?.visibility = View.VISIBLE
                    }
                    draggedButton = null
                }
            }
            return true
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Both back controls close the screen.
            ViewIds.btnBack, ViewIds.relBack -> finish()
            ViewIds.btnContinue -> {
                // relInfo slides out in 300 ms. showQuestion is posted only after the animation
                // ends, and it hides relInfo and loads the next question.
                YoYo.with(getSlideOutLeft())
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(300)
                    .repeat(0)
                    .withListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}

                        override fun onAnimationEnd(animation: Animator) {
                            android.os.Handler().post {
                                showQuestion()
                            }
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationRepeat(animation: Animator) {}

                    })
                    .playOn(relInfo)
            }
        }
    }

    private fun updateScore() {
        // Shows the stored total from UserPrefs, which includes points added in showResult.
        txtScore.text = UserPrefs.getScore(this).toString()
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
}
