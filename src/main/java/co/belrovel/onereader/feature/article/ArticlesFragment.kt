package co.belrovel.onereader.feature.article

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import co.belrovel.onereader.OneReader
import co.belrovel.onereader.data.article.ArticleWeb
import co.belrovel.onereader.data.article.IArticle
import co.belrovel.onereader.data.article.TextToPlayState
import co.belrovel.onereader.data.error.ReaderError
import co.belrovel.onereader.databinding.OrArticlesFragmentBinding
import co.belrovel.onereader.feature.base.view.showSummaryButton
import co.belrovel.onereader.feature.reader.ReaderFragment
import co.belrovel.onereader.manager.NavigationManager
import co.belrovel.onereader.repository.BaseListener
import co.belrovel.onereader.utils.show

/** The articles in a horizontal pager, each read as HTML; they can be shared and read aloud. */
class ArticlesFragment : Fragment() {
    private var _binding: OrArticlesFragmentBinding? = null
    private val binding get() = _binding!!
    private val readerSessionId get() = requireArguments().getString(READER_SESSION_ID)!!
    private val readerListener get() = OneReader.getReaderSession(readerSessionId).readerListener
    private var articles: List<IArticle> = emptyList()
    private var currentPosition = 0
    private var textToSpeech: TextToSpeech? = null
    private var playingArticle: IArticle? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private val articlesAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = articles.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            WebView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                settings.allowFileAccess = true
            }
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (articles[position] as? ArticleWeb)?.let { (holder.itemView as WebView).loadUrl(it.getUrl()) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = OrArticlesFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.showSummaryButton(true)
        binding.toolbar.shareButton.show()
        binding.toolbar.playButton.show()
        binding.toolbar.closeButton.setOnClickListener { onCloseClicked() }
        binding.toolbar.summaryButton.setOnClickListener {
            NavigationManager.openSummaryScreen(parentFragmentManager, readerSessionId, currentPosition)
        }
        binding.toolbar.shareButton.setOnClickListener { articles.getOrNull(currentPosition)?.let { readerListener?.onShareClicked(it) } }
        binding.toolbar.playButton.setOnClickListener { onPlayClicked() }
        binding.articlesPager.adapter = articlesAdapter
        updateArticles()
        val articleId = requireArguments().getString(ARTICLE_ID)
        currentPosition = articles.indexOfFirst { it.id == articleId }.coerceAtLeast(0)
        binding.articlesPager.setCurrentItem(currentPosition, false)
        binding.articlesPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (position == currentPosition) return
                currentPosition = position
                readerListener?.onArticleChange(articles[position])
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        textToSpeech?.shutdown()
        textToSpeech = null
        playingArticle = null
        _binding = null
    }

    /** Reloads the articles, whose bookmarks may have changed in the summary. */
    fun updateArticles() {
        OneReader.getReaderSession(readerSessionId).productRepository.getArticles(object : BaseListener<List<IArticle>> {
            override fun onSuccess(result: List<IArticle>) {
                articles = result
                articlesAdapter.notifyDataSetChanged()
            }

            override fun onError(error: ReaderError) = Unit
        })
    }

    fun moveToArticle(article: IArticle) {
        binding.articlesPager.setCurrentItem(articles.indexOfFirst { it.id == article.id }.coerceAtLeast(0), false)
    }

    /** Back to the reader, on the first page of the article read last. */
    private fun onCloseClicked() {
        (parentFragmentManager.findFragmentByTag(ReaderFragment::class.java.name) as ReaderFragment?)
            ?.moveToPageNumberAccordingToArticleIndex(currentPosition)
        activity?.onBackPressed()
    }

    /** Reads the current article aloud, or stops the reading under way. */
    private fun onPlayClicked() {
        playingArticle?.let {
            textToSpeech?.stop()
            onSpeechStopped(it)
            return
        }
        val article = articles.getOrNull(currentPosition) ?: return
        val text = readerListener?.getTextToPlay(article).orEmpty()
        if (text.isBlank()) return
        playingArticle = article
        textToSpeech?.let { return speak(it, article, text) }
        textToSpeech = TextToSpeech(requireContext()) { status ->
            val textToSpeech = textToSpeech
            if (status == TextToSpeech.SUCCESS && textToSpeech != null) speak(textToSpeech, article, text) else playingArticle = null
        }
    }

    private fun speak(textToSpeech: TextToSpeech, article: IArticle, text: String) {
        textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) {
                mainHandler.post { if (playingArticle === article) onSpeechStopped(article) }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = onDone(utteranceId)
        })
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, article.id)
        readerListener?.onTextToPlayStateChanged(article, TextToPlayState.PLAYING)
    }

    private fun onSpeechStopped(article: IArticle) {
        playingArticle = null
        readerListener?.onTextToPlayStateChanged(article, TextToPlayState.STOPPED)
    }

    companion object {
        private const val READER_SESSION_ID = "readerSessionId"
        private const val ARTICLE_ID = "articleId"

        fun newInstance(readerSessionId: String, article: IArticle) = ArticlesFragment().apply {
            arguments = bundleOf(READER_SESSION_ID to readerSessionId, ARTICLE_ID to article.id)
        }
    }
}
