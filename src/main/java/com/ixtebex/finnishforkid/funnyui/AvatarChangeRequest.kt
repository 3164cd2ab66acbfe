/*
 * Builds a Volley POST that sends the chosen avatar name as a form parameter, plus the stored user
 * id when it is positive. Volley calls getHeaders and getParams while sending, so the id is read
 * from UserPrefs at that point rather than when the request is built.
 */
package com.ixtebex.finnishforkid.funnyui

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import app.topics.UserPrefs

class AvatarChangeRequest(
    url: String, private val activity: UserNameActivity,
    private val avatar: String, listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["User-Agent"] = "Mozilla/5.0"
        return headers
    }

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        // With no stored id (0), only useravatar goes in the body.
        if (UserPrefs.getUserId(activity) > 0)
        {
            params["userid"] = UserPrefs.getUserId(activity).toString()
        }
        params["useravatar"] = avatar
        return params
    }
}
