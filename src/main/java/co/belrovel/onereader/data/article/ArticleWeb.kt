/*
 * Implements IArticle for an article stored as a local HTML file; getUrl turns that file into a
 * file URI string, which ArticlesFragment loads into a WebView.
 */
package co.belrovel.onereader.data.article

import android.net.Uri
import java.io.File

/** An article read as HTML, from a local file. */
class ArticleWeb(
    override val id: String,
    override val title: String,
    override val rubric: String,
    override val firstPage: Int,
    override val lastPage: Int,
    override val imagePath: String?,
    private val htmlFile: File,
    override var isBookmarked: Boolean = false
) : IArticle {
    fun getUrl(): String = Uri.fromFile(htmlFile).toString()
}
