/*
 * Posts the profile form to the server for both creating and editing a user. The caller picks the
 * URL, and the body carries the typed nickname and the stored score and avatar, plus the user id
 * only when one is already stored.
 */
package com.ixtebex.finnishforkid.funnyui

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import app.topics.UserPrefs

import java.util.HashMap

class NewUserRequest(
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
        val params: MutableMap<String, String> = HashMap()
        if (UserPrefs.getUserId(activity) > 0)  // edit user
        {
            params["userid"] = UserPrefs.getUserId(activity).toString()
        }
        // Trims every leading and trailing character up to and including space, the same rule
        // onClick uses for its 3–20 length check, so the sent name is the one that was checked.
        params["username"] = activity.nameInput.text.toString().trim { it <= ' ' }
        params["score"] = UserPrefs.getScore(activity).toString()
        params["avatar"] = UserPrefs.getUserAvatar(activity)
        return params
    }
}
