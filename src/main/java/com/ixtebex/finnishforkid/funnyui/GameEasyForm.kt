/*
 * Runs a listen-and-pick picture quiz. onCreate loads words for a topic or a course, builds one
 * three-choice OptionBuilder per word, and nextQuestion then steps through them with currentIndex.
 * For each question, bindChoiceImages tags the button holding the answer with "1", a countdown
 * drains the progress bar and skips ahead when it runs out, and the answer's audio plays after a
 * short delay. imgPic_Click reads the tag: a correct pick awards points, stops the timer and
 * advances after 1.5 seconds, while a wrong pick only highlights the button. After the last
 * question, topic play offers the next level, and course play shows pass or fail, where a pass
 * needs every question answered correctly.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.base.BaseActivity
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.finnishforkid.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import app.topics.AppUtils
import app.topics.CoinAnimator
import app.topics.LearningDatabase as DataBaseLoader
import app.topics.OptionBuilder
import app.topics.Topic
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.WordItem
import app.topics.VocabUtils
import app.topics.getAdaptiveBannerSize
import app.topics.getBounceInLeft
import app.topics.getCourse
import app.topics.getSlideOutLeft
import app.topics.loadVocabCourse
import app.topics.lookupTranslations
import app.topics.playMediaItem
import app.topics.prepareAndStartPlayer
import nl.dionsegijn.konfetti.KonfettiView
import java.util.Collections
import java.util.Locale

class GameEasyForm : BaseActivity(), View.OnClickListener {
	private var adView: AdView? = null
	/**
	 * Source of choice words for each question; in course mode it is topped up to at least three
	 * entries.
	 */
	private var wordPool: ArrayList<WordItem>? = null
	/**
	 * One question is built per entry, in this list's order after shuffling and any reordering.
	 */
	private var wordList: ArrayList<WordItem>? = null
	/**
	 * Built in the same order as wordList; currentIndex points into it.
	 */
	private var questions: ArrayList<OptionBuilder>? = null
	private var btnListen: ImageButton? = null
	private var btnPic1: ImageButton? = null
	private var btnPic2: ImageButton? = null
	private var btnPic3: ImageButton? = null
	private var currentWord: WordItem? = null
	/**
	 * Starts at -1 so that the first nextQuestion call moves it to 0.
	 */
	private var currentIndex = 0
	private var correctCount = 0
	/**
	 * Set on a correct pick so that further taps are ignored until nextQuestion clears it.
	 */
	private var answered = false
	private lateinit var topic: String
	private var scoreView: TextView? = null
	/**
	 * Checked by RoundTimer.onFinish; while it is true, an expiry does not advance.
	 */
	private var roundOver = false
	private var timeLimitMs = 60_000
	private val tickMillis = 100
	private var roundTimer: RoundTimer? = null
	private var progressBar: ProgressBar? = null
	/**
	 * Not private because HideInfoRunnable hides it after the slide-out animation.
	 */
	lateinit var infoLayout: RelativeLayout
	private lateinit var infoText: TextView
	private var fromCourse = false
	private var courseId = 0
	private lateinit var courseResultLayout: RelativeLayout
	private lateinit var btnCourseNext: Button
	private var allCorrect = false
	/**
	 * True when the course pool had fewer than three words and was topped up; questions are then
	 * built with fillOptionsQuick.
	 */
	private var poolPadded = false
	private lateinit var player: MediaPlayer
	private var language = "en"
	private var guideText = ""
	private var checkText = ""
	/**
	 * Selects URL-based image loading in bindChoiceImages; it is set from isFeaturedTopic in topic
	 * play only.
	 */
	private var remoteVocab = false
	/**
	 * Displayed coin total, seeded from UserPrefs and raised by one for each arriving coin.
	 */
	private var score = 0

	/**
	 * Shows the course result panel. The passed flag picks the icon, button background and label,
	 * heading text and colour, and sound; the sound then plays and the icon bounces in. The button
	 * is handled in onClick, where a pass calls finishCourse and a fail rebuilds the quiz.
	 */
	private fun showCourseResult(passed: Boolean) {
		courseResultLayout.visibility = View.VISIBLE
		if (passed) {
			VocabUtils.loadResizedImage(this, findViewById<View>(R.id.imgCourseStatus) as ImageView, R.drawable.icon_passed, 200, 200)
			btnCourseNext.setBackgroundResource(R.drawable.btn_co)
			btnCourseNext.text = VocabUtils.getContinueLabel(language)
			(findViewById<View>(R.id.tvCourseResult) as TextView).text = "WELL-DONE"
			(findViewById<View>(R.id.tvCourseResultMessage) as TextView).text = ""
			(findViewById<View>(R.id.tvCourseResult) as TextView).setTextColor(Color.rgb(46, 198, 70))
			player = MediaPlayer.create(this, R.raw.course_passed)
		} else {
			VocabUtils.loadResizedImage(this, findViewById<View>(R.id.imgCourseStatus) as ImageView, R.drawable.icon_fail, 200, 200)
			btnCourseNext.setBackgroundResource(R.drawable.btn_cr)
			btnCourseNext.text = VocabUtils.tryAgainLabel(language)
			(findViewById<View>(R.id.tvCourseResult) as TextView).text = "FAIL"
			(findViewById<View>(R.id.tvCourseResultMessage) as TextView).text = "You have to pass all words"
			(findViewById<View>(R.id.tvCourseResult) as TextView).setTextColor(Color.rgb(215, 20, 27))
			player = MediaPlayer.create(this, R.raw.lost)
		}
		prepareAndStartPlayer(player)
		YoYo.with(Techniques.BounceIn)
			.pivot(Float.MAX_VALUE, Float.MAX_VALUE) // pivot at center
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(700)
			.repeat(0)
			.playOn(findViewById<View>(R.id.imgCourseStatus))
	}

	/**
	 * Loads the three option images for questions[currentIndex], either from bundled resources or,
	 * for remote vocab, from a URL prefix built from the topic. It then clears the highlights and
	 * sets every tag to "0". The when stops at the first option whose word matches the answer
	 * ignoring case, so only that button gets "1"; if none matches, no button can score. Example:
	 * options cat, Dog, cow with answer dog tag only btnPic2.
	 */
	private fun bindChoiceImages() {
		if (!remoteVocab) {
			VocabUtils.loadImageButton(this, btnPic1, questions!![currentIndex].getOptions()!![0].getImageName(), 180, 180)
			VocabUtils.loadImageButton(this, btnPic2, questions!![currentIndex].getOptions()!![1].getImageName(), 180, 180)
			VocabUtils.loadImageButton(this, btnPic3, questions!![currentIndex].getOptions()!![2].getImageName(), 180, 180)
		} else {
			val remoteUrlPrefix = "https://cdn.example/e4k_premium/vocab/${topic}"
			topics.AppUtils.loadImageIntoButton(this, btnPic1, questions!![currentIndex].getOptions()!![0].getImageName(), 180, 180, remoteUrlPrefix)
			topics.AppUtils.loadImageIntoButton(this, btnPic2, questions!![currentIndex].getOptions()!![1].getImageName(), 180, 180, remoteUrlPrefix)
			topics.AppUtils.loadImageIntoButton(this, btnPic3, questions!![currentIndex].getOptions()!![2].getImageName(), 180, 180, remoteUrlPrefix)
		}
		// Clears the green or pink highlight left by the previous question.
		btnPic1?.setBackgroundColor(Color.TRANSPARENT)
		btnPic2?.setBackgroundColor(Color.TRANSPARENT)
		btnPic3?.setBackgroundColor(Color.TRANSPARENT)
		btnPic1!!.tag = "0"
		btnPic2!!.tag = "0"
		btnPic3!!.tag = "0"
		val locale = Locale.ROOT
		// mark the button that shows the answer word
		when {
			questions!![currentIndex].getOptions()!![0].getWord().lowercase(locale).equals(questions!![currentIndex].getAnswer()!!.getWord().lowercase(locale), ignoreCase = true) -> {
				btnPic1!!.tag = "1"
			}
			questions!![currentIndex].getOptions()!![1].getWord().lowercase(locale).equals(questions!![currentIndex].getAnswer()!!.getWord().lowercase(locale), ignoreCase = true) -> {
				btnPic2!!.tag = "1"
			}
			questions!![currentIndex].getOptions()!![2].getWord().lowercase(locale).equals(questions!![currentIndex].getAnswer()!!.getWord().lowercase(locale), ignoreCase = true) -> {
				btnPic3!!.tag = "1"
			}
		}
	}

	/**
	 * With animate false, slides the banner out and, once that ends, posts HideInfoRunnable to
	 * make it invisible; type and text are ignored in that case. With animate true, sets the text,
	 * shows the banner and bounces it in over a background chosen by type: 0 green for a correct
	 * answer, 1 pink, 2 yellow for the guide. Any other type shows the text on the current
	 * background with no animation.
	 */
	private fun showInfoBanner(type: Int, animate: Boolean, text: String) {
		if (!animate) {
			val hideInfoBoxTransAnimation = YoYo.with(getSlideOutLeft())
				.pivot(Float.MAX_VALUE, Float.MAX_VALUE) // pivot at center
				.interpolate(AccelerateDecelerateInterpolator())
				.delay(0)
				.duration(400)
				.repeat(0)
				.withListener(object : Animator.AnimatorListener {
					override fun onAnimationCancel(animation: Animator) = Unit
					// Hiding only after the slide-out ends lets the animation play in full before
					// the banner disappears.
					override fun onAnimationEnd(animation: Animator) {
						Handler().post(HideInfoRunnable(this@GameEasyForm))
					}
					override fun onAnimationRepeat(animation: Animator) = Unit
					override fun onAnimationStart(animation: Animator) = Unit
				})
			hideInfoBoxTransAnimation.playOn(infoLayout)
		} else {
			infoText.text = text
			infoLayout.visibility = View.VISIBLE
			when {
				type == 0 -> {
					infoLayout.setBackgroundResource(R.drawable.inf_greenblock)
					YoYo.with(getBounceInLeft())
						.pivot(Float.MAX_VALUE, Float.MAX_VALUE) // pivot at center
						.interpolate(AccelerateDecelerateInterpolator())
						.delay(0)
						.duration(700)
						.repeat(0)
						.playOn(infoLayout)
				}
				type == 1 -> {
					infoLayout.setBackgroundResource(R.drawable.inf_pinkblock)
					YoYo.with(getBounceInLeft())
						.pivot(Float.MAX_VALUE, Float.MAX_VALUE) // pivot at center
						.interpolate(AccelerateDecelerateInterpolator())
						.delay(0)
						.duration(700)
						.repeat(0)
						.playOn(infoLayout)
				}
				type == 2 -> {
					infoLayout.setBackgroundResource(R.drawable.inf_yellowblock)
					YoYo.with(getBounceInLeft())
						.pivot(Float.MAX_VALUE, Float.MAX_VALUE) // pivot at center
						.interpolate(AccelerateDecelerateInterpolator())
						.delay(0)
						.duration(700)
						.repeat(0)
						.playOn(infoLayout)
				}
			}
		}
	}

	/**
	 * Expiry moves on without scoring; the question stays not ready, so a course round counts it
	 * as failed.
	 */
	private fun handleTimeout() {
		nextQuestion()
	}

	private fun resetHint() {
		// no-op
	}

	/**
	 * Flies coins from imgStar toward the score text; each arrival adds 1 to score and redraws it.
	 * This displayed count is separate from the 3 points imgPic_Click stores through UserPrefs.
	 */
	private fun animateScoreBump() {
		val coinImageView = findViewById<View>(R.id.imgStar) as ImageView
		val coinTarget = findViewById<View>(R.id.txtScore)
		CoinAnimator(coinImageView, coinTarget, 3, 100f).setDuration(1000L).setListener(object : CoinAnimator.CoinAnimatorListener {
			override fun onStarted() {}
			override fun onCoinArrived(coinValue: Int) {
				score++
				scoreView?.text = Integer.toString(score)
			}

			override fun onFinished() {}
			override fun onCancelled() {}
			override fun onRepeat() {}
		}).startFlight()
	}

	/**
	 * Countdown for one question. The bar's max and starting value are the total milliseconds, and
	 * each tick sets progress to the milliseconds left. With 120000 ms and 100 ms ticks, the bar
	 * drains over about 1200 updates.
	 */
	private inner class RoundTimer(totalMs: Long, intervalMs: Long) : CountDownTimer(totalMs, intervalMs) {
		init {
			progressBar!!.max = totalMs.toInt()
			progressBar!!.progress = totalMs.toInt()
		}

		/**
		 * On expiry the bar empties and, unless the activity is finishing or roundOver is set, the
		 * next question is shown.
		 */
		override fun onFinish() {
			try {
				if (!isFinishing) {
					progressBar!!.progress = 0
					if (!roundOver) {
						handleTimeout()
					}
				}
			} catch (e: Exception) {
			}
		}

		override fun onTick(millisUntilFinished: Long) {
			progressBar!!.progress = millisUntilFinished.toInt()
		}
	}

	/**
	 * Offered after the last question in topic play. The confirm button opens GameMediumForm with
	 * the same topic and closes this screen; the other button only closes it.
	 */
	private fun showFinishedDialog() {
		val finishedDialog = AppUtils.showInfoDialog(this, "English 4 kids",
			"You've finished this test.\nWould you like to test the next level?", 160)
		val readMoreButton: TextView = finishedDialog.findViewById<View>(R.id.dialogYes) as TextView
		readMoreButton.setOnClickListener { v ->
			val intent = Intent(this@GameEasyForm, GameMediumForm::class.java)
			intent.putExtra("Topic", topic)
			startActivity(intent)
			finishedDialog.dismiss()
			finish()
		}
		val okButton: TextView = finishedDialog.findViewById<View>(R.id.dialogTitleTwo) as TextView
		okButton.setOnClickListener { v ->
			finishedDialog.dismiss()
			finish()
		}
	}

	/**
	 * Fetches the guide and check labels for the user's language, using the English defaults given
	 * here as fallbacks; results come back in key order.
	 */
	private fun loadLocalization() {
		val loc = lookupTranslations(
			this,
			"localization/game_easy_form.txt",
			language,
			arrayListOf("guide", "check"),
			arrayListOf("Listen & Pick the right image", "Check")
		)
		guideText = loc[0] as String
		checkText = loc[1] as String
	}

	private fun exitScreen() {
		finish()
	}

	/**
	 * Runs on a worker thread. The 1.5 second pause keeps the correct-answer feedback on screen
	 * without blocking the UI, and the advance is then posted to the UI thread.
	 */
	private fun waitAndAdvance() {
		try { Thread.sleep(1500) } catch (e: InterruptedException) { e.printStackTrace() }
		runOnUiThread { advanceOnUi() }
	}

	/**
	 * Skips the advance if the screen closed during the pause, so no views are touched after
	 * finish.
	 */
	private fun advanceOnUi() {
		if (isFinishing || isDestroyed) return
		nextQuestion()
	}

	/**
	 * Adds an adaptive banner to its container, showing it on load and hiding it on failure.
	 * NoClassDefFoundError is an Error, not an Exception, so it needs its own catch for the case
	 * where the ads classes are missing at runtime.
	 */
	private fun setupAds() {
		try {
			val adViewLayout = findViewById<View>(R.id.adContainerPhoto) as LinearLayout
			adView = AdView(this)
			adView!!.adUnitId = "ca-app-pub-0000000000000000/0000000000"
			adView!!.adListener = object : AdListener() {
				override fun onAdLoaded() {
					adView!!.visibility = View.VISIBLE
				}

				override fun onAdFailedToLoad(loadAdError: LoadAdError) {
					adView!!.visibility = View.GONE
				}
			}
			adView!!.visibility = View.VISIBLE
			adViewLayout.addView(adView)
			val adRequest = AdRequest.Builder().build()
			adView!!.setAdSize(getAdaptiveBannerSize(this))
			adView!!.loadAd(adRequest)
		} catch (e: NoClassDefFoundError) {
			if (adView != null) adView!!.visibility = View.GONE
		} catch (e: Exception) {
			if (adView != null) adView!!.visibility = View.GONE
		}
	}


	/**
	 * Finds the course result panel, hides it, applies the bold font and sends the result button's
	 * clicks to onClick.
	 */
	private fun setupCourseViews() {
		courseResultLayout = findViewById<View>(R.id.layoutCourseResult) as RelativeLayout
		courseResultLayout.visibility = View.INVISIBLE
		(findViewById<View>(R.id.tvCourseResult) as TextView).typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
		(findViewById<View>(R.id.tvCourseResultMessage) as TextView).typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
		btnCourseNext = findViewById<View>(R.id.btn_cn) as Button
		btnCourseNext.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
		btnCourseNext.setOnClickListener(this)
	}

	private fun finishCourse() {
	}

	/**
	 * Retry path after a failed course. It cancels the running timer, resets the counters,
	 * reshuffles, and rebuilds every question as onCreate does, without the stored-word
	 * reordering, then starts again from the first question.
	 */
	private fun resetQuiz() {
		currentIndex = -1
		correctCount = 0
		answered = false
		allCorrect = false
		roundTimer!!.cancel()
		Collections.shuffle(wordList!!)
		questions!!.clear()
		for (idx in 0 until wordList!!.size) {
			Collections.shuffle(wordPool!!)
			currentWord = wordList!![idx]
			val qo = OptionBuilder()
			if (fromCourse && poolPadded) {
				qo.fillOptionsQuick(3, wordPool, currentWord)
			} else {
				qo.fillOptions(3, wordPool, currentWord)
			}
			questions!!.add(qo)
		}
		nextQuestion()
	}

	/**
	 * Advances to the next question or ends the round; currentIndex is raised before
	 * bindChoiceImages reads it. Example: with 5 questions, index 3 moves to 4, and at index 4
	 * (size - 1) the round ends.
	 */
	private fun nextQuestion() {
		courseResultLayout.visibility = View.INVISIBLE
		if (currentIndex < questions!!.size - 1) {
			answered = false
			// Slides out any previous banner; the guide banner follows 500 ms later so the two
			// animations do not overlap.
			showInfoBanner(-1, false, "")
			Handler().postDelayed({ showInfoBanner(2, true, guideText) }, 500L)
			currentIndex++
			bindChoiceImages()
			roundTimer!!.start()
			// Audio starts 600 ms later on a worker thread, after the new images are bound.
			Thread { delayAudioPlay(this@GameEasyForm) }.start()
		} else {
			if (!fromCourse) {
				showFinishedDialog()
			} else {
				// A course passes only if every question was marked ready, which happens only on a
				// correct pick in course mode, so a timed-out question fails it.
				allCorrect = true
				for (qo in questions!!) {
					if (!qo.isReady()) {
						allCorrect = false
					}
				}
				showCourseResult(allCorrect)
			}
		}
	}

	private fun delayAudioPlay(ctx: GameEasyForm) {
		try { Thread.sleep(600) } catch (e: InterruptedException) { e.printStackTrace() }
		ctx.runOnUiThread { ctx.playQuestionAudio() }
	}

	/**
	 * Creates a new player each time and plays the current answer's audio item.
	 */
	private fun playQuestionAudio() {
		player = MediaPlayer()
		playMediaItem(this, questions!![currentIndex].getAnswer()!!, null, player)
	}

	/**
	 * Replays the current answer's audio on demand.
	 */
	fun imgListen_Click(v: View) {
		try {
			player = MediaPlayer()
			playMediaItem(this@GameEasyForm, questions!![currentIndex].getAnswer()!!, null, player)
		} catch (e: Exception) {}
	}

	fun imgPic1_Click(v: View) {
		imgPic_Click(v)
	}

	fun imgPic2_Click(v: View) {
		imgPic_Click(v)
	}

	fun imgPic3_Click(v: View) {
		imgPic_Click(v)
	}

	/**
	 * Shared handler for the three picture buttons. Once a correct pick has been made, further
	 * taps are ignored. A wrong tap turns the button pink and plays a sound but leaves the
	 * question open for another try.
	 */
	fun imgPic_Click(v: View) {
		try {
			val correct = (v.tag.toString().equals("1", ignoreCase = true))
			if (answered) return
			if (correct) {
				// Locks the question first so that a second quick tap cannot score twice.
				answered = true
				v.setBackgroundColor(Color.rgb(181, 255, 190))
				infoText.text = ""
				animateScoreBump()
				player = MediaPlayer.create(this@GameEasyForm, R.raw.correct)
				prepareAndStartPlayer(player)
				val viewImageCoinBag = findViewById<View>(R.id.viewImageCoinBag) as KonfettiView
				topics.AppUtils.launchConfettiLong(this@GameEasyForm, viewImageCoinBag, v)
				++correctCount
				// Coins go both to UserPrefs and to the points not yet a gift, which then turn into gifts.
				UserPrefs.addPoints(this@GameEasyForm, 3)
				AppUtils.setRemainder(AppUtils.getPageIndex() + 3)
				topics.AppUtils.addAccumulatedBonus(this@GameEasyForm)
				showInfoBanner(0, true, questions!![currentIndex].getAnswer()!!.getSubject())
				// Topic play stores the word under the topic with "5", the same key onCreate reads
				// to reorder words; course play marks the question ready for the pass check.
				if (!fromCourse) {
					val dataBaseLoader: DataBaseLoader? = getCourse()
					if (dataBaseLoader != null) {
						dataBaseLoader.insertWordIfAbsent(questions!![currentIndex].getAnswer()!!, topic.lowercase(Locale.ROOT), "5")
					}
				} else {
					questions!![currentIndex].setReady(true)
				}
				// Stops the countdown so its onFinish cannot advance a second time while the
				// delayed advance is pending.
				roundTimer!!.cancel()
				resetHint()
				Thread { waitAndAdvance() }.start()
			} else {
				v.setBackgroundColor(Color.rgb(255, 198, 192))
				player = MediaPlayer.create(this@GameEasyForm, R.raw.wrong)
				prepareAndStartPlayer(player)
			}
		} catch (e: Exception) {}
	}

	override fun onBackPressed() {
		exitScreen()
	}

	/**
	 * Back and home leave the screen; the course result button continues after a pass or rebuilds
	 * the quiz after a fail.
	 */
	override fun onClick(v: View) {
		val id = v.id
		if (id != R.id.btnBack && id != R.id.btnHome) {
			if (id == R.id.btn_cn) {
				if (allCorrect) finishCourse() else resetQuiz()
			}
		} else {
			exitScreen()
		}
	}

	/**
	 * Requires intent extras: either called_from_course with course_id and course_title, or a
	 * Topic name. It sets up the views, loads the words, builds the questions, creates the timer
	 * and shows the first question, then starts the looping decorative animations and, unless ads
	 * are hidden, the banner.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_game_easy)
		topic = ""
		if (getIntent().getExtras()!!.containsKey("called_from_course")) {
			fromCourse = getIntent().getExtras()!!.getBoolean("called_from_course")
		}
		if (fromCourse) {
			courseId = getIntent().getExtras()!!.getInt("course_id")
		} else {
			topic = getIntent().getExtras()!!.getString("Topic")!!
			remoteVocab = VocabUtils.isFeaturedTopic(topic)
		}
		// Overrides the 60 second default before the timer is created, so each question gets 120
		// seconds.
		timeLimitMs = 120_000
		topics.AppUtils.prepareActivity(this)
		language = UserPrefs.getLanguage(this)
		loadLocalization()
		scoreView = findViewById<View>(R.id.txtCoins) as TextView
		scoreView!!.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
		btnListen = findViewById<View>(R.id.btnListen) as ImageButton
		btnPic1 = findViewById<View>(R.id.btnPic1) as ImageButton
		btnPic2 = findViewById<View>(R.id.btnPic2) as ImageButton
		btnPic3 = findViewById<View>(R.id.btnPic3) as ImageButton
		progressBar = findViewById<View>(R.id.roundProgress) as ProgressBar
		infoLayout = findViewById<View>(R.id.inf_drpblock) as RelativeLayout
		infoText = findViewById<View>(R.id.tvGuide) as TextView
		infoText.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
			infoText,
			12,
			40,
			1,
			2)
		score = UserPrefs.getScore(this)
		scoreView?.text = score.toString()
		findViewById<View>(R.id.btnBack).setOnClickListener(this)
		(findViewById<View>(R.id.btnHome) as RelativeLayout).setOnClickListener(this)
		(findViewById<View>(R.id.tvTitle) as TextView).typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
		val labelText: String?
		if (!fromCourse) {
			// A topic of "-" shows the title Easy; any other local topic must be a Topic enum
			// name, since valueOf throws for anything else.
			labelText = if (!topic.equals("-", ignoreCase = true)) {
				if (!remoteVocab) VocabUtils.localizedTopic(Topic.valueOf(topic), language) else topics.AppUtils.getTopicTitle(topic)
			} else "Easy"
		} else {
			labelText = getIntent().getExtras()!!.getString("course_title")
		}
		(findViewById<View>(R.id.tvTitle) as TextView).text = labelText
		btnListen!!.setOnClickListener { v -> imgListen_Click(v) }
		btnPic1!!.setOnClickListener { v -> imgPic1_Click(v) }
		btnPic2!!.setOnClickListener { v -> imgPic2_Click(v) }
		btnPic3!!.setOnClickListener { v -> imgPic3_Click(v) }
		setupCourseViews()
		currentIndex = -1
		correctCount = 0
		answered = false
		allCorrect = false
		if (!fromCourse) {
			wordPool = AppUtils.loadTopicWords(this, topic)
			wordList = AppUtils.loadTopicWords(this, topic)
		} else {
			wordPool = loadVocabCourse(this, courseId)
			wordList = loadVocabCourse(this, courseId)
			wordPool = loadVocabCourse(this, courseId)
			wordList = loadVocabCourse(this, courseId)
			poolPadded = false
			// a course may have fewer than three words; pad the pool so every question has three choices
			if (wordPool!!.size < 3) {
				poolPadded = true
				// Example: a course with one word starts at i = 1, adds that word twice (j wraps
				// to 0 each time) and stops at 3 entries.
				var i = wordPool!!.size
				var j = 0
				while (i < 3) {
					wordPool!!.add(wordList!![j++])
					if (j >= wordList!!.size) j = 0
					i++
				}
			}
		}
		questions = ArrayList()
		// In course play this shuffle alone sets the question order; in topic play the order may
		// be changed again below.
		Collections.shuffle(wordList!!)
		if (!fromCourse) {
			try {
				// Reorders the list against words already stored for this topic under "5"; if the
				// database or the lookup fails, the shuffled order stays.
				val quizQuestions = getCourse()!!.loadWords(topic.trim().lowercase(Locale.ROOT), "5")
				wordList = AppUtils.sortPassedLast(quizQuestions, wordList!!)
			} catch (e: Exception) {}
		}
		// One question per word, with the pool reshuffled before each question is built.
		for (idx in 0 until wordList!!.size) {
			Collections.shuffle(wordPool!!)
			currentWord = wordList!![idx]
			val qo = OptionBuilder()
			if (fromCourse && poolPadded) {
				qo.fillOptionsQuick(3, wordPool, currentWord)
			} else {
				qo.fillOptions(3, wordPool, currentWord)
			}
			questions!!.add(qo)
		}
		// Created after the questions and before nextQuestion, which starts it; the same timer is
		// restarted for every question.
		roundTimer = RoundTimer(timeLimitMs.toLong(), tickMillis.toLong())
		resetHint()
		nextQuestion()
		VocabUtils.loadResizedImage(this, findViewById<View>(R.id.imgBuddy) as ImageView, R.drawable.hint, 160, 160)
		VocabUtils.loadResizedImage(this, findViewById<View>(R.id.imgGuide) as ImageView, R.drawable.vines_guide, 160, 160)
		YoYo.with(Techniques.Shake)
			.pivot(Float.MAX_VALUE, Float.MAX_VALUE) // pivot at center
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(3000)
			.duration(3000)
			.repeat(YoYo.INFINITE)
			.playOn(findViewById<View>(R.id.imgBuddy))
		YoYo.with(Techniques.Wobble)
			.pivot(Float.MAX_VALUE, Float.MAX_VALUE) // pivot at center
			.interpolate(AccelerateDecelerateInterpolator())
			.delay(0)
			.duration(15000)
			.repeat(YoYo.INFINITE)
			.playOn(findViewById<View>(R.id.imgGuide))
		if (UserPrefs.getHideAds(this) == 0) setupAds()
	}

	/**
	 * Cancelling the timer keeps a pending onFinish from advancing on a destroyed screen.
	 */
	override fun onDestroy() {
		super.onDestroy()
		try {
			if (adView != null) adView!!.destroy()
			roundTimer?.cancel()
		} catch (e: Exception) {}
	}

	/**
	 * Pauses and resumes the banner along with the activity.
	 */
	override fun onPause() {
		if (adView != null) adView!!.pause()
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
		if (adView != null) adView!!.resume()
	}
}
