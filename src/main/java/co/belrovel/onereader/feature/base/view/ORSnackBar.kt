/*
 * Shows the fixed bookmarks-updated message as a Snackbar anchored to the given view.
 */
package co.belrovel.onereader.feature.base.view

import co.belrovel.onereader.R
import com.google.android.material.snackbar.Snackbar

object ORSnackBar {
    /** Tells that the bookmarks changed; [duration] is a Snackbar length. */
    fun showCustomSnackBar(view: android.view.View, duration: Int) {
        Snackbar.make(view, R.string.or_bookmarks_updated, duration).show()
    }
}
