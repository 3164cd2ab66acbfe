/*
 * Shows the learning topics in two tabs of a ViewFlipper: a grid of topics that the search box
 * filters, and a list of premium topics. The grid holds either every sorted topic or, when the
 * launching intent has "bookmarked" set to true, the bookmarked ones. onCreate binds the views and
 * reads the language and first-view flag from UserPrefs, then builds the grid, fills the labels,
 * builds and attaches the premium list and shows tab 0. The premium entries take their titles from
 * fields set by loadLocalizedLabels, so that call must come before buildPremiumTopics. Tapping a
 * grid cell plays its audio and opens TopicActionsForm; tapping a purchased premium row opens the
 * same screen with the product id, and onResume reloads the progress shown on the grid.
 */
package com.ixtebex.finnishforkid

import app.base.BaseActivity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.core.widget.TextViewCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions

import com.ixtebex.finnishforkid.funnyui.CuteLessonsForm
import com.ixtebex.finnishforkid.funnyui.TopicActionsForm

import topics.AppUtils
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import app.topics.IntPair
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.TopicItem
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.VocabUtils
import app.topics.getCourse
import app.topics.lookupTranslations
import app.topics.playAudioAsset
import com.android.billingclient.api.ProductDetails
import com.ixtebex.finnishforkid.R.id as ViewIds

class FunController : BaseActivity(), View.OnClickListener {

    companion object {
        private var isStarted: Boolean = false
    }

    /**
     * Source list for the grid and for filtering; from getCourse() it may be null, in which case
     * populateGrid leaves the grid without an adapter.
     */
    private var allTopics: ArrayList<TopicItem>? = null
    private var selectedTopic: TopicItem? = null
    private var topicGrid: GridView? = null
    private var gridAdapter: TopicGridAdapter? = null
    /**
     * Maps a topic subtitle to a pair that the grid adapter uses as the progress bar's maximum
     * (first) and current value (second).
     */
    private var progressMap: HashMap<String, IntPair>? = null
    private lateinit var textSearch: EditText
    private lateinit var btnSearch: ImageButton
    private lateinit var customFont: Typeface
    /**
     * Taken from the launching intent; initTopicData uses it to choose bookmarks instead of all
     * topics.
     */
    private var bookmarked = false
    private lateinit var player: MediaPlayer
    private lateinit var txtTopics: TextView
    private lateinit var txtMore: TextView
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var btnNavFree: Button
    private lateinit var btnNavPremium: Button
    private lateinit var lstPremiumTopics: ListView
    private var premiumTopics: ArrayList<PremiumTopic>? = null
    private var premiumAdapter: PremiumTopicAdapter? = null

    /**
     * The l2 fields hold premium titles in the UI language and the fin fields hold them in
     * Finnish; they stay empty until loadLocalizedLabels runs.
     */
    private var l2prehistory = ""
    private var l2streetFood = ""
    private var l2japan = ""
    private var l2football = ""
    private var finPrehistory = ""
    private var finStreetFood = ""
    private var finJapan = ""
    private var finFootball = ""

    /**
     * 0 means the premium tab has never been opened; showTab sets it to 1 and persists it on the
     * first visit.
     */
    private var premiumStatus = 0
    /**
     * Passed to loadVocabImage as both the width and the height of each grid thumbnail.
     */
    private var thumbSize = 100
    private var language = ""
    private var titleHeight = 80
    private var imageHeight = 220

    /**
     * lookupTranslations returns values in the same order as the keys, falling back index by
     * index, so each key, fallback and assignment below must keep the same position. It needs the
     * views bound in onCreate, and the !! throws if the lookup returns null.
     */
    private fun loadLocalizedLabels() {
        val keys = arrayListOf("title", "more", "search_hint", "all", "prehistory", "street_food", "japan", "football", "special")
        val fallbacks = arrayListOf("Topics", "More", "Search topics", "All", "Prehistory", "Street Food", "Japan", "Football", "Special")
        val translations = lookupTranslations(this, "localization/topics.txt", language, keys, fallbacks)

        txtTopics.text = translations!![0]
        txtMore.text = translations[1]
        textSearch.hint = translations[2]
        btnNavFree.text = translations[3]
        l2prehistory = translations[4]
        l2streetFood = translations[5]
        l2japan = translations[6]
        l2football = translations[7]
        btnNavPremium.text = translations[8]

        val finKeys = arrayListOf("prehistory", "street_food", "japan", "football")
        val finFallbacks = arrayListOf("Prehistory", "Street Food", "Japan", "Football")
        // Same keys looked up again with "fi" so the premium rows can show each title in Finnish
        // next to the UI-language one.
        val finTranslations = lookupTranslations(this, "localization/topics.txt", "fi", finKeys, finFallbacks)

        finPrehistory = finTranslations!![0]
        finStreetFood = finTranslations[1]
        finJapan = finTranslations[2]
        finFootball = finTranslations[3]
    }

