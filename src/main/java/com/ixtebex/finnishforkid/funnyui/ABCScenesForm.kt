package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import app.topics.R
import app.topics.UserPrefs
import app.topics.VocabUtils
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import nl.dionsegijn.konfetti.KonfettiView

class ABCScenesForm {
    class PreDrawMoveListener(
        private val animatedView: View,
        private val targetView: View,
        private val form: ABCScenesForm
    ) : ViewTreeObserver.OnPreDrawListener {

        /**
         * Runs once per listener: it removes itself first, so later frames do not start the move
         * again. Returning true lets the current frame draw.
         */
        override fun onPreDraw(): Boolean {
            // Remove the listener before proceeding
            animatedView.viewTreeObserver.removeOnPreDrawListener(this)

            // Measure the locations
            val initialLocation = IntArray(2)
            // Both views are measured in screen coordinates, so the difference is right even when
            // they sit in different parents.
            animatedView.getLocationOnScreen(initialLocation)

            val targetLocation = IntArray(2)
            targetView.getLocationOnScreen(targetLocation)

            // Compute deltas
            val deltaX = targetLocation[0] - initialLocation[0]
            val deltaY = targetLocation[1] - initialLocation[1]
            // Both axes animate from 0 over the same 600 ms and share one listener, so
            // onAnimationEnd runs twice, once per axis. The layout change in it must give the same
            // result when repeated.
            val moveX = ObjectAnimator.ofFloat(animatedView, "translationX", 0f, deltaX.toFloat())
            moveX.duration = 600
            val moveY = ObjectAnimator.ofFloat(animatedView, "translationY", 0f, deltaY.toFloat())
            moveY.duration = 600
            // The target's screen position is captured now and used as a margin at the end. That
            // only matches if the RelativeLayout's own origin is at the screen origin.
            val resultAnimatorListener = ResultAnimationListener(targetLocation, animatedView, form)
            moveX.addListener(resultAnimatorListener)
            moveY.addListener(resultAnimatorListener)
            moveX.start()
            moveY.start()
            return true
        }

        class ResultAnimationListener(
            private val positions: IntArray,
            private val view: View,
            private val form: ABCScenesForm
        ) : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator) {}
            override fun onAnimationEnd(p0: Animator) {
                // The view is placed 10 px right of the target's left edge. Its bottom sits 40 px
                // above the target's top. For example, a target at (200, 900) with a 120 px view
                // gives margins (210, 740).
                val endLeft  = positions[0] + 10
                val endTop: Int = positions[1] - view.height - 40
                val frogParams = view.layoutParams as RelativeLayout.LayoutParams
                // The relative rules are removed so the margins position the view absolutely. If
                // BELOW or CENTER_HORIZONTAL stayed, they would override the margins.
                frogParams.removeRule(RelativeLayout.BELOW)
                frogParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                frogParams.leftMargin = endLeft
                frogParams.topMargin = endTop
                view.layoutParams = frogParams
                // Translation is cleared in the same pass as the margin change. Otherwise the view
                // would be offset twice, once by the margin and once by the leftover translation.
                view.setTranslationX(0f)
                view.setTranslationY(0f)
                view.requestLayout()
                val leftJumps: Int = getRemainingJumps(form)
                // Disable buttons after jump completes
                when (leftJumps) {
                    4 -> setButtonsEnabledFor(form, getFrogJumpLevel4(form), false)
                    3 -> setButtonsEnabledFor(form, getFrogJumpLevel3(form), false)
                    2 -> setButtonsEnabledFor(form, getFrogJumpLevel2(form), false)
                    1 -> setButtonsEnabledFor(form, getFrogJumpLevel1(form), false)
                    else -> {}
                }
                // -1 marks the finished scene. The course level is stored only for letter mode
                // with a or b, and only when it raises the saved value, so replaying a lower level
                // never lowers progress.
                if (leftJumps == -1) {
                    if (!isDigitMode(form)) {
                        if (getChar(form).equals("a", ignoreCase = true)|| getChar(form).equals("b", ignoreCase = true)) {
                            if (UserPrefs.getAbcCourse(form) < getLevel(form)) {
                                UserPrefs.setAbcCourse(form,getLevel(form))
                            }
                        }
                    }
                    view.setVisibility(View.INVISIBLE)

                    val frogImage = getFrogImage2(form)
                    frogImage.setVisibility(View.VISIBLE)
                    val correctLeaf: View = getCorrectLeaf(form)
                    correctLeaf.setVisibility(View.INVISIBLE) //No leaf

                    YoYo.with(Techniques.Bounce)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(400)
                        .repeat(15)
                        .playOn(getFrogImage1(form))
                    YoYo.with(Techniques.Bounce)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(400)
                        .repeat(15)
                        .playOn(getFrogImage2(form))
                    // The result panel appears 1.5 s after the congrats, while the frogs are still
                    // bouncing. Each bounce is 400 ms repeated 15 times.
                    showCongratsStatic(form,2)
                    val handler2 = Handler(Looper.getMainLooper())
                    handler2.postDelayed(Runnable {
                        showBounceIn(form)
                      }, 1500)
                }
            }

