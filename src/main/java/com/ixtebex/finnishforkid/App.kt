package com.ixtebex.finnishforkid

import android.app.Application
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley

/**
 * The application: holds its instance and the one Volley queue that the server requests go through.
 * The setting `finnishforkid.server` (a JVM system property such as `http://127.0.0.1:8080`) points the
 * hosts of the code's URLs at that server (stubs/server); unset, the URLs go out as written.
 */
class App : Application() {

    private var requestQueue: RequestQueue? = null

    override fun onCreate() {
        super.onCreate()
        // getInstance returns null until this has run.
        instance = this
    }

    private fun getRequestQueue(): RequestQueue {
        if (requestQueue == null) {
            // The queue is built on first use. HurlStack passes every request URL through
            // serverUrl, so the property is read again for each request.
            requestQueue = Volley.newRequestQueue(applicationContext, HurlStack { url -> serverUrl(url) })
        }
        return requestQueue!!
    }

    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        request.tag = tag
        getRequestQueue().add(request)
    }

    companion object {
        private var instance: App? = null

        @JvmStatic
        fun getInstance(): App? = instance

        /** The URL with its scheme and host replaced by the setting's server; as written when it is unset. */
        @JvmStatic
        fun serverUrl(url: String): String {
            val server = System.getProperty("finnishforkid.server") ?: return url
            return url.replaceFirst(Regex("^\\w+://[^/]+"), server)
        }
    }
}
