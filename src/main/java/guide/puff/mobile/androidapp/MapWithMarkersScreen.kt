package guide.puff.mobile.androidapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import guide.puff.mobile.androidapp.sync.SyncScheduler
import guide.puff.mobile.androidapp.sync.SyncStatus
import guide.puff.mobile.androidapp.sync.SyncStatusTracker
import guide.puff.mobile.shared.maps.MapRegionApi
import guide.puff.mobile.shared.maps.OfflineMapRepository
import guide.puff.mobile.shared.markers.FILTER_ACTIVITIES
import guide.puff.mobile.shared.markers.FILTER_GAME_CATEGORIES
import guide.puff.mobile.shared.markers.GAME_SPECIES_OPTIONS
import guide.puff.mobile.shared.markers.MarkerAuthorInfo
import guide.puff.mobile.shared.markers.MarkerAutofillApi
import guide.puff.mobile.shared.markers.MarkerDetailsInput
import guide.puff.mobile.shared.markers.MarkerEditData
import guide.puff.mobile.shared.markers.MarkerFilter
import guide.puff.mobile.shared.markers.MarkerRepository
import guide.puff.mobile.shared.markers.MarkerResourceInput
import guide.puff.mobile.shared.markers.Season
import guide.puff.mobile.shared.media.CapturedMediaRepository
import guide.puff.mobile.shared.media.PhotoCompressor
import guide.puff.mobile.shared.team.ActiveTeamRepository
import guide.puff.mobile.shared.team.TeamRepository
import guide.puff.shared.model.Visibility

import io.ktor.client.HttpClient

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Даты в фильтре и в форме вводятся как ГГГГ-ММ-ДД.
private val DATE_PATTERN = Regex("""\d{4}-\d{2}-\d{2}""")

private val SYNC_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

// Значения возраста и пола в строке вида, с подписями.
private val AGE_OPTIONS: List<Pair<String?, String>> =
    listOf(null to "не указан", "adult" to "взрослый", "young" to "молодой")
private val SEX_OPTIONS: List<Pair<String?, String>> =
    listOf(null to "не указан", "male" to "самец", "female" to "самка")

private fun seasonLabel(season: Season): String =
    when (season) {
        Season.SPRING -> "Весна"
        Season.SUMMER -> "Лето"
        Season.AUTUMN -> "Осень"
        Season.WINTER -> "Зима"
    }

private fun gameCategoryLabel(category: String): String =
    when (category) {
        "feathered" -> "Пернатая дичь"
        "fur" -> "Пушной зверь"
        "ungulate" -> "Копытные"
        "big_game" -> "Крупный зверь"
        else -> category
    }

private fun visibilityLabel(visibility: Visibility): String =
    when (visibility) {
        Visibility.PRIVATE -> "Только я"
        Visibility.TEAM -> "Команда"
        Visibility.PUBLIC -> "Все"
    }

/** An ISO instant as local date and time; anything else is shown as it is. */
private fun formatSyncTime(raw: String): String =
    runCatching { SYNC_TIME_FORMAT.format(Instant.parse(raw).atZone(ZoneId.systemDefault())) }.getOrDefault(raw)

/**
 * The filter as the query needs it: the end date is inclusive, so it is widened to sort after
 * every time of that day ("2024-05-31T10:00" is above "2024-05-31").
 */
private fun MarkerFilter.forQuery(): MarkerFilter = copy(dateTo = dateTo?.let { "$it\uFFFF" })

private fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** A new empty file under cache/camera/ and its FileProvider uri, for the camera to write into. */
private fun newCameraUri(context: Context): Uri {
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/**
 * The main screen while signed in: the map with the active team's markers, the marker list, the
 * filter, the team switch, the camera button and the menu, plus the dialogs for a marker's
 * detail, the marker form and the confirmations.
 */
@Composable
internal fun MapWithMarkersScreen(
    httpClient: HttpClient,
    mapRegionApi: MapRegionApi,
    markerRepository: MarkerRepository,
    photoCompressor: PhotoCompressor,
    capturedMediaRepository: CapturedMediaRepository,
    offlineMapRepository: OfflineMapRepository,
    teamRepository: TeamRepository,
    activeTeamRepository: ActiveTeamRepository,
    lastSyncedAt: StateFlow<String?>,
    refreshMediaUrls: suspend (String) -> MarkerAuthorInfo,
    markerAutofillApi: MarkerAutofillApi,
    onLogout: () -> Unit,
    onOpenOfflineMaps: () -> Unit,
    onOpenTeams: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Markers of the active team, narrowed by the filter; null until the first list arrives.
    var filter by remember { mutableStateOf(MarkerFilter.EMPTY) }
    val markersFlow = remember(filter) { markerRepository.observeMarkerListItems(filter.forQuery()) }
    val markers by markersFlow.collectAsState(initial = null)
    val teams by remember { teamRepository.observeTeams() }.collectAsState(initial = emptyList())
    val activeTeamId by remember { activeTeamRepository.observeActiveTeamId() }.collectAsState(initial = null)
    val lastSynced by lastSyncedAt.collectAsState()
    val syncStatus by SyncStatusTracker.status.collectAsState()
    val activeTeam = teams.firstOrNull { it.id == activeTeamId }

    var menuExpanded by remember { mutableStateOf(false) }
    var teamMenuExpanded by remember { mutableStateOf(false) }
    var showFilter by remember { mutableStateOf(false) }
    var screenError by remember { mutableStateOf<String?>(null) }

    // A tap on the map off the pins asks first, then opens the form there.
    var addConfirmLocation by remember { mutableStateOf<Pair<Double, Double>?>(null) }

    // The opened marker.
    var selectedMarkerId by remember { mutableStateOf<String?>(null) }
    var selectedDetail by remember { mutableStateOf<MarkerEditData?>(null) }
    var selectedAuthor by remember { mutableStateOf<MarkerAuthorInfo?>(null) }
    var detailLoading by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // The marker form. These are holders, because the camera and photo helpers write into them.
    val showFormDialog = remember { mutableStateOf(false) }
    val editingData = remember { mutableStateOf<MarkerEditData?>(null) }
    val dialogPrefill = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val formPhotos = remember { mutableStateOf<List<NewPhoto>>(emptyList()) }
    val photoUploadError = remember { mutableStateOf<String?>(null) }
    val formError = remember { mutableStateOf<String?>(null) }
    var formSaving by remember { mutableStateOf(false) }

    var fullscreenPhoto by remember { mutableStateOf<PhotoView?>(null) }
    val openFullscreen: (PhotoView) -> Unit = remember { { photo -> fullscreenPhoto = photo } }
    val openMarker: (String) -> Unit = remember { { id -> selectedMarkerId = id } }

    // The uri the camera writes into, read back when its result arrives.
    val pendingCaptureUri = remember { mutableStateOf<Uri?>(null) }

    // The camera button: a photo, then the new-marker form at the current location with it.
    val markerCameraLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            val uri = pendingCaptureUri.value
            scope.launch {
                photoUploadError.value = null
                formError.value = null
                handleCameraResult(
                    context, success, uri, photoCompressor, capturedMediaRepository,
                    photoUploadError, formPhotos, dialogPrefill, editingData, showFormDialog,
                )
            }
        }
    // The form's own camera: the photo joins the form's new photos.
    val formCameraLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            val uri = pendingCaptureUri.value
            if (success && uri != null) {
                scope.launch {
                    addCameraPhoto(context, photoCompressor, capturedMediaRepository, uri, formPhotos, photoUploadError)
                }
            }
        }
    val galleryLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            scope.launch {
                addPickedPhotos(uris, context, photoCompressor, capturedMediaRepository, formPhotos, photoUploadError)
            }
        }

    // Which camera the permission answer should start.
    var cameraForForm by remember { mutableStateOf(false) }
    fun startCamera(forForm: Boolean) {
        try {
            val uri = newCameraUri(context)
            pendingCaptureUri.value = uri
            if (forForm) formCameraLauncher.launch(uri) else markerCameraLauncher.launch(uri)
        } catch (e: Exception) {
            val message = "Не удалось открыть камеру: ${e.message}"
            if (forForm) photoUploadError.value = message else screenError = message
        }
    }
    val cameraPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted[Manifest.permission.CAMERA] == true) {
                startCamera(cameraForForm)
            } else {
                val message = "Нет доступа к камере"
                if (cameraForForm) photoUploadError.value = message else screenError = message
            }
        }
    fun takePhoto(forForm: Boolean) {
        if (hasPermission(context, Manifest.permission.CAMERA)) {
            startCamera(forForm)
        } else {
            cameraForForm = forForm
            // The location is asked for together, since the camera button places the marker there.
            cameraPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    val locationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    LaunchedEffect(Unit) {
        if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
            !hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {
            locationPermissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
        }
    }

    fun openNewMarkerForm(location: Pair<Double, Double>) {
        editingData.value = null
        dialogPrefill.value = location
        formPhotos.value = emptyList()
        photoUploadError.value = null
        formError.value = null
        showFormDialog.value = true
    }

    fun closeForm() {
        showFormDialog.value = false
        editingData.value = null
        dialogPrefill.value = null
        formPhotos.value = emptyList()
        photoUploadError.value = null
        formError.value = null
    }

    // Opening a marker: the stored detail at once, then the sync engine refreshes its photo URLs
    // (and names the author), and the detail is read again with them.
    LaunchedEffect(selectedMarkerId) {
        val id = selectedMarkerId
        selectedDetail = null
        selectedAuthor = null
        confirmDelete = false
        if (id == null) return@LaunchedEffect
        detailLoading = true
        selectedDetail = withContext(Dispatchers.IO) { markerRepository.loadMarkerDetail(id) }
        // Offline the refresh fails; the stored detail stays as it is.
        val author = runCatching { refreshMediaUrls(id) }.getOrNull()
        if (author != null) {
            selectedAuthor = author
            selectedDetail = withContext(Dispatchers.IO) { markerRepository.loadMarkerDetail(id) }
        }
        detailLoading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(PuffColors.surfaceApp)) {
        PuffTopBar(
            title = {
                Column {
                    ScreenTitle("Карта")
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = lastSynced?.let { "Синхронизировано: ${formatSyncTime(it)}" }
                                ?: "Ещё не синхронизировано",
                            style = MaterialTheme.typography.bodySmall,
                            color = PuffColors.textTertiary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        when (syncStatus) {
                            SyncStatus.Running -> PuffBadge(text = "Синхронизация", tone = BadgeTone.Accent)
                            SyncStatus.Error -> PuffBadge(text = "Ошибка синхронизации", tone = BadgeTone.Danger)
                            else -> Unit
                        }
                    }
                }
            },
            navigationIcon = {
                Box {
                    PuffIconButton(
                        iconRes = R.drawable.ic_menu,
                        contentDescription = "Меню",
                        onClick = { menuExpanded = true },
                        tint = PuffColors.textPrimary,
                    )
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                        containerColor = PuffColors.surfaceCard,
                    ) {
                        PuffMenuItem("Офлайн-карты", { menuExpanded = false; onOpenOfflineMaps() }, R.drawable.ic_map)
                        PuffMenuItem("Команды", { menuExpanded = false; onOpenTeams() }, R.drawable.ic_users)
                        PuffMenuItem("Профиль", { menuExpanded = false; onOpenProfile() }, R.drawable.ic_user)
                        PuffMenuItem(
                            "Синхронизировать",
                            {
                                menuExpanded = false
                                SyncScheduler.syncManually(context)
                            },
                            R.drawable.ic_refresh_cw,
                        )
                        HorizontalDivider(color = PuffColors.borderSubtle)
                        PuffMenuItem("Выйти", { menuExpanded = false; onLogout() }, R.drawable.ic_log_out)
                    }
                }
            },
        )

        // Toolbar: the filter, the active team and the camera.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PuffButton(
                text = "Фильтр",
                onClick = { showFilter = true },
                variant = if (filter.isActive) PuffButtonVariant.Primary else PuffButtonVariant.Secondary,
                size = PuffButtonSize.Small,
            )
            Box(modifier = Modifier.weight(1f)) {
                PuffButton(
                    text = activeTeam?.name ?: "Без команды",
                    onClick = { teamMenuExpanded = true },
                    variant = PuffButtonVariant.Secondary,
                    size = PuffButtonSize.Small,
                    iconRes = R.drawable.ic_users,
                    modifier = Modifier.fillMaxWidth(),
                )
                DropdownMenu(
                    expanded = teamMenuExpanded,
                    onDismissRequest = { teamMenuExpanded = false },
                    containerColor = PuffColors.surfaceCard,
                ) {
                    if (teams.isEmpty()) {
                        PuffMenuItem("Нет команд", {}, enabled = false)
                    }
                    for (team in teams) {
                        PuffMenuItem(
                            text = team.name,
                            onClick = {
                                teamMenuExpanded = false
                                if (team.id != activeTeamId) {
                                    activeTeamRepository.setActiveTeamId(team.id)
                                    // The new team's markers come with the next sync.
                                    SyncScheduler.triggerNow(context)
                                }
                            },
                            iconRes = if (team.id == activeTeamId) R.drawable.ic_check else null,
                        )
                    }
                }
            }
            PuffButton(
                text = "Снимок",
                onClick = { takePhoto(forForm = false) },
                size = PuffButtonSize.Small,
                iconRes = R.drawable.ic_camera,
            )
        }

        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            MapScreen(
                httpClient = httpClient,
                mapRegionApi = mapRegionApi,
                markers = markers,
                offlineMapRepository = offlineMapRepository,
                modifier = Modifier.fillMaxSize(),
                // The ghost pin marks where a new marker is about to go.
                pendingLocation = addConfirmLocation
                    ?: dialogPrefill.value.takeIf { showFormDialog.value && editingData.value == null },
                // The camera frames the markers again when the team or the filter changes.
                fitKey = activeTeamId to filter,
                onMapClick = { lat, lon -> addConfirmLocation = lat to lon },
                onMarkerClick = openMarker,
            )
            screenError?.let { message ->
                PuffToast(
                    message = message,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
                    onDismiss = { screenError = null },
                )
            }
        }

        // The marker list.
        val items = markers.orEmpty()
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionTitle(text = "Точки", modifier = Modifier.weight(1f))
            PuffBadge(text = items.size.toString())
            if (filter.isActive) {
                PuffButton(
                    text = "Сбросить фильтр",
                    onClick = { filter = MarkerFilter.EMPTY },
                    variant = PuffButtonVariant.Ghost,
                    size = PuffButtonSize.Small,
                )
            }
        }
        HorizontalDivider(color = PuffColors.borderSubtle)
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            when {
                markers == null -> EmptyState("Загрузка…", Modifier.align(Alignment.Center))
                items.isEmpty() -> EmptyState(
                    if (filter.isActive) "Нет точек по фильтру" else "Пока нет точек. Нажмите на карту, чтобы добавить",
                    Modifier.align(Alignment.Center),
                )
                else -> {
                    val rowContent = remember(items, openMarker) { MarkerListItemContent(items, openMarker) }
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(
                            count = items.size,
                            key = MarkerKeyAt({ it.id }, items),
                            contentType = MarkerContentTypeAt(MarkerDefaultContentType, items),
                        ) { i -> rowContent(this, i) }
                    }
                }
            }
        }
    }

    // "Add a marker here?"
    addConfirmLocation?.let { (lat, lon) ->
        PuffAlertDialog(
            onDismissRequest = { addConfirmLocation = null },
            title = "Добавить точку?",
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Новая точка будет добавлена здесь:", color = PuffColors.textSecondary)
                    Text("%.5f, %.5f".format(lat, lon), style = monoTextStyle, color = PuffColors.textPrimary)
                }
            },
            confirmButton = {
                PuffButton("Добавить", onClick = {
                    addConfirmLocation = null
                    openNewMarkerForm(lat to lon)
                })
            },
            dismissButton = {
                PuffButton("Отмена", onClick = { addConfirmLocation = null }, variant = PuffButtonVariant.Ghost)
            },
        )
    }

    if (showFilter) {
        MarkerFilterDialog(
            filter = filter,
            onApply = {
                filter = it
                showFilter = false
            },
            onDismiss = { showFilter = false },
        )
    }

    if (selectedMarkerId != null) {
        val markerId = selectedMarkerId.orEmpty()
        MarkerDetailDialog(
            detail = selectedDetail,
            author = selectedAuthor,
            loading = detailLoading,
            onOpenPhoto = openFullscreen,
            onEdit = { detail ->
                selectedMarkerId = null
                editingData.value = detail
                dialogPrefill.value = if (detail.lat != null && detail.lon != null) detail.lat to detail.lon else null
                formPhotos.value = emptyList()
                photoUploadError.value = null
                formError.value = null
                showFormDialog.value = true
            },
            onDelete = { confirmDelete = true },
            onClose = { selectedMarkerId = null },
        )
        if (confirmDelete) {
            PuffAlertDialog(
                onDismissRequest = { confirmDelete = false },
                title = "Удалить точку?",
                text = { Text("Точка и её фото будут удалены у вас и, после синхронизации, на сервере.") },
                confirmButton = {
                    PuffButton(
                        "Удалить",
                        onClick = {
                            confirmDelete = false
                            scope.launch {
                                try {
                                    DeleteMarkerAndSync(markerRepository, markerId, context).invoke(this)
                                    selectedMarkerId = null
                                } catch (e: Exception) {
                                    screenError = "Не удалось удалить точку: ${e.message}"
                                }
                            }
                        },
                        variant = PuffButtonVariant.Danger,
                    )
                },
                dismissButton = {
                    PuffButton("Отмена", onClick = { confirmDelete = false }, variant = PuffButtonVariant.Ghost)
                },
            )
        }
    }

    if (showFormDialog.value) {
        MarkerFormDialog(
            editing = editingData.value,
            location = dialogPrefill.value,
            activeTeamName = activeTeam?.name,
            hasActiveTeam = activeTeamId != null,
            newPhotos = formPhotos.value,
            photoError = photoUploadError.value,
            errorMessage = formError.value,
            saving = formSaving,
            markerAutofillApi = markerAutofillApi,
            onTakePhoto = { takePhoto(forForm = true) },
            onPickPhotos = { galleryLauncher.launch("image/*") },
            onOpenPhoto = openFullscreen,
            onSave = { title, visibility, activity, resources, details ->
                val editing = editingData.value
                val location = dialogPrefill.value
                formSaving = true
                scope.launch {
                    saveMarker(
                        editing?.id, markerRepository, title, visibility, activity, resources, details,
                        formPhotos.value.map { it.draftId }, location?.first, location?.second, context, formError,
                    )
                    formSaving = false
                    // saveMarker clears the error only on success.
                    if (formError.value == null) closeForm()
                }
            },
            onCancel = { closeForm() },
        )
    }

    fullscreenPhoto?.let { photo ->
        Dialog(
            onDismissRequest = { fullscreenPhoto = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(PuffColors.olive950)
                    .clickable { fullscreenPhoto = null },
            ) {
                PhotoFullscreenImage(photo = photo, modifier = Modifier.fillMaxSize())
                PuffIconButton(
                    iconRes = R.drawable.ic_x,
                    contentDescription = "Закрыть фото",
                    onClick = { fullscreenPhoto = null },
                    tint = PuffColors.textPrimary,
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                )
            }
        }
    }
}

