/*
 * Uses equals as both the identity test and the content test. Any change to a data class item
 * therefore counts as a different item, which is removed and inserted rather than updated in
 * place.
 */
package co.belrovel.onereader.utils

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil

/** Diffs list items by equals: data classes compare their values, other items their identity. */
class EqualityDiff<T> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T & Any, newItem: T & Any) = oldItem == newItem

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: T & Any, newItem: T & Any) = oldItem == newItem
}
