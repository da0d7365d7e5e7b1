/*
 * Adapts Glide's request listener to a single callback and posts that callback to the main thread,
 * so the caller may touch views whichever thread Glide reports on.
 */
package co.belrovel.onereader.utils

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** Hands the loaded bitmap, or null on failure, with Glide's isFirstResource, to [onResult] on the main thread. */
class SimpleGlideListener(private val onResult: (Bitmap?, Boolean) -> Unit) : RequestListener<Bitmap> {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
        mainHandler.post { onResult(null, isFirstResource) }
        // Returning false lets Glide continue its normal failure handling of the target; this
        // listener only observes.
        return false
    }

    override fun onResourceReady(
        resource: Bitmap?,
        model: Any?,
        target: Target<Bitmap>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        mainHandler.post { onResult(resource, isFirstResource) }
        // Returning false likewise lets Glide put the bitmap into the target itself.
        return false
    }
}
