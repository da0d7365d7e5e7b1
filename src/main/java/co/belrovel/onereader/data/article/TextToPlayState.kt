/*
 * Whether an article is being read aloud, as reported to the listener.
 */
package co.belrovel.onereader.data.article

enum class TextToPlayState { PLAYING, STOPPED }
