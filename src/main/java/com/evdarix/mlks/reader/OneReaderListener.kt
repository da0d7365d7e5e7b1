/*
 * Turns reader callbacks into KSEvent messages published on the shared ksEvent subject, and every
 * message carries the issue release. A page read first stores the page number per issue in shared
 * preferences, then publishes a move-to-page event. Opening or swiping an article sends a map of
 * the matching product article's details, and tapping a link, video or HTML box sends that box's
 * target. Sharing builds a link from the reader settings and both mids and opens a system chooser.
 * Text for speech comes from a web article's local HTML file with its head removed, turned into
 * plain text.
 */
package com.evdarix.mlks.reader

import android.content.Context
import android.net.Uri
import androidx.core.app.ShareCompat
import androidx.core.text.HtmlCompat
import co.belrovel.onereader.data.article.ArticleWeb
import co.belrovel.onereader.data.article.IArticle
import co.belrovel.onereader.data.article.TextToPlayState
import co.belrovel.onereader.data.product.Box
import co.belrovel.onereader.data.product.ExternalLinkBox
import co.belrovel.onereader.data.product.HTMLBox
import co.belrovel.onereader.data.product.InternalVideoBox
import co.belrovel.onereader.data.session.ReaderListener
import co.belrovel.onereader.feature.OneReaderActivity
import co.belrovel.onereader.repository.BaseListener
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.reader.XmlPdfReaderDataSource
import com.evdarix.reader.summary.Article
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.nio.charset.Charset
import org.apache.commons.io.FileUtils

/**
 * The issue mid is the preferences key and the first id in share links; issueRelease goes into
 * every event map.
 */
