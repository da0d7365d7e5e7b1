/*
 * Shows articles in ArticleRows with their button hidden. A null item binds as a placeholder row,
 * with no click action and no image load. A real item loads its image through the assets
 * repository, honouring the face crop flag given at construction, and reports clicks to
 * clickFunction.
 */
package co.belrovel.onereader.feature.summary.view.adapter

import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import co.belrovel.onereader.data.article.IArticle
import co.belrovel.onereader.repository.AssetsRepository
import co.belrovel.onereader.utils.EqualityDiff

/** The articles listed in the flat plan sheet; a null item is a loading row. */
class MiniSummaryAdapter(
    private val assetsRepository: AssetsRepository,
    private val isFaceCropEnabled: Boolean,
    private val clickFunction: (IArticle) -> Unit
) : ListAdapter<IArticle?, ArticleRow>(EqualityDiff()) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ArticleRow(parent).apply { button.isVisible = false }

    override fun onBindViewHolder(holder: ArticleRow, position: Int) {
        val article = getItem(position)
        holder.bind(article?.rubric, article?.title)
        // For a placeholder the listener is null, which replaces any listener left by an earlier
        // bind, so clicking a loading row does nothing.
        holder.itemView.setOnClickListener(article?.let { { _ -> clickFunction(it) } })
        article?.let { assetsRepository.loadArticleImage(holder.image, it, isFaceCropEnabled) }
    }
}
