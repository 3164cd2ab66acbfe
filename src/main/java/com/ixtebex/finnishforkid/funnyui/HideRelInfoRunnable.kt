/*
 * Hides the game's info banner while keeping its layout space.
 */
package com.ixtebex.finnishforkid.funnyui

import android.view.View

class HideRelInfoRunnable(private val activity: GameHardForm) : Runnable {
    override fun run() {
        activity.relInfo.visibility = View.INVISIBLE
    }
}
