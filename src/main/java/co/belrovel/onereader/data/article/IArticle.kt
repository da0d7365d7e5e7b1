/*
 * The common shape of an article the reader lists, pages and bookmarks.
 */
package co.belrovel.onereader.data.article

interface IArticle {
    val id: String
    val title: String
    val rubric: String
    val firstPage: Int
    val lastPage: Int
    val imagePath: String?
    var isBookmarked: Boolean
}
