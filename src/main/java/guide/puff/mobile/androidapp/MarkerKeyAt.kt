package guide.puff.mobile.androidapp

import guide.puff.mobile.shared.markers.MarkerListItem

/** Maps a list index to the key of the marker at that index. */
internal class MarkerKeyAt(
  private val key: (MarkerListItem) -> Any,
  private val items: List<MarkerListItem>,
) : (Int) -> Any {
  /**
   * Index must be valid for items, otherwise items[index] throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
