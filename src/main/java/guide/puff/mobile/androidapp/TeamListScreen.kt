/*
 * Shows the player's teams from TeamRepository. The list is a flow collected into Compose state,
 * so rows update whenever the repository emits, while a one-time refresh runs on first
 * composition. Create and join both open a shared text-input dialog; on confirm the dialog closes
 * and the repository call runs in the screen's coroutine scope. A failure in refresh, create or
 * join only sets errorMessage, which a later successful create or join clears.
 */
package guide.puff.mobile.androidapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import guide.puff.mobile.shared.db.Team
import guide.puff.mobile.shared.team.TeamRepository
import kotlinx.coroutines.launch

/**
 * Team list. Lists the player's teams; the top bar has «+» create and «join by code». The list is refreshed
 * once on entry, failures are shown as a non-fatal inline line.
 */
@Composable
fun TeamListScreen(teamRepository: TeamRepository, onOpenTeam: (String) -> Unit, onBack: () -> Unit) {
    // Starts as an empty list until the flow emits, so the empty-state text can briefly appear
    // before stored teams arrive.
    val teams by teamRepository.observeTeams().collectAsState(initial = emptyList())
    // Shared by refresh, create and join; null means there is no error to display.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var showCreate by remember { mutableStateOf(false) }
    var showJoin by remember { mutableStateOf(false) }
    // Tied to this composition, so create and join coroutines are cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once per entry into composition, not on recomposition; a failed
    // refresh only sets the message, and any teams already in the flow stay visible.
    LaunchedEffect(Unit) { try { teamRepository.refresh() } catch (e: Exception) { errorMessage = "Не удалось обновить список команд" } }

    Scaffold(
        topBar = {
            PuffTopBar(
                title = "Команды",
                onBack = onBack,
                actions = {
                    PuffIconButton(R.drawable.ic_user_plus, "Присоединиться по коду", onClick = { showJoin = true })
                    PuffIconButton(R.drawable.ic_plus, "Создать команду", onClick = { showCreate = true }, tint = PuffColors.accent)
                },
            )
        },
        containerColor = PuffColors.surfaceApp,
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Branches are checked in order: no teams and no error shows the placeholder, no teams
            // with an error shows the error centred, and any non-empty list goes to the LazyColumn
            // even when an error is set.
            when {
                teams.isEmpty() && errorMessage == null -> EmptyState("Пока нет команд", Modifier.align(Alignment.Center))
                // errorMessage is a delegated var, so it is not smart-cast to non-null here; hence
                // the elvis fallback.
                errorMessage != null && teams.isEmpty() -> EmptyState(errorMessage ?: "", Modifier.align(Alignment.Center))
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // When teams exist, the error is shown in red as the first item above the list
                    // instead of replacing it.
                    errorMessage?.let { item { Text(it, color = PuffColors.danger) } }
                    items(teams.size, key = ItemKeyAt({ it.id }, teams), contentType = ItemContentTypeAt({ null }, teams)) { index -> TeamRow(teams[index], onClick = { onOpenTeam(teams[index].id) }) }
                }
            }
        }
    }

    // Confirm clears showCreate before launching, so the dialog closes even if create later fails;
    // success clears any earlier error and failure replaces it.
    if (showCreate) NameInputDialog(
        title = "Новая команда", label = "Название", confirmText = "Создать",
        onDismiss = { showCreate = false },
        onConfirm = { name ->
            showCreate = false
            scope.launch { try { teamRepository.create(name); errorMessage = null } catch (e: Exception) { errorMessage = "Не удалось создать команду" } }
        },
    )
    // Same flow as create, but the dialog turns off auto-capitalisation for the invite code.
    if (showJoin) NameInputDialog(
        title = "Присоединиться по коду", label = "Код приглашения", confirmText = "Присоединиться", isCode = true,
        onDismiss = { showJoin = false },
        onConfirm = { code ->
            showJoin = false
            scope.launch { try { teamRepository.join(code); errorMessage = null } catch (e: Exception) { errorMessage = "Не удалось присоединиться — проверьте код" } }
        },
    )
}

/**
 * Centred grey text used for both the no-teams case and the error-without-teams case.
 */
@Composable
fun EmptyState(message: String, modifier: Modifier = Modifier) {
    Text(message, modifier = modifier.padding(24.dp), color = PuffColors.textTertiary, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun TeamRow(team: Team, onClick: () -> Unit) {
    PuffCard(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only the displayed name is upper-cased; team.name itself is unchanged.
            Text(team.name.uppercase(), color = PuffColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only the exact string "OWNER" counts as owner; any other role, including
                // "owner", shows the member badge.
                val isOwner = team.role == "OWNER"
                PuffBadge(text = if (isOwner) "Владелец" else "Участник", tone = if (isOwner) BadgeTone.Accent else BadgeTone.Neutral)
                // isDefault is a Long compared with 1L; 0 or any other value hides the badge.
                if (team.isDefault == 1L) PuffBadge(text = "По умолчанию")
            }
            Text("Участников: ${team.memberCount}", color = PuffColors.textTertiary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Input starts empty each time the dialog enters composition, because its remembered state is
 * dropped when the caller's if turns false. Confirm trims the text and calls onConfirm only when
 * something is left, so "  " does nothing and the dialog stays open.
 */
@Composable
private fun NameInputDialog(
    title: String,
    label: String,
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    isCode: Boolean = false,
) {
    var input by remember { mutableStateOf("") }
    PuffAlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        confirmButton = {
            PuffButton(confirmText, onClick = {
                val trimmed = input.trim()
                if (trimmed.isNotEmpty()) onConfirm(trimmed)
            })
        },
        dismissButton = {
            PuffButton("Отмена", onClick = onDismiss, variant = PuffButtonVariant.Ghost)
        },
    ) {
        // isCode selects no capitalisation for codes and sentence capitalisation for names.
        PuffTextField(value = input, onValueChange = { input = it }, label = label, keyboardOptions = KeyboardOptions(capitalization = if (isCode) KeyboardCapitalization.None else KeyboardCapitalization.Sentences))
    }
}
