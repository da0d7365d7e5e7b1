/*
 * Backs the summary screen for one reader session. It tells the host that the summary opened when
 * it is built, fetches the issue on request, and loads the articles from which it derives the
 * rubric tabs. Selecting a rubric publishes that rubric's articles. A bookmark goes through the
 * host listener and then publishes the current rubric again. It also turns articles and rubrics
 * into adapter models, including fixed numbers of placeholder rows while loading. Until
 * observeArticles succeeds, any rubric selection publishes an empty list.
 */
package co.belrovel.onereader.feature.summary.viewmodel

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import co.belrovel.onereader.OneReader
import co.belrovel.onereader.data.DisplayMode
import co.belrovel.onereader.data.SharedPrefKeys
import co.belrovel.onereader.data.article.IArticle
import co.belrovel.onereader.data.error.ReaderError
import co.belrovel.onereader.feature.summary.view.adapter.RubricsAdapter
import co.belrovel.onereader.feature.summary.view.adapter.SummaryAdapter
import co.belrovel.onereader.repository.AssetsRepository
import co.belrovel.onereader.repository.BaseListener
import co.belrovel.onereader.data.product.Product as ProductData

class SummaryViewModel(
    readerSessionId: String,
    private val assetsRepository: AssetsRepository,
    preferences: SharedPreferences,
    isOpenedFromArticles: Boolean,
    private val allRubricTitle: String
) : ViewModel() {
    sealed class OneReaderResult {
        data class Product(val product: ProductData) : OneReaderResult()
        data class Error(val error: ReaderError) : OneReaderResult()
    }

    sealed class OneReaderRubricResult {
        object Loading : OneReaderRubricResult()
        data class Success(val rubrics: ArrayList<String>) : OneReaderRubricResult()
        object Failure : OneReaderRubricResult()
    }

    private val readerSession = OneReader.getReaderSession(readerSessionId)
    private val _readerResult = MutableLiveData<OneReaderResult>()
    val readerResult: LiveData<OneReaderResult> = _readerResult
    private val _rubricsLiveData = MutableLiveData<OneReaderRubricResult>()
    val rubricsLiveData: LiveData<OneReaderRubricResult> = _rubricsLiveData
    private val _articlesByRubricLiveData = MutableLiveData<ArrayList<IArticle?>>()
    val articlesByRubricLiveData: LiveData<ArrayList<IArticle?>> = _articlesByRubricLiveData
    /**
     * When no display mode is stored, AUTO is used.
     */
    val displayMode = DisplayMode.valueOf(preferences.getString(SharedPrefKeys.DISPLAY_MODE.key, null) ?: DisplayMode.AUTO.name)
    private var articles: List<IArticle> = emptyList()
    /**
     * Starts with the all-rubrics title alone, so position 0 always means every article, both
     * before and after loading.
     */
    private var rubrics = arrayListOf(allRubricTitle)
    /**
     * Remembered so that a bookmark change can publish the same rubric's list again.
     */
    private var selectedRubric = 0

    init {
        // Runs once per view model instance. A ViewModel survives configuration changes, so
        // rotating the screen does not report the opening again.
        readerSession.readerListener?.onSummaryOpened(isOpenedFromArticles)
    }

    fun updateProduct() {
        readerSession.productRepository.getProduct(object : BaseListener<ProductData> {
            override fun onSuccess(result: ProductData) {
                _readerResult.value = OneReaderResult.Product(result)
            }

            override fun onError(error: ReaderError) {
                _readerResult.value = OneReaderResult.Error(error)
            }
        })
    }

    /** Loads the articles; the rubrics are "All", then each rubric once, in issue order. */
    fun observeArticles() {
        // Loading is published before the request, so the screen can show rubric placeholders.
        _rubricsLiveData.value = OneReaderRubricResult.Loading
        readerSession.productRepository.getArticles(object : BaseListener<List<IArticle>> {
            override fun onSuccess(result: List<IArticle>) {
                articles = result
                // distinct keeps first occurrences in order. For example, articles with rubrics
                // News, Sport, News give the tabs All, News, Sport.
                rubrics = arrayListOf(allRubricTitle).apply { addAll(result.map { it.rubric }.distinct()) }
                _rubricsLiveData.value = OneReaderRubricResult.Success(rubrics)
            }

            override fun onError(error: ReaderError) {
                // On failure the articles and rubrics from any earlier success are kept.
                _rubricsLiveData.value = OneReaderRubricResult.Failure
            }
        })
    }

    /** Position 0, "All", lists every article; another lists its rubric's. */
    fun onSelectedRubricChange(position: Int) {
        selectedRubric = position
        // With the tabs All, News, Sport, position 2 lists only the Sport articles, in issue
        // order. Position 0 skips filtering.
        val selected = if (position == 0) articles else articles.filter { it.rubric == rubrics[position] }
        // Copied into a new list, so the published value is not the stored articles list itself.
        _articlesByRubricLiveData.value = ArrayList(selected)
    }

    fun convertArticleToModel(article: IArticle) =
        SummaryAdapter.Model(article.title, article.rubric, article.isBookmarked).apply {
            // The image loads when the adapter binds the row, using the session's face crop
            // setting as it is at that moment.
            loadImage = { assetsRepository.loadArticleImage(it, article, readerSession.readerSettings.isFaceCropEnabled) }
        }

    fun convertRubricToModel(rubric: String) = RubricsAdapter.Model(rubric)

    /**
     * Four rubric placeholders while loading. When not loading, an empty list is returned, which
     * removes them from the adapter.
     */
    fun getRubricsLoadingModel(isVisible: Boolean) = List(if (isVisible) 4 else 0) { RubricsAdapter.Model(null) }

    fun getArticlesLoadingModel(isVisible: Boolean) = List(if (isVisible) 6 else 0) { SummaryAdapter.Model(null, null, false) }

    /** Asks the host to flip the bookmark, keeps the state it reports, lists it and calls [onDone]. */
    fun onArticleBookmarkClicked(article: IArticle, onDone: () -> Unit) {
        readerSession.readerListener?.onArticleBookMarkClicked(article, !article.isBookmarked, object : BaseListener<Boolean> {
            override fun onSuccess(result: Boolean) {
                // The article object is changed in place, so every list holding it sees the new
                // state.
                article.isBookmarked = result
                // Publishing the same rubric again rebuilds the models. The bookmarked model now
                // differs in equals, so the diff rebinds that row.
                onSelectedRubricChange(selectedRubric)
                onDone()
            }

            override fun onError(error: ReaderError) = Unit
        })
    }
}

/**
 * Ignores modelClass and always builds a SummaryViewModel with the arguments given here.
 */
class SummaryViewModelFactory(
    private val readerSessionId: String,
    private val assetsRepository: AssetsRepository,
    private val preferences: SharedPreferences,
    private val isOpenedFromArticles: Boolean,
    private val allRubricTitle: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SummaryViewModel(readerSessionId, assetsRepository, preferences, isOpenedFromArticles, allRubricTitle) as T
}
