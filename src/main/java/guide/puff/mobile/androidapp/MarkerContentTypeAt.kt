package guide.puff.mobile.androidapp

import guide.puff.mobile.shared.markers.MarkerListItem

/** Maps a list index to the content type of the marker at that index. */
internal class MarkerContentTypeAt(
  private val contentType: (MarkerListItem) -> Any?,
  private val items: List<MarkerListItem>,
) : (Int) -> Any? {
  /**
   * Reads items on each call; an out-of-range index throws, and null content types are allowed.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
