/*
 * Shows an issue's summary panel, with rubrics in a horizontal list and the selected rubric's
 * articles in a vertical list. onCreate takes the reader session id, from saved state or from
 * newInstance, and builds the view model. onViewCreated animates the panel in, requests the
 * product, wires both recyclers and starts observing three LiveData streams. The product result
 * sets the rubric layout direction and the toolbar, then starts article observation. Rubric
 * results switch between loading placeholders, failure and a fresh selection. A back press plays
 * the exit animation, then sends back to the activity again and hands any clicked article to the
 * articles or reader fragment.
 */
package co.belrovel.onereader.feature.summary

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.LinearLayoutManager
import co.belrovel.onereader.OneReader
import co.belrovel.onereader.R
import co.belrovel.onereader.data.DisplayMode
import co.belrovel.onereader.data.SharedPrefKeys
import co.belrovel.onereader.data.article.IArticle
import co.belrovel.onereader.data.product.PageDirection
import co.belrovel.onereader.data.product.Product
import co.belrovel.onereader.databinding.OrSummaryFragmentBinding
import co.belrovel.onereader.feature.article.ArticlesFragment
import co.belrovel.onereader.feature.base.model.ToolbarModel
import co.belrovel.onereader.feature.base.view.ORSnackBar
import co.belrovel.onereader.feature.base.view.layout.CenterLayoutManager
import co.belrovel.onereader.feature.base.view.setDefaultMarginsStartEnd
import co.belrovel.onereader.feature.base.view.setDisplayMode
import co.belrovel.onereader.feature.base.view.updateView
import co.belrovel.onereader.feature.reader.ReaderFragment
import co.belrovel.onereader.feature.summary.view.adapter.RubricsAdapter
import co.belrovel.onereader.feature.summary.view.adapter.SummaryAdapter
import co.belrovel.onereader.feature.summary.viewmodel.SummaryViewModel
import co.belrovel.onereader.feature.summary.viewmodel.SummaryViewModelFactory
import co.belrovel.onereader.repository.AssetsRepository
import co.belrovel.onereader.utils.animateEnterAlpha
import co.belrovel.onereader.utils.animateExitAlpha
import co.belrovel.onereader.utils.translateFromLeftToRight
import co.belrovel.onereader.utils.translateFromRightToLeft
import com.google.android.material.snackbar.Snackbar

/**
 * A [Fragment] displaying a summary of the issue.
 */
