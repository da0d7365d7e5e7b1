package co.belrovel.onereader.repository

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import co.belrovel.onereader.data.article.IArticle
import co.belrovel.onereader.data.product.Page
import com.bumptech.glide.Glide
import java.io.File

/** Loads the images from local files. */
class AssetsRepository {
    fun loadPage(imageView: ImageView, page: Page, placeholder: Bitmap?) {
        Glide.with(imageView).load(File(page.imagePath)).placeholder(placeholder?.let { BitmapDrawable(imageView.resources, it) }).into(imageView)
    }

    fun loadThumbnail(imageView: ImageView, page: Page) {
        Glide.with(imageView).load(File(page.imagePath)).fitCenter().into(imageView)
    }

    /** Face crop fills the frame (centre crop); otherwise the whole image shows. */
    fun loadArticleImage(imageView: ImageView, article: IArticle, isFaceCropEnabled: Boolean) {
        val request = Glide.with(imageView).load(article.imagePath?.let(::File))
        (if (isFaceCropEnabled) request.centerCrop() else request.fitCenter()).into(imageView)
    }
}
