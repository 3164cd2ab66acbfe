/*
 * Shows a scrollable map of numbered vocabulary lessons, two per row, for the level passed in the
 * launching intent, and opens ReviewWordsForm for a chosen lesson. onCreate loads the course list
 * into data, which getFinnishWord, the list adapter and the scroll logic all read. Saved progress
 * for the level is fetched from UserPrefs on every use rather than cached, so rows, arrows and the
 * explainer panel pick up new progress whenever onResume refreshes them. A lesson opens only if
 * its index is at most progress plus one. The explainer panel slides in with a message about the
 * next lesson and slides out when closed, and a banner ad is added unless the hide-ads setting is
 * nonzero.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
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
import app.base.BaseActivity
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.VocabUtils
import com.ixtebex.finnishforkid.R.id as ViewIds
import com.bumptech.glide.request.RequestOptions
import app.topics.AppUtils
import app.topics.getAdaptiveBannerSize
import app.topics.initDatabase
import app.topics.lookupTranslations

/**
 * Handles clicks for the back controls, the continue button and the explainer close button; lesson
 * cells in the list use the two listener fields instead.
 */
class VocabMapForm : BaseActivity(), View.OnClickListener {
    /**
     * Course rows in list order, filled by loadWordPairs in onCreate and shared with the adapter,
     * so it must be set before getFinnishWord or any list code runs.
     */
    private lateinit var data: ArrayList<WordPair>
    private lateinit var listView: ListView
    private lateinit var adapter: WordPairAdapter
    /**
     * Null until loadAdBanner creates it, and stays null when ads are hidden; the lifecycle
     * methods check it before use.
     */
    private var adView: AdView? = null
    private lateinit var relExplainer: RelativeLayout
    private lateinit var txtExplain: TextView
    /**
     * Loaded on first access and then reused for the explainer text, the score and every list row.
     */
    private val typeface by lazy { TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this) }

    private var language = ""

    /**
     * Read from the launching intent: 1 selects preschool progress and styling, 2 the vocab
     * course; with any other value most progress lookups keep their default of 1.
     */
    private var level = 1

    /**
     * Opens a lesson from the left cell of a row, whose tag holds the lesson index. Progress is
     * the last completed lesson, so with progress 5, tapping lesson 6 opens it while lesson 7
     * shows a dialog naming lesson 6 as the current one.
     */
    private val leftClickListener: View.OnClickListener =
        View.OnClickListener { v ->
            var courseId = 1

            if (level == 1) {
                courseId = UserPrefs.getVocabCoursePre(this)
            } else if (level == 2) {
                courseId = UserPrefs.getVocabCourse(this)
            }
            // Throws if the tag is missing or not numeric; getView sets it to an Int on every
            // bind.
            val onClickId = v.tag.toString().toInt()
            if (onClickId > (courseId + 1)) {
                AppUtils.showButtonDialog(this,
                    "$currentLessonText: '${getFinnishWord(courseId + 1)}'.", 110
                )
            } else {
                val intent = Intent(this@VocabMapForm, ReviewWordsForm::class.java)
                // With NO_HISTORY the review screen is not kept in the back stack once the user
                // leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.putExtra("level", level)
                intent.putExtra("course_id", v.tag.toString().toInt())
                intent.putExtra("course_title", getFinnishWord(v.tag.toString().toInt()))
                startActivity(intent)
            }
        }

    /**
     * Same unlock check and launch as the left listener, for the right cell of a row.
     */
    private val rightClickListener: View.OnClickListener =
        View.OnClickListener { v ->
            var courseId = 1

            if (level == 1) {
                courseId = UserPrefs.getVocabCoursePre(this)
            } else if (level == 2) {
                courseId = UserPrefs.getVocabCourse(this)
            }
            val onClickId = v.tag.toString().toInt()
            if (onClickId > (courseId + 1)) {
                AppUtils.showButtonDialog(this,
                    "$currentLessonText: '${getFinnishWord(courseId + 1)}'.", 110
                )
            } else {
                val intent = Intent(this@VocabMapForm, ReviewWordsForm::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.putExtra("level", level)
                intent.putExtra("course_id", v.tag.toString().toInt())
                intent.putExtra("course_title", getFinnishWord(v.tag.toString().toInt()))
                startActivity(intent)
            }
        }

    override fun onBackPressed() {
        exitScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.vocab_map_form)

        val extras = intent.extras
        // extras!! throws when the activity is started without extras; a missing key makes getInt
        // return 0.
        level = extras!!.getInt("level")

        initDatabase(this)

        // The language code selects localized strings, the subtitle keys in each row and whether
        // subtitles are shown at all.
        language = UserPrefs.getLanguage(this)

        relExplainer = findViewById(ViewIds.rel_explainer)
        txtExplain = findViewById(ViewIds.txt_explain)
        txtExplain.typeface = typeface

        // Must run after language is set and before showExplainer, which builds its message from
        // these strings.
        loadLocalizedStrings()

        val drawableId = DrawableIds.explainer_placeholder

        val imageUri = Uri.parse("file:///android_asset/images/explainer.png")

        // The placeholder drawable doubles as the error image, and the asset is decoded at 160 by
        // 160.
        val requestOptions = RequestOptions()
        requestOptions.placeholder(drawableId)
        requestOptions.error(drawableId)
        requestOptions.override(160, 160)

        Glide.with(this)
            .load(imageUri)
            .apply(requestOptions)
            .into(findViewById<ImageView>(ViewIds.img_explainer)!!)

        val txtTitle = findViewById<TextView>(ViewIds.txt_title)
        txtTitle.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        if (level == 1) {
            txtTitle.text = "Preschool"
            findViewById<RelativeLayout>(ViewIds.rel_title_bar).setBackgroundResource(DrawableIds.title_bar_preschool)
            findViewById<LinearLayout>(ViewIds.lin_background).setBackgroundResource(DrawableIds.background_preschool)

        } else if (level == 2) {
            txtTitle.text = "Vocab Course"
            findViewById<RelativeLayout>(ViewIds.rel_title_bar).setBackgroundResource(DrawableIds.title_bar_vocab)
            findViewById<LinearLayout>(ViewIds.lin_background).setBackgroundResource(DrawableIds.background_vocab)
        }

        val txtScore = findViewById<View>(ViewIds.txt_score) as? TextView
        txtScore?.typeface = typeface

        findViewById<ImageButton>(ViewIds.btn_back).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.rel_back)
            .setOnClickListener(this)
        findViewById<Button>(ViewIds.btn_continue).setOnClickListener(this)
        findViewById<Button>(ViewIds.btn_close_explainer).setOnClickListener(this)

        val buttonText = VocabUtils.getContinueLabel(language)

        findViewById<Button>(ViewIds.btn_continue).text = buttonText

        listView = findViewById(ViewIds.lst_list) as ListView
        // Order matters: loadWordPairs fills data, which showExplainer (through getFinnishWord),
        // setupListAdapter and scrollToCurrentLesson all read.
        loadWordPairs()

        showExplainer()
        setupListAdapter()
        updateScoreText()
        scrollToCurrentLesson()

        val hide: Int = UserPrefs.getHideAds(this)

        // A stored 0 means ads are shown; any other value skips creating the banner at all.
        if (hide == 0) {
            loadAdBanner()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the banner's resources together with the activity, as the AdView lifecycle
        // expects.
        if (adView != null) {
            adView!!.destroy()
        }
    }

    override fun onPause() {
        super.onPause()
        if (adView != null) {
            adView!!.pause()
        }
    }

    override fun onResume() {
        super.onResume()

        // onResume runs right after onCreate and again on return from ReviewWordsForm, so the
        // score, explainer message and row states reflect progress saved there. Exceptions are
        // swallowed, for instance when adapter was never set because setupListAdapter failed.
        try {
            updateScoreText()
            adView?.resume()
            showExplainer()
            adapter.notifyDataSetChanged()
        } catch (_: Exception) {

        }
    }

    override fun onClick(v: View) {
        if (v.id == ViewIds.btn_back) {
            exitScreen()
        } else if (v.id == ViewIds.rel_back) {
            exitScreen()
        } else if (v.id == ViewIds.btn_continue) {

            // The tag is progress plus one, set by showExplainer; above 80 there is no next
            // lesson, so the tap does nothing.
            val onClickId = v.tag.toString().toInt()
            if (onClickId > 80) {
                return
            }

            val intent = Intent(this@VocabMapForm, ReviewWordsForm::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("level", level)
            intent.putExtra("course_id", v.tag.toString().toInt())
            intent.putExtra("course_title", getFinnishWord(v.tag.toString().toInt()))
            startActivity(intent)

        } else if (v.id == ViewIds.btn_close_explainer) {
            // Slides the panel out over 300 ms; onExplainerHidden then marks it INVISIBLE so it
            // stays hidden until showExplainer sets it VISIBLE again.
            val animComposer = YoYo.with(Techniques.SlideOutDown)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0).duration(300).repeat(0).onEnd { onExplainerHidden(it) }
            animComposer.playOn(relExplainer)
        }
    }

    /**
     * Scans data linearly for the row holding courseId on either side, checking left before right
     * within a row. Returns the entry under l_fi or r_fi and throws if that key is absent; returns
     * an empty string when no row matches, e.g. for an index above the last course.
     */
    private fun getFinnishWord(courseId: Int): String {
        for (pair in data) {
            if (pair.leftIndex == courseId) {
                return pair.translations["l_fi"]!!
            } else if (pair.rightIndex == courseId) {
                return pair.translations["r_fi"]!!
            }
        }

        return ""
    }

    private fun onExplainerHidden(animator: Animator) {
        relExplainer.visibility = View.INVISIBLE
    }

    /**
     * Selects the row containing the last completed lesson, e.g. progress 7 picks the row whose
     * leftIndex or rightIndex is 7. With progress 0 no row matches and the list stays at the top.
     * Unlike the other lookups, any level other than 1 uses the vocab course progress.
     */
    private fun scrollToCurrentLesson() {
        var courseId = 1
        if (level == 1) {
            courseId = UserPrefs.getVocabCoursePre(this)
        } else {
            courseId = UserPrefs.getVocabCourse(this)
        }

        val count = data.size
        for (i in 0 until count) {

            if (data[i].leftIndex == courseId || data[i].rightIndex == courseId) {
                listView.setSelection(i)
                break
            }
        }
    }

    /**
     * Builds the panel message from saved progress: 0 invites the first lesson, 1 to 79 names
     * lesson progress plus one, and 80 or more congratulates and hides the continue button.
     */
    private fun showExplainer() {
        var courseId = 1

        if (level == 1) {
            courseId = UserPrefs.getVocabCoursePre(this)
        } else if (level == 2) {
            courseId = UserPrefs.getVocabCourse(this)
        }

        // onClick reads this tag to know which lesson the continue button starts.
        findViewById<Button>(ViewIds.btn_continue).tag = courseId + 1

        if (courseId == 0) {
            txtExplain.text = "$helloText!\n$firstLessonText, \"Värit (1)\"."
        } else if (courseId < 80) {
            txtExplain.text = "$doingWellText.\n$currentLessonText: \"${getFinnishWord(courseId + 1)}\"."
        } else {
            txtExplain.text = "$amazingText!\n$completedAllText."
            findViewById<Button>(ViewIds.btn_continue).visibility = View.INVISIBLE
        }

        // Made visible before the slide-in, because closing the panel leaves it INVISIBLE.
        relExplainer.visibility = View.VISIBLE

        val animComposer = YoYo.with(Techniques.SlideInUp)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0).duration(1000).repeat(0).onEnd { onExplainerAnimationEnd(it) }
        animComposer.playOn(relExplainer)
    }

    private var helloText = ""
    private var firstLessonText = ""
    private var doingWellText = ""
    private var currentLessonText = ""
    private var amazingText = ""
    private var completedAllText = ""

    /**
     * keys and defaults are parallel arrays, and lookupTranslations returns labels in the same
     * order, read by index below; a new entry needs its key, default and read all at the same
     * position.
     */
    private fun loadLocalizedStrings() {
        val keys = arrayOf("vocab", "easy", "hard", "preschool", "hello", "first_lesson", "doing_well", "current_lesson", "amazing", "completed_all")
        val keyList = arrayListOf<String>()
        keyList.addAll(keys)

        val defaults = arrayOf("Vocab", "Easy", "Hard", "Preschool", "Hello!", "Let's learn the first lesson",
            "You're doing well", "Your current lesson", "Amazing", "You have completed all lessons")
        val defaultsList = arrayListOf<String>()
        defaultsList.addAll(defaults)

        val labels = lookupTranslations(this, "localization/vocab_map_form.txt", language, keyList, defaultsList)

        vocabLabel = labels[0]
        easyLabel = labels[1]
        hardLabel = labels[2]
        preschoolLabel = labels[3]

        helloText = labels[4]
        firstLessonText = labels[5]
        doingWellText = labels[6]
        currentLessonText = labels[7]
        amazingText = labels[8]
        completedAllText = labels[9]
    }

    private var vocabLabel = ""
    private var easyLabel = ""
    private var hardLabel = ""
    private var preschoolLabel = ""

    // Called when the animation is done playing
    private fun onExplainerAnimationEnd(animator: Animator) {

    }

    private fun exitScreen() {
        finish();
    }

    /**
     * data.first() throws NoSuchElementException if the course list is empty. Forcing the first
     * row's stars to 0 gives it the row_stars_0 background in getView.
     */
    private fun loadWordPairs() {
        data = AppUtils.loadCourseList(this)

        val firstPair = data.first()
        firstPair.stars = 0
    }

    /**
     * Builds the banner in code and adds it to ad_container. It is shown at once; the listener
     * hides it if loading fails and shows it when an ad arrives. NoClassDefFoundError is an Error,
     * not an Exception, so it needs its own catch for when the ads library classes cannot be
     * loaded.
     */
    private fun loadAdBanner() {
        try {
            val adContainerView = findViewById<LinearLayout>(ViewIds.ad_container)
            adView = AdView(this)

            adView?.adUnitId = "ca-app-pub-0000000000000000/0000000000"

            adView?.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }

            adView!!.visibility = View.VISIBLE
            adContainerView.addView(adView)

            val adRequest = AdRequest.Builder().build()

            // The size is set before loadAd, since an AdView needs its size before requesting an
            // ad.
            val adSize = getAdaptiveBannerSize(this)
            adView!!.adSize = adSize
            adView!!.loadAd(adRequest)
        } catch (_: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * If creating the adapter throws, the error is swallowed and adapter stays uninitialized,
     * which onResume's catch then absorbs.
     */
    private fun setupListAdapter() {
        try {
            adapter = WordPairAdapter(this, LayoutRes.vocab_map_row, data)
            listView.adapter = adapter
        } catch (_: Exception) {

        }
    }

    /**
     * Reads the score from UserPrefs on each call, so onResume shows totals earned on the review
     * screen.
     */
    private fun updateScoreText() {
        val txtScore = findViewById<TextView>(ViewIds.txt_score)
        txtScore.text = UserPrefs.getScore(this).toString()
    }

    /**
     * One list row: two lessons with their indices, texts, image paths and subtitles, a stars
     * count that picks the row background, and translations keyed by side prefix l_ or r_ plus a
     * language code.
     */
    class WordPair(
        val leftIndex: Int, val rightIndex: Int, val leftText: String,
        val rightText: String, val leftImage: String, val rightImage: String, var stars: Int,
        val leftSubtitle: String, val rightSubtitle: String, val translations: HashMap<String, String>
    )

    /**
     * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        lateinit var leftBtn: ImageButton
        lateinit var rightBtn: ImageButton
        lateinit var leftText: TextView
        lateinit var rightText: TextView
        lateinit var leftArrow: ImageView
        lateinit var rightArrow: ImageView
        lateinit var leftSubtitle: TextView
        lateinit var rightSubtitle: TextView
        lateinit var relLeftText: RelativeLayout
        lateinit var relRightText: LinearLayout
    }

    /**
     * An inner class, so getView can read the activity's level, language, typeface and both click
     * listeners.
     */
    private inner class WordPairAdapter(
        context: Context, private val layoutResourceId: Int, private val items: ArrayList<WordPair>
    ) :
        ArrayAdapter<WordPair>(context, layoutResourceId, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ViewHolder

            // Listeners are attached only when a row is inflated and recycled rows keep them,
            // while tags, backgrounds and every visibility are set on each bind because a recycled
            // view carries the previous row's state.
            if (view == null) {
                val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(layoutResourceId, null)
                holder = ViewHolder()

                holder.leftBtn = view!!.findViewById(ViewIds.img_left) as ImageButton
                holder.rightBtn = view.findViewById(ViewIds.img_right) as ImageButton
                holder.leftBtn.setOnClickListener(leftClickListener)
                holder.rightBtn.setOnClickListener(rightClickListener)

                holder.leftText = view.findViewById(ViewIds.txt_left) as TextView
                holder.rightText = view.findViewById(ViewIds.txt_right) as TextView
                holder.leftText.setOnClickListener(leftClickListener)
                holder.rightText.setOnClickListener(rightClickListener)

                holder.leftArrow = view.findViewById(ViewIds.img_arrow_left) as ImageView
                holder.rightArrow = view.findViewById(ViewIds.img_arrow_right) as ImageView

                holder.leftSubtitle = view.findViewById(ViewIds.txt_left_sub) as TextView
                holder.rightSubtitle = view.findViewById(ViewIds.txt_right_sub) as TextView

                holder.relLeftText = view.findViewById(ViewIds.rel_text_left) as RelativeLayout
                holder.relRightText = view.findViewById(ViewIds.rel_text_right) as LinearLayout

                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }

            val wordPair = items[position]

            val wordPairLayout = view.findViewById<RelativeLayout>(ViewIds.rel_word_pair)

            // Stars 0 to 4 pick a background; any other value leaves whatever background the view
            // already had.
            if (wordPair.stars == 0) {
                wordPairLayout?.setBackgroundResource(DrawableIds.row_stars_0)
            } else if (wordPair.stars == 1) {
                wordPairLayout?.setBackgroundResource(DrawableIds.row_stars_1)
            } else if (wordPair.stars == 2) {
                wordPairLayout?.setBackgroundResource(DrawableIds.row_stars_2)
            } else if (wordPair.stars == 3) {
                wordPairLayout?.setBackgroundResource(DrawableIds.row_stars_3)
            } else if (wordPair.stars == 4) {
                wordPairLayout?.setBackgroundResource(DrawableIds.row_stars_4)
            }

            val wordPairLayoutBackground = wordPairLayout?.background
            // Alpha 70 out of 255 makes the row background faint.
            wordPairLayoutBackground?.setAlpha(70)

            // English uses the pair's own texts as subtitles; other languages look up l_ and r_
            // plus the code, e.g. l_de for de, and a missing key yields null, which the TextView
            // shows as empty.
            if (language == "en" ) {
                holder.leftSubtitle.text = wordPair.leftText
                holder.rightSubtitle.text = wordPair.rightText
            } else {
                val leftKey = "l_$language"
                val rightKey = "r_$language"
                holder.leftSubtitle.text = wordPair.translations[leftKey]
                holder.rightSubtitle.text = wordPair.translations[rightKey]
            }

            holder.leftText.text = wordPair.translations["l_fi"]
            holder.rightText.text = wordPair.translations["r_fi"]

            // The click listeners parse these tags to get the lesson index.
            holder.leftBtn.tag = wordPair.leftIndex
            holder.rightBtn.tag = wordPair.rightIndex
            holder.leftText.tag = wordPair.leftIndex
            holder.rightText.tag = wordPair.rightIndex

            holder.leftText.typeface = typeface
            holder.rightText.typeface = typeface
            holder.leftSubtitle.typeface = typeface
            holder.rightSubtitle.typeface = typeface

            // Both images load at 120 by 120 through VocabUtils.
            VocabUtils.loadImageButton(
                this@VocabMapForm,
                holder.leftBtn,
                wordPair.leftImage,
                120,
                120
            )

            VocabUtils.loadImageButton(
                this@VocabMapForm,
                holder.rightBtn,
                wordPair.rightImage,
                120,
                120
            )

            // Each side is reset to locked first, then unlocked when its index is at most the
            // progress; with progress 5, lessons 1 to 5 show unlocked and 6 upward locked.
            holder.relLeftText.setBackgroundResource(DrawableIds.word_locked)
            holder.relRightText.setBackgroundResource(DrawableIds.word_locked)

            var courseId = 1
            if (level == 1) {
                courseId = UserPrefs.getVocabCoursePre(this@VocabMapForm)
            } else if (level == 2) {
                courseId = UserPrefs.getVocabCourse(this@VocabMapForm)
            }

            if (wordPair.leftIndex <= courseId) {
                holder.relLeftText.setBackgroundResource(DrawableIds.word_unlocked)
            }

            if (wordPair.rightIndex <= courseId) {
                holder.relRightText.setBackgroundResource(DrawableIds.word_unlocked)
            }

            holder.leftBtn.visibility = View.VISIBLE
            holder.leftText.visibility = View.VISIBLE
            // An underscore in a side's text hides its button and word, leaving that slot empty in
            // the row.
            if (wordPair.leftText.contains("_", true)) {
                holder.leftBtn.visibility = View.INVISIBLE
                holder.leftText.visibility = View.INVISIBLE
            }

            holder.rightBtn.visibility = View.VISIBLE
            holder.rightText.visibility = View.VISIBLE
            if (wordPair.rightText.contains("_", true)) {
                holder.rightBtn.visibility = View.INVISIBLE
                holder.rightText.visibility = View.INVISIBLE
            }

            // Hidden first so a recycled row does not keep an arrow from an earlier position.
            holder.leftArrow.visibility = View.INVISIBLE
            // The arrow marks the next course to take, progress + 1, up to the last course, 80.
            if (wordPair.leftIndex == (courseId + 1) && wordPair.leftIndex <= 80) {
                holder.leftArrow.visibility = View.VISIBLE
                VocabUtils.loadResizedImage(this@VocabMapForm, holder.leftArrow, DrawableIds.arrow_next, 100, 100)
            }

            holder.rightArrow.visibility = View.INVISIBLE
            // With progress 5 only lesson 6's cell shows the arrow; at progress 80 the 80 limit
            // keeps every arrow hidden.
            if (wordPair.rightIndex == (courseId + 1) && wordPair.rightIndex <= 80) {
                holder.rightArrow.visibility = View.VISIBLE
                VocabUtils.loadResizedImage(this@VocabMapForm, holder.rightArrow, DrawableIds.arrow_next, 100, 100)
            }

            holder.leftSubtitle.visibility = View.VISIBLE
            // Finnish hides subtitles with GONE, removing their space, since the main text already
            // shows the l_fi or r_fi entry.
            if (language == "fi") {
                holder.leftSubtitle.visibility = View.GONE
            }

            holder.rightSubtitle.visibility = View.VISIBLE
            if (language == "fi") {
                holder.rightSubtitle.visibility = View.GONE
            }

            return view!!
        }
    }
}
