/*
 * Posts the sync code shown in passcodeView, split into its passcode and user id, so the server
 * can look up the matching account. The activity then offers to copy that account into local
 * prefs.
 */
package com.ixtebex.finnishforkid.funnyui

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.util.HashMap

class SyncUserRequest(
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
        // The shown sync code is a 6-character passcode followed by the user id
        val pc = activity.passcodeView.text
        // The id is everything after index 6. For example, ABC12342 gives userid 42 and passcode
        // ABC123. subSequence throws when the text is shorter than 6 characters, and onClick rules
        // that out by requiring more than 6 before it calls syncUser.
        val userId = pc.subSequence(6, pc.length).toString()
        val pc2 = activity.passcodeView.text
        val passcode = pc2.subSequence(0, 6).toString()
        params["userid"] = userId
        params["passcode"] = passcode
        return params
    }
}
