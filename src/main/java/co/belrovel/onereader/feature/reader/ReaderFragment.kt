/*
 * Runs a paged reader screen: a horizontal, snapping list of pages, a toolbar, and a bottom sheet
 * that holds a strip of page thumbnails (the flat plan) and a mini summary of articles. onCreate
 * resolves the session id and builds the ViewModel. onViewCreated loads an optional cover and then
 * calls initViews, either at once or when the shared-element transition ends. initViews wires the
 * views, asks the ViewModel for the product and observes the result; a product result binds the
 * lists and starts observing the selected page. The shared flag appBarHidden decides whether both
 * the toolbar and the sheet are shown, and userTouched with hideFlatPlanRunnable hides them again
 * after a page change if the user does not touch anything.
 */
package co.belrovel.onereader.feature.reader

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.Transition
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import androidx.annotation.UiThread
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.OneReader
import co.belrovel.onereader.R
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
import co.belrovel.onereader.data.session.ReaderListener
import co.belrovel.onereader.data.session.ReaderSession
import co.belrovel.onereader.data.session.ReaderSettings
import co.belrovel.onereader.databinding.ReaderFragmentBinding
import co.belrovel.onereader.feature.OneReaderActivity
import co.belrovel.onereader.feature.base.view.initProgress
import co.belrovel.onereader.feature.base.view.showSummaryButton
import co.belrovel.onereader.feature.base.view.updateProgress
import co.belrovel.onereader.feature.base.view.updateViews
import co.belrovel.onereader.feature.base.view.layout.CenterLayoutManager
import co.belrovel.onereader.feature.reader.model.AdapterPageModel
import co.belrovel.onereader.feature.reader.view.adapter.FlatPlanAdapter
import co.belrovel.onereader.feature.reader.view.adapter.PagesAdapter
import co.belrovel.onereader.feature.reader.view.listener.FlatPlanPageClickListener
import co.belrovel.onereader.feature.reader.view.listener.PagesNavigationListener
import co.belrovel.onereader.feature.reader.view.viewholder.PageViewHolder
import co.belrovel.onereader.feature.reader.viewmodel.ReaderViewModel
import co.belrovel.onereader.feature.reader.viewmodel.ReaderViewModelFactory
import co.belrovel.onereader.feature.summary.view.adapter.MiniSummaryAdapter
import co.belrovel.onereader.feature.summary.view.listener.MiniSummaryTouchListener
import co.belrovel.onereader.manager.NavigationManager
import co.belrovel.onereader.repository.AssetsRepository
import co.belrovel.onereader.repository.ProductRepository
import co.belrovel.onereader.utils.SimpleGlideListener
import co.belrovel.onereader.utils.animateAlpha
import co.belrovel.onereader.utils.animateBackgroundTintChange
import co.belrovel.onereader.utils.animateTextColorChange
import co.belrovel.onereader.utils.hide
import co.belrovel.onereader.utils.isTabletScreen
import co.belrovel.onereader.utils.setProgressWithAnimation
import co.belrovel.onereader.utils.show
import co.belrovel.onereader.utils.translateToTop
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * readerSessionId must be set by newInstance or restored from the saved bundle before onCreate
 * reads it; otherwise reading the lateinit property throws.
 */
class ReaderFragment : Fragment() {
    private lateinit var viewModel: ReaderViewModel
    private lateinit var readerSessionId: String
    private lateinit var assetsRepository: AssetsRepository
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var flatPlanLayoutManager: CenterLayoutManager
    private lateinit var scrollListener: RecyclerView.OnScrollListener
    private var _binding: ReaderFragmentBinding? = null
    /**
     * The cover fields are set only by the first newInstance and are not saved in the bundle, so a
     * recreated fragment takes the no-cover branch of loadCoverImage.
     */
    private var coverUrl: String? = null
    private var coverAspectRatio: Float? = null
    /**
     * This field is read only when pagesAdapterLazy is first accessed (in initPages), so a bitmap
     * assigned after that never reaches the adapter.
     */
    private var coverBitmap: Bitmap? = null
    private val pagerSnapHelper = PagerSnapHelper()
    /**
     * Stays true until the views are initialized by one of the two paths in loadCoverImage;
     * onTransitionEnd checks it so that initViews never runs twice.
     */
    private var isInitialTransition = true
    /**
     * Holds the toolbar visibility; setAppBarHidden moves the toolbar and the sheet together so
     * that they never disagree.
     */
    private var appBarHidden = false
    /**
     * These two fields defer an article click made while the sheet is showing: the sheet is hidden
     * first, and bottomSheetCallback replays the click once the state reaches STATE_HIDDEN.
     */
    private var shouldOpenArticle = false
    private var pendingArticle: IArticle? = null
    /**
     * This value is lazy because binding exists only after onCreateView, so the first access must
     * come after the view is inflated.
     */
    private val sheetBehaviorLazy = lazy { BottomSheetBehavior.from(binding.flatPlan.flatPlanConstraint) }
    private val miniSummaryTouchListenerLazy = lazy { MiniSummaryTouchListener(sheetBehavior) }
    private val hideDelayMillis = 1000L
    /**
     * Starts as true so that nothing auto-hides until a page change sets it to false; page taps,
     * touches on the app-bar space or the flat plan, and onPause set it back to true, which turns
     * a pending hideFlatPlanRunnable into a no-op.
     */
    private var userTouched = true

