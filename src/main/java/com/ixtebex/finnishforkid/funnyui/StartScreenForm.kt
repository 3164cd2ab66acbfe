/*
 * Runs the app's home screen. On first launch it hands off to the intro and finishes. Otherwise it
 * prepares local storage (a copy of the bundled database, two media folders, and a one-time move
 * of a legacy instance.txt into UserPrefs), then routes every tile and button to one onClick
 * dispatcher that starts the matching activity. Each onResume reloads the header, gifts, language
 * label, localized labels and purchase state, so changes made in child screens show on return.
 * Alongside run a billing client that drives the hide-ads flag, a consent request that gates a
 * single ads SDK start, a Volley version check that may prompt an update, and a chain of button
 * animations that loops back to the avatar.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import app.base.BaseActivity
import app.base.LanguageDialog

import app.topics.AppRater
import app.topics.AppUtils
import app.topics.LearningDatabase
import topics.R
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.VocabUtils
import app.topics.getCourse
import app.topics.initDatabase
import app.topics.lookupTranslationsWithFallback
import app.topics.readFilesDirLines

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.finnishforkid.App
import com.ixtebex.finnishforkid.FunController
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONException

/**
 * Serves as the click listener for all its buttons and as the billing purchase listener. The
 * lateinit views and billingClient are assigned only in onCreate after the intro check, so every
 * later use depends on onCreate having got past that check.
 */
