/*
 * Holds the reader screen's state for one reader session. updateProduct fetches the issue through
 * the session's product repository and publishes either the issue or its error on readerResult.
 * Only an issue that has articles goes on to load them. Once the articles arrive, setSelectedPage
 * is run again on the current page, so the per-page article count and the mini summary position
 * are computed from the new list. The pager reports scrolls through onScrollChange, which selects
 * the page and tells the host listener. getScrollPositionBaseOnRotation maps the selected page
 * back to a pager position, using the orientation and the session's double page setting.
 */
package co.belrovel.onereader.feature.reader.viewmodel

import android.content.res.Configuration
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import co.belrovel.onereader.OneReader
import co.belrovel.onereader.data.article.IArticle
import co.belrovel.onereader.data.error.ReaderError
import co.belrovel.onereader.data.product.Box
import co.belrovel.onereader.data.product.spreadStart
import co.belrovel.onereader.repository.BaseListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import co.belrovel.onereader.data.product.Product as ProductData

class ReaderViewModel(readerSessionId: String) : ViewModel() {
    sealed class OneReaderResult {
        data class Product(val product: ProductData) : OneReaderResult()
        data class Error(val error: ReaderError) : OneReaderResult()
    }

    sealed class ArticlesResult {
        object Loading : ArticlesResult()
        data class Success(val articles: List<IArticle>) : ArticlesResult()
    }

    /**
     * Fetched once, when the view model is built. Every repository call and every host
     * notification below goes through this session.
     */
    val readerSession = OneReader.getReaderSession(readerSessionId)
    private val _readerResult = MutableLiveData<OneReaderResult>()
    val readerResult: LiveData<OneReaderResult> = _readerResult
    /**
     * Starts at page 1, the same fallback getSelectedPage uses. The values are the issue's page
     * numbers, not pager indices: onScrollChange stores page.number, and
     * getScrollPositionBaseOnRotation searches the pages for that number.
     */
    private val _selectedPageLiveData = MutableLiveData(1)
    val selectedPageLiveData: LiveData<Int> = _selectedPageLiveData
    private val _currentArticlesLiveData = MutableLiveData<ArticlesResult>()
    val currentArticlesLiveData: LiveData<ArticlesResult> = _currentArticlesLiveData
    /** How many articles the selected page holds. */
    private val _availableArticlesForPageNumberLiveData = MutableLiveData<Int>()
    val availableArticlesForPageNumberLiveData: LiveData<Int> = _availableArticlesForPageNumberLiveData
    /** The position, in the mini summary, of the first article of the selected page. */
    private val _miniSummaryFirstPosition = MutableLiveData<Int>()
    val miniSummaryFirstPosition: LiveData<Int> = _miniSummaryFirstPosition

    /**
     * Set only by a successful fetch. Until then hasArticles is false,
     * getScrollPositionBaseOnRotation returns 0, and onScrollChange does nothing.
     */
    private var product: ProductData? = null
    /**
     * Stays empty until an article load succeeds. While it is empty, setSelectedPage reports 0
     * articles and leaves the mini summary position unchanged.
     */
    private var articles: List<IArticle> = emptyList()
    var didShowOnlyAvailableInPdf = false
    var isLandscapeMode = false
        private set
    val hasArticles get() = product?.hasArticles == true
    /**
     * True only when the session enables double pages and the last configuration passed to
     * onConfigurationChanged was landscape. Before the first such call it is false.
     */
    val isDoublePageDisplay get() = readerSession.readerSettings.enabledDoublePage && isLandscapeMode

