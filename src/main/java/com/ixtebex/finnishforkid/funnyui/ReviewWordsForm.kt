/*
 * Shows a course's vocabulary one word at a time: a picture, the word as rows of letter tiles, a
 * second line chosen by the user's language, and the word's audio. From there the learner can open
 * the course's practice games. onCreate reads the course id, title and level from the intent,
 * wires every view to one click handler, loads the words, then sets wordPos to -1 and calls
 * nextForm so the first word appears. Moving next or back wraps around the list and goes through
 * animateFormChange, which fills in the new word only once the slide-out animation ends. The
 * spelling feature chains letter sounds through MediaPlayer completion callbacks, using lineNum
 * and letterIndex as a shared cursor. The step buttons are coloured and gated by saved course and
 * scene progress.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import topics.OnSwipeTouchListener
import app.topics.TypefaceCache
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.WordItem
import app.topics.getAdaptiveBannerSize
import app.topics.UserPrefs.getHideAds
import app.topics.UserPrefs.getLanguage
import app.topics.UserPrefs.getScore
import app.topics.loadVocabCourse as getTopicWords
import app.topics.UserPrefs.getVocabCourse
import app.topics.UserPrefs.getVocabCoursePre
import app.topics.UserPrefs.getVocabCourseScene
import app.topics.UserPrefs.getVocabCourseScenePre
import app.topics.VocabUtils.loadImageButton
import app.topics.lookupTranslations
import app.topics.playAudioAsset
import app.topics.playMediaItem
import topics.AppUtils.prepareActivity as setup
import java.util.Locale

/**
 * A single onClick dispatches every button and tap area by view id. Swipes on the picture are
 * handled by a separate touch listener.
 */
class ReviewWordsForm : BaseActivity(), View.OnClickListener {

    /**
     * Stays null unless loadAd runs, which happens only when the hide-ads preference is 0.
     */
    private var adView: AdView? = null

    /**
     * A new MediaPlayer is assigned for each playback. Only the instance currently held here is
     * released by animateFormChange, the start buttons and onDestroy.
     */
    private lateinit var player: MediaPlayer
    /**
     * Filled by loadWords from the course id. Every read checks wordPos against its size.
     */
    private lateinit var data: ArrayList<WordItem>
    private var courseId = 0
    /**
     * Index of the shown word. It is -1 only before the first nextForm, and next and back wrap it
     * around the list.
     */
    private var wordPos = 0
    private lateinit var textWord: TextView
    private lateinit var textSubWord: TextView
    private lateinit var btnImage: ImageButton
    private lateinit var btnReady: Button
    /**
     * Direction of the last move. animateFormChange uses it to pick the slide-out and bounce-in
     * animations.
     */
    private var isNext = false
    private lateinit var courseTitle: String
    /**
     * From the "level" extra. Value 1 selects the four-step layout and the "Pre" progress
     * preferences, and value 2 selects all eight steps. For other values the start button and the
     * level-dependent steps do nothing.
     */
    private var levelGroup = 0
    /**
     * The three rows hold letter tiles for up to three space-separated parts of the word, in
     * order.
     */
    private var layoutLines1: LinearLayout? = null
    private var layoutLines2: LinearLayout? = null
    private var layoutLines3: LinearLayout? = null
    /**
     * Compared with 4.7 in setWordSize to choose the gap between letter tiles.
     */
    private var screenDensity: Double = 0.0
    /**
     * letterIndex and lineNum form the spelling cursor: the tile index within a row and the row
     * index.
     */
    private var letterIndex = 0
    private var lineNum = 0
    /**
     * Holds the handler for the 200 ms pause between spelled letters.
     */
    private var h: Handler? = null
    private lateinit var btnSpell: Button
    /**
     * The eight step buttons in step order. For level 1 onCreate trims the list to four, so
     * indices then refer to the remaining buttons.
     */
    private lateinit var btnSteps: ArrayList<Button>

