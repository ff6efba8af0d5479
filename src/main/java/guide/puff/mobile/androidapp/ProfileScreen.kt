/*
 * Renders the profile screen: a read-only email, an editable display name, and a collapsible
 * password change form, all backed by one UserProfileRepository. The screen collects the
 * repository's current-profile flow as Compose state, prefills the name once, and on save trims
 * the name and sends it from a coroutine in the composition's scope. ChangePasswordSection keeps
 * its own field and error state, checks length and match before calling the repository, and maps
 * HTTP status codes from SyncHttpException to field or banner messages. Both forms set a saving
 * flag before launching and clear it in finally, which disables their buttons meanwhile.
 */
package guide.puff.mobile.androidapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import guide.puff.mobile.shared.net.SyncHttpException
import guide.puff.mobile.shared.user.UserProfileRepository

import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    userProfileRepository: UserProfileRepository,
    onBack: () -> Unit,
) {
    // Starts as null until the flow emits, so every read of profile below goes through a null-safe
    // call and falls back to an empty string.
    val profile by userProfileRepository.observeCurrent().collectAsState(initial = null)
    var displayName by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Guards the prefill so it happens only once; later profile emissions do not overwrite what
    // the user has typed.
    var didInitialize by remember { mutableStateOf(false) }

    // Prefill the name field once, when the profile first becomes available.
    LaunchedEffect(profile?.id) {
        // Keyed on the id, the effect first runs while the profile is null and does nothing, then
        // runs again when the profile arrives; the id changing from null to a value copies that
        // profile's name into the field and sets the flag.
        if (!didInitialize && profile != null) {
            displayName = profile?.displayName.orEmpty()
            didInitialize = true
        }
    }

    // The Scaffold's insets are applied before the column's own 16dp padding, and the whole column
    // scrolls vertically.
    Scaffold(
        topBar = { PuffTopBar(title = "Профиль", onBack = onBack) },
        containerColor = PuffColors.surfaceApp,
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ProfileCard {
                SectionTitle(text = "Данные аккаунта")
                // Shown read-only with a no-op change handler, so the displayed email always
                // follows the repository profile.
                PuffTextField(
                    value = profile?.email.orEmpty(),
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    label = "Email",
                    readOnly = true,
                )
                PuffTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "Имя",
                    error = error,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The lambda is remembered only against scope and repository, yet it still
                    // sees fresh input because delegated state variables are captured as their
                    // State holders and read at click time.
                    val onSaveProfile: () -> Unit =
                        remember(scope, userProfileRepository) {
                            {
                                // Set before launching so the button shows the saving text and
                                // both buttons stay disabled until finally resets it.
                                saving = true
                                error = null
                                scope.launch {
                                    try {
                                        val newName = displayName.trim()
                                        // Surrounding whitespace is trimmed and a blank result is
                                        // sent as null; for example "  Ann " becomes "Ann" and "
                                        // " becomes null.
                                        userProfileRepository.updateDisplayName(newName.ifBlank { null })
                                    } catch (e: Exception) {
                                        // Any exception is shown under the name field with its
                                        // message, and the typed text is kept so the user can
                                        // retry.
                                        error = "Не удалось сохранить: ${e.message}"
                                    } finally {
                                        saving = false
                                    }
                                }
                            }
                        }
                    // Disabled while a save is in flight, so repeated taps cannot launch
                    // overlapping updates.
                    PuffButton(
                        text = if (saving) "Сохранение…" else "Сохранить",
                        onClick = onSaveProfile,
                        modifier = Modifier.weight(1f),
                        enabled = !saving,
                    )
                    // Rebuilt whenever profile changes, so cancelling restores the latest stored
                    // name and clears any save error.
                    val onResetProfileName =
                        remember(profile) {
                            {
                                displayName = profile?.displayName.orEmpty()
                                error = null
                            }
                        }
                    PuffButton(
                        text = "Отмена",
                        onClick = onResetProfileName,
                        variant = PuffButtonVariant.Secondary,
                        modifier = Modifier.weight(1f),
                        enabled = !saving,
                    )
                }
            }

            ProfileCard {
                ChangePasswordSection(userProfileRepository = userProfileRepository)
            }
        }
    }
}

/**
 * Wraps each section in a full-width PuffCard with inner padding and 12dp spacing between
 * children.
 */
@Composable
private fun ProfileCard(content: @Composable () -> Unit) {
    PuffCard(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
        }
    }
}

/**
 * All password form state lives in remember here, so it resets when this section leaves the
 * composition; nothing is read back from the repository.
 */
