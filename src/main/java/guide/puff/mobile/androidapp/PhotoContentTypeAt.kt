package guide.puff.mobile.androidapp

/** Maps a list index to the content type of the photo at that index. */
internal class PhotoContentTypeAt(
  private val contentType: (PhotoView) -> Any?,
  private val items: List<PhotoView>,
) : (Int) -> Any? {
  /**
   * An out-of-range index throws, and the returned content type may be null.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
