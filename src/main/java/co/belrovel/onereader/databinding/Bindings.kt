/*
 * Wraps the reader's layouts so that code reaches their views through typed fields. Each binding
 * looks its views up once, when it is built, with findViewById on its root, so it must be built
 * from an already inflated layout. The screen bindings nest an OrToolbarBinding built from the
 * included toolbar view. The inflate helpers inflate a layout and wrap the view that
 * LayoutInflater returns.
 */
package co.belrovel.onereader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import co.belrovel.onereader.R
import co.belrovel.onereader.feature.base.view.FallbackView

// Hand-written view bindings: one field per view that the code uses.

class OrToolbarBinding(val root: LinearLayout) {
    /**
     * The same view as root, exposed under the app bar name.
     */
    val appBar: LinearLayout = root
    val closeButton: Button = root.findViewById(R.id.close_button)
    val summaryButton: Button = root.findViewById(R.id.summary_button)
    val shareButton: Button = root.findViewById(R.id.share_button)
    val playButton: Button = root.findViewById(R.id.play_button)
    val readingProgress: ProgressBar = root.findViewById(R.id.reading_progress)
    val title: TextView = root.findViewById(R.id.title)
    val subtitle: TextView = root.findViewById(R.id.subtitle)
}

class OrFlatPlanBinding(val root: ConstraintLayout) {
    /**
     * The same view as root.
     */
    val flatPlanConstraint: ConstraintLayout = root
    val flatPlanRecycler: RecyclerView = root.findViewById(R.id.flat_plan_recycler)
    val miniSummaryRecycler: RecyclerView = root.findViewById(R.id.mini_summary_recycler)
    /**
     * A ConstraintLayout Group: setting its visibility sets that of every view it references.
     */
    val noArticlesGroupIds: Group = root.findViewById(R.id.no_articles_group_ids)
    val flatPlanLine: View = root.findViewById(R.id.flat_plan_line)
}

class ReaderFragmentBinding(val root: View) {
    /**
     * Here the toolbar is found by or_toolbar, and in the other screens by toolbar; the included
     * roots must be a LinearLayout for the toolbar and a ConstraintLayout for the flat plan.
     */
    val orToolbar = OrToolbarBinding(root.findViewById(R.id.or_toolbar))
    val flatPlan = OrFlatPlanBinding(root.findViewById(R.id.flat_plan_constraint))
    val pagesRecyclerView: RecyclerView = root.findViewById(R.id.pages_recycler_view)
    val coverImage: ImageView = root.findViewById(R.id.cover_image)
    val appBarSpace: View = root.findViewById(R.id.app_bar_space)
    val availableOnlyPdf: TextView = root.findViewById(R.id.available_only_pdf)
    val availableArticles: TextView = root.findViewById(R.id.available_articles)
    val availableArticlesArrow: View = root.findViewById(R.id.available_articles_arrow)
    /**
     * FallbackView has the (Context, AttributeSet) constructor that layout inflation needs.
     */
    val fallbackView: FallbackView = root.findViewById(R.id.fallback_view)

    companion object {
        // attach goes straight to LayoutInflater.inflate; with true it returns the parent, which
        // would then become root and be searched instead, so the fragments pass false.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            ReaderFragmentBinding(inflater.inflate(R.layout.reader_fragment, parent, attach))
    }
}

class OrSummaryFragmentBinding(val root: View) {
    val toolbar = OrToolbarBinding(root.findViewById(R.id.toolbar))
    val transparentBackground: View = root.findViewById(R.id.transparent_background)
    val summaryConstraint: View = root.findViewById(R.id.summary_constraint)
    val rubricsRecycler: RecyclerView = root.findViewById(R.id.rubrics_recycler)
    val articlesRecycler: RecyclerView = root.findViewById(R.id.articles_recycler)

    companion object {
        // Same contract as ReaderFragmentBinding.inflate: with false the inflated view itself
        // becomes root.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            OrSummaryFragmentBinding(inflater.inflate(R.layout.or_summary_fragment, parent, attach))
    }
}

class OrArticlesFragmentBinding(val root: View) {
    val toolbar = OrToolbarBinding(root.findViewById(R.id.toolbar))
    /**
     * ArticlesFragment sets this pager's adapter.
     */
    val articlesPager: ViewPager2 = root.findViewById(R.id.articles_pager)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            OrArticlesFragmentBinding(inflater.inflate(R.layout.or_articles_fragment, parent, attach))
    }
}
