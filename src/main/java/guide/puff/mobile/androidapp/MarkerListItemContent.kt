/*
 * Draws one marker row for a lazy list. The index is looked up in items. The row is clickable and
 * shows an activity pin, a title, optional coordinates and a pending-sync badge, with a divider
 * under it. Clicks reach onClickItem with the marker's id through a remembered MarkerItemClick.
 */
package guide.puff.mobile.androidapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import guide.puff.mobile.shared.markers.MarkerListItem

/** One row of the marker list sheet, followed by a divider. */
internal class MarkerListItemContent(
  private val items: List<MarkerListItem>,
  private val onClickItem: (String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    // i must be a valid index into items, or the list lookup throws.
    val item = items[i]
    // The remember call is keyed on onClickItem and item, so the same MarkerItemClick is reused
    // across recompositions until either one changes.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = remember(onClickItem, item) { MarkerItemClick(onClickItem, item) })
        .padding(horizontal = 16.dp, vertical = 10.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Image(
        painter = painterResource(activityPin(item.activity)),
        contentDescription = activityLabel(item.activity),
        modifier = Modifier
          .width(20.dp)
          .height(26.dp),
      )
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // The title falls back to fallbackSpecies, then to fixed placeholder text when both are
        // null.
        Text(
          text = item.title ?: item.fallbackSpecies ?: "Без названия",
          color = PuffColors.textPrimary,
          style = MaterialTheme.typography.bodyMedium,
        )
        // Coordinates appear only when both lat and lon are present, to five decimals, for example
        // 55.7558 and 37.6173 become "55.75580, 37.61730".
        if (item.lat != null && item.lon != null) {
          Text(
            text = "%.5f, %.5f".format(item.lat, item.lon),
            color = PuffColors.textTertiary,
            style = monoTextStyle.copy(fontSize = 11.sp),
          )
        }
      }
      // The badge appears only while the marker's pendingSync flag is true.
      if (item.pendingSync) {
        PuffBadge(text = "Ждёт отправки", tone = BadgeTone.Warning)
      }
    }
    // The divider sits after the Row, not inside it, so it spans below the whole row.
    HorizontalDivider(color = PuffColors.borderSubtle)
  }
}
