/*
 * Opens one downloaded issue in the reader. onCreate starts tracking on every creation. On a first
 * start only, it builds reader settings from resources and a data source over the issue.xml path
 * taken from the launching intent. It also builds a listener that turns reader actions into
 * KSEvents on ksEvents, then adds the reader fragment to the container. Tests and other code
 * subscribe to ksEvents through getKSEvents.
 */
package com.evdarix.mlks.core

import android.os.Bundle
import co.belrovel.onereader.data.session.ReaderSettings
import co.belrovel.onereader.feature.OneReaderActivity
import co.belrovel.onereader.feature.reader.ReaderFragment
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.reader.OneReaderListener
import com.evdarix.mlks.xiti.XitiTracker
import com.evdarix.reader.XmlPdfReaderDataSource
import io.reactivex.subjects.PublishSubject
import java.io.File

/**
 * The kiosk's screen. Its catalogue, downloads and account are not part of this project: it opens
 * the issue whose issue.xml the launching intent's file: uri names, in the reader.
 */
class KSRootActivity : OneReaderActivity() {
    /**
     * A PublishSubject passes on only the events sent after a subscription, which is why tests
     * call recordEvents before acting.
     */
    private val ksEvents = PublishSubject.create<KSEvent>()
    val appConfiguration by lazy { KSConfiguration(this) }

    fun getKSEvents(): PublishSubject<KSEvent> = ksEvents

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XitiTracker.init(this)
        // After recreation the fragment manager restores the reader fragment during
        // super.onCreate, so adding it again would stack a second reader in the container.
        if (savedInstanceState != null) return
        val issueXml = File(intent.data?.path.orEmpty())
        val readerSettings = ReaderSettings(
            enabledDoublePage = resources.getBoolean(R.bool.reader_double_page),
            isFaceCropEnabled = resources.getBoolean(R.bool.reader_face_crop),
            shareUrl = getString(R.string.share_url)
        )
        val dataSource = XmlPdfReaderDataSource(this, issueXml, readerSettings)
        // The issue is known by its folder's name.
        val issue = KCIssue(issueXml.parentFile?.name.orEmpty())
        val readerListener = OneReaderListener(this, dataSource, issue, KCIssueRelease(issue), ksEvents)
        supportFragmentManager.beginTransaction()
            .add(R.id.or_container, ReaderFragment.newInstance(this, dataSource, readerSettings, readerListener), ReaderFragment::class.java.name)
            .commit()
    }
}
