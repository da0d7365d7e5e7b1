/*
 * Provides the activity that holds the reader's fragments and sends Back through a visible
 * SummaryFragment first.
 */
package co.belrovel.onereader.feature

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.belrovel.onereader.R
import co.belrovel.onereader.feature.summary.SummaryFragment

/** Hosts the reader's fragments in one container. */
open class OneReaderActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.or_activity)
    }

    /** A showing summary runs its exit animation first; then the top fragment is popped, or the activity finishes. */
    override fun onBackPressed() {
        // The summary is found by its class name used as a tag, so it must be added under that
        // tag; when its onBackPressed returns false, default back handling runs.
        val summary = supportFragmentManager.findFragmentByTag(SummaryFragment::class.java.name) as SummaryFragment?
        if (summary?.isVisible != true || !summary.onBackPressed()) super.onBackPressed()
    }
}
