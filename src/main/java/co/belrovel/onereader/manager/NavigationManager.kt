/*
 * Gathers the reader's navigation. The article and summary screens are added as fragments over the
 * reader container and pushed onto the back stack. The other helpers turn a page box into an
 * intent for another app, or into a dialog inside the app. Every helper acts at once on the
 * activity or fragment manager passed in and holds no state of its own.
 */
package co.belrovel.onereader.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import co.belrovel.onereader.OneReader
import co.belrovel.onereader.R
import co.belrovel.onereader.data.article.IArticle
import co.belrovel.onereader.data.product.ExternalLinkBox
import co.belrovel.onereader.data.product.HTMLBox
import co.belrovel.onereader.data.product.InternalVideoBox
import co.belrovel.onereader.data.product.MailLinkBox
import co.belrovel.onereader.feature.OneReaderActivity
import co.belrovel.onereader.feature.article.ArticlesFragment
import co.belrovel.onereader.feature.summary.SummaryFragment
import java.io.File
import java.util.zip.ZipFile

object NavigationManager {
    /** Shows the article screen over the reader, unless the host refuses the article. */
    fun openArticle(activity: OneReaderActivity, readerSessionId: String, article: IArticle) {
        val readerListener = OneReader.getReaderSession(readerSessionId).readerListener
        // Only an explicit false refuses the article. With no listener, or with a true answer, the
        // article opens.
        if (readerListener?.shouldOpenArticle(activity, article) == false) return
        // The host hears of the opening before the fragment transaction is committed.
        readerListener?.onArticlesOpened(article)
        // add rather than replace keeps the reader underneath, and the back stack entry lets Back
        // remove the article screen again.
        activity.supportFragmentManager.beginTransaction()
            .add(R.id.or_container, ArticlesFragment.newInstance(readerSessionId, article), ArticlesFragment::class.java.name)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Added over the reader and pushed onto the back stack, so Back returns to the screen
     * underneath. currentArticlesPosition is handed to the new fragment unchanged.
     */
    fun openSummaryScreen(fragmentManager: FragmentManager, readerSessionId: String, currentArticlesPosition: Int) {
        fragmentManager.beginTransaction()
            .add(R.id.or_container, SummaryFragment.newInstance(readerSessionId, currentArticlesPosition), SummaryFragment::class.java.name)
            .addToBackStack(null)
            .commit()
    }

    fun openMailChooserIntent(activity: Activity, box: MailLinkBox) {
        // createChooser with a null title shows the system chooser even when a default mail app is
        // set.
        activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${box.address}")), null))
    }

    fun openUrlInBrowser(activity: Activity, box: ExternalLinkBox) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(box.url)))
    }

    fun openInternalVideo(activity: Activity, box: InternalVideoBox) {
        activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(box.getVideoUri(), "video/*"))
    }

    /** Unzips the enrichment into a folder beside its zip and shows its index.html. */
    fun openHtmlEnrichment(activity: Activity, box: HTMLBox) {
        val zip = File(box.getHtmlZipFilePath())
        // The folder sits beside the zip and takes the zip's name without its extension, so
        // /a/b/extra.zip unpacks into /a/b/extra.
        val folder = File(zip.parentFile, zip.nameWithoutExtension)
        ZipFile(zip).use { zipFile ->
            zipFile.entries().asSequence().filterNot { it.isDirectory }.forEach { entry ->
                val target = File(folder, entry.name)
                target.parentFile?.mkdirs()
                zipFile.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        }
        val webView = WebView(activity)
        webView.settings.allowFileAccess = true
        webView.loadUrl(Uri.fromFile(File(folder, "index.html")).toString())
        // The close button has no listener of its own, because AlertDialog dismisses itself when
        // any of its buttons is clicked.
        AlertDialog.Builder(activity).setView(webView).setPositiveButton(R.string.or_close, null).show()
    }
}
