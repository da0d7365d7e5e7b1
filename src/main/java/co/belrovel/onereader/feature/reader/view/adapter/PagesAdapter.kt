/*
 * Feeds AdapterPageModel items to PageViewHolders for the reading pager. The setters change
 * display mode, direction and long press without notifying, so they apply only to holders bound
 * afterwards. Position 0 gets the cover bitmap as its placeholder, and a long press, when enabled,
 * flashes that holder's boxes.
 */
package co.belrovel.onereader.feature.reader.view.adapter

import android.graphics.Bitmap
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import co.belrovel.onereader.data.product.Box
import co.belrovel.onereader.data.product.PageDirection
import co.belrovel.onereader.feature.reader.model.AdapterPageModel
import co.belrovel.onereader.feature.reader.view.viewholder.PageViewHolder
import co.belrovel.onereader.repository.AssetsRepository
import co.belrovel.onereader.utils.EqualityDiff

/**
 * The pages of the pager; in double page display two stand side by side. A long press, when
 * enabled, shows a page's boxes.
 */
class PagesAdapter(
    private var isDoublePage: Boolean,
    private val assetsRepository: AssetsRepository,
    private val coverBitmap: Bitmap?,
    private val clickFunction: () -> Unit,
    private val enrichmentClickFunction: (Box) -> Unit
) : ListAdapter<AdapterPageModel, PageViewHolder>(EqualityDiff()) {
    private var pageDirection = PageDirection.LEFT_TO_RIGHT
    private var shouldEnableLongPress = false

    fun setDoublePageDisplay(isDoublePage: Boolean) {
        this.isDoublePage = isDoublePage
    }

    fun setPageDirection(pageDirection: PageDirection) {
        this.pageDirection = pageDirection
    }

    fun setShouldEnableLongPress(shouldEnableLongPress: Boolean) {
        this.shouldEnableLongPress = shouldEnableLongPress
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PageViewHolder(parent)

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        // Left or right comes from the position and the direction, and half width from the
        // adapter's flag, not from the model's isDoublePage; example: under RIGHT_TO_LEFT,
        // position 0 is a right page.
        holder.bind(
            page = getItem(position).page,
            isDoublePage = isDoublePage,
            isLeftPage = pageDirection.isLeftPage(position),
            assetsRepository = assetsRepository,
            placeholder = coverBitmap.takeIf { position == 0 },
            onLongClick = if (shouldEnableLongPress) holder::animateBoxes else null,
            clickFunction = clickFunction,
            enrichmentClickFunction = enrichmentClickFunction
        )
    }
}
