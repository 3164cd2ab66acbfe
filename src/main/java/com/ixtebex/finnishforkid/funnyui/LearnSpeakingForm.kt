/*
 * Shows the speaking topics as a list of two-column rows and opens a phrase screen for the topic
 * the user taps. When the activity is created, it reads topic lines from the speaking.txt asset,
 * pairs consecutive lines into SpeakingTopic rows and binds them through TopicAdapter. If
 * UserPrefs does not report ads as hidden, it also adds a banner ad. Each row's panels carry that
 * row's SpeakingTopic as their tag, so the shared click listeners can pass its ID and English
 * title to SpeakingPhrasesForm. The close button, the account button and the back key all just
 * finish the activity.
 */
package com.ixtebex.finnishforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.topics.getAdaptiveBannerSize
import com.ixtebex.finnishforkid.R.id as DrawableRes
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.io.BufferedReader
import java.io.InputStreamReader

class LearnSpeakingForm : AppCompatActivity(), View.OnClickListener {
    private var adView: AdView? = null
    /**
     * Both fonts are loaded on first access rather than at construction, so the activity is
     * already usable as a context when TypefaceCache receives it.
     */
    private val fontBold: Typeface by lazy { TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this) }
    private val fontRegular: Typeface by lazy { TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this) }
    private var listView: ListView? = null
    /**
     * Filled by loadTopics and then handed to the adapter, so loadTopics must run before
     * setupList.
     */
    private var items: ArrayList<SpeakingTopic>? = null
    private var adapter: TopicAdapter? = null
    /**
     * A single listener instance serves every row's left panel. The topic comes from the tapped
     * view's tag, not from the listener itself.
     */
    private val leftClickListener = View.OnClickListener { v ->
        openLeftTopic(v)
    }
    private val rightClickListener = View.OnClickListener { v ->
        openRightTopic(v)
    }

    private fun closeScreen() {
        finish()
    }

    private inner class TopicAdapter(context: Context, textViewResourceId: Int, items: ArrayList<SpeakingTopic>) : ArrayAdapter<SpeakingTopic?>(context, textViewResourceId, items) {
        private val items: ArrayList<SpeakingTopic>

        /**
         * Recycles row views with the view-holder pattern, so findViewById and listener wiring
         * happen only when a new row is inflated. All text, tags, fonts and visibility are
         * reassigned on every call, because a recycled view may still show another row's data.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var convertView = convertView
            var holder: TopicViewHolder? = null
            if (convertView == null) {
                val vi = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = vi.inflate(LayoutRes.speakingTopicItem, null)
                holder = TopicViewHolder()
                holder.txtLeftTitle = convertView.findViewById(DrawableRes.txtLeftTitle)
                holder.txtLeftSubtitle = convertView.findViewById(DrawableRes.txtLeftSubtitle)
                holder.txtRightTitle = convertView.findViewById(DrawableRes.txtRightTitle)
                holder.txtRightSubtitle = convertView.findViewById(DrawableRes.txtRightSubtitle)
                holder.relLeftPanel = convertView.findViewById(DrawableRes.relLeftPanel)
                holder.relLeftPanel?.setOnClickListener(leftClickListener)
                holder.relRightPanel = convertView.findViewById(DrawableRes.relRightPanel)
                holder.relRightPanel?.setOnClickListener(rightClickListener)
                convertView.tag = holder
            } else {
                holder = convertView.tag as TopicViewHolder?
            }
            val topic = items[position]
            // Both panels get the same SpeakingTopic; openLeftTopic and openRightTopic then read
            // its left or right half.
            holder?.relLeftPanel?.tag = topic
            holder?.relRightPanel?.tag = topic
            holder?.txtLeftTitle?.text = topic.leftFoTitle
            holder?.txtLeftTitle?.typeface = fontBold
            holder?.txtLeftSubtitle?.text = topic.leftEnTitle
            holder?.txtLeftSubtitle?.typeface = fontRegular
            holder?.txtRightTitle?.text = topic.rightFoTitle
            holder?.txtRightTitle?.typeface = fontBold
            holder?.txtRightSubtitle?.text = topic.rightEnTitle
            holder?.txtRightSubtitle?.typeface = fontRegular
            // Visibility is reset first because a recycled view may have been hidden for an
            // earlier row that had no right topic.
            holder?.relRightPanel?.visibility = View.VISIBLE
            // The right ID stays empty only for a trailing unpaired line in loadTopics, so only
            // the last row can lose its right panel.
            if (topic.rightID == "") {
                holder?.relRightPanel?.visibility = View.INVISIBLE
            }
            return convertView
        }

        init {
            this.items = items
        }
    }

    private class TopicViewHolder {
        lateinit var txtLeftTitle: TextView
        lateinit var txtLeftSubtitle: TextView
        lateinit var txtRightTitle: TextView
        lateinit var txtRightSubtitle: TextView
        lateinit var relLeftPanel: RelativeLayout
        lateinit var relRightPanel: RelativeLayout
    }

    // Consecutive lines are paired: the first fills the left panel, the next the right one.
    private fun loadTopics() {
        val lines = readTopicsFromAsset(this, "speaking.txt")
        items = ArrayList<SpeakingTopic>()

        var topic = SpeakingTopic("", "", "", "", "", "", "", "")
        for (i in lines!!.indices) {
            val line = lines[i]

            if (topic.leftID == "") {
                topic.leftEnTitle = line.en_title
                topic.leftFoTitle = line.fo_title
                topic.leftID = line.topicID
                topic.leftColor = line.colorCode
                // An odd last line is never followed by the else branch, so it must be added here
                // or it would be lost.
                if (i == (lines.size - 1)) items?.add(topic)
            } else {
                topic.rightID = line.topicID
                topic.rightEnTitle = line.en_title
                topic.rightFoTitle = line.fo_title
                topic.rightColor = line.colorCode
                items?.add(topic)
                // A fresh object is required because the previous one is now held by the list;
                // reusing it would overwrite that row.
                topic = SpeakingTopic("", "", "", "", "", "", "", "")
            }
        }
    }

    public override fun onPause() {
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
    }

    public override fun onDestroy() {
        super.onDestroy()
    }


    override fun onBackPressed() {
        closeScreen()
    }

    /**
     * Both buttons close the screen; the ID check only tells the two registered views apart.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == DrawableRes.btnClose) {
            closeScreen()
        } else if (id == DrawableRes.btnAccount) {
            closeScreen()
        }
    }

    /**
     * The tag set in getView supplies the row's topic. Only the left ID and English title are
     * passed as the "topic_id" and "title" extras.
     */
    private fun openLeftTopic(view: View) {
        val dict: SpeakingTopic = view.tag as SpeakingTopic
        val intent = Intent(this, SpeakingPhrasesForm::class.java)
        intent.putExtra("topic_id", dict.leftID)
        intent.putExtra("title", dict.leftEnTitle)
        startActivity(intent)
    }

    /**
     * Same as openLeftTopic but with the right half of the row's topic.
     */
    private fun openRightTopic(view: View) {
        val dict: SpeakingTopic = view.getTag() as SpeakingTopic
        val intent = Intent(this, SpeakingPhrasesForm::class.java)
        intent.putExtra("topic_id", dict.rightID)
        intent.putExtra("title", dict.rightEnTitle)
        startActivity(intent)
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.learnSpeakingForm)

        // The caption loads its font directly instead of using the lazy fontBold field; both go
        // through TypefaceCache with the same asset path.
        var txtCaption: TextView = findViewById<View>(DrawableRes.txtCaption) as TextView
        txtCaption.setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))



        val txtPointCount = findViewById<View>(DrawableRes.txtPointCount) as? TextView
        if (txtPointCount != null) {
            txtPointCount.typeface = fontBold
        }


        val btnClose = findViewById<View>(DrawableRes.btnClose) as ImageButton
        btnClose.setOnClickListener(this)

        val btnAccount = findViewById<View>(DrawableRes.btnAccount) as RelativeLayout
        btnAccount.setOnClickListener(this)

        // listView must be assigned before setupList, and loadTopics must fill items before
        // setupList wraps them in the adapter.
        listView = findViewById<View>(DrawableRes.lstTopics) as ListView
        loadTopics()
        setupList()
        showPointCount()

        // The banner is added only when getHideAds returns exactly 0; any other value skips
        // loadAd.
        if (UserPrefs.getHideAds(this) == 0) {
            loadAd()
        }
    }

    /**
     * Builds the banner in code and appends it to the ad container. The listener shows the view on
     * load and hides it on failure. Both catch blocks hide the view only if the AdView was already
     * created; an error before that leaves nothing to hide.
     */
    private fun loadAd() {
        try {
            val mainLayout = findViewById<View>(DrawableRes.adContainer) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })
            // The view is visible before the load result arrives; the listener later keeps it
            // visible or hides it.
            adView!!.visibility = View.VISIBLE
            mainLayout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            val adSize: AdSize = getAdaptiveBannerSize(this)
            adView!!.setAdSize(adSize)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        } catch (e: Exception) {
            if (adView != null) {
                adView!!.visibility = View.GONE
            }
        }
    }


    /**
     * Any exception while creating or attaching the adapter is swallowed, so the screen stays up
     * with an empty list.
     */
    private fun setupList() {
        try {
            val layout = LayoutRes.speakingTopicItem
            adapter = TopicAdapter(this, layout, items!!)
            listView!!.adapter = adapter
        } catch (e: Exception) { }
    }


    /**
     * Shows the score from UserPrefs as plain text in the point counter.
     */
    private fun showPointCount() {
        val txt = findViewById<View>(DrawableRes.txtPointCount) as TextView
        txt.text = UserPrefs.getScore(this).toString()
    }

    /**
     * One parsed asset line, before pairing into a SpeakingTopic row.
     */
    class SpeakingLine(val en_title: String, val fo_title: String, val topicID: String, val colorCode: String)
    /**
     * Mutable holder for one list row; loadTopics fills its left half and then its right half
     * field by field.
     */
    class SpeakingTopic(var leftEnTitle: String, var leftFoTitle: String, var leftID: String, var leftColor: String, var rightEnTitle: String, var rightFoTitle: String, var rightID: String, var rightColor: String)

    // Reads '|'-separated lines, skipping blank lines and lines starting with "//".
    private fun readTopicsFromAsset(context: Context, fileName: String?): ArrayList<SpeakingLine>? {
        try {
            val lines = ArrayList<SpeakingLine>()
            val assets = context.assets
            val inputStream = assets.open(fileName!!)
            var reader = BufferedReader(InputStreamReader(inputStream))
            var line = reader.readLine()
            while (line != null) {
                if (line.trim().startsWith("//") == false && line.trim().length > 0) {
                    val parts = line.split('|')
                    val topicId = parts[2].trim()
                    val enTitle = parts[0].trim()
                    val foTitle = parts[1].trim()
                    val colorCode = parts[3].trim()
                    lines.add(SpeakingLine(enTitle, foTitle, topicId, colorCode))
                }
                line = reader.readLine()
            }
            reader.close()
            inputStream.close()
            return lines
        } catch (e: Exception) {
            return null
        }
    }
}
