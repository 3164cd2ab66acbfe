/*
 * Hides the game screen's info banner once posted after its slide-out animation.
 */
package com.ixtebex.finnishforkid.funnyui

import android.view.View

internal class HideInfoTask(private val form: GameMediumForm) : Runnable {
    override fun run() {
        form.infoLayout.setVisibility(View.INVISIBLE)
    }
}
