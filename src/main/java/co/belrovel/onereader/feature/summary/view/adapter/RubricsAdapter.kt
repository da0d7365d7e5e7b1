/*
 * Lists rubric titles as padded text views. An index kept here marks the highlighted row, and each
 * model carries its own click callback set by whoever builds the list. Changing the selection
 * redraws every row, because the highlight depends on position and not on the models that the diff
 * compares.
 */
package co.belrovel.onereader.feature.summary.view.adapter

import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.R
import co.belrovel.onereader.utils.EqualityDiff

/** The rubric filters of the summary; the selected one is highlighted. */
class RubricsAdapter : ListAdapter<RubricsAdapter.Model, RubricsAdapter.ViewHolder>(EqualityDiff()) {
    /** A model without a title is a loading placeholder. */
    data class Model(val title: String?) {
        /**
         * Declared in the class body, so it is not part of equals. The diff compares titles only,
         * and a new callback alone does not count as a change.
         */
        var onClickListener: (() -> Unit)? = null
    }

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * Holds a position, not a title, so after the list changes it still points at the same index.
     */
    private var selectedRubric = 0

    fun setSelectedRubric(position: Int) {
        selectedRubric = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(TextView(parent.context).apply {
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        // The minimum width is four times the padding, which is 48 dp.
        minWidth = padding * 4
    })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = getItem(position)
        val context = holder.textView.context
        holder.textView.text = model.title
        // The placeholder colour takes precedence over the selection, so a loading row at the
        // selected position is still grey. A value of 0 is transparent and clears the colour left
        // by an earlier bind.
        holder.textView.setBackgroundColor(
            when {
                model.title == null -> ContextCompat.getColor(context, R.color.or_placeholder)
                position == selectedRubric -> ContextCompat.getColor(context, R.color.or_selected)
                else -> 0
            }
        )
        holder.textView.setOnClickListener { model.onClickListener?.invoke() }
    }
}
