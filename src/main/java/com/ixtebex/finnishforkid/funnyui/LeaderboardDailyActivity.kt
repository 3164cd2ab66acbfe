/*
 * Shows a paged daily leaderboard fetched from a remote score service. Each page load posts the
 * user's id, name, avatar, pending daily score and current page through a Volley request added to
 * the App request queue, and the navigation buttons stay disabled until one of the two callbacks
 * runs. The success callback parses a two-part JSON array, records the user's own rank and builds
 * a row list topped by a header row. It then hands that list to an adapter that colors and
 * decorates each row by rank. The fields page, myRank and jumpToMyRank carry state between button
 * clicks, the request body and the parser.
 */
package com.ixtebex.finnishforkid.funnyui

import com.google.android.gms.ads.AdView as WordItem
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.BaseActivity
import app.topics.AppUtils
import app.topics.dpToPixels
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixtebex.finnishforkid.App
import com.ixtebex.finnishforkid.R
import com.android.volley.Response.ErrorListener as ErrorCallback
import com.android.volley.Response.Listener as SuccessCallback
import com.android.volley.VolleyError as RequestError
import com.android.volley.toolbox.StringRequest as RemoteRequest
import org.json.JSONArray
import org.json.JSONException

class LeaderboardDailyActivity : BaseActivity(), View.OnClickListener {
    /**
     * Zero-based page index; each page holds up to 100 ranks, and the request reads this value to
     * choose what the server returns.
     */
    private var page: Int = 0
    /**
     * The user's own rank as last reported by the server; it stays 0 until a response carries an
     * own entry, and the my-page button is shown only while it is positive.
     */
    private var myRank: Int = 0
    /**
     * Set only by the my-page button and cleared by every other navigation, so the parser scrolls
     * to the user's row only after that jump.
     */
    private var jumpToMyRank: Boolean = false
    /**
     * Rebuilt on every successful parse; index 0 is always the header row.
     */
    private lateinit var entries: ArrayList<ScoreRow>
    private var wordItem: WordItem? = null
    private lateinit var statusText: TextView
    private lateinit var myRankText: TextView
    private lateinit var scoreLabel: TextView
    private lateinit var listView: ListView
    private lateinit var loadingView: TextView

