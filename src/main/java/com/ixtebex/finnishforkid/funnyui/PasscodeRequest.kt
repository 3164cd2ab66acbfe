/*
 * Posts the stored user id to ask the server for this user's passcode; the activity sends it only
 * when that id is positive, and onPasscodeResponse reads the reply.
 */
package com.ixtebex.finnishforkid.funnyui

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import app.topics.UserPrefs

class PasscodeRequest(
    url: String, private val activity: UserNameActivity,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["User-Agent"] = "Mozilla/5.0"
        return headers
    }

    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        // Unlike the other profile requests, userid is always put in the body here.
        params["userid"] = UserPrefs.getUserId(activity).toString()
        return params
    }
}