    fun onConfigurationChanged(configuration: Configuration) {
        isLandscapeMode = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    fun updateProduct() {
        readerSession.productRepository.getProduct(object : BaseListener<ProductData> {
            override fun onSuccess(result: ProductData) {
                product = result
                _readerResult.value = OneReaderResult.Product(result)
                // The product is stored before the articles are requested, so hasArticles already
                // reads true when their result comes in.
                if (result.hasArticles) loadArticles()
            }

            override fun onError(error: ReaderError) {
                _readerResult.value = OneReaderResult.Error(error)
            }
        })
    }

    private fun loadArticles() {
        // Loading is published before the request, so observers can show placeholder rows until
        // the repository answers.
        _currentArticlesLiveData.value = ArticlesResult.Loading
        readerSession.productRepository.getArticles(object : BaseListener<List<IArticle>> {
            override fun onSuccess(result: List<IArticle>) {
                articles = result
                _currentArticlesLiveData.value = ArticlesResult.Success(result)
                // Applies the current page again, so the article count and first position come
                // from the list just loaded rather than from the empty one used before.
                setSelectedPage(getSelectedPage())
            }

            // Without its articles the issue still reads as pages.
            override fun onError(error: ReaderError) {
                _currentArticlesLiveData.value = ArticlesResult.Success(emptyList())
            }
        })
    }

    fun getSelectedPage(): Int = selectedPageLiveData.value ?: 1

    fun setSelectedPage(pageNumber: Int) {
        _selectedPageLiveData.value = pageNumber
        // An article covers every page from firstPage to lastPage, both included. For example,
        // articles spanning pages 3..5 and 5..6 both match page 5, which gives a count of 2.
        val pageArticles = articles.filter { pageNumber in it.firstPage..it.lastPage }
        _availableArticlesForPageNumberLiveData.value = pageArticles.size
        // On a page with no article the previous first position is kept, not cleared. In the
        // example above, the position is the index of the 3..5 article in the full list.
        pageArticles.firstOrNull()?.let { _miniSummaryFirstPosition.value = articles.indexOf(it) }
    }

    /** The pager position of the selected page, or of the first page of its spread in double page display. */
    fun getScrollPositionBaseOnRotation(): Int {
        // indexOfFirst gives -1 when no page has the selected number, and coerceAtLeast turns that
        // into 0. With no product the result is also 0. For example, pages numbered 1, 2, 3 with
        // page 3 selected give position 2.
        val position = product?.pages?.indexOfFirst { it.number == getSelectedPage() }?.coerceAtLeast(0) ?: 0
        return if (isDoublePageDisplay) spreadStart(position) else position
    }

    /** Selects the page at the pager [position] and reports it read; -1, no page fully in view, does nothing. */
    fun onScrollChange(position: Int, animate: Boolean = false) {
        // Any position outside the page list, and a missing product, both end the call here
        // without touching the selection.
        val page = product?.pages?.getOrNull(position) ?: return
        setSelectedPage(page.number)
        // The host is told on every call, after the selection changes, so scrolling back to a page
        // reports it again.
        readerSession.readerListener?.onIssuePageRead(page.number, false)
    }

    /**
     * index must be a position in the article list loaded here, in its order, as the mini summary
     * shows it. The result is that article's first page number.
     */
    fun getTargetPageForArticleIndex(index: Int): Int = articles[index].firstPage

    /**
     * Long press is offered only if at least one page carries boxes. With no product it stays off.
     */
    fun shouldEnabledLongPress(): Boolean = product?.pages?.any { it.boxes.isNotEmpty() } == true

    fun onEnrichmentClicked(box: Box) {
        readerSession.readerListener?.onEnrichmentClicked(box)
    }

    /**
     * Only the expanded and half-expanded states notify the host. Each call in either state
     * notifies, so moving from half-expanded to expanded sends two events.
     */
    fun onMiniSummaryStateChanges(newState: Int) {
        if (newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            readerSession.readerListener?.onMiniSummaryOpened()
        }
    }
}

/**
 * Ignores modelClass and always builds a ReaderViewModel for the given session id, so it only
 * serves requests for that class.
 */
class ReaderViewModelFactory(private val readerSessionId: String) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ReaderViewModel(readerSessionId) as T
}
