/*
 * Lists the phrases of one topic from an asset file, and lets the user stream a sample recording
 * of a chosen phrase, record their own attempt and play that recording back, with an optional
 * banner ad. onCreate reads the title and topic ID from the intent extras, parses
 * assets/speaking/<topicId>.txt into SpeakingPhrase rows and binds them through PhraseAdapter. A
 * row click stores selectedPhrase and animates the detail panel in, and the panel's buttons route
 * through onClick to playSample, the MediaRecorder and the recording player. The topic ID and the
 * selected phrase ID together name both the remote sample file and the local .3gp recording. The
 * flags isLoadingSample, isRecording and isPlayingRecording keep each toggle in step with its
 * button icon.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import android.Manifest
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import app.base.BaseActivity
import app.base.PhraseTranslation
import com.ixtebex.finnishforkid.App
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.UserPrefs
import app.topics.AppUtils
import app.topics.getAdaptiveBannerSize
import com.ixtebex.finnishforkid.R.id as ViewIds
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.lang.reflect.Method
import java.util.HashMap

/**
 * Acts as the click listener for its own fixed buttons and the loading overlay, while list rows
 * use the separate itemClickListener.
 */
class SpeakingPhrasesForm : BaseActivity(), OnClickListener {
    /**
     * Kept as a field so the catch blocks in loadAd can hide the banner if setup fails after it
     * was created.
     */
    private var adView: AdView? = null

    private lateinit var lstList: ListView
    /**
     * Both the adapter and the phrases list are null until setupPhraseList runs in onCreate, and
     * later code dereferences them with !!.
     */
    private var phraseAdapter: PhraseAdapter? = null
    /**
     * Set from the "topic_id" extra, and used in the asset path, the sample file name and every
     * recording path.
     */
    private var topicId: String? = null
    /**
     * Built by loadPhrasesFromAssets. Its indexes match list positions, so playSample and the
     * overlay click can reach a row through a stored position.
     */
    private var phrases: ArrayList<SpeakingPhrase>? = null
    private lateinit var relSpeakingDetail: RelativeLayout
    /**
     * Stays null until a row is clicked. The detail panel's buttons read its phraseID and position
     * with !!.
     */
    private var selectedPhrase: SpeakingPhrase? = null
    private lateinit var txtText: TextView
    private lateinit var btnPlaySampleAudio: ImageButton
    private var samplePlayer: MediaPlayer? = null
    /**
     * Blocks a second playSample while one sample is still loading or playing. The completion
     * listener, the error listener, the catch block and a tap on the loading overlay all clear it.
     */
    private var isLoadingSample = false
    /**
     * The list index of the sample currently loading, so that a tap on the overlay can clear that
     * row's loading highlight.
     */
    private var playingPosition = 0
    private lateinit var txtLoading: TextView
    private lateinit var relLoading: RelativeLayout
    /**
     * A language code from UserPrefs, used by getPhraseTranslation to choose which translation
     * each row shows.
     */
    private var language = ""

    /**
     * Asks only when the permission is missing. The answer is not awaited, so startRecording
     * checks the permission again before it uses the microphone.
     */
    private fun requestRecordPermission() {
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        if (!AppUtils.hasPermissions(this, *permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1)
        }
    }