public class SummaryFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws from the !! operator.
     */
    private var _binding: OrSummaryFragmentBinding? = null
    private val binding get() = _binding!!

    private val rubricsAdapter: RubricsAdapter by lazy { RubricsAdapter() }
    private val centerLayoutManager: CenterLayoutManager by lazy {
        // Built lazily on first use in setupRecyclers, before the product arrives; the isInitialized
        // check keeps this from throwing, and onOneReaderResult sets the product's direction.
        CenterLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL,
            ::product.isInitialized && product.direction == PageDirection.RIGHT_TO_LEFT
        )
    }

    private val articlesAdapter: SummaryAdapter by lazy { SummaryAdapter() }
    private val linearLayoutManager by lazy { LinearLayoutManager(requireContext()) }

    private lateinit var readerSessionId: String
    private lateinit var assetsRepository: AssetsRepository
    private lateinit var viewModel: SummaryViewModel
    /**
     * Found by class-name tag in the parent fragment manager and null when that fragment is
     * absent; used after exit to open the clicked article.
     */
    private var readerFragment: ReaderFragment? = null
    /**
     * Whether this is null is passed to the view model factory, and a non-null value takes
     * priority over readerFragment when the clicked article is handed on.
     */
    private var articlesFragment: ArticlesFragment? = null
    private lateinit var product: Product
    /**
     * Set when an article row is clicked and read only once the exit animation ends.
     */
    private var selectedArticle: IArticle? = null
    /**
     * True while the exit animation runs, so repeated back presses do not start it again.
     */
    private var isExiting = false
    /**
     * Set by newInstance or by saved state, and applied to the articles list only on the first
     * non-empty submission.
     */
    private var currentArticlesPosition = 0
    private var isInitialScrollDone = false

    /**
     * While true, onBackPressed consumes back and animates out; the exit animation sets it to
     * false so the next back reaches the activity.
     */
    public var handlesBack: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null && savedInstanceState.containsKey(READER_SESSION_ID)) {
            readerSessionId = savedInstanceState.getString(READER_SESSION_ID)!!
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_ARTICLES_POSITION)) {
            currentArticlesPosition = savedInstanceState.getInt(CURRENT_ARTICLES_POSITION)
        }

        val preferences = requireContext().getSharedPreferences(
            SharedPrefKeys.SHARED_PREFERENCES_NAME.key,
            Context.MODE_PRIVATE
        )

        val readerSession = OneReader.getReaderSession(readerSessionId)
        assetsRepository = readerSession.assetsRepository
        articlesFragment =
            parentFragmentManager.findFragmentByTag(ArticlesFragment::class.java.name)
                    as ArticlesFragment?

        readerFragment = parentFragmentManager.findFragmentByTag(ReaderFragment::class.java.name)
                as ReaderFragment?

        val summaryViewModelFactory = SummaryViewModelFactory(
            readerSessionId,
            assetsRepository,
            preferences,
            articlesFragment != null,
            allRubricTitle = requireContext().getString(R.string.or_summary_all_rubric)
        )

        // The provider is scoped to this fragment, so the view model survives configuration
        // changes and the factory runs only when none exists yet.
        viewModel = ViewModelProvider(this, summaryViewModelFactory)[SummaryViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = OrSummaryFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view teardown, including after the exit animation, so the articles
        // fragment (if present) updates its articles.
        articlesFragment?.updateArticles()
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(READER_SESSION_ID, readerSessionId)
        // Stores the first visible article row so a recreated fragment restores it through
        // currentArticlesPosition.
        outState.putInt(
            CURRENT_ARTICLES_POSITION,
            linearLayoutManager.findFirstVisibleItemPosition()
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        animateEnter()

        // LiveData delivers its latest value to observers once the view lifecycle is started, so
        // requesting the product before attaching observers below loses nothing.
        viewModel.updateProduct()

        initClickListeners()

        setupRecyclers()
        observeReaderResult()
        observeRubrics()
        observeArticles()
    }

    public fun initClickListeners() {
        // Both the close button and the dimmed background go through the activity's back handling,
        // so closing follows the same path as a hardware back press.
        binding.toolbar.closeButton.setOnClickListener {
            activity?.onBackPressed()
        }

        binding.transparentBackground.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun setupRecyclers() {
        binding.articlesRecycler.layoutManager = linearLayoutManager
        binding.articlesRecycler.adapter = articlesAdapter

        binding.rubricsRecycler.layoutManager = centerLayoutManager
        binding.rubricsRecycler.adapter = rubricsAdapter
    }

    private fun observeReaderResult() {
        // distinctUntilChanged drops results equal to the previous one, so an unchanged product
        // does not redo the toolbar or restart article observation.
        viewModel.readerResult.distinctUntilChanged().observe(viewLifecycleOwner) { result ->
            onOneReaderResult(result)
        }
    }

    private fun observeRubrics() {
        viewModel.rubricsLiveData.distinctUntilChanged().observe(viewLifecycleOwner) { result ->
            onRubricResult(result)
        }
    }

    private fun observeArticles() {
        // No distinct filter here: every emission rebuilds and resubmits the article models.
        viewModel.articlesByRubricLiveData.observe(viewLifecycleOwner) {
            onArticlesChanged(it)
        }
    }

    private fun onOneReaderResult(result: SummaryViewModel.OneReaderResult) = when (result) {
        is SummaryViewModel.OneReaderResult.Product -> {
            this.product = result.product
            // The layout manager may already exist with reverseLayout false, so the direction is
            // applied here once the product is known.
            centerLayoutManager.reverseLayout = product.direction == PageDirection.RIGHT_TO_LEFT
            updateToolbar()
            // Article observation starts only after a product has arrived, since the toolbar and
            // layout direction depend on it.
            viewModel.observeArticles()
        }
        is SummaryViewModel.OneReaderResult.Error -> {

        }
    }

    private fun onRubricResult(result: SummaryViewModel.OneReaderRubricResult) = when (result) {
        is SummaryViewModel.OneReaderRubricResult.Success -> showRubrics(result.rubrics)
        is SummaryViewModel.OneReaderRubricResult.Loading -> {
            setLoadingState()
        }
        SummaryViewModel.OneReaderRubricResult.Failure -> showRubricsFailure()
    }

    private fun showRubricsFailure() {
        // Loading placeholders are hidden, and layout resumes so that they leave the screen.
        setLoadingState(isVisible = false)
        binding.articlesRecycler.suppressLayout(false)
        binding.rubricsRecycler.suppressLayout(false)
    }


    /**
     * An empty list is ignored, so the adapter keeps its previous content; null entries are
     * skipped, so [a, null, b] yields two rows.
     */
    private fun onArticlesChanged(articles: ArrayList<IArticle?>) {
        articles.takeIf { it.isNotEmpty() }?.let {
            val models = ArrayList<SummaryAdapter.Model>()

            articles.forEach { article ->
                if (article == null) return@forEach
                // Each row's callbacks capture their own article, so a click acts on that article
                // rather than on a position that may shift.
                val model = viewModel.convertArticleToModel(article = article).also {
                    it.onBookmarkClicked = { onArticleBookmarkClicked(article) }
                    it.onClickListener = { onArticleClicked(article) }
                }
                models.add(model)
            }

            articlesAdapter.submitList(models)

            // Restore the saved scroll position only once, so that later list updates
            // keep the position where the user was
            if (isInitialScrollDone.not()) {
                linearLayoutManager.scrollToPositionWithOffset(currentArticlesPosition, 0)
                isInitialScrollDone = true
            }
        }
    }

    private fun showRubrics(rubrics: ArrayList<String>) {
        // Undoes the layout suppression set by setLoadingState before real rubrics replace the
        // placeholders.
        binding.articlesRecycler.suppressLayout(false)
        binding.rubricsRecycler.suppressLayout(false)

        val rubricViewModels = ArrayList<RubricsAdapter.Model>(rubrics.size)
        // Each rubric's click passes its index in this list, so the index must match the order
        // submitted below.
        rubrics.forEachIndexed { index, rubric ->
            rubricViewModels.add(
                viewModel.convertRubricToModel(rubric)
                    .apply { onClickListener = { onRubricSelected(index) } }
            )
        }

        rubricsAdapter.submitList(rubricViewModels)

        // Every new rubric list resets the selection to the first entry and filters articles by
        // it.
        onRubricSelected(0)
    }

    /**
     * Layout is frozen while placeholder lists are shown; showRubricsFailure calls this with false
     * to submit hidden placeholders.
     */
    private fun setLoadingState(isVisible: Boolean = true) {
        binding.rubricsRecycler.suppressLayout(true)
        rubricsAdapter.submitList(viewModel.getRubricsLoadingModel(isVisible))

        binding.articlesRecycler.suppressLayout(true)
        articlesAdapter.submitList(viewModel.getArticlesLoadingModel(isVisible))
    }

    private fun updateToolbar() {
        binding.toolbar.updateView(
            ToolbarModel(
                getString(R.string.or_summary),
                product.subtitle,
                null,
                null
            )
        )

        binding.toolbar.setDefaultMarginsStartEnd()

        binding.toolbar.setDisplayMode(viewModel.displayMode)
        // The when covers AUTO, DARK and LIGHT exhaustively, so a new DisplayMode value needs a
        // branch here to compile.
        val summaryBackgroundColor = when (viewModel.displayMode) {
            DisplayMode.AUTO -> ContextCompat.getColor(requireContext(), R.color.or_summary_background)
            DisplayMode.DARK -> ContextCompat.getColor(requireContext(), R.color.or_summary_background_dark)
            DisplayMode.LIGHT -> ContextCompat.getColor(requireContext(), R.color.or_summary_background_light)
        }

        binding.summaryConstraint.setBackgroundColor(summaryBackgroundColor)
    }

    /**
     * Returns whether back was consumed; during the exit animation it still returns true without
     * restarting it, and after the animation it returns false.
     */
    public fun onBackPressed(): Boolean {
        if (handlesBack && !isExiting) {
            animateExit()
        }

        return handlesBack
    }

    private fun onArticleBookmarkClicked(article: IArticle) {
        viewModel
            .onArticleBookmarkClicked(article) {
                view?.apply {
                    ORSnackBar.showCustomSnackBar(
                        this,
                        Snackbar.LENGTH_SHORT
                    )
                }
            }
    }

    /**
     * The article is only recorded here; back triggers the exit animation, and the article is
     * opened after it ends.
     */
    private fun onArticleClicked(article: IArticle) {
        selectedArticle = article

        requireActivity().onBackPressed()
    }

    private fun onRubricSelected(position: Int) {
        viewModel.onSelectedRubricChange(position)
        rubricsAdapter.setSelectedRubric(position)
        // Scrolls the selected rubric to offset 0 from the start edge, which follows reverseLayout
        // for right-to-left products.
        centerLayoutManager.scrollToPositionWithOffset(position, 0)
    }

    private fun animateEnter() {
        binding.summaryConstraint.translateFromRightToLeft()
        binding.transparentBackground.animateEnterAlpha()
    }

    private fun animateExit() {
        isExiting = true
        // Inside the end callback, handlesBack is cleared before calling back again so the
        // fragment does not intercept that second press. Then the selected article goes to
        // articlesFragment, or to readerFragment when articlesFragment is null or its call yields
        // null.
        binding.summaryConstraint.translateFromLeftToRight {
            // Stop intercepting back so the activity handles the next back press
            handlesBack = false
            isExiting = false

            activity?.onBackPressed()

            selectedArticle?.let { article ->
                articlesFragment?.moveToArticle(article)
                    ?: readerFragment?.openArticle(article)
            }
        }

        binding.transparentBackground.animateExitAlpha()
    }

    public companion object {
        private const val READER_SESSION_ID = "readerSessionId"
        private const val CURRENT_ARTICLES_POSITION = "currentArticlesPosition"

        /**
         * Values are set on fields rather than arguments, so after recreation they come back only
         * through onSaveInstanceState.
         */
        public fun newInstance(readerSessionId: String, currentArticlesPosition: Int): SummaryFragment {
            val fragment = SummaryFragment()
            fragment.readerSessionId = readerSessionId
            fragment.currentArticlesPosition = currentArticlesPosition
            return fragment
        }
    }
}
