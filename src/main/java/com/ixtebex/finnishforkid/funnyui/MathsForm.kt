/*
 * Routes the four buttons of the maths menu layout to one click handler. The handler picks the
 * game screen and its level from the tapped view's id and starts it with that level as the int
 * extra "level".
 */
package com.ixtebex.finnishforkid.funnyui

import android.content.Intent
import android.os.Bundle
import android.view.View

import app.base.BaseActivity

import com.ixtebex.finnishforkid.R

/**
 * The maths menu, started by the home screen's stats button: one button a game and level. Counting
 * has levels 1 to 3; calculating draws its question only at level 1.
 */
class MathsForm : BaseActivity(), View.OnClickListener {
    override fun onClick(view: View) {
        val intent: Intent
        // Any id outside these four returns before startActivity, so no screen starts.
        when (view.id) {
            R.id.countingLevel1Btn -> intent = Intent(this, MathsCountingForm::class.java).putExtra("level", 1)
            R.id.countingLevel2Btn -> intent = Intent(this, MathsCountingForm::class.java).putExtra("level", 2)
            R.id.countingLevel3Btn -> intent = Intent(this, MathsCountingForm::class.java).putExtra("level", 3)
            R.id.calculatingLevel1Btn -> intent = Intent(this, MathsCalculatingForm::class.java).putExtra("level", 1)
            else -> return
        }
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.maths_form)
        // These calls must follow setContentView, as findViewById looks the buttons up in that
        // layout.
        findViewById<View>(R.id.countingLevel1Btn).setOnClickListener(this)
        findViewById<View>(R.id.countingLevel2Btn).setOnClickListener(this)
        findViewById<View>(R.id.countingLevel3Btn).setOnClickListener(this)
        findViewById<View>(R.id.calculatingLevel1Btn).setOnClickListener(this)
    }
}
