/*
 * Shows a searchable list of vocabulary words, with one row per WordItem, each carrying a topic
 * label and a translation chosen by the saved language code. onCreate loads the full word list
 * into mList. updateList builds a fresh WordListAdapter over either that list or a filtered copy
 * whenever the search text changes or is cleared. Row views keep their WordItem in view tags, so
 * shared click handlers can play its audio, open an image dialog, or open a dictionary dialog for
 * the word. When ads are not hidden, an ad banner is set up at the end of onCreate.
 */
package com.ixtebex.finnishforkid.funnyui

import android.app.Dialog
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.BaseActivity
import com.ixtebex.finnishforkid.DictionaryDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.Topic
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.AppUtils
import app.topics.WordItem
import app.topics.getAdaptiveBannerSize
import app.topics.playMediaItem
import java.util.Locale

class WordListActivity : BaseActivity(), View.OnClickListener {

    private lateinit var adView: AdView
    /**
     * Read once in onCreate from UserPrefs, and both localize functions switch on it. A change to
     * the saved language only shows after the activity is created again.
     */
    private var languageCode: String = ""
    private lateinit var mAdapter: WordListAdapter
    /**
     * Replaced by a new MediaPlayer on every play tap, so the field holds only the latest one.
     */
    private lateinit var mp: MediaPlayer
    private lateinit var searchTxtView: EditText
    private lateinit var statusTxtView: TextView

    /**
     * Reads the WordItem that getView stored in the play button's tag, which lets one handler
     * serve every row.
     */
    private val playHndlr = View.OnClickListener { view ->
        mp = MediaPlayer()
        val tag = view.tag
        val mi = tag as WordItem
        playMediaItem(this@WordListActivity, mi, null, mp)
    }

    /**
     * Opens the image dialog for the row's WordItem, also taken from the tag.
     */
    private val otherHndlr = View.OnClickListener { view ->
        val tag = view.tag
        showWordDialog(tag as WordItem)
    }

    /**
     * The tag here is the word string set by getView on the topic label, not a WordItem, so it is
     * read with toString rather than a cast.
     */
    private val hintListener = View.OnClickListener { view ->
        val tag = view.tag
        val word = tag.toString()
        val dd = DictionaryDialog(this@WordListActivity, word)
        dd.show()
    }

    private lateinit var lv: ListView
    private lateinit var mList: ArrayList<WordItem>

    /**
     * Matches a case-insensitive substring against getSubject only. Both sides are lowercased in
     * Locale.ROOT, so results do not depend on the device locale. An empty filter returns mList
     * itself, not a copy, and matches keep mList order. Example: the filter "KI" keeps the subject
     * "kissa" and drops "koira".
     */
    private fun filterList(filter: String): ArrayList<WordItem> {
        if (filter.isEmpty()) return mList
        val list = ArrayList<WordItem>()
        for (mi in mList) {
            val sub = mi.getSubject()
            if (sub.lowercase(Locale.ROOT).contains(filter.lowercase(Locale.ROOT))) {
                list.add(mi)
            }
        }
        return list
    }

