/*
 * Shows one team's details: a spinner while loading, an error or empty state when nothing has
 * loaded, or the invite code, the member list and an owner or member action button, plus a rename
 * dialog. TeamDetailScreen creates three MutableState holders for detail, loading and error, and
 * passes the same holders to reload and to the task and item classes, so work launched in
 * coroutines writes the state the UI reads. reload runs on first composition and again whenever
 * teamId changes. describeError turns exceptions into Russian messages chosen by HTTP status, and
 * MemberRow draws one member with a role badge and an optional remove button.
 */
package guide.puff.mobile.androidapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import guide.puff.mobile.shared.net.SyncHttpException
import guide.puff.mobile.shared.team.TeamRepository
import guide.puff.shared.api.team.TeamMemberDto
import guide.puff.shared.api.team.TeamResponse
import kotlinx.coroutines.launch

@Composable
fun TeamDetailScreen(
    teamId: String,
    teamRepository: TeamRepository,
    currentUserId: String?,
    onBack: () -> Unit,
) {
    // detail stays null until a load succeeds. isLoading starts true, so the spinner shows before
    // the effect runs. remember keeps all three holders across recompositions.
    val detailState = remember { mutableStateOf<TeamResponse?>(null) }
    val isLoadingState = remember { mutableStateOf(true) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    // The holders themselves go to the task and row classes below; these delegates read the same
    // state.
    val detail by detailState
    val isLoading by isLoadingState
    val errorMessage by errorMessageState
    // Only this composable uses this flag; it controls whether the rename dialog is visible.
    var showRenameDialog by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Keyed on teamId, so a new teamId cancels the running load and starts another one;
    // recompositions with the same id do not reload.
    LaunchedEffect(teamId) { reload(teamRepository, teamId, detailState, errorMessageState, isLoadingState) }

    // Compares the team's ownerId with the signed-in user's id. The pencil button checks detail !=
    // null separately, and every other use of isOwner sits in the branch where detail is loaded.
    val isOwner = detail?.ownerId == currentUserId

    Scaffold(
        topBar = {
            PuffTopBar(title = detail?.name ?: "Команда", onBack = onBack) {
                if (detail != null && isOwner) {
                    PuffIconButton(R.drawable.ic_pencil, "Переименовать") { showRenameDialog = true }
                }
            }
        },
        containerColor = PuffColors.surfaceApp,
    ) { innerPadding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The order of the branches matters: loading wins first, then a missing team shows the
            // error text or the fallback. Once a team is loaded, later errors appear as red text
            // above the card instead of replacing the content.
            when {
                isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                detail == null -> {
                    EmptyState(
                        message = errorMessage ?: "Не удалось загрузить команду",
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
                else -> {
                    // A delegated property cannot be smart-cast, so the null check above is
                    // restated with !! and the result kept as a local snapshot for the rest of the
                    // branch.
                    val team = detail!!
                    Column(
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // A non-null error here comes from an action that failed after the team
                        // loaded, since a successful reload clears it.
                        errorMessage?.let {
                            Text(it, color = PuffColors.danger)
                        }

                        PuffCard(modifier = Modifier.fillMaxWidth()) {
                            Column(
                                modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                FieldLabel("Код приглашения")
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = team.inviteCode,
                                        style = monoTextStyle.copy(fontSize = 20.sp, lineHeight = 26.sp),
                                        color = PuffColors.textPrimary,
                                        modifier = Modifier.weight(1f),
                                    )
                                    // Copies the invite code from the loaded snapshot to the
                                    // system clipboard.
                                    PuffIconButton(R.drawable.ic_copy, "Скопировать код") {
                                        clipboard.setText(AnnotatedString(team.inviteCode))
                                    }
                                    if (isOwner) {
                                        // Only the owner gets this button. The task receives the
                                        // detail and error holders and no loading holder, so the
                                        // spinner does not replace the screen while it runs.
                                        PuffIconButton(R.drawable.ic_refresh_cw, "Перевыпустить код") {
                                            scope.launch(block = RegenerateInviteCodeTask(teamRepository, teamId, detailState, errorMessageState))
                                        }
                                    }
                                }
                            }
                        }

                        // The count comes from the list size, for example three members give
                        // "Участники (3)".
                        SectionTitle("Участники (${team.members.size})")
                        // weight(1f) gives the card whatever height the Column has left, so the
                        // list scrolls inside it and the action button below stays visible.
                        PuffCard(modifier = Modifier.fillMaxWidth().weight(1f)) {
                            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                                // One content object is built per pass of the LazyColumn builder
                                // and shared by every row. It gets all three holders along with
                                // the owner flag and the current user id.
                                val memberContent = TeamDetailItemContent(
                                    team.members, isOwner, currentUserId, scope, teamRepository, teamId, team,
                                    detailState, errorMessageState, isLoadingState,
                                )
                                // Rows are addressed by index, with userId as the stable key so a
                                // row keeps its state when members are added or removed. The cast
                                // is needed because the key lambda receives an untyped item.
                                items(
                                    team.members.size,
                                    key = TeamDetailItemKey({ (it as TeamMemberDto).userId }, team.members),
                                    contentType = TeamDetailContentType(TeamDetailDefaultContentType.INSTANCE, team.members),
                                ) { index -> memberContent(this, index) }
                            }
                        }

                        // The owner sees a delete action and everyone else a leave action. Both
                        // tasks receive onBack and the error holder but not the detail holder.
                        if (isOwner) {
                            PuffButton(
                                text = "Удалить команду",
                                onClick = {
                                    scope.launch(block = DeleteTeamTask(teamRepository, teamId, onBack, errorMessageState))
                                },
                                variant = PuffButtonVariant.Danger,
                                iconRes = R.drawable.ic_trash_2,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            PuffButton(
                                text = "Покинуть команду",
                                onClick = {
                                    scope.launch(block = LeaveTeamTask(teamRepository, teamId, onBack, errorMessageState))
                                },
                                variant = PuffButtonVariant.Secondary,
                                iconRes = R.drawable.ic_log_out,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed outside the Scaffold. newName is remembered inside this if, so
    // closing the dialog drops it, and the next opening starts from the current team name again.
    if (showRenameDialog) {
        var newName by remember { mutableStateOf(detail?.name ?: "") }
        PuffAlertDialog(
            onDismissRequest = { showRenameDialog = false },
            title = "Название команды",
            text = {
                PuffTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    label = "Название",
                )
            },
            confirmButton = {
                PuffButton(
                    text = "Сохранить",
                    onClick = {
                        showRenameDialog = false
                        val name = newName.trim()
                        if (name.isNotEmpty()) {
                            // The name is trimmed before the check, so "  A  " is sent as "A", and
                            // blank input just closes the dialog without a request.
                            scope.launch(block = RenameTeamTask(teamRepository, teamId, name, detailState, errorMessageState))
                        }
                    },
                )
            },
            dismissButton = {
                PuffButton(
                    text = "Отмена",
                    onClick = { showRenameDialog = false },
                    variant = PuffButtonVariant.Ghost,
                )
            },
        )
    }
}

/**
 * Draws one member as a name, a role badge and, when canRemove is true, a remove button that calls
 * onRemove. The weighted column takes the free width, so the button sits at the end of the row.
 */
@Composable
internal fun MemberRow(
    dto: TeamMemberDto,
    canRemove: Boolean,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 18.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // When displayName is null, the email is shown instead.
            Text(
                text = dto.displayName ?: dto.email,
                style = MaterialTheme.typography.bodyLarge,
                color = PuffColors.textPrimary,
            )
            // Compares the role's enum name as a string. Any role other than "OWNER" shows the
            // neutral "Участник" badge.
            val isOwner = dto.role.name == "OWNER"
            PuffBadge(
                text = if (isOwner) "Владелец" else "Участник",
                tone = if (isOwner) BadgeTone.Accent else BadgeTone.Neutral,
            )
        }
        if (canRemove) {
            PuffButton(
                text = "Исключить",
                onClick = onRemove,
                variant = PuffButtonVariant.Ghost,
                size = PuffButtonSize.Small,
            )
        }
    }
}

/**
 * Loads the team into [detail] and clears [errorMessage]; a failure sets [errorMessage] instead.
 * [isLoading] ends false either way.
 */
internal suspend fun reload(
    repository: TeamRepository,
    teamId: String,
    detail: MutableState<TeamResponse?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    try {
        // detail is assigned only when loadDetail returns, so a failed reload keeps the team shown
        // earlier, and the error is cleared only after a success.
        detail.value = repository.loadDetail(teamId)
        errorMessage.value = null
    } catch (e: Exception) {
        // The fallback here is only used for HTTP statuses that describeError does not map itself.
        errorMessage.value = describeError(e, "Не удалось загрузить команду")
    } finally {
        // Runs on success and on failure alike, so the spinner always ends after the first
        // attempt.
        isLoading.value = false
    }
}

/** Maps an error to a user-facing message; non-HTTP errors are treated as connection failures. */
internal fun describeError(e: Exception, fallback: String): String = when {
    // The specific statuses are checked before the general SyncHttpException case. For example,
    // 409 gives the "already a member" text, 500 gives the caller's fallback, and an IOException
    // falls through to "no connection".
    e is SyncHttpException && e.statusCode == 409 -> "Уже состоите в этой команде"
    e is SyncHttpException && e.statusCode == 404 -> "Команда не найдена или код приглашения неверен"
    e is SyncHttpException && e.statusCode == 403 -> "Доступно только владельцу"
    e is SyncHttpException -> fallback
    else -> "Нет соединения с сервером"
}
