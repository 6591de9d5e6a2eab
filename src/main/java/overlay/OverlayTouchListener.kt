package overlay

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/**
 * Drags the overlay window: each move puts the window where it was at touch down plus the distance
 * the finger has travelled since.
 */
internal class OverlayTouchListener(
    private val layoutParams: WindowManager.LayoutParams,
    private val windowManager: WindowManager
) : View.OnTouchListener {
    private var downX = 0
    private var downY = 0
    private var downRawX = 0f
    private var downRawY = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = layoutParams.x
                downY = layoutParams.y
                downRawX = event.rawX
                downRawY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                layoutParams.x = downX + (event.rawX - downRawX).toInt()
                layoutParams.y = downY + (event.rawY - downRawY).toInt()
                windowManager.updateViewLayout(view, layoutParams)
            }
            else -> return false
        }
        return true
    }
}
