/*
 * Answers both requests through callbacks. The reader and summary view models call it through the
 * session and update their LiveData from those callbacks.
 */
package co.belrovel.onereader.repository

import co.belrovel.onereader.data.article.IArticle
import co.belrovel.onereader.data.product.Product

/** Where the reader gets its issue; the host app implements it. */
interface ProductRepository {
    fun getProduct(listener: BaseListener<Product>)
    fun getArticles(listener: BaseListener<List<IArticle>>)
}
