/*
 * Pairs a page with whether it shows as half of a spread.
 */
package co.belrovel.onereader.feature.reader.model

import co.belrovel.onereader.data.product.Page

data class AdapterPageModel(val page: Page, val isDoublePage: Boolean)
