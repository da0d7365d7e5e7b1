/*
 * Provides a full-screen view that covers the reader with either a spinner or an error panel. Its
 * children are built in code and stacked in the centre. showLoading and showError each make the
 * view visible, then choose which children show, so either may be called again to switch state.
 */
package co.belrovel.onereader.feature.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import co.belrovel.onereader.R
import co.belrovel.onereader.utils.show

/** Covers the reader while the issue loads, or tells why it could not be opened. */
class FallbackView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val progress = ProgressBar(context)
    private val image = ImageView(context)
    private val title = TextView(context).apply { gravity = Gravity.CENTER }
    private val message = TextView(context).apply { gravity = Gravity.CENTER }
    private val retryButton = Button(context).apply { setText(R.string.or_retry) }
    private val closeButton = Button(context).apply { setText(R.string.or_close) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Clickable so that taps stop here instead of reaching the pages beneath.
        isClickable = true
        setBackgroundColor(ContextCompat.getColor(context, R.color.or_summary_background))
        listOf(progress, image, title, message, retryButton, closeButton).forEach(::addView)
    }

    fun showLoading() {
        show()
        children.forEach { it.isVisible = it === progress }
    }

    fun showError(title: String, message: String, imageResId: Int, retry: (() -> Unit)?, close: () -> Unit) {
        show()
        // Every child but the spinner shows, and the retry button is hidden again below when no
        // retry is given.
        children.forEach { it.isVisible = it !== progress }
        this.title.text = title
        this.message.text = message
        image.setImageResource(imageResId)
        retryButton.isVisible = retry != null
        // The listeners are replaced on every call, so only the latest callbacks run.
        retryButton.setOnClickListener { retry?.invoke() }
        closeButton.setOnClickListener { close() }
    }
}
