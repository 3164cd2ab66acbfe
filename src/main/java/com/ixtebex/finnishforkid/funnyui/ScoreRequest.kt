/*
 * Sends the leaderboard fetch as a form POST built from the user's stored profile and progress,
 * plus the activity's current page. The server's text reply goes to the listener that
 * LeaderboardActivity passes in.
 */
package com.ixtebex.finnishforkid.funnyui

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import app.topics.UserPrefs

/**
 * Method 1 is Volley's POST, so getParams below supplies the form body.
 */
internal class ScoreRequest(
    url: String,
    private val activity: LeaderboardActivity,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(1, url, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["User-Agent"] = "Mozilla/5.0"
        return headers
    }

    /**
     * Volley calls this when it sends the request, so page and the preferences are read at that
     * moment, not when the request object is created.
     */
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params["userid"] = UserPrefs.getUserId(activity).toString()
        params["score"] = UserPrefs.getScore(activity).toString()
        params["addscore"] = UserPrefs.getDailyScore(activity).toString()
        params["name"] = UserPrefs.getUserName(activity)
        params["avatar"] = UserPrefs.getUserAvatar(activity)
        params["abccourse"] = UserPrefs.getAbcCourse(activity).toString()
        params["vocabcourse"] = UserPrefs.getVocabCourse(activity).toString()
        params["preschool"] = UserPrefs.getVocabCoursePre(activity).toString()
        params["page"] = activity.page.toString()
        return params
    }
}
