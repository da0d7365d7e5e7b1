/*
 * Shared helpers for the Robolectric tests. startOnIssue copies the sample issue into a temporary
 * folder so tests may edit it, then launches KSRootActivity with a file uri to its issue.xml. idle
 * runs the main looper, and the rest read events, the reader fragment, its view model, the issue
 * mid and view trees.
 */
package com.evdarix.mlks

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import co.belrovel.onereader.feature.reader.ReaderFragment
import co.belrovel.onereader.feature.reader.viewmodel.ReaderViewModel
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.core.events.KSEvent
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the kiosk, as its launcher would, on a copy of the sample issue (or on [folder]). */
fun startOnIssue(folder: File = Files.createTempDirectory("issue").toFile().also { File("stubs/sample-issue").copyRecursively(it, true) }): KSRootActivity {
    val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(File(folder, "issue.xml")))
    // setup takes the activity through create, start, resume and visible; idle then lets the
    // reader load and lay out the issue.
    return Robolectric.buildActivity(KSRootActivity::class.java, intent).setup().get().also { idle() }
}

/** Runs the main looper through animations, leaving the list adapters' background diffs time to post back. */
fun idle() = repeat(5) {
    Thread.sleep(20)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
}

/**
 * Call before the action, since the stream passes on only later events.
 */
fun KSRootActivity.recordEvents() = mutableListOf<KSEvent>().also { events -> getKSEvents().subscribe { events += it } }

fun List<KSEvent>.data(event: KSEvent.Event) = single { it.event == event }.data

val KSRootActivity.reader get() = supportFragmentManager.findFragmentByTag(ReaderFragment::class.java.name) as ReaderFragment

val KSRootActivity.readerViewModel get() = ViewModelProvider(reader)[ReaderViewModel::class.java]

val KSRootActivity.issueMid: String get() = File(intent.data!!.path!!).parentFile!!.name

/** The view and every view below it. */
fun View.tree(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.tree() } ?: emptySequence())
