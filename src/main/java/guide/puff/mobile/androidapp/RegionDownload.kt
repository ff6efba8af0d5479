/*
 * Decides whether a map region is queued for offline download at once or must first be confirmed
 * because of its size, and draws the banner and dialog for that choice. A region's byte size is
 * compared with two thresholds: from WARN_THRESHOLD_BYTES up, the download waits for confirmation,
 * and from BLOCK_THRESHOLD_BYTES up, the dialog text switches to a storage warning.
 * RegionDownloadBanner follows the scheduler's downloading flow for the region. It also keeps the
 * region awaiting confirmation in a state holder and shows SizeThresholdDialog while that holder
 * is non-null. Confirming enqueues the download, and clearing the holder hides the dialog.
 */
package guide.puff.mobile.androidapp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import guide.puff.mobile.androidapp.sync.OfflineMapScheduler
import guide.puff.mobile.shared.maps.OfflineMapDownloadState
import guide.puff.shared.api.maps.MapRegionSummaryDto

// Пороги подтверждения скачивания по размеру региона.
private const val BYTES_PER_MB = 1024 * 1024

/**
 * 256L makes the product a Long, so it compares directly with sizeBytes: 256 × 1,048,576 =
 * 268,435,456 bytes.
 */
private const val WARN_THRESHOLD_BYTES = 256L * BYTES_PER_MB

/** Начиная с этого размера диалог предупреждает о заметном объёме памяти. */
private const val BLOCK_THRESHOLD_BYTES = 512L * BYTES_PER_MB

/**
 * Ставит регион в очередь скачивания; крупный регион (от WARN_THRESHOLD_BYTES)
 * сначала отдаётся на подтверждение.
 */
internal fun requestRegionDownload(
    context: Context,
    region: MapRegionSummaryDto,
    onNeedsConfirmation: (MapRegionSummaryDto) -> Unit
) {
    // The check is inclusive, so a region of exactly 256 MB already asks for confirmation, and a
    // 255 MB one is enqueued straight away.
    if (region.sizeBytes >= WARN_THRESHOLD_BYTES) {
        onNeedsConfirmation(region)
    } else {
        OfflineMapScheduler.enqueueDownload(context, region.code)
    }
}

// Большой регион (>= WARN): диалог с размером для осознанного подтверждения.
@Composable
internal fun SizeThresholdDialog(
    sizeBytes: Long,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    // Integer division rounds down, so a 300.9 MB archive shows as 300 MB and anything under 1 MB
    // shows as 0 MB.
    val sizeMb = sizeBytes / BYTES_PER_MB
    // A 300 MB region gets the Wi-Fi hint, and a 600 MB region gets the storage wording, because
    // it is at or above 512 MB.
    val warnLevel = sizeBytes >= BLOCK_THRESHOLD_BYTES
    PuffAlertDialog(
        title = "Большой регион",
        text = {
            Text(
                text = "Размер архива — примерно $sizeMb МБ. " +
                    if (warnLevel) "Это заметный объём памяти на устройстве — " +
                        "подтвердите скачивание." else "Рекомендуется скачивать по Wi-Fi."
            )
        },
        confirmButton = { PuffButton(text = "Скачать", onClick = onConfirm) },
        dismissButton = {
            PuffButton(
                text = "Отмена",
                onClick = onCancel,
                variant = PuffButtonVariant.Ghost
            )
        },
        onDismissRequest = onCancel
    )
}

/**
 * Карточка региона со статусом и кнопками скачивания/обновления, отмены и скрытия.
 * Крупный регион подтверждается диалогом размера.
 */
@Composable
internal fun RegionDownloadBanner(
    dto: MapRegionSummaryDto,
    state: OfflineMapDownloadState?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on the region code, the flow is recreated only when the region changes. collectAsState
    // starts at false, so the first frame shows the idle status and buttons.
    val isDownloading = remember(dto.code) {
        OfflineMapScheduler.isDownloading(context, dto.code)
    }.collectAsState(initial = false)

    // The holder itself is kept, not just its value, so it can be handed to RegionDownloadRequest.
    // The unkeyed remember keeps a pending region across recompositions.
    val sizeThresholdForState = remember { mutableStateOf<MapRegionSummaryDto?>(null) }
    var sizeThresholdFor by sizeThresholdForState

    // Any non-null state, whatever it contains, is treated as a newer version being available.
    val hasUpdate = state != null

    PuffCard(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = dto.nameRu,
                    color = PuffColors.textPrimary,
                    style = MaterialTheme.typography.bodyLarge
                )
                // Downloading takes precedence, so while a download runs, neither the update text
                // nor the size is shown.
                val statusText = when {
                    isDownloading.value -> "Скачивается…"
                    hasUpdate -> "Есть новая версия · ${dto.sizeBytes / BYTES_PER_MB} МБ"
                    else -> "Нет в офлайне · ${dto.sizeBytes / BYTES_PER_MB} МБ"
                }
                Text(
                    text = statusText,
                    color = PuffColors.textTertiary,
                    style = monoTextStyle
                )
            }
            // While downloading, the download button is replaced by a cancel button, so a second
            // enqueue cannot be started from this banner.
            if (isDownloading.value) {
                PuffButton(
                    text = "Отмена",
                    onClick = { OfflineMapScheduler.cancelDownload(context, dto.code) },
                    variant = PuffButtonVariant.Ghost,
                    size = PuffButtonSize.Small
                )
            } else {
                val label = if (hasUpdate) "Обновить" else "Скачать"
                // The click builds a RegionDownloadRequest from the region and the dialog holder
                // and invokes it with the context. Remembering the lambda keeps it stable until
                // the context or region changes.
                val onDownload = remember(context, dto) {
                    {
                        RegionDownloadRequest(dto, sizeThresholdForState)(context)
                    }
                }
                PuffButton(
                    text = label,
                    onClick = onDownload,
                    size = PuffButtonSize.Small,
                    iconRes = R.drawable.ic_download
                )
            }
            PuffIconButton(
                iconRes = R.drawable.ic_x,
                contentDescription = "Скрыть",
                onClick = onDismiss,
                tint = PuffColors.textTertiary
            )
        }
    }

    // The dialog is drawn outside the card and exists only while a region is pending. Setting the
    // holder back to null removes it.
    sizeThresholdFor?.let { region ->
        val size = region.sizeBytes
        val onConfirm = remember(context, region) {
            {
                OfflineMapScheduler.enqueueDownload(context, region.code)
                // Clearing the holder after enqueueing closes the dialog, so a second tap cannot
                // enqueue the same region again.
                sizeThresholdFor = null
            }
        }
        // No keys are needed, because the lambda only writes null through the delegated holder,
        // which stays the same object.
        val onCancel = remember { { sizeThresholdFor = null } }
        SizeThresholdDialog(size, onConfirm = onConfirm, onCancel = onCancel)
    }
}
