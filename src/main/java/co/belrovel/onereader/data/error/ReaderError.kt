/*
 * An error to show: its texts, an image resource and a retry flag.
 */
package co.belrovel.onereader.data.error

import androidx.annotation.DrawableRes

data class ReaderError(val title: String, val message: String, @DrawableRes val imageResId: Int, val canRetry: Boolean)