class StartScreenForm : BaseActivity(), View.OnClickListener, PurchasesUpdatedListener {
    private lateinit var textWelcome: TextView
    private lateinit var textScore: TextView
    private lateinit var btnStart: Button
    private lateinit var btnMore: Button
    private lateinit var btnBookmarks: ImageButton
    private lateinit var btnABCCourse: ImageButton
    private lateinit var btnVocabCourse: ImageButton
    private lateinit var btnPreschoolVocabCourse: ImageButton
    private lateinit var relDecoKids: RelativeLayout
    private lateinit var btnAvatar: ImageButton
    private lateinit var btnGift: ImageButton
    private lateinit var billingClient: BillingClient
    private var mp: MediaPlayer? = null
    /**
     * Assigned by updateLanguageLabel from UserPrefs. loadLabels and the version-check dialog read
     * it, so updateLanguageLabel must run before either of them.
     */
    private lateinit var userLanguage: String
    private lateinit var consentInformation: ConsentInformation
    /**
     * Guards initMobileAds. Both requestConsent and onConsentFormLoaded may call it, and getAndSet
     * lets only the first call through for this instance.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    private lateinit var textGifts: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the window and to the
        // layout inflated below.
        setTheme(R.style.DialogStyle)
        super.onCreate(savedInstanceState)
        // The first start goes through the intro (language, then avatar), which records show_intro
        if (!getSharedPreferences("MyApp", MODE_PRIVATE).getBoolean("show_intro", false)) {
            startActivity(Intent(this, ChooseLanguageForm::class.java))
            finish()
            // A missing show_intro key reads as false and counts as a first start. Returning right
            // after finish() skips the rest of setup, so this instance gets no views and no
            // billing client.
            return
        }
        setContentView(R.layout.activity_start_screen)

        // Copy the bundled database on first start
        copyFileIfMissing(this, LearningDatabase.fileName())


        // Prepare empty folder for fables
        val fables = File(getExternalFilesDir(null), "fables")
        if (!fables.exists())
            fables.mkdirs()


        // Prepare empty folder for speaking recordings
        val speaking = File(getExternalFilesDir(null), "speaking_rec")
        if (!speaking.exists())
            speaking.mkdirs()


        // Migrate old instance data into preferences
        try {
            // Migration runs only when the user id key is absent from user_instance_data and
            // instance.txt still exists. Deleting the file afterwards stops later starts from
            // repeating it. If migrateInstanceData throws, the delete is skipped, the catch
            // swallows the error, and the file stays for the next start.
            val pref = getSharedPreferences("user_instance_data", MODE_PRIVATE)
            val flagKey = "user_instance_data_user_id"

        if (!pref.contains(flagKey)) {
            val fileName = "instance.txt"
            val path = filesDir.path + File.separator + fileName

            val file = File(path)

            if (file.exists()) {
                migrateInstanceData()
                file.delete()
            }
        }
        } catch (e: Exception) {}


        // Init some global parameters
        initDatabase(this)

        // Create stickers tables
        getCourse()?.createStickersTable()
        // getCourse may return null; the safe calls then skip creating both sticker tables without
        // any error.
        getCourse()?.createStickersV2Table()

        // Init billing client
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .setListener(this)
            .build()
        // Connecting is asynchronous. onResume also calls queryPurchases and may run before setup
        // finishes, so this callback ensures one purchase query follows a successful connection. A
        // disconnect is ignored.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {}

        })

        // Values passed from the intro screens are stored before updateHeader and
        // updateLanguageLabel read UserPrefs further down, so the first draw already shows the
        // chosen language and avatar.
        if ( intent.hasExtra("langid_intro") ){
            val langId2 = intent.getStringExtra("langid_intro")
            UserPrefs.setLanguage(this, langId2!!)
        }

        if ( intent.hasExtra("avatar_intro") ){
            val avatarId = intent.getStringExtra("avatar_intro")
            UserPrefs.setUserAvatar(this, avatarId!!)
        }

        textWelcome = findViewById<View>(R.id.welcomeTv) as TextView
        textWelcome.typeface = TypefaceCache.loadTypeface("fonts/FredokaOne-Regular.ttf", this)
        btnAvatar = findViewById<View>(R.id.avatarBtn) as ImageButton
        btnAvatar.setOnClickListener(this)

        btnStart = findViewById<View>(R.id.startBtn) as Button
        btnStart.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        btnStart.setOnClickListener(this)

        // This layout, held as relDecoKids, is the last element in the animation chain started by
        // startAvatarAnimation.
        relDecoKids = findViewById(R.id.languageLearningIntentLayout)
        btnMore = findViewById<View>(R.id.moreTopicsBtn) as Button
        btnMore.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        btnMore.setOnClickListener(this)
        btnABCCourse = findViewById<View>(R.id.abcCourseBtn) as ImageButton
        btnABCCourse.setOnClickListener(this)

        findViewById<Button>(R.id.speakingCourseBtn).typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        findViewById<Button>(R.id.speakingCourseBtn).setOnClickListener(this)

        btnVocabCourse = findViewById<View>(R.id.vocabBtn) as ImageButton
        btnVocabCourse.setOnClickListener(this)
        btnPreschoolVocabCourse = findViewById<View>(R.id.vocabBtn2) as ImageButton
        btnPreschoolVocabCourse.setOnClickListener(this)
        btnBookmarks = findViewById<View>(R.id.bookmarksBtn) as ImageButton
        btnBookmarks.setOnClickListener(this)
        textScore = findViewById<View>(R.id.score_tv) as TextView
        textScore.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        textWelcome.setOnClickListener(this)
        findViewById<ImageButton>(R.id.gamesBtn).setOnClickListener(this)
        btnGift = findViewById(R.id.giftBtn)
        btnGift.setOnClickListener(this)
        VocabUtils.loadButtonImage(this, btnGift, R.drawable.gift, 100, 100)
        VocabUtils.loadButtonImage(this, findViewById<ImageButton>(R.id.voiceRecorderBtn), R.drawable.stickers, 100, 100)
        textGifts = findViewById(R.id.giftsTv)
        textGifts.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)

        // Fit long strings
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(R.id.moreTopicsBtn2), 8, 15, 1, TypedValue.COMPLEX_UNIT_SP)
        // Text shrinks in 1 sp steps from 18 sp down to 8 sp until the label fits its button; the
        // line above caps moreTopicsBtn2 at 15 sp.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(R.id.moreTopicsBtn), 8, 18, 1, TypedValue.COMPLEX_UNIT_SP)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(R.id.startBtn), 8, 18, 1, TypedValue.COMPLEX_UNIT_SP)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(R.id.speakingCourseBtn), 8, 18, 1, TypedValue.COMPLEX_UNIT_SP)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(findViewById<TextView>(R.id.moreTopicsBtn), 8, 18, 1, TypedValue.COMPLEX_UNIT_SP)

        val intentTv = findViewById<View>(R.id.intentTv) as TextView
        intentTv.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        val getIntentNameTv = findViewById<View>(R.id.getIntentNameTv) as TextView
        getIntentNameTv.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)
        val accountTv = findViewById<View>(R.id.accountTv) as TextView
        accountTv.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)
        val leaderboardTv = findViewById<View>(R.id.leaderboardTv) as TextView
        leaderboardTv.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)
        val statsTv = findViewById<View>(R.id.statsTv) as TextView
        statsTv.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)
        val wordsAndSentencesTv = findViewById<View>(R.id.wordsAndSentencesTv) as TextView
        wordsAndSentencesTv.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)

        // Each row registers its layout, its icon and its label, so a tap anywhere on the row
        // reaches the same onClick branch.
        findViewById<View>(R.id.accountLayout).setOnClickListener(this)
        findViewById<View>(R.id.accountBtn).setOnClickListener(this)
        findViewById<View>(R.id.accountTv).setOnClickListener(this)
        findViewById<View>(R.id.leaderboardLayout).setOnClickListener(this)
        findViewById<View>(R.id.leaderboardBtn).setOnClickListener(this)
        findViewById<View>(R.id.leaderboardTv).setOnClickListener(this)
        findViewById<View>(R.id.statsLayout).setOnClickListener(this)
        findViewById<View>(R.id.statsBtn).setOnClickListener(this)
        findViewById<View>(R.id.statsTv).setOnClickListener(this)
        findViewById<View>(R.id.wordsAndSentencesLayout).setOnClickListener(this)
        findViewById<View>(R.id.wordsAndSentencesBtn).setOnClickListener(this)
        findViewById<View>(R.id.wordsAndSentencesTv).setOnClickListener(this)
        findViewById<View>(R.id.moreTopicsBtn2).setOnClickListener(this)
        findViewById<View>(R.id.voiceRecorderBtn).setOnClickListener(this)
        findViewById<ImageButton>(R.id.shareBtn).setOnClickListener(this)
        findViewById<View>(R.id.expressionBtn).setOnClickListener(this)

        // Both calls run again in onResume. Calling them here fills the screen before the first
        // resume and sets userLanguage before checkNewVersion can deliver a response that needs
        // it.
        updateHeader()
        updateLanguageLabel()
        val langIdTv = findViewById<TextView>(R.id.langIdTv)
        langIdTv.typeface =
            TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)
        langIdTv.setOnClickListener(this)
        checkNewVersion()

        // Animate avatar and course buttons in a loop
        startAvatarAnimation()

        // App rating
        AppRater.recordLaunch(this)

        // Request an ad consent update.
        requestConsent()

    }

    /**
     * getAndSet(true) returns the old value. The first call sees false and goes on; every later
     * call on this instance sees true and returns at once.
     */
    private fun initMobileAds(){
        if ( isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            // Initialize the Google Mobile Ads SDK on a background thread
            MobileAds.initialize(this@StartScreenForm)
        }
    }

