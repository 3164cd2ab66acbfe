/*
 * Shows the ABC course as a scrolling map of letter buttons, two per row, and starts a lesson when
 * the learner taps an unlocked letter or the Continue button. Progress is the count of completed
 * lessons from UserPrefs.getAbcCourse; showExplainer copies it into currentIndex, which the
 * adapter reads to mark letters unlocked, locked or next. Every path into a lesson goes through
 * launchRocket, which is guarded by the busy flag and chains delayed animations that end by
 * opening ABCScenesForm. onResume re-reads progress, redraws the rows and clears busy once the
 * learner returns.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.AppUtils
import app.topics.VocabUtils
import app.topics.getAdaptiveBannerSize
import app.topics.initDatabase
import app.topics.lookupTranslations
import com.ixtebex.finnishforkid.R.id as ViewIds
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.util.Locale

/**
 * Activity that owns the letter map, the explainer panel, the star counter, the rocket animation
 * and an optional banner ad.
 */
class ABCMapForm : BaseActivity(), View.OnClickListener {

    private lateinit var lstList: ListView
    private var adView: AdView? = null
    private lateinit var adapter: LetterAdapter
    private lateinit var relExplainer: RelativeLayout
    private lateinit var txtExplain: TextView

    /**
     * Uppercase letter the Continue button opens; it is only assigned while lessons remain, which
     * is why onClick checks lastLevel before reading it.
     */
    private lateinit var currentChar: String

