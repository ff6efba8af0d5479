/*
 * Shows the catalog of map regions, loaded once from MapRegionApi, with a name search, and lets
 * the user start, cancel, update or delete an offline download for each region.
 * OfflineRegionsScreen holds the list, loading, error, search and pending-download state. Each
 * OfflineRegionRow watches its own stored download record from OfflineMapRepository and its
 * running status from OfflineMapScheduler, and picks a badge and a button from those two values.
 * Download requests go up through onDownload, so the screen can hold a large region in
 * pendingDownload until SizeThresholdDialog confirms it. deleteRegion removes the map file on the
 * IO dispatcher and then drops the repository record.
 */
package guide.puff.mobile.androidapp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import guide.puff.mobile.androidapp.sync.OfflineMapScheduler
import guide.puff.mobile.shared.maps.MapRegionApi
import guide.puff.mobile.shared.maps.OfflineMapRepository
import guide.puff.shared.api.maps.MapRegionSummaryDto
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun OfflineRegionsScreen(
    mapRegionApi: MapRegionApi,
    offlineMapRepository: OfflineMapRepository,
    onBack: () -> Unit
) {
    // Catalog as returned by the API. It stays empty if loading fails.
    var regions by remember { mutableStateOf<List<MapRegionSummaryDto>>(emptyList()) }
    // Starts as true so the spinner shows on the first frame, before LaunchedEffect has run.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Non-null only while the size dialog is open. It holds the region that is waiting for the
    // user's answer.
    var pendingDownload by remember { mutableStateOf<MapRegionSummaryDto?>(null) }
    var searchQuery by remember { mutableStateOf("") }

    // Keyed on regions and searchQuery, so filtering runs again only when one of them changes.
    // Both sides are normalized, so the query " Ёж " becomes "еж" and matches a name such as
    // "Ежово". A query that is blank after trimming returns the whole list.
    val filteredRegions = remember(regions, searchQuery) {
        val q = normalizeForSearch(searchQuery.trim())
        if (q.isEmpty()) regions else regions.filter {
            normalizeForSearch(it.nameRu).contains(q)
        }
    }

    // The Unit key runs the load once when the screen enters composition, not on recomposition.
    // The finally block clears isLoading on both success and failure, so the spinner cannot stay
    // up after the call ends.
    LaunchedEffect(Unit) {
        try {
            regions = mapRegionApi.list()
        } catch (e: Exception) {
            errorMessage = "Не удалось загрузить каталог регионов: ${e.message}"
        } finally {
            isLoading = false
        }
    }

    Scaffold(
        topBar = { PuffTopBar("Офлайн-карты", onBack = onBack) },
        containerColor = PuffColors.surfaceApp
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // The order of the branches matters: loading wins over an error, and an error wins
            // over an empty catalog. An empty catalog replaces the search field with a message,
            // but an empty filter result keeps the field visible.
            when {
                isLoading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center)
                )
                errorMessage != null -> EmptyState(
                    message = errorMessage.orEmpty(),
                    modifier = Modifier.align(Alignment.Center)
                )
                regions.isEmpty() -> EmptyState(
                    message = "Каталог регионов пока пуст",
                    modifier = Modifier.align(Alignment.Center)
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item(key = "search") {
                        PuffTextField(
                            value = searchQuery,
                            onValueChange = { searchQuery = it },
                            label = "Поиск региона",
                            modifier = Modifier.fillMaxWidth(),
                            trailingIcon = if (searchQuery.isNotEmpty()) {{
                                PuffIconButton(
                                    iconRes = R.drawable.ic_x,
                                    contentDescription = "Очистить",
                                    onClick = { searchQuery = "" },
                                    tint = PuffColors.textTertiary
                                )
                            }} else null
                        )
                    }
                    if (filteredRegions.isEmpty()) {
                        item(key = "empty") {}
                    }
                    // Rows are built by index over filteredRegions, and the key and content type
                    // are derived from that same list.
                    items(
                        filteredRegions.size,
                        key = RegionItemKey({ it!!.code }, filteredRegions),
                        contentType = RegionItemContentType(RegionItemDefaultContentType, filteredRegions)
                    ) { index ->
                        val dto = filteredRegions[index]
                        OfflineRegionRow(
                            dto = dto,
                            offlineMapRepository = offlineMapRepository,
                            onDownload = { context ->
                                if (dto.sizeBytes >= 100L * BYTES_PER_MB) {
                                    // Files of 100 MB or more are held here until the size dialog
                                    // confirms. Smaller ones start at once.
                                    pendingDownload = dto
                                } else {
                                    // Below the limit of 100 × 1,048,576 = 104,857,600 bytes, a 40
                                    // MB region is queued at once. A region of exactly 100 MB
                                    // already goes through the dialog.
                                    OfflineMapScheduler.enqueueDownload(context, dto.code)
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    // The dialog is composed after the Scaffold, so it sits over the whole screen. Both buttons
    // clear pendingDownload, which closes the dialog. Only confirm queues the download.
    pendingDownload?.let { dto ->
        val context = LocalContext.current
        SizeThresholdDialog(
            sizeBytes = dto.sizeBytes,
            onConfirm = {
                OfflineMapScheduler.enqueueDownload(context, dto.code)
                pendingDownload = null
            },
            onCancel = { pendingDownload = null }
        )
    }
}

/**
 * One catalog entry: the region name, its size, a status badge and one action, all chosen from the
 * stored download record and the scheduler's running flag.
 */
@Composable
private fun OfflineRegionRow(
    dto: MapRegionSummaryDto,
    offlineMapRepository: OfflineMapRepository,
    onDownload: (Context) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object is kept as well as its delegated value because it is passed to
    // DeleteRegionAction. Until the first emission the record reads as null, so the row briefly
    // shows the "Скачать" button.
    val download = offlineMapRepository.observeDownload(dto.code).collectAsState(initial = null)
    val downloadState by download
    // Until the scheduler flow emits, the row treats the region as not downloading.
    val isRunning by OfflineMapScheduler.isDownloading(context, dto.code).collectAsState(initial = false)

    PuffCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = dto.nameRu,
                    style = MaterialTheme.typography.bodyLarge,
                    color = PuffColors.textPrimary
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Integer division rounds down: 157,286,400 bytes shows "150 МБ", and 500,000
                    // bytes shows "0 МБ".
                    Text(
                        text = "${dto.sizeBytes / BYTES_PER_MB} МБ",
                        style = monoTextStyle,
                        color = PuffColors.textTertiary
                    )
                    // A running download takes priority over an update notice. An update is
                    // flagged when the stored fileVersion differs from the catalog version. With
                    // no record and nothing running, no badge is shown.
                    when {
                        isRunning -> PuffBadge(text = "Скачивается", tone = BadgeTone.Accent)
                        downloadState != null && downloadState!!.fileVersion != dto.version ->
                            PuffBadge(text = "Есть обновление", tone = BadgeTone.Warning)
                        downloadState != null -> PuffBadge(text = "Скачано", tone = BadgeTone.Success)
                    }
                }
            }
            when {
                // Uses the same precedence as the badges, so the button always matches the badge
                // shown next to it.
                isRunning -> PuffButton(
                    text = "Отмена",
                    onClick = { OfflineMapScheduler.cancelDownload(context, dto.code) },
                    variant = PuffButtonVariant.Ghost,
                    size = PuffButtonSize.Small
                )
                downloadState != null && downloadState!!.fileVersion != dto.version ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The update goes through onDownload, so the 100 MB confirmation applies
                        // to updates as well as first downloads.
                        PuffButton(
                            text = "Обновить",
                            onClick = { onDownload(context) },
                            size = PuffButtonSize.Small,
                            iconRes = R.drawable.ic_download
                        )
                        // Launched in the row's remembered scope, so the deletion is tied to this
                        // row's composition.
                        DeleteRegionButton(onDelete = {
                            scope.launch(block = DeleteRegionAction(dto, offlineMapRepository, download))
                        })
                    }
                downloadState != null -> DeleteRegionButton(onDelete = {
                    scope.launch(block = DeleteRegionAction(dto, offlineMapRepository, download))
                })
                else -> PuffButton(
                    text = "Скачать",
                    onClick = { onDownload(context) },
                    size = PuffButtonSize.Small,
                    iconRes = R.drawable.ic_download
                )
            }
        }
    }
}

@Composable
private fun DeleteRegionButton(onDelete: () -> Unit) = PuffIconButton(
    iconRes = R.drawable.ic_trash_2,
    contentDescription = "Удалить",
    onClick = onDelete,
    tint = PuffColors.danger
)

/**
 * Deletes the stored map file, then forgets the region's download record.
 */
internal suspend fun deleteRegion(
    filePath: String,
    regionCode: String,
    offlineMapRepository: OfflineMapRepository
) {
    // File I/O blocks, so it runs on the IO dispatcher. The record removal below waits for it to
    // finish.
    withContext(Dispatchers.IO) { File(filePath).delete() }
    offlineMapRepository.removeDownloadRecord(regionCode)
}

// Lowercases and folds 'ё' into 'е' so search ignores that difference.
private fun normalizeForSearch(text: String): String =
    text.lowercase().replace('ё', 'е')

/**
 * A binary megabyte, 2^20 bytes. It is used both for the size label and for the confirmation
 * limit.
 */
private const val BYTES_PER_MB = 1_048_576
