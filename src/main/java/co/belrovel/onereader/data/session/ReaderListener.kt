/*
 * Declares the callbacks a host app implements to follow and steer the reader; only close, page
 * read and issue read must be written, and the rest default to doing nothing.
 */
package co.belrovel.onereader.data.session

import co.belrovel.onereader.data.article.IArticle
import co.belrovel.onereader.data.article.TextToPlayState
import co.belrovel.onereader.data.product.Box
import co.belrovel.onereader.feature.OneReaderActivity
import co.belrovel.onereader.repository.BaseListener

/** What the reader tells its host app. */
interface ReaderListener {
    fun onCloseButtonClickListener()
    fun onIssuePageRead(pageNumber: Int, isCalledFromArticles: Boolean)
    fun onIssueRead()
    fun onEnrichmentClicked(box: Box) {}
    fun onTextToPlayStateChanged(article: IArticle?, state: TextToPlayState?) {}
    fun onMiniSummaryOpened() {}
    fun onShareClicked(article: IArticle) {}
    fun onArticlesOpened(article: IArticle) {}
    fun onArticleChange(article: IArticle) {}
    fun onSummaryOpened(isOpenedFromArticles: Boolean) {}
    /**
     * The default gives empty text, which ArticlesFragment takes as nothing to read aloud.
     */
    fun getTextToPlay(article: IArticle): String = ""
    /** [isBookmarked] is the bookmark state asked for; the host reports the state it kept to [listener]. */
    fun onArticleBookMarkClicked(article: IArticle?, isBookmarked: Boolean, listener: BaseListener<Boolean>?) {
        // By default the requested state is reported back unchanged, as if the host kept it.
        listener?.onSuccess(isBookmarked)
    }
    fun shouldOpenArticle(activity: OneReaderActivity?, article: IArticle): Boolean = true
}
