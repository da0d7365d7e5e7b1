/*
 * Listens to the pages RecyclerView and flashes the boxes of every visible PageViewHolder once
 * scrolling stops.
 */
package co.belrovel.onereader.feature.reader.view.listener

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.feature.reader.view.viewholder.PageViewHolder

/** Once the pager settles, shows the enrichment boxes of the pages in view. */
class PagesNavigationListener(
    private val recyclerView: RecyclerView,
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return
        // Partly visible pages count too, since the range runs from the first to the last visible
        // item, both included.
        for (position in layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition()) {
            (this.recyclerView.findViewHolderForAdapterPosition(position) as? PageViewHolder)?.animateBoxes()
        }
    }
}
