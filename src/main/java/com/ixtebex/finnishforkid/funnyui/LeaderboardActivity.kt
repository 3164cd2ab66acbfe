/*
 * Shows one page of a score leaderboard fetched from a server, with an optional banner ad.
 * onCreate binds the views and buttons, then calls loadScores. loadScores disables the paging
 * buttons, shows the loading text and queues a ScoreRequest, which reads this activity's page
 * field when it builds its parameters. The reply goes to parseScores. It rebuilds entries with a
 * header row, labels each row with its absolute rank, installs a new ScoreAdapter and re-enables
 * the buttons whatever the outcome. The paging methods set page and scrollToMe before they reload,
 * because the request and the parse both read those fields.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.android.volley.Response
import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.id as ViewIds
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.AppUtils
import app.topics.dpToPixels
import app.topics.getAdaptiveBannerSize
import com.bumptech.glide.Glide
import com.ixtebex.finnishforkid.App
import com.bumptech.glide.request.RequestOptions
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONException

class LeaderboardActivity : BaseActivity(), View.OnClickListener {

    /**
     * Zero-based page index, where each page covers 100 ranks. It is internal rather than private
     * because ScoreRequest reads it when it sends the request.
     */
    internal var page = 0
    /**
     * The user's rank from the last reply that included one. It stays 0 until then, which keeps
     * the My Rank button hidden.
     */
    private var myRank = 0
    /**
     * Only jumpToMyRank sets this to true, and the other paging actions clear it. parseScores
     * checks it after installing the adapter to decide whether to scroll to the user's row.
     */
    private var scrollToMe = false

    /**
     * Rebuilt on each successful parse: index 0 is a header row, followed by one row per score in
     * the order the server sent them.
     */
    private lateinit var entries: ArrayList<ScoreEntry>
    private lateinit var listView: ListView
    private lateinit var scoreText: TextView
    private lateinit var statusText: TextView
    private lateinit var rankText: TextView
    private lateinit var loadingText: TextView
    private var adView: AdView? = null

    /**
     * The views must be bound before loadScores, because its callbacks write to them. The My Rank
     * button starts hidden until a reply supplies a rank.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(LayoutRes.activityLeaderboard)
        scoreText = findViewById(ViewIds.txtScore)
        statusText = findViewById(ViewIds.txtMessage)
        rankText = findViewById(ViewIds.txtMyRank)
        listView = findViewById(ViewIds.listScores)
        loadingText = findViewById(ViewIds.txtLoading)
        loadingText.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        loadingText.visibility = View.VISIBLE
        findViewById<Button>(ViewIds.btnMyRank).visibility = View.INVISIBLE
        setMessageVisible(isVisible = false)
        findViewById<View>(ViewIds.btnBack).setOnClickListener(this)
        findViewById<RelativeLayout>(ViewIds.layoutBack).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnNext).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnPrevious).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnFirst).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnMyRank).setOnClickListener(this)
        findViewById<Button>(ViewIds.btnDaily).setOnClickListener(this)
        statusText.text = ""
        updateScoreView()
        loadScores()
        // The ad loads only when the hide-ads preference reads 0.
        if (UserPrefs.getHideAds(this) == 0) {
            loadAd()
        }
    }

    /**
     * Renders one leaderboard row. The header row and ranks 1 to 10 get their own colors, and the
     * top ten show a medal image instead of the rank text.
     */
    private inner class ScoreAdapter(
        context: Context,
        resource: Int,
        private val entries: ArrayList<ScoreEntry>
    ) : ArrayAdapter<ScoreEntry>(context, resource, entries) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses convertView when one is given. Visibility, text colors and background are
            // reset on every call, so a recycled row does not keep a previous row's look.
            val row = convertView ?: (this@LeaderboardActivity.getSystemService("layout_inflater") as LayoutInflater).inflate(LayoutRes.leaderboardItem, null)
            val scoreEntry = entries[position]
            val rankView = row.findViewById<TextView>(ViewIds.txtRank)
            rankView.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardActivity)
            rankView.text = scoreEntry.label
            val nameView = row.findViewById<TextView>(ViewIds.txtName)
            nameView.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardActivity)
            nameView.text = scoreEntry.name
            val scoreView = row.findViewById<TextView>(ViewIds.txtScore)
            scoreView.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardActivity)
            scoreView.text = scoreEntry.score
            val medalView = row.findViewById<ImageView>(ViewIds.imgMedal)
            // The default is rank text shown and medal hidden; only the top-ten branch reverses
            // this.
            medalView.visibility = View.GONE
            rankView.visibility = View.VISIBLE
            val avatarView = row.findViewById<ImageView>(ViewIds.imgAvatar)
            // The asterisk marks the header row, which has no avatar. Any other value is mapped to
            // a bundled asset path and loaded at 80 by 80 pixels, with the placeholder drawable
            // used while loading and on error.
            if (scoreEntry.avatar == "*") {
                avatarView.setImageResource(0)
            } else {
                Glide.with(this@LeaderboardActivity).load(Uri.parse("file:///android_asset/images/avatars/" + AppUtils.avatarResourceName(scoreEntry.avatar) + ".png")).apply(RequestOptions().placeholder(DrawableIds.avatarPlaceholder).error(DrawableIds.avatarPlaceholder).override(80, 80)).into(avatarView)
            }
            rankView.setTextColor(Color.parseColor("#869AB7"))
            nameView.setTextColor(Color.parseColor("#869AB7"))
            scoreView.setTextColor(Color.parseColor("#869AB7"))
            // Matches on the label text, not the list position. "#" is the header built in
            // parseScores, and a label such as "11" matches no branch and keeps the default color.
            when (scoreEntry.label) {
                "#" -> {
                    rankView.setTextColor(Color.rgb(227, 131, 27))
                    nameView.setTextColor(Color.rgb(227, 131, 27))
                    scoreView.setTextColor(Color.rgb(227, 131, 27))
                }
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" -> {
                    when (scoreEntry.label) {
                        "1" -> {
                            rankView.setTextColor(Color.rgb(172, 65, 183))
                            nameView.setTextColor(Color.rgb(172, 65, 183))
                            scoreView.setTextColor(Color.rgb(172, 65, 183))
                            medalView.setImageResource(DrawableIds.medal1)
                        }
                        "2", "3", "4" -> {
                            rankView.setTextColor(Color.rgb(62, 168, 74))
                            nameView.setTextColor(Color.rgb(62, 168, 74))
                            scoreView.setTextColor(Color.rgb(62, 168, 74))
                            if (scoreEntry.label.equals("2", true)) {
                                medalView.setImageResource(DrawableIds.medal2)
                            } else if (scoreEntry.label.equals("3", true)) {
                                medalView.setImageResource(DrawableIds.medal3)
                            } else if (scoreEntry.label.equals("4", true)) {
                                medalView.setImageResource(DrawableIds.medal4)
                            }
                        }
                        else -> {
                            rankView.setTextColor(Color.parseColor("#5AA2F9"))
                            nameView.setTextColor(Color.parseColor("#5AA2F9"))
                            scoreView.setTextColor(Color.parseColor("#5AA2F9"))
                            if (scoreEntry.label.equals("5", true)) {
                                medalView.setImageResource(DrawableIds.medal5)
                            } else if (scoreEntry.label.equals("6", true)) {
                                medalView.setImageResource(DrawableIds.medal6)
                            } else if (scoreEntry.label.equals("7", true)) {
                                medalView.setImageResource(DrawableIds.medal7)
                            } else if (scoreEntry.label.equals("8", true)) {
                                medalView.setImageResource(DrawableIds.medal8)
                            } else if (scoreEntry.label.equals("9", true)) {
                                medalView.setImageResource(DrawableIds.medal9)
                            } else if (scoreEntry.label.equals("10", true)) {
                                medalView.setImageResource(DrawableIds.medal10)
                            }
                        }
                    }
                    // The top ten show a medal in place of the rank number
                    rankView.visibility = View.GONE
                    medalView.visibility = View.VISIBLE
                }
            }
            row.setBackgroundColor(Color.rgb(255, 255, 255))
            // Highlights the current user's row. The header carries userId -1, so it matches only
            // if the stored id is -1.
            if (scoreEntry.userId == UserPrefs.getUserId(this@LeaderboardActivity)) {
                row.setBackgroundColor(Color.rgb(177, 255, 106))
            }
            return row
        }
    }

    /**
     * The score is kept as text so the header row can hold the column titles. label is assigned
     * after construction, in parseScores, and must be set before the adapter reads it.
     */
    private inner class ScoreEntry(val userId: Int, val name: String, val score: String, val avatar: String) {
        lateinit var label: String
    }

    /**
     * Called with false while a request is in flight, and with true once it ends in success, a
     * parse error or a network error.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        findViewById<Button>(ViewIds.btnFirst).isEnabled = enabled
        findViewById<Button>(ViewIds.btnNext).isEnabled = enabled
        findViewById<Button>(ViewIds.btnPrevious).isEnabled = enabled
        findViewById<Button>(ViewIds.btnMyRank).isEnabled = enabled
    }

    /**
     * Expects a JSON array of two arrays. Element 0 holds the user's rank object and may be empty;
     * element 1 holds this page's score objects with userid, name, score and avatar.
     */
    private fun parseScores(response: String) {
        try {
            val json = JSONArray(response)
            val myRankArray = json.getJSONArray(0)
            val scoresArray = json.getJSONArray(1)
            // Clears the stored daily score once a reply parses this far. ScoreRequest sends that
            // value as addscore, so the next request sends 0 unless the value is raised again.
            UserPrefs.setDailyScore(this, 0)
            if (myRankArray.length() > 0) {
                // If the rank array is empty, myRank keeps its earlier value.
                this.myRank = myRankArray.getJSONObject(0).getInt("rank")
                rankText.text = "Me #" + myRankArray.getJSONObject(0).getInt("rank")
            }
            this.entries = ArrayList()
            val header = ScoreEntry(-1, "Name", "Score", "*")
            header.label = "#"
            this.entries.add(header)
            val length = scoresArray.length()
            for (i in 0 until length) {
                val item = scoresArray.getJSONObject(i)
                val entry = ScoreEntry(item.getInt("userid"), item.getString("name"), item.getInt("score").toString(), item.getString("avatar"))
                // Each page holds 100 ranks
                entry.label = (i + 1 + (this.page * 100)).toString()
                this.entries.add(entry)
            }
            if (this.entries.size <= 0 && this.page > 0) {
                this.page = 0
            }
            findViewById<Button>(ViewIds.btnMyRank).visibility = View.INVISIBLE
            if (this.myRank > 0) {
                findViewById<Button>(ViewIds.btnMyRank).visibility = View.VISIBLE
            }
            listView.adapter = ScoreAdapter(this, LayoutRes.leaderboardItem, this.entries)
            if (this.scrollToMe) {
                scrollToOwnRank()
            }
            statusText.text = ""
            // A user id of 0 means no name has been set. The prompt then replaces the rank text,
            // even if a rank was shown.
            if (UserPrefs.getUserId(this) == 0) {
                rankText.text = "Me#"
                setMessageVisible(isVisible = true)
                statusText.text = "You need to set your name to submit your score"
            }
        } catch (e: JSONException) {
            setMessageVisible(isVisible = true)
            statusText.text = "Error. Please check your internet connection."
            loadingText.visibility = View.GONE
        } finally {
            setButtonsEnabled(true)
            loadingText.visibility = View.GONE
        }
    }

    private fun loadScores() {
        try {
            loadingText.visibility = View.VISIBLE
            setMessageVisible(isVisible = false)
            setButtonsEnabled(false)
            // The response and error callbacks run when Volley delivers the result, after this
            // method has returned. The error path repeats the cleanup that parseScores does.
            val scoreRequest = ScoreRequest("https://scores.example/i4k/getscores_v5.php", this, Response.Listener<String> { response -> parseScores(response) }, Response.ErrorListener { error ->
                setMessageVisible(isVisible = true)
                statusText.text = "Error. Please check your internet connection."
                loadingText.visibility = View.GONE
                setButtonsEnabled(true) })
            // Queued in the app-wide request queue under the tag get_scores.
            App.getInstance()!!.addToRequestQueue(scoreRequest, "get_scores")
        } catch (e: Exception) {
            loadingText.visibility = View.GONE
            setButtonsEnabled(true)
        }
    }

    /**
     * Builds the banner in code and adds it to the container. The listener hides the banner if
     * loading fails and shows it once loaded. Catching NoClassDefFoundError keeps the screen
     * working if the ad classes cannot be loaded at run time.
     */
    private fun loadAd() {
        try {
            val adContainer = findViewById<LinearLayout>(ViewIds.adContainer)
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
            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The adaptive size is set before loadAd is called, since a banner needs a size before
            // it can request an ad.
            adView!!.setAdSize(getAdaptiveBannerSize(this))
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }
    }

    /**
     * No upper bound is checked here; whatever the server returns for a page past the end is what
     * gets shown.
     */
    private fun goNextPage() {
        try {
            this.scrollToMe = false
            this.page++
            loadScores()
        } catch (e: Exception) {
        }
    }

    private fun goPreviousPage() {
        try {
            this.scrollToMe = false
            // Page 0 is the lowest page, so pressing Previous there neither changes the page nor
            // reloads.
            if (this.page > 0) {
                this.page--
                loadScores()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Hides the message by collapsing its height to 0 rather than changing its visibility, and
     * shows it at 30 dp.
     */
    private fun setMessageVisible(isVisible: Boolean) {
        val layoutParams = statusText.layoutParams
        layoutParams.height = if (isVisible) dpToPixels(this, 30) else 0
        statusText.layoutParams = layoutParams
    }

    private fun resetPage() {
        try {
            this.scrollToMe = false
            this.page = 0
            loadScores()
        } catch (e: Exception) {
        }
    }

    private fun updateScoreView() {
        scoreText.text = UserPrefs.getScore(this).toString()
    }

    /**
     * Example: rank 250 gives (250 - 1) / 100 = 2, the page holding ranks 201 to 300. With myRank
     * 0, integer division of -1 by 100 gives 0, so page 0 loads.
     */
    private fun jumpToMyRank() {
        try {
            this.scrollToMe = true
            this.page = (this.myRank - 1) / 100
            if (this.page >= 0) {
                loadScores()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Finds the first row with the user's id and selects the row three above it, so some rows
     * above stay in view. A match at index 1, just below the header, clamps to 0. Nothing happens
     * if the user is not on the loaded page.
     */
    private fun scrollToOwnRank() {
        val userId = UserPrefs.getUserId(this)
        val size = this.entries.size
        for (i in 0 until size) {
            if (this.entries[i].userId == userId) {
                var position = i - 3
                if (position < 0) {
                    position = 0
                }
                listView.setSelection(position)
                return
            }
        }
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * btnDaily opens the daily leaderboard on top of this screen. The back controls close this
     * screen, and the rest change the page.
     */
    override fun onClick(view: View) {
        when (view.id) {
            ViewIds.btnBack, ViewIds.layoutBack -> finish()
            ViewIds.btnNext  -> goNextPage()
            ViewIds.btnPrevious  -> goPreviousPage()
            ViewIds.btnFirst  -> resetPage()
            ViewIds.btnMyRank  -> jumpToMyRank()
            ViewIds.btnDaily  -> startActivity(Intent(this, LeaderboardDailyActivity::class.java))
        }
    }

    /**
     * The ad view is destroyed, paused and resumed along with the activity. It stays null when ads
     * are hidden, so the safe calls do nothing then.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

}
