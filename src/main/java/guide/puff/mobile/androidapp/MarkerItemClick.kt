package guide.puff.mobile.androidapp

import guide.puff.mobile.shared.markers.MarkerListItem

/** Click handler for one row of the marker list: reports the marker's id. */
internal class MarkerItemClick(
  private val onClickItem: (String) -> Unit,
  private val marker: MarkerListItem,
) : () -> Unit {
  /**
   * Passes only the marker's id, never the MarkerListItem itself, to the callback.
   */
  override fun invoke() {
    onClickItem(marker.id)
  }
}