/** One checkbox line; the whole row toggles. */
@Composable
private fun CheckRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null, colors = puffCheckboxColors())
        Text(label, modifier = Modifier.padding(start = 8.dp), color = PuffColors.textPrimary)
    }
}

/** One radio line; the whole row selects. */
@Composable
private fun RadioRow(label: String, selected: Boolean, onClick: () -> Unit, enabled: Boolean = true) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled, colors = puffRadioColors())
        Text(
            label,
            modifier = Modifier.padding(start = 8.dp),
            color = if (enabled) PuffColors.textPrimary else PuffColors.textTertiary,
        )
    }
}

/** Activities, seasons, game categories and a date range; "Сбросить" shows all markers again. */
@Composable
private fun MarkerFilterDialog(
    filter: MarkerFilter,
    onApply: (MarkerFilter) -> Unit,
    onDismiss: () -> Unit,
) {
    var activities by remember { mutableStateOf(filter.activities) }
    var seasons by remember { mutableStateOf(filter.seasons) }
    var categories by remember { mutableStateOf(filter.gameCategories) }
    var dateFrom by remember { mutableStateOf(filter.dateFrom.orEmpty()) }
    var dateTo by remember { mutableStateOf(filter.dateTo.orEmpty()) }
    val dateFromError = dateFrom.trim().takeIf { it.isNotEmpty() && !DATE_PATTERN.matches(it) }?.let { "Формат: ГГГГ-ММ-ДД" }
    val dateToError = dateTo.trim().takeIf { it.isNotEmpty() && !DATE_PATTERN.matches(it) }?.let { "Формат: ГГГГ-ММ-ДД" }

    PuffAlertDialog(
        onDismissRequest = onDismiss,
        title = "Фильтр точек",
        onClose = onDismiss,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                FieldLabel("Тип")
                for (activity in FILTER_ACTIVITIES) {
                    CheckRow(activityLabel(activity), activity in activities) { checked ->
                        activities = if (checked) activities + activity else activities - activity
                    }
                }
                FieldLabel("Сезон", Modifier.padding(top = 8.dp))
                for (season in Season.entries) {
                    CheckRow(seasonLabel(season), season in seasons) { checked ->
                        seasons = if (checked) seasons + season else seasons - season
                    }
                }
                FieldLabel("Дичь", Modifier.padding(top = 8.dp))
                for (category in FILTER_GAME_CATEGORIES) {
                    CheckRow(gameCategoryLabel(category), category in categories) { checked ->
                        categories = if (checked) categories + category else categories - category
                    }
                }
                PuffTextField(
                    value = dateFrom,
                    onValueChange = { dateFrom = it },
                    label = "Дата с",
                    placeholder = "С ГГГГ-ММ-ДД",
                    error = dateFromError,
                    modifier = Modifier.padding(top = 8.dp),
                    fieldModifier = Modifier.testTag("filter_date_from"),
                )
                PuffTextField(
                    value = dateTo,
                    onValueChange = { dateTo = it },
                    label = "Дата по",
                    placeholder = "По ГГГГ-ММ-ДД",
                    error = dateToError,
                    fieldModifier = Modifier.testTag("filter_date_to"),
                )
            }
        },
        confirmButton = {
            PuffButton(
                "Применить",
                onClick = {
                    onApply(
                        MarkerFilter(
                            seasons = seasons,
                            gameCategories = categories,
                            activities = activities,
                            dateFrom = dateFrom.trim().ifEmpty { null },
                            dateTo = dateTo.trim().ifEmpty { null },
                        ),
                    )
                },
                enabled = dateFromError == null && dateToError == null,
            )
        },
        dismissButton = {
            PuffButton("Сбросить", onClick = { onApply(MarkerFilter.EMPTY) }, variant = PuffButtonVariant.Ghost)
        },
    )
}

