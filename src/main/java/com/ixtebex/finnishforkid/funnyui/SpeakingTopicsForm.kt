/*
 * Shows speaking topics from the speaking.txt asset, two entries per row, with a tab for all
 * topics, a tab for bookmarked topics and a text filter. readTopics and readFavoriteTopics parse
 * the pipe-separated asset into TopicEntry objects. loadAllTopics and loadFavoriteTopics fold
 * consecutive entries into SpeakingTopic rows kept in allTopics and favoriteTopics, which
 * TopicAdapter renders. Bookmarks are shared through the course store under
 * UserVarType.SPEAKING_TOPICS: the toggles write them and both loaders read them back. onCreate
 * must bind the views before loading data, because the loaders and adapters use lateinit fields.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.core.widget.TextViewCompat

import app.base.BaseActivity
import app.base.TopicEntry
import app.base.Translations

import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import app.topics.UserPrefs
import app.topics.UserVarType
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.getAdaptiveBannerSize
import app.topics.getCourse
import app.topics.initDatabase
import app.topics.lookupTranslations

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

class SpeakingTopicsForm : BaseActivity(), OnClickListener {
    /**
     * Handles a tap on the left half of a row. The row's SpeakingTopic comes from the view tag set
     * in getView. Its topicId picks both the audio clip and the phrase screen, and its Finnish
     * title is passed as the heading.
     */
    private val topicClickListener =
        OnClickListener { view: View ->
            val selectedTopic = view.tag as SpeakingTopic
            // playAudio starts sound asynchronously and swallows its own failures, so the phrase
            // screen still opens when no clip exists for this id.
            playAudio(selectedTopic.topicId)
            val intent =
                Intent(
                    this@SpeakingTopicsForm,
                    SpeakingPhrasesForm::class.java,
                )
            intent.putExtra("topic_id", selectedTopic.topicId)
            intent.putExtra("title", selectedTopic.title)
            startActivity(intent)
        }

    /**
     * Same as topicClickListener but for the right half of the row, using the second entry's id
     * and its Finnish text held in subtitle.
     */
    private val favoriteClickListener =
        OnClickListener { view: View ->
            val selectedTopic = view.tag as SpeakingTopic
            playAudio(selectedTopic.favoriteTopicId)
            val intent =
                Intent(
                    this@SpeakingTopicsForm,
                    SpeakingPhrasesForm::class.java,
                )
            intent.putExtra("topic_id", selectedTopic.favoriteTopicId)
            intent.putExtra("title", selectedTopic.subtitle)
            startActivity(intent)
        }

    /**
     * One list row holding up to two consecutive entries from the asset. The first entry fills
     * title, topicId, group, allDetail and allChecked, and the second fills subtitle and the
     * favorite-prefixed fields. An empty favoriteTopicId means the row has no second entry. Each
     * checked flag mirrors whether that half's id is among the stored SPEAKING_TOPICS values.
     */
    private class SpeakingTopic {
        var title: String = ""
        var topicId: String = ""
        var group: String? = null

        var subtitle: String = ""
        var favoriteTopicId: String = ""
        var favoriteGroup: String? = null

        var allChecked: Boolean = false
        var favoriteChecked: Boolean = false

        /**
         * These are the full translation sets for each half. getLocalizedName picks from them the
         * line shown under the Finnish text in the user's language.
         */
        var allDetail: Translations? = null
        var favoriteDetail: Translations? = null
    }

    /**
     * Caches the child views of one inflated row so that recycled rows skip repeated findViewById
     * calls. It is stored as the row view's tag.
     */
    private class ContentViewHolder {
        lateinit var title: TextView

        lateinit var topicLayout: RelativeLayout
        lateinit var favoriteLayout: RelativeLayout

        lateinit var localizedTitle: TextView
        lateinit var subtitle: TextView
        lateinit var localizedSubtitle: TextView

        lateinit var toggleButton: ImageButton
        lateinit var favoriteToggleButton: ImageButton
    }

    /**
     * Flips the bookmark for the left entry of the tapped row. The in-memory flag and the icon
     * change first, then the id is inserted into or deleted from the course's SPEAKING_TOPICS
     * values. When getCourse returns null, only the on-screen state changes and nothing is
     * persisted.
     */
    private fun toggleTopicBookmark(view: View) {
        val selectedTopic = view.tag as SpeakingTopic

        if (selectedTopic.allChecked) {
            selectedTopic.allChecked = false
            (view as ImageButton).setImageResource(DrawableIds.bookmarkOff)

            val course = getCourse()
            if (course != null) {
                course.deleteUserValue(UserVarType.SPEAKING_TOPICS, selectedTopic.topicId)
            }
        } else {
            selectedTopic.allChecked = true
            (view as ImageButton).setImageResource(DrawableIds.bookmarkOn)

            val course = getCourse()
            if (course != null) {
                course.insertUserValue(UserVarType.SPEAKING_TOPICS, selectedTopic.topicId)
            }
        }
    }

    private val toggleListener =
        OnClickListener { view: View -> toggleTopicBookmark(view) }

    /**
     * Mirror of toggleTopicBookmark for the right entry, using favoriteChecked and
     * favoriteTopicId. Both halves write into the same SPEAKING_TOPICS values, so the store keeps
     * plain topic ids with no record of which half they came from.
     */
    private fun toggleFavoriteBookmark(view: View) {
        val selectedTopic = view.tag as SpeakingTopic

        if (selectedTopic.favoriteChecked) {
            selectedTopic.favoriteChecked = false
            (view as ImageButton).setImageResource(DrawableIds.bookmarkOff)

            val course = getCourse()
            if (course != null) {
                course.deleteUserValue(UserVarType.SPEAKING_TOPICS, selectedTopic.favoriteTopicId)
            }
        } else {
            selectedTopic.favoriteChecked = true
            (view as ImageButton).setImageResource(DrawableIds.bookmarkOn)

            val course = getCourse()
            if (course != null) {
                course.insertUserValue(UserVarType.SPEAKING_TOPICS, selectedTopic.favoriteTopicId)
            }
        }
    }

    private val favoriteToggleListener =
        OnClickListener { view: View -> toggleFavoriteBookmark(view) }

    private lateinit var allTopicsList: ListView
    private lateinit var favoritesList: ListView
    /**
     * Filter input. onCreate's text watcher rebuilds the all-topics adapter on each change, and
     * onClick hides the field on the favorites tab.
     */
    private lateinit var searchField: EditText

    private lateinit var viewFlipper: ViewFlipper

    private lateinit var allTopicsButton: Button
    private lateinit var favoriteTopicsButton: Button

    /**
     * Backing lists for the two adapters, null until the first load. Without a reset, the loaders
     * clear and refill the existing list object, so an adapter built over it sees the new rows
     * after notifyDataSetChanged.
     */
    private var allTopics: ArrayList<SpeakingTopic>? = null
    private var favoriteTopics: ArrayList<SpeakingTopic>? = null

    private lateinit var allAdapter: TopicAdapter
    private lateinit var favoriteAdapter: TopicAdapter

    /**
     * Created by loadAd, which onCreate calls only when ads are not hidden; otherwise this stays
     * null.
     */
    private var adView: AdView? = null

    /**
     * Holds the most recently created player; each playAudio call replaces it with a new instance.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Language code read from UserPrefs in onCreate. It selects both the translation line under
     * each Finnish text and the screen's own UI strings.
     */
    private var language = "en"

    /**
     * Placeholder on the favorites tab, shown when no stored id matches an entry in the asset.
     */
    private lateinit var emptyFavoritesLayout: LinearLayout

    /**
     * Returns the rows whose Finnish title or second-entry text contains the query, ignoring case
     * in the default locale. When the query is only whitespace, it returns the allTopics list
     * object itself.
     */
    private fun searchTopics(query: String): java.util.ArrayList<SpeakingTopic>? {
        // Manual trim. The loop first advances startIndex past leading characters at or below the
        // space character, then moves endIndex back past trailing ones. For " ab " the first phase
        // stops at 'a' with startIndex 1, and the second drops the final space and stops at 'b'
        // with endIndex 2, giving "ab".
        var startIndex = 0
        var endIndex = query.length - 1
        var startedTrimming = false

        while (startIndex <= endIndex) {
            val checkChar = query[if (!startedTrimming) startIndex else endIndex]
            val shouldTrim = checkChar <= ' '

            if (!startedTrimming) {
                if (shouldTrim) {
                    startIndex += 1
                } else {
                    startedTrimming = true
                }
            } else {
                if (!shouldTrim) {
                    break
                }
                endIndex -= 1
            }
        }

        // A whitespace-only query such as "   " pushes startIndex past endIndex, so the substring
        // is empty and the unfiltered list is returned as-is rather than as a copy.
        if (query.substring(startIndex, endIndex + 1) == "") return allTopics
        val matches: ArrayList<SpeakingTopic> = ArrayList()

        // The matching below lowercases query itself rather than the trimmed substring. A row is
        // added at most once even when both texts match, because the subtitle is checked only in
        // the else branch.
        for (topic in allTopics!!) {
            val title = topic.title.lowercase(Locale.getDefault())
            val searchQuery = query.lowercase(Locale.getDefault())

            if (title.contains(searchQuery)) {
                matches.add(topic)
            } else {
                val subtitle = topic.subtitle.lowercase(Locale.getDefault())
                val searchQuery2 = query.lowercase(Locale.getDefault())
                if (subtitle.contains(searchQuery2)) {
                    matches.add(topic)
                }
            }
        }

        return matches
    }


    /**
     * Rebuilds allTopics from the asset, pairing entries two per row in file order. Each half is
     * marked bookmarked when its id is in the stored SPEAKING_TOPICS values. Exceptions are
     * swallowed, leaving allTopics with whatever it held when the failure happened.
     */
    private fun loadAllTopics(shouldReset: Boolean) {
        try {
            val speakingPhrases = readTopics(this, "speaking.txt")
            val userTopics = getCourse()!!.loadUserValues(UserVarType.SPEAKING_TOPICS)

            // With shouldReset a new list object replaces the old one, and adapters built on the
            // previous list no longer see updates. onCreate resets; the tab clicks do not.
            if (shouldReset || allTopics == null) {
                allTopics = java.util.ArrayList<SpeakingTopic>()
            }

            allTopics!!.clear()

            // speakingTopic is the row being filled; an empty topicId marks it as waiting for its
            // first entry.
            var speakingTopic: SpeakingTopic? = SpeakingTopic()

            val size = speakingPhrases.size
            for (i in 0..<size) {
                val topicDetail = speakingPhrases.get(i)

                // Entries at positions 0, 2, 4 and so on start a row, and the following entry
                // completes it. With five entries the rows are (0,1), (2,3) and a last row holding
                // only entry 4. The size check below adds that last row, since no second entry
                // will come to complete it.
                if (speakingTopic!!.topicId == "") {
                    speakingTopic.topicId = topicDetail.topicId
                    speakingTopic.title = topicDetail.translations?.finnish.toString()
                    speakingTopic.group = topicDetail.group
                    speakingTopic.allDetail = topicDetail.translations
                    speakingTopic.allChecked = userTopics.contains(topicDetail.topicId)

                    if (i == speakingPhrases.size - 1) {
                        allTopics!!.add(speakingTopic)
                    }
                } else {
                    speakingTopic.favoriteTopicId = topicDetail.topicId
                    speakingTopic.subtitle = topicDetail.translations?.finnish.toString()
                    speakingTopic.favoriteGroup = topicDetail.group
                    speakingTopic.favoriteDetail = topicDetail.translations
                    speakingTopic.favoriteChecked = userTopics.contains(topicDetail.topicId)

                    // A row is added only once both halves are filled, and then a fresh empty row
                    // begins.
                    allTopics!!.add(speakingTopic)
                    speakingTopic = SpeakingTopic()
                }
            }
        } catch (e: Exception) {
            // ignored
        }
    }


    /**
     * Builds favoriteTopics the same way loadAllTopics builds its list, but from
     * readFavoriteTopics, so only bookmarked entries are read and they are paired with each other
     * in file order. A bookmarked right-half entry can therefore appear on the left of a favorites
     * row. The rows also shift whenever a bookmark is added or removed.
     */
    private fun loadFavoriteTopics(shouldReset: Boolean) {
        try {
            val course = getCourse()
            val userTopics = course!!.loadUserValues(UserVarType.SPEAKING_TOPICS)
            val speakingTopics = readFavoriteTopics(this, "speaking.txt", userTopics)

            // The placeholder is hidden first and shown again only when no bookmarked entry was
            // read. This touches emptyFavoritesLayout, so onCreate must bind that field before the
            // first call.
            emptyFavoritesLayout.setVisibility(View.INVISIBLE)

            if (speakingTopics.size == 0) {
                emptyFavoritesLayout.setVisibility(View.VISIBLE)
            }

            if (shouldReset || favoriteTopics == null) {
                favoriteTopics = java.util.ArrayList<SpeakingTopic>()
            }

            favoriteTopics!!.clear()

            var speakingTopic: SpeakingTopic? = SpeakingTopic()

            val size = speakingTopics.size
            for (i in 0..<size) {
                val topicDetail = speakingTopics.get(i)

                if (speakingTopic!!.topicId == "") {
                    speakingTopic.topicId = topicDetail.topicId
                    speakingTopic.title = topicDetail.translations!!.finnish
                    speakingTopic.group = topicDetail.group
                    speakingTopic.allDetail = topicDetail.translations
                    speakingTopic.allChecked = userTopics.contains(topicDetail.topicId)

                    if (i == speakingTopics.size - 1) {
                        favoriteTopics!!.add(speakingTopic)
                    }
                } else {
                    speakingTopic.favoriteTopicId = topicDetail.topicId
                    speakingTopic.subtitle = topicDetail.translations!!.finnish
                    speakingTopic.favoriteGroup = topicDetail.group
                    speakingTopic.favoriteDetail = topicDetail.translations
                    speakingTopic.favoriteChecked = userTopics.contains(topicDetail.topicId)

                    favoriteTopics!!.add(speakingTopic)
                    speakingTopic = SpeakingTopic()
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * ArrayAdapter that renders SpeakingTopic rows through a view holder. It keeps its own
     * reference to items, so updateListAdapter builds a new adapter for each filter result instead
     * of changing a shared list.
     */
    private inner class TopicAdapter(
        context: Context,
        textViewResourceId: Int,
        private val items: ArrayList<SpeakingTopic>,
    ) : ArrayAdapter<SpeakingTopic>(context, textViewResourceId, items) {
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            var v = convertView
            val holder: ContentViewHolder?

            if (v == null) {
                val vi =
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = vi.inflate(LayoutRes.speakingTopicRow, null)

                holder = ContentViewHolder()
                holder.title = v!!.findViewById<TextView>(ViewIds.topicTitle)

                holder.topicLayout = v.findViewById<RelativeLayout>(ViewIds.topicLayout)
                holder.topicLayout.setOnClickListener(topicClickListener)

                holder.subtitle = v.findViewById<TextView>(ViewIds.topicSubtitle)
                holder.localizedTitle = v.findViewById<TextView>(ViewIds.topicLocalizedTitle)
                holder.localizedSubtitle = v.findViewById<TextView>(ViewIds.topicLocalizedSubtitle)

                holder.favoriteLayout = v.findViewById<RelativeLayout>(ViewIds.favoriteLayout)
                holder.favoriteLayout.setOnClickListener(favoriteClickListener)

                holder.toggleButton = v.findViewById<ImageButton>(ViewIds.toggleButton)
                holder.toggleButton.setOnClickListener(toggleListener)

                holder.favoriteToggleButton = v.findViewById<ImageButton>(ViewIds.favoriteToggleButton)
                holder.favoriteToggleButton.setOnClickListener(favoriteToggleListener)

                v.setTag(holder)
            } else {
                holder = v.getTag() as ContentViewHolder
            }

            val topic = items.get(position)

            // Tags are set on every bind because a recycled row may still carry the previous
            // topic. The click and toggle listeners read the row's topic from these tags.
            holder!!.topicLayout.setTag(topic)
            holder.favoriteLayout.setTag(topic)

            holder.toggleButton.setTag(topic)
            holder.favoriteToggleButton.setTag(topic)

            holder.title.text = topic.title
            holder.subtitle.text = topic.subtitle

            // The Finnish lines shrink uniformly between 1 and 22, and the translation lines below
            // between 1 and 16, in steps of 1. The last argument is the TypedValue unit, where 2
            // is COMPLEX_UNIT_SP.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.title, 1, 22, 1, 2)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.subtitle, 1, 22, 1, 2)

            // getLocalizedName returns an empty string for a null detail, so the right half of a
            // single-entry row shows no translation.
            holder.localizedTitle.text = getLocalizedName(language, topic.allDetail)
            holder.localizedSubtitle.text = getLocalizedName(language, topic.favoriteDetail)

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.localizedTitle, 1, 16, 1, 2)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.localizedSubtitle, 1, 16, 1, 2)

            // Visibility and icons are set on every bind, not only changed when needed, so a
            // recycled row never keeps the state of the topic it showed before.
            holder.favoriteLayout.setVisibility(View.VISIBLE)

            // A row with no second entry hides the right half but keeps its space, leaving the
            // left half in place.
            if (topic.favoriteTopicId == "") {
                holder.favoriteLayout.setVisibility(View.INVISIBLE)
            }

            holder.toggleButton.setImageResource(DrawableIds.bookmarkOff)
            if (topic.allChecked) {
                holder.toggleButton.setImageResource(DrawableIds.bookmarkOn)
            }

            holder.favoriteToggleButton.setImageResource(DrawableIds.bookmarkOff)
            if (topic.favoriteChecked) {
                holder.favoriteToggleButton.setImageResource(DrawableIds.bookmarkOn)
            }

            return v!!
        }
    }

    /**
     * Adds an adaptive banner to the ad container and starts loading it. The listener shows the
     * banner on success and removes it from layout on failure. An Exception or
     * NoClassDefFoundError during setup hides the banner, if it was already created.
     */
    private fun loadAd() {
        try {
            val adContainerView = findViewById<LinearLayout>(ViewIds.adContainer)

            // Create a new ad view.
            adView = AdView(this)
            adView!!.setAdUnitId("YOUR_AD_UNIT_ID")
            adView!!.setAdListener(
                object : AdListener() {
                    override fun onAdLoaded() {
                        adView!!.visibility = View.VISIBLE
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        adView!!.visibility = View.GONE
                    }
                },
            )
            // The banner is made visible before loading; the listener's callbacks then decide its
            // final visibility.
            adView!!.visibility = View.VISIBLE
            adContainerView.addView(adView)

            val adRequest = AdRequest.Builder().build()

            val adSize = getAdaptiveBannerSize(this)

            // The ad size is set before loadAd, which the Google Mobile Ads SDK requires for a
            // banner.
            adView!!.setAdSize(adSize)

            // Start loading the ad in the background.
            adView!!.loadAd(adRequest)
        } catch (ex: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (ex: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Swaps in a new adapter over either the search result or the full list, so searching creates
     * a fresh adapter for every change to the text. When the query trims to empty, searchTopics
     * returns allTopics itself, and both branches then wrap the same list.
     */
    private fun updateListAdapter(searched: Boolean, query: String) {
        if (searched) {
            val matchingTopics = searchTopics(query)
            allAdapter =
                TopicAdapter(
                    this,
                    LayoutRes.speakingTopicRow,
                    matchingTopics!!,
                )
        } else {
            allAdapter =
                TopicAdapter(
                    this,
                    LayoutRes.speakingTopicRow,
                    allTopics!!,
                )
        }

        allTopicsList.adapter = allAdapter
    }

    /**
     * Looks up the four UI strings for the current language. Keys and defaults are parallel lists:
     * index 0 is the search hint, 1 and 2 are the tab labels, and 3 is the empty-favorites
     * message. The two lists and the reads below must stay in the same order.
     */
    private fun applyLocalizedStrings() {
        val locKeys = arrayListOf("search_hint", "all_topics", "favorites", "empty_message")
        val defaultValues = arrayListOf("Search topics", "All Topics", "Favorites", "Your favorite topics will be displayed here.")
        val locValues = lookupTranslations(this, "localization/speakingtopics.txt", language, locKeys, defaultValues)

        searchField.hint = locValues.get(0)

        allTopicsButton.text = locValues.get(1)
        favoriteTopicsButton.text = locValues.get(2)

        val emptyTextView = findViewById<TextView>(ViewIds.emptyMessageText)
        emptyTextView.text = locValues.get(3)
    }

    /**
     * Hides the soft keyboard when the topic list is touched. It returns false so the touch is not
     * consumed, and the list still scrolls and handles taps. Failures, including a null service,
     * are ignored.
     */
    private fun hideKeyboardOnTouch(
        v: View,
        event: MotionEvent?,
    ): Boolean {
        try {
            val imm =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
            imm!!.hideSoftInputFromWindow(v.getWindowToken(), 0)
        } catch (ex: Exception) {
            // Ignore
        }
        return false
    }

    /**
     * Plays database/speaking_audios/<topicId>.mp3 from the assets. Each call creates a new
     * MediaPlayer and prepares it asynchronously; onAudioPrepared starts it and onAudioCompleted
     * releases it. A missing asset makes openFd throw, the catch swallows it, and nothing plays.
     */
    private fun playAudio(topicId: String) {
        try {
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setOnCompletionListener { mp -> onAudioCompleted(mp) }
            mediaPlayer!!.setOnPreparedListener { mp -> onAudioPrepared(mp) }

            val afd = getAssets().openFd("database/speaking_audios/" + topicId + ".mp3")

            // An asset descriptor can cover more than the asset itself, so the start offset and
            // length select just the clip's bytes.
            mediaPlayer!!.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength())
            mediaPlayer!!.prepareAsync()
        } catch (ex: Exception) {
            // ignore
        }
    }

    /**
     * Releasing on completion frees the player's native resources; a released player cannot be
     * used again.
     */
    private fun onAudioCompleted(mp: MediaPlayer?) {
        mp!!.release()
    }

    private fun onAudioPrepared(mp: MediaPlayer?) {
        mp!!.start()
    }

    /**
     * Parses the pipe-separated asset into one TopicEntry per data line, skipping blank lines and
     * lines that start with "//" after trimming. Field 0 is the English text, 1 the topic id, 2
     * the group, and fields 3 to 30 are key=text pairs in a fixed language order. A malformed line
     * throws, and the catch ends the whole read, so entries parsed before it are returned and
     * later ones are lost.
     */
    private fun readTopics(
        context: Context,
        path: String,
    ): ArrayList<TopicEntry> {
        val topics: ArrayList<TopicEntry> = ArrayList()

        try {
            val am = context.getAssets()
            val `is` = am!!.open(path)
            val reader = BufferedReader(InputStreamReader(`is`))
            var mLine = reader.readLine()

            while (mLine != null) {
                if (!mLine.trim { it <= ' ' }.startsWith("//")) {
                    if (mLine.trim { it <= ' ' }.length > 0) {
                        val parts = mLine.split("|")

                        val topicId = parts[1].trim { it <= ' ' }
                        val group = parts[2].trim { it <= ' ' }

                        val translations = Translations()
                        translations.english = parts[0].trim { it <= ' ' }
                        // Regex("=").split with limit 0 splits on every '=', and index 1 is the
                        // text between the first and second '='. A field such as "key = hola"
                        // yields "hola". A field with no '=' throws IndexOutOfBoundsException,
                        // which ends the read.
                        translations.spanish = Regex("=").split(parts[3].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.french = Regex("=").split(parts[4].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.portuguese = Regex("=").split(parts[5].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.german = Regex("=").split(parts[6].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.arabic = Regex("=").split(parts[7].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.turkish = Regex("=").split(parts[8].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.vietnamese = Regex("=").split(parts[9].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.hindi = Regex("=").split(parts[10].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.italian = Regex("=").split(parts[11].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.dutch = Regex("=").split(parts[12].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.indonesian = Regex("=").split(parts[13].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.japanese = Regex("=").split(parts[14].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.russian = Regex("=").split(parts[15].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.korean = Regex("=").split(parts[16].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.swedish = Regex("=").split(parts[17].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        // The Finnish text in field 18 becomes the row's title or subtitle.
                        // searchTopics matches against it.
                        translations.finnish = Regex("=").split(parts[18].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.romanian = Regex("=").split(parts[19].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.thai = Regex("=").split(parts[20].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.bengali = Regex("=").split(parts[21].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.malay = Regex("=").split(parts[22].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.norwegian = Regex("=").split(parts[23].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.czech = Regex("=").split(parts[24].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.greek = Regex("=").split(parts[25].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.danish = Regex("=").split(parts[26].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.ukrainian = Regex("=").split(parts[27].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.hungarian = Regex("=").split(parts[28].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.polish = Regex("=").split(parts[29].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.chinese = Regex("=").split(parts[30].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }

                        val speakingPhrase = TopicEntry(parts[0].trim { it <= ' ' }, topicId, group, translations)
                        topics.add(speakingPhrase)
                    }
                }

                mLine = reader.readLine()
            }

            reader.close()
            `is`.close()
        } catch (ex: Exception) {
            // ignore
        }

        return topics
    }

    /**
     * Uses the same parser as readTopics but keeps an entry only when its topic id is in
     * userTopics. The result therefore follows file order, not the order in which bookmarks were
     * made.
     */
    private fun readFavoriteTopics(
        context: Context,
        path: String,
        userTopics: ArrayList<String>,
    ): ArrayList<TopicEntry> {
        val topics: ArrayList<TopicEntry> = ArrayList()

        try {
            val am = context.getAssets()
            val `is` = am!!.open(path)
            val reader = BufferedReader(InputStreamReader(`is`))
            var mLine = reader.readLine()

            while (mLine != null) {
                if (!mLine.trim { it <= ' ' }.startsWith("//")) {
                    if (mLine.trim { it <= ' ' }.length > 0) {
                        val parts = mLine.split("|")

                        val topicId = parts[1].trim { it <= ' ' }
                        val group = parts[2].trim { it <= ' ' }

                        val translations = Translations()
                        translations.english = parts[0].trim { it <= ' ' }
                        translations.spanish = Regex("=").split(parts[3].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.french = Regex("=").split(parts[4].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.portuguese = Regex("=").split(parts[5].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.german = Regex("=").split(parts[6].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.arabic = Regex("=").split(parts[7].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.turkish = Regex("=").split(parts[8].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.vietnamese = Regex("=").split(parts[9].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.hindi = Regex("=").split(parts[10].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.italian = Regex("=").split(parts[11].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.dutch = Regex("=").split(parts[12].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.indonesian = Regex("=").split(parts[13].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.japanese = Regex("=").split(parts[14].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.russian = Regex("=").split(parts[15].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.korean = Regex("=").split(parts[16].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.swedish = Regex("=").split(parts[17].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.finnish = Regex("=").split(parts[18].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.romanian = Regex("=").split(parts[19].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.thai = Regex("=").split(parts[20].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.bengali = Regex("=").split(parts[21].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.malay = Regex("=").split(parts[22].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.norwegian = Regex("=").split(parts[23].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.czech = Regex("=").split(parts[24].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.greek = Regex("=").split(parts[25].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.danish = Regex("=").split(parts[26].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.ukrainian = Regex("=").split(parts[27].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.hungarian = Regex("=").split(parts[28].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.polish = Regex("=").split(parts[29].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }
                        translations.chinese = Regex("=").split(parts[30].trim { it <= ' ' }, 0)[1].trim { it <= ' ' }

                        // The filter runs after the full parse, so a malformed line ends the read
                        // even when its id is not bookmarked.
                        if (userTopics.contains(topicId)) {
                            val speakingPhrase = TopicEntry(parts[0].trim { it <= ' ' }, topicId, group, translations)
                            topics.add(speakingPhrase)
                        }
                    }
                }

                mLine = reader.readLine()
            }

            reader.close()
            `is`.close()
        } catch (ex: Exception) {
            // ignore
        }

        return topics
    }

    /**
     * Highlights the All Topics label and shows ViewFlipper child 0. The child order in the layout
     * must match the 0 and 1 used by the two tab methods.
     */
    private fun showAllTopicsTab() {
        allTopicsButton.setTextColor(Color.parseColor("#FFFFFF"))
        favoriteTopicsButton.setTextColor(Color.parseColor("#A6E1F6"))

        viewFlipper.setDisplayedChild(0)
    }

    private fun showFavoriteTopicsTab() {
        allTopicsButton.setTextColor(Color.parseColor("#A6E1F6"))
        favoriteTopicsButton.setTextColor(Color.parseColor("#FFFFFF"))

        viewFlipper.setDisplayedChild(1)
    }

    /**
     * Maps the stored language code to the matching field of the translation set. A null set, an
     * unknown code or a code with no mapping yields an empty string. The codes are the app's own,
     * for example "cns" selects chinese and "gr" selects greek, so a new language needs its own
     * case.
     */
    fun getLocalizedName(
        userLangID: String,
        p: Translations?,
    ): String? {
        if (p == null) return ""
        when (userLangID) {
            "en" -> return p.english
            "de" -> return p.german
            // No translation line is shown for Finnish.
            "fi" -> {}

            "es" -> return p.spanish
            "it" -> return p.italian
            "tr" -> return p.turkish
            "nl" -> return p.dutch
            "po" -> return p.polish
            "cs" -> return p.czech
            "ro" -> return p.romanian
            "hu" -> return p.hungarian
            "da" -> return p.danish
            "nb" -> return p.norwegian
            "sv" -> return p.swedish
            "fr" -> return p.french
            "ja" -> return p.japanese
            "ko" -> return p.korean
            "vi" -> return p.vietnamese
            "id" -> return p.indonesian
            "ms" -> return p.malay
            "th" -> return p.thai
            "ar" -> return p.arabic
            "hi" -> return p.hindi
            "bn" -> return p.bengali
            "ru" -> return p.russian
            "uk" -> return p.ukrainian
            "cns" -> return p.chinese
            "gr" -> return p.greek
            "pt" -> return p.portuguese
        }

        return ""
    }

    /**
     * Handles the back button and the two tab buttons. Switching to a tab reloads its list from
     * the asset and the stored bookmarks, so toggles made on the other tab show up. The search
     * field is shown only on the all-topics tab.
     */
    override fun onClick(v: View) {
        val id = v.getId()

        if (id == ViewIds.backButton) {
            finish()
        } else if (id == ViewIds.allTopicsButton) {
            showAllTopicsTab()

            // A reload without reset refills the existing list object in place, and
            // notifyDataSetChanged then redraws the adapter built over it.
            loadAllTopics(false)
            allAdapter.notifyDataSetChanged()

            searchField.visibility = View.VISIBLE
        } else if (id == ViewIds.favoriteTopicsButton) {
            showFavoriteTopicsTab()

            loadFavoriteTopics(false)
            favoriteAdapter.notifyDataSetChanged()

            searchField.visibility = View.INVISIBLE
        }
    }

    /**
     * Binds views and listeners before loading data, because loadFavoriteTopics touches
     * emptyFavoritesLayout and the adapters need the loaded lists. Both loads use reset, creating
     * new list objects that the two adapters then wrap.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.speakingTopicsActivity)
        // Runs before the loaders, which read bookmarks through getCourse.
        initDatabase(this)

        language = UserPrefs.getLanguage(this)

        allTopicsList = findViewById<ListView>(ViewIds.allTopicsList)
        favoritesList = findViewById<ListView>(ViewIds.favoritesList)

        searchField = findViewById<EditText>(ViewIds.searchField)

        viewFlipper = findViewById<ViewFlipper>(ViewIds.viewFlipper)

        allTopicsButton = findViewById<Button>(ViewIds.allTopicsButton)
        favoriteTopicsButton = findViewById<Button>(ViewIds.favoriteTopicsButton)

        emptyFavoritesLayout = findViewById<LinearLayout>(ViewIds.emptyFavoritesLayout)
        emptyFavoritesLayout.setVisibility(View.INVISIBLE)

        findViewById<View>(ViewIds.backButton).setOnClickListener(this)
        findViewById<View>(ViewIds.allTopicsButton).setOnClickListener(this)
        findViewById<View>(ViewIds.favoriteTopicsButton).setOnClickListener(this)

        searchField.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Any non-empty text filters the list; clearing the field restores the full
                    // list.
                    if (s.length != 0) {
                        updateListAdapter(true, s.toString())
                    } else {
                        updateListAdapter(false, "")
                    }
                }

                override fun afterTextChanged(s: Editable) {
                }
            },
        )

        // Only the all-topics list hides the keyboard on touch; the favorites tab hides the search
        // field instead.
        allTopicsList.setOnTouchListener { view, event -> hideKeyboardOnTouch(view, event) }

        showAllTopicsTab()

        loadAllTopics(true)
        loadFavoriteTopics(true)

        allAdapter =
            TopicAdapter(
                this,
                LayoutRes.speakingTopicRow,
                allTopics!!,
            )
        allTopicsList.adapter = allAdapter

        favoriteAdapter =
            TopicAdapter(
                this,
                LayoutRes.speakingTopicRow,
                favoriteTopics!!,
            )
        favoritesList.adapter = favoriteAdapter

        applyLocalizedStrings()

        // Ads load only when the stored hide-ads value is 0. Any other value skips loadAd, and
        // adView stays null.
        val hideAds = UserPrefs.getHideAds(this)

        if (hideAds == 0) {
            loadAd()
        }
    }
}
