/*
 * The display themes a reader can pick; AUTO follows system night mode.
 */
package co.belrovel.onereader.data

enum class DisplayMode { AUTO, DARK, LIGHT }
