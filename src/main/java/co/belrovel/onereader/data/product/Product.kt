/*
 * Models an opened issue: a Product holds its pages in order and their direction, a Page holds its
 * image and its tappable boxes, and each Box subclass says what a tap opens: an article, a page, a
 * mail address, a link, a video or a zipped HTML piece. Positions pair two by two into spreads.
 */
package co.belrovel.onereader.data.product

import android.graphics.RectF
import android.net.Uri
import co.belrovel.onereader.data.article.IArticle
import java.io.File

data class Product(
    val pages: List<Page>,
    val direction: PageDirection,
    val title: String,
    val subtitle: String?,
    val hasArticles: Boolean
)

data class Page(val number: Int, val imagePath: String, val boxes: List<Box>)

enum class PageDirection {
    /**
     * Example for isLeftPage: position 3 is odd, so the test is (false == true), which is false
     * under LEFT_TO_RIGHT, a right page; under RIGHT_TO_LEFT it is (false == false), a left page.
     */
    LEFT_TO_RIGHT, RIGHT_TO_LEFT;

    /** Spreads pair the pages at positions 0-1, 2-3...; right to left, the first of a pair stands on the right. */
    fun isLeftPage(position: Int) = (position % 2 == 0) == (this == LEFT_TO_RIGHT)
}

/** The position of the first page of the spread that holds the page at [position]. */
fun spreadStart(position: Int) = position - position % 2

/** A tappable area of a page; [area] holds fractions of the page's width and height. */
abstract class Box(val area: RectF)

class ArticleBox(area: RectF, val article: IArticle) : Box(area)

class InternalLinkBox(area: RectF, val page: Int) : Box(area)

class MailLinkBox(area: RectF, val address: String) : Box(area)

class ExternalLinkBox(area: RectF, val url: String) : Box(area)

class InternalVideoBox(area: RectF, private val videoFile: File) : Box(area) {
    fun getVideoUri(): Uri = Uri.fromFile(videoFile)
}

class HTMLBox(area: RectF, private val htmlZipFile: File) : Box(area) {
    fun getHtmlZipFilePath(): String = htmlZipFile.path
}
