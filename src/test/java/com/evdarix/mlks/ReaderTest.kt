/*
 * Drives the page reader on the sample issue. It covers the title and page counts, the flat-plan
 * bottom sheet, and the error view for a folder without issue.xml. It also covers saving and
 * reporting the page read, the per-page article indicator and mini summary, and the action of each
 * box type. showPage taps a flat-plan thumbnail, so that position must already be laid out in the
 * sheet's list.
 */
package com.evdarix.mlks

import android.content.Intent
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.feature.article.ArticlesFragment
import com.evdarix.mlks.core.events.KSEvent.Event
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    private val activity = startOnIssue()
    private val pages = activity.findViewById<RecyclerView>(R.id.pages_recycler_view)
    private val flatPlan = activity.findViewById<RecyclerView>(R.id.flat_plan_recycler)
    private val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.flat_plan_constraint))

    /**
     * number is 1-based, so page 3 is adapter position 2; a position not laid out gives null,
     * which the !! turns into a failure.
     */
    private fun showPage(number: Int) = flatPlan.findViewHolderForAdapterPosition(number - 1)!!.itemView.performClick().also { idle() }

    @Test
    fun readsTheIssue() {
        assertEquals("Sample Weekly", activity.findViewById<TextView>(R.id.title).text)
        assertEquals(4, pages.adapter!!.itemCount)
        assertEquals(4, flatPlan.adapter!!.itemCount)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)
        // The window's shared element enter transition ends after the views were set up.
        TransitionManager.beginDelayedTransition(pages, activity.window.sharedElementEnterTransition)
        pages.translationX = 1f
        idle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)
        pages.getChildAt(0).performClick()
        idle()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
        showPage(3)
        // Page 3 makes adapter position 2 the first visible item, while the progress bar holds the
        // 1-based number 3.
        assertEquals(2, (pages.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertEquals(3, activity.findViewById<ProgressBar>(R.id.reading_progress).progress)
    }

    @Test
    fun unreadableIssueShowsTheErrorWithRetryAndClose() {
        // The folder has no issue.xml, so parse throws and load sends the ReaderError. The
        // fallback view's children are then read by index: the title at 2, child 4 visible, and
        // child 5 finishing the activity.
        val activity = startOnIssue(File("no-such-issue"))
        val fallback = activity.findViewById<ViewGroup>(R.id.fallback_view)
        assertEquals(activity.getString(R.string.issue_error_title), (fallback.getChildAt(2) as TextView).text)
        assertTrue(fallback.getChildAt(4).isShown)
        fallback.getChildAt(5).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageReadIsSavedAndReported() {
        val events = activity.recordEvents()
        showPage(2)
        // The page read is stored in the prefs_reader_pages preferences under the issue folder's
        // name.
        assertEquals(2, activity.getSharedPreferences("prefs_reader_pages", 0).getInt(activity.issueMid, 0))
        assertEquals(2, events.data(Event.READER_MOVE_TO_PAGE)["page"])
        // A scroll of -1 sends no further page event, so the list still holds only the one move.
        activity.readerViewModel.onScrollChange(-1)
        assertEquals(1, events.size)
    }

    @Test
    fun articlesOfAPageOpenFromTheMiniSummary() {
        val events = activity.recordEvents()
        val indicator = activity.findViewById<TextView>(R.id.available_articles)
        // The indicator follows the shown page: the sample's page 1 has one article and page 2 has
        // two.
        assertEquals("1 article", indicator.text)
        showPage(2)
        assertEquals("2 articles", indicator.text)
        indicator.performClick()
        idle()
        // The indicator half-expands the sheet to show the mini summary, and opening an article
        // from it hides the sheet again.
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, sheet.state)
        activity.findViewById<RecyclerView>(R.id.mini_summary_recycler).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(ArticlesFragment::class.java.name))
        // The event carries the article as a map that includes its page numbers, [2] for a2.
        val article = mapOf("mid" to "a2", "title" to "A week of storms", "rubric" to "News", "pageNumbers" to listOf(2))
        assertEquals(article, events.data(Event.READER_OPEN_ARTICLE)["article"])
    }

    @Test
    fun enrichmentBoxesRunTheirActions() {
        val events = activity.recordEvents()
        // Boxes are reached by index in the page item's first child, after one other child, so box
        // index 0 is child 1. nextStartedActivity pops the latest started intent, or gives null
        // when the tap started none.
        fun tapBox(page: Int, index: Int): Intent? {
            showPage(page)
            val boxes = (pages.findViewHolderForAdapterPosition(page - 1)!!.itemView as ViewGroup).getChildAt(0) as ViewGroup
            boxes.getChildAt(index + 1).performClick()
            idle()
            return shadowOf(activity).nextStartedActivity
        }
        // Page 1's second box starts nothing and moves the reader to page 3, as an internal link.
        tapBox(1, 1)
        assertEquals(3, activity.readerViewModel.getSelectedPage())
        // Like sharing, the mail action comes wrapped in a chooser, so its SENDTO intent is the
        // EXTRA_INTENT.
        val mail = tapBox(1, 2)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:letters@kiosk.example.com", mail.action to mail.dataString)
        val link = tapBox(2, 0)!!
        assertEquals(Intent.ACTION_VIEW to "https://kiosk.example.com/storms", link.action to link.dataString)
        assertEquals(link.dataString, events.data(Event.READER_OPEN_LINK)["link"])
        val video = tapBox(2, 1)!!
        assertEquals("video/*", video.type)
        assertEquals(video.dataString, events.data(Event.READER_OPEN_VIDEO)["video"])
        // The html box opens a dialog whose web view loads index.html from a recipe folder, while
        // the event names the zip file.
        tapBox(3, 0)
        val html = ShadowDialog.getLatestDialog().window!!.decorView.tree().filterIsInstance<WebView>().single()
        assertTrue(shadowOf(html).lastLoadedUrl.endsWith("/media/recipe/index.html"))
        assertEquals("recipe.zip", events.data(Event.READER_OPEN_HTML5)["zipName"])
        tapBox(1, 0)
        // Only mid is compared, because the article map also carries the title, rubric and page
        // numbers.
        assertEquals(mapOf("mid" to "a1"), (events.data(Event.READER_OPEN_ARTICLE)["article"] as Map<*, *>).filterKeys { it == "mid" })
    }
}