    /**
     * Styles the action button of a premium row: purchased rows get the learn label and
     * background, others the unlock label and background.
     */
    private fun styleNavButton(button: Button?, purchased: Boolean) {
        if (purchased) {
            button?.text = AppUtils.getLearnLabel(language)
            button?.setBackgroundResource(DrawableIds.bgButtonLearn)
        } else {
            button?.text = VocabUtils.unlockLabel(language)
            button?.setBackgroundResource(DrawableIds.bgButtonUnlock)
        }
    }

    /**
     * Case-insensitive substring match on label, so "JAP" matches "Japan". An empty query returns
     * the allTopics instance itself rather than a copy.
     */
    private fun filterTopics(query: String): ArrayList<TopicItem>? {
        if (query.isEmpty()) return allTopics
        return ArrayList(allTopics!!.filter { it.label.lowercase().contains(query.lowercase()) })
    }

    private fun parseTopicColor(key: String): Int = when (key) {
        "topic_street_food" -> Color.parseColor("#666699")
        "topic_japan" -> Color.parseColor("#666699")
        else -> Color.parseColor("#666699")
    }

    /**
     * Picks the topic name accessor for the current language code by exact match; any other code,
     * including an empty one, gives an empty label.
     */
    private fun pickLocalizedTitle(item: TopicItem): String = when (language) {
        "ar" -> item.topic.arabicName()
        "bn" -> item.topic.bengaliName()
        "cs" -> item.topic.czechName()
        "da" -> item.topic.danishName()
        "de" -> item.topic.germanName()
        "es" -> item.topic.spanishName()
        "fi" -> item.topic.finnishName()
        "fr" -> item.topic.frenchName()
        "gr" -> item.topic.greekName()
        "he" -> item.topic.hebrewName()
        "hi" -> item.topic.hindiName()
        "hu" -> item.topic.hungarianName()
        "id" -> item.topic.indonesianName()
        "it" -> item.topic.italianName()
        "ja" -> item.topic.japaneseName()
        "ko" -> item.topic.koreanName()
        "ms" -> item.topic.malayName()
        "nb" -> item.topic.norwegianName()
        "nl" -> item.topic.dutchName()
        "po" -> item.topic.polishName()
        "pt" -> item.topic.portugueseName()
        "ro" -> item.topic.romanianName()
        "ru" -> item.topic.russianName()
        "en" -> item.topic.englishName()
        "sv" -> item.topic.swedishName()
        "th" -> item.topic.thaiName()
        "tr" -> item.topic.turkishName()
        "uk" -> item.topic.ukrainianName()
        "vi" -> item.topic.vietnameseName()
        "cns" -> item.topic.simplifiedChineseName()
        "cnt" -> item.topic.traditionalChineseName()
        else -> ""
    }

