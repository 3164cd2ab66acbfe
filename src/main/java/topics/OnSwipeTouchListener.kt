package topics

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * A touch listener that tells a horizontal swipe apart: a fling mostly sideways, longer than
 * SWIPE_DISTANCE px and faster than SWIPE_VELOCITY px/s, calls onSwipeLeft or onSwipeRight.
 */
open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets the detector follow the rest of the gesture and report the
        // fling.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Without the starting event there is no distance to measure, so there is no swipe.
            if (e1 == null) return false
            val dx = e2.x - e1.x
            // The comparisons are strict: a fling of exactly 100 px, or at exactly 100 px/s, is
            // ignored.
            if (abs(dx) <= abs(e2.y - e1.y) || abs(dx) <= SWIPE_DISTANCE || abs(velocityX) <= SWIPE_VELOCITY) return false
            if (dx > 0) onSwipeRight() else onSwipeLeft()
            return true
        }
    })

    override fun onTouch(v: View, event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    open fun onSwipeLeft() {}

    open fun onSwipeRight() {}

    private companion object {
        const val SWIPE_DISTANCE = 100
        const val SWIPE_VELOCITY = 100
    }
}