internal class OneReaderListener(
        val context: Context,
        val productRepo: XmlPdfReaderDataSource,
        val issue: KCIssue,
        val issueRelease: KCIssueRelease,
        val ksEvent: PublishSubject<KSEvent>
) : ReaderListener {

    private val logTag: String = OneReaderListener::class.java.name

    override fun onCloseButtonClickListener() {}

    override fun onIssuePageRead(pageNumber: Int, isCalledFromArticles: Boolean) {
        // The page is stored before the event is published, so a subscriber that reads the
        // preferences sees the new value.
        saveReadPage(pageNumber)
        onMoveToPageNumber(pageNumber)
    }

    override fun onIssueRead() {}

    /**
     * Not an interface override, so the reader does not call it through ReaderListener; whoever
     * calls it passes the slideshow resource name through unchanged.
     */
    fun onOpenSlideshowBoxWithResourceName(resourceName: String) {
        Log.i(logTag, "READER_OPEN_SLIDESHOW")
        val data: MutableMap<String, Any> = HashMap(2)
        data["release"] = issueRelease
        data["slideshow"] = resourceName
        ksEvent.onNext(KSEvent(KSEvent.Event.READER_OPEN_SLIDESHOW, data))
    }

    /**
     * Any Box type other than these three sends no event. The HTML box reports only the zip's file
     * name, so "/a/b/game.zip" is sent as "game.zip".
     */
    override fun onEnrichmentClicked(box: Box) {
        super.onEnrichmentClicked(box)
        when (box) {
            is ExternalLinkBox ->
                sendOpenLink(box.url)
            is InternalVideoBox ->
                sendOpenVideo(box.getVideoUri().toString())
            is HTMLBox ->
                sendOpenHtml5(File(box.getHtmlZipFilePath()).name)
        }
    }

    override fun onTextToPlayStateChanged(article: IArticle?, state: TextToPlayState?) {
        super.onTextToPlayStateChanged(article, state)
    }

    override fun onMiniSummaryOpened() {
        super.onMiniSummaryOpened()
    }

    override fun onShareClicked(article: IArticle) {
        super.onShareClicked(article)
        // Without the product article or a share URL there is no link to share.
        val productArticle: Article = productRepo.getEvdarixArticle(article) ?: return
        var shareUrl: String = productRepo.readerSettings.shareUrl ?: return
        // Only one trailing slash is dropped, so "base/" gives "base/share/article/{issue
        // mid}/{article mid}", while "base//" would keep one slash.
        if (shareUrl.endsWith("/")) {
            shareUrl = shareUrl.substring(0, shareUrl.length - 1)
        }
        val link = "$shareUrl/share/article/${issue.mid}/${productArticle.mid}"
        val shareIntent: ShareCompat.IntentBuilder = ShareCompat.IntentBuilder(context)
                .setType("text/plain")
                .setText(link)
        shareIntent.startChooser()
    }

    override fun onArticlesOpened(article: IArticle) {
        super.onArticlesOpened(article)
        sendOpenArticle(buildArticleMap(article))
    }

    override fun onArticleChange(article: IArticle) {
        super.onArticleChange(article)
        sendSwipeArticle(buildArticleMap(article))
    }

    override fun onSummaryOpened(isOpenedFromArticles: Boolean) {
        super.onSummaryOpened(isOpenedFromArticles)
    }

    /**
     * Any article that is not an ArticleWeb yields an empty string. An IOException from reading
     * the file is not caught and reaches the caller.
     */
    override fun getTextToPlay(article: IArticle): String {
        super.getTextToPlay(article)
        var text = ""
        if (article is ArticleWeb) {
            val htmlPath = Uri.parse(article.getUrl()).path
            val htmlFileContent = FileUtils.readFileToString(File(htmlPath), Charset.defaultCharset())
            val headStart = htmlFileContent.indexOf("<head>")
            // indexOf gives the tag's start, so adding the tag length moves headEnd just past
            // "</head>".
            val headEnd = htmlFileContent.indexOf("</head>") + "</head>".length
            // Where the file has both <head> and </head>, the head block is cut out so its
            // styles and title are not read aloud. For example,
            // "<html><head>x</head><body>Hi</body></html>" becomes "<html><body>Hi</body></html>".
            text = if (headStart < 0 || headEnd < headStart) htmlFileContent
                else String.format("%s%s", htmlFileContent.substring(0, headStart), htmlFileContent.substring(headEnd))
            // Runs of newlines, carriage returns and tabs are removed, not replaced by spaces, so
            // "Hi\nthere" becomes "Hithere".
            text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replace("[\\n\\r\\t]+".toRegex(), "")
        }
        return text
    }

    override fun onArticleBookMarkClicked(article: IArticle?, isBookmarked: Boolean, listener: BaseListener<Boolean>?) {
        super.onArticleBookMarkClicked(article, isBookmarked, listener)
    }

    override fun shouldOpenArticle(activity: OneReaderActivity?, article: IArticle): Boolean {
        return super.shouldOpenArticle(activity, article)
    }

    /**
     * With no matching product article the map is empty, and the open or swipe event is still sent
     * with it. Page numbers span the inclusive range, so pages 3 to 5 give [3, 4, 5], and a last
     * page below the first gives an empty list.
     */
    private fun buildArticleMap(article: IArticle): Map<String, Any> {
        val productArticle: Article? = productRepo.getEvdarixArticle(article)
        val articleMap: MutableMap<String, Any> = HashMap()
        if (null != productArticle) {
            articleMap["mid"] = productArticle.mid
            articleMap["title"] = productArticle.title
            articleMap["rubric"] = productArticle.rubric
            val pageNumbers: MutableList<Int> = ArrayList()
            for (i in productArticle.firstPageNumber..productArticle.lastPageNumber) {
                pageNumbers += i
            }
            articleMap["pageNumbers"] = pageNumbers
        }
        return articleMap
    }

    /**
     * Like the other send helpers, this pairs the release with one payload key and calls onNext on
     * the calling thread, so subscribers without their own scheduler run inside the reader
     * callback.
     */
    private fun sendOpenArticle(article: Map<String, Any?>) {
        Log.i(logTag, "READER_OPEN_ARTICLE")
        val data: MutableMap<String, Any?> = HashMap(2)
        data["release"] = issueRelease
        data["article"] = article
        ksEvent.onNext(KSEvent(KSEvent.Event.READER_OPEN_ARTICLE, data))
    }

    private fun sendSwipeArticle(article: Map<String, Any?>) {
        Log.i(logTag, "READER_SWIPE_ARTICLE")
        val data: MutableMap<String, Any?> = HashMap(2)
        data["release"] = issueRelease
        data["article"] = article
        ksEvent.onNext(KSEvent(KSEvent.Event.READER_SWIPE_ARTICLE, data))
    }

    private fun sendOpenVideo(videoFilePath: String) {
        Log.i(logTag, "READER_OPEN_VIDEO")
        val data: MutableMap<String, Any?> = HashMap(2)
        data["release"] = issueRelease
        data["video"] = videoFilePath
        ksEvent.onNext(KSEvent(KSEvent.Event.READER_OPEN_VIDEO, data))
    }

    private fun sendOpenHtml5(htmlFilePath: String) {
        Log.i(logTag, "READER_OPEN_HTML5")
        val data: MutableMap<String, Any?> = HashMap(2)
        data["release"] = issueRelease
        data["zipName"] = htmlFilePath
        ksEvent.onNext(KSEvent(KSEvent.Event.READER_OPEN_HTML5, data))
    }

    private fun sendOpenLink(link: String) {
        Log.i(logTag, "READER_OPEN_LINK")
        val data: MutableMap<String, Any?> = HashMap(2)
        data["release"] = issueRelease
        data["link"] = link
        ksEvent.onNext(KSEvent(KSEvent.Event.READER_OPEN_LINK, data))
    }

    /**
     * Public, so other code can publish a page move without storing it as read; onIssuePageRead
     * also uses it after saving.
     */
    fun onMoveToPageNumber(pageNumber: Int) {
        Log.i(logTag, "READER_MOVE_TO_PAGE")
        val data: MutableMap<String, Any?> = HashMap(2)
        data["release"] = issueRelease
        data["page"] = pageNumber
        ksEvent.onNext(KSEvent(KSEvent.Event.READER_MOVE_TO_PAGE, data))
    }

    private fun saveReadPage(pageNumber: Int) {
        // One int per issue mid, so each save overwrites the previous page. apply() updates the
        // in-memory values at once and writes to disk in the background.
        val prefs = context.getSharedPreferences("prefs_reader_pages", Context.MODE_PRIVATE)
        prefs.edit().let {
            it.putInt(issue.mid, pageNumber)
            it.apply()
        }
    }
}