@Composable
private fun ChangePasswordSection(userProfileRepository: UserProfileRepository) {
    var expanded by remember { mutableStateOf(false) }
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPw by remember { mutableStateOf("") }

    var isSaving by remember { mutableStateOf(false) }
    // Three error slots: oldPasswordError sits under the current-password field, validationError
    // holds the local checks, and bannerError holds server or unexpected failures shown below the
    // fields.
    var oldPasswordError by remember { mutableStateOf<String?>(null) }
    var validationError by remember { mutableStateOf<String?>(null) }
    var bannerError by remember { mutableStateOf<String?>(null) }
    // Shown outside the expanded block, so it stays visible after a successful change collapses
    // the form.
    var successMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SectionTitle(
            text = "Пароль",
            modifier = Modifier.weight(1f),
        )
        // Toggling also clears the success badge; collapsing additionally wipes all three fields
        // and every error, so reopening starts from an empty form.
        val onTogglePasswordExpanded =
            remember(
                oldPassword,
                newPassword,
                confirmPw,
                oldPasswordError,
                validationError,
                bannerError,
            ) {
                {
                    expanded = !expanded
                    successMessage = null
                    if (!expanded) {
                        oldPassword = ""
                        newPassword = ""
                        confirmPw = ""
                        oldPasswordError = null
                        validationError = null
                        bannerError = null
                    }
                }
            }
        PuffButton(
            text = "Изменить",
            onClick = onTogglePasswordExpanded,
            variant = PuffButtonVariant.Ghost,
            size = PuffButtonSize.Small,
            iconRes = if (expanded) guide.puff.mobile.androidapp.R.drawable.ic_chevron_up else guide.puff.mobile.androidapp.R.drawable.ic_chevron_down,
        )
    }

    // Inputs and action buttons exist only while expanded; typing into a field clears only the
    // error tied to that field.
    if (expanded) {
        PuffTextField(
            value = oldPassword,
            onValueChange = {
                oldPassword = it
                oldPasswordError = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = "Текущий пароль",
            error = oldPasswordError,
            visualTransformation = PasswordVisualTransformation(),
        )
        PuffTextField(
            value = newPassword,
            onValueChange = {
                newPassword = it
                validationError = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = "Новый пароль",
            visualTransformation = PasswordVisualTransformation(),
        )
        PuffTextField(
            value = confirmPw,
            onValueChange = {
                confirmPw = it
                validationError = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = "Повторите новый пароль",
            visualTransformation = PasswordVisualTransformation(),
        )
        validationError?.let {
            Text(text = it, color = PuffColors.danger)
        }
        bannerError?.let {
            Text(text = it, color = PuffColors.danger)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val onSavePassword: () -> Unit =
                remember(scope, userProfileRepository) {
                    {
                        // Checks run in order and stop at the first failure: "abc" twice fails the
                        // length rule, while "abcdefgh" and "abcdefgi" pass length but fail the
                        // match; neither case calls the repository.
                        if (newPassword.length < 8) {
                            validationError = "Новый пароль должен быть не короче 8 символов"
                        } else if (newPassword != confirmPw) {
                            validationError = "Пароли не совпадают"
                        } else {
                            // Earlier errors are cleared before the request so a stale message
                            // cannot sit beside the new result.
                            isSaving = true
                            oldPasswordError = null
                            validationError = null
                            bannerError = null
                            scope.launch {
                                try {
                                    userProfileRepository.changePassword(oldPassword, newPassword)
                                    // On success the form collapses and all inputs and errors are
                                    // reset, leaving only the success badge.
                                    successMessage = "Пароль изменён"
                                    expanded = false
                                    oldPassword = ""
                                    newPassword = ""
                                    confirmPw = ""
                                    oldPasswordError = null
                                    validationError = null
                                    bannerError = null
                                } catch (e: SyncHttpException) {
                                    // A 401 is reported on the current-password field, a 429 as a
                                    // retry-later banner, and any other status as a banner with
                                    // the exception message; this handler comes before the general
                                    // Exception catch so these cases are matched first.
                                    when (e.statusCode) {
                                        401 -> oldPasswordError = "Неверный текущий пароль"
                                        429 -> bannerError = "Слишком много попыток. Попробуйте позже"
                                        else -> bannerError = "Не удалось изменить пароль: ${e.message}"
                                    }
                                } catch (e: Exception) {
                                    // Failures without an HTTP status keep the form open with the
                                    // entered values so the user can retry.
                                    bannerError = "Не удалось изменить пароль: ${e.message}"
                                } finally {
                                    // Runs on every outcome, re-enabling Save and Cancel.
                                    isSaving = false
                                }
                            }
                        }
                    }
                }
            PuffButton(
                text = if (isSaving) "Сохранение…" else "Сохранить",
                onClick = onSavePassword,
                modifier = Modifier.weight(1f),
                enabled = !isSaving,
            )
            // Same reset as collapsing through the toggle, except that the success message is left
            // unchanged.
            val onCancelPasswordChange =
                remember(expanded, oldPassword, newPassword, confirmPw, oldPasswordError, validationError, bannerError) {
                    {
                        expanded = false
                        oldPassword = ""
                        newPassword = ""
                        confirmPw = ""
                        oldPasswordError = null
                        validationError = null
                        bannerError = null
                    }
                }
            PuffButton(
                text = "Отмена",
                onClick = onCancelPasswordChange,
                variant = PuffButtonVariant.Secondary,
                modifier = Modifier.weight(1f),
                enabled = !isSaving,
            )
        }
    }

    // Cleared only by the toggle button, so the badge persists through cancel.
    successMessage?.let {
        PuffBadge(
            text = it,
            tone = BadgeTone.Success,
        )
    }
}