/** A label over its value, for the marker detail. */
@Composable
private fun DetailLine(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        FieldLabel(label)
        Text(value, color = PuffColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

private fun resourceLine(resource: MarkerResourceInput): String =
    buildList {
        add("${resource.species} × ${resource.quantity}")
        AGE_OPTIONS.firstOrNull { it.first != null && it.first == resource.age }?.let { add(it.second) }
            ?: resource.age?.let { add(it) }
        SEX_OPTIONS.firstOrNull { it.first != null && it.first == resource.sex }?.let { add(it.second) }
            ?: resource.sex?.let { add(it) }
    }.joinToString(" · ")

/**
 * An opened marker: its photos (fullscreen on tap), its details, the author of someone else's
 * marker; the owner can edit or delete it.
 */
@Composable
private fun MarkerDetailDialog(
    detail: MarkerEditData?,
    author: MarkerAuthorInfo?,
    loading: Boolean,
    onOpenPhoto: (PhotoView) -> Unit,
    onEdit: (MarkerEditData) -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = MaterialTheme.shapes.large,
            color = PuffColors.surfaceCard,
        ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = (detail?.title?.takeIf { it.isNotBlank() }
                            ?: detail?.resources?.firstOrNull()?.species
                            ?: "Без названия").uppercase(),
                        style = MaterialTheme.typography.titleMedium,
                        color = PuffColors.textPrimary,
                        modifier = Modifier.weight(1f),
                    )
                    PuffIconButton(
                        iconRes = R.drawable.ic_x,
                        contentDescription = "Закрыть",
                        onClick = onClose,
                        tint = PuffColors.textTertiary,
                    )
                }
                if (detail == null) {
                    Text(
                        if (loading) "Загрузка…" else "Точка не найдена",
                        color = PuffColors.textTertiary,
                    )
                } else {
                    MarkerDetailBody(detail, author, onOpenPhoto, onEdit, onDelete)
                }
            }
        }
    }
}