    /**
     * Asks the consent SDK for fresh status; on success loadConsentForm shows a form only if one
     * is required. canRequestAds is also checked at once against the status kept from an earlier
     * session, so ads can start without waiting for the update.
     */
    private fun requestConsent() {
        // Create a ConsentRequestParameters object.
        val params = ConsentRequestParameters.Builder().build()
        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        consentInformation.requestConsentInfoUpdate(this,
            params,
            this::loadConsentForm,
            this::onConsentUpdateFailed)
        if (consentInformation.canRequestAds()) {
            initMobileAds()
        }
    }

    private fun onConsentUpdateFailed(formError: FormError) {
        // Consent info update failed; nothing to do.
    }

    /**
     * Runs as the success callback of the update. onConsentFormLoaded fires once the form is
     * dismissed, or right away when no form was needed.
     */
    private fun loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, this::onConsentFormLoaded)
    }

    /**
     * formError is ignored: an error leaves canRequestAds unchanged, and the atomic guard stops a
     * second successful check from initializing the SDK twice.
     */
    private fun onConsentFormLoaded(formError: FormError?) {
        if (consentInformation.canRequestAds()) {
            initMobileAds()
        }
    }

    // Animate avatar, then the course buttons one after another
    private fun startAvatarAnimation(){
        // The chain runs avatar RubberBand after a 1500 ms delay, then ABC Tada, preschool Bounce,
        // vocab Pulse and deco Swing. Each step starts from the previous onEnd, and the last one
        // calls this method again. One lap takes about 1500+500+500+700+500+1200 = 4900 ms, and
        // the 1500 ms lead-in recurs on every lap.
        YoYo.with(Techniques.RubberBand)
            .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(1500)
            .duration(500)
            .repeat(0)
            .onEnd { animator ->
                animateAbcCourseButton(animator)
            }
            .playOn(btnAvatar)
    }

    /**
     * repeat(4) plays the pulse several times in one run. LoopingAnimatorListener then restarts
     * the finished animator, so the view keeps pulsing with no end. Exceptions thrown while
     * building or playing the animation, for instance for a null view, are swallowed.
     */
    private fun pulseView(view: View?, delay: Long) {
        try {
            YoYo.with(Techniques.Pulse)
                .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(delay)
                .duration(500)
                .repeat(4)
                .withListener(LoopingAnimatorListener())
                .playOn(view)
        } catch (e: Exception){}

    }

    /**
     * Reads instance.txt as key=value lines and copies each known key into UserPrefs; lines with
     * other keys are skipped. The prefix checks include the '=', so vocab_course= and
     * vocab_course_scene= never match each other. Trailing empty pieces are dropped, so a line
     * like 'user_name=' gives one element and values[1] throws into onCreate's catch. Example:
     * 'score=42' splits to [score, 42] and calls setScore(42).
     */
    private  fun migrateInstanceData() {
        val resList = readFilesDirLines(this, "instance.txt")
        // A null result from readFilesDirLines throws here, and onCreate's catch absorbs it.
        for (str in resList!!) {
            val values = str.split("\\=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            if (str.startsWith("user_id=")) {
                UserPrefs.setUserId(this, values[1].toInt())
                continue
            }

            if (str.startsWith("user_name=")) {
                UserPrefs.setUserName(this, values[1])
                continue
            }

            if (str.startsWith("user_avatar=")) {
                UserPrefs.setUserAvatar(this, values[1])
                continue
            }

            if (str.startsWith("score=")) {
                UserPrefs.setScore(this, values[1].toInt())
                continue
            }

            if (str.startsWith("abc_course=")) {
                UserPrefs.setAbcCourse(this, values[1].toInt())
                continue
            }

            if (str.startsWith("gifts=")) {
                UserPrefs.setGifts(this, values[1].toInt())
                continue
            }

            if (str.startsWith("vocab_course=")) {
                UserPrefs.setVocabCourse(this, values[1].toInt())
                continue
            }

            if (str.startsWith("vocab_course_scene=")) {
                UserPrefs.setVocabCourseScene(this, values[1].toInt())
                continue
            }

            if (str.startsWith("expression_course=")) {
                UserPrefs.setExpressionCourse(this, values[1].toInt())
                continue
            }
        }
    }

    /**
     * Second link: a 500 ms Tada on the ABC course button, which hands off to
     * animatePreschoolButton when it ends.
     */
    private fun animateAbcCourseButton(animator: Animator?) {
        YoYo.with(Techniques.Tada)
            .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .onEnd { animator -> animatePreschoolButton(animator) }
            .playOn(btnABCCourse)
    }

    /**
     * Third link: a 700 ms Bounce on the preschool vocab button, then animateVocabCourseButton.
     */
    private fun animatePreschoolButton(animator: Animator?) {
        YoYo.with(Techniques.Bounce)
            .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(700)
            .repeat(0)
            .onEnd { animator -> animateVocabCourseButton(animator) }
            .playOn(btnPreschoolVocabCourse)
    }

    /**
     * Fourth link: a 500 ms Pulse on the vocab button, then animateDecoLayout.
     */
    private fun animateVocabCourseButton(animator: Animator?) {
        YoYo.with(Techniques.Pulse)
            .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(500)
            .repeat(0)
            .onEnd { animator -> animateDecoLayout(animator) }
            .playOn(btnVocabCourse)
    }

    /**
     * Last link: a 1200 ms Swing on the deco layout, then restartAvatarAnimation.
     */
    private fun animateDecoLayout(animator: Animator?) {
        YoYo.with(Techniques.Swing)
            .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
            .interpolate(AccelerateDecelerateInterpolator())
            .delay(0)
            .duration(1200)
            .repeat(0)
            .onEnd { animator -> restartAvatarAnimation(animator) }
            .playOn(relDecoKids)
    }

    /**
     * Closes the loop by starting the chain again from the avatar.
     */
    private fun restartAvatarAnimation(animator: Animator?) {
        startAvatarAnimation()
    }

    // Version Check
    private fun checkNewVersion() {
        // Sends VersionCheckRequest through the app's shared Volley queue under the tag
        // check_app_version. The response must be a JSON array; the ver field of its first object
        // is compared with this package's versionName, ignoring case. A prompt appears only when
        // the two differ and the screen is started. For example, remote 'X1' and local 'x1' count
        // as equal and show nothing. Any difference triggers the prompt, even when the remote
        // value is older.
        try {
            val listener =
                Response.Listener<String> { reponse ->
                    try {
                        // A body that is not a JSON array, or an empty array, throws
                        // JSONException, which the catch below swallows, so no dialog appears.
                        val jsonArray = JSONArray(reponse)
                        val versionName: String = try {
                            packageManager.getPackageInfo(getPackageName(), 0).versionName!!
                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                            // The labeled return leaves only this callback; the activity goes on
                            // normally.
                            return@Listener
                        }
                        // isStarted keeps a late response from opening a dialog while the screen
                        // is stopped.
                        if (!versionName.equals(jsonArray.getJSONObject(0).getString("ver"), true) && isStarted) {
                            // The dialog returned by AppUtils.showLanguageDialog serves as the
                            // update prompt, and its maybeLaterBtn is bound to openPlayMarket.
                            val updateDialog = AppUtils.showLanguageDialog(this, userLanguage)
                            val maybeLaterBtn = updateDialog.findViewById<View>(R.id.maybeLaterBtn) as Button
                            maybeLaterBtn.setOnClickListener {
                                openPlayMarket()
                            }
                        }

                    } catch (e: JSONException) {
                    }
                }
            // Network and server errors are ignored, so a failed check shows nothing.
            val errorListener =
                Response.ErrorListener { }
            val checkVerRequest = VersionCheckRequest( listener, errorListener)
            // A null App instance throws here and is swallowed by the outer catch.
            App.getInstance()!!.addToRequestQueue(checkVerRequest, "check_app_version")
        } catch (e: Exception) {
        }
    }

    /**
     * An avatar value of '.' or empty means none was chosen, and the default drawable loads at 150
     * px. Otherwise the asset images/avatars/<name>.png loads at 180 px, with the name taken from
     * AppUtils.currentAvatarResource rather than the stored value. A user name of '.' shows
     * 'Hei!'. The single try means one failure skips the remaining steps, e.g. a failing avatar
     * lookup leaves the old title and score.
     */
    private fun updateHeader(){
        try {
            val userId = UserPrefs.getUserAvatar(this)
            // Load avatar image
            if (userId.equals(".", true) || userId.equals("", true)) {
                Glide.with(this).load(R.drawable.default_avatar)
                        .apply(RequestOptions().override(150, 150))
                        .into(btnAvatar)

            } else {

                val rootPath = "file:///android_asset/images/avatars/"
                val strPath =  rootPath + AppUtils.currentAvatarResource(this) + ".png"
                Glide.with(this).load(strPath)
                        .apply(RequestOptions().override(180, 180))
                        .into(btnAvatar)
            }

            // Update user title
            var title = UserPrefs.getUserName(this)
            if (title.equals(".", true))
                title = "Hei!"
            textWelcome.text = title

            // Update score
            val score = UserPrefs.getScore(this)
            textScore.text = score.toString()

        } catch (e: Exception) {}
    }

    /**
     * Zero or fewer gifts hide both the button and the counter. Exactly one shows the button
     * without a number. Two or more show the count as well; for example, 3 makes the button
     * visible and sets the text to '3'. pulseView runs in every case, including when the button is
     * hidden.
     */
    private fun updateGifts() {
        val gifts = UserPrefs.getGifts(this)
        if (gifts > 0) {
            btnGift.visibility = View.VISIBLE
            if (gifts == 1)
                textGifts.visibility = View.INVISIBLE
            else textGifts.visibility = View.VISIBLE
            textGifts.text = gifts.toString()
        } else{
            btnGift.visibility = View.INVISIBLE
            textGifts.visibility = View.INVISIBLE
        }
        pulseView(btnGift, 3000)
    }

    /**
     * Maps the stored language code to an English name and a background drawable, and several
     * codes share the same drawable. A code with no branch keeps the label's previous text and
     * background. refreshTexts runs last because loadLabels needs the userLanguage just assigned
     * here.
     */
    private fun updateLanguageLabel() {
        userLanguage = UserPrefs.getLanguage(this)

        when (userLanguage) {
            "ar" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_ar)
                findViewById<TextView>(R.id.langIdTv).text = "Arabic"
            }

            "bn" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_bn)
                findViewById<TextView>(R.id.langIdTv).text = "Bengali"
            }

            "cs" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_cs)
                findViewById<TextView>(R.id.langIdTv).text = "Czech"
            }

            "da" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_cs)
                findViewById<TextView>(R.id.langIdTv).text = "Danish"
            }

            "de" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_de)
                findViewById<TextView>(R.id.langIdTv).text = "German"
            }

            "en" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_en)
                findViewById<TextView>(R.id.langIdTv).text = "English"
            }

            "es" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_es)
                findViewById<TextView>(R.id.langIdTv).text = "Spanish"
            }

            "fi" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_cs)
                findViewById<TextView>(R.id.langIdTv).text = "Finnish"
            }

            "fr" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_bn)
                findViewById<TextView>(R.id.langIdTv).text = "French"
            }

            "gr" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_cs)
                findViewById<TextView>(R.id.langIdTv).text = "Greek"
            }

            "he" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_bn)
                findViewById<TextView>(R.id.langIdTv).text = "Hebrew"
            }

            "hi" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_ar)
                findViewById<TextView>(R.id.langIdTv).text = "Hindi"
            }

            "hu" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_bn)
                findViewById<TextView>(R.id.langIdTv).text = "Hungarian"
            }

            "id" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_id)
                findViewById<TextView>(R.id.langIdTv).text = "Indonesian"
            }

            "it" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_ar)
                findViewById<TextView>(R.id.langIdTv).text = "Italian"
            }

            "ja" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_ja)
                findViewById<TextView>(R.id.langIdTv).text = "Japanese"
            }

            "ko" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_ko)
                findViewById<TextView>(R.id.langIdTv).text = "Korean"
            }

            "ms" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_es)
                findViewById<TextView>(R.id.langIdTv).text = "Malay"
            }

            "nb" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_cs)
                findViewById<TextView>(R.id.langIdTv).text = "Norwegian"
            }

            "nl" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_ko)
                findViewById<TextView>(R.id.langIdTv).text = "Dutch"
            }

            "po" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_po)
                findViewById<TextView>(R.id.langIdTv).text = "Polish"
            }

            "pt" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_po)
                findViewById<TextView>(R.id.langIdTv).text = "Portuguese"
            }

            "ro" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_id)
                findViewById<TextView>(R.id.langIdTv).text = "Romanian"
            }

            "ru" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_ru)
                findViewById<TextView>(R.id.langIdTv).text = "Russian"
            }

            "sv" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_bn)
                findViewById<TextView>(R.id.langIdTv).text = "Swedish"
            }

            "th" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_bn)
                findViewById<TextView>(R.id.langIdTv).text = "Thai"
            }

            "tr" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_de)
                findViewById<TextView>(R.id.langIdTv).text = "Turkish"
            }

            "uk" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_bn)
                findViewById<TextView>(R.id.langIdTv).text = "Ukrainian"
            }

            "vi" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_cs)
                findViewById<TextView>(R.id.langIdTv).text = "Vietnamese"
            }

            "cns" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_cs)
                findViewById<TextView>(R.id.langIdTv).text = "Chinese (Si)"
            }

            "cnt" -> {
                findViewById<TextView>(R.id.langIdTv).setBackgroundResource(R.drawable.lang_bg_cs)
                findViewById<TextView>(R.id.langIdTv).text = "Chinese (Tr)"
            }

        }

        refreshTexts()
    }

    /**
     * Any dismissal re-reads the language, so the label and button texts follow whatever
     * LanguageDialog saved.
     */
    private fun showLanguageDialog() {
        val dialog: Dialog = LanguageDialog(this)
        dialog.setOnDismissListener { updateLanguageLabel() }
        dialog.show()
    }

    private fun refreshTexts() {
        loadLabels()
    }

    /**
     * Re-enables the two buttons that onClick disables to block a double launch, then refreshes
     * everything a child screen may have changed. The single try means a failure in one step skips
     * every later step, the purchase query included.
     */
    override fun onResume() {
        super.onResume()

        try {
            // re-enable buttons
            btnStart.setEnabled(true)
            btnBookmarks.setEnabled(true)

            updateHeader()
            animateAvatarIn()
            updateGifts()
            updateLanguageLabel()
            queryPurchases()
        } catch (e: Exception) {
        }
    }

    /**
     * onDestroy can run after the early intro redirect, before billingClient was assigned; the
     * catch absorbs the resulting uninitialized-property exception.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            billingClient.endConnection()
        } catch (e: Exception) {
        }
    }

    override fun onStart() {
        super.onStart()
        // Marks the screen as visible for the version-check callback; onStop clears it.
        isStarted = true
    }

    override fun onStop() {
        super.onStop()
        isStarted = false

    }

    /**
     * Each branch either sets intent for the shared startActivity at the end or returns early. Ids
     * without a branch fall into else and do nothing, and rateusBtn returns with no action.
     * startBtn and bookmarksBtn open the same FunController and differ only in the bookmarked
     * extra. Each disables its own button until onResume re-enables it, so a fast double tap
     * cannot open two copies.
     */
    override fun onClick(v: View) {
        val intent: Intent
        when (v.id) {
            R.id.accountLayout, R.id.accountBtn, R.id.accountTv, R.id.avatarBtn, R.id.welcomeTv -> intent = Intent(this, UserNameActivity::class.java)
            R.id.leaderboardLayout, R.id.leaderboardBtn, R.id.leaderboardTv -> intent = Intent(this, LeaderboardActivity::class.java)
            R.id.statsBtn, R.id.statsLayout, R.id.statsTv -> intent = Intent(this, MathsForm::class.java)
            R.id.wordsAndSentencesLayout, R.id.wordsAndSentencesBtn, R.id.wordsAndSentencesTv -> intent = Intent(this, WordListActivity::class.java)
            R.id.startBtn -> {
                btnStart.setEnabled(false)
                intent = Intent(this, FunController::class.java)
                intent.putExtra("bookmarked", false)
            }
            R.id.speakingCourseBtn -> intent = Intent(this, SpeakingTopicsForm::class.java)
            R.id.bookmarksBtn -> {
                btnBookmarks.setEnabled(false)
                intent = Intent(this, FunController::class.java)
                intent.putExtra("bookmarked", true)
            }
            R.id.moreTopicsBtn -> intent = Intent(this, CuteLessonsForm::class.java)
            R.id.rateusBtn -> return
            R.id.abcCourseBtn -> {
                mp = MediaPlayer()
                intent = Intent(this, ABCMapForm::class.java)
            }
            R.id.voiceRecorderBtn -> intent = Intent(this, StickersForm::class.java)
            R.id.giftBtn -> intent = Intent(this, GetStickersForm::class.java)
            R.id.vocabBtn -> {
                mp = MediaPlayer()
                // Both vocab buttons store the current versionName through VocabUtils first. They
                // differ only in the level extra: 2 here and 1 for vocabBtn2.
                val versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName
                VocabUtils.saveAppVersion(this, versionName!!, false)
                intent = Intent(this, VocabMapForm::class.java)
                intent.putExtra("level", 2)
            }
            R.id.vocabBtn2 -> {
                mp = MediaPlayer()
                val versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName
                VocabUtils.saveAppVersion(this, versionName!!, false)
                intent = Intent(this, VocabMapForm::class.java)
                intent.putExtra("level", 1)
            }

            R.id.expressionBtn -> {
                mp = MediaPlayer()
                intent = Intent(this, ExpressionMapForm::class.java)
            }

            R.id.gamesBtn ->{
                intent = Intent(this, PictureMemoryForm::class.java)
                intent.putExtra("is_unlimited_match", true)
                intent.putExtra("words_count", 6)
                intent.putExtra("Topic", "-u-")
            }

            R.id.shareBtn -> {
                shareApp()
                return
            }
            R.id.moreTopicsBtn2 -> intent = Intent(this, RemoveAdsForm::class.java)

            R.id.langIdTv -> {
                showLanguageDialog()
                return
            }
            else -> return
        }
        startActivity(intent)
    }


        /**
         * Looks up five keys in localization/home.txt for userLanguage, with fallback. res is read
         * by position, so the key order must match the assignments below: topics to startBtn, more
         * to moreTopicsBtn, sentences to speakingCourseBtn, remove_ads to moreTopicsBtn2 and
         * words_sentences to intentTv. getIntentNameTv is shown for every language except fi, for
         * which it is hidden.
         */
        private fun loadLabels() {
            val keys = arrayListOf("topics", "more", "sentences", "remove_ads", "words_sentences")
            val res = lookupTranslationsWithFallback(this, "localization/home.txt", userLanguage, keys)
            findViewById<Button>(R.id.startBtn).text = res[0]
            findViewById<Button>(R.id.moreTopicsBtn).text = res[1]
            findViewById<Button>(R.id.speakingCourseBtn).text = res[2]
            findViewById<Button>(R.id.moreTopicsBtn2).text = res[3]
            findViewById<TextView>(R.id.intentTv).text = res[4]
            findViewById<TextView>(R.id.getIntentNameTv).visibility = View.VISIBLE
            if (userLanguage == "fi"){
                findViewById<TextView>(R.id.getIntentNameTv).visibility  = View.INVISIBLE
            }

        }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser. When no app can receive it, the
     * ActivityNotFoundException is swallowed and nothing happens.
     */
    private fun shareApp(){
        val sendIntent = Intent()
        sendIntent.setAction(Intent.ACTION_SEND)
        sendIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            "Try this amazing app"
        )
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            "https://play.google.com/store/apps/details?id=com.ixtebex.finnishforkid"
        )
        sendIntent.setType("text/plain")
        val shareIntent = Intent.createChooser(
            sendIntent,
            "Share this app"
        )
        try {
            startActivity(shareIntent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Tries the store app's market: scheme first; if no activity handles it, opens the same
     * listing over https in a browser.
     */
    private fun openPlayMarket(){
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.ixtebex.finnishforkid")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.ixtebex.finnishforkid")
                )
            )
        }
    }


    /**
     * Restarting the animator from onAnimationEnd makes any animation it is attached to loop for
     * as long as it runs. Android's Animator calls onAnimationEnd after onAnimationCancel as well,
     * so a cancel also leads to a restart. As a nested class, it holds no reference to the
     * activity.
     */
    class LoopingAnimatorListener: Animator.AnimatorListener {
        override fun onAnimationStart(animation : Animator) {}
        override fun onAnimationEnd(animation : Animator) {
            try {
                animation.start()
            } catch(e: Exception) {

            }
        }

        override fun onAnimationCancel(animation : Animator) {}
        override fun onAnimationRepeat(animation : Animator) {}
    }


    /**
     * Drops the avatar in from above over 1000 ms on every resume, running alongside the looping
     * attention chain on the same view.
     */
    private fun animateAvatarIn(){

        try {
            YoYo.with(Techniques.BounceInDown)
                .pivot(java.lang.Float.MAX_VALUE, java.lang.Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(1000)
                .repeat(0)
                .playOn(btnAvatar)
        } catch (e: Exception) {
        }
    }


    /**
     * Copies assets/files/<name> to filesDir/<name> only when the destination is absent, so a file
     * already on disk is never overwritten. An IOException, such as a missing asset, is printed
     * and startup goes on.
     */
    private fun copyFileIfMissing(context: Context , assetFileName: String) {
        val fileName = assetFileName
        val path = context.filesDir.path + File.separator + fileName
        val file = File(path)
        if (!file.exists()) {
            try {
                val assetPath = "files/$fileName"
                copyAsset(context, assetPath, path)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The asset is opened before the destination stream is created, so a missing asset throws
     * without creating an empty destination file.
     */
    private fun copyAsset(context: Context, src: String, dest: String) {
        val `is` = context.assets.open(src)
        val os = FileOutputStream(dest)
        copyStream(`is`, os)
        os.flush()
        os.close()
        `is`.close()
    }

    /**
     * Copies in 5 × 1024 = 5120-byte chunks until read returns -1 at the end of the stream. For
     * example, a 12000-byte asset goes out in writes of 5120, 5120 and 1760 bytes.
     */
    private fun copyStream(`is`: InputStream, os: OutputStream) {
        val buffer = ByteArray(5 * 1024)
        var read = 0
        while (`is`.read(buffer).also { read = it } > 0) {
            os.write(buffer, 0, read)
        }
    }

    /**
     * The acknowledgement result is ignored. A purchase left unacknowledged still reports
     * isAcknowledged false, so the next queryPurchases sends it again.
     */
    private fun acknowledgePurchase(purchaseToken: String) {
        val params =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
        billingClient.acknowledgePurchase(params ) {}
    }

    /**
     * Scans owned one-time products. The first purchase whose state equals 1 and which lists
     * remove_ads sets hide-ads to 1, is acknowledged if needed, and returns from the callback
     * before the reset below. Any other outcome, whatever billingResult says, writes 0. Examples:
     * one pending purchase plus one state-1 remove_ads purchase gives 1; an empty list gives 0.
     */
    private fun queryPurchases (){
        try {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType("inapp")
                    .build()
            ) { billingResult: BillingResult, mutableList: MutableList<Purchase> ->
                if (mutableList.size > 0) {

                    for (p in mutableList) {
                        if (p.purchaseState == 1) {
                            if (p.products.contains("remove_ads")) {
                                UserPrefs.setHideAds(this, 1)
                                // Acknowledge the purchase if it is not acknowledged yet
                                if (!p.isAcknowledged){
                                    acknowledgePurchase(p.purchaseToken)
                                }
                                return@queryPurchasesAsync
                            }
                        }
                    }
                }
                UserPrefs.setHideAds(this, 0)
            }



        } catch (e: Exception) {
        }

    }

    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && list != null) {
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else {
        }
    }
    companion object{

        /**
         * A companion field, so one value is shared by every instance of this screen, and the most
         * recent onStart or onStop wins.
         */
        private var isStarted:Boolean = false
    }


    /**
     * POSTs to getApiUrl with a fixed User-Agent header and no form parameters, since getParams
     * returns null. The response body goes as a string to the listener built in checkNewVersion.
     * As a nested class, it holds no reference to the activity.
     */
    class VersionCheckRequest(listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        StringRequest(Request.Method.POST, getApiUrl(), listener,
        errorListener ) {

        override fun getHeaders(): MutableMap<String, String> {
            val map: MutableMap<String, String> = HashMap()
            map["User-Agent"] = "Mozilla/5.0"
            return map
        }

        override fun getParams(): MutableMap<String, String>? {
            return null
        }

        companion object{
            fun getApiUrl():String{
                val chooserIntentServiceUrl = "https://version-check.example/getinfo_finnish.php"
                return chooserIntentServiceUrl
            }
        }
    }
}
