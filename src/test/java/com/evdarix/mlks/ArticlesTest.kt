/*
 * Checks the article reader opened from the mini summary. Each test instance starts the kiosk on a
 * fresh copy of the sample issue, records events, taps the first mini-summary entry and keeps the
 * ArticlesFragment's view. The test then swipes to the second article, shares it, reads it aloud,
 * and closes back to the page reader.
 */
package com.evdarix.mlks

import android.content.Intent
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import co.belrovel.onereader.feature.article.ArticlesFragment
import com.evdarix.mlks.core.events.KSEvent.Event
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ArticlesTest {
    /**
     * Property initialisers run in this order for each test instance, so recording starts before
     * the tap that opens the articles.
     */
    private val activity = startOnIssue()
    private val events = activity.recordEvents()
    private val articles = activity.run {
        findViewById<RecyclerView>(R.id.mini_summary_recycler).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        supportFragmentManager.findFragmentByTag(ArticlesFragment::class.java.name)!!.requireView()
    }
    private val pager = articles.findViewById<ViewPager2>(R.id.articles_pager)

    @Test
    fun articlesSwipeShareReadAloudAndClose() {
        val page = articles.tree().filterIsInstance<WebView>().single()
        assertTrue(shadowOf(page).lastLoadedUrl.endsWith("/articles/a1.html"))
        pager.currentItem = 1
        idle()
        // data uses single, so this fails if the swipe was reported more than once or not at all.
        assertEquals("a2", (events.data(Event.READER_SWIPE_ARTICLE)["article"] as Map<*, *>)["mid"])

        articles.findViewById<android.view.View>(R.id.share_button).performClick()
        // The share intent arrives wrapped in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://kiosk.example.com/share/article/${activity.issueMid}/a2", share.getStringExtra(Intent.EXTRA_TEXT))

        val play = articles.findViewById<android.view.View>(R.id.play_button)
        play.performClick()
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The spoken text is the title run straight into the body, with no separator.
        assertEquals("A week of stormsThree storms crossed the coast this week.", speech.lastSpokenText)
        play.performClick()
        assertTrue(speech.isStopped)
        // Rewriting a2's file between plays shows that each play reads the html again from the
        // issue folder, and a bare paragraph is spoken as its text alone.
        File(activity.intent.data!!.path!!).resolveSibling("articles/a2.html").writeText("<p>A bare fragment.</p>")
        play.performClick()
        assertEquals("A bare fragment.", speech.lastSpokenText)

        articles.findViewById<android.view.View>(R.id.close_button).performClick()
        idle()
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag(ArticlesFragment::class.java.name))
        // Closing leaves the reader on page 2, where a2 is; ReaderTest shows a2's pageNumbers as
        // [2].
        assertEquals(2, activity.readerViewModel.getSelectedPage())
    }
}
