/*
 * Extension functions that fill and style an OrToolbarBinding: its titles, reading progress,
 * summary button, padding and colours for a display mode. updateView applies a ToolbarModel.
 * updateViews builds a model from a product with no page count, so it hides the progress bar,
 * which initProgress then shows again with one step per page.
 */
package co.belrovel.onereader.feature.base.view

import android.content.res.Configuration
import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import co.belrovel.onereader.R
import co.belrovel.onereader.data.DisplayMode
import co.belrovel.onereader.data.product.Product
import co.belrovel.onereader.data.session.ReaderSettings
import co.belrovel.onereader.databinding.OrToolbarBinding
import co.belrovel.onereader.feature.base.model.ToolbarModel
import co.belrovel.onereader.utils.setProgressWithAnimation

fun OrToolbarBinding.updateView(model: ToolbarModel) {
    title.text = model.title
    subtitle.text = model.subtitle
    subtitle.isVisible = !model.subtitle.isNullOrEmpty()
    readingProgress.isVisible = model.pageCount != null
    // With a null pageCount, the max and progress keep their previous values.
    model.pageCount?.let { readingProgress.max = it }
    model.currentPage?.let { readingProgress.progress = it }
}

fun OrToolbarBinding.updateViews(readerSettings: ReaderSettings, product: Product) =
    updateView(ToolbarModel(product.title, product.subtitle, null, null))

fun OrToolbarBinding.initProgress(product: Product) {
    // Example: a 48-page product gives a max of 48, so updateProgress(12) fills a quarter of the
    // bar.
    readingProgress.max = product.pages.size
    readingProgress.isVisible = true
}

fun OrToolbarBinding.updateProgress(currentPage: Int) = readingProgress.setProgressWithAnimation(currentPage)

fun OrToolbarBinding.showSummaryButton(show: Boolean) {
    summaryButton.isVisible = show
}

fun OrToolbarBinding.setDefaultMarginsStartEnd() {
    // Only start and end change, and top and bottom keep their padding; relative padding swaps
    // sides in right-to-left layouts.
    val margin = root.resources.getDimensionPixelSize(R.dimen.or_default_margin)
    root.setPaddingRelative(margin, root.paddingTop, margin, root.paddingBottom)
}

/** AUTO follows the system's night mode. */
fun OrToolbarBinding.setDisplayMode(displayMode: DisplayMode) {
    // The night bits of uiMode are masked out and compared with UI_MODE_NIGHT_YES.
    val night = root.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    // && binds tighter than ||, so DARK is always dark and AUTO is dark only in night mode.
    val dark = displayMode == DisplayMode.DARK || displayMode == DisplayMode.AUTO && night
    root.setBackgroundColor(
        ContextCompat.getColor(root.context, if (dark) R.color.or_summary_background_dark else R.color.or_summary_background_light)
    )
    val textColor = if (dark) Color.WHITE else Color.BLACK
    title.setTextColor(textColor)
    subtitle.setTextColor(textColor)
}
