/*
 * Switches the bottom sheet's draggability on every touch of the view it is attached to. It
 * returns false, so the list still handles the touch itself.
 */
package co.belrovel.onereader.feature.summary.view.listener

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/** Lets the mini summary scroll its list: the sheet is dragged only while the list is at its top. */
class MiniSummaryTouchListener(private val sheetBehavior: BottomSheetBehavior<ConstraintLayout>) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // canScrollVertically(-1) is false once the list is at its top. Lifting the finger always
        // turns dragging back on, so the sheet is not left undraggable between gestures.
        sheetBehavior.isDraggable = event.actionMasked == MotionEvent.ACTION_UP || !view.canScrollVertically(-1)
        return false
    }
}
