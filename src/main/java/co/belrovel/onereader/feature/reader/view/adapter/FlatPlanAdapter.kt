/*
 * Adapts the issue's pages into flat plan items built in code, each a thumbnail above its page
 * number. The owner sets the selected page number, the page direction and a click listener.
 * Selection is compared by position, so in double page mode both pages of the selected spread are
 * highlighted. A new selection rebinds every item, while a direction change takes effect only at
 * the next bind.
 */
package co.belrovel.onereader.feature.reader.view.adapter

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.R
import co.belrovel.onereader.data.product.Page
import co.belrovel.onereader.data.product.PageDirection
import co.belrovel.onereader.data.product.spreadStart
import co.belrovel.onereader.feature.reader.view.listener.FlatPlanPageClickListener
import co.belrovel.onereader.repository.AssetsRepository
import co.belrovel.onereader.utils.EqualityDiff

/** The thumbnails of the flat plan; the selected page, or spread with [enabledDoublePage], is highlighted. */
class FlatPlanAdapter(
    private val enabledDoublePage: Boolean,
    private val assetsRepository: AssetsRepository
) : ListAdapter<Page, FlatPlanAdapter.ViewHolder>(EqualityDiff()) {
    /**
     * A page number rather than a position; it is 1 until set.
     */
    private var selectedPageNumber = 1
    private var pageDirection = PageDirection.LEFT_TO_RIGHT
    private var flatPlanPageClickListener: FlatPlanPageClickListener? = null

    fun setSelectedPageNumber(pageNumber: Int) {
        selectedPageNumber = pageNumber
        // Every item is rebound, since the old and the new highlight may be anywhere in the list.
        notifyDataSetChanged()
    }

    /** The position of the page, or of the first page of its spread. */
    fun getSelectedPagePosition(pageNumber: Int = selectedPageNumber): Int {
        // An unknown page number maps to position 0.
        val position = currentList.indexOfFirst { it.number == pageNumber }.coerceAtLeast(0)
        // Example: in double page mode a page at position 5 gives 4, so the items at positions 4
        // and 5 both match the selection.
        return if (enabledDoublePage) spreadStart(position) else position
    }

    fun setPageDirection(pageDirection: PageDirection) {
        this.pageDirection = pageDirection
    }

    fun setFlatPlanPageClickListener(listener: FlatPlanPageClickListener) {
        flatPlanPageClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(LinearLayout(parent.context))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val page = getItem(position)
        val selected = getSelectedPagePosition(page.number) == getSelectedPagePosition()
        holder.itemView.setBackgroundColor(
            if (selected) ContextCompat.getColor(holder.itemView.context, R.color.or_selected) else 0
        )
        // Pages of a spread touch.
        val gap = (8 * holder.itemView.resources.displayMetrics.density).toInt()
        val isLeftPage = pageDirection.isLeftPage(position)
        if (enabledDoublePage) {
            // At density 2 a left page pads 16 px on the left and 0 on the right, and a right page
            // the reverse.
            holder.itemView.setPadding(if (isLeftPage) gap else 0, gap / 2, if (isLeftPage) 0 else gap, 0)
        } else {
            holder.itemView.setPadding(gap / 2, gap / 2, gap / 2, 0)
        }
        holder.number.text = page.number.toString()
        assetsRepository.loadThumbnail(holder.thumbnail, page)
        holder.itemView.setOnClickListener { flatPlanPageClickListener?.onPageClickedListener(page) }
    }

    class ViewHolder(layout: LinearLayout) : RecyclerView.ViewHolder(layout) {
        val thumbnail = ImageView(layout.context)
        val number = TextView(layout.context)

        init {
            val density = layout.resources.displayMetrics.density
            layout.orientation = LinearLayout.VERTICAL
            // Thumbnails are 56 by 72 dp.
            layout.addView(thumbnail, (56 * density).toInt(), (72 * density).toInt())
            layout.addView(number)
        }
    }
}