    /**
     * The adapter is built with single-page display; bindProduct later switches it to the
     * ViewModel's double-page mode.
     */
    private val pagesAdapterLazy = lazy {
        PagesAdapter(
            isDoublePage = false,
            assetsRepository = assetsRepository,
            coverBitmap = coverBitmap,
            clickFunction = ::onPagesViewClicked,
            enrichmentClickFunction = ::onEnrichmentClicked
        )
    }

    /**
     * This lazy reads settings from viewModel, so it must not be touched before onCreate assigns
     * viewModel.
     */
    private val flatPlanAdapterLazy =
        lazy { FlatPlanAdapter(viewModel.readerSession.readerSettings.enabledDoublePage, assetsRepository) }

    private val miniSummaryAdapterLazy = lazy {
        MiniSummaryAdapter(
            assetsRepository = assetsRepository,
            isFaceCropEnabled = viewModel.readerSession.readerSettings.isFaceCropEnabled,
            clickFunction = ::onArticleClicked
        )
    }

    /**
     * This layout manager is shared by the mini summary list and onMiniSummaryPositionChanged,
     * which drives smooth scrolls through it.
     */
    private val miniSummaryLayoutManager: LinearLayoutManager = LinearLayoutManager(context)

    private val miniSummaryScrollerLazy = lazy {
        object : LinearSmoothScroller(context) {
            /**
             * The scroller is reused for every position change and always aligns the target with
             * the list start: with viewStart 300 and boxStart 0, it returns -300, which moves the
             * item 300 px back to the start edge.
             */
            override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int
            ): Int {
                // Aligns the target item with the start of the list
                return boxStart - viewStart
            }
        }
    }

    private val pagesAdapter: PagesAdapter by pagesAdapterLazy
    /**
     * Throws if read before onCreateView or after onDestroyView, where _binding is null.
     */
    private val binding get() = _binding!!
    private val flatPlanAdapter: FlatPlanAdapter by flatPlanAdapterLazy
    private val miniSummaryAdapter: MiniSummaryAdapter by miniSummaryAdapterLazy
    private val miniSummaryScroller: RecyclerView.SmoothScroller by miniSummaryScrollerLazy
    private val sheetBehavior: BottomSheetBehavior<ConstraintLayout>
        get() = sheetBehaviorLazy.value
    private val miniSummaryTouchListener get() = miniSummaryTouchListenerLazy.value

    companion object {
        /**
         * This is the bundle key under which onSaveInstanceState stores the session id and from
         * which onCreate restores it.
         */
        private const val READER_SESSION_ID_KEY = "READER_SESSION_ID_KEY"

        /**
         * The values are written straight into fields instead of fragment arguments, so only
         * readerSessionId survives recreation, through onSaveInstanceState.
         */
        fun newInstance(
            readerSessionId: String,
            coverUrl: String? = null,
            coverAspectRatio: Float? = null
        ): ReaderFragment {
            val readerFragment = ReaderFragment()
            readerFragment.readerSessionId = readerSessionId
            readerFragment.coverUrl = coverUrl
            readerFragment.coverAspectRatio = coverAspectRatio
            return readerFragment
        }

        /**
         * Registers a new ReaderSession with OneReader and builds the fragment from the id it
         * returns, with no cover.
         */
        fun newInstance(
            context: Context,
            productRepository: ProductRepository,
            readerSettings: ReaderSettings,
            readerListener: ReaderListener?
        ): ReaderFragment {
            val readerSession = ReaderSession(context, productRepository, readerSettings, readerListener)
            return newInstance(readerSessionId = OneReader.addReaderSession(readerSession))
        }
    }

    /**
     * Registered in bindProduct; it keeps the available-articles indicator and its arrow
     * positioned against the sheet's top edge.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        @SuppressLint("SwitchIntDef")
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // The ViewModel hears about every state change before a pending article is opened.
            viewModel.onMiniSummaryStateChanges(newState)
            if (shouldOpenArticle && newState == BottomSheetBehavior.STATE_HIDDEN) {
                // openArticle goes back through onArticleClicked, which now sees STATE_HIDDEN,
                // navigates and clears pendingArticle and shouldOpenArticle.
                pendingArticle?.let { openArticle(it) }
            }
            when (newState) {
                BottomSheetBehavior.STATE_HIDDEN -> {
                    // When the sheet is hidden, the indicator and arrow return to their resting
                    // place at the bottom, fully opaque.
                    binding.availableArticles.translationY = 0f
                    binding.availableArticlesArrow.translationY = 0f
                    binding.availableArticles.alpha = 1f
                    binding.availableArticlesArrow.alpha = 1f
                }

                BottomSheetBehavior.STATE_COLLAPSED -> {
                    // When the sheet is collapsed, the indicator sits just above the peek area:
                    // with peekHeight 200 its translationY is -200; the arrow is left where
                    // onSlide put it.
                    binding.availableArticles.translationY = -sheetBehavior.peekHeight.toFloat()
                    binding.availableArticles.alpha = 1f
                }

                else -> {
                }
            }
        }

        // slideOffset runs from -1 to 0 between hidden and collapsed, and above 0 from collapsed
        // toward expanded; each range moves the indicator differently.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            if (view == null) return

            val peekHeight = sheetBehavior.peekHeight
            // This is the distance the sheet top travels from collapsed to full height: with a
            // 2000 px root and a 200 px peek, it is 1800.
            val maxTranslation = requireView().height - peekHeight

            if (view != null) {
                if (binding.flatPlan.flatPlanConstraint.isVisible) {
                    if (slideOffset in -1.0f..0.0f) {
                        // Between hidden and collapsed, both views track the peek: with peek 200,
                        // offset -1 gives 0, -0.5 gives -100, and 0 gives -200.
                        val translation = -peekHeight * (1 + slideOffset)
                        binding.availableArticles.translationY = translation
                        binding.availableArticlesArrow.translationY = translation
                    } else if (slideOffset > 0) {
                        // Above collapsed, only the indicator follows the sheet top: with peek
                        // 200, max 1800 and offset 0.5, translation is -200 - 900 = -1100.
                        val translation = -peekHeight.toFloat() - maxTranslation * slideOffset
                        binding.availableArticles.translationY = translation

                        view?.let { rootView ->
                            val isPhoneLandscape = !requireContext().isTabletScreen() && viewModel.isLandscapeMode
                            // On a phone in landscape the sheet opens to expanded (see
                            // onAvailableArticlesClicked), so the fade spans the full height
                            // instead of half of it.
                            val halfRatio = if (isPhoneLandscape) 1f else 0.5f
                            val fadeEndOffset = (rootView.height * halfRatio - sheetBehavior.peekHeight) / maxTranslation
                            // Alpha falls linearly to 0 at fadeEndOffset: with height 2000, peek
                            // 200 and halfRatio 0.5, fadeEndOffset = (1000 - 200) / 1800 ≈ 0.444,
                            // so offset 0.222 gives alpha 0.5.
                            binding.availableArticles.alpha = 1 - slideOffset / fadeEndOffset
                        }
                    }
                }
            }
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Hides the toolbar and sheet only if no touch happened since it was posted, the toolbar is
     * still shown and the sheet is collapsed.
     */
    private val hideFlatPlanRunnable = Runnable {
        if (!userTouched && !appBarHidden && sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            toggleAppBarHidden()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let { bundle ->
            if (bundle.containsKey(READER_SESSION_ID_KEY)) {
                // The saved id overrides whatever the constructor path set, and it must be read
                // before the ViewModel factory below uses it.
                readerSessionId = bundle.getString(READER_SESSION_ID_KEY)!!
            }
        }
        viewModel = ViewModelProvider(this, ReaderViewModelFactory(readerSessionId))[ReaderViewModel::class.java]
        // The assets repository comes from the session registered in OneReader under the same id.
        assetsRepository = OneReader.getReaderSession(readerSessionId).assetsRepository

        // Gives the ViewModel the starting orientation before any view reads isLandscapeMode.
        viewModel.onConfigurationChanged(requireContext().resources.configuration)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ReaderFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Scroll listeners are removed while the binding is still reachable, since they call into
        // layoutManager and viewModel.
        binding.pagesRecyclerView.clearOnScrollListeners()
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen cancels the effect of any pending auto-hide, because
        // hideFlatPlanRunnable requires userTouched to be false.
        userTouched = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(READER_SESSION_ID_KEY, readerSessionId)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // handleOrientationChange reads newConfig directly, so calling it before the ViewModel is
        // updated does not matter to it.
        handleOrientationChange(newConfig)
        viewModel.onConfigurationChanged(newConfig)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // loadCoverImage may call initViews synchronously; LiveData dispatches only after the view
        // lifecycle starts, so showLoading still runs before any product is bound.
        loadCoverImage()
        showLoading()
    }

    private fun observeAvailableArticles() {
        // distinctUntilChanged keeps a repeated count from re-running the show and fade logic.
        viewModel.availableArticlesForPageNumberLiveData.distinctUntilChanged()
            .observe(viewLifecycleOwner) { availableArticlesCount: Int ->
                onAvailableArticlesChanged(availableArticlesCount)
            }
    }

    private fun observeReaderResult() {
        viewModel.readerResult.observe(viewLifecycleOwner) { readerResult ->
            onReaderResult(readerResult)
        }
    }

    private fun observeSelectedPage() {
        // Registered only after the first product is bound, so flatPlanAdapter already has its
        // pages when selection changes arrive.
        viewModel.selectedPageLiveData.distinctUntilChanged().observe(viewLifecycleOwner) { pageNumber: Int ->
            onSelectedPageChanged(pageNumber)
        }
    }

    fun observeArticles() {
        // Called from updateSummaryVisibility only when the product has articles, so products
        // without articles never fill the mini summary.
        viewModel.currentArticlesLiveData.observe(viewLifecycleOwner) { articlesResult ->
            onArticlesResult(articlesResult)
        }
        viewModel.miniSummaryFirstPosition.distinctUntilChanged().observe(viewLifecycleOwner) { position: Int ->
            onMiniSummaryPositionChanged(position)
        }
    }

    private fun onPagesViewClicked() {
        // A tap on a page counts as a touch, so an auto-hide timer that is already running does
        // nothing, and the tap itself flips the toolbar and sheet.
        userTouched = true
        toggleAppBarHidden()
    }

    private fun onArticleClicked(article: IArticle) {
        // While the sheet is visible, the click is stored and the sheet is hidden by toggling;
        // bottomSheetCallback replays it after STATE_HIDDEN.
        if (sheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            toggleAppBarHidden()
            pendingArticle = article
            shouldOpenArticle = true
        } else {
            // Navigation needs the host to be OneReaderActivity; any other host makes this throw.
            if (activity !is OneReaderActivity) {
                throw Exception("Parent Activity should Be OneReaderActivity")
            }
            NavigationManager.openArticle(activity as OneReaderActivity, readerSessionId, article)
            pendingArticle = null
            shouldOpenArticle = false
        }
    }

    private fun onEnrichmentClicked(box: Box) {
        // The ViewModel is told about every box; box types not listed below are only reported,
        // with no navigation.
        viewModel.onEnrichmentClicked(box)
        when (box) {
            is ArticleBox -> onArticleClicked(article = box.article)
            is InternalLinkBox -> moveToPageNumber(page = box.page, animate = false)
            is MailLinkBox -> NavigationManager.openMailChooserIntent(activity = requireActivity(), box = box)
            is ExternalLinkBox -> NavigationManager.openUrlInBrowser(activity = requireActivity(), box = box)
            is InternalVideoBox -> NavigationManager.openInternalVideo(activity = requireActivity(), box = box)
            is HTMLBox -> NavigationManager.openHtmlEnrichment(activity = requireActivity(), box = box)
        }
    }

    fun openArticle(article: IArticle) = onArticleClicked(article = article)

    private fun animatePageBoxes(position: Int) {
        // Returns null when the item at that position is not laid out, in which case nothing
        // animates.
        val viewHolder = binding.pagesRecyclerView.findViewHolderForAdapterPosition(position)
        if (viewHolder is PageViewHolder) {
            viewHolder.animateBoxes()
        }
    }

    private fun onSelectedPageChanged(pageNumber: Int) {
        // Animates the boxes of the newly shown item and moves the toolbar progress to the
        // selected page.
        animatePageBoxes(viewModel.getScrollPositionBaseOnRotation())

        binding.orToolbar.readingProgress.setProgressWithAnimation(viewModel.getSelectedPage())

        // The timer and flat-plan scroll run only when the page maps to a different thumbnail
        // position than the one currently selected.
        if (flatPlanAdapter.getSelectedPagePosition(pageNumber) != flatPlanAdapter.getSelectedPagePosition()) {
            binding.availableOnlyPdf.animateAlpha(0f)
            // Any earlier timer is cancelled before userTouched is cleared, so only the latest
            // page change can trigger the auto-hide, hideDelayMillis later.
            mainHandler.removeCallbacks(hideFlatPlanRunnable)
            userTouched = false
            mainHandler.postDelayed(hideFlatPlanRunnable, hideDelayMillis)
            flatPlanAdapter.setSelectedPageNumber(pageNumber)
            binding.flatPlan.flatPlanRecycler.smoothScrollToPosition(flatPlanAdapter.getSelectedPagePosition())
        }
    }

    private fun handleOrientationChange(newConfig: Configuration) {
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Re-centres the selected thumbnail after the width changes.
        binding.flatPlan.flatPlanRecycler.smoothScrollToPosition(flatPlanAdapter.getSelectedPagePosition())

        // A half-expanded sheet on a phone turned to landscape is collapsed 300 ms later, since on
        // such screens bindProduct sets a near-zero half-expanded ratio.
        if (sheetBehavior.state == BottomSheetBehavior.STATE_HALF_EXPANDED &&
            !requireContext().isTabletScreen() && isLandscape
        ) {
            Handler(Looper.getMainLooper()).postDelayed({
                collapseSheet()
            }, 300)
        }
    }

    /**
     * Listeners and adapters are wired before updateProduct and observeReaderResult; appBarHidden
     * starts false, so the toggle starts the screen with the toolbar and sheet hidden.
     */
    fun initViews() {
        initPages()
        initClickListeners()
        setupTouchListeners()
        initFlatPlan()
        initFlatPlanListeners()
        viewModel.updateProduct()
        toggleAppBarHidden()
        observeReaderResult()
    }

    private fun loadCoverImage() {
        if (!coverUrl.isNullOrEmpty()) {
            binding.coverImage.apply {
                val constraintLayoutParams = layoutParams as ConstraintLayout.LayoutParams
                // ConstraintLayout reads the ratio string as width to height, so 0.75 gives
                // "0.75", a cover three quarters as wide as it is tall.
                constraintLayoutParams.dimensionRatio = coverAspectRatio.toString()
                layoutParams = constraintLayoutParams
                // This transition name marks the cover as the shared element of the enter
                // transition.
                transitionName = "oneReaderImageTransition"
                Glide.with(context)
                    .asBitmap()
                    .load(coverUrl)
                    .override(width, height)
                    .listener(
                        SimpleGlideListener { resource: Bitmap?, _: Boolean ->
                            coverBitmap = resource
                            // With no bitmap, nothing is worth waiting for: the views are set up
                            // now, and isInitialTransition is cleared so the transition end does
                            // not set them up again.
                            if (resource == null) {
                                isInitialTransition = false
                                initViews()
                            } else {
                                setImageBitmap(resource)
                            }
                            // The postponed enter transition starts only after the load settles,
                            // so a loaded cover is in place before it animates.
                            activity?.startPostponedEnterTransition()
                        }
                    )
                    .submit()
            }
        } else {
            // With no cover URL, the transition starts at once and the views are initialized
            // without waiting for it.
            activity?.startPostponedEnterTransition()
            isInitialTransition = false
            initViews()
        }

        val transition = activity?.window?.sharedElementEnterTransition
        transition?.addListener(object : Transition.TransitionListener {
            override fun onTransitionStart(transition: Transition) {}
            override fun onTransitionEnd(transition: Transition) {
                // Only the first transition end initializes the views, unless they were already
                // set up without waiting for the transition; clearing transitionName
                // keeps the cover out of later transitions.
                if (isInitialTransition) {
                    initViews()
                    binding.coverImage.transitionName = null
                    isInitialTransition = false
                }
            }

            override fun onTransitionCancel(transition: Transition) {}
            override fun onTransitionPause(transition: Transition) {}
            override fun onTransitionResume(transition: Transition) {}
        })
    }

    fun initClickListeners() {
        binding.orToolbar.closeButton.setOnClickListener(::onCloseClicked)
        binding.orToolbar.summaryButton.setOnClickListener(::onSummaryClicked)
        binding.availableArticles.setOnClickListener(::onAvailableArticlesClicked)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListeners() {
        // The toolbar consumes every touch and cancels a pending auto-hide while the user handles
        // it.
        binding.orToolbar.root.setOnTouchListener(::onToolbarTouch)
        binding.flatPlan.miniSummaryRecycler.setOnTouchListener(::onMiniSummaryTouch)
    }

    private fun onCloseClicked(view: View) {
        activity?.onBackPressed()
    }

    private fun onSummaryClicked(view: View) {
        // The summary screen opens at the mini summary's first position, or 0 before any position
        // is known.
        NavigationManager.openSummaryScreen(
            parentFragmentManager,
            readerSessionId,
            viewModel.miniSummaryFirstPosition.value ?: 0
        )
    }

    /**
     * From hidden, the toolbar is toggled on, which collapses the sheet, and then the sheet is
     * opened; when the sheet is already half-expanded, only the toggle runs, which hides the
     * toolbar and the sheet.
     */
    private fun onAvailableArticlesClicked(view: View) {
        val currentState = sheetBehavior.state
        if (currentState != BottomSheetBehavior.STATE_COLLAPSED) {
            toggleAppBarHidden()
        }

        if (currentState != BottomSheetBehavior.STATE_HALF_EXPANDED) {
            // Phone landscape opens the sheet fully, because its half-expanded ratio is almost
            // zero there.
            val targetState = if (!requireContext().isTabletScreen() && viewModel.isLandscapeMode) {
                BottomSheetBehavior.STATE_EXPANDED
            } else {
                BottomSheetBehavior.STATE_HALF_EXPANDED
            }
            sheetBehavior.state = targetState
        }
    }

    private fun onToolbarTouch(view: View, event: MotionEvent): Boolean {
        mainHandler.removeCallbacks(hideFlatPlanRunnable)
        return true
    }

    private fun onMiniSummaryTouch(view: View, event: MotionEvent): Boolean {
        // Touches on the mini summary list go to MiniSummaryTouchListener, which holds the same
        // sheetBehavior.
        return miniSummaryTouchListener.onTouch(view, event)
    }

    private fun toggleAppBarHidden() = setAppBarHidden(hidden = !appBarHidden)

    private fun setAppBarHidden(hidden: Boolean) {
        appBarHidden = hidden
        binding.orToolbar.appBar.translateToTop(appBarHidden)
        updateSheetState()
    }

    /**
     * Hidden state: the indicator animates to its end colors (only when articles exist and the
     * flat plan is visible), and the sheet becomes hideable and hides. Shown state: the colors
     * jump back without animation, and the sheet is locked collapsed.
     */
    @UiThread
    private fun updateSheetState() {
        if (appBarHidden) {
            if (viewModel.hasArticles && binding.flatPlan.flatPlanConstraint.visibility == View.VISIBLE) {
                binding.availableArticles.alpha = 1f
                binding.availableArticles.animateBackgroundTintChange(
                    R.color.available_articles_indicator_start_bg_color,
                    R.color.available_articles_indicator_end_bg_color,
                    animate = true
                )
                binding.availableArticles.animateTextColorChange(
                    R.color.available_articles_indicator_start_text_color,
                    R.color.available_articles_indicator_end_text_color,
                    animate = true
                )
                binding.availableArticlesArrow.animateAlpha(1f)
            }
            // isHideable is set first, since BottomSheetBehavior accepts STATE_HIDDEN only on a
            // hideable sheet.
            sheetBehavior.isHideable = true
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        } else {
            if (viewModel.hasArticles) {
                binding.availableArticles.animateBackgroundTintChange(
                    R.color.available_articles_indicator_start_bg_color,
                    R.color.available_articles_indicator_end_bg_color,
                    animate = false
                )
                binding.availableArticles.animateTextColorChange(
                    R.color.available_articles_indicator_start_text_color,
                    R.color.available_articles_indicator_end_text_color,
                    animate = false
                )

                binding.availableArticlesArrow.animateAlpha(0f)
            }

            // Turning hiding off keeps the user from dragging the sheet away while the toolbar is
            // shown.
            sheetBehavior.isHideable = false
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            binding.flatPlan.flatPlanConstraint.show()
        }
    }

    private fun initPages() {
        // The snap helper settles each fling on a single page.
        pagerSnapHelper.attachToRecyclerView(binding.pagesRecyclerView)
        layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Reports the first fully visible item at every scroll-state change; RecyclerView
                // gives -1 when no item is fully visible.
                viewModel.onScrollChange(layoutManager.findFirstCompletelyVisibleItemPosition())
            }
        }
        val pagesNavigationListener = PagesNavigationListener(
            recyclerView = binding.pagesRecyclerView,
            layoutManager = layoutManager
        )
        binding.pagesRecyclerView.apply {
            layoutManager = this@ReaderFragment.layoutManager
            adapter = pagesAdapter
            addOnScrollListener(scrollListener)
            addOnScrollListener(pagesNavigationListener)
        }
    }

    private fun initFlatPlan() {
        flatPlanLayoutManager = CenterLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        binding.flatPlan.flatPlanRecycler.apply {
            layoutManager = flatPlanLayoutManager
            // With no item animator, a change of selected thumbnail redraws at once instead of
            // cross-fading.
            itemAnimator = null
            adapter = flatPlanAdapter

            flatPlanAdapter.setFlatPlanPageClickListener(
                object : FlatPlanPageClickListener {
                    override fun onPageClickedListener(page: Page) {
                        // A thumbnail tap selects the page in the ViewModel, jumps the page list
                        // to the matching position and reports that position as a scroll.
                        viewModel.setSelectedPage(page.number)

                        val scrollPosition = viewModel.getScrollPositionBaseOnRotation()
                        binding.pagesRecyclerView.scrollToPosition(viewModel.getScrollPositionBaseOnRotation())
                        viewModel.onScrollChange(scrollPosition)
                    }
                }
            )
        }
        binding.flatPlan.miniSummaryRecycler.apply {
            layoutManager = miniSummaryLayoutManager
            adapter = miniSummaryAdapter
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initFlatPlanListeners() {
        binding.flatPlan.flatPlanConstraint.setOnClickListener {
            onFlatPlanClicked(it)
        }
        binding.appBarSpace.setOnTouchListener { v, event ->
            onAppBarSpaceTouch(v, event)
        }
        binding.flatPlan.root.setOnTouchListener { v, event ->
            onFlatPlanTouch(v, event)
        }
    }

    /**
     * Having a click listener makes the sheet background clickable, so taps on it are consumed
     * instead of reaching the pages beneath.
     */
    private fun onFlatPlanClicked(view: View) = Unit // Ignore click

    private fun onAppBarSpaceTouch(v: View, event: MotionEvent): Boolean {
        // Returning false leaves the event to normal handling; only the flag is recorded.
        userTouched = true
        return false
    }

    private fun onFlatPlanTouch(v: View, event: MotionEvent): Boolean {
        userTouched = true
        return false
    }

    /**
     * The ViewModel maps the page number to a list position, which depends on the rotation; the
     * same position is then jumped to and reported.
     */
    fun moveToPageNumber(page: Int, animate: Boolean = false) {
        viewModel.setSelectedPage(page)
        binding.pagesRecyclerView.scrollToPosition(viewModel.getScrollPositionBaseOnRotation())
        viewModel.onScrollChange(viewModel.getScrollPositionBaseOnRotation(), animate)
    }

    fun moveToPageNumberAccordingToArticleIndex(index: Int) {
        // Moves to the page that the ViewModel maps to the article at this index.
        moveToPageNumber(page = viewModel.getTargetPageForArticleIndex(index))
    }

    private fun collapseSheet() {
        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Hides the cover, toolbar and sheet; a retry action is offered only when the error allows it,
     * and the last action finishes the activity.
     */
    private fun showError(error: ReaderError) {
        binding.coverImage.hide()
        setAppBarHidden(true)
        binding.fallbackView.showError(
            error.title,
            error.message,
            error.imageResId,
            if (error.canRetry) {
                {
                    showLoading()
                    viewModel.updateProduct()
                }
            } else {
                null
            }
        ) {
            activity?.finish()
        }
    }

    private fun bindProduct(product: Product) {
        binding.fallbackView.hide()
        updateSummaryVisibility(product.hasArticles)
        binding.orToolbar.updateViews(viewModel.readerSession.readerSettings, product)
        binding.orToolbar.initProgress(product)

        // Right-to-left products reverse both the page list and the thumbnail strip.
        layoutManager.reverseLayout = product.direction == PageDirection.RIGHT_TO_LEFT
        flatPlanLayoutManager.reverseLayout = product.direction == PageDirection.RIGHT_TO_LEFT

        binding.pagesRecyclerView.layoutManager = layoutManager

        pagesAdapter.apply {
            setDoublePageDisplay(viewModel.isDoublePageDisplay)
            setPageDirection(product.direction)
            setShouldEnableLongPress(viewModel.shouldEnabledLongPress())
            // Each page is wrapped with the current double-page flag, so a change of that flag
            // needs a new list.
            submitList(product.pages.map { AdapterPageModel(it, viewModel.isDoublePageDisplay) })
        }
        val coverFadeOut = AlphaAnimation(1f, 0f)
        coverFadeOut.duration = 300L
        // fillAfter keeps the cover at alpha 0 once the 300 ms fade ends.
        coverFadeOut.fillAfter = true
        coverFadeOut.start()
        binding.coverImage.animation = coverFadeOut

        flatPlanAdapter.setSelectedPageNumber(viewModel.getSelectedPage())
        binding.orToolbar.updateProgress(currentPage = viewModel.getSelectedPage())
        flatPlanAdapter.setPageDirection(product.direction)
        flatPlanAdapter.submitList(product.pages)
        binding.flatPlan.flatPlanRecycler.smoothScrollToPosition(flatPlanAdapter.getSelectedPagePosition())

        // The callback is removed before it is added, so calling bindProduct again (for example
        // after a retry) leaves a single registration.
        sheetBehavior.removeBottomSheetCallback(bottomSheetCallback)
        sheetBehavior.isFitToContents = false
        sheetBehavior.halfExpandedRatio = if (requireContext().isTabletScreen()) {
            0.5f
        } else {
            // BottomSheetBehavior rejects a ratio of 0, so a tiny positive value makes
            // half-expanded sit practically at the bottom on phone landscape.
            if (viewModel.isLandscapeMode) 0.00001f else 0.5f
        }
        sheetBehavior.addBottomSheetCallback(bottomSheetCallback)

        // The final jump uses the rotation-aware position once the list has been submitted.
        binding.pagesRecyclerView.scrollToPosition(viewModel.getScrollPositionBaseOnRotation())
    }

    fun showLoading() {
        binding.fallbackView.showLoading()
    }

    private fun updateSummaryVisibility(hasArticles: Boolean) {
        if (hasArticles) {
            binding.orToolbar.showSummaryButton(true)
            binding.flatPlan.miniSummaryRecycler.show()
            binding.flatPlan.noArticlesGroupIds.hide()
            observeArticles()
            observeAvailableArticles()
        } else {
            sheetBehavior.isFitToContents = true
            sheetBehavior.isDraggable = false

            // The PDF-only notice is shown once per ViewModel; later binds keep it hidden.
            if (!viewModel.didShowOnlyAvailableInPdf) {
                binding.availableOnlyPdf.show()
                viewModel.didShowOnlyAvailableInPdf = true
            } else {
                binding.availableOnlyPdf.hide()
            }

            binding.availableArticlesArrow.hide()
            binding.availableArticles.hide()
            binding.flatPlan.flatPlanLine.hide()
            binding.orToolbar.showSummaryButton(false)
        }
    }

    private fun onArticlesResult(articlesResult: ReaderViewModel.ArticlesResult) {
        when (articlesResult) {
            is ReaderViewModel.ArticlesResult.Loading -> {
                // Thirty null placeholders fill the mini summary while loading, and layout is
                // suppressed so that they stay in place.
                miniSummaryAdapter.submitList(List(30) { null })
                binding.flatPlan.miniSummaryRecycler.suppressLayout(true)
            }

            is ReaderViewModel.ArticlesResult.Success -> {
                binding.flatPlan.miniSummaryRecycler.suppressLayout(false)
                // An empty success removes the articles section, just as a product without
                // articles does.
                if (articlesResult.articles.isEmpty()) {
                    hideArticlesSection()
                } else {
                    miniSummaryAdapter.submitList(articlesResult.articles)
                    observeAvailableArticles()
                }
            }

            else -> Unit
        }
    }

    private fun hideArticlesSection() {
        sheetBehavior.isFitToContents = true
        sheetBehavior.isDraggable = false
        // Unlike the no-articles branch of updateSummaryVisibility, this branch always hides the
        // PDF-only notice.
        binding.availableOnlyPdf.hide()
        binding.availableArticlesArrow.hide()
        binding.availableArticles.hide()
        binding.flatPlan.flatPlanLine.hide()
        binding.orToolbar.showSummaryButton(false)
    }

    private fun onReaderResult(readerResult: ReaderViewModel.OneReaderResult) {
        when (readerResult) {
            is ReaderViewModel.OneReaderResult.Product -> {
                // Selected-page observation starts only after the product is bound.
                bindProduct(readerResult.product)
                observeSelectedPage()
            }
            is ReaderViewModel.OneReaderResult.Error -> showError(readerResult.error)
        }
    }

    private fun onAvailableArticlesChanged(availableArticlesCount: Int) {
        // A count of 0 hides the indicator and its arrow; 1 uses the singular string, and 2 or
        // more use the plural.
        if (availableArticlesCount == 0) {
            binding.availableArticles.hide()
            binding.availableArticlesArrow.hide()
            return
        }

        binding.availableArticles.text = getString(
            if (availableArticlesCount > 1) {
                R.string.or_articles_plural
            } else {
                R.string.or_article_singular
            },
            availableArticlesCount
        )

        binding.availableArticles.show()
        binding.availableArticlesArrow.show()

        // The indicator fades in only while the sheet is closed or still moving.
        if (sheetBehavior.state == BottomSheetBehavior.STATE_SETTLING ||
            sheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN ||
            sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED
        ) {
            binding.availableArticles.animateAlpha(1f)
        }

        // The arrow appears only when the sheet is hidden or the flat plan is not visible.
        if (sheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN ||
            binding.flatPlan.flatPlanConstraint.visibility != View.VISIBLE
        ) {
            binding.availableArticlesArrow.animateAlpha(1f)
        }
    }

    private fun onMiniSummaryPositionChanged(position: Int) {
        // The same start-aligning scroller is retargeted, so each new position scrolls that
        // article to the top of the list.
        miniSummaryScroller.targetPosition = position
        miniSummaryLayoutManager.startSmoothScroll(miniSummaryScroller)
    }
}
