package guide.puff.mobile.shared.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/**
 * Turns a picked or captured photo into the JPEG that is stored and uploaded: decoded, scaled down
 * so its longer edge is at most MAX_EDGE_PX, and compressed at JPEG_QUALITY.
 */
class PhotoCompressor {
    /**
     * Throws IllegalArgumentException when the bytes are not an image BitmapFactory can decode.
     */
    fun compress(bytes: ByteArray): CompressedImage {
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("файл не является изображением")
        val longEdge = maxOf(decoded.width, decoded.height)
        // Smaller photos keep their size; larger ones are scaled with their aspect ratio kept.
        val bitmap = if (longEdge > MAX_EDGE_PX) {
            val scale = MAX_EDGE_PX.toFloat() / longEdge
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            decoded
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        return CompressedImage(out.toByteArray(), MIME_JPEG)
    }

    companion object {
        private const val MAX_EDGE_PX = 2048
        private const val JPEG_QUALITY = 85
        private const val MIME_JPEG = "image/jpeg"
    }
}
