/*
 * Checks the tracking set up when the kiosk starts, and the visitor mode chosen from consent
 * settings. It reads the tracker's kept config and sent views and the Privacy mode. The first test
 * starts the kiosk, checks the config and exempt privacy, and turns analytics on through
 * preferences. It then sends three events, of which only two produce screen views.
 */
package com.evdarix.mlks

import com.atinternet.tracker.ATInternet
import com.atinternet.tracker.Privacy
import com.atinternet.tracker.Privacy.VisitorMode
import com.evdarix.lib.mlkc.dependencies.Dependencies
import com.evdarix.lib.mlkc.model.tracking.IXitiConfiguration
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.core.events.KSEvent.Event
import com.evdarix.mlks.xiti.XitiTracker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XitiTrackerTest {
    /**
     * One static instance serves every test, so its config and views carry over between tests.
     */
    private val tracker = ATInternet.getInstance().defaultTracker

    @Test
    fun kioskStartConfiguresTheTrackerAndSendsScreenViews() {
        // Cleared first because earlier tests may have filled the shared tracker.
        tracker.config.clear()
        tracker.sentViews.clear()
        val activity = startOnIssue()
        val config = mapOf("site" to 1, "logSSL" to "logs", "secure" to true, "persistIdentifiedVisitor" to true, "enableCrashDetection" to false)
        assertEquals(config, tracker.config)
        assertEquals(VisitorMode.Exempt, Privacy.getVisitorMode())
        assertEquals(setOf("page"), Privacy.getIncludedBuffer()["Exempt"])
        assertEquals(setOf(Privacy.StorageFeature.VISITOR), Privacy.getIncludedStorage()["Exempt"])
        // Committing the preference alone switches the mode, with no call on the tracker.
        activity.getSharedPreferences(Dependencies.PREFERENCES_NAME, 0).edit().putBoolean("ANALYTICS_ENABLED", true).commit()
        assertEquals(VisitorMode.OptIn, Privacy.getVisitorMode())
        listOf(Event.KIOSK_PRESENT_TITLE, Event.LIBRARY_PRESENT_REMOTE, Event.READER_OPEN_LINK).forEach {
            activity.getKSEvents().onNext(KSEvent(it, emptyMap()))
        }
        // READER_OPEN_LINK sends no view. KIOSK_PRESENT_TITLE gives catalog and
        // LIBRARY_PRESENT_REMOTE gives library, both at level2 1.
        assertEquals(listOf("catalog" to 1, "library" to 1), tracker.sentViews.map { it.name to it.level2 })
    }

    @Test
    fun privacyModeFollowsTheConsentSettings() {
        val xitiConfig = object : IXitiConfiguration {
            override fun consentExemptProperties() = emptyArray<String>()
            override fun consentExemptStorageFeatures() = emptyArray<String>()
        }
        fun mode(consent: Boolean, exemptMode: Boolean, analytics: Boolean, exempted: Boolean): VisitorMode {
            XitiTracker.configurePrivacyMode(xitiConfig, consent, exemptMode, analytics, exempted)
            return Privacy.getVisitorMode()
        }
        // These cases set the rule. Without consent the mode is OptIn. With analytics on and
        // exempted, it is OptIn. With analytics on and not exempted, it is OptOut under exempt
        // mode and OptIn otherwise. With analytics off and exempted, it is Exempt under exempt
        // mode and OptOut otherwise.
        assertEquals(VisitorMode.OptIn, mode(consent = false, exemptMode = true, analytics = false, exempted = false))
        assertEquals(VisitorMode.Exempt, mode(consent = true, exemptMode = true, analytics = false, exempted = true))
        assertEquals(VisitorMode.OptIn, mode(consent = true, exemptMode = true, analytics = true, exempted = true))
        assertEquals(VisitorMode.OptOut, mode(consent = true, exemptMode = true, analytics = true, exempted = false))
        assertEquals(VisitorMode.OptIn, mode(consent = true, exemptMode = false, analytics = true, exempted = false))
        assertEquals(VisitorMode.OptOut, mode(consent = true, exemptMode = false, analytics = false, exempted = true))
    }
}
