/*
 * Holds image bytes together with the MIME type that describes them.
 */
package guide.puff.mobile.shared.media

class CompressedImage(
    val bytes: ByteArray,
    val mimeType: String,
)