    /**
     * Builds the banner in code and adds it to adContainer. The ad size and unit ID are set before
     * loadAd, because the AdMob SDK needs both before a request.
     */
    private fun loadAd() {
        try {
            val bannerLayout = findViewById<LinearLayout>(ViewIds.adContainer)
            val mAdView = AdView(this)
            adView = mAdView
            mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            // The listener shows the banner only after an ad arrives and removes it from layout
            // (GONE) after a failure, so no empty space stays behind.
            mAdView.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mAdView.visibility = View.GONE // Hide the ad if it fails to load
                }

                override fun onAdLoaded() {
                    mAdView.visibility = View.VISIBLE // Show the ad when loaded
                }
            })

            mAdView.visibility = View.VISIBLE
            bannerLayout.addView(mAdView)

            val adRequest = AdRequest.Builder().build()

            val adSize = getAdaptiveBannerSize(this)
            mAdView.setAdSize(adSize)
            mAdView.loadAd(adRequest)
        } catch (_: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * Needs topicId to be set first, since it forms the asset path. For example, topic "greetings"
     * reads assets/speaking/greetings.txt. A null result from the loader makes the !! here throw
     * inside onCreate.
     */
    private fun setupPhraseList() {
        phrases = loadPhrasesFromAssets(this, "speaking/" + topicId + ".txt")

        phraseAdapter = PhraseAdapter(this, LayoutIds.rowSpeakingPhrase, phrases!!)
        lstList.adapter = phraseAdapter
    }

    /**
     * The order matters: setContentView must come before any findViewById, and the intent extras
     * must be read before setupPhraseList. Both "title" and "topic_id" extras are required,
     * because extras is dereferenced with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activitySpeakingPhrases)
        language = UserPrefs.getLanguage(this)
        requestRecordPermission()

        var textView: TextView = findViewById<TextView>(ViewIds.txtTitle)
        textView.setText(this.intent.extras!!.getString("title"))

        this.topicId = this.intent.extras!!.getString("topic_id")

        lstList = findViewById(ViewIds.lstList)

        findViewById<View>(ViewIds.btnBack).setOnClickListener(this)
        findViewById<View>(ViewIds.btnClose).setOnClickListener(this)

        relLoading = findViewById<RelativeLayout>(ViewIds.relLoading)
        // The loading overlay starts hidden. playSample shows it, and a tap on it hides it again
        // through onClick.
        relLoading.visibility = View.INVISIBLE
        relLoading.setOnClickListener(this)
        txtLoading = findViewById<TextView>(ViewIds.txtLoading)

        setupPhraseList()

        relSpeakingDetail = findViewById<RelativeLayout>(ViewIds.relSpeakingDetail)
        val btnClose = findViewById<ImageButton>(ViewIds.btnCloseDetail)
        btnClose.setOnClickListener(this)
        txtText = findViewById<TextView>(ViewIds.txtText)
        btnPlaySampleAudio = findViewById<ImageButton>(ViewIds.btnPlaySampleAudio)
        // btnRecord and btnPlayRecording are lateinit fields declared lower in the class. They
        // must be assigned here, before their listeners are set and before any click handler reads
        // them.
        btnRecord = findViewById<ImageButton>(ViewIds.btnRecord)
        btnPlayRecording = findViewById<ImageButton>(ViewIds.btnPlayRecording)

        btnPlaySampleAudio.setOnClickListener(this)
        btnRecord.setOnClickListener(this)
        btnPlayRecording.setOnClickListener(this)

        // The detail panel starts hidden. itemClickListener checks for exactly INVISIBLE to decide
        // whether to play the entry animation.
        relSpeakingDetail.setVisibility(View.INVISIBLE)

        // The banner is requested only when the stored hide-ads preference equals 0.
        if (UserPrefs.getHideAds(this) == 0) loadAd()
    }

    /**
     * Frees the sample player, the recording player and the recorder when the screen goes away.
     * The whole block sits in one try, so an exception from any stop or release skips the
     * remaining steps without crashing teardown.
     */
    override fun onDestroy() {
        super.onDestroy()

        try {
            samplePlayer?.let { player ->
                if (player.isPlaying) {
                    player.stop()
                    player.release()
                }
            }

            samplePlayer = null

            recordingPlayer?.release()
            recordingPlayer = null

            recorder?.stop()
            recorder?.release()
            recorder = null
        } catch (_: Exception) {
        }
    }

    /**
     * Shared by every row layout and attached once, when the adapter inflates the row. It finds
     * the phrase through the row's tag, which getView sets again on each bind, so a recycled row
     * always reports its current item.
     */
    private val itemClickListener: OnClickListener =
        object : OnClickListener {
            override fun onClick(v: View) {
                val item = v.tag as SpeakingPhrase
                selectedPhrase = v.tag as SpeakingPhrase
                txtText.text = selectedPhrase!!.phraseData!!.finnish

                // The local recording path is <external files
                // dir>/speaking_rec/<topicId>_<phraseID>.3gp. For example, topic "greetings" and
                // phrase "3" give speaking_rec/greetings_3.3gp. The play button icon shows whether
                // that file exists yet.
                val dataPath = getExternalFilesDir(null)!!.absolutePath
                val pathRec = dataPath + "/speaking_rec/" + topicId + "_" + selectedPhrase?.phraseID + ".3gp"

                val file = File(pathRec)
                if (file.exists()) {
                    btnPlayRecording.setImageResource(DrawableIds.icPlayRecording)
                } else {
                    btnPlayRecording.setImageResource(DrawableIds.icPlayRecordingDisabled)
                }

                // Choosing a phrase resets the playback flag, so the next tap on the
                // play-recording button starts playback instead of stopping it.
                isPlayingRecording = false

                // The bounce-in runs only when the panel is hidden. Clicking another row while the
                // panel is open just swaps its text and icons.
                if (relSpeakingDetail.visibility == View.INVISIBLE) {
                    YoYo.with(Techniques.BounceInUp)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(400)
                        .repeat(0)
                        .onStart {
                            relSpeakingDetail.visibility = View.VISIBLE
                        }
                        .playOn(relSpeakingDetail)
                }
            }
        }

    /**
     * Streams one sample with an asynchronous MediaPlayer and marks its row and the overlay as
     * loading. Every exit path (completion, error, exception) clears isLoadingSample and the row's
     * isLoading flag, then refreshes the list.
     */
    private fun playSample(sampleFileName: String, position: Int) {
        try {
            if (isLoadingSample) {
                return
            }

            playingPosition = position

            isLoadingSample = true

            txtLoading.text = "Loading..."
            relLoading.setBackgroundColor(Color.parseColor("#185CE4"))
            relLoading.visibility = View.VISIBLE

            // The row at position is redrawn with the loading background. getView reads isLoading
            // on each bind.
            phrases!![position].isLoading = true
            phraseAdapter!!.notifyDataSetChanged()
            val soundUrl = App.serverUrl("https://media-host.example/speaking_finnish/$topicId/$sampleFileName")

            // A new MediaPlayer is created on each call and the field is overwritten. Only this
            // newest player is reachable from onDestroy.
            samplePlayer = MediaPlayer()
            val mAudioAttributes: AudioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            samplePlayer!!.setAudioAttributes(mAudioAttributes)
            // Header map passed to the reflective setDataSource call below.
            val headers: MutableMap<String, String?> = HashMap()
            headers["User-Agent"] = "Mozilla/5.0"
            // setDataSource(Context, Uri, Map) is called by reflection to pass the request headers
            val resMethod: Method? = samplePlayer!!.javaClass.getMethod(
                "setDataSource",
                Context::class.java,
                Uri::class.java,
                Map::class.java
            )
            val mUri: Uri = Uri.parse(soundUrl)
            resMethod?.invoke(samplePlayer, this, mUri, headers)
            // prepareAsync does not block the UI thread. Playback starts only in this callback,
            // which also switches the overlay text and color from loading to playing.
            samplePlayer!!.setOnPreparedListener { player ->
                txtLoading.text = "Playing..."
                relLoading.setBackgroundColor(Color.parseColor("#0EBF29"))
                player.start() // Start playing when ready
            }

            samplePlayer!!.prepareAsync()

            // After normal completion the player is released, the row highlight is cleared and the
            // overlay is hidden.
            samplePlayer!!.setOnCompletionListener { mediaPlayer ->
                isLoadingSample = false
                mediaPlayer.release()

                phrases!![position].isLoading = false
                phraseAdapter!!.notifyDataSetChanged()

                relLoading.visibility = View.INVISIBLE
            }

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. The overlay stays visible in a separate color and shows the
            // `what` code until the user taps it.
            samplePlayer!!.setOnErrorListener { mp, what, extra ->
                isLoadingSample = false
                mp.release()

                phrases!![position].isLoading = false
                phraseAdapter!!.notifyDataSetChanged()

                relLoading.setBackgroundColor(Color.parseColor("#D62E59"))
                relLoading.visibility = View.VISIBLE
                txtLoading.text = "Error (Code " + what + ")"
                true
            }
        } catch (e: Exception) {
            isLoadingSample = false

            phrases!![position].isLoading = false
            phraseAdapter!!.notifyDataSetChanged()
            relLoading.visibility = View.INVISIBLE
        }
    }

    /**
     * Caches the views of an inflated row in the row's own tag, so recycled rows skip the
     * findViewById lookups.
     */
    private class ContentViewHolder {
        var phraseText: TextView? = null
        var translationText: TextView? = null
        var headerText: TextView? = null
        var rowLayout: RelativeLayout? = null
    }

    /**
     * Each row either shows a phrase with its translation or acts as a section header, depending
     * on whether phraseID is empty.
     */
    private inner class PhraseAdapter(
        context: Context?,
        textViewResourceId: Int,
        private val items: ArrayList<SpeakingPhrase>
    ) : ArrayAdapter<SpeakingPhrase>(context!!, textViewResourceId, items) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            var viewHolder: ContentViewHolder?
            if (convertView == null) {
                val inflater =
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(LayoutIds.rowSpeakingPhrase, null)
                viewHolder = ContentViewHolder()
                viewHolder!!.phraseText = v.findViewById<TextView>(ViewIds.txtPhrase)
                viewHolder!!.translationText = v.findViewById<TextView>(ViewIds.txtTranslation)
                viewHolder!!.headerText = v.findViewById<TextView>(ViewIds.txtHeader)
                viewHolder!!.rowLayout = v.findViewById<RelativeLayout>(ViewIds.relPhrase)

                viewHolder!!.rowLayout?.setOnClickListener(itemClickListener)

                v.tag = viewHolder
            } else {
                v = convertView
                viewHolder = v.tag as ContentViewHolder
            }

            val item = items[position]
            // Records the list index on the item, so the play-sample button can pass
            // selectedPhrase.position to playSample. The value stays -1 until the row has been
            // bound once.
            item.position = position
            if (item.phraseID != "") {
                viewHolder!!.rowLayout!!.visibility = View.VISIBLE
                viewHolder!!.headerText!!.visibility = View.INVISIBLE

                // This tag on the inner row layout holds the SpeakingPhrase for itemClickListener.
                // The tag on the outer view v holds the ContentViewHolder.
                viewHolder!!.rowLayout!!.tag = item

                viewHolder!!.phraseText?.text = item.phraseData?.finnish

                // When no translation exists for the chosen language, the translation line is
                // removed from layout (GONE) instead of left blank.
                val translation = getPhraseTranslation(language, item.phraseData)
                viewHolder!!.translationText?.text = translation
                viewHolder!!.translationText?.visibility = View.VISIBLE
                if (translation.isEmpty()) viewHolder!!.translationText?.visibility =
                    View.GONE

                // The normal background is set first so that a recycled row that was loading
                // earlier loses the loading background.
                viewHolder!!.rowLayout?.setBackgroundResource(DrawableIds.bgPhraseRow)
                if (item.isLoading) {
                    viewHolder!!.rowLayout?.setBackgroundResource(DrawableIds.bgPhraseRowLoading)
                }
            } else {
                // Header rows have null phraseData and show only their raw line text in
                // headerText.
                viewHolder!!.rowLayout?.visibility = View.INVISIBLE

                viewHolder!!.headerText!!.visibility = View.VISIBLE
                viewHolder!!.headerText!!.text = item.phrase
            }

            return v
        }
    }

    /**
     * Non-null only between startRecording and stopRecording. onDestroy and stopRecording both
     * release it.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Created lazily on the first play tap and set back to null after completion, after a stop tap
     * or in onDestroy.
     */
    private var recordingPlayer: MediaPlayer? = null

    private var isRecording = false
    private var isPlayingRecording = false
    private lateinit var btnRecord: ImageButton
    private lateinit var btnPlayRecording: ImageButton
    /**
     * If the permission is missing, it asks again and returns without changing isRecording, so the
     * next tap retries. Otherwise it records microphone audio as AAC in a 3GPP container to the
     * phrase's .3gp path. An existing file for that phrase is overwritten.
     */
    private fun startRecording() {
        if (!AppUtils.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            requestRecordPermission()
            return
        }

        val mediaRecorder = MediaRecorder()
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

        val dataPath = getExternalFilesDir(null)!!.absolutePath
        val pathRec = dataPath + "/speaking_rec/" + topicId + "_" + selectedPhrase!!.phraseID + ".3gp"

        mediaRecorder.setOutputFile(pathRec)
        // prepare can throw, for example when the speaking_rec folder cannot be written. The
        // caller in onClick catches this and resets the record button.
        mediaRecorder.prepare()
        mediaRecorder.start()
        // Stored only after start succeeds, so a failed setup leaves recorder null.
        recorder = mediaRecorder

        isRecording = true
        btnRecord.setImageResource(DrawableIds.icRecording)
    }

    /**
     * Stops and frees the recorder. onClick resets the flags and icons after this call.
     */
    private fun stopRecording() {
        recorder?.stop()
        recorder?.release()
        recorder = null
    }

    /**
     * A row from the asset file. Phrase rows have a non-empty phraseID and translations; header
     * rows have an empty phraseID and null phraseData.
     */
    private class SpeakingPhrase(
        val phraseID: String,
        val phrase: String,
        val phraseData: PhraseTranslation?
    ) {
        /**
         * Set by playSample and read by getView to choose the row background.
         */
        var isLoading: Boolean = false
        var position: Int = -1
    }

    /**
     * Skips blank lines and lines starting with "//". A line with a "|" must hold at least 30
     * fields: the phrase ID, the English text, and then 28 "key=value" fields in the fixed order
     * below. Each value is the text after the first "=", so " es = Hola " gives "Hola". A line
     * with fewer fields, or a field with no "=", throws, and the whole load returns null.
     */
    private fun loadPhrasesFromAssets(context: Context, filePath: String): ArrayList<SpeakingPhrase>? {
        try {
            val phraseList: ArrayList<SpeakingPhrase> = ArrayList<SpeakingPhrase>()
            val `is` = context.assets.open(filePath)

            val br = BufferedReader(InputStreamReader(`is`))
            var phraseLine: String?
            while ((br.readLine().also { phraseLine = it }) != null) {
                if (phraseLine!!.trim().startsWith("//") || phraseLine!!.trim().length <= 0) continue

                val mStringArray = phraseLine!!.split("|")
                // A line without "|" becomes a header row whose text is the trimmed line.
                if (mStringArray.size > 1) {
                    // This local topicId is the line's first field and becomes the phrase's
                    // phraseID. It hides the class field of the same name.
                    val topicId = mStringArray[0].trim()
                    val phrase = mStringArray[1].trim()

                    val ph = PhraseTranslation()
                    ph.english = phrase
                    ph.spanish = mStringArray[2].trim().split("=".toRegex())[1].trim()
                    ph.french = mStringArray[3].trim().split("=".toRegex())[1].trim()
                    ph.portuguese = mStringArray[4].trim().split("=".toRegex())[1].trim()
                    ph.german = mStringArray[5].trim().split("=".toRegex())[1].trim()
                    ph.turkish = mStringArray[6].trim().split("=".toRegex())[1].trim()
                    ph.arabic = mStringArray[7].trim().split("=".toRegex())[1].trim()
                    ph.vietnamese = mStringArray[8].trim().split("=".toRegex())[1].trim()
                    ph.hindi = mStringArray[9].trim().split("=".toRegex())[1].trim()

                    ph.italian = mStringArray[10].trim().split("=".toRegex())[1].trim()
                    ph.dutch = mStringArray[11].trim().split("=".toRegex())[1].trim()
                    ph.indonesian = mStringArray[12].trim().split("=".toRegex())[1].trim()
                    ph.japanese = mStringArray[13].trim().split("=".toRegex())[1].trim()
                    ph.russian = mStringArray[14].trim().split("=".toRegex())[1].trim()
                    ph.korean = mStringArray[15].trim().split("=".toRegex())[1].trim()
                    ph.swedish = mStringArray[16].trim().split("=".toRegex())[1].trim()
                    ph.finnish = mStringArray[17].trim().split("=".toRegex())[1].trim()
                    ph.romanian = mStringArray[18].trim().split("=".toRegex())[1].trim()
                    ph.thai = mStringArray[19].trim().split("=".toRegex())[1].trim()
                    ph.bengali = mStringArray[20].trim().split("=".toRegex())[1].trim()
                    ph.malay = mStringArray[21].trim().split("=".toRegex())[1].trim()
                    ph.norwegian = mStringArray[22].trim().split("=".toRegex())[1].trim()
                    ph.czech = mStringArray[23].trim().split("=".toRegex())[1].trim()
                    ph.greek = mStringArray[24].trim().split("=".toRegex())[1].trim()
                    ph.danish = mStringArray[25].trim().split("=".toRegex())[1].trim()
                    ph.ukrainian = mStringArray[26].trim().split("=".toRegex())[1].trim()
                    ph.hungarian = mStringArray[27].trim().split("=".toRegex())[1].trim()
                    ph.polish = mStringArray[28].trim().split("=".toRegex())[1].trim()
                    ph.chinese = mStringArray[29].trim().split("=".toRegex())[1].trim()

                    val pssp = SpeakingPhrase(topicId, phrase, ph)
                    phraseList.add(pssp)
                } else {
                    val pssp = SpeakingPhrase("", phraseLine!!.trim(), null)
                    phraseList.add(pssp)
                }
            }
            // Streams are closed only on success. A parse exception jumps to the catch before
            // reaching these lines.
            br.close()
            `is`.close()

            return phraseList
        } catch (e: Exception) {
            return null
        }
    }

    override fun onClick(view: View) {
        val id = view.id

        // One handler for every fixed control, chosen by view ID.
        if (id == ViewIds.btnBack || id == ViewIds.btnClose) {
            this.finish()
        } else if (id == ViewIds.btnCloseDetail) {
            // The panel is made VISIBLE at the start and INVISIBLE only when the slide-out ends.
            // INVISIBLE is the state itemClickListener checks before animating the panel back in.
            YoYo.with(Techniques.SlideOutDown)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(200)
                .repeat(0)
                .onStart {
                    relSpeakingDetail.visibility = View.VISIBLE
                }
                .onEnd {
                    relSpeakingDetail.visibility = View.INVISIBLE
                }
                .playOn(relSpeakingDetail)
        } else if (id == ViewIds.relLoading) {
            try {
                relLoading.visibility = View.INVISIBLE

                if (playingPosition >= 0) {
                    isLoadingSample = false
                    phrases!![playingPosition].isLoading = false
                    phraseAdapter!!.notifyDataSetChanged()
                }
            } catch (e: Exception) {
            }
        } else if (id == ViewIds.btnPlaySampleAudio) {
            // The remote sample name is <topicId>.<phraseID>.mp3. For example, topic "greetings"
            // and phrase "3" give greetings.3.mp3.
            val sampleFileName = topicId + "." + selectedPhrase!!.phraseID + ".mp3"
            playSample(sampleFileName, selectedPhrase!!.position)
        } else if (id == ViewIds.btnRecord) {
            // The record button is a toggle: the first tap starts recording and the next one stops
            // it. Any failure sets the button back to its idle icon.
            if (!isRecording) {
                try {
                    startRecording()
                } catch (_: Exception) {
                    isRecording = false
                    isPlayingRecording = false

                    btnRecord.setImageResource(DrawableIds.icRecord)
                }
            } else {
                try {
                    stopRecording()
                    isRecording = false
                    btnRecord.setImageResource(DrawableIds.icRecord)

                    isPlayingRecording = false
                    // After a stop, a recording file exists, so the play-recording button switches
                    // to its enabled icon.
                    btnPlayRecording.setImageResource(DrawableIds.icPlayRecording)
                } catch (_: Exception) {
                    isRecording = false
                    isPlayingRecording = false
                    btnRecord.setImageResource(DrawableIds.icRecord)
                }
            }
        } else if (id == ViewIds.btnPlayRecording) {
            try {
                val dataPath = getExternalFilesDir(null)!!.absolutePath
                val pathRec =
                    dataPath + "/speaking_rec/" + topicId + "_" + selectedPhrase!!.phraseID + ".3gp"

                val file = File(pathRec)
                // Nothing happens while the phrase has no recording file yet.
                if (file.exists()) {
                    if (!isPlayingRecording) {
                        // The player is prepared asynchronously. Both listeners are then set on
                        // it, so playback starts and the icon changes to stop only in onPrepared.
                        if (recordingPlayer == null) {
                            val player = MediaPlayer()
                            player.setDataSource(pathRec)
                            player.prepareAsync()
                            recordingPlayer = player
                        }
                        // When playback ends on its own, the player is released and set to null,
                        // so the next tap builds a fresh one.
                        recordingPlayer?.setOnCompletionListener {
                            isPlayingRecording = false
                            btnPlayRecording.setImageResource(DrawableIds.icPlayRecording)
                            recordingPlayer?.release()
                            recordingPlayer = null
                        }
                        recordingPlayer?.setOnPreparedListener {
                            isPlayingRecording = true
                            btnPlayRecording.setImageResource(DrawableIds.icStopPlaying)
                            recordingPlayer?.start()
                        }
                    } else {
                        // A tap during playback stops it and frees the player right away.
                        isPlayingRecording = false
                        recordingPlayer?.stop()
                        recordingPlayer?.release()
                        recordingPlayer = null

                        btnPlayRecording.setImageResource(DrawableIds.icPlayRecording)
                    }
                }
            } catch (_: Exception) {
                isPlayingRecording = false
                btnPlayRecording.setImageResource(DrawableIds.icPlayRecording)
            }
        }
    }

    /**
     * Maps the stored language code to one PhraseTranslation field. Codes are matched exactly as
     * written, for example "fr" gives french and "cns" gives chinese. A null phraseData (a header
     * row) or any code not listed, including null, gives "", and getView then hides the
     * translation line.
     */
    fun getPhraseTranslation(language: String?, phraseData: PhraseTranslation?): String {
        if (phraseData == null) return ""

        var translation = ""
        when (language) {
            "en" -> {
                translation = phraseData.english
            }

            "cns" -> {
                translation = phraseData.chinese
            }

            "ar" -> {
                translation = phraseData.arabic
            }

            "bn" -> {
                translation = phraseData.bengali
            }

            "po" -> {
                translation = phraseData.polish
            }

            "fr" -> {
                translation = phraseData.french
            }

            "de" -> {
                translation = phraseData.german
            }

            "gr" -> {
                translation = phraseData.greek
            }

            "hi" -> {
                translation = phraseData.hindi
            }

            "hu" -> {
                translation = phraseData.hungarian
            }

            "id" -> {
                translation = phraseData.indonesian
            }

            "ja" -> {
                translation = phraseData.japanese
            }

            "ru" -> {
                translation = phraseData.russian
            }

            "sv" -> {
                translation = phraseData.swedish
            }

            "da" -> {
                translation = phraseData.danish
            }

            "es" -> {
                translation = phraseData.spanish
            }

            "cs" -> {
                translation = phraseData.czech
            }

            "tr" -> {
                translation = phraseData.turkish
            }

            "nb" -> {
                translation = phraseData.norwegian
            }

            "nl" -> {
                translation = phraseData.dutch
            }

            "ko" -> {
                translation = phraseData.korean
            }

            "uk" -> {
                translation = phraseData.ukrainian
            }

            "vi" -> {
                translation = phraseData.vietnamese
            }

            "ms" -> {
                translation = phraseData.malay
            }

            "it" -> {
                translation = phraseData.italian
            }

            "ro" -> {
                translation = phraseData.romanian
            }

            "th" -> {
                translation = phraseData.thai
            }

            "pt" -> {
                translation = phraseData.portuguese
            }
        }

        return translation
    }
}
