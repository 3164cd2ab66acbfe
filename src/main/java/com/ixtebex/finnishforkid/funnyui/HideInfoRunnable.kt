/*
 * Hides the quiz info banner once its slide-out animation ends.
 */
package com.ixtebex.finnishforkid.funnyui

import android.view.View

class HideInfoRunnable(private val form: GameEasyForm) : Runnable {
	override fun run() {
		form.infoLayout.visibility = View.INVISIBLE
	}
}
