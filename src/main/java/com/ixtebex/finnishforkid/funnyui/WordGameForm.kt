/*
 * A spelling game screen for one word at a time: it shows a picture, one empty answer tile per
 * letter, and twelve letter tiles that hold the word's letters scattered among random fillers. The
 * child taps letters to fill the answer. onCreate loads and filters the word list. loadNextWord
 * advances wordIndex and rebuilds both tile rows. placeLetter fills answer tiles and calls
 * checkAnswer, which scores a correct word and shows feedback. The next-word button runs
 * onSkipClick, which animates out and calls loadNextWord. Answer tiles are linked to letter tiles
 * through AnswerObject tags that hold view ids. At the end, topic mode shows a dialog and course
 * mode shows a result panel leading to ShuffledWordForm.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat

import com.ixtebex.finnishforkid.R.anim as AnimRes
import app.topics.AppUtils
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import com.ixtebex.finnishforkid.R.raw as StringRes
import app.topics.Topic
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.WordItem
import app.topics.VocabUtils
import app.topics.getBounceInLeft
import app.topics.getCourse
import app.topics.getSlideOutLeft
import app.topics.getSlideOutRight
import app.topics.initDatabase
import app.topics.loadVocabCourse
import app.topics.playKonfettiLong
import app.topics.prepareAndStartPlayer
import app.topics.startBounceLoop

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import nl.dionsegijn.konfetti.KonfettiView

import java.util.Collections
import java.util.Random

import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Handles the back, exit, next-word and course-continue buttons through onClick; letter and answer
 * tiles use their own click lambdas instead.
 */
class WordGameForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Reassigned to a new MediaPlayer for every tap sound and result sound; each one goes to
     * prepareAndStartPlayer, and the field keeps only the latest.
     */
    private lateinit var player: MediaPlayer

    /**
     * Position of the current word in words, kept one before the word to show because loadNextWord
     * increments it first: -1 shows word 0, and a saved value of 3 resumes at word 4.
     */
    private var wordIndex = 0
    /**
     * Pixel edge of each letter tile; computeTileSize replaces this default before any tile is
     * built.
     */
    private var tileSize = 50
    private var textSize = 30
    /**
     * Set when the word is solved, so taps on letter or answer tiles do nothing until loadNextWord
     * clears it.
     */
    private var answerLocked = false
    /**
     * Physical diagonal from getScreenDiagonalInches; above 4.7 the tile margins double from 9 to
     * 18 pixels.
     */
    private var screenInches = 0.0

    private lateinit var words: ArrayList<WordItem>
    private lateinit var topicStr: String
    private lateinit var scoreText: TextView
    private lateinit var feedbackText: TextView
    private lateinit var answerRow: LinearLayout
    private lateinit var letterRowTop: LinearLayout
    private lateinit var letterRowBottom: LinearLayout
    private lateinit var feedbackLayout: RelativeLayout
    private lateinit var starImage: ImageView
    private lateinit var pictureButton: ImageButton

    // Course-mode fields
    private var fromCourse = false
    /**
     * Compared with UserPrefs.getVocabCourse; per-word progress is saved and restored only when
     * courseId is greater.
     */
    private var courseId = 0
    private lateinit var courseTitle: String
    private lateinit var relCourseResult: RelativeLayout
    private lateinit var btnCourseNext: Button

    /**
     * Source of the filler letters used by fillLetterBoxes.
     */
    private val alphabet = arrayOf(
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
        "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    )

    /**
     * Twelve slots, one per letter tile: indices 0-5 go to the top row and 6-11 to the bottom,
     * matching tile ids 99900 to 99911.
     */
    private val letterBuffer = arrayOf("", "", "", "", "", "", "", "", "", "", "", "")

    /**
     * Tag on every tile. On an answer tile, state 0 means empty, a positive state is the id of the
     * letter tile whose letter was moved in, word is that letter, and correctWord is the expected
     * letter at that position. On a letter tile, word is its letter and state is 0, or -2 when the
     * letter is blank.
     */
    private inner class AnswerObject(var state: Int, var word: String, val correctWord: String = "")

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.g0)

        topicStr = ""
        // Course mode is on only when the extra is present and true; intent.extras must be
        // non-null or the !! throws.
        fromCourse = if (intent.extras!!.containsKey("called_from_course"))
            intent.extras!!.getBoolean("called_from_course") else false

        // Course mode needs course_id and course_title, and topic mode needs Topic; a missing
        // string extra throws through !!.
        if (fromCourse) {
            courseId = intent.extras!!.getInt("course_id")
            courseTitle = intent.extras!!.getString("course_title")!!
        } else {
            topicStr = intent.extras!!.getString("Topic")!!
        }

        // The database must be ready before getCourse is used below and in checkAnswer.
        initDatabase(this)
        // screenInches must be known before computeTileSize and the tile layout read it.
        screenInches = getScreenDiagonalInches()
        computeTileSize()

        scoreText = findViewById(ViewIds.Q6)
        val bold = "fonts/Dosis-Bold.ttf"
        scoreText.setTypeface(TypefaceCache.loadTypeface(bold, this))
        feedbackText = findViewById(ViewIds.u8)
        feedbackText.setTypeface(TypefaceCache.loadTypeface(bold, this))

        answerRow = findViewById(ViewIds.e5)
        letterRowTop = findViewById(ViewIds.O1)
        letterRowBottom = findViewById(ViewIds.P1)
        feedbackLayout = findViewById(ViewIds.L5)
        // The feedback panel stays hidden until checkAnswer fades it in.
        feedbackLayout.visibility = View.INVISIBLE

        val rightBtn = findViewById<Button>(ViewIds.v4)
        rightBtn.setTypeface(TypefaceCache.loadTypeface(bold, this))

        starImage = findViewById(ViewIds.U6)
        // Runs after starImage is assigned because it loads the star picture into it.
        setupViews()

        findViewById<View>(ViewIds.g).setOnClickListener(this)    // back
        findViewById<View>(ViewIds.f5).setOnClickListener(this)
        findViewById<View>(ViewIds.v4).setOnClickListener(this)   // next word

        val topicText = findViewById<TextView>(ViewIds.t2)
        topicText.setTypeface(TypefaceCache.loadTypeface(bold, this))

        // Topic mode shows the topic's English name, except for the topic string "-", which gets a
        // fixed title; course mode shows the course title.
        val displayTitle = if (!fromCourse) {
            if (!topicStr.equals("-", ignoreCase = true)) {
                Topic.valueOf(topicStr).englishName()
            } else "Word and picture"
        } else {
            intent.extras!!.getString("course_title")
        }
        topicText.text = displayTitle

        // Assigned before startRubberBandAnimation, which plays on this view.
        pictureButton = findViewById(ViewIds.H3)
        startRubberBandAnimation()

        // Course mode resumes from the saved index only while courseId is above the stored course
        // value; otherwise play starts at the first word.
        wordIndex = if (fromCourse && courseId > UserPrefs.getVocabCourse(this))
            UserPrefs.getWordGame(this)
        else -1

        answerLocked = false
        // Must run before loadNextWord, which hides relCourseResult.
        bindCourseViews()

        words = if (!fromCourse) AppUtils.getTopicWords(this, topicStr)!!
        else loadVocabCourse(this, courseId)

        // Keeps words of at most 9 characters with no space or hyphen after the first character.
        // Every kept word therefore fits among the 12 letter tiles and within the length cases in
        // buildAnswerTiles; a 10-letter word is dropped.
        val filtered = ArrayList<WordItem>()
        for (item in words) {
            if (item.word.length <= 9 && item.word.indexOf(" ") <= 0 && item.word.indexOf("-") <= 0) {
                filtered.add(item)
            }
        }
        words = filtered

        // filtered is the same list object as words, so shuffling it reorders words; course words
        // keep their loaded order.
        if (!fromCourse) Collections.shuffle(filtered)

        // Reorder the words using those already stored for this topic
        if (!fromCourse) {
            // Any failure here, including a null database, leaves the shuffled order in place.
            try {
                val db = getCourse()!!
                // Reads the words saved for this topic under key "9", the same key checkAnswer
                // writes solved words with. AppUtils.sortPassedLast receives them with the current
                // list, and its result becomes the play order.
                val storedWords = db.loadWords(topicStr.trim().lowercase(), "9")
                words = AppUtils.sortPassedLast(storedWords, words)
            } catch (_: Exception) {}
        }

        feedbackText.text = ""
        // Shows the first word; wordIndex -1 becomes 0 here.
        loadNextWord()
        updateScoreText()
    }

    // ── Word loading ──────────────────────────────────────────────────────────

    private fun loadNextWord() {
        relCourseResult.visibility = View.INVISIBLE
        // Advances only while a next word exists: with 10 words, index 8 moves to 9, and at index
        // 9 the list is finished.
        if (wordIndex < words.size - 1) {
            answerLocked = false
            feedbackText.setTextColor(Color.rgb(0, 0, 0))
            feedbackText.text = ""
            feedbackLayout.visibility = View.INVISIBLE
            // Incremented before rebuildTiles, the image load and fillLetterBoxes, all of which
            // read words[wordIndex].
            ++wordIndex
            rebuildTiles()
            VocabUtils.loadImageButton(this, pictureButton, words[wordIndex].imageName, 180, 180)
            // Must follow rebuildTiles because it writes letters and tags into the newly created
            // letter tiles.
            fillLetterBoxes()
            showOverlay()
        } else if (!fromCourse) {
            val dialog = AppUtils.showButtonDialog(this, "AWESOME! You've finished all words.", 140)
            val finishButton = dialog.findViewById<View>(ViewIds.dialogYes) as TextView
            finishButton.setOnClickListener {
                finishForm()
                dialog.dismiss()
            }
        } else {
            showResult(true)
        }
    }

    /**
     * Builds answer tiles first, then the twelve letter tiles; both rows are recreated for each
     * word, so old tags are dropped.
     */
    private fun rebuildTiles() {
        val wordLen = words[wordIndex].word.length
        buildAnswerTiles(wordLen)
        fillLetterRows()
    }

    // ── Letter board ──────────────────────────────────────────────────────────

    private fun fillLetterRows() {
        // The top row gets ids 99900-99905 and the bottom row gets 99906-99911.
        fillOptionRow(letterRowTop, 0)
        fillOptionRow(letterRowBottom, 6)
    }

    /**
     * Fills all twelve slots with random letters, then overwrites the first wordLen entries of a
     * shuffled list of positions with the word's letters in upper case. For a 5-letter word, 5
     * random tiles carry its letters and 7 carry fillers, and the fillers may repeat letters from
     * the word.
     */
    private fun fillLetterBoxes() {
        for (i in 1..12) {
            val letterIndex = Random().nextInt(alphabet.size - 1)
            letterBuffer[i - 1] = alphabet[letterIndex]
        }

        val positions = ArrayList<Int>()
        for (i in 0..11) positions.add(i)
        Collections.shuffle(positions)

        val wordLen = words[wordIndex].word.length
        for (i in 0 until wordLen) {
            letterBuffer[positions[i]] = words[wordIndex].word[i].toString().uppercase()
        }

        // One running index walks both rows in child order, so tile k gets letterBuffer[k]; this
        // holds because each row contains only the six TextViews made by fillOptionRow.
        var bufferIndex = 0
        for (i in 0 until letterRowTop.childCount) {
            val letterView = letterRowTop.getChildAt(i)
            if (letterView is TextView) {
                val tv = letterView
                tv.text = letterBuffer[bufferIndex]
                val answerObj = AnswerObject(0, letterBuffer[bufferIndex])
                if (letterBuffer[bufferIndex].equals("", ignoreCase = true)) answerObj.state = -2
                tv.tag = answerObj
                bufferIndex++
            }
        }

        for (i in 0 until letterRowBottom.childCount) {
            val letterView = letterRowBottom.getChildAt(i)
            if (letterView is TextView) {
                val tv = letterView
                tv.text = letterBuffer[bufferIndex]
                val answerObj = AnswerObject(0, letterBuffer[bufferIndex])
                if (letterBuffer[bufferIndex].equals("", ignoreCase = true)) answerObj.state = -2
                tv.tag = answerObj
                bufferIndex++
            }
        }
    }

    /**
     * Recreates six square letter tiles of tileSize for one row. The id 99900 + k is what
     * placeLetter stores in an answer tile, so answer_click can later find this tile again.
     */
    private fun fillOptionRow(row: LinearLayout, startIndex: Int) {
        row.removeAllViews()
        var k = startIndex
        while (k < startIndex + 6) {
            val tv = TextView(this)
            tv.setBackgroundResource(DrawableIds.t)
            tv.gravity = Gravity.CENTER
            tv.setTextColor(Color.rgb(255, 255, 255))
            val lp = LinearLayout.LayoutParams(tileSize, tileSize)
            lp.leftMargin = if (screenInches > 4.7f) 18 else 9
            lp.gravity = Gravity.CENTER
            tv.layoutParams = lp
            tv.typeface = TypefaceCache
                .loadTypeface("fonts/Dosis-Bold.ttf", this)
            tv.includeFontPadding = false
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 1, 200, 1, TypedValue.COMPLEX_UNIT_DIP)
            tv.tag = null
            tv.id = 99900 + k
            tv.setPadding(2, 2, 2, 2)
            // Each tap plays the tap sound before moving the letter.
            tv.setOnClickListener { view ->
                player = MediaPlayer.create(this, StringRes.m)
                prepareAndStartPlayer(player)
                placeLetter(view)
            }
            row.addView(tv)
            YoYo.with(Techniques.Wobble).duration(500L).repeat(1).playOn(tv)
            k++
        }
    }

    /**
     * Moves the tapped letter into the leftmost empty answer tile (state 0). The answer tile
     * records the letter tile's id and letter, and the letter tile is blanked so its letter cannot
     * be used twice; checkAnswer then runs. Blank letter tiles and a locked board are ignored. If
     * no answer tile is empty, the letter stays and only the check runs. Any exception ends the
     * tap silently.
     */
    private fun placeLetter(view: View) {
        try {
            if (answerLocked) return
            val selected = view as TextView
            if (selected.getText().toString() == "") return
            var target: TextView? = null
            for (i in 0 until answerRow.childCount) {
                val tag = answerRow.getChildAt(i).tag
                val answerObj = tag as AnswerObject
                if (answerObj.state != 0) continue
                target = answerRow.getChildAt(i) as TextView
                break
            }
            if (target != null) {
                val targetTag = target.tag as AnswerObject
                targetTag.state = view.id
                targetTag.word = selected.getText().toString()
                selected.text = ""
                target.text = targetTag.word
                YoYo.with(Techniques.Bounce).duration(600L).repeat(0).playOn(target)
            }
            checkAnswer()

        } catch (_: Exception) {}
    }

    // ── Tile building ─────────────────────────────────────────────────────────

    private fun buildAnswerTiles(wordLen: Int) {
        // Sizes answer tiles from the screen width in pixels, using integer division.
        val display = windowManager.getDefaultDisplay()
        val size = Point()
        display.getSize(size)
        // The tile edge is the width divided by the letter count, less 10, capped by a maximum
        // that depends on the length. On a 1080-pixel width, 5 letters gives 206, capped to 1080/8
        // = 135; 9 letters gives 110, capped to 1080/10 - 10 = 98.
        val tilePx = size.x / wordLen - 10
        var maxPx = size.x / 8
        if (wordLen >= 8) {
            when (wordLen) {
                8 -> maxPx = size.x / 9 - 10
                9 -> maxPx = size.x / 10 - 10
                10 -> maxPx = size.x / 11 - 10
                11 -> maxPx = size.x / 12 - 10
            }
        }
        val capped = min(tilePx, maxPx)

        // Old tiles and their tags are discarded; each new tile starts empty with state 0.
        answerRow.removeAllViews()
        val word = words[wordIndex].word
        for (i in 0 until wordLen) {
            val tile = TextView(this)
            tile.setBackgroundResource(DrawableIds.s)
            tile.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
            tile.includeFontPadding = false
            tile.gravity = Gravity.CENTER
            tile.setTextColor(Color.rgb(255, 255, 255))
            val lp = LinearLayout.LayoutParams(capped, capped)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tile, 1, 200, 1, TypedValue.COMPLEX_UNIT_DIP)
            // Only tiles after the first get a left margin, so the row has no leading gap.
            if (i > 0) {
                if (screenInches > 4.7f) lp.leftMargin = 18
                else lp.leftMargin = 9
            }
            lp.gravity = Gravity.CENTER
            tile.layoutParams = lp
            tile.gravity = Gravity.CENTER
            // The expected letter keeps the word's own case.
            tile.tag = AnswerObject(0, "", word[i].toString())
            tile.setPadding(2, 2, 2, 2)
            // Tapping a filled answer tile returns its letter through answer_click.
            tile.setOnClickListener { view ->
                player = MediaPlayer.create(this, StringRes.m)
                prepareAndStartPlayer(player)
                answer_click(view)
            }
            answerRow.addView(tile)
        }
    }

    /**
     * Sets the letter tile edge to an eighth of the screen width less 10, so 1080 pixels gives
     * 125; the 4.7-inch split picks the text size.
     */
    private fun computeTileSize() {
        val display = windowManager.getDefaultDisplay()
        val size = Point()
        display.getSize(size)
        tileSize = size.x / 8 - 10
        textSize = if (screenInches <= 4.7f) 27 else 30
    }

    // ── Overlay ───────────────────────────────────────────────────────────────

    // The animation is built but never started
    private fun showOverlay() {
        val animation: Animation = AlphaAnimation(1.0f, 1.0f)
        animation.duration = 0L
        animation.fillAfter = true
    }

    // The animation is built but never started
    private fun hideOverlay() {
        val animation: Animation = AlphaAnimation(0.5f, 0.5f)
        animation.duration = 0L
        animation.fillAfter = true
    }

    // ── Answer checking ───────────────────────────────────────────────────────

    private fun checkAnswer() {
        // collectAnswer returns empty until every answer tile holds a letter, so partial answers
        // are never judged.
        val answer = collectAnswer()
        if (answer.equals("", ignoreCase = true)) return
        if (answer.length != words[wordIndex].word.length) return
        // The comparison ignores case, so the upper-case letters from the tiles match the word.
        if (!answer.equals(words[wordIndex].word.lowercase(), ignoreCase = true)) {
            // A wrong full answer colours the tiles and leaves them filled; the child takes
            // letters back through answer_click, which restores the backgrounds.
            markWrongAnswers()
            return
        }

        // The board stays locked from here until loadNextWord.
        answerLocked = true

        player = MediaPlayer.create(this, StringRes.p)
        prepareAndStartPlayer(player)

        // Five points per solved word; in course mode the solved index is saved so onCreate can
        // resume after it.
        UserPrefs.addPoints(this, 5)
        if (fromCourse && courseId > UserPrefs.getVocabCourse(this))
            UserPrefs.setWordGame(this, wordIndex)
        AppUtils.setRemainder(AppUtils.getPageIndex() + 5)

        topics.AppUtils.addAccumulatedBonus(this)
        // The bonus label shows the same 5 points just added.
        findViewById<TextView>(ViewIds.j).text = "+5"
        updateScoreText()

        // Show feedback panel
        YoYo.with(Techniques.FadeIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0L).duration(500L).repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    feedbackLayout.visibility = View.VISIBLE
                    feedbackLayout.alpha = 1.0f
                }
                override fun onAnimationEnd(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            .playOn(feedbackLayout)

        // Keeps the answer row above the feedback panel that was just made visible.
        answerRow.bringToFront()
        playStarAnimation()
        resetTileBackgrounds()
        hideOverlay()

        // Store the solved word for this topic
        if (!fromCourse) {
            // Remembers the solved word for this topic under key "9" when the database is
            // available; onCreate uses these words to order the next session.
            val db = getCourse()
            if (db != null) {
                db.insertWordIfAbsent(
                    words[wordIndex],
                    topicStr.lowercase(),
                    "9"
                )
            }
        }

        // Play the answer animations
        try {
            // j2 is hidden and k2 bounces out; after 500 ms, j2 bounces in from the left and
            // becomes visible as that animation starts.
            findViewById<View>(ViewIds.j2).visibility = View.INVISIBLE
            YoYo.with(AppUtils.getBounceOut())
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0).duration(700).repeat(0)
                .playOn(findViewById(ViewIds.k2))

            Handler().postDelayed({
                YoYo.with(getBounceInLeft())
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0).duration(500).repeat(0)
                    .withListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            findViewById<View>(ViewIds.j2).visibility = View.VISIBLE
                        }
                        override fun onAnimationEnd(animation: Animator) {}
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    .playOn(findViewById(ViewIds.j2))
            }, 500L)
        } catch (_: Exception) {}
    }

    /**
     * Joins the answer tiles' texts and returns the result only when its length equals the word
     * length, otherwise empty. Each placed letter is one character, so this means every tile is
     * filled.
     */
    private fun collectAnswer(): String {
        var result = ""
        val wordLen = words[wordIndex].word.length
        var letters = ""
        for (i in 0 until answerRow.childCount) {
            val tile = answerRow.getChildAt(i) as TextView
            if (tile.tag == null) continue
            letters += (answerRow.getChildAt(i) as TextView).text
        }
        if (letters.length == wordLen) result = letters
        return result
    }

    /**
     * Puts the wrong-answer background on the answer tiles, skipping any tile whose state is -1.
     */
    private fun markWrongAnswers() {
        for (i in 0 until answerRow.childCount) {
            val tile = answerRow.getChildAt(i) as TextView
            if ((tile.tag as AnswerObject).state == -1) continue
            tile.setBackgroundResource(DrawableIds.N1)
        }
    }

    /**
     * Restores the normal answer background after a letter is taken back, undoing
     * markWrongAnswers.
     */
    private fun resetAnswerBackgrounds() {
        for (i in 0 until answerRow.childCount) {
            val tile = answerRow.getChildAt(i) as TextView
            if ((tile.tag as AnswerObject).state == -1) continue
            tile.setBackgroundResource(DrawableIds.s)
        }
    }

    /**
     * Gives every answer tile the solved background.
     */
    private fun resetTileBackgrounds() {
        for (i in 0 until answerRow.childCount) {
            val tv = answerRow.getChildAt(i) as TextView
            tv.setBackgroundResource(DrawableIds.C0)
        }
    }

    // ── UI helpers ────────────────────────────────────────────────────────────

    private fun setupViews() {
        // Sets fonts for the k2 text and the bonus label, loads the star from app assets, and
        // starts the looping animations on j2 and the next-word button.
        findViewById<TextView>(ViewIds.k2)
            .setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))
        findViewById<TextView>(ViewIds.j)
            .setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))

        val starUri = Uri.parse("file:///android_asset/images/star1_1.png")
        Glide.with(this).load(starUri).into(starImage)

        VocabUtils.playTadaAnimation(findViewById<View>(ViewIds.j2))
        startBounceLoop(findViewById<View>(ViewIds.v4))
    }

    /**
     * The star animation plays only while the star is visible; j2 is then raised above sibling
     * views.
     */
    private fun playStarAnimation() {
        if (starImage.visibility == View.VISIBLE) {
            val anim = AnimationUtils.loadAnimation(this, AnimRes.a)
            starImage.startAnimation(anim)
        }
        findViewById<View>(ViewIds.j2).bringToFront()
    }

    /**
     * Plays a rubber-band wobble on the picture after 3 seconds and restarts the same animator
     * each time it ends, so the picture keeps wobbling; errors on restart are ignored.
     */
    private fun startRubberBandAnimation() {
        try {
            YoYo.with(Techniques.RubberBand)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(3000).duration(600).repeat(0)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        try {
                            animation.start()
                        } catch (_: Exception) {
                        }
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                .playOn(pictureButton)
        } catch (_: Exception) {
        }
    }

    /**
     * g and f5 both close the screen, v4 moves to the next word without scoring, and O, the course
     * result button, opens ShuffledWordForm.
     */
    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.g, ViewIds.f5 -> {
                finishForm()
            }
            ViewIds.v4 -> {
                onSkipClick()
            }
            ViewIds.O -> {
                startShuffledWordForm()
            }
        }
    }

    /**
     * Returns a letter from an answer tile. Its state holds the id of the letter tile the letter
     * came from, so that tile gets the letter back and the answer tile is emptied; for example, a
     * letter taken from tile 99903 restores tile 99903. Empty tiles (state 0) ignore taps.
     */
    fun answer_click(v: View) {
        if (answerLocked) return
        val answerObj = v.tag as AnswerObject
        if (answerObj.state > 0) {
            val letterView = findViewById<View>(answerObj.state) as TextView
            letterView.text = answerObj.word
            answerObj.state = 0
            (v as TextView).text = ""
            resetAnswerBackgrounds()
        }
    }

    /**
     * Writes a tagged view's letter back to the view whose id is in its state, clears the tag and
     * text, and clears the feedback text; untagged views and a locked board are ignored.
     */
    fun imgAnswer_Click(v: View) {
        if (answerLocked) return
        if (v.tag != null) {
            val answerObj = (v.tag as AnswerObject)
            val targetView = findViewById<View>(answerObj.state) as TextView
            targetView.text = answerObj.word
            v.tag = null
            (v as TextView).text = ""
            feedbackText.text = ""
        }
    }

    /**
     * The system back key behaves like the on-screen back button.
     */
    override fun onBackPressed() = finishForm()

    private fun finishForm() {
        finish()
    }

    /**
     * Width and height in pixels divided by their dpi give inches, and Pythagoras combines them.
     * For example, 1080 x 1920 at 440 dpi gives 2.45 and 4.36 inches, a diagonal of about 5.0, so
     * the larger margins apply.
     */
    private fun getScreenDiagonalInches(): Double {
        val dm = DisplayMetrics()
        windowManager.getDefaultDisplay().getMetrics(dm)
        val inchW = dm.widthPixels.toDouble() / dm.xdpi.toDouble()
        val inchH = dm.heightPixels.toDouble() / dm.ydpi.toDouble()
        return sqrt(inchW.pow(2.0) + inchH.pow(2.0))
    }

    // ── Course result ─────────────────────────────────────────────────────────

    private fun bindCourseViews() {
        // Hidden at start; showResult reveals it once the course's words are done.
        relCourseResult = findViewById(ViewIds.k5)
        relCourseResult.visibility = View.INVISIBLE

        val bold = "fonts/Dosis-Bold.ttf"

        val resultText = findViewById<TextView>(ViewIds.e7)
        resultText.typeface = TypefaceCache.loadTypeface(bold, this)

        val scoreLabel = findViewById<TextView>(ViewIds.C7)
        scoreLabel.typeface = TypefaceCache.loadTypeface(bold, this)

        btnCourseNext = findViewById(ViewIds.O)
        btnCourseNext.typeface = TypefaceCache.loadTypeface(bold, this)
        // Routes the result button to onClick, case O.
        btnCourseNext.setOnClickListener(this)
    }

    /**
     * Replaces the game with the result panel. On a pass in course mode with courseId above the
     * stored value, the saved word index is reset to -1 so the course restarts from its first
     * word. The scene is set to 3 when courseId is above that value. A pass also plays the success
     * sound and confetti and reveals CONTINUE after 3 seconds. A fail shows the fail texts and Try
     * again.
     */
    private fun showResult(passed: Boolean) {
        relCourseResult.visibility = View.VISIBLE
        feedbackLayout.visibility = View.INVISIBLE
        answerRow.visibility = View.INVISIBLE

        if (passed) {
            if (fromCourse && courseId > UserPrefs.getVocabCourse(this)) UserPrefs.setWordGame(this, -1)
            VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.K2), DrawableIds.D2, 200, 200)
            // Hidden now and shown when the delayed bounce starts, 3 seconds later.
            btnCourseNext.visibility = View.INVISIBLE
            btnCourseNext.setBackgroundResource(DrawableIds.E)
            btnCourseNext.text = "CONTINUE"
            Handler().postDelayed({
                YoYo.with(Techniques.BounceInDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0).duration(1000).repeat(0)
                    .onStart { _ -> btnCourseNext.visibility = View.VISIBLE }
                    .playOn(btnCourseNext)
            }, 3000L)
            findViewById<TextView>(ViewIds.e7).text = "WELL-DONE"
            findViewById<TextView>(ViewIds.C7).text = ""
            findViewById<TextView>(ViewIds.e7).setTextColor(Color.rgb(46, 198, 70))
            player = MediaPlayer.create(this, StringRes.c)
            prepareAndStartPlayer(player)
            if (courseId > UserPrefs.getVocabCourse(this)) UserPrefs.setVocabCourseScene(this, 3)
            val konfettiView = findViewById<View>(ViewIds.e9)
            playKonfettiLong(konfettiView as KonfettiView)
        } else {
            VocabUtils.loadResizedImage(this, findViewById<ImageView>(ViewIds.K2), DrawableIds.H2, 200, 200)
            btnCourseNext.setBackgroundResource(DrawableIds.G)
            btnCourseNext.text = "Try again"
            findViewById<TextView>(ViewIds.e7).text = "FAIL"
            findViewById<TextView>(ViewIds.C7).text = "You have to pass all words"
            findViewById<TextView>(ViewIds.e7).setTextColor(Color.rgb(215, 20, 27))
            player = MediaPlayer.create(this, StringRes.g)
            prepareAndStartPlayer(player)
        }

        // The result image bounces in for both outcomes.
        YoYo.with(Techniques.BounceIn)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0).duration(700).repeat(0)
            .playOn(findViewById(ViewIds.K2))
    }

    /**
     * Slides k2 out to the left, then after 300 ms slides j2 out to the right and loads the next
     * word when that ends. No points are given, and on the last word this leads to the end dialog
     * or the course result.
     */
    fun onSkipClick() {
        try {
            YoYo.with(getSlideOutLeft())
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0).duration(300).repeat(0)
                .playOn(findViewById<View>(ViewIds.k2))

            Handler().postDelayed({
                YoYo.with(getSlideOutRight())
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0).duration(300).repeat(0)
                    .withListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            findViewById<View>(ViewIds.j2).visibility = View.VISIBLE
                        }
                        override fun onAnimationEnd(animation: Animator) {
                            loadNextWord()
                        }
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    .playOn(findViewById<View>(ViewIds.j2))
            }, 300L)
        } catch (_: Exception) {}
    }

    /**
     * Shows the total stored in UserPrefs; it is refreshed at start and after each solved word.
     */
    private fun updateScoreText() {
        scoreText.text = UserPrefs.getScore(this).toString()
    }

    /**
     * Opens ShuffledWordForm with the same course extras this screen reads in onCreate; NO_HISTORY
     * keeps that screen off the back stack once the user leaves it.
     */
    private fun startShuffledWordForm() {
        val shuffledIntent = Intent(this, ShuffledWordForm::class.java)
        shuffledIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        shuffledIntent.putExtra("called_from_course", true)
        shuffledIntent.putExtra("course_id", courseId)
        shuffledIntent.putExtra("course_title", courseTitle)
        startActivity(shuffledIntent)
    }
}
