package guide.puff.mobile.androidapp

/** Maps a list index to the key of the photo at that index. */
internal class PhotoKeyAt(
  private val key: (PhotoView) -> Any,
  private val items: List<PhotoView>,
) : (Int) -> Any {
  /**
   * Index must lie within items, otherwise items[index] throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