    /**
     * The items list is the same list handed to ArrayAdapter, so getView can index it directly by
     * position.
     */
    private inner class WordListAdapter(
        context: Context,
        textViewResourceId: Int,
        private val items: ArrayList<WordItem>,
    ) : ArrayAdapter<WordItem>(context, textViewResourceId, items) {

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            val v: View
            val holder: ContentViewHolder

            // A new row is inflated and wired to the shared handlers only once. The holder stored
            // in the row's tag lets recycled rows skip looking up the two buttons again.
            if (convertView == null) {
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(LayoutIds.wordListRow, null)

                holder = ContentViewHolder()
                holder.playBtn = v.findViewById<ImageButton>(ViewIds.playButton)
                holder.playBtn.setOnClickListener(playHndlr)

                holder.otherBtn = v.findViewById<TextView>(ViewIds.otherButton)
                holder.otherBtn.setOnClickListener(otherHndlr)

                v.tag = holder
            } else {
                v = convertView
                holder = v.tag as ContentViewHolder
            }

            val rowItem = items[position]

            // Tags must be set on every call, because a recycled row still carries the previous
            // item.
            holder.playBtn.tag = rowItem
            holder.otherBtn.tag = rowItem

            // These views are looked up on every call and null-guarded, so a row layout without
            // one of them still binds the rest.
            val itemView = v.findViewById<TextView>(ViewIds.wordText)
            if (itemView != null) {
                itemView.typeface = TypefaceCache
                    .loadTypeface("fonts/Dosis-Bold.ttf", this@WordListActivity)
            }
            itemView?.text = rowItem.getSubject()

            val itemHintView = v.findViewById<TextView>(ViewIds.topicText)
            if (itemHintView != null) {
                itemHintView.typeface = TypefaceCache
                    .loadTypeface("fonts/Dosis-Bold.ttf", this@WordListActivity)
                // hintListener reads this word string back when the label is tapped.
                itemHintView.tag = rowItem.getWord()
                itemHintView.setOnClickListener(hintListener)
            }
            // A stored topic that is not exactly an enum constant name (Topic.valueOf throws) shows
            // as it is stored.
            itemHintView?.text = try {
                localizeCategory(Topic.valueOf(rowItem.getTopic()))
            } catch (e: IllegalArgumentException) {
                rowItem.getTopic()
            }

            val transView = v.findViewById<TextView>(ViewIds.translationText)
            transView?.text = localizeWord(rowItem)
            return v
        }
    }

    // Topic name in the user's chosen language; empty for an unknown language code.
    private fun localizeCategory(topic: Topic): String {
        return when (languageCode) {
            "bn" -> topic.bengaliName()
            "hi" -> topic.hindiName()
            "en" -> topic.englishName()
            "fi" -> topic.finnishName()
            "cns" -> topic.simplifiedChineseName()
            "cnt" -> topic.traditionalChineseName()
            "sv" -> topic.swedishName()
            "fr" -> topic.frenchName()
            "ro" -> topic.romanianName()
            "po" -> topic.polishName()
            "hu" -> topic.hungarianName()
            "da" -> topic.danishName()
            "gr" -> topic.greekName()
            "tr" -> topic.turkishName()
            "nb" -> topic.norwegianName()
            "cs" -> topic.czechName()
            "ja" -> topic.japaneseName()
            "es" -> topic.spanishName()
            "de" -> topic.germanName()
            "ar" -> topic.arabicName()
            "it" -> topic.italianName()
            "pt" -> topic.portugueseName()
            "ko" -> topic.koreanName()
            "he" -> topic.hebrewName()
            "nl" -> topic.dutchName()
            "ru" -> topic.russianName()
            "uk" -> topic.ukrainianName()
            "th" -> topic.thaiName()
            "vi" -> topic.vietnameseName()
            "id" -> topic.indonesianName()
            "ms" -> topic.malayName()
            else -> ""
        }
    }

    // Word translation in the user's chosen language; empty for an unknown language code.
    private fun localizeWord(word: WordItem): String {
        // Each language code selects one WordItem getter. For example, "fi" returns getSubject,
        // the same text shown in wordText.
        return when (languageCode) {
            "bn" -> word.getUsageNote()
            "hi" -> word.getRegion()
            "en" -> word.getPhonetic()
            "fi" -> word.getSubject()
            "cns" -> word.getInformal()
            "cnt" -> word.getSlang()
            "sv" -> word.getLabel()
            "fr" -> word.getDefinition()
            "ro" -> word.getKind()
            "po" -> word.getMemo()
            "hu" -> word.getGloss()
            "da" -> word.getVariant()
            "gr" -> word.getTheme()
            "tr" -> word.getSource()
            "nb" -> word.getPlural()
            "cs" -> word.getFormal()
            "ja" -> word.getCategory()
            "es" -> word.getExample()
            "de" -> word.getUsage()
            "ar" -> word.getAnswer()
            "it" -> word.getTag()
            "pt" -> word.getOrigin()
            "ko" -> word.getLevel()
            "he" -> word.getMood()
            "nl" -> word.getContext()
            "ru" -> word.getNote()
            "uk" -> word.getForm()
            "th" -> word.getTranslation()
            "vi" -> word.getSynonym()
            "id" -> word.getHint()
            "ms" -> word.getAlternate()
            else -> ""
        }
    }

    /**
     * Creates an AdView, adds it to bannerContainer, sets an adaptive size and loads a request.
     * The listener shows the banner when an ad loads and hides it when loading fails.
     * NoClassDefFoundError is an Error, not an Exception, so it needs its own catch. In both
     * catches the banner is hidden only if adView was already assigned.
     */
    private fun setupAdBanner() {
        try {
            val ll = findViewById<LinearLayout>(ViewIds.bannerContainer)

            adView = AdView(this).apply {
                adUnitId = "YOUR_AD_UNIT_ID"
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        visibility = android.view.View.VISIBLE
                    }

                    override fun onAdFailedToLoad(errR: LoadAdError) {
                        visibility = android.view.View.GONE
                    }
                }
                visibility = android.view.View.VISIBLE
            }

            ll.addView(adView)
            val adRqst = AdRequest.Builder().build()
            // The size is set before loadAd, because an AdView must have a size before it loads.
            adView.setAdSize(getAdaptiveBannerSize(this))
            adView.loadAd(adRqst)
        } catch (errR: NoClassDefFoundError) {
            if (::adView.isInitialized) adView.visibility = android.view.View.GONE
        } catch (e: Exception) {
            if (::adView.isInitialized) adView.visibility = android.view.View.GONE
        }
    }

    /**
     * Order matters here. languageCode, lv, statusTxtView and mList must all be set before the
     * first updateList, since that call and getView use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activityWordList)
        languageCode = UserPrefs.getLanguage(this)

        lv = findViewById<ListView>(ViewIds.wordListView)
        statusTxtView = findViewById<TextView>(ViewIds.statusText)
        searchTxtView = findViewById<EditText>(ViewIds.searchText)
        statusTxtView.typeface = TypefaceCache
            .loadTypeface("fonts/Dosis-Bold.ttf", this)

        // Stays visible until updateList's finally block hides it, whether or not the adapter was
        // set.
        statusTxtView.visibility = View.VISIBLE

        searchTxtView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Every edit rebuilds the adapter. An empty text goes through filterList and yields
            // the full mList.
            override fun afterTextChanged(s: Editable) {
                updateList(true, s.toString())
            }
        })

        findViewById<View>(ViewIds.backButton).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.backLayout).setOnClickListener(this)
        findViewById<View>(ViewIds.clearButton).setOnClickListener(this)

        // The !! throws if getTopicWords returns null, and onCreate then fails before the list is
        // shown.
        mList = AppUtils.getTopicWords(this, "-")!!
        updateList(false, "")

        // Touching the list hides the soft keyboard.
        lv.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                try {
                    val hideIMM = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    hideIMM.hideSoftInputFromWindow(
                        searchTxtView.getWindowToken(),
                        0
                    )
                } catch (e: Exception) {
                }
                // Returning false leaves the touch unconsumed, so the list still scrolls and its
                // rows still receive taps.
                return false
            }
        })

        // The banner is set up only when the hide-ads preference is exactly 0.
        if (UserPrefs.getHideAds(this) == 0) {
            setupAdBanner()
        }
    }

    /**
     * When isFilter is false, mList is shown whatever the filter says. Any exception is swallowed
     * and leaves the previous adapter in place, and the status text is hidden in every case.
     */
    private fun updateList(isFilter: Boolean, filter: String) {
        try {
            val list = if (isFilter) filterList(filter) else mList
            mAdapter = WordListAdapter(this, LayoutIds.wordListRow, list)
            lv.setAdapter(mAdapter)
        } catch (e: Exception) {
        } finally {
            statusTxtView.visibility = View.GONE
        }
    }

    /**
     * Builds a new dialog for each tap, titled with the word. It loads the image named by the item
     * into wordImage and closes when OK is pressed.
     */
    private fun showWordDialog(wordItem: WordItem) {
        val dialog = Dialog(this)
        dialog.setContentView(LayoutIds.wordDialog)
        dialog.setTitle(wordItem.getWord())

        VocabUtils.loadVocabImage(
            this,
            dialog.findViewById<ImageView>(ViewIds.wordImage), wordItem.getImageName()
        )

        val okbtn = dialog.findViewById<Button>(ViewIds.okButton)
        okbtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    private class ContentViewHolder {
        lateinit var otherBtn: TextView
        lateinit var playBtn: ImageButton
    }

    /**
     * backButton and backLayout both finish the activity. clearButton acts only when the search
     * box holds text.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == ViewIds.backButton || id == ViewIds.backLayout) {
            finish()
        } else if (id == ViewIds.clearButton) {
            if (searchTxtView.text.toString().length > 0) {
                // setText also fires afterTextChanged, whose updateList with an empty filter
                // already shows mList. The next call then sets the full list again.
                searchTxtView.setText("")
                updateList(false, "")
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Back closes the activity the same way as the back button and back layout.
     */
    override fun onBackPressed() {
        finish()
    }
}
