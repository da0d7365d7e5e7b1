/*
 * Builds the kiosk's preferences manager over a private shared preferences file. Each Dependencies
 * instance creates its own manager.
 */
package com.evdarix.lib.mlkc.dependencies

import android.content.Context
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager

/** The kiosk's shared services. */
class Dependencies(context: Context) {
    val preferencesManager = PreferencesManager(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE))

    companion object {
        const val PREFERENCES_NAME = "kiosk_preferences"
    }
}
