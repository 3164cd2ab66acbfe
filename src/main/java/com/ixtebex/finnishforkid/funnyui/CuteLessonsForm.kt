/*
 * A lesson menu screen that lists fixed topic lessons and small games, each row showing a picture,
 * the Finnish topic name, a name in the user's chosen language and, for some rows, a progress bar.
 * onCreate loads the inflated layout, the stored progress and the language code, fills the lesson
 * list and attaches LessonAdapter to the ListView, which draws each row from the shared lessons
 * list and progressMap. Tapping a row stores it in selectedLesson and openLesson starts the
 * activity matching its id. onResume refreshes the score and the progress so the values shown stay
 * current whenever the screen comes back to the front.
 */
package com.ixtebex.finnishforkid.funnyui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import app.topics.IntPair
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.Topic as TopicEnum
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import app.topics.getAdaptiveBannerSize
import app.topics.getCourse
import app.topics.initDatabase
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class CuteLessonsForm : BaseActivity(), View.OnClickListener {
    
    private lateinit var listView: ListView
    /**
     * Filled once by buildLessons; the order of the adds is the order of the rows on screen, and
     * the adapter wraps this same list.
     */
    private var lessons = ArrayList<CuteLesson>()
    private var selectedLesson: CuteLesson? = null
    /**
     * Maps a lowercased topic enum name to a pair read by getView as (max, progress); null until
     * loaded, and replaced on every resume.
     */
    private var progressMap: HashMap<String, IntPair>? = null
    private var adapter: LessonAdapter? = null
    private var adView: AdView? = null
    private val typeface: Typeface by lazy { TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this) }
    /**
     * Language code from UserPrefs, read in onCreate; it only selects which name localizedTitle
     * returns.
     */
    private var language: String = ""
    /**
     * Picks the topic's name in the stored language, e.g. "de" gives germanName(); any code not
     * listed, including an empty one, yields an empty subtitle.
     */
    private fun localizedTitle(lesson: CuteLesson): String = when(language) {
        "ar" -> lesson.topic.arabicName()
        "bn" -> lesson.topic.bengaliName()
        "cs" -> lesson.topic.czechName()
        "da" -> lesson.topic.danishName()
        "de" -> lesson.topic.germanName()
        "en" -> lesson.topic.englishName()
        "es" -> lesson.topic.spanishName()
        "fi" -> lesson.topic.finnishName()
        "fr" -> lesson.topic.frenchName()
        "gr" -> lesson.topic.greekName()
        "he" -> lesson.topic.hebrewName()
        "hi" -> lesson.topic.hindiName()
        "hu" -> lesson.topic.hungarianName()
        "id" -> lesson.topic.indonesianName()
        "it" -> lesson.topic.italianName()
        "ja" -> lesson.topic.japaneseName()
        "ko" -> lesson.topic.koreanName()
        "ms" -> lesson.topic.malayName()
        "nb" -> lesson.topic.norwegianName()
        "nl" -> lesson.topic.dutchName()
        "po" -> lesson.topic.polishName()
        "pt" -> lesson.topic.portugueseName()
        "ro" -> lesson.topic.romanianName()
        "ru" -> lesson.topic.russianName()
        "sv" -> lesson.topic.swedishName()
        "th" -> lesson.topic.thaiName()
        "tr" -> lesson.topic.turkishName()
        "uk" -> lesson.topic.ukrainianName()
        "vi" -> lesson.topic.vietnameseName()
        "cns" -> lesson.topic.simplifiedChineseName()
        "cnt" -> lesson.topic.traditionalChineseName()
        else -> ""
    }
    
    /**
     * Only id, topic, imageName and color are read in this screen: id chooses the destination and
     * whether progress shows, imageName the asset picture, color the row tint.
     */
    class CuteLesson(
        val id: Int,
        val topic: TopicEnum,
        private val title: String,
        val imageName: String,
        private val lightColor: Int,
        val color: Int,
        private val subtitle: String
    )
    
    private inner class LessonAdapter(
        context: Context,
        resource: Int,
        items: ArrayList<CuteLesson>
    ) : ArrayAdapter<CuteLesson>(context, resource, items) {
        
        private val lessons = items
        
        /**
         * Reuses the recycled row when the ListView passes one, so every field is set again on
         * each call to avoid showing values from the row it last held.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var lessonView = convertView
            
            if (lessonView == null) {
                val viewManager = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated without a parent, so the row layout's own root layout parameters are
                // not applied against the list.
                lessonView = viewManager.inflate(LayoutIds.lessonRow, null)
            }
            
            val item = lessons[position]
            
            val row = lessonView?.findViewById<View>(ViewIds.rowBackground)
            row?.setBackgroundColor(Color.WHITE)
            
            val frame = lessonView!!.findViewById<View>(ViewIds.colorOverlay)
            // The tint view takes the lesson color at 20% opacity on top of the white row
            // background, giving a pale shade of the lesson color.
            frame.setBackgroundColor(item.color)
            frame.alpha = 0.2f
            
            val image = lessonView.findViewById<View>(ViewIds.lessonImage) as ImageView
            val title = lessonView.findViewById<View>(ViewIds.lessonTitle) as TextView
            val subTitle = lessonView.findViewById<View>(ViewIds.lessonSubtitle) as TextView
            
            // The title is always the Finnish name, while the subtitle comes from the user's
            // language.
            title.text = item.topic.finnishName()
            subTitle.text = localizedTitle(item)
            title.setTextColor(Color.rgb(80, 82, 82))
            subTitle.setTextColor(Color.parseColor("#9D9DA0"))
            title.typeface = typeface
            subTitle.typeface = typeface
            
            // Loads the picture from the app assets as images/vocab/<imageName>.png, e.g. "horse"
            // gives images/vocab/horse.png, scaled to 200 by 200, with defaultImage shown while
            // loading and when the file cannot be loaded.
            Glide.with(this@CuteLessonsForm)
                .load(Uri.parse("file:///android_asset/images/vocab/${item.imageName}.png"))
                .apply(RequestOptions()
                    .placeholder(DrawableIds.defaultImage)
                    .error(DrawableIds.defaultImage)
                    .override(200, 200))
                .into(image)
            
            try {
                val progressBar = lessonView.findViewById<View>(ViewIds.lessonProgress) as ProgressBar
                // Made visible first so a recycled row that had it hidden shows it again for a
                // topic row.
                progressBar.visibility = View.VISIBLE
                
                // The games have no topic progress to show
                if (item.id >= 11) {
                    progressBar.visibility = View.INVISIBLE
                } else {
                    // The key is the enum name lowercased, so HealthyBreakfast looks up
                    // "healthybreakfast"; a null map or missing key throws here and the empty
                    // catch lets the row still be returned.
                    val key = item.topic.name.lowercase()
                    val count = progressMap!![key]!!
                    // With a pair of (20, 5) the bar shows 5 out of 20.
                    progressBar.max = count.first
                    progressBar.progress = count.second
                }
            } catch (e: Exception) {}
            
            return lessonView
        }
    }
    
    private fun closeForm() {
        finish()
    }
    
    /**
     * Ids 11 and above (the games, Sentences and Countries) get no progress bar in getView and
     * open their own activities in openLesson; ids below 11 open TopicActionsForm with a topic
     * name.
     */
    private fun buildLessons() {
        lessons.add(CuteLesson(11,
            TopicEnum.PairOfPictures,
            "Small Game: Pair of Pictures",
            "pairofpictures",
            Color.argb(40, 95, 171, 203),
            Color.rgb(199, 48, 44),
            "Petit jeu: paire d'images"))

        lessons.add(CuteLesson(12,
            TopicEnum.PluralNouns,
            "Small Game: Plural Nouns",
            "cats",
            Color.argb(40, 120, 90, 200),
            Color.rgb(120, 90, 200),
            TopicEnum.PluralNouns.subtitle()))

        lessons.add(CuteLesson(13,
            TopicEnum.CompoundWords,
            "Small Game: Compound Words",
            "snowman",
            Color.argb(40, 60, 160, 90),
            Color.rgb(60, 160, 90),
            TopicEnum.CompoundWords.subtitle()))
        
        lessons.add(CuteLesson(9,
            TopicEnum.FairyTales,
            "Fairy Tales",
            "dragon",
            Color.argb(40, 95, 171, 203),
            Color.rgb(95, 171, 203),
            TopicEnum.FairyTales.subtitle()))
        
        lessons.add(CuteLesson(8,
            TopicEnum.SolarSystem,
            "Solar System",
            "jupiter",
            Color.argb(40, 181, 98, 93),
            Color.rgb(181, 98, 93),
            TopicEnum.SolarSystem.subtitle()))
        
        lessons.add(CuteLesson(7,
            TopicEnum.AncientGreece,
            "Ancient Greece",
            "spartan",
            Color.argb(40, 144, 177, 153),
            Color.rgb(144, 177, 153),
            TopicEnum.AncientGreece.subtitle()))
        
        lessons.add(CuteLesson(6,
            TopicEnum.AncientEgypt,
            "Ancient Egypt",
            "tutankhamen",
            Color.argb(40, 187, 159, 58),
            Color.rgb(187, 159, 58),
            TopicEnum.AncientEgypt.subtitle()))
        
        lessons.add(CuteLesson(5,
            TopicEnum.DailyRoutines,
            "Daily Routines",
            "brushyourteeth",
            Color.argb(40, 221, 108, 220),
            Color.rgb(221, 108, 220),
            TopicEnum.DailyRoutines.subtitle()))
        
        lessons.add(CuteLesson(4,
            TopicEnum.Landmarks,
            "Famous Landmarks",
            "colosseum",
            Color.argb(40, 54, 199, 119),
            Color.rgb(54, 199, 119),
            TopicEnum.Landmarks.subtitle()))
        
        lessons.add(CuteLesson(3,
            TopicEnum.PartsOfHorse,
            "Parts of Horse",
            "horse",
            Color.argb(40, 195, 115, 48),
            Color.rgb(195, 115, 48),
            TopicEnum.PartsOfHorse.subtitle()))
        
        lessons.add(CuteLesson(1,
            TopicEnum.HealthyBreakfast,
            "Healthy Breakfast",
            "omelette",
            Color.argb(40, 195, 169, 64),
            Color.rgb(195, 169, 64),
            TopicEnum.HealthyBreakfast.subtitle()))
        
        lessons.add(CuteLesson(2,
            TopicEnum.SummerTime,
            "Summer Time",
            "summertime",
            Color.argb(40, 43, 152, 195),
            Color.rgb(43, 152, 195),
            TopicEnum.SummerTime.subtitle()))

        // Id 14 is above the progress cutoff, so this row shows no bar and opens SentencesForm.
        lessons.add(CuteLesson(14,
            TopicEnum.Sentences,
            "Sentences",
            "speech",
            Color.argb(40, 230, 120, 60),
            Color.rgb(230, 120, 60),
            TopicEnum.Sentences.subtitle()))

        lessons.add(CuteLesson(15,
            TopicEnum.Countries,
            "Countries",
            "map",
            Color.argb(40, 70, 110, 180),
            Color.rgb(70, 110, 180),
            TopicEnum.Countries.subtitle()))
    }
    
    /**
     * Builds the banner in code, adds it to adContainer and loads it; the listener keeps it
     * visible on success and removes it from the layout with GONE on failure.
     */
    private fun setupAd() {
        try {
            val adContainer = findViewById<LinearLayout>(ViewIds.adContainer)
            adView = AdView(this)
            adView?.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            
            adView?.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adView?.visibility = View.VISIBLE
                }
                
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView?.visibility = View.GONE
                }
            }
            
            adView?.visibility = View.VISIBLE
            adContainer.addView(adView)
            
            val request = AdRequest.Builder().build()
            
            // The adaptive size is set before loadAd is called.
            adView?.adSize = getAdaptiveBannerSize(this)
            adView?.loadAd(request)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }
    
    /**
     * Must run after buildLessons and after listView is assigned in onCreate, since the adapter
     * reads the list and is set on that view.
     */
    private fun setupList() {
        try {
            val layoutId = LayoutIds.lessonRow
            adapter = LessonAdapter(this, layoutId, lessons)
            listView.adapter = adapter
        } catch (e: Exception) {}
    }
    
    /**
     * Reloads progress and asks the adapter to redraw visible rows so the bars reflect the new
     * map; failures are swallowed and the old map is kept.
     */
    private fun loadProgress() {
        try {
            progressMap = getCourse()?.loadTopicProgress(this, 1)
            adapter?.notifyDataSetChanged()
        } catch (e: Exception) {}
    }
    
    /**
     * Maps the selected lesson id to an intent; an id with no matching branch returns without
     * starting anything.
     */
    private fun openLesson() {
        if (selectedLesson == null) return
        
        val intent: Intent?
        
        when (selectedLesson!!.id) {
            1 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "HealthyBreakfast")
            }
            2 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "SummerTime")
            }
            3 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "PartsOfHorse")
            }
            4 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "Landmarks")
            }
            5 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "DailyRoutines")
            }
            6 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "AncientEgypt")
            }
            7 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "AncientGreece")
            }
            8 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "SolarSystem")
            }
            9 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "FairyTales")
            }
            10 -> {
                intent = Intent(this, TopicActionsForm::class.java)
                intent.putExtra("Topic", "PrepositionsOfPlace")
            }
            11 -> intent = Intent(this, MatrixGameForm::class.java)
            12 -> intent = Intent(this, PluralNounsForm::class.java)
            13 -> intent = Intent(this, CompoundWordForm::class.java)
            14 -> intent = Intent(this, SentencesForm::class.java)
            // Countries opens the quiz with library_id 4 and passes the localized topic name as
            // its title.
            15 -> intent = Intent(this, FillBlankQuizForm::class.java).putExtra("library_id", 4).putExtra("title", localizedTitle(selectedLesson!!))
            else -> return
        }
        
        startActivity(intent)
    }
    
    /**
     * Reads the stored score each time, so it runs both at creation and on every resume.
     */
    private fun updateScore() {
        val scoreView = findViewById<TextView>(ViewIds.scoreText)
        val score = UserPrefs.getScore(this)
        scoreView.text = score.toString()
    }
    
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        closeForm()
    }
    
    /**
     * Both the back button and the whole top area close the screen; other views routed here do
     * nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.backButton -> {
                closeForm()
            }
            ViewIds.backArea -> {
                closeForm()
            }
            else -> {}
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.cuteLessonsForm)
        
        // Sets up the database before getCourse is used for progress just below.
        initDatabase(this)
        
        // Loaded here before the adapter exists, then loaded again by onResume, which follows
        // onCreate.
        progressMap = getCourse()?.loadTopicProgress(this, 1)
        language = UserPrefs.getLanguage(this)
        
        val headerText = findViewById<TextView>(ViewIds.headerTitle)
        headerText.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        (findViewById<View>(ViewIds.scoreText) as? TextView)?.typeface = typeface

        val closeButton = findViewById<ImageButton>(ViewIds.backButton)
        closeButton.setOnClickListener(this)
        
        val topArea = findViewById<RelativeLayout>(ViewIds.backArea)
        topArea.setOnClickListener(this)
        
        listView = findViewById(ViewIds.lessonList)
        // The row's item is read back from the ListView by position and kept in selectedLesson
        // before openLesson reads it.
        listView.setOnItemClickListener { _, _, position, _ ->
            selectedLesson = listView.getItemAtPosition(position) as CuteLesson
            openLesson()
        }
        
        buildLessons()
        setupList()
        updateScore()
        
        // The banner is only created when the hide-ads preference is 0; otherwise no AdView is
        // made and adView stays null.
        if (UserPrefs.getHideAds(this) == 0) {
            setupAd()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
    }
    
    override fun onPause() {
        super.onPause()
    }
    
    /**
     * Runs on first start and each return from a lesson, so score and progress bars pick up
     * changes made elsewhere; errors are ignored.
     */
    override fun onResume() {
        super.onResume()
        try {
            updateScore()
            loadProgress()
        } catch (e: Exception) {}
    }
}
