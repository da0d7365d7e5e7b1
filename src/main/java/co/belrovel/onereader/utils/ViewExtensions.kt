/*
 * View helpers for visibility, fades, slides and colour transitions, built on the view's own
 * property animator and on ValueAnimator. The fades and slides animate from the view's current
 * value unless they set a start value first, so a call made during another animation carries on
 * from where the view is.
 */
package co.belrovel.onereader.utils

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * The smallest width does not change with orientation, so a device gets the same answer in
 * portrait and landscape. 600 dp or more counts as a tablet.
 */
fun Context.isTabletScreen(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

fun View.animateAlpha(alpha: Float) {
    animate().alpha(alpha)
}

fun View.animateEnterAlpha() {
    // Alpha is set to 0 first, so the fade starts from invisible even if the view was already
    // showing.
    alpha = 0f
    animateAlpha(1f)
}

fun View.animateExitAlpha() = animateAlpha(0f)

/** Slides the view up out of sight, or back down to its place, once it has its height. */
fun View.translateToTop(hidden: Boolean) = doOnLayout {
    animate().translationY(if (hidden) -height.toFloat() else 0f)
}

/** Slides the view in from the right edge of the screen. */
fun View.translateFromRightToLeft() {
    // The view starts offset by the full screen width, for example 1080 px, and animates back to
    // 0.
    translationX = resources.displayMetrics.widthPixels.toFloat()
    animate().translationX(0f)
}

/** Slides the view out to the right edge of the screen, then runs [end]. */
fun View.translateFromLeftToRight(end: () -> Unit) {
    // withEndAction runs end only when the animation ends normally, not when it is cancelled.
    animate().translationX(resources.displayMetrics.widthPixels.toFloat()).withEndAction(end)
}

fun ProgressBar.setProgressWithAnimation(progress: Int) = setProgress(progress, true)

/** Animates from the start colour to the end one, or without [animate] goes back to the start colour at once. */
private fun View.animateColorChange(@ColorRes start: Int, @ColorRes end: Int, animate: Boolean, apply: (Int) -> Unit) {
    val startColor = ContextCompat.getColor(context, start)
    // Without animation only the start colour is applied, and end is never read.
    if (!animate) return apply(startColor)
    ValueAnimator.ofObject(ArgbEvaluator(), startColor, ContextCompat.getColor(context, end)).apply {
        // Each frame passes the interpolated ARGB colour to apply, from the start colour to the
        // end colour over the animator's default duration.
        addUpdateListener { apply(it.animatedValue as Int) }
        start()
    }
}

fun View.animateBackgroundTintChange(@ColorRes start: Int, @ColorRes end: Int, animate: Boolean) =
    animateColorChange(start, end, animate) { backgroundTintList = ColorStateList.valueOf(it) }

fun TextView.animateTextColorChange(@ColorRes start: Int, @ColorRes end: Int, animate: Boolean) =
    animateColorChange(start, end, animate, ::setTextColor)
