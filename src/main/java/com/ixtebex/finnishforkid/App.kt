package com.ixtebex.finnishforkid

import android.app.Application
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The application: holds its instance and the one Volley queue that the server requests go through.
 */
class App : Application() {

    private var requestQueue: RequestQueue? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    private fun getRequestQueue(): RequestQueue {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(applicationContext)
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
    }
}