@Composable
private fun MarkerDetailBody(
    detail: MarkerEditData,
    author: MarkerAuthorInfo?,
    onOpenPhoto: (PhotoView) -> Unit,
    onEdit: (MarkerEditData) -> Unit,
    onDelete: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PuffBadge(text = activityLabel(detail.activity), tone = BadgeTone.Accent)
            PuffBadge(text = visibilityLabel(detail.visibility))
        }
        if (!detail.isOwn) {
            DetailLine("Автор", author?.name ?: detail.authorName ?: "Неизвестен")
        }
        author?.createdAt?.let { DetailLine("Создана", formatSyncTime(it)) }
        if (detail.lat != null && detail.lon != null) {
            DetailLine("Координаты", "%.5f, %.5f".format(detail.lat, detail.lon))
        }

        // Photos: the uploaded ones, then those still waiting to be sent from this device.
        if (detail.media.isNotEmpty() || detail.pendingMedia.isNotEmpty()) {
            FieldLabel("Фото")
            val media = detail.media
            val mediaViews = media.map { PhotoView(model = it.downloadUrl ?: it.mediaId, cacheKey = it.mediaId) }
            val photoItem = remember(media, onOpenPhoto) { MarkerPhotoItem(media, onOpenPhoto) }
            val pendingViews = detail.pendingMedia.map {
                PhotoView(model = Uri.fromFile(File(it.filePath)), cacheKey = it.draftId)
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = media.size,
                    key = PhotoKeyAt({ it.cacheKey ?: it.model }, mediaViews),
                    contentType = PhotoContentTypeAt(PhotoGalleryDefaultContentType, mediaViews),
                ) { index -> photoItem(this, index) }
                items(
                    count = pendingViews.size,
                    key = PhotoKeyAt({ "pending-${it.cacheKey}" }, pendingViews),
                    contentType = PhotoContentTypeAt(PhotoDefaultContentType, pendingViews),
                ) { index ->
                    val view = pendingViews[index]
                    PhotoThumbnail(
                        photo = view,
                        onClick = remember(onOpenPhoto, view) { PhotoFullscreenClick(onOpenPhoto, view) },
                    )
                }
            }
        }

        if (detail.resources.isNotEmpty()) {
            FieldLabel("Дичь")
            for (resource in detail.resources) {
                Text(resourceLine(resource), color = PuffColors.textPrimary)
            }
        }
        val d = detail.details
        d.eventAt?.let { DetailLine("Дата события", it) }
        d.district?.let { DetailLine("Район", it) }
        d.nearestSettlement?.let { DetailLine("Населённый пункт", it) }
        d.weatherSummary?.let { DetailLine("Погода", it) }
        d.note?.let { DetailLine("Заметка", it) }

        if (detail.isOwn) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PuffButton(
                    "Изменить",
                    onClick = { onEdit(detail) },
                    iconRes = R.drawable.ic_pencil,
                    modifier = Modifier.weight(1f),
                )
                PuffButton(
                    "Удалить точку",
                    onClick = onDelete,
                    variant = PuffButtonVariant.DangerOutline,
                    iconRes = R.drawable.ic_trash_2,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** One species row of the form, edited in place. */
private class ResourceRow(
    val id: String?,
    species: String?,
    quantity: String,
    age: String?,
    sex: String?,
) {
    var species by mutableStateOf(species)
    var quantity by mutableStateOf(quantity)
    var age by mutableStateOf(age)
    var sex by mutableStateOf(sex)
}

/** A button that opens a drop-down of options. */
@Composable
private fun <T> OptionPicker(
    text: String,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        PuffButton(
            text = text,
            onClick = { expanded = true },
            variant = PuffButtonVariant.Secondary,
            size = PuffButtonSize.Small,
            iconRes = R.drawable.ic_chevron_down,
            modifier = Modifier.fillMaxWidth(),
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = PuffColors.surfaceCard,
        ) {
            for ((value, label) in options) {
                PuffMenuItem(label, {
                    expanded = false
                    onSelect(value)
                })
            }
        }
    }
}