    /**
     * customFont and progressMap are loaded before populateGrid because the adapter's getView
     * reads both, and an unset lateinit font would throw.
     */
    private fun initTopicData() {
        allTopics = when (bookmarked) {
            false -> app.topics.AppUtils.buildSortedTopics()
            true -> getCourse()?.loadBookmarks()
        }
        customFont = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)!!
        progressMap = getCourse()?.loadTopicProgress(this, 0)
        topicGrid = findViewById<View>(ViewIds.gridTopics) as? GridView
        populateGrid(false, "")
        // The item comes from the adapter currently attached, so a position in a filtered grid
        // maps to the filtered list.
        topicGrid!!.setOnItemClickListener { _, _, position, _ ->
            selectedTopic = gridAdapter!!.getItem(position)
            playAndOpenTopic()
        }
    }

    /**
     * Builds a new adapter on every call instead of filtering in place. With hasQuery true and an
     * empty query, filterTopics returns the full list. Any exception leaves the previous adapter
     * attached.
     */
    private fun populateGrid(hasQuery: Boolean, query: String) {
        try {
            gridAdapter = if (hasQuery) {
                TopicGridAdapter(this, LayoutIds.itemTopic, filterTopics(query)!!)
            } else {
                TopicGridAdapter(this, LayoutIds.itemTopic, allTopics!!)
            }
            topicGrid!!.adapter = gridAdapter
        } catch (e: Exception) { }
    }

    /**
     * Four fixed entries, each marked purchased with price "0" and no product details, so every
     * row shows the learn style and opens on tap.
     */
    private fun buildPremiumTopics() {
        premiumTopics = ArrayList()
        premiumTopics?.add(PremiumTopic("topic_prehistory", finPrehistory, l2prehistory, "0", null, true))
        premiumTopics?.add(PremiumTopic("topic_street_food", finStreetFood, l2streetFood, "0", null, true))
        premiumTopics?.add(PremiumTopic("topic_japan", finJapan, l2japan, "0", null, true))
        premiumTopics?.add(PremiumTopic("topic_football", finFootball, l2football, "0", null, true))
    }

    /**
     * Reloads the map and redraws; getView reads progressMap on each bind, so the bars pick up the
     * new values without a new adapter.
     */
    private fun refreshProgress() {
        try {
            progressMap = getCourse()?.loadTopicProgress(this, 0)
            gridAdapter?.notifyDataSetChanged()
        } catch (e: Exception) { }
    }

    private fun showTab(index: Int) {
        viewFlipper.displayedChild = index
        when (index) {
            0 -> {
                btnNavFree.setBackgroundResource(DrawableIds.bgTabSelected)
                // Colour 0 clears the button to transparent before the first-view check may give
                // it the new-tab background.
                btnNavPremium.setBackgroundColor(0)
                // The premium tab stays highlighted until it has been opened once
                if (premiumStatus == 0) {
                    btnNavPremium.setBackgroundResource(DrawableIds.bgTabNew)
                }
            }
            1 -> {
                btnNavFree.setBackgroundColor(0)
                btnNavPremium.setBackgroundResource(DrawableIds.bgTabSelected)
                // Persisting the flag means later launches no longer mark the premium tab as new.
                if (premiumStatus == 0) {
                    premiumStatus = 1
                    UserPrefs.setPremiumTopicFirstView(this, 1)
                }
            }
        }
    }

    /**
     * Requires buildPremiumTopics to have run; otherwise the !! throws.
     */
    private fun initPremiumList() {
        premiumAdapter = PremiumTopicAdapter(this, LayoutIds.itemPremiumTopic, premiumTopics!!)
        lstPremiumTopics.adapter = premiumAdapter
    }

    /**
     * Shared by every premium row; the row's item is read from the tag that PremiumTopicAdapter
     * sets on the button. Unpurchased rows do nothing, and a bad tag is swallowed.
     */
    private val premiumClickListener = View.OnClickListener { v ->
        try {
            val item = v.tag as PremiumTopic
            if (item.purchased) {
                openTopicActions(item.product_id)
            }
        } catch (e: Exception) { }
    }

    /**
     * Uses the same "Topic" extra key as playAndOpenTopic, but it carries a product id here rather
     * than a topic name.
     */
    private fun openTopicActions(productId: String) {
        val intent = Intent(this, TopicActionsForm::class.java)
        intent.putExtra("Topic", productId)
        startActivity(intent)
    }

    /**
     * A new MediaPlayer is created on each tap, and the audio asset is named by the subtitle. The
     * next screen starts right away, without waiting for playback.
     */
    private fun playAndOpenTopic() {
        player = MediaPlayer()
        playAudioAsset(this, selectedTopic!!.subtitle, player)
        val intent = Intent(this, TopicActionsForm::class.java)
        intent.putExtra("Topic", selectedTopic!!.topic.name)
        startActivity(intent)
    }

    /**
     * Rounds up, so 10 dp at density 2.625 gives 26.25 and returns 27.
     */
    fun dpToPx(dp: Double): Int {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val density = metrics.density
        return Math.ceil((dp * density).toDouble()).toInt()
    }

    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.btnBack, ViewIds.layoutBack -> finish()
            ViewIds.txtMore, ViewIds.layoutMore -> startActivity(Intent(this, CuteLessonsForm::class.java))
            ViewIds.z0Placeholder -> Unit
            ViewIds.btnNavFree -> showTab(0)
            ViewIds.btnNavPremium -> showTab(1)
            else -> Unit
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.funController)
        textSearch = findViewById(ViewIds.textSearch)
        btnSearch = findViewById(ViewIds.btnSearch)
        txtTopics = findViewById(ViewIds.txtTopics)
        txtMore = findViewById(ViewIds.txtMore)
        viewFlipper = findViewById(ViewIds.viewFlipper)
        btnNavFree = findViewById(ViewIds.btnNavFree)
        btnNavPremium = findViewById(ViewIds.btnNavPremium)
        lstPremiumTopics = findViewById(ViewIds.lstPremiumTopics)
        // These six ids are the clickable views that onClick handles.
        for (id in intArrayOf(ViewIds.btnBack, ViewIds.layoutBack, ViewIds.txtMore, ViewIds.layoutMore, ViewIds.btnNavFree, ViewIds.btnNavPremium)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        textSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Each edit rebuilds the grid adapter from the current text.
            override fun afterTextChanged(s: Editable) = populateGrid(true, s.toString())
        })
        // Read before initTopicData and loadLocalizedLabels because they depend on bookmarked and
        // language.
        language = UserPrefs.getLanguage(this)
        premiumStatus = UserPrefs.getPremiumTopicFirstView(this)
        bookmarked = intent.getBooleanExtra("bookmarked", false)

        initTopicData()
        loadLocalizedLabels()
        buildPremiumTopics()
        initPremiumList()
        showTab(0)
    }

    override fun onResume() {
        super.onResume()
        refreshProgress()
    }

    /**
     * price and details are constructor parameters without val, so they are accepted but not kept
     * as properties.
     */
    class PremiumTopic(val product_id: String, val finTitle: String, val l2Title: String, price: String = "0",
                       details: ProductDetails? = null, val purchased: Boolean)

    /**
     * A topic's picture, its Finnish title, its name in the UI language and its progress.
     */
    private inner class TopicGridAdapter(context: Context, resource: Int, items: ArrayList<TopicItem>) :
        ArrayAdapter<TopicItem>(context, resource, items) {
        /**
         * Reuses convertView when there is one. When a topic has no progress entry, the bar gets
         * max 1 and progress 0 and shows as empty; a pair of (20, 5) fills a quarter.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(LayoutIds.itemTopic, parent, false)
            val item = getItem(position)!!
            val title = view.findViewById<TextView>(ViewIds.txtTopicTitle)
            title.text = item.title
            title.typeface = customFont
            view.findViewById<TextView>(ViewIds.txtTopicLabel).text = pickLocalizedTitle(item)
            VocabUtils.loadVocabImage(context, view.findViewById(ViewIds.imgTopic), item.subtitle, thumbSize, thumbSize)
            // progressMap is keyed by the lowercased enum name, which is the subtitle
            val count = progressMap?.get(item.subtitle)
            val bar = view.findViewById<ProgressBar>(ViewIds.progressTopic)
            bar.max = count?.first ?: 1
            bar.progress = count?.second ?: 0
            return view
        }
    }

    private inner class PremiumTopicAdapter(context: Context, resource: Int, items: ArrayList<PremiumTopic>) :
        ArrayAdapter<PremiumTopic>(context, resource, items) {
        /**
         * The tag and listener are set on every bind because recycled rows would otherwise keep
         * the previous item's tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(LayoutIds.itemPremiumTopic, parent, false)
            val item = getItem(position)!!
            view.findViewById<TextView>(ViewIds.txtPremiumTitle).text = item.finTitle
            view.findViewById<TextView>(ViewIds.txtPremiumLabel).text = item.l2Title
            val button = view.findViewById<Button>(ViewIds.btnPremiumTopic)
            styleNavButton(button, item.purchased)
            button.tag = item
            button.setOnClickListener(premiumClickListener)
            return view
        }
    }
}