            override fun onAnimationCancel(p0: Animator) {

            }

            override fun onAnimationRepeat(p0: Animator) {

            }

            companion object {
                private fun showBounceIn(form: ABCScenesForm) {
                    val relativeLayout = form.findViewById<RelativeLayout>(R.id.layoutResult)
                    relativeLayout.setVisibility(View.VISIBLE)
                    YoYo.with(Techniques.BounceInLeft)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(AccelerateDecelerateInterpolator())
                        .delay(0)
                        .duration(900)
                        .playOn(form.findViewById(R.id.layoutResult))
                }
            }
        }
    }

    class AwardPopListener(
        private val form: ABCScenesForm,
        private val index: Int
    ) :
        Animator.AnimatorListener {
        /**
         * The sticker at the same index becomes visible when the pop starts, so it is never
         * animated while hidden.
         */
        override fun onAnimationStart(p0: Animator) {
            val pic = getAwardStickers(form)[index]
            pic.visibility = View.VISIBLE
        }

        /**
         * The bonus points for this index drop in only after the sticker animation ends. Sound,
         * points refresh, gift and the next-letter button follow when that drop-in ends.
         */
        override fun onAnimationEnd(p0: Animator) {
            YoYo.with(Techniques.BounceInDown)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0)
                .duration(500)
                .repeat(0)
                .withListener(AwardSoundListener())
                .playOn(getAwardBonusPoints(form)[index])
        }

        override fun onAnimationCancel(p0: Animator) {

        }

        override fun onAnimationRepeat(p0: Animator) {

        }

        private inner class AwardSoundListener : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator) {
                getAwardBonusPoints(form)[index].visibility = View.VISIBLE
            }

            override fun onAnimationEnd(p0: Animator) {
                // The player is passed to setPlayer before it is started, which keeps a reference
                // on the form.
                val player = MediaPlayer.create(form, R.raw.bonus_sound)
                setPlayer(form,player)
                VocabUtils.prepareAndStartPlayer(player)
                refreshPointsStatic(form)
                showGiftRewardsStatic(form,index)
                val nextLetter: Button = form.findViewById<Button>(R.id.btnNextLetter)
                nextLetter.setVisibility(View.VISIBLE)
            }

            override fun onAnimationCancel(p0: Animator) {

            }

            override fun onAnimationRepeat(p0: Animator) {

            }
        }
    }

    class SceneCompleteListener(
        private val view: TextView,
        private val form: ABCScenesForm
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(p0: Animator) {
        }

        override fun onAnimationEnd(p0: Animator) {
            view.visibility = View.INVISIBLE
            // Scene 1 buttons are shown one at a time. Each finished animation reveals the next
            // index until the last one, and only then does the completion celebration run.
            if (getScene1Index(form) < getScene1Buttons(form).size - 1) {
                setScene1Index(form,getScene1Index(form) + 1) // Show Scene1 next button
                getScene1Buttons(form)[getScene1Index(form)].visibility = View.VISIBLE
                dropInViewStatic(form, getScene1Buttons(form)[getScene1Index(form)])
            } else {
                val textView: TextView = getTextInfo1(form)
                textView.text = "AMAZING!"
                val mediaPlayer = MediaPlayer.create(form,R.raw.scene_complete_sound)
                setPlayer(form,mediaPlayer)
                VocabUtils.prepareAndStartPlayer( mediaPlayer)
                val kpv = form.findViewById<KonfettiView>(R.id.konfettiView)
                VocabUtils.playKonfettiLong(kpv)
                val handler = Handler(Looper.getMainLooper())
                // The continue buttons come in 3 s later, after the confetti and sound.
                handler.postDelayed(Runnable {
                    animateContinueButtons(form)
                }, 3000) // 3000 milliseconds = 3 seconds
            }
        }

        override fun onAnimationCancel(p0: Animator) {
        }

        override fun onAnimationRepeat(p0: Animator) {
        }

        companion object {
            private fun animateContinueButtons(form: ABCScenesForm) {
                YoYo.with(Techniques.BounceInRight)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .onStart { animator: Animator? -> showContinueButton(form, animator) }
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
                    .playOn(getContinueButton1(form))
                YoYo.with(Techniques.BounceInLeft)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .onStart { animator: Animator? -> showNextButton(form, animator) }
                    .delay(0)
                    .duration(1000)
                    .repeat(0)
                    .playOn(form.findViewById(R.id.btnContinue2))
            }

            /**
             * Each button is made visible in the animation's onStart, so it is not seen before it
             * slides in.
             */
            private fun showContinueButton(form: ABCScenesForm, animator: Animator?) {
                val continueButton1: Button = getContinueButton1(form)
                continueButton1.visibility = View.VISIBLE
            }

            private fun showNextButton(form: ABCScenesForm, animator: Animator?) {
                val nextButton: Button = form.findViewById(R.id.btnContinue2)
                nextButton.visibility = View.VISIBLE
            }
        }
    }
}
