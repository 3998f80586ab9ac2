/*
 * Shows a fixed list of banner image URLs in a RecyclerView, with each item a bare ImageView that
 * fills its parent and stretches the image to fit.
 */
package id.landefen.free

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope

class BannerAdapter(
    private val urls: List<String>,
    private val scope: CoroutineScope,
    private val reqWidthPx: Int
) : RecyclerView.Adapter<BannerAdapter.VH>() {

    class VH(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun getItemCount(): Int = urls.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val iv = ImageView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_XY
        }
        return VH(iv)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Each bind passes the URL, the shared scope and the requested pixel width to
        // BannerLoader.load.
        BannerLoader.load(holder.imageView, urls[position], scope, reqWidthPx)
    }
}