    /**
     * score is kept as display text, and rank is assigned by the parser after construction; the
     * header row uses userId -1, avatar * and rank #.
     */
    private inner class ScoreRow(val userId: Int, val name: String, val score: String, val avatar: String) {
        lateinit var rank: String
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backContainer, R.id.back -> finish()
            R.id.btn_next -> nextPage()
            R.id.btn_prev -> previousPage()
            R.id.btn_first -> resetToFirstPage()
            R.id.btn_my_page -> jumpToMyPage()
        }
    }

    /**
     * The status line starts collapsed and the my-page button hidden until a response shows that
     * the user has a rank; the first page load starts at once with page 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.funactivity_daily_leadboard)
        scoreLabel = this.findViewById<TextView>(R.id.score)
        statusText = this.findViewById<TextView>(R.id.statusText)
        myRankText = this.findViewById<TextView>(R.id.tv_my_rank)
        listView = this.findViewById<ListView>(R.id.listview)
        loadingView = this.findViewById<TextView>(R.id.loadingView)
        loadingView.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        loadingView.visibility = View.VISIBLE
        (this.findViewById<Button>(R.id.btn_my_page)).visibility = View.INVISIBLE
        setStatusVisible(false)

        this.findViewById<View>(R.id.back).setOnClickListener(this)
        (this.findViewById<RelativeLayout>(R.id.backContainer)).setOnClickListener(this)
        this.findViewById<Button>(R.id.btn_next).setOnClickListener(this)
        this.findViewById<Button>(R.id.btn_prev).setOnClickListener(this)
        this.findViewById<Button>(R.id.btn_first).setOnClickListener(this)
        this.findViewById<Button>(R.id.btn_my_page).setOnClickListener(this)

        this@LeaderboardDailyActivity.statusText.setText("")

        showScore()
        loadScores()
    }

    override fun onDestroy() {
        super.onDestroy()
        val wordItem = this.wordItem
        if (wordItem != null) {
            wordItem.destroy()
        }
    }

    /**
     * Forwards lifecycle events to wordItem only when it has been set.
     */
    override fun onPause() {
        super.onPause()
        val wordItem = this.wordItem
        if (wordItem != null) {
            wordItem.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        val wordItem = this.wordItem
        if (wordItem != null) {
            wordItem.resume()
        }
    }

    private inner class ScoreAdapter(context: Context, resource: Int, private val items: ArrayList<ScoreRow>) : ArrayAdapter<ScoreRow>(context, resource, items) {

        /**
         * Rows are recycled through convertView, so every property that differs between entries is
         * set again on each call.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            if (row == null) {
                row = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.funactivity_leaderboard_cell, null)
            }
            val scoreRow = items[position]
            val rankTv = row!!.findViewById<TextView>(R.id.rank)
            rankTv.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardDailyActivity)
            rankTv.text = scoreRow.rank
            val nameTv = row.findViewById<TextView>(R.id.name)
            nameTv.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardDailyActivity)
            nameTv.text = scoreRow.name
            val scoreTv = row.findViewById<TextView>(R.id.score)
            scoreTv.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this@LeaderboardDailyActivity)
            scoreTv.text = scoreRow.score
            val medal = row.findViewById<ImageView>(R.id.medal)
            // Medal, rank visibility, colors and background are reset before the rank branches
            // because a reused row may still carry the look of another entry.
            medal.visibility = View.GONE
            rankTv.visibility = View.VISIBLE
            val avatar = row.findViewById<ImageView>(R.id.avatar)
            // * marks the header row, which gets no picture.
            if (scoreRow.avatar == "*") {
                avatar.setImageResource(0)
            } else {
                val glideReequest = Glide.with(this@LeaderboardDailyActivity)
                // Loads the avatar from the app's assets, showing the profile drawable while
                // loading or when the file cannot be loaded, scaled to 80 by 80.
                glideReequest.load(Uri.parse("file:///android_asset/images/avatars/" + AppUtils.avatarResourceName(scoreRow.avatar) + ".png")).apply(RequestOptions().placeholder(R.drawable.profile).error(R.drawable.profile).override(80, 80)).into(avatar)
            }
            rankTv.setTextColor(Color.parseColor("#869AB7"))
            nameTv.setTextColor(Color.parseColor("#869AB7"))
            scoreTv.setTextColor(Color.parseColor("#869AB7"))
            // Ranks come from page * 100 + index + 1, so only page 0 can hold ranks 1 to 10 and
            // their medals; page 1 starts at rank 101, which matches no branch and keeps the grey
            // text.
            when (scoreRow.rank) {
                "1" -> {
                    rankTv.setTextColor(Color.rgb(172, 65, 183))
                    nameTv.setTextColor(Color.rgb(172, 65, 183))
                    scoreTv.setTextColor(Color.rgb(172, 65, 183))
                    medal.setImageResource(R.drawable.medal_1)
                    rankTv.visibility = View.GONE
                    medal.visibility = View.VISIBLE
                }
                "2", "3", "4" -> {
                    rankTv.setTextColor(Color.rgb(62, 168, 74))
                    nameTv.setTextColor(Color.rgb(62, 168, 74))
                    scoreTv.setTextColor(Color.rgb(62, 168, 74))
                    if (scoreRow.rank.equals("2", ignoreCase = true)) {
                        medal.setImageResource(R.drawable.medal_2)
                    } else if (scoreRow.rank.equals("3", ignoreCase = true)) {
                        medal.setImageResource(R.drawable.medal_3)
                    } else if (scoreRow.rank.equals("4", ignoreCase = true)) {
                        medal.setImageResource(R.drawable.medal_4)
                    }
                    rankTv.visibility = View.GONE
                    medal.visibility = View.VISIBLE
                }
                "5", "6", "7", "8", "9", "10" -> {
                    rankTv.setTextColor(Color.parseColor("#5AA2F9"))
                    nameTv.setTextColor(Color.parseColor("#5AA2F9"))
                    scoreTv.setTextColor(Color.parseColor("#5AA2F9"))
                    if (scoreRow.rank.equals("5", ignoreCase = true)) {
                        medal.setImageResource(R.drawable.medal_5)
                    } else if (scoreRow.rank.equals("6", ignoreCase = true)) {
                        medal.setImageResource(R.drawable.medal_6)
                    } else if (scoreRow.rank.equals("7", ignoreCase = true)) {
                        medal.setImageResource(R.drawable.medal_7)
                    } else if (scoreRow.rank.equals("8", ignoreCase = true)) {
                        medal.setImageResource(R.drawable.medal_8)
                    } else if (scoreRow.rank.equals("9", ignoreCase = true)) {
                        medal.setImageResource(R.drawable.medal_9)
                    } else if (scoreRow.rank.equals("10", ignoreCase = true)) {
                        medal.setImageResource(R.drawable.medal_10)
                    }
                    rankTv.visibility = View.GONE
                    medal.visibility = View.VISIBLE
                }
                "#" -> {
                    // The header row keeps its rank text visible, showing #, in orange.
                    rankTv.setTextColor(Color.rgb(227, 131, 27))
                    nameTv.setTextColor(Color.rgb(227, 131, 27))
                    scoreTv.setTextColor(Color.rgb(227, 131, 27))
                }
            }
            row.setBackgroundColor(Color.rgb(255, 255, 255))
            // The user's own row gets a green background on any page.
            if (scoreRow.userId == UserPrefs.getUserId(this@LeaderboardDailyActivity)) {
                row.setBackgroundColor(Color.rgb(177, 255, 106))
            }
            return row
        }
    }

    /**
     * Volley method 1 is POST, so the map from getParams is sent as the form body.
     */
    private class ScoreRequest(url: String, private val activity: LeaderboardDailyActivity, listener: SuccessCallback<String>, errorListener: ErrorCallback) : RemoteRequest(1, url, listener, errorListener) {

        override fun getHeaders(): MutableMap<String, String> {
            val params = HashMap<String, String>()
            params.put("User-Agent", "Mozilla/5.0")
            return params
        }

        override fun getParams(): MutableMap<String, String> {
            val params = HashMap<String, String>()
            params.put("userid", UserPrefs.getUserId(this.activity).toString())
            params.put("addscore", UserPrefs.getDailyScore(this.activity).toString())
            params.put("name", UserPrefs.getUserName(this.activity))
            params.put("avatar", UserPrefs.getUserAvatar(this.activity))
            // page is read when Volley builds the body, so it holds the value set just before
            // loadScores queued the request.
            params.put("page", this.activity.page.toString())
            return params
        }
    }

    /**
     * Collapses the status line to zero height rather than hiding it, and gives it 30 dp when
     * shown.
     */
    private fun setStatusVisible(visible: Boolean) {
        val layoutParams = this.statusText.layoutParams
        layoutParams.height = if (visible) dpToPixels(this, 30) else 0
        if (this.statusText != null) {
            this.statusText.layoutParams = layoutParams
        }
    }

    /**
     * Shows the loading view and disables navigation; either the parse callback or the error
     * callback turns both back.
     */
    private fun loadScores() {
        try {
            this.loadingView.visibility = View.VISIBLE
            setStatusVisible(false)
            this.setButtonsEnabled(false)
            val scoreRequest = ScoreRequest("https://scores.example/api/get_daily_scores.php", this, SuccessCallback { response -> LeaderboardDailyActivity.parseScores(this@LeaderboardDailyActivity, response) }, ErrorCallback { error -> LeaderboardDailyActivity.showLoadError(this@LeaderboardDailyActivity, error) })
            App.getInstance()!!.addToRequestQueue(scoreRequest, "get_scores")
        } catch (e: Exception) {
            // If building or queuing the request throws, no callback will run, so the loading
            // state is undone here.
            this.loadingView.visibility = View.GONE
            this.setButtonsEnabled(true)
        }
    }

    private fun nextPage() {
        try {
            this.jumpToMyRank = false
            // There is no upper bound; if the server returns no scores for a later page, only the
            // header row is listed.
            this.page++
            loadScores()
        } catch (e: Exception) {
        }
    }

    private fun previousPage() {
        try {
            this.jumpToMyRank = false
            // At page 0 nothing is reloaded.
            if (this.page > 0) {
                this.page--
                loadScores()
            }
        } catch (e: Exception) {
        }
    }

    private fun resetToFirstPage() {
        try {
            this.jumpToMyRank = false
            this.page = 0
            loadScores()
        } catch (e: Exception) {
        }
    }

    private fun showScore() {
        this.scoreLabel.setText(UserPrefs.getScore(this).toString())
    }

    private fun jumpToMyPage() {
        try {
            this.jumpToMyRank = true
            // This is the inverse of the rank formula used when parsing. Rank 1 to 100 gives page
            // 0, and rank 101 gives page 1. A myRank of 0, meaning no entry received yet, also
            // gives page 0.
            this.page = (this.myRank - 1) / 100
            if (this.page >= 0) {
                loadScores()
            }
        } catch (e: Exception) {
        }
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        this.findViewById<Button>(R.id.btn_first).isEnabled = enabled
        this.findViewById<Button>(R.id.btn_next).isEnabled = enabled
        this.findViewById<Button>(R.id.btn_prev).isEnabled = enabled
        this.findViewById<Button>(R.id.btn_my_page).isEnabled = enabled
    }

    companion object {

        /**
         * Expects a JSON array whose first element is an array holding the user's own entry with a
         * rank, and whose second is the page's list of objects with userid, name, score and
         * avatar.
         */
        private fun parseScores(activity: LeaderboardDailyActivity, response: String) {
            try {
                val top = JSONArray(response)
                val myScores = top.getJSONArray(0)
                val scores = top.getJSONArray(1)
                // Clears the stored daily score once the response parses, so the next request
                // sends addscore 0 unless more points are earned.
                UserPrefs.setDailyScore(activity, 0)
                // When the own-entry array is empty, myRank and its label keep their previous
                // values.
                if (myScores.length() > 0) {
                    activity.myRank = myScores.getJSONObject(0).getInt("rank")
                    activity.myRankText.text = "Me #" + myScores.getJSONObject(0).getInt("rank")
                }
                activity.entries = ArrayList()
                val header = activity.ScoreRow(-1, "Name", "Score", "*")
                header.rank = "#"
                activity.entries.add(header)
                val len = scores.length()
                for (i in 0 until len) {
                    val obj = scores.getJSONObject(i)
                    val userId = obj.getInt("userid")
                    val name = obj.getString("name")
                    val score = obj.getInt("score").toString()
                    val avatar = obj.getString("avatar")
                    val item = activity.ScoreRow(userId, name, score, avatar)
                    // Worked example: on page 2 the first score at index 0 gets rank 2 * 100 + 0 +
                    // 1 = 201.
                    item.rank = (activity.page * 100 + i + 1).toString()
                    activity.entries.add(item)
                }
                if (activity.entries.size <= 0 && activity.page > 0) {
                    activity.page = 0
                }
                (activity.findViewById<Button>(R.id.btn_my_page)).visibility = View.INVISIBLE
                if (activity.myRank > 0) {
                    (activity.findViewById<Button>(R.id.btn_my_page)).visibility = View.VISIBLE
                }
                val ranksAdapter = activity.ScoreAdapter(activity, R.layout.funactivity_leaderboard_cell, activity.entries)
                activity.listView.adapter = ranksAdapter
                // Runs after the adapter is set, so the selection applies to the new rows.
                if (activity.jumpToMyRank) {
                    activity.scrollToMyRow()
                }
                activity.statusText.setText("")
                // A user id of 0 is treated as having no name set; the list stays visible but the
                // rank label is cleared and a prompt is shown.
                if (UserPrefs.getUserId(activity) == 0) {
                    activity.myRankText.text = ""
                    activity.setStatusVisible(true)
                    activity.statusText.setText("You need to set your name to submit your score")
                    return
                }
                return
            } catch (e: JSONException) {
                activity.setStatusVisible(true)
                activity.statusText.setText("Error. Please check your internet connection.")
                activity.loadingView.visibility = View.GONE
                return
            } finally {
                activity.setButtonsEnabled(true)
                activity.loadingView.visibility = View.GONE
            }
        }

        /**
         * Network failure leaves the current list in place and only shows the status message.
         */
        private fun showLoadError(activity: LeaderboardDailyActivity, error: RequestError) {
            activity.setStatusVisible(true)
            activity.statusText.setText("Error. Please check your internet connection.")
            activity.loadingView.visibility = View.GONE
            activity.setButtonsEnabled(true)
        }
    }

    /**
     * Searches entries in order for the first row with the stored user id; if none is on this
     * page, the list position is left unchanged.
     */
    private fun scrollToMyRow() {
        val userId = UserPrefs.getUserId(this)
        var i = 0
        val scores_count = this.entries.size
        while (i < scores_count) {
            if (this.entries[i].userId == userId) {
                // show a few rows above the user's own entry
                i -= 3
                if (i < 0) {
                    i = 0
                }
                // Worked example: an own row at index 5 selects index 2, and one at index 1 is
                // clamped to 0.
                this.listView.setSelection(i)
                return
            }
            i++
        }
    }
}
