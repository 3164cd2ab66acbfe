/*
 * Shows the words of one vocabulary topic as a grid of picture cards, with a header, the score, a
 * topic image, a language label and an optional banner ad. onCreate reads the topic from the
 * intent, picks bundled or remote images, builds the word list and gives it to ObjectAdapter. The
 * adapter reads the activity's language, itemHeight, imageHeight, remote and topicStr each time a
 * row is drawn. applyLanguage updates those fields and resets the adapter, so rows are redrawn
 * with the new settings. Tapping a card plays that word's audio and bounces the card; tapping the
 * topic image plays the topic's audio.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import android.animation.Animator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.base.BaseActivity
import app.base.LanguageDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.ixtebex.finnishforkid.App
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import app.topics.Topic as TopicEnum
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.VocabUtils
import app.topics.WordItem
import app.topics.AppUtils
import app.topics.dpToPixels
import app.topics.getAdaptiveBannerSize
import app.topics.playAudioAsset
import app.topics.playMediaItem
import java.util.ArrayList

class ObjectListForm : BaseActivity(), View.OnClickListener {
    /**
     * Builds grid cells for the word list. Both the context and the list are force-unwrapped, so
     * passing null for either throws when the adapter is created.
     */
    inner class ObjectAdapter(context: Context?, private val resource: Int, private val words: ArrayList<WordItem>?) : ArrayAdapter<WordItem>(context!!, resource, words!!) {
        /**
         * Reuses a recycled view when one is given, then fills it from the word at position.
         * Height, subtitle visibility and image source come from the outer activity's current
         * fields, so a later applyLanguage call changes them on the next redraw.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val item: View
            val wordItem = words!![position]

            var convertView: View? = view
            val holder: ViewHolder

            // A null view means no recycled row is available, so a new one is inflated and its
            // child views are cached in a ViewHolder on its tag; otherwise the holder comes back
            // from the tag.
            when (convertView == null) {
                true -> {
                    // The context is cast to Activity to get its inflater, so this adapter must be
                    // built with an Activity context, as onCreate does.
                    val inflater = (context as Activity).layoutInflater
                    convertView = inflater.inflate(resource, parent, false)
                    holder = ViewHolder()

                    holder.titleView = convertView .findViewById(ViewIds.itemTitle)
                    holder.subtitleView = convertView .findViewById(ViewIds.itemSubtitle)
                    holder.imageView = convertView .findViewById(ViewIds.itemImage)
                    holder.textPanel = convertView .findViewById(ViewIds.itemTextPanel)
                    holder.imagePanel = convertView .findViewById(ViewIds.itemImagePanel)

                    // Pixel caps on the card image, set once when the row is inflated.
                    holder.imageView!!.maxHeight = 120
                    holder.imageView!!.maxWidth = 120

                    convertView.tag = holder
                }
                else -> holder = convertView!!.tag as ViewHolder
            }

            // The title always shows the subject field; the subtitle shows the field chosen for
            // the current language.
            holder.titleView!!.text = wordItem.subject
            holder.subtitleView!!.text = pickLocalizedName(wordItem)
            item = convertView!!
            // itemHeight and imageHeight are in dp and are turned into pixels here. Example: in
            // German itemHeight is 80, so the text panel gets 80 dp.
            holder.textPanel?.layoutParams?.height = dpToPixels(this@ObjectListForm, itemHeight)
            holder.imagePanel?.layoutParams?.height = dpToPixels(this@ObjectListForm, imageHeight)

            // Title text shrinks to fit between 8 and 20 in steps of 1, in sp units (the last
            // argument, 2, is the sp unit code).
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.titleView!!, 8, 20, 1, 2)
            // Hidden by default. Because views are recycled, each branch must set visibility and
            // height again on every bind.
            holder.subtitleView!!.visibility = View.GONE
            holder.titleView!!.layoutParams?.height = dpToPixels(this@ObjectListForm, itemHeight)

            // For every language except Finnish, the translated subtitle is shown and the title is
            // capped at 40 dp, leaving the rest of the text panel for the subtitle. In Finnish the
            // subtitle would repeat the subject, so it stays hidden and the title fills the whole
            // 60 dp panel.
            if (language != "fi") {
                holder.subtitleView!!.visibility = View.VISIBLE
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.subtitleView!!, 8, 17, 1, 2)

                holder.titleView!!.layoutParams?.height = dpToPixels(this@ObjectListForm, 40)
            }

            // Both sources share one drawable as placeholder and error image. Bundled images are
            // decoded at 170 by 170; the remote branch replaces these options to decode at 270 by
            // 270.
            var options: RequestOptions = RequestOptions().placeholder(DrawableIds.vocabPlaceholder).error(DrawableIds.vocabPlaceholder).override(170, 170)
            val req: RequestBuilder<Drawable>

            when (remote) {
                // Bundled images are read from the app's assets, named after the word's imageName
                // with a .png suffix.
                false -> req = Glide.with(this@ObjectListForm).load(Uri.parse("file:///android_asset/images/vocab/${wordItem.imageName}.png"))
                else -> {
                    // The remote address is built from topicStr and imageName, then passed through
                    // App.serverUrl. A User-Agent header is added to the request.
                    val imageUrl2: String = "https://assets.example/e4k_premium/vocab/$topicStr/${wordItem.imageName}.png"
                    val urlIam3 = GlideUrl(App.serverUrl(imageUrl2), LazyHeaders.Builder().addHeader("User-Agent", "Mozilla/5.0").build())

                    req = Glide.with(this@ObjectListForm).load(urlIam3)

                    options = RequestOptions().placeholder(DrawableIds.vocabPlaceholder).error(DrawableIds.vocabPlaceholder).override(270, 270)
                }
            }

            // Loading into a view that already has a Glide request clears the old request. This
            // keeps a recycled cell from showing the image of the word it held before.
            req.apply(options).into(holder.imageView!!)

            return item
        }
    }

    /**
     * Caches one row's child views so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        var titleView: TextView? = null
        var subtitleView: TextView? = null
        var imageView: ImageView? = null
        var textPanel: RelativeLayout? = null
        var imagePanel: RelativeLayout? = null
    }

    /**
     * Grid of word cards, set in onCreate. applyLanguage force-unwraps it, so that method must run
     * after onCreate has assigned it.
     */
    private var gridView: GridView? = null
    private var adapter: ObjectAdapter? = null
    /**
     * Topic key from the intent extra "Topic". It drives the word list, header, topic image,
     * remote URLs and topic audio.
     */
    private lateinit var topicStr: String
    private var imagePanel: RelativeLayout? = null
    private var topicImage: ImageView? = null
    /**
     * Card text-panel height in dp: 80 by default and 60 for Finnish. It is set in onCreate and
     * again by applyLanguage.
     */
    private var itemHeight: Int = 0
    /**
     * Card image-panel height in dp, fixed at 220 in onCreate.
     */
    private var imageHeight: Int = 0

    /**
     * Replaced with a new MediaPlayer on each topic-image tap and each card tap.
     */
    private lateinit var player: MediaPlayer

    /**
     * True when VocabUtils marks the topic as featured. Its images are then loaded over the
     * network instead of from assets, and its header comes from getTopicTitle.
     */
    private var remote: Boolean = false

    private var adView: AdView? = null

    /**
     * Current language code from UserPrefs. The adapter reads it on every bind to decide the
     * subtitle, and applyLanguage refreshes it.
     */
    private var language: String = ""
    /**
     * Loaded from assets on first access only.
     */
    private val typeface: Typeface by lazy { TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this) }

    /**
     * Maps the language code to the WordItem field that holds that language's translation, e.g.
     * "de" gives usage and "ru" gives note. "fi" gives subject, the same text as the title. Any
     * unlisted code gives an empty string. The field itself may be null.
     */
    private fun pickLocalizedName(w: WordItem): kotlin.String? {
        return when (language) {
            // 29 languages
            "ar" -> w.answer
            "bn" -> w.usageNote
            "cs" -> w.formal
            "da" -> w.variant
            "de" -> w.usage
            "en" -> w.phonetic
            "es" -> w.example
            "fi" -> w.subject
            "fr" -> w.definition
            "gr" -> w.theme
            "he" -> w.mood
            "hi" -> w.region
            "hu" -> w.gloss
            "id" -> w.hint
            "it" -> w.tag
            "ja" -> w.category

            "ko" -> w.level
            "ms" -> w.alternate     // Malay
            "nb" -> w.plural        // Norwegian Bokmål (nb)
            "nl" -> w.context
            "po" -> w.memo
            "pt" -> w.origin
            "ro" -> w.kind
            "ru" -> w.note
            "sv" -> w.label
            "th" -> w.translation
            "tr" -> w.source
            "uk" -> w.form
            "vi" -> w.synonym       // Vietnamese

            // 2 dialects
            "cns" -> w.informal     // Chinese Simplified
            "cnt" -> w.slang        // Chinese Traditional
            else -> ""
        }
    }

    /**
     * Every exit path (back press, back button, back layout) ends the activity here.
     */
    private fun closeForm() {
        this.finish()
    }

    /**
     * Passing true hides the image panel entirely (GONE); passing false shows it.
     */
    private fun setImageVisible(e: Boolean) {
        imagePanel?.visibility = if (e) View.GONE else View.VISIBLE
    }

    /**
     * Creates a banner, adds it to its container and requests an ad. The listener hides the banner
     * if loading fails and shows it once an ad arrives.
     */
    private fun loadBannerAd() {
        try {
            val adContainerView = findViewById<LinearLayout>(ViewIds.adViewContainer)
            this.adView = AdView(this)
            this.adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

            this.adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    this@ObjectListForm.adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    this@ObjectListForm.adView!!.visibility = View.VISIBLE
                }
            }
            this.adView!!.visibility = View.VISIBLE
            adContainerView.addView(this.adView)

            // Initiate a generic request to load it with an ad.
            val adRequest = AdRequest.Builder().build()

            // The adaptive size is set before loadAd, since an AdView needs its size before it can
            // load.
            this.adView!!.setAdSize(getAdaptiveBannerSize(this))
            this.adView!!.loadAd(adRequest)
        } catch (e1: NoClassDefFoundError) {
            this.adView?.visibility = View.GONE
        } catch (e2: Exception) {
            this.adView?.visibility = View.GONE
        }
    }

    /**
     * A fresh MediaPlayer is created for each playback, and the named asset is played through the
     * shared playAudioAsset helper.
     */
    private fun playTopicAudio(n: String) {
        this.player = MediaPlayer()

        playAudioAsset(this, n, this.player)
    }

    private fun setHeaderText(s: String) {
        val topicTitle = this.findViewById<TextView>(ViewIds.topicTitle)
        // Kotlin's uppercase() uses the root locale, so the result does not depend on the device
        // locale.
        val spokenName = s.uppercase()
        topicTitle.text = spokenName
    }

    /**
     * Re-reads the language from preferences and updates the label's text and background and the
     * card text height. It then resets the grid's adapter so visible rows are rebound with the new
     * subtitle and height.
     */
    private fun applyLanguage() {
        try {
            language = UserPrefs.getLanguage(this)

            // Finnish sets itemHeight to 60 and every other listed code sets 80. An unlisted code
            // leaves itemHeight and the label as they were.
            when (language) {
                "ar" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgArabic)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Arabic"
                }
                "bn" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgBengali)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Bengali"
                }
                "cs" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgCzech)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Czech"
                }
                "da" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgCzech)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Danish"
                }
                "de" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgGerman)
                    findViewById<TextView>(ViewIds.languageLabel).text = "German"
                }
                "en" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgEnglish)
                    findViewById<TextView>(ViewIds.languageLabel).text = "English"
                }
                "es" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgSpanish)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Spanish"
                }
                "fi" -> {
                    itemHeight = 60

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgCzech)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Finnish"
                }
                "fr" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgBengali)
                    findViewById<TextView>(ViewIds.languageLabel).text = "French"
                }
                "gr" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgCzech)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Greek"
                }
                "he" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgBengali)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Hebrew"
                }
                "hi" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgArabic)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Hindi"
                }
                "hu" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgBengali)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Hungarian"
                }
                "id" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgIndonesian)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Indonesian"
                }
                "it" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgArabic)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Italian"
                }
                "ja" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgJapanese)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Japanese"
                }
                "ko" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgKorean)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Korean"
                }
                "ms" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgSpanish)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Malay"
                }
                "nb" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgCzech)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Norwegian"
                }
                "nl" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgKorean)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Dutch"
                }
                "po" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgPolish)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Polish"
                }
                "pt" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgPolish)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Portuguese"
                }
                "ro" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgIndonesian)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Romanian"
                }
                "ru" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgRussian)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Russian"
                }
                "sv" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgBengali)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Swedish"
                }
                "th" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgBengali)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Thai"
                }
                "tr" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgGerman)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Turkish"
                }
                "uk" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgBengali)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Ukrainian"
                }
                "vi" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgCzech)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Vietnamese"
                }

                // 2 dialects
                "cns" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgCzech)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Chinese (Simplified)"
                }
                "cnt" -> {
                    itemHeight = 80

                    findViewById<TextView>(ViewIds.languageLabel).setBackgroundResource(DrawableIds.bgCzech)
                    findViewById<TextView>(ViewIds.languageLabel).text = "Chinese (Traditional)"
                }
            }

            // Notifying and then setting the adapter again makes the grid rebuild its cells, so
            // the new itemHeight and language apply at once.
            adapter?.notifyDataSetChanged()
            gridView!!.adapter = adapter
        } catch (exc: Exception) {
        }
    }

    /**
     * Opens the language picker. It re-applies the language whenever the dialog closes, whether or
     * not the choice changed.
     */
    private fun showLanguageDialog() {
        val dialog: Dialog = LanguageDialog(this)

        dialog.setOnDismissListener { // Apply new language
            this@ObjectListForm.applyLanguage()
        }

        dialog.show()
    }

    /**
     * Shows the score stored in UserPrefs in the bold font.
     */
    private fun showScore() {
        val scoreText = findViewById<TextView>(ViewIds.scoreText)

        scoreText.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        scoreText.text = UserPrefs.getScore(this).toString()
    }

    /**
     * Ends the activity directly through closeForm instead of calling the base implementation.
     */
    override fun onBackPressed() {
        closeForm()
    }

    /**
     * Routes clicks from the back button, the back layout, the topic image and the language label.
     * Any other view id is ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.backButton, ViewIds.backLayout -> closeForm()

            // Topic audio is looked up by the folder name AppUtils derives from topicStr.
            ViewIds.topicImage -> playTopicAudio(AppUtils.topicFolderName(topicStr))

            ViewIds.languageLabel -> {
                this@ObjectListForm.showLanguageDialog()
            }
        }
    }

    /**
     * Setup order matters. topicStr, language and remote must be set before the adapter binds any
     * row, and gridView and adapter must exist before applyLanguage runs, because that method
     * force-unwraps gridView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.objectListForm)

        findViewById<TextView>(ViewIds.topicTitle).setTypeface(TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this))

        findViewById<ImageButton>(ViewIds.backButton).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.backLayout).setOnClickListener(this)

        val extras = intent.extras
        // The "Topic" extra is required; if it is missing, the force-unwraps throw here.
        topicStr = extras!!.getString("Topic")!!
        language = UserPrefs.getLanguage(this)

        remote = VocabUtils.isFeaturedTopic(topicStr)

        // These topics need no special handling here
        when (topicStr.lowercase()) {
            "landmarks" -> {}
            "flags" -> {}
        }

        itemHeight = 80
        imageHeight = 220

        // Finnish rows show no subtitle, so their text panel is shorter. For example, "fi" gives
        // 60 dp instead of 80.
        if (language == "fi") itemHeight = 60

        imagePanel = findViewById(ViewIds.imagePanel)
        topicImage = findViewById(ViewIds.topicImage)
        topicImage?.setOnClickListener(this)
        findViewById<TextView>(ViewIds.languageLabel).setOnClickListener(this)

        // An empty image name hides the topic image panel; otherwise the panel is shown and the
        // asset image is loaded at 360 by 200.
        val imageName = AppUtils.topicImageName(topicStr)
        when {
            imageName.isNotEmpty() -> {
                setImageVisible(false)

                val url = Uri.parse("file:///android_asset/images/large_images/$imageName")
                val options = RequestOptions().override(360, 200)
                Glide.with(this).load(url).apply(options).into(topicImage!!)
            }

            else -> setImageVisible(true)
        }

        // Find the GridView in the layout
        gridView = findViewById(ViewIds.gridView)

        var headerText = ""
        if (!remote) {
            // Bundled topics are converted to TopicEnum by name, which throws if topicStr is not a
            // constant of that enum. Featured topics skip this conversion and take their title
            // from getTopicTitle.
            headerText = VocabUtils.localizedTopic(TopicEnum.valueOf(topicStr), language)
        } else {
            headerText = topics.AppUtils.getTopicTitle(topicStr)
        }
        setHeaderText(headerText)

        showScore()

        val itemLayout = LayoutRes.objectListItem

        // The word list is force-unwrapped, so a null result from getTopicWords throws here.
        val words: ArrayList<WordItem> = AppUtils.getTopicWords(this, topicStr)!!

        adapter = ObjectAdapter(this, itemLayout, words)

        // Set the adapter to the GridView
        gridView!!.adapter = adapter

        // Set OnItemClickListener if needed
        gridView!!.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    player = MediaPlayer()
                    // The tapped word is read back from the adapter by position, and its audio is
                    // started before the animation.
                    val clickedWord = adapter!!.getItem(position) as WordItem

                    playMediaItem(this@ObjectListForm, clickedWord, null, player)

                    try {
                        // Plays a 600 ms rubber-band bounce once on the tapped cell. Any exception
                        // from the animation is caught, so the audio already started is not
                        // affected.
                        YoYo.with(Techniques.RubberBand)
                                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                                .interpolate(AccelerateDecelerateInterpolator())
                                .delay(0)
                                .duration(600)
                                .repeat(0)
                                .withListener(object : Animator.AnimatorListener {
                                    override fun onAnimationStart(animation: Animator) {}
                                    override fun onAnimationEnd(animation: Animator) {}
                                    override fun onAnimationCancel(
                                        animation: Animator
                                    ) {
                                    }

                                    override fun onAnimationRepeat(
                                        animation: Animator
                                    ) {
                                    }
                                }).playOn(view)
                    } catch (exc: Exception) {
                    }
                }

        // Runs after the adapter is set, so its language label, heights and adapter reset apply to
        // the first display.
        applyLanguage()

        // The banner is only requested when the hide-ads preference is 0.
        if (UserPrefs.getHideAds(this) == 0) {
            this.loadBannerAd()
        }
    }

    /**
     * Only calls the base class; nothing else is released here.
     */
    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        // This is called when the activity is about to become hidden
        // or minimized. You can use this method to pause any on going
        // operations.
        super.onPause()
    }

    override fun onResume() {
        // This is called when the activity is about to become visible.
        // You can use this method to resume any operations that were
        // previously paused.
        super.onResume()
    }
}
