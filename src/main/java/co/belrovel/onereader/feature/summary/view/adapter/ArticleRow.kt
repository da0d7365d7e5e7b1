/*
 * Builds an article row entirely in code, with no layout file: an image on the left, then rubric
 * above title in a column that takes the remaining width, then a button at the end. Adapters fill
 * the texts through bind, may hide the button, and load the image themselves.
 */
package co.belrovel.onereader.feature.summary.view.adapter

import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.R

/** A row of an article list: image, rubric and title, and a button where a list has one. */
class ArticleRow(parent: ViewGroup) : RecyclerView.ViewHolder(LinearLayout(parent.context)) {
    val image = ImageView(parent.context)
    val rubric = TextView(parent.context)
    val title = TextView(parent.context)
    val button = Button(parent.context)

    init {
        // Sizes are given in dp and multiplied by the density. At a density of 2, the 8 dp padding
        // becomes 16 px and the 64 dp image becomes 128 px.
        val density = parent.resources.displayMetrics.density
        val texts = LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(rubric)
        texts.addView(title)
        (itemView as LinearLayout).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding((8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt(), (8 * density).toInt())
            addView(image, (64 * density).toInt(), (64 * density).toInt())
            // Zero width with weight 1 lets the text column take whatever width the image and the
            // button leave.
            addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button)
        }
    }

    /** Null texts make a grey placeholder row, shown while the articles load. */
    fun bind(rubric: String?, title: String?) {
        this.rubric.text = rubric
        this.title.text = title
        // The placeholder is decided by the title alone, so a row with a title but no rubric still
        // binds as a real article.
        if (title == null) {
            image.setImageDrawable(null)
            image.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.or_placeholder))
        } else {
            // Clearing the background removes any placeholder colour left by an earlier bind of
            // this recycled holder.
            image.background = null
        }
    }
}
