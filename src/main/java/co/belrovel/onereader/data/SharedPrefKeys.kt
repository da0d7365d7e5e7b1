/*
 * Names the reader's shared preferences file and the keys kept in it.
 */
package co.belrovel.onereader.data

enum class SharedPrefKeys(val key: String) {
    SHARED_PREFERENCES_NAME("one_reader_preferences"),
    /** One of the [DisplayMode] names; AUTO when unset. */
    DISPLAY_MODE("display_mode")
}
