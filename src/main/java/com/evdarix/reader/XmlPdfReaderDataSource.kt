/*
 * Serves the reader's product and its article list from an issue folder. Both getters go through
 * load, which parses issue.xml with the DOM parser on first use and caches the Product. It then
 * hands the listener either that product or the articles list that parse stored beside it.
 * Articles are parsed before pages so that article boxes can point at them by mid.
 * getEvdarixArticle maps a reader article back to the kiosk's Article by id.
 */
package com.evdarix.reader

import android.content.Context
import android.graphics.RectF
import co.belrovel.onereader.data.article.ArticleWeb
import co.belrovel.onereader.data.article.IArticle
import co.belrovel.onereader.data.error.ReaderError
import co.belrovel.onereader.data.product.ArticleBox
import co.belrovel.onereader.data.product.Box
import co.belrovel.onereader.data.product.ExternalLinkBox
import co.belrovel.onereader.data.product.HTMLBox
import co.belrovel.onereader.data.product.InternalLinkBox
import co.belrovel.onereader.data.product.InternalVideoBox
import co.belrovel.onereader.data.product.MailLinkBox
import co.belrovel.onereader.data.product.Page
import co.belrovel.onereader.data.product.PageDirection
import co.belrovel.onereader.data.product.Product
import co.belrovel.onereader.data.session.ReaderSettings
import co.belrovel.onereader.repository.BaseListener
import co.belrovel.onereader.repository.ProductRepository
import com.evdarix.mlks.R
import com.evdarix.reader.summary.Article
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * A downloaded issue, described by the issue.xml of its folder (see stubs/sample-issue):
 * `<issue title subtitle direction="ltr|rtl">` holding `<article mid title rubric first last html image>`
 * and `<page number image>` elements; each page holds `<box type left top right bottom>` areas, as
 * fractions of the page, of type article (article=mid), link (page), mail (address), url (url),
 * video (file) or html (file, a zip). Paths are relative to the folder.
 */
class XmlPdfReaderDataSource(
    private val context: Context,
    private val issueXml: File,
    val readerSettings: ReaderSettings
) : ProductRepository {
    /**
     * Set only by a successful parse; while it is null, every load parses the file again.
     */
    private var product: Product? = null
    /**
     * Set by parse just before product, so once getArticles succeeds it never sees this empty
     * default.
     */
    private var articles: List<ArticleWeb> = emptyList()

    override fun getProduct(listener: BaseListener<Product>) {
        load(listener) { it }
    }

    override fun getArticles(listener: BaseListener<List<IArticle>>) {
        load(listener) { articles }
    }

    /**
     * Matches on the id parse took from the mid attribute; it gives null for any article before
     * the first successful load.
     */
    fun getEvdarixArticle(article: IArticle): Article? = articles.find { it.id == article.id }
        ?.let { Article(it.id, it.title, it.rubric, it.firstPage, it.lastPage) }

    /** Reads the issue once; an issue that can't be read is reported, and read again on the next call. */
    private fun <T> load(listener: BaseListener<T>, result: (Product) -> T) {
        // Any exception from parse becomes one ReaderError built from the issue error strings.
        // Causes include a missing file, bad XML, a number that won't parse, an unknown box type,
        // or an article box naming an unlisted mid.
        val loaded = product ?: try {
            parse()
        } catch (e: Exception) {
            // Returning here leaves load, so onSuccess is never called for a failed read.
            return listener.onError(
                ReaderError(context.getString(R.string.issue_error_title), context.getString(R.string.issue_error_message), R.drawable.issue_error, true)
            )
        }
        listener.onSuccess(result(loaded))
    }

    private fun parse(): Product {
        val folder = issueXml.parentFile
        val issue = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(issueXml).documentElement
        // A missing attribute reads as an empty string. A missing first or last therefore makes
        // toInt throw, while an empty image gives null and the article gets no image.
        val issueArticles = issue.elements("article").map {
            ArticleWeb(
                it["mid"], it["title"], it["rubric"], it["first"].toInt(), it["last"].toInt(),
                it["image"].takeIf(String::isNotEmpty)?.let { image -> File(folder, image).path },
                File(folder, it["html"])
            )
        }
        // Page numbers come from the number attribute, not from the order of the page elements.
        val pages = issue.elements("page").map { page ->
            Page(page["number"].toInt(), File(folder, page["image"]).path, page.elements("box").map { toBox(it, folder, issueArticles) })
        }
        // Any value other than rtl, a missing attribute included, reads as left to right.
        val direction = if (issue["direction"] == "rtl") PageDirection.RIGHT_TO_LEFT else PageDirection.LEFT_TO_RIGHT
        // Fields are assigned only after every page parsed, so a failing parse leaves articles and
        // product as they were.
        articles = issueArticles
        return Product(pages, direction, issue["title"], issue["subtitle"], issueArticles.isNotEmpty()).also { product = it }
    }

    private fun toBox(box: Element, folder: File, articles: List<ArticleWeb>): Box {
        // Edges are fractions of the page: left 0.1, top 0.2, right 0.5, bottom 0.4 covers 10% to
        // 50% of the width and 20% to 40% of the height.
        val area = RectF(box["left"].toFloat(), box["top"].toFloat(), box["right"].toFloat(), box["bottom"].toFloat())
        // If no parsed article has the box's mid, first throws NoSuchElementException, which load
        // reports like the unknown type below.
        return when (val type = box["type"]) {
            "article" -> ArticleBox(area, articles.first { it.id == box["article"] })
            "link" -> InternalLinkBox(area, box["page"].toInt())
            "mail" -> MailLinkBox(area, box["address"])
            "url" -> ExternalLinkBox(area, box["url"])
            "video" -> InternalVideoBox(area, File(folder, box["file"]))
            "html" -> HTMLBox(area, File(folder, box["file"]))
            else -> throw IllegalArgumentException("Unknown box type $type")
        }
    }

    /**
     * Per DOM getAttribute, a missing attribute gives an empty string, never null.
     */
    private operator fun Element.get(name: String): String = getAttribute(name)

    /**
     * getElementsByTagName searches every descendant in document order, not only direct children;
     * the cast holds because a lookup by tag name returns only elements.
     */
    private fun Element.elements(tag: String): List<Element> =
        getElementsByTagName(tag).let { nodes -> List(nodes.length) { nodes.item(it) as Element } }
}
