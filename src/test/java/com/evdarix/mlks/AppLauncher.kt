/*
 * Runs the kiosk under Robolectric as a one-off program rather than a check. start opens the issue
 * folder named by the issue property and prints the title, reading progress, page and thumbnail
 * counts and the articles indicator. It then dumps the visible view tree with ids and bounds and
 * draws the window into a PNG. StartApp's main runs that single test through JUnit and turns its
 * outcome into the process exit code.
 */
package com.evdarix.mlks

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: KSRootActivity under Robolectric on an issue folder (-Dissue, the sample by default);
 * prints what the screen shows and saves a PNG of the window (-Dscreenshot). Not named *Test, so
 * `mvn test` skips it; `mvn -q test-compile exec:exec` runs it through [StartApp].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppLauncher {
    @Test
    fun start() {
        val activity = startOnIssue(File(System.getProperty("issue", "stubs/sample-issue")).absoluteFile)
        val root = activity.window.decorView
        // Gives null when the view or any parent is hidden, so the printout shows null rather than
        // text the screen does not show.
        fun text(id: Int) = activity.findViewById<TextView>(id).takeIf { it.isShown }?.text
        println("title: ${text(R.id.title)} / ${text(R.id.subtitle)}")
        println("reading progress: ${activity.findViewById<android.widget.ProgressBar>(R.id.reading_progress).let { "${it.progress} of ${it.max}" }}")
        println("pages in the pager: ${activity.findViewById<RecyclerView>(R.id.pages_recycler_view).adapter?.itemCount}")
        println("thumbnails in the flat plan: ${activity.findViewById<RecyclerView>(R.id.flat_plan_recycler).adapter?.itemCount}")
        println("articles indicator: ${text(R.id.available_articles)}")
        dump(root, 0)
        // Native graphics mode makes draw produce real pixels; 411dp at xhdpi's factor of 2 gives
        // a window about 822 pixels wide.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screenshot", "target/screenshot.png")).absoluteFile
        // Creates the folder first so the default target path need not exist.
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out (${bitmap.width}x${bitmap.height})")
    }

    private fun dump(view: View, depth: Int) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown) return
        // Ids without an entry name in the resources make getResourceEntryName throw, and such
        // views print without a name.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + " [${view.left},${view.top} ${view.width}x${view.height}]" + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }
}

object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppLauncher::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // A failed run exits with 1, so the command that launched it fails as well.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