    /**
     * Lazy, so the font loads on first use, after the activity context exists.
     */
    private val font: Typeface by lazy { TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this) }

    /**
     * Step i gets colour i once it is reached, running from light to dark green. The array has
     * exactly eight entries, one per step.
     */
    private val separateColorsList = arrayOf(
        Color.parseColor("#63FF7E"),
        Color.parseColor("#47EC52"),
        Color.parseColor("#3FD547"),
        Color.parseColor("#36B93E"),
        Color.parseColor("#169924"),
        Color.parseColor("#12801E"),
        Color.parseColor("#106E1A"),
        Color.parseColor("#285B20")
    )
    /**
     * Grey used for steps the learner has not reached yet.
     */
    private val notActiveColor = Color.parseColor("#C0C2BE")

    /**
     * Stops the current audio and re-enables spelling, then slides the picture out for 200 ms.
     * Only when that animation ends does it load the new word's image, text, subtitle and tiles,
     * play its audio, and bounce the picture and word in. Because of this, the content changes
     * while the picture is off screen.
     */
    private fun animateFormChange() {
        // The isInitialized check is needed because nothing has been played before the first word,
        // and release errors are ignored.
        try { if (::player.isInitialized) player.release() } catch (e: Exception) {}
        btnSpell.isEnabled = true
        btnSpell.setBackgroundResource(DrawableIds.btnSpellNormal)
        var animationOut: Techniques = Techniques.SlideOutRight
        var animationIn: Techniques = Techniques.BounceInLeft
        // Moving back reverses both animations: slide out to the left, bounce in from the right.
        if (!isNext) {
            animationOut = Techniques.SlideOutLeft
            animationIn = Techniques.BounceInRight
        }
        YoYo.with(animationOut)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0L)
            .duration(200L)
            .repeat(0)
            .withListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // With an empty word list, nextForm sets wordPos to 0, this check fails, and
                    // nothing is loaded.
                    if (wordPos >= 0 && wordPos < data.size) {
                        val word = data[wordPos]
                        loadImageButton(this@ReviewWordsForm, btnImage, word.getImageName(), 200, 200)
                        textWord.text = word.getSubject()
                        showSubWord(word)
                        // Rebuilds the tile rows for the new word. This also abandons any
                        // highlight left from a previous spelling run.
                        setSpellingText(word.getSubject())
                        player = MediaPlayer()
                        playMediaItem(this@ReviewWordsForm, word, null, player)
                        YoYo.with(animationIn)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0L)
                            .duration(400L)
                            .repeat(0)
                            .playOn(btnImage)
                        YoYo.with(Techniques.BounceInDown)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0L)
                            .duration(400L)
                            .repeat(0)
                            .playOn(textWord)
                    }
                    // The ready button appears only on the last word. For example, with 5 words it
                    // shows at wordPos 4. With an empty list, 0 never equals -1, so it stays
                    // hidden.
                    if (wordPos == data.size - 1) {
                        btnReady.visibility = View.VISIBLE
                        YoYo.with(Techniques.BounceIn)
                            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                            .interpolate(AccelerateDecelerateInterpolator())
                            .delay(0L)
                            .duration(400L)
                            .repeat(0)
                            .playOn(btnReady)
                    } else btnReady.visibility = View.INVISIBLE
                }
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            .playOn(btnImage)
    }

    /**
     * Wraps forward. With 5 words, 4 becomes 0, and the initial -1 becomes 0.
     */
    private fun nextForm() {
        isNext = true
        wordPos = if (wordPos < data.size - 1) wordPos + 1 else 0
        animateFormChange()
    }

    private fun exitForm() { finish() }

    /**
     * Wraps backward. With 5 words, 0 becomes 4.
     */
    private fun backForm() {
        isNext = false
        wordPos = if (wordPos > 0) wordPos - 1 else data.size - 1
        animateFormChange()
    }

    /**
     * Back closes the screen straight away, with no confirmation.
     */
    override fun onBackPressed() { exitForm() }

    /**
     * Buttons that act locally return early. Step buttons either assign an intent or return, so
     * the shared code at the end always has an intent when it is reached. A step opens only if the
     * course is already past (courseId at or below the saved course) or the saved scene equals
     * that step's scene number.
     */
    override fun onClick(v: View) {
        val id = v.id
        val intent: Intent
        when (id) {
            ViewIds.btnClose, ViewIds.layoutClose -> {
                exitForm()
                return
            }
            ViewIds.btnPrevious, ViewIds.layoutPrevious -> {
                backForm()
                return
            }
            ViewIds.btnNext, ViewIds.layoutNext -> {
                nextForm()
                return
            }
            // Start and ready both stop audio, reset the spell button, and open the game at the
            // learner's current progress for the level.
            ViewIds.btnStart, ViewIds.layoutStart, ViewIds.btnReady -> {
                try { if (::player.isInitialized) player.release() } catch (e: Exception) {}
                btnSpell.isEnabled = true
                btnSpell.setBackgroundResource(DrawableIds.btnSpellNormal)
                when (levelGroup) {
                    1 -> openNextGameLevel1()
                    2 -> openNextGameLevel2()
                }
                return
            }
            ViewIds.btnHear -> {
                replayWord()
                return
            }
            ViewIds.btnSpell -> {
                wordStartSpell()
                return
            }
            ViewIds.btnStep1 -> {
                // Example: saved course 3, this courseId 4, saved scene 2. Since 4 > 3 and 2 != 0,
                // the tap is ignored. Only the step matching the current scene opens until the
                // course is completed.
                if (courseId <= getVocabCourse(this) || getVocabCourseScene(this) == 0) {
                    intent = makeCourseIntent(PicturePickForm::class.java)
                } else return
            }
            ViewIds.btnStep2 -> {
                // Level 1 checks the "Pre" preferences and numbers its four steps 0 to 3 (buttons
                // 2, 5, 6 and 8). Level 2 numbers buttons 1 to 8 as scenes 0 to 7.
                when (levelGroup) {
                    1 -> {
                        intent = if (courseId <= getVocabCoursePre(this) || getVocabCourseScenePre(this) == 0) {
                            makeCourseIntent(GameMediumForm::class.java)
                        } else return
                    }
                    2 -> {
                        intent = if (courseId <= getVocabCourse(this) || getVocabCourseScene(this) == 1) {
                            makeCourseIntent(GameMediumForm::class.java)
                        } else return
                    }
                    else -> return
                }
            }
            ViewIds.btnStep3 -> {
                intent = if (courseId <= getVocabCourse(this) || getVocabCourseScene(this) == 2) {
                    makeCourseIntent(WordGameNewForm::class.java)
                } else return
            }
            ViewIds.btnStep4 -> {
                intent = if (courseId <= getVocabCourse(this) || getVocabCourseScene(this) == 3) {
                    makeCourseIntent(ShuffledWordForm::class.java)
                } else return
            }
            ViewIds.btnStep5 -> {
                when (levelGroup) {
                    1 -> {
                        intent = if (courseId <= getVocabCoursePre(this) || getVocabCourseScenePre(this) == 1) {
                            makeCourseIntent(MatchGameNewForm::class.java, true)
                        } else return
                    }
                    2 -> {
                        intent = if (courseId <= getVocabCourse(this) || getVocabCourseScene(this) == 4) {
                            makeCourseIntent(MatchGameNewForm::class.java, true)
                        } else return
                    }
                    else -> return
                }
            }
            ViewIds.btnStep6 -> {
                when (levelGroup) {
                    1 -> {
                        intent = if (courseId <= getVocabCoursePre(this) || getVocabCourseScenePre(this) == 2) {
                            makeCourseIntent(PictureMemoryForm::class.java, true)
                        } else return
                    }
                    2 -> {
                        intent = if (courseId <= getVocabCourse(this) || getVocabCourseScene(this) == 5) {
                            makeCourseIntent(PictureMemoryForm::class.java, true)
                        } else return
                    }
                    else -> return
                }
            }
            ViewIds.btnStep7 -> {
                intent = if (courseId <= getVocabCourse(this) || getVocabCourseScene(this) == 6) {
                    makeCourseIntent(MatchTheHalvesForm::class.java)
                } else return
            }
            ViewIds.btnStep8 -> {
                when (levelGroup) {
                    1 -> {
                        intent = if (courseId <= getVocabCoursePre(this) || getVocabCourseScenePre(this) == 3) {
                            makeCourseIntent(PuzzleGameForm::class.java)
                        } else return
                    }
                    2 -> {
                        intent = if (courseId <= getVocabCourse(this) || getVocabCourseScene(this) == 7) {
                            makeCourseIntent(PuzzleGameForm::class.java)
                        } else return
                    }
                    else -> return
                }
            }
            else -> return
        }
        // The title is passed on so the game screens can keep showing the course name.
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    /**
     * For an unfinished level 1 course, the saved "Pre" scene picks the game. A scene outside 0 to
     * 3 opens nothing. For a course already passed, it always starts from the first level 1 game.
     */
    private fun openNextGameLevel1() {
        val intent: Intent = if (courseId > getVocabCoursePre(this)) {
            when (getVocabCourseScenePre(this)) {
                0 -> makeCourseIntent(GameMediumForm::class.java)
                1 -> makeCourseIntent(MatchGameNewForm::class.java, true)
                2 -> makeCourseIntent(PictureMemoryForm::class.java, true)
                3 -> makeCourseIntent(PuzzleGameForm::class.java)
                else -> return
            }
        } else makeCourseIntent(GameMediumForm::class.java)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    /**
     * Same logic as openNextGameLevel1 for level 2, with scenes 0 to 7 mapped to the eight games
     * in step order. A completed course restarts at the first game.
     */
    private fun openNextGameLevel2() {
        val intent: Intent = if (courseId > getVocabCourse(this)) {
            when (getVocabCourseScene(this)) {
                0 -> makeCourseIntent(PicturePickForm::class.java)
                1 -> makeCourseIntent(GameMediumForm::class.java)
                2 -> makeCourseIntent(WordGameNewForm::class.java)
                3 -> makeCourseIntent(ShuffledWordForm::class.java)
                4 -> makeCourseIntent(MatchGameNewForm::class.java, true)
                5 -> makeCourseIntent(PictureMemoryForm::class.java, true)
                6 -> makeCourseIntent(MatchTheHalvesForm::class.java)
                7 -> makeCourseIntent(PuzzleGameForm::class.java)
                else -> return
            }
        } else makeCourseIntent(PicturePickForm::class.java)
        intent.putExtra("course_title", courseTitle)
        startActivity(intent)
    }

    /**
     * Adds the extras every game receives: level, course id and a from-course marker. When
     * wordCountMode is true, the match and memory games also get a words_count of 6.
     */
    private fun makeCourseIntent(cls: Class<*>, wordCountMode: Boolean = false): Intent {
        val i = Intent(this, cls)
        i.addFlags(1073741824)
        i.putExtra("level", levelGroup)
        i.putExtra("called_from_course", true)
        i.putExtra("course_id", courseId)
        if (wordCountMode) i.putExtra("words_count", 6)
        return i
    }

    /**
     * Bounces the picture and replays the current word's audio on a fresh player. Any exception is
     * ignored, so a failed replay is silent.
     */
    private fun replayWord() {
        try {
            val bounce = YoYo.with(Techniques.Bounce)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0L).duration(400L).repeat(0)
            bounce.playOn(btnImage)
            if (wordPos >= 0 && wordPos < data.size) {
                player = MediaPlayer()
                val word = data[wordPos]
                playMediaItem(this, word, null, player)
            }
        } catch (e: Exception) {}
    }

    /**
     * Resets the cursor to the first letter of the first row. The spell button stays disabled for
     * the whole chain, and that disabled state also blocks taps on single tiles.
     */
    private fun wordStartSpell() {
        lineNum = 0
        letterIndex = 0
        btnSpell.isEnabled = false
        btnSpell.setBackgroundResource(DrawableIds.btnSpellDisabled)
        spellWord()
    }

    // Plays the current letter, then moves on letter by letter and line by line
    private fun spellWord() {
        try {
            // Splitting on spaces gives the same parts that setSpellingText laid out, so lineNum
            // lines up with the tile rows.
            val words = data[wordPos].getSubject().split(" ")
            if (lineNum < words.size) {
                highlightCurrentLetter()
                val str = words[lineNum]
                // The letter is lowercased to build the asset name, for example 'K' gives
                // "audio/k_2.mp3". A missing asset throws, and the catch below re-enables the
                // button.
                val chars = str[letterIndex].toString()
                player = MediaPlayer()
                val afd = assets.openFd("audio/" + chars.lowercase(Locale.ROOT) + "_2.mp3")
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // The current tile is un-highlighted before the cursor moves, because
                // clearLetterHighlight reads the cursor. Example with "ab cd": after 'b' (index 1
                // of a 2-letter part), lineNum becomes 1 and letterIndex 0, then 'c' plays 200 ms
                // later. After 'd' the button is re-enabled.
                player.setOnCompletionListener { p ->
                    p.release()
                    clearLetterHighlight()
                    if (letterIndex < str.length - 1) {
                        letterIndex++
                        h = Handler()
                        h!!.postDelayed(Runnable { continueSpelling() }, 200)
                    } else if (lineNum < words.size - 1) {
                        lineNum++
                        letterIndex = 0
                        h = Handler()
                        h!!.postDelayed(Runnable { continueSpellingNextSyllable() }, 200)
                    } else {
                        btnSpell.isEnabled = true
                        btnSpell.setBackgroundResource(DrawableIds.btnSpellNormal)
                    }
                }
                // Playback starts only after asynchronous preparation finishes. The completion
                // listener set above then continues the chain.
                player.setOnPreparedListener { p -> startPlayback(p) }
                player.prepareAsync()
            }
        } catch (e: Exception) {
            btnSpell.isEnabled = true
            btnSpell.setBackgroundResource(DrawableIds.btnSpellNormal)
        }
    }

    /**
     * Both continuations re-enter spellWord, which reads the already advanced cursor.
     */
    private fun continueSpelling() { spellWord() }
    private fun continueSpellingNextSyllable() { spellWord() }

    private fun startPlayback(p: MediaPlayer) {
        p.start()
    }

    /**
     * Marks the tile at the cursor as active and bounces it. Cursor rows beyond the third match no
     * branch, so later parts are spelled aloud with no tile shown.
     */
    private fun highlightCurrentLetter() {
        try {
            when (lineNum) {
                0 -> {
                    layoutLines1?.getChildAt(letterIndex)?.setBackgroundResource(DrawableIds.letterTileActive)
                    YoYo.with(Techniques.Bounce).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0L).duration(200L).repeat(0)
                        .playOn(layoutLines1?.getChildAt(letterIndex))
                }
                1 -> {
                    layoutLines2?.getChildAt(letterIndex)?.setBackgroundResource(DrawableIds.letterTileActive)
                    YoYo.with(Techniques.Bounce).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0L).duration(200L).repeat(0)
                        .playOn(layoutLines2?.getChildAt(letterIndex))
                }
                2 -> {
                    layoutLines3?.getChildAt(letterIndex)?.setBackgroundResource(DrawableIds.letterTileActive)
                    YoYo.with(Techniques.Bounce).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0L).duration(200L).repeat(0)
                        .playOn(layoutLines3?.getChildAt(letterIndex))
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * Puts the normal background back on the tile at the cursor, so it must run before lineNum or
     * letterIndex changes.
     */
    private fun clearLetterHighlight() {
        try {
            val t: View? = when (lineNum) {
                0 -> layoutLines1?.getChildAt(letterIndex)
                1 -> layoutLines2?.getChildAt(letterIndex)
                2 -> layoutLines3?.getChildAt(letterIndex)
                else -> null
            }
            t?.setBackgroundResource(DrawableIds.letterTile)
        } catch (e: Exception) {}
    }

    /**
     * Empties all three rows, then fills one row per space-separated part. A single-word subject
     * leaves rows two and three empty, and parts after the third are not shown. An exception stops
     * the remaining rows from being filled.
     */
    private fun setSpellingText(str: String) {
        try {
            layoutLines1?.removeAllViews()
            layoutLines2?.removeAllViews()
            layoutLines3?.removeAllViews()
            val words = str.split(" ")
            setWordSize(layoutLines1, words[0])
            if (words.size >= 2) setWordSize(layoutLines2, words[1])
            if (words.size >= 3) setWordSize(layoutLines3, words[2])
        } catch (e: Exception) {}
    }

    /**
     * Builds one square tile per character. The side length is the width share minus 10, capped by
     * a limit that shrinks for 8 to 11 letters. Example at 1080 px wide: "kissa" gives min(206,
     * 135) = 135. A 10-letter part gives min(98, 88) = 88. A 12-letter part gives min(80, 135) =
     * 80. An empty part divides by zero, and the caller's catch handles that.
     */
    private fun setWordSize(layout: LinearLayout?, str: String) {
        val display = windowManager.defaultDisplay
        val size = Point()
        // Uses the display width in pixels as the basis for the tile size.
        display.getSize(size)
        var mustBePixels = size.x / str.length - 10
        var maxPixels = size.x / 8
        if (str.length == 8) maxPixels = size.x / 9 - 10
        if (str.length == 9) maxPixels = size.x / 10 - 10
        if (str.length == 10) maxPixels = size.x / 11 - 10
        if (str.length == 11) maxPixels = size.x / 12 - 10
        if (mustBePixels >= maxPixels) mustBePixels = maxPixels
        layout?.removeAllViews()
        for (i in 0 until str.length) {
            val textViewDynamic = TextView(this)
            textViewDynamic.setBackgroundResource(DrawableIds.letterTile)
            textViewDynamic.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
            textViewDynamic.includeFontPadding = false
            val c = str[i].toString()
            textViewDynamic.text = c.uppercase(Locale.ROOT)
            textViewDynamic.gravity = Gravity.CENTER
            textViewDynamic.setTextColor(Color.rgb(255, 255, 255))
            val lp = LinearLayout.LayoutParams(mustBePixels, mustBePixels)
            // Lets the letter text scale to fill whatever tile size was computed above.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textViewDynamic, 1, 200, 1, 1)
            if (i > 0) {
                // The margin goes only between tiles, not before the first one.
                if (screenDensity > 4.7f) lp.leftMargin = 18 else lp.leftMargin = 9
            }
            lp.gravity = Gravity.CENTER
            textViewDynamic.layoutParams = lp
            textViewDynamic.gravity = Gravity.CENTER
            textViewDynamic.tag = 1
            textViewDynamic.setPadding(2, 2, 2, 2)
            // Tapping a tile plays that letter only while no spelling chain is running, which is
            // signalled by the spell button being enabled.
            textViewDynamic.setOnClickListener { n ->
                if (btnSpell.isEnabled) {
                    player = MediaPlayer()
                    val letter = textViewDynamic.text.toString()
                    playAudioAsset(this, letter, player)
                    YoYo.with(Techniques.Bounce)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0L).duration(200L).repeat(0)
                        .playOn(n)
                }
            }
            layout?.addView(textViewDynamic)
        }
    }

    /**
     * Chooses which WordItem field to show under the word for the app language. Finnish shows an
     * empty line. An unlisted language returns early, so the previous word's subtitle stays on
     * screen.
     */
    private fun showSubWord(word: WordItem) {
        val text: String = when (getLanguage(this)) {
            "en" -> word.getPhonetic()
            "cns" -> word.getInformal()
            "cnt" -> word.getSlang()
            "bn" -> word.getUsageNote()
            "fi" -> ""
            "ar" -> word.getAnswer()
            "de" -> word.getUsage()
            "uk" -> word.getForm()
            "vi" -> word.getSynonym()
            "hi" -> word.getRegion()
            "he" -> word.getMood()
            "po" -> word.getMemo()
            "nb" -> word.getPlural()
            "cs" -> word.getFormal()
            "gr" -> word.getTheme()
            "da" -> word.getVariant()
            "es" -> word.getExample()
            "fr" -> word.getDefinition()
            "hu" -> word.getGloss()
            "id" -> word.getHint()
            "it" -> word.getTag()
            "ja" -> word.getCategory()
            "ko" -> word.getLevel()
            "ms" -> word.getAlternate()
            "nl" -> word.getContext()
            "pt" -> word.getOrigin()
            "ro" -> word.getKind()
            "ru" -> word.getNote()
            "sv" -> word.getLabel()
            "th" -> word.getTranslation()
            "tr" -> word.getSource()
            else -> return
        }
        textSubWord.text = text
    }

    /**
     * For an unfinished course, steps before the saved scene are coloured, the rest are grey, and
     * the current step shakes (1 s, repeated 30 times). Example: scene 3 colours steps 0 to 2 and
     * shakes step 3. Scene 8 colours all eight with no shake. A completed course colours all
     * eight.
     */
    private fun updateStepsLevel2() {
        if (courseId > getVocabCourse(this)) {
            val scene = getVocabCourseScene(this)
            for (i in 0 until scene) btnSteps[i].setBackgroundColor(separateColorsList[i])
            for (i in scene until 8) btnSteps[i].setBackgroundColor(notActiveColor)
            if (scene < 8) {
                YoYo.with(Techniques.Shake)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0L).duration(1000L).repeat(30)
                    .playOn(btnSteps[scene])
            }
        } else {
            for (i in 0..7) btnSteps[i].setBackgroundColor(separateColorsList[i])
        }
    }

    /**
     * Level 1 version: it uses the "Pre" progress and only four steps. It must run after onCreate
     * has trimmed btnSteps to those four, which onResume ensures.
     */
    private fun updateStepsLevel1() {
        if (courseId > getVocabCoursePre(this)) {
            val scene = getVocabCourseScenePre(this)
            for (i in 0 until scene) btnSteps[i].setBackgroundColor(separateColorsList[i])
            for (i in scene until 4) btnSteps[i].setBackgroundColor(notActiveColor)
            if (scene < 4) {
                YoYo.with(Techniques.Shake)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0L).duration(1000L).repeat(30)
                    .playOn(btnSteps[scene])
            }
        } else {
            for (i in 0..3) btnSteps[i].setBackgroundColor(separateColorsList[i])
        }
    }

    /**
     * Identifies the level 2 only steps by their layout labels "1", "3", "4" and "7", which are
     * indices 0, 2, 3 and 6. It must be called before onCreate renumbers the remaining buttons, or
     * the labels would no longer match.
     */
    private fun isHiddenStep(b: Button): Boolean {
        return b.text == "1" || b.text == "3" || b.text == "4" || b.text == "7"
    }

    /**
     * Collapses a step by editing its layout params in place. This takes effect because it runs in
     * onCreate, before the first layout pass.
     */
    private fun hideStep(n: Int) {
        val lp = btnSteps[n].layoutParams
        lp.width = 0
    }

    /**
     * Creates a banner in the ad container and hides it when loading fails. Creation errors,
     * including a missing ad class at runtime, also hide it. The size is set before loadAd,
     * because the banner needs a size before a request.
     */
    private fun loadAd() {
        try {
            val layout = findViewById<View>(ViewIds.layoutAds) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Hide the banner ad container if the ad fails to load
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    // Show the banner ad container
                    adView!!.visibility = View.VISIBLE
                }
            })
            adView!!.setVisibility(View.VISIBLE)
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

    /**
     * Keys and defaults are parallel lists, and the results are read by position. All three lists,
     * and the assignments below, must keep the same order.
     */
    private fun loadLabels() {
        val keys = arrayListOf(

            "hear", "spell", "ready", "learning", "tap_to_speak", "speak", "start"
        )

        val defaults = arrayListOf(

            "Hear", "Spell", "Ready", "Learning", "Tap to speak", "Speak", "Start"
        )

        val labels = lookupTranslations(this, "localization/review_word_form.txt", language, keys, defaults)

        labelHear = labels[0]

        labelSpell = labels[1]

        labelReady = labels[2]

        labelLearning = labels[3]

        labelTapToSpeak = labels[4]

        labelSpeak = labels[5]

        labelStart = labels[6]
    }

    /**
     * Shows the saved score from preferences.
     */
    private fun updateCounter() {
        val txtScore = findViewById<TextView>(ViewIds.textScore)
        txtScore.setText(getScore(this).toString())
    }

    /**
     * Errors while loading words are swallowed, so the screen continues with whatever data holds.
     */
    private fun loadWords() {
        try {
            data = getTopicWords(this, courseId)
        } catch (e: Exception) {}
    }

    /**
     * Replaced by the saved language in onCreate before loadLabels reads it.
     */
    private var language: String = "en"
    private var labelHear = ""
    private var labelSpell = ""
    private var labelReady = ""
    private var labelLearning = ""
    private var labelTapToSpeak = ""
    private var labelSpeak = ""
    private var labelStart = ""

    /**
     * The order of steps matters. Extras come first because later steps use courseId and
     * levelGroup, and the language must be set before labels load. Words must load before the
     * first nextForm, and the level 1 trimming happens after the step buttons are collected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityReviewWords)
        // The extras bundle and the course_title string are required, and the non-null assertions
        // throw if either is absent.
        courseId = intent.extras!!.getInt("course_id")
        courseTitle = intent.extras!!.getString("course_title")!!
        levelGroup = intent.extras!!.getInt("level")
        layoutLines1 = findViewById<View>(ViewIds.layoutLine1) as? LinearLayout
        layoutLines2 = findViewById<View>(ViewIds.layoutLine2) as? LinearLayout
        layoutLines3 = findViewById<View>(ViewIds.layoutLine3) as? LinearLayout
        btnSpell = findViewById(ViewIds.btnSpell)
        setup(this)

        language = getLanguage(this)
        loadLabels()

        (findViewById<View>(ViewIds.textLearning) as TextView).typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<TextView>(ViewIds.textLearning).text = labelLearning
        (findViewById<View>(ViewIds.textScore) as? TextView)?.typeface = font
        (findViewById<View>(ViewIds.btnHear) as? Button)?.typeface = font
        (findViewById<View>(ViewIds.btnSpell) as? Button)?.typeface = font
        (findViewById<View>(ViewIds.btnClose) as ImageButton).setOnClickListener(this)
        (findViewById<View>(ViewIds.layoutClose) as RelativeLayout).setOnClickListener(this)
        findViewById<TextView>(ViewIds.btnStart).typeface = font

        textWord = findViewById(ViewIds.textWord)
        textWord.typeface = font
        textSubWord = findViewById(ViewIds.textSubWord)
        findViewById<ImageButton>(ViewIds.btnPrevious).setOnClickListener(this)
        findViewById<ImageButton>(ViewIds.btnNext).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnStart).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.layoutPrevious).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.layoutNext).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.layoutStart).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnHear).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnSpell).setOnClickListener(this)

        btnSteps = ArrayList()
        btnSteps.add(findViewById(ViewIds.btnStep1))
        btnSteps.add(findViewById(ViewIds.btnStep2))
        btnSteps.add(findViewById(ViewIds.btnStep3))
        btnSteps.add(findViewById(ViewIds.btnStep4))
        btnSteps.add(findViewById(ViewIds.btnStep5))
        btnSteps.add(findViewById(ViewIds.btnStep6))
        btnSteps.add(findViewById(ViewIds.btnStep7))
        btnSteps.add(findViewById(ViewIds.btnStep8))

        for (b in btnSteps) b.setOnClickListener(this)
        // Colours all eight steps using level 2 rules, before any trimming. onResume then
        // recolours using the rules for the actual level.
        updateStepsLevel2()
        btnImage = findViewById(ViewIds.btnImage)
        // Swiping right goes to the previous word and swiping left to the next, matching the slide
        // direction of each.
        btnImage.setOnTouchListener(object : OnSwipeTouchListener(this@ReviewWordsForm) {
            override fun onSwipeRight() {
                backForm()
            }
            override fun onSwipeLeft() {
                nextForm()
            }
        })
        btnReady = findViewById(ViewIds.btnReady)
        btnReady.typeface = font
        btnReady.setOnClickListener(this)

        loadWords()

        updateCounter()
        // Starting at -1 means nextForm's increment lands on the first word, shown with the
        // forward animation.
        wordPos = -1
        nextForm()
        // Level 1 collapses steps 1, 3, 4 and 7 and drops them from the list, so indices 0 to 3
        // map to the remaining four.
        if (levelGroup == 1) {
            hideStep(0)
            hideStep(2)
            hideStep(3)
            hideStep(6)
            // Level 1 only keeps four of the eight steps
            btnSteps.removeAll { b -> isHiddenStep(b) }
            // Relabels the remaining buttons so they read 1 to 4 in their new order.
            btnSteps[0].text = "1"
            btnSteps[1].text = "2"
            btnSteps[2].text = "3"
            btnSteps[3].text = "4"
        }
        findViewById<Button>(ViewIds.btnHear).text = labelHear
        btnSpell.text = labelSpell
        btnReady.text = labelReady
        findViewById<Button>(ViewIds.btnStart).text = labelStart
        // Lets the translated labels shrink from 22 down to 12 to fit their buttons.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(ViewIds.btnHear), 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnSpell, 12, 22, 1, 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btnReady, 12, 22, 1, 2)
        // Ads load only when the hide-ads preference is 0.
        if (getHideAds(this) == 0) loadAd()
    }

    /**
     * Releases the last assigned player so audio stops when the screen is destroyed.
     */
    public override fun onDestroy() {
        super.onDestroy()
        try { if (::player.isInitialized) player.release() } catch (e: Exception) {}
    }

    /**
     * Recolours the steps on every return, for example after finishing a game, so newly reached
     * steps show up.
     */
    public override fun onResume() {
        super.onResume()
        try { if (levelGroup == 1) updateStepsLevel1() else if (levelGroup == 2) updateStepsLevel2() } catch (e: Exception) {}
    }
}
