/*
 * Checks the summary screen opened from the reader's summary button. It covers rubric filters over
 * the sample articles, bookmarking, opening an article, rubric order in a right-to-left issue, and
 * a back press that first plays the exit animation. Rows are read by child index, so the checks
 * follow the summary's item layouts.
 */
package com.evdarix.mlks

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.belrovel.onereader.feature.article.ArticlesFragment
import co.belrovel.onereader.feature.summary.SummaryFragment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SummaryTest {
    /**
     * Each test instance gets its own activity on a fresh issue copy, with the summary already
     * open and settled.
     */
    private val activity = startOnIssue().apply { findViewById<TextView>(R.id.summary_button).performClick() }.also { idle() }
    /**
     * A getter, so each read looks the fragment up again and sees it disappear once it is removed.
     */
    private val summary get() = activity.supportFragmentManager.findFragmentByTag(SummaryFragment::class.java.name)
    private val rubrics = summary!!.requireView().findViewById<RecyclerView>(R.id.rubrics_recycler)
    private val articles = summary!!.requireView().findViewById<RecyclerView>(R.id.articles_recycler)

    /**
     * Reads, in screen order, the text that pick finds in each laid-out child.
     */
    private fun RecyclerView.texts(pick: (ViewGroup) -> TextView) = (0 until childCount).map { pick(getChildAt(it) as ViewGroup).text.toString() }
    private fun titles() = articles.texts { (it.getChildAt(1) as ViewGroup).getChildAt(1) as TextView }

    @Test
    fun summaryFiltersBookmarksAndOpensAnArticle() {
        assertEquals(listOf("All", "News", "Kitchen"), (0 until rubrics.childCount).map { (rubrics.getChildAt(it) as TextView).text.toString() })
        assertEquals(listOf("The harbour reopens", "A week of storms", "Winter soups"), titles())
        // Positions follow the first check: 0 is All, 1 News and 2 Kitchen, and only Winter soups
        // is in Kitchen.
        rubrics.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idle()
        assertEquals(listOf("Winter soups"), titles())
        rubrics.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertEquals(listOf("The harbour reopens", "A week of storms"), titles())
        // The second row's third child is its bookmark toggle; after the tap only that row reads
        // Bookmarked.
        val bookmark = (articles.getChildAt(1) as ViewGroup).getChildAt(2) as TextView
        bookmark.performClick()
        idle()
        assertEquals(listOf("Bookmark", "Bookmarked"), articles.texts { it.getChildAt(2) as TextView })
        // The confirmation is searched in the whole window, whichever view shows it.
        assertTrue(activity.window.decorView.tree().any { it is TextView && it.text == "Bookmarks updated" })
        articles.getChildAt(1).performClick()
        idle()
        assertNull(summary)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(ArticlesFragment::class.java.name))
    }

    @Test
    fun rightToLeftIssueListsRubricsFromTheRight() {
        val folder = File(activity.intent.data!!.path!!).parentFile!!
        // Edits the copied issue in place, then starts a second activity on the same folder, so
        // parse reads the direction as right to left.
        File(folder, "issue.xml").run { writeText(readText().replace("direction=\"ltr\"", "direction=\"rtl\"")) }
        val rightToLeft = startOnIssue(folder).apply { findViewById<TextView>(R.id.summary_button).performClick() }.also { idle() }
        val rubrics = rightToLeft.findViewById<RecyclerView>(R.id.rubrics_recycler)
        // Right to left puts position 0 (All) to the right of position 1.
        assertTrue(rubrics.findViewHolderForAdapterPosition(0)!!.itemView.x > rubrics.findViewHolderForAdapterPosition(1)!!.itemView.x)
    }

    @Test
    fun backRunsTheExitAnimationThenReachesTheReader() {
        // Back only starts the exit animation with the summary still attached. Idling ends the
        // animation and removes the summary, and only a second back finishes the reader.
        activity.onBackPressed()
        assertNotNull(summary)
        idle()
        assertNull(summary)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