/**
 * The marker form, for a new marker at [location] or for [editing] one: title, activity, species
 * rows, visibility, event details with weather and place autofill, and photos.
 */
@Composable
private fun MarkerFormDialog(
    editing: MarkerEditData?,
    location: Pair<Double, Double>?,
    activeTeamName: String?,
    hasActiveTeam: Boolean,
    newPhotos: List<NewPhoto>,
    photoError: String?,
    errorMessage: String?,
    saving: Boolean,
    markerAutofillApi: MarkerAutofillApi,
    onTakePhoto: () -> Unit,
    onPickPhotos: () -> Unit,
    onOpenPhoto: (PhotoView) -> Unit,
    onSave: (String, Visibility, String, List<MarkerResourceInput>, MarkerDetailsInput) -> Unit,
    onCancel: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf(editing?.title.orEmpty()) }
    var activity by remember { mutableStateOf(editing?.activity ?: FILTER_ACTIVITIES.first()) }
    var visibility by remember { mutableStateOf(editing?.visibility ?: Visibility.PRIVATE) }
    val rows = remember {
        mutableStateListOf<ResourceRow>().apply {
            editing?.resources?.forEach { add(ResourceRow(it.id, it.species, it.quantity.toString(), it.age, it.sex)) }
        }
    }
    val details = editing?.details ?: MarkerDetailsInput()
    var eventAt by remember { mutableStateOf(details.eventAt ?: if (editing == null) LocalDate.now().toString() else "") }
    var district by remember { mutableStateOf(details.district.orEmpty()) }
    var settlement by remember { mutableStateOf(details.nearestSettlement.orEmpty()) }
    var weatherSummary by remember { mutableStateOf(details.weatherSummary.orEmpty()) }
    // The raw weather comes only from autofill; an edit without it keeps the stored snapshot.
    var weatherRawJson by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf(details.note.orEmpty()) }
    var weatherLoading by remember { mutableStateOf(false) }
    var placeLoading by remember { mutableStateOf(false) }
    var autofillError by remember { mutableStateOf<String?>(null) }

    fun fillWeather(lat: Double, lon: Double, quiet: Boolean) {
        weatherLoading = true
        scope.launch {
            try {
                val weather = markerAutofillApi.weather(lat, lon)
                weatherSummary = weather.summary
                weatherRawJson = weather.rawJson
            } catch (e: Exception) {
                if (!quiet) autofillError = "Не удалось получить погоду: ${e.message}"
            } finally {
                weatherLoading = false
            }
        }
    }

    fun fillPlace(lat: Double, lon: Double, quiet: Boolean) {
        placeLoading = true
        scope.launch {
            try {
                val place = markerAutofillApi.place(lat, lon)
                place.district?.let { district = it }
                place.nearestSettlement?.let { settlement = it }
            } catch (e: Exception) {
                if (!quiet) autofillError = "Не удалось определить место: ${e.message}"
            } finally {
                placeLoading = false
            }
        }
    }

    // A new marker gets the weather and the place of its point right away; failures stay quiet,
    // the buttons below retry with a message.
    LaunchedEffect(location) {
        if (editing == null && location != null) {
            if (weatherSummary.isBlank()) fillWeather(location.first, location.second, quiet = true)
            if (district.isBlank() && settlement.isBlank()) fillPlace(location.first, location.second, quiet = true)
        }
    }

    val eventAtError = eventAt.trim().takeIf { it.isNotEmpty() && !DATE_PATTERN.matches(it.take(10)) }
        ?.let { "Формат: ГГГГ-ММ-ДД" }

    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = PuffColors.surfaceApp) {
            Column(modifier = Modifier.fillMaxSize()) {
                PuffTopBar(
                    title = if (editing == null) "Новая точка" else "Изменение точки",
                    onBack = onCancel,
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text(
                        text = location?.let { "%.5f, %.5f".format(it.first, it.second) }
                            ?: "Местоположение не определено",
                        style = monoTextStyle,
                        color = if (location != null) PuffColors.textSecondary else PuffColors.warning,
                    )
                    PuffTextField(
                        value = title,
                        onValueChange = { title = it },
                        label = "Название",
                        placeholder = "Название точки",
                        fieldModifier = Modifier.testTag("marker_title"),
                    )

                    Column {
                        FieldLabel("Тип")
                        for (option in FILTER_ACTIVITIES) {
                            RadioRow(activityLabel(option), activity == option, onClick = { activity = option })
                        }
                    }

                    // Species rows.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        FieldLabel("Дичь")
                        rows.forEachIndexed { index, row -> key(row) {
                            PuffCard(modifier = Modifier.fillMaxWidth()) {
                                Column(
                                    modifier = Modifier.padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        OptionPicker(
                                            text = row.species ?: "Выбрать вид",
                                            options = GAME_SPECIES_OPTIONS.map { it.species to it.species },
                                            onSelect = { row.species = it },
                                            modifier = Modifier.weight(1f),
                                        )
                                        PuffIconButton(
                                            iconRes = R.drawable.ic_x,
                                            contentDescription = "Убрать вид",
                                            onClick = { rows.removeAt(index) },
                                            tint = PuffColors.textTertiary,
                                        )
                                    }
                                    PuffTextField(
                                        value = row.quantity,
                                        onValueChange = { value -> row.quantity = value.filter { it.isDigit() } },
                                        label = "Количество",
                                        placeholder = "Кол-во",
                                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                        fieldModifier = Modifier.testTag("resource_quantity_$index"),
                                    )
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        OptionPicker(
                                            text = "Возраст: " + (AGE_OPTIONS.firstOrNull { it.first == row.age }?.second ?: row.age),
                                            options = AGE_OPTIONS,
                                            onSelect = { row.age = it },
                                            modifier = Modifier.weight(1f),
                                        )
                                        OptionPicker(
                                            text = "Пол: " + (SEX_OPTIONS.firstOrNull { it.first == row.sex }?.second ?: row.sex),
                                            options = SEX_OPTIONS,
                                            onSelect = { row.sex = it },
                                            modifier = Modifier.weight(1f),
                                        )
                                    }
                                }
                            }
                        } }
                        PuffButton(
                            "Добавить вид",
                            onClick = { rows.add(ResourceRow(null, null, "1", null, null)) },
                            variant = PuffButtonVariant.Secondary,
                            size = PuffButtonSize.Small,
                            iconRes = R.drawable.ic_plus,
                        )
                    }

                    Column {
                        FieldLabel("Кто видит")
                        RadioRow("Только я", visibility == Visibility.PRIVATE, onClick = { visibility = Visibility.PRIVATE })
                        // Team visibility stamps the active team, so it needs one (an already
                        // team-visible marker keeps its own).
                        RadioRow(
                            activeTeamName?.let { "Команда «$it»" } ?: "Команда",
                            visibility == Visibility.TEAM,
                            onClick = { visibility = Visibility.TEAM },
                            enabled = hasActiveTeam || editing?.visibility == Visibility.TEAM,
                        )
                        RadioRow("Все", visibility == Visibility.PUBLIC, onClick = { visibility = Visibility.PUBLIC })
                    }

                    PuffTextField(
                        value = eventAt,
                        onValueChange = { eventAt = it },
                        label = "Дата события",
                        placeholder = "ГГГГ-ММ-ДД",
                        error = eventAtError,
                        fieldModifier = Modifier.testTag("marker_event_at"),
                    )
                    PuffTextField(
                        value = district,
                        onValueChange = { district = it },
                        label = "Район",
                        placeholder = "Район",
                        fieldModifier = Modifier.testTag("marker_district"),
                    )
                    PuffTextField(
                        value = settlement,
                        onValueChange = { settlement = it },
                        label = "Ближайший населённый пункт",
                        placeholder = "Населённый пункт",
                        fieldModifier = Modifier.testTag("marker_settlement"),
                    )
                    PuffTextField(
                        value = weatherSummary,
                        onValueChange = {
                            weatherSummary = it
                        },
                        label = "Погода",
                        placeholder = "Погода",
                        fieldModifier = Modifier.testTag("marker_weather"),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PuffButton(
                            if (weatherLoading) "Погода…" else "Заполнить погоду",
                            onClick = {
                                autofillError = null
                                location?.let { fillWeather(it.first, it.second, quiet = false) }
                            },
                            variant = PuffButtonVariant.Secondary,
                            size = PuffButtonSize.Small,
                            enabled = location != null && !weatherLoading,
                            modifier = Modifier.weight(1f),
                        )
                        PuffButton(
                            if (placeLoading) "Место…" else "Определить место",
                            onClick = {
                                autofillError = null
                                location?.let { fillPlace(it.first, it.second, quiet = false) }
                            },
                            variant = PuffButtonVariant.Secondary,
                            size = PuffButtonSize.Small,
                            enabled = location != null && !placeLoading,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    autofillError?.let { Text(it, color = PuffColors.danger, style = MaterialTheme.typography.bodySmall) }
                    PuffTextField(
                        value = note,
                        onValueChange = { note = it },
                        label = "Заметка",
                        placeholder = "Заметка",
                        singleLine = false,
                        minLines = 3,
                        fieldModifier = Modifier.testTag("marker_note"),
                    )

                    // Photos: the marker's own (when editing), then the new ones of this form.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        FieldLabel("Фото")
                        val savedMedia = editing?.media.orEmpty()
                        val pendingViews = editing?.pendingMedia.orEmpty().map {
                            PhotoView(model = Uri.fromFile(File(it.filePath)), cacheKey = it.draftId)
                        }
                        if (savedMedia.isNotEmpty() || pendingViews.isNotEmpty()) {
                            val savedViews = savedMedia.map { PhotoView(model = it.downloadUrl ?: it.mediaId, cacheKey = it.mediaId) }
                            val savedItem = remember(savedMedia, onOpenPhoto) { MarkerPhotoItem(savedMedia, onOpenPhoto) }
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                items(
                                    count = savedMedia.size,
                                    key = PhotoKeyAt({ it.cacheKey ?: it.model }, savedViews),
                                    contentType = PhotoContentTypeAt(PhotoGalleryDefaultContentType, savedViews),
                                ) { index -> savedItem(this, index) }
                                items(
                                    count = pendingViews.size,
                                    key = PhotoKeyAt({ "pending-${it.cacheKey}" }, pendingViews),
                                    contentType = PhotoContentTypeAt(PhotoDefaultContentType, pendingViews),
                                ) { index ->
                                    val view = pendingViews[index]
                                    PhotoThumbnail(
                                        photo = view,
                                        onClick = remember(onOpenPhoto, view) { PhotoFullscreenTapClick(onOpenPhoto, view) },
                                    )
                                }
                            }
                        }
                        if (newPhotos.isNotEmpty()) {
                            // Draft ids tell apart two picks of the same picture.
                            val newViews = newPhotos.map { PhotoView(model = it.localUri, cacheKey = it.draftId) }
                            val newItem = remember(newPhotos, onOpenPhoto) { NewPhotoItem(newPhotos, onOpenPhoto) }
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                items(
                                    count = newPhotos.size,
                                    key = PhotoKeyAt({ it.cacheKey ?: it.model }, newViews),
                                    contentType = PhotoContentTypeAt(PhotoDefaultContentType, newViews),
                                ) { index -> newItem(this, index) }
                            }
                            Text(
                                "Новых фото: ${newPhotos.size}",
                                color = PuffColors.textTertiary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            PuffButton(
                                "Снять фото",
                                onClick = onTakePhoto,
                                variant = PuffButtonVariant.Secondary,
                                size = PuffButtonSize.Small,
                                iconRes = R.drawable.ic_camera,
                                modifier = Modifier.weight(1f),
                            )
                            PuffButton(
                                "Из галереи",
                                onClick = onPickPhotos,
                                variant = PuffButtonVariant.Secondary,
                                size = PuffButtonSize.Small,
                                iconRes = R.drawable.ic_image,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        photoError?.let { Text(it, color = PuffColors.danger, style = MaterialTheme.typography.bodySmall) }
                    }
                    errorMessage?.let { PuffToast(message = it, modifier = Modifier.fillMaxWidth()) }
                }
                HorizontalDivider(color = PuffColors.borderSubtle)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    PuffButton(
                        "Отмена",
                        onClick = onCancel,
                        variant = PuffButtonVariant.Secondary,
                        enabled = !saving,
                        modifier = Modifier.weight(1f),
                    )
                    PuffButton(
                        if (saving) "Сохранение…" else "Сохранить",
                        onClick = {
                            // Rows without a species are left out; an empty quantity counts as 1.
                            val resources = rows.mapNotNull { row ->
                                val species = row.species ?: return@mapNotNull null
                                MarkerResourceInput(
                                    id = row.id,
                                    species = species,
                                    quantity = row.quantity.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                                    age = row.age,
                                    sex = row.sex,
                                )
                            }
                            onSave(
                                title.trim(),
                                visibility,
                                activity,
                                resources,
                                MarkerDetailsInput(
                                    eventAt = eventAt,
                                    district = district,
                                    nearestSettlement = settlement,
                                    weatherSummary = weatherSummary,
                                    weatherRawJson = weatherRawJson,
                                    note = note,
                                ),
                            )
                        },
                        enabled = !saving && eventAtError == null,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
