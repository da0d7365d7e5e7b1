/*
 * Exposes boolean preferences as streams. A listener on the shared preferences feeds each changed
 * key into a subject, and observe filters that subject by key and reads the value again.
 */
package com.evdarix.lib.mlkc.dependencies.managers

import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The kiosk's settings, such as the visitor's consent choices. */
class PreferencesManager(private val preferences: SharedPreferences) {
    enum class KEY { ANALYTICS_ENABLED, EXEMPTED_COOKIES_ENABLED }

    private val changedKeys = PublishSubject.create<String>()
    // Kept in a field: SharedPreferences holds its listeners only weakly.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> key?.let(changedKeys::onNext) }

    init {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    /** The current value, then the value after each change. */
    fun observe(key: KEY, defaultValue: Boolean): Observable<Boolean> =
        changedKeys.filter { it == key.name }.startWith(key.name).map { preferences.getBoolean(key.name, defaultValue) }
}
