/*
 * Shows summary models in ArticleRows. Each model brings its own click, bookmark and image-loading
 * callbacks, and the adapter only wires them to the row.
 */
package co.belrovel.onereader.feature.summary.view.adapter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import co.belrovel.onereader.R
import co.belrovel.onereader.utils.EqualityDiff

/** The articles of the summary, each with its bookmark button. */
class SummaryAdapter : ListAdapter<SummaryAdapter.Model, ArticleRow>(EqualityDiff()) {
    /** A model without a title is a loading row. */
    data class Model(val title: String?, val rubric: String?, val isBookmarked: Boolean) {
        /**
         * These callbacks are declared in the body, so they stay out of equals and the diff
         * compares title, rubric and bookmark state only. A flipped bookmark therefore makes a
         * different model and rebinds the row.
         */
        var onClickListener: (() -> Unit)? = null
        var onBookmarkClicked: (() -> Unit)? = null
        var loadImage: ((ImageView) -> Unit)? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ArticleRow(parent)

    override fun onBindViewHolder(holder: ArticleRow, position: Int) {
        val model = getItem(position)
        holder.bind(model.rubric, model.title)
        // Placeholders, which have no title, hide the bookmark button. For real rows the model's
        // bookmark state picks the label.
        holder.button.isVisible = model.title != null
        holder.button.setText(if (model.isBookmarked) R.string.or_bookmarked else R.string.or_bookmark)
        holder.button.setOnClickListener { model.onBookmarkClicked?.invoke() }
        holder.itemView.setOnClickListener { model.onClickListener?.invoke() }
        model.loadImage?.invoke(holder.image)
    }
}
