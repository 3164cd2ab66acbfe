/*
 * Shows a scrolling list of noun pairs, each with a singular and a plural image and button that
 * play that form's sound when tapped. onCreate sets the layout and loads the fonts, then runs
 * loadWords, setupList and updateScore in that order, because each step reads the lateinit state
 * the previous one filled. The banner ad loads only when the hide-ads preference is 0. Every row
 * control shares one click listener, which reads the sound file name from the view's tag, so
 * getView must set the tags. The score is read again on every resume.
 */
package com.ixtebex.finnishforkid.funnyui

import android.content.Context
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.topics.VocabUtils
import app.topics.getAdaptiveBannerSize
import app.topics.playAudioAsset
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class PluralNounsForm : AppCompatActivity(), View.OnClickListener {

    /**
     * Filled by loadWords and then handed to WordAdapter, so loadWords must run before setupList.
     */
    private lateinit var data: ArrayList<WordEntry>
    private lateinit var adapter: WordAdapter
    private lateinit var lstList: ListView

    private lateinit var fontBold: Typeface
    private lateinit var fontRegular: Typeface

    private var adView: AdView? = null
    /**
     * Replaced by a new MediaPlayer on every tap; it stays unset until the first tap.
     */
    private lateinit var player: MediaPlayer

    private fun closeForm() = finish()

    // Each line: imageSingular|imagePlural|singular|singularPro|singularSound|plural|pluralPro|pluralSound,
    // lines starting with "//" are skipped.
    private fun loadWords() {
        data = ArrayList()
        this.assets.open("data/plural.txt").bufferedReader(Charsets.UTF_8).use { reader ->
            for (line in reader.readLines()) {
                // Every line that is kept must have at least eight fields, or the indexing below
                // throws IndexOutOfBoundsException; any fields after the eighth are ignored.
                if (line.isEmpty() || line.trim().startsWith("//")) continue
                // Kotlin's split with a String argument matches a literal "|", not a regex. The
                // fields themselves are not trimmed, so spaces around a separator stay in the
                // values.
                val f = line.trim().split("|")
                data.add(
                    WordEntry(
                        f[0],
                        f[1],
                        f[2],
                        f[3],
                        f[4],
                        f[5],
                        f[6],
                        f[7]
                    )
                )
            }
        }
    }

    private fun loadAd() {
        // Catching NoClassDefFoundError as well as Exception keeps the screen usable when the ad
        // classes can't be loaded; the banner is then hidden.
        try {
            val mAdContainer = findViewById<LinearLayout>(ViewIds.adContainer)

            adView = AdView(this)
            adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"

            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }

            // Shown before the request, the listener then hides the banner if loading fails and
            // shows it again on success.
            adView!!.visibility = View.VISIBLE

            mAdContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size is set before loadAd, as the ads SDK requires a size before the first load.
            adView!!.setAdSize(getAdaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    private fun setupList() {
        try {
            // If this throws, the exception is swallowed, the adapter stays unset and the list
            // shows nothing.
            adapter = WordAdapter(this@PluralNounsForm, LayoutIds.pluralNounsItem, data)
            lstList.adapter = adapter
        } catch (ignored: Exception) {

        }
    }

    private fun updateScore() {
        val textScore = findViewById<TextView>(ViewIds.txtScore)
        textScore.text = UserPrefs.getScore(this).toString()
    }

    private inner class WordAdapter
        (context: Context, rsc: Int, items: ArrayList<WordEntry>) :
        ArrayAdapter<WordEntry>(context, rsc, items) {

        // Kept so that getView can index rows by position.
        val items = items

        // Recycles rows. A new row is inflated and its four click listeners are attached once,
        // with the holder saved in its tag. A recycled row gets its holder back from that tag.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var v = convertView
            val holder: ViewHolder
            if (v == null) {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(LayoutIds.pluralNounsItem, null)
                holder = ViewHolder()

                holder.imageSingular = v.findViewById(ViewIds.imageSingular)
                holder.imagePlural = v.findViewById(ViewIds.imagePlural)
                holder.btnSingular = v.findViewById(ViewIds.btnSingular)
                holder.btnPlural = v.findViewById(ViewIds.btnPlural)
                holder.imageSingular.setOnClickListener(itemClickListener)
                holder.btnSingular.setOnClickListener(itemClickListener)
                holder.imagePlural.setOnClickListener(itemClickListener)
                holder.btnPlural.setOnClickListener(itemClickListener)
                v.tag = holder
            } else holder = v.tag as ViewHolder

            // Every shown value and tag is rewritten for each position, because a recycled row
            // still holds the previous word's text and sound names.
            val word = items[position]
            holder.btnSingular.typeface = fontBold
            // The tag carries the sound file name that playSound reads when this button is tapped.
            holder.btnSingular.tag = word.singularSound
            holder.btnSingular.text = word.singular

            holder.btnPlural.typeface = fontBold
            holder.btnPlural.tag = word.pluralSound
            holder.btnPlural.text = word.plural

            holder.imageSingular.tag = word.singularSound
            holder.imageSingular.tag = word.singularSound
            // The image is requested at 150 by 150, the same size as the plural image.
            VocabUtils.loadVocabImage(this@PluralNounsForm.applicationContext, holder.imageSingular, word.imageSingular, 150, 150)

            holder.imagePlural.tag = word.pluralSound
            holder.imagePlural.tag = word.pluralSound
            VocabUtils.loadVocabImage(this@PluralNounsForm.applicationContext, holder.imagePlural, word.imagePlural, 150, 150)

            return v
        }
    }

    override fun onBackPressed() {
        closeForm()
    }

    /**
     * Only the back button and the back layout are handled here; any other id does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.btnBack,
            ViewIds.layoutBack -> closeForm()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activityPluralNouns)

        // The !! throws here if the font can't be loaded, which stops onCreate before the list is
        // set up.
        fontBold = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", applicationContext)!!
        fontRegular = TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", applicationContext)!!

        lstList = findViewById(ViewIds.lstList)

        findViewById<View>(ViewIds.btnBack).setOnClickListener(this)

        findViewById<RelativeLayout>(ViewIds.layoutBack).setOnClickListener(this)

        loadWords()
        setupList()
        updateScore()
        // Ads are requested only when the stored hide-ads value equals 0; any other value skips
        // loadAd.
        if (UserPrefs.getHideAds(this) == 0)
            loadAd()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

    }

    /**
     * Re-reads the score so that a change made elsewhere shows when the user returns; any error is
     * ignored.
     */
    override fun onResume() {
        super.onResume()

        try {
            updateScore()
        } catch (ignored: Exception) { }
    }

    private class ViewHolder {
        lateinit var imageSingular: ImageButton
        lateinit var imagePlural: ImageButton
        lateinit var btnSingular: Button
        lateinit var btnPlural: Button
    }

    /**
     * The constructor's parameter order matches the column order of plural.txt that loadWords
     * reads.
     */
    class WordEntry(
        val imageSingular: String,
        val imagePlural: String,
        val singular: String,
        val singularPro: String,
        val singularSound: String,
        val plural: String,
        val pluralPro: String,
        val pluralSound: String) {
    }

    /**
     * A single listener shared by both images and both buttons in every row.
     */
    private val itemClickListener = View.OnClickListener { view -> playSound(view) }

    // The clicked view's tag holds the sound file name.
    private fun playSound(view: View) {
        // The name comes from the tag that getView set for the row's singular or plural form.
        val fileName = view.tag.toString()
        player = MediaPlayer()
        playAudioAsset(applicationContext, fileName, player)
    }
}
