/*
 * Bundles what one open reader needs: its context, product repository, settings and optional
 * listener, plus an AssetsRepository of its own; OneReader stores it by id.
 */
package co.belrovel.onereader.data.session

import android.content.Context
import co.belrovel.onereader.repository.AssetsRepository
import co.belrovel.onereader.repository.ProductRepository

class ReaderSession(
    val context: Context,
    val productRepository: ProductRepository,
    val readerSettings: ReaderSettings,
    val readerListener: ReaderListener?
) {
    val assetsRepository = AssetsRepository()
}

data class ReaderSettings(val enabledDoublePage: Boolean, val isFaceCropEnabled: Boolean, val shareUrl: String?)
