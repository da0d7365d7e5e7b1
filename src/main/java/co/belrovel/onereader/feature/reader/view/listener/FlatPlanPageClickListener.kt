/*
 * Receives the page whose flat plan thumbnail was tapped.
 */
package co.belrovel.onereader.feature.reader.view.listener

import co.belrovel.onereader.data.product.Page

interface FlatPlanPageClickListener {
    fun onPageClickedListener(page: Page)
}
