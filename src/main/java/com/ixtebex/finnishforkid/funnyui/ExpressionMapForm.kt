/*
 * Shows a scrolling list of nineteen expression lessons, each drawn as a colored card with a
 * title, an example sentence, an icon and a tick, and opens the review screen for the card that is
 * tapped. onCreate builds the fixed lesson list, binds it through the inner adapter, shows the
 * stored coin score, scrolls to the stored course id and adds a banner unless ads are hidden in
 * preferences. The adapter tags each card with its lesson id, and the shared row click listener
 * reads that tag back to start the review activity. onResume redraws the coins and ticks so
 * progress made in the review screen shows on return, and the banner is paused, resumed and
 * destroyed along with the activity.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import common.R
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.getAdaptiveBannerSize
import app.topics.getGrammarTitle
import app.topics.initDatabase
import com.bumptech.glide.request.RequestOptions
import java.util.Locale

/**
 * Implements View.OnClickListener only for the back button and the header. Lesson cards use the
 * separate rowClickListener.
 */
class ExpressionMapForm : AppCompatActivity(), View.OnClickListener {
    private var adView: AdView? = null

    // Setup UI components.
    private val boldTypeface: Typeface by lazy { TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this) }
    /**
     * Each font is loaded on first access and then reused. The bold one is first read in onCreate,
     * and the adapter applies both instances to every row it binds.
     */
    private val regularTypeface: Typeface by lazy { TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this) }
    /**
     * Assigned inside setupAdapter's try block. If construction failed there, the access in
     * onResume throws and that method's catch absorbs it.
     */
    private lateinit var adapter: ExpressionAdapter
    private lateinit var lstList: ListView
    private lateinit var data: ArrayList<LessonItem>
    /**
     * A single listener is shared by all cards. It tells rows apart only by the lesson id stored
     * in the clicked view's tag.
     */
    private val rowClickListener = View.OnClickListener { v -> openReview(v) }

    private fun selectCurrentLesson() {
        // Highlight the current lesson
        val currentId = UserPrefs.getExpressionCourse(this)
        // Matches the stored course id against lesson ids, not positions. With a stored 5, index 4
        // is scrolled to the top. If no id matches, for example 0 or above 19, the list keeps its
        // current position.
        for (i in data.indices) {
            if (data[i].id == currentId) {
                lstList.setSelection(i)
                break
            }
        }
    }

    private fun closeForm() {
        finish()
    }

    private fun populateLessons() {
        // Ids run from 1 to 19 in list order, so a lesson's index is its id minus one. These ids
        // are passed to the review screen and compared for ticks, so reordering or renumbering
        // changes both. Each item repeats one color for its title and subtitle, and several card
        // backgrounds are shared between lessons.
        data = ArrayList()
        // Initialize lesson items.
        data.add(LessonItem(1, "What's your name?", 
                R.drawable.finnish_lesson_card_background, Color.rgb(8, 182, 25), R.drawable.expr_what_is_your_name,
                "My name is Daniel.", Color.rgb(8, 182, 25)))
        data.add(LessonItem(2, "Greetings", 
                R.drawable.expr_background_card_background, Color.rgb(241, 117, 105), R.drawable.expr_greeting,
                "Hello, how are you?", Color.rgb(241, 117, 105)))
        data.add(LessonItem(3, "Goodbye", 
                R.drawable.food_card_background, Color.rgb(182, 136, 34), R.drawable.expr_goodbye,
                "Bye bye!", Color.rgb(182, 136, 34)))
        data.add(LessonItem(4, "Describing People", 
                R.drawable.family_card_background, Color.rgb(109, 165, 210), R.drawable.expr_describing_people,
                "He has got big eyes.", Color.rgb(109, 165, 210)))
        data.add(LessonItem(5, "Ask about things", 
                R.drawable.couser_card_background, Color.rgb(71, 185, 180), R.drawable.expr_ask_things,
                "These are pens.", Color.rgb(71, 185, 180)))
        // Non-breaking spaces keep the words around "has" and "Her" on one line when the subtitle
        // wraps.
        data.add(LessonItem(6, "Possessives", 
                R.drawable.color_card_background, Color.rgb(195, 97, 199), R.drawable.expr_possessives,
                "She\u00a0has a cat.\u00a0Her\u00a0cat is nice.", Color.rgb(195, 97, 199)))
        data.add(LessonItem(7, "Colors", 
                R.drawable.shape_card_background, Color.rgb(226, 89, 153), R.drawable.expr_coins,
                "His shorts are blue.", Color.rgb(226, 89, 153)))
        data.add(LessonItem(8, "My Favourite Things", 
                R.drawable.finnish_lesson_card_background, Color.rgb(8, 182, 25), R.drawable.expr_what_do_you_like,
                "He likes coconut.", Color.rgb(8, 182, 25)))
        data.add(LessonItem(9, "Talking About Jobs", 
                R.drawable.food_card_background, Color.rgb(182, 136, 34), R.drawable.expr_job,
                "He is a firefighter.", Color.rgb(182, 136, 34)))
        data.add(LessonItem(10, "Yes/No Questions", 
                R.drawable.noun_card_background, Color.rgb(137, 139, 132), R.drawable.expr_like,
                "Do you like cats?", Color.rgb(137, 139, 132)))
        data.add(LessonItem(11, "How Old Are You?", 
                R.drawable.expr_background_card_background, Color.rgb(241, 117, 105), R.drawable.expr_old,
                "I’m ten years old.", Color.rgb(241, 117, 105)))
        data.add(LessonItem(12, "How Many?", 
                R.drawable.family_card_background, Color.rgb(109, 165, 210), R.drawable.expr_how_many,
                "How many sweets did you eat?", Color.rgb(109, 165, 210)))
        data.add(LessonItem(13, "How Much?", 
                R.drawable.shape_card_background, Color.rgb(226, 89, 153), R.drawable.expr_how_much,
                "How much is the pen?", Color.rgb(226, 89, 153)))
        data.add(LessonItem(14, "Can you do it?", 
                R.drawable.couser_card_background, Color.rgb(71, 185, 180), R.drawable.expr_can,
                "I can speak English.", Color.rgb(71, 185, 180)))
        data.add(LessonItem(15, "Asking people \nto do things", 
                R.drawable.food_card_background, Color.rgb(182, 136, 34), R.drawable.expression_image_compliment,
                "Can you help me, please?", Color.rgb(182, 136, 34)))
        data.add(LessonItem(16, "Make requests", 
                R.drawable.finnish_lesson_card_background, Color.rgb(8, 182, 25), R.drawable.expr_sit_down,
                "Can I sit here, please?", Color.rgb(8, 182, 25)))
        data.add(LessonItem(17, "Asking and telling \nthe time", 
                R.drawable.noun_card_background, Color.rgb(137, 139, 132), R.drawable.expr_time,
                "It’s six o’clock.", Color.rgb(137, 139, 132)))
        data.add(LessonItem(18, "How is the weather?", 
                R.drawable.family_card_background, Color.rgb(109, 165, 210), R.drawable.expr_weather,
                "It’s sunny.", Color.rgb(109, 165, 210)))
        data.add(LessonItem(19, "There is. There are", 
                R.drawable.color_card_background, Color.rgb(195, 97, 199), R.drawable.expr_there,
                "There's a cup on the table.", Color.rgb(195, 97, 199)))
    }

    private fun loadAd() {
        try {
            // Add the banner ad to its container
            val adContainer = findViewById<View>(R.id.adLayoutExpressionMap) as LinearLayout
            adView = AdView(this)
            adView!!.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            // The listener is attached before loadAd so that either outcome can set visibility.
            // The banner starts visible and is hidden only on failure.
            val adListener: AdListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            }
            adView!!.setAdListener(adListener)
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The size comes from the adaptive helper and is set before loadAd, because the ads
            // SDK needs a size before a request is made.
            adView!!.setAdSize(getAdaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            // Other ad loading issues
            adView?.visibility = View.GONE
        }
    }

    private fun setupAdapter() {
        // Any exception here is swallowed, which leaves the list without an adapter and the
        // adapter property uninitialized.
        try {
            // Populate the main listview.
            adapter = ExpressionAdapter(this, R.layout.row_expression_map, data)
            lstList.adapter = adapter
        } catch (e: Exception) {
            // Ignore error
        }
    }

    // Open the selected lesson in the review screen
    private fun openReview(v: View?) {
        UserPrefs.getExpressionCourse(this)
        // v is the card layout whose tag getView set to the lesson's Int id. That tag is turned
        // into a string and parsed back, so "Colors" sends course_id 7. With NO_HISTORY the review
        // screen stays off the back stack, and returning here triggers onResume's refresh.
        val reviewIntent = Intent(this, ReviewExpressionsForm::class.java)
        reviewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        reviewIntent.putExtra("course_id", Integer.parseInt(v!!.tag.toString()))
        reviewIntent.putExtra("course_title", getGrammarTitle(Integer.parseInt(v.tag.toString())))
        startActivity(reviewIntent)
    }

    private fun updateCoinCount() {
        // Update user's coin count
        val totalCoins = findViewById<TextView>(R.id.textExpressionMapCoinCount)
        // Shows the stored score as plain digits, and is called again from onResume.
        totalCoins.text = UserPrefs.getScore(this).toString()
    }

    /**
     * The back key goes through the same closeForm path as the back button and header taps.
     */
    override fun onBackPressed() {
        closeForm()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Tapping anywhere on the header closes the screen, not just the back button. Other
            // ids are ignored.
            R.id.buttonExpressionMapBack, R.id.relativeHeaderExpressionMap -> closeForm()
            else -> { }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load layout and textView fonts.
        setContentView(R.layout.form_expression_map)
        initDatabase(this)
        (findViewById<View>(R.id.textExpressionMapHeader) as TextView).typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        val score = findViewById<View>(R.id.textExpressionMapCoinCount)
        // The view is type-checked before the font is set, so a layout where this id is not a
        // TextView is skipped.
        if (score is TextView) score.typeface = boldTypeface

        // Setup event handlers.
        (findViewById<View>(R.id.buttonExpressionMapBack) as ImageButton).setOnClickListener(this)
        (findViewById<View>(R.id.relativeHeaderExpressionMap) as RelativeLayout).setOnClickListener(this)

        // Setup adapter and data source.
        lstList = findViewById<View>(R.id.listViewExpressionMap) as ListView
        // The data must exist before setupAdapter hands it to the adapter. Selection runs after
        // both steps so that positions exist to scroll to.
        populateLessons()
        setupAdapter()

        // Show the user's coin count.
        updateCoinCount()

        // Highlight the current lesson.
        selectCurrentLesson()

        // Load ads if needed.
        if (UserPrefs.getHideAds(this) == 0) {
            loadAd()
        }
    }

    override fun onDestroy() {
        // adView is null when ads are hidden or creation failed, so these lifecycle calls use ?.
        // throughout.
        adView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()

        try {
            // Refresh user's coin count and lesson completion state.
            updateCoinCount()
            // Rebinding every visible row makes getView read the course id again, so ticks earned
            // in the review screen appear.
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
            // Ignore errors
        }
    }

    /**
     * The adapter keeps its own reference to the same list passed to ArrayAdapter and indexes that
     * list directly in getView.
     */
    private inner class ExpressionAdapter constructor(
        context: Context,
        resource: Int,
        private val items: ArrayList<LessonItem>
    ) : ArrayAdapter<LessonItem>(context, resource, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            val holder: ViewHolder

            // A new row is inflated only when no recycled view is offered. Its children are looked
            // up once and cached in a ViewHolder kept in the row root's tag.
            if (v == null) {
                // Setup view holder.
                val vi = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // The row is inflated with no parent, so its root layout parameters come from the
                // ListView instead of the XML.
                v = vi.inflate(R.layout.row_expression_map, null)
                holder = ViewHolder()

                holder.relRowContent = v!!.findViewById<View>(R.id.relativeExpressionContent) as RelativeLayout
                // The listener is attached once per inflated row. The lesson it refers to changes
                // through the tag reset on every bind.
                holder.relRowContent.setOnClickListener(rowClickListener)

                holder.textTitle = v.findViewById<View>(R.id.textExpressionCourseTitle) as TextView
                holder.textSubtitle = v.findViewById<View>(R.id.textExpressionSubtitle) as TextView

                holder.imgTick = v.findViewById<View>(R.id.imageExpressionTick) as ImageView

                holder.imgIcon = v.findViewById<View>(R.id.imageExpressionIcon) as ImageView

                v.tag = holder
            } else {
                // The root's tag holds the ViewHolder, while the inner card's tag holds the lesson
                // id. Each tag has one job and they must not be swapped.
                holder = v.tag as ViewHolder
            }

            // Map the custom data to the view
            val item = items[position]
            holder.relRowContent.setBackgroundResource(item.backgroundRes)
            val title = item.lessonTitle.uppercase(Locale.ROOT)
            holder.textTitle.text = title
            holder.textSubtitle.text = item.subtitle
            // Recycled rows still carry the previous item's id, so the tag is reset on every bind
            // before any click can read it.
            holder.relRowContent.tag = item.id

            // Update fonts.
            holder.textTitle.typeface = boldTypeface
            holder.textSubtitle.typeface = regularTypeface

            // Set text color of title and subtitle.
            holder.textTitle.setTextColor(item.titleColor)
            holder.textSubtitle.setTextColor(item.subtitleColor)

            // Load and change the row icon using glide.
            Glide.with(context)
                .load(item.imageRes)
                .apply(RequestOptions().override(150, 150))
                .into(holder.imgIcon)

            // Check if completed.
            val completedId = UserPrefs.getExpressionCourse(this@ExpressionMapForm)
            // Every lesson with an id up to the stored course id gets a tick. With a stored 5,
            // rows 1 to 5 are ticked and rows 6 to 19 are not. INVISIBLE keeps the tick's space,
            // so rows stay aligned.
            if (item.id <= completedId) {
                // Show check.
                holder.imgTick.visibility = View.VISIBLE
            } else {
                // Hide check.
                holder.imgTick.visibility = View.INVISIBLE
            }

            return v!!
        }
    }

    /**
     * One ViewHolder per inflated row caches its child views, so rebinding avoids repeated
     * findViewById calls.
     */
    private class ViewHolder {
        lateinit var relRowContent: RelativeLayout
        lateinit var textTitle: TextView
        lateinit var textSubtitle: TextView
        lateinit var imgTick: ImageView
        lateinit var imgIcon: ImageView
    }

    // Holds the information for each lesson in the list view.
    class LessonItem(
        val id: Int,
        val lessonTitle: String,
        val backgroundRes: Int,
        val titleColor: Int,
        val imageRes: Int,
        val subtitle: String,
        val subtitleColor: Int
    )
}