    /**
     * Rows of the map, built by loadData; getCharAt and scrollToCurrent search it by lesson index.
     */
    private lateinit var data: ArrayList<LetterItem>
    /**
     * Count of completed lessons as last read by showExplainer; the adapter treats indices up to
     * it as done and currentIndex + 1 as the next lesson.
     */
    private var currentIndex = 0
    /**
     * Loaded lazily on first use, which happens after setContentView in onCreate, so the activity
     * context is ready.
     */
    private val font: Typeface by lazy { TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this) }
    /**
     * Set while a rocket animation is running so a second tap cannot start another one; it is
     * cleared only in onResume.
     */
    private var busy = false
    private lateinit var imgRocketCat: ImageView
    private lateinit var relRunningBgr: RelativeLayout
    /**
     * Highest lesson index on the map, the one given to "ö"; progress at or above it means the
     * course is complete.
     */
    private val lastLevel: Int = 29

    /**
     * Translated UI strings, filled by loadTexts before showExplainer or the listeners use them.
     */
    private var language: String = ""
    private var courseTitle: String = ""
    private var greeting: String = ""
    private var firstLessonText: String = ""
    private var praiseText: String = ""
    private var currentLessonText: String = ""
    private var amazingText: String = ""
    private var completedText: String = ""
    /**
     * One map row: the left and right letters, their lesson indices and a row colour code from 0
     * to 4. An index of -1 marks a slot with no letter.
     */
    class LetterItem(
        var leftIndex: Int,
        var rightIndex: Int,
        var leftChar: String,
        var rightChar: String,
        var color: Int
    )

    /**
     * Allows a tap on any letter up to one past the current progress, so finished lessons can be
     * replayed and the next one started. A tap further ahead names the next lesson in a dialog
     * instead; for example, with progress 5, tapping "Hh" (index 8) shows the lesson for 'F'
     * (index 6).
     */
    private val leftClickListener = View.OnClickListener {
        val clickedButton = it as Button
        /**
         * The button text is the letter twice, as in "Aa", so the first character is the uppercase
         * letter.
         */
        val character: String = clickedButton.text.toString().substring(0, 1)
        val level: Int = UserPrefs.getAbcCourse(this@ABCMapForm)
        /**
         * The tag holds the lesson index written by the adapter on each bind, so a recycled button
         * always reports the letter it currently shows.
         */
        if (clickedButton.tag.toString().toInt() > level + 1) {
            AppUtils.showButtonDialog(
                this@ABCMapForm,
                "$currentLessonText: '${getCharAt(level + 1).uppercase()}'",
                105
            )
        } else {
            launchRocket(character, clickedButton.tag.toString().toInt())
        }
    }

    /**
     * Same rule as leftClickListener, applied to the right-hand button of each row.
     */
    private val rightClickListener = View.OnClickListener {
        val clickedButton = it as Button
        val character: String = clickedButton.text.toString().substring(0, 1)
        val level: Int = UserPrefs.getAbcCourse(this@ABCMapForm)
        if (clickedButton.tag.toString().toInt() > level + 1) {
            AppUtils.showButtonDialog(
                this@ABCMapForm,
                "$currentLessonText: '${getCharAt(level + 1).uppercase()}'",
                105
            )
        } else {
            launchRocket(character, clickedButton.tag.toString().toInt())
        }
    }

    /**
     * Back leaves the map the same way as the on-screen back controls do.
     */
    override fun onBackPressed() {
        exitForm()
    }

    /**
     * Caches a row's views so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        lateinit var leftBtn: Button
        lateinit var rightBtn: Button
        lateinit var leftArrow: ImageView
        lateinit var rightArrow: ImageView
    }


    /**
     * Order matters here: the texts and the data must be loaded before showExplainer builds its
     * message from them, and the list must have its adapter before scrollToCurrent selects a row.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.abcMapForm)
        initDatabase(this)
        language = UserPrefs.getLanguage(this)
        loadTexts()

        relExplainer = findViewById(ViewIds.relExplainer)

        txtExplain = findViewById(ViewIds.txtExplain)
        txtExplain.setTypeface(font)
        // Shows the explainer image from app assets, using the bundled drawable as placeholder and
        // fallback, scaled to 160 by 160.
        Glide.with(this)
            .load(Uri.parse("file:///android_asset/images/explainer.png"))
            .apply(
                RequestOptions()
                    .placeholder(DrawableIds.explainer)
                    .error(DrawableIds.explainer)
                    .override(160, 160)
            )
            .into(findViewById<ImageView>(ViewIds.imgExplainer))

        (findViewById<View>(ViewIds.txtTitle) as TextView).setTypeface(
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        )
        findViewById<TextView>(ViewIds.txtTitle).text = courseTitle

        val star = findViewById<View>(ViewIds.txtStars)
        // The stars view is only given the font when it really is a TextView.
        if (star is TextView) {
            (star as TextView).setTypeface(font)
        }

        (findViewById<View>(ViewIds.btnBack) as ImageButton).setOnClickListener(this)
        (findViewById<View>(ViewIds.relBack) as RelativeLayout).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnContinue).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnCloseExplainer).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnLetters).setOnClickListener(this)

        findViewById<Button>(ViewIds.btnContinue).text = VocabUtils.getContinueLabel(language)
        // Lets the explainer text shrink from 18 sp down to 10 sp in 1 sp steps so longer
        // translations fit.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            findViewById(ViewIds.txtExplain),
            10,
            18,
            1,
            TypedValue.COMPLEX_UNIT_SP
        )

        lstList = findViewById(ViewIds.lstList)
        imgRocketCat = findViewById(ViewIds.imgRocketCat)
        imgRocketCat.visibility = View.INVISIBLE
        relRunningBgr = findViewById(ViewIds.relRunningBgr)
        relRunningBgr.visibility = View.INVISIBLE

        // Needed before showExplainer, because getCharAt scans data to find the next letter.
        loadData()
        showExplainer()
        setupList()
        showStars()

        scrollToCurrent()
        // A stored value of 0 means ads are not hidden.
        if (UserPrefs.getHideAds(this) == 0) {
            loadAd()
        }

    }

    /**
     * Runs again when the learner comes back from a lesson. It re-reads progress through
     * showExplainer before notifyDataSetChanged so the rows redraw with the new unlock state, and
     * it clears busy and the running background left over from the last launch.
     */
    override fun onResume() {
        super.onResume()

        try {
            showStars()
            showExplainer()
            adapter.notifyDataSetChanged()
            busy = false
            relRunningBgr.visibility = View.INVISIBLE
        } catch (ex: Exception) {
        }
    }

    /**
     * Linear search for the letter with the given lesson index on either side of a row. It returns
     * "" when no row has that index, such as 0 or anything above lastLevel.
     */
    private fun getCharAt(index: Int): String {
        for (item in data) {
            if (item.leftIndex == index) {
                return item.leftChar
            } else if (item.rightIndex == index) {
                return item.rightChar
            }
        }
        return ""
    }

    /**
     * Selects the row that holds the last completed lesson. Progress 0 matches no row, because
     * indices start at 1, so the list stays at the top.
     */
    private fun scrollToCurrent() {
        val level: Int = UserPrefs.getAbcCourse(this@ABCMapForm)
        for (i in data.indices) {
            if (data[i].leftIndex == level || data[i].rightIndex == level) {
                lstList.setSelection(i)
                break
            }
        }
    }

    /**
     * The keys and defaults are parallel lists, and the result is read by position in the same
     * order, so any key added must go at the same place in all three.
     */
    private fun loadTexts() {
        val keys = arrayListOf(
            "abc",
            "hello",
            "first_lesson",
            "doing_well",
            "current_lesson",
            "amazing",
            "completed_all"
        )
        val defaults = arrayListOf(
            "ABC Course",
            "Hello!",
            "Let's learn the first lesson",
            "You're doing well",
            "Your current lesson",
            "Amazing",
            "You have completed all lessons"
        )
        val texts = lookupTranslations(
            this@ABCMapForm,
            "localization/abc_map_form.txt",
            language,
            keys,
            defaults
        )

        courseTitle = texts[0]
        greeting = texts[1]
        firstLessonText = texts[2]
        praiseText = texts[3]
        currentLessonText = texts[4]
        amazingText = texts[5]
        completedText = texts[6]
    }

    private fun exitForm() {
        finish()
    }

    /**
     * Indices zigzag between rows: row 1 has 1 on the left and 2 on the right, and row 2 puts 3 on
     * the right and 4 on the left. The path therefore winds down the map. The last row has only
     * "ö" (29), and its right slot has index -1, so that button is hidden.
     */
    private fun loadData() {
        data = ArrayList()
        data.add(LetterItem(1, 2, "a", "b", 0))
        data.add(LetterItem(4, 3, "d", "c", 2))
        data.add(LetterItem(5, 6, "e", "f", 1))
        data.add(LetterItem(8, 7, "h", "g", 2))
        data.add(LetterItem(9, 10, "i", "j", 1))
        data.add(LetterItem(12, 11, "l", "k", 2))
        data.add(LetterItem(13, 14, "m", "n", 1))
        data.add(LetterItem(16, 15, "p", "o", 2))
        data.add(LetterItem(17, 18, "q", "r", 1))
        data.add(LetterItem(20, 19, "t", "s", 2))
        data.add(LetterItem(21, 22, "u", "v", 1))
        data.add(LetterItem(24, 23, "x", "w", 2))
        data.add(LetterItem(25, 26, "y", "z", 1))
        data.add(LetterItem(28, 27, "ä", "å", 2))
        data.add(LetterItem(29, -1, "ö", "_", 4))
    }

    /**
     * Builds the banner in code and shows it only after a load succeeds. NoClassDefFoundError is
     * caught on its own because it is an Error, not an Exception.
     */
    private fun loadAd() {
        try {
            val layAdView = findViewById<View>(ViewIds.adLayout) as LinearLayout

            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }

            adView!!.visibility = View.VISIBLE
            layAdView.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.adSize = getAdaptiveBannerSize(this)

            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Binds each LetterItem to a row, reading currentIndex from the activity to decide each
     * button's look.
     */
    private inner class LetterAdapter(
        context: Context,
        textViewResourceId: Int,
        private val items: ArrayList<LetterItem>
    ) : ArrayAdapter<LetterItem>(context, textViewResourceId, items) {


        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val view: View
            // Click listeners are attached only when a row is first inflated. Recycled rows keep
            // them, and the tags set further down carry the per-letter data.
            if (convertView == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = vi.inflate(LayoutIds.abcMapRow, null)

                holder = ViewHolder()

                holder.leftBtn = view.findViewById(ViewIds.btnLeft)
                holder.rightBtn = view.findViewById(ViewIds.btnRight)

                holder.leftBtn.setOnClickListener(leftClickListener)
                holder.rightBtn.setOnClickListener(rightClickListener)

                holder.leftArrow = view.findViewById(ViewIds.imgLeftArrow)
                holder.rightArrow = view.findViewById(ViewIds.imgRightArrow)

                view.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
                view = convertView
            }

            val item = items[position]

            val parentRelativeLayout = view.findViewById<RelativeLayout>(ViewIds.relRow)
            // Colour codes 0 to 4 each pick a row background; any other value leaves the recycled
            // row's previous background in place.
            if (item.color == 0) {
                parentRelativeLayout?.setBackgroundResource(DrawableIds.rowBackground0)
            } else if (item.color == 1) {
                parentRelativeLayout?.setBackgroundResource(DrawableIds.rowBackground1)
            } else if (item.color == 2) {
                parentRelativeLayout?.setBackgroundResource(DrawableIds.rowBackground2)
            } else if (item.color == 3) {
                parentRelativeLayout?.setBackgroundResource(DrawableIds.rowBackground3)
            } else if (item.color == 4) {
                parentRelativeLayout?.setBackgroundResource(DrawableIds.rowBackground4)
            }
            // 70 of 255 keeps the row background faint behind the letter buttons.
            parentRelativeLayout?.background?.alpha = 70

            holder.leftBtn.text = "${
                item.leftChar.uppercase(Locale.ROOT)
            }${
                item.leftChar.lowercase(Locale.ROOT)
            }"
            holder.rightBtn.text = "${
                item.rightChar.uppercase(Locale.ROOT)
            }${
                item.rightChar.lowercase(Locale.ROOT)
            }"
            holder.leftBtn.tag = item.leftIndex
            holder.rightBtn.tag = item.rightIndex

            holder.leftBtn.typeface = font
            holder.rightBtn.typeface = font

            // Visibility is reset before the -1 check because a recycled row may have been hidden
            // for the last row.
            holder.leftBtn.setVisibility(View.VISIBLE)
            if (item.leftIndex == -1) {
                // intentionally unavailable
                holder.leftBtn.setVisibility(View.INVISIBLE)
            }

            holder.rightBtn.setVisibility(View.VISIBLE)
            if (item.rightIndex == -1) {
                // intentionally unavailable
                holder.rightBtn.setVisibility(View.INVISIBLE)
            }

            // Indices up to currentIndex are completed. With progress 3, letters 1 to 3 show as
            // unlocked and 4 onward as locked.
            if (item.leftIndex <= currentIndex) {
                // already completed
                holder.leftBtn.setBackgroundResource(DrawableIds.letterUnlocked)
            } else {
                // not yet available
                holder.leftBtn.setBackgroundResource(DrawableIds.letterLocked)
            }

            if (item.rightIndex <= currentIndex) {
                // already completed
                holder.rightBtn.setBackgroundResource(DrawableIds.letterUnlocked)
            } else {
                // not yet available
                holder.rightBtn.setBackgroundResource(DrawableIds.letterLocked)
            }

            // The arrow marks the single next lesson, currentIndex + 1, so at most one arrow shows
            // on the whole map.
            holder.leftArrow.setVisibility(View.INVISIBLE)
            if (item.leftIndex == currentIndex + 1) {
                // active
                holder.leftArrow.setVisibility(View.VISIBLE)
                VocabUtils.loadResizedImage(
                    this@ABCMapForm,
                    holder.leftArrow,
                    DrawableIds.arrow,
                    100,
                    100
                )
            }

            holder.rightArrow.setVisibility(View.INVISIBLE)
            if (item.rightIndex == currentIndex + 1) {
                // active
                holder.rightArrow.setVisibility(View.VISIBLE)
                VocabUtils.loadResizedImage(
                    this@ABCMapForm,
                    holder.rightArrow,
                    DrawableIds.arrow,
                    100,
                    100
                )
            }

            return view
        }
    }

    /**
     * The row layout id is passed to ArrayAdapter, but getView inflates its own rows.
     */
    private fun setupList() {
        try {
            val rowResourceId = LayoutIds.abcMapRow
            adapter = LetterAdapter(this, rowResourceId, data)
            lstList.adapter = adapter
        } catch (ex: Exception) {
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.btnBack -> exitForm()
            // Opens the letters screen without closing the map.
            ViewIds.btnLetters -> startActivity(Intent(this, CharactersForm::class.java))
            ViewIds.relBack -> {
                exitForm()
            }

            // The tag is currentIndex + 1, set in showExplainer. Once every lesson is done the tag
            // is lastLevel + 1, so nothing launches, and currentChar, which is never set in that
            // case, is not read.
            ViewIds.btnContinue -> {
                val level: Int = v.tag.toString().toInt()
                if (level <= lastLevel) {
                    launchRocket(currentChar, v.tag.toString().toInt())
                }
            }

            // Slides the explainer off screen and then marks it invisible so it stays hidden.
            ViewIds.btnCloseExplainer -> {
                val thisControl = this

                // slide out
                YoYo.with(Techniques.SlideOutDown)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0)
                    .duration(500)
                    .repeat(0)
                    .onEnd { hideExplainer(thisControl, it) }
                    .playOn(relExplainer)
            }
        }
    }

    private fun hideExplainer(thisControl: ABCMapForm, animator: Animator?) {
        thisControl.relExplainer.visibility = View.INVISIBLE
    }

    /**
     * Refreshes currentIndex from stored progress and fills the explainer for it. Progress 0
     * greets and starts "A"; progress from 1 to 28 names the next letter, such as "C" for progress
     * 2; progress 29 or more congratulates and hides Continue.
     */
    private fun showExplainer() {
        currentIndex = UserPrefs.getAbcCourse(this@ABCMapForm)

        // Continue always targets the lesson after the current progress.
        findViewById<Button>(ViewIds.btnContinue).tag = currentIndex + 1
        if (currentIndex == 0) {
            txtExplain.text = "$greeting\n$firstLessonText, \"A\"."
            currentChar = "A"
        } else if (currentIndex < lastLevel) {
            currentChar = getCharAt(currentIndex + 1).uppercase(Locale.ROOT)
            txtExplain.text = "$praiseText\n$currentLessonText \"$currentChar\"."
        } else {
            txtExplain.text =
                "$amazingText\n$completedText"
            findViewById<Button>(ViewIds.btnContinue).visibility = View.INVISIBLE
        }

        relExplainer.visibility = View.VISIBLE

        YoYo.with(Techniques.SlideInUp)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1000)
            .repeat(0)
            .onEnd { }
            .playOn(relExplainer)
    }

    /**
     * Shows the stored score in the stars counter; it runs on create and on every resume so earned
     * stars appear after a lesson.
     */
    private fun showStars() {
        val coins = UserPrefs.getScore(this@ABCMapForm)
        findViewById<TextView>(ViewIds.txtStars).text = coins.toString()
    }

    /**
     * NO_HISTORY drops the scenes screen from the back stack once it is left. The lesson receives
     * the letter and its index as the "character" and "level" extras.
     */
    private fun openScenes(character: String, level: Int) {
        val thisControl = this
        val i = Intent(thisControl, ABCScenesForm::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        i.putExtra("character", character)
        i.putExtra("level", level)
        startActivity(i)
    }

    /**
     * Runs the launch sequence on the main thread: the background bounces in at once, the rocket
     * slides in at 800 ms over 600 ms, bounces, and 500 ms later slides out over 500 ms, and only
     * then does the lesson open. That is about 2.4 s in total, with busy set the whole time.
     */
    private fun launchRocket(character: String, level: Int) {
        if (busy) {
            return
        }

        busy = true

        // hide it now, reveal later
        imgRocketCat.visibility = View.INVISIBLE
        relRunningBgr.visibility = View.INVISIBLE

        // start the background after 1 ms and the rocket after 800 ms
        val thisControl = this
        Handler(
            Looper.getMainLooper()
        ).postDelayed({ bounceRunningBgrIn(thisControl) }, 1)
        Handler(
            Looper.getMainLooper()
        ).postDelayed({ slideInRocket(thisControl, character, level) }, 800)
    }

    /**
     * The background is made visible when its bounce starts, so it is never seen before the
     * animation.
     */
    private fun bounceRunningBgrIn(thisControl: ABCMapForm) {
        // bounce in right (show)
        YoYo.with(Techniques.BounceInRight)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1000)
            .repeat(0)
            .onStart { showRunningBgr(thisControl, it) }
            .playOn(thisControl.relRunningBgr)
    }

    private fun showRunningBgr(thisControl: ABCMapForm, animator: Animator?) {
        thisControl.relRunningBgr.visibility = View.VISIBLE
    }

    /**
     * Shows the rocket as its slide begins and starts the bounce when the slide ends.
     */
    private fun slideInRocket(thisControl: ABCMapForm, character: String, level: Int) {
        YoYo.with(Techniques.SlideInLeft)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(600)
            .repeat(0)
            .onStart { showRocket(thisControl, it) }
            .onEnd { bounceRocket(thisControl, character, level, it) }
            .playOn(thisControl.imgRocketCat)
    }

    private fun showRocket(thisControl: ABCMapForm, animator: Animator?) {
        thisControl.imgRocketCat.visibility = View.VISIBLE
    }

    /**
     * The bounce runs 200 ms with 3 repeats. The slide-out is scheduled separately 500 ms later
     * rather than waiting for the bounce to finish.
     */
    private fun bounceRocket(
        thisControl: ABCMapForm, character: String, level: Int, animator: Animator?
    ) {
        YoYo.with(Techniques.Bounce)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(200)
            .repeat(3)
            .playOn(thisControl.imgRocketCat)
        Handler(
            Looper.getMainLooper()
        ).postDelayed({ slideOutRocket(thisControl, character, level) }, 500)
    }

    private fun slideOutRocket(thisControl: ABCMapForm, character: String, level: Int) {
        YoYo.with(Techniques.SlideOutRight)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .onEnd { hideRocketAndOpen(thisControl, character, level, it) }
            .playOn(thisControl.imgRocketCat)
    }

    /**
     * Hides the rocket before the lesson opens, so it is not left on screen when the learner
     * returns; busy stays set until onResume.
     */
    private fun hideRocketAndOpen(
        thisControl: ABCMapForm, character: String, level: Int, animator: Animator?
    ) {
        thisControl.imgRocketCat.visibility = View.INVISIBLE

        openScenes(character, level)
    }

}
