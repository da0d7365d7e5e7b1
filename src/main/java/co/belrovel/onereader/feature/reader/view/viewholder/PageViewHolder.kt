/*
 * Provides the holder for one pager page: a FrameLayout with a BoxesLayout whose first child is
 * the page image and whose further children are one invisible view per box. bind sets size,
 * placement and listeners, loads the image and rebuilds the box views. animateBoxes briefly shows
 * them, and BoxesLayout places them over the image by their fractional areas.
 */
package co.belrovel.onereader.feature.reader.view.viewholder

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.R
import co.belrovel.onereader.data.product.Box
import co.belrovel.onereader.data.product.Page
import co.belrovel.onereader.repository.AssetsRepository

/** One page of the pager: its image, with a tappable view over each enrichment box. */
class PageViewHolder(private val parent: ViewGroup) : RecyclerView.ViewHolder(FrameLayout(parent.context)) {
    private val boxesLayout = BoxesLayout(parent.context)
    private val pageImage = ImageView(parent.context).apply { adjustViewBounds = true }

    init {
        itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The image must stay child 0, because the box code always skips the first child.
        boxesLayout.addView(pageImage)
        (itemView as FrameLayout).addView(boxesLayout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun bind(
        page: Page,
        isDoublePage: Boolean,
        isLeftPage: Boolean,
        assetsRepository: AssetsRepository,
        placeholder: Bitmap?,
        onLongClick: (() -> Unit)?,
        clickFunction: () -> Unit,
        enrichmentClickFunction: (Box) -> Unit
    ) {
        // A double page shows half the pager's width, its image against the spine.
        itemView.layoutParams.width = if (isDoublePage) parent.width / 2 else ViewGroup.LayoutParams.MATCH_PARENT
        (boxesLayout.layoutParams as FrameLayout.LayoutParams).gravity = when {
            // A left page sits against the right edge of its half and a right page against the
            // left edge, so a spread meets in the middle.
            !isDoublePage -> Gravity.CENTER
            isLeftPage -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
            else -> Gravity.LEFT or Gravity.CENTER_VERTICAL
        }
        itemView.setOnClickListener { clickFunction() }
        // A null handler clears any long-press action left from a previous bind; the lambda
        // returns true to consume the press.
        itemView.setOnLongClickListener(onLongClick?.let { { _: View -> it(); true } })
        assetsRepository.loadPage(pageImage, page, placeholder)
        // Removes the previous page's box views and keeps the image at index 0; with only the
        // image present, the count removed is 0.
        boxesLayout.removeViews(1, boxesLayout.childCount - 1)
        page.boxes.forEach { box ->
            boxesLayout.addView(View(itemView.context).apply {
                tag = box
                // The boxes start invisible but still take taps.
                alpha = 0f
                setBackgroundResource(R.color.or_box)
                setOnClickListener { enrichmentClickFunction(box) }
            })
        }
    }

    /** Flashes the boxes so that the reader sees where to tap. */
    fun animateBoxes() {
        boxesLayout.children.drop(1).forEach { box ->
            box.alpha = 1f
            // Each box shows fully, then fades out after a 500 ms delay.
            box.animate().alpha(0f).setStartDelay(500)
        }
    }

    /** Lays each box out over its area, given as fractions of the page image. */
    private class BoxesLayout(context: Context) : FrameLayout(context) {
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            children.drop(1).forEach {
                // Areas are fractions of this layout's size, which wraps the image; example: left
                // 0.25 on an 800 px wide layout starts the box at x = 200.
                val area = (it.tag as Box).area
                it.layout((area.left * width).toInt(), (area.top * height).toInt(), (area.right * width).toInt(), (area.bottom * height).toInt())
            }
        }
    }
}
