/*
 * Shows a searchable list of sentence pairs read from an asset text file and plays a sentence's
 * audio when its row is tapped. onCreate loads two typefaces, wires the back and clear buttons,
 * parses the file into data and binds it through SentencesAdapter. It then adds a text watcher
 * that rebuilds the adapter from a filtered list on every edit. Each row's audio file name travels
 * through the row view's tag to the shared click listener. A banner ad is added only when the
 * hide-ads preference reads 0.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import app.topics.getAdaptiveBannerSize
import app.topics.playAudioAsset
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds

import android.content.Context
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class SentencesForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Full parsed list; filtering never changes it, and an empty query binds this same list again.
     */
    private lateinit var data: ArrayList<Sentence>
    private lateinit var adapter: SentencesAdapter
    private lateinit var lstList: ListView
    private lateinit var fontBold: Typeface
    private lateinit var fontNormal: Typeface
    private lateinit var txtSearch: android.widget.EditText
    private var adView: AdView? = null
    private lateinit var player: MediaPlayer

    /**
     * Fields follow the column order of the asset file: foreign text, English text, audio file
     * name.
     */
    class Sentence(val foreignText: String, val enText: String, val audioFile: String)

    /**
     * Stored as the row view's tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        lateinit var relContent: RelativeLayout
        lateinit var txtTitle: TextView
        lateinit var txtSubtitle: TextView
    }

    /**
     * The tag on the tapped view is the audio file name that getView bound, and each tap assigns a
     * new MediaPlayer before playing it.
     */
    private val itemClickListener = View.OnClickListener { v ->
        val fileName = v.tag.toString()
        player = MediaPlayer()
        playAudioAsset(applicationContext, fileName, player)
    }

    private inner class SentencesAdapter(context: Context, resource: Int, private val items: ArrayList<Sentence>) :
        ArrayAdapter<Sentence>(context, resource, items) {

        /**
         * The click listener is attached once, at inflation; a recycled row keeps it, so only the
         * data and tag are rebound per position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            val holder: ViewHolder
            if (v == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(LayoutIds.sentenceItem, null)
                holder = ViewHolder().apply {
                    relContent = v.findViewById(ViewIds.relContent)
                    txtTitle = v.findViewById(ViewIds.txtTitle)
                    txtSubtitle = v.findViewById(ViewIds.txtSubtitle)
                    relContent.setOnClickListener(itemClickListener)
                }
                v.tag = holder
            } else {
                holder = v.tag as ViewHolder
            }

            val item = items[position]
            // Must be reset on every call, or a recycled row would keep the previous item's file
            // name and play the wrong sound.
            holder.relContent.tag = item.audioFile
            holder.txtTitle.typeface = fontBold
            holder.txtSubtitle.typeface = fontNormal
            holder.txtTitle.text = item.foreignText
            holder.txtSubtitle.text = item.enText
            return v!!
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.sentencesForm)

        // font
        val typefaceCache = TypefaceCache.instance
        // The !! throws if the cache returns null; both fonts are assigned before any adapter
        // exists, since getView reads them.
        fontBold = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", applicationContext)!!
        fontNormal = TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", applicationContext)!!

        lstList = findViewById(ViewIds.lstList)

        findViewById<View>(ViewIds.btnBack).setOnClickListener(this)
        (findViewById<View>(ViewIds.relBack) as RelativeLayout).setOnClickListener(this)

        txtSearch = findViewById(ViewIds.txtSearch)
        (findViewById<View>(ViewIds.btnClear) as ImageButton).setOnClickListener(this)

        // data must be filled before showSentences binds it and before the watcher below can call
        // filterSentences.
        loadSentences()
        showSentences()

        txtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every keystroke builds and sets a new adapter rather than updating the current
                // one.
                filterSentences(s.toString())
            }
            override fun afterTextChanged(s: Editable) {}
        })

        // hide the keyboard when the list is touched
        lstList.setOnTouchListener { _, _ ->
            try {
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(txtSearch.windowToken, 0)
            } catch (ignored: Exception) {}
            // Returning false leaves the touch to the list, so scrolling and row taps still work.
            false
        }

        // Ads load only when the stored value is exactly 0.
        if (UserPrefs.getHideAds(this) == 0) {
            loadAd()
        }
    }

    /**
     * Matches only the English column, case-insensitively, as a substring: the query "MOR" keeps
     * an item whose enText is "Good morning".
     */
    private fun filterSentences(text: String) {
        val filteredList: ArrayList<Sentence> = if (text.isEmpty()) {
            data
        } else {
            ArrayList<Sentence>().apply {
                for (item in data) {
                    if (item.enText.lowercase().contains(text.lowercase())) {
                        add(item)
                    }
                }
            }
        }
        adapter = SentencesAdapter(this, LayoutIds.sentenceItem, filteredList)
        lstList.adapter = adapter
    }

    private fun closeForm() {
        finish()
    }

    private fun loadSentences() {
        data = ArrayList()
        val assetManager = assets
        val inputStream = assetManager.open("data/sentences/sentences.txt")
        val lines = inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            reader.readLines()
        }
        for (line in lines) {
            // Blank lines and lines whose trimmed text starts with "//" are skipped; "a|b|c.mp3"
            // becomes Sentence("a", "b", "c.mp3"). A line with fewer than three parts makes
            // parts[2] throw, and columns past the third are ignored.
            if (line.isNotEmpty() && !line.trim().startsWith("//")) {
                val parts = line.trim().split("|")
                data.add(Sentence(parts[0], parts[1], parts[2]))
            }
        }
    }

    private fun loadAd() {
        try {
            val gallery = findViewById<View>(ViewIds.adContainer) as LinearLayout

            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            // The view stays visible when an ad loads and is removed from layout when loading
            // fails.
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }
                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.visibility = View.VISIBLE

            gallery.addView(adView)

            val adRequest = AdRequest.Builder().build()

            // The size is set after the view joins the container and before the request is sent.
            adView!!.setAdSize(getAdaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (ex: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun showSentences() {
        try {
            // Any exception here is swallowed and the list is left without an adapter.
            adapter = SentencesAdapter(this, LayoutIds.sentenceItem, data)
            lstList.adapter = adapter
        } catch (e: Exception) {}
    }

    /**
     * Back leaves the screen at once through closeForm.
     */
    override fun onBackPressed() {
        closeForm()
    }

    override fun onClick(v: View) {
        val viewId = v.id
        if (viewId == ViewIds.btnClear) {
            // Clearing the text fires the watcher with an empty string, which rebinds the full
            // list.
            txtSearch.setText("")
        } else if (viewId == ViewIds.btnBack || viewId == ViewIds.relBack) {
            closeForm()
        }
    }

    /**
     * These lifecycle overrides only call through to the superclass.
     */
    public override fun onDestroy() {
        super.onDestroy()
    }

    public override fun onPause() {
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
    }
}
