/*
 * Shows a blocking choice when a sync conflict arises: the user keeps the local version or takes
 * the server's, and each button hands off to the caller's callback.
 */
package guide.puff.mobile.androidapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import guide.puff.mobile.shared.sync.SyncConflict

@Composable
fun SyncConflictDialog(
    conflict: SyncConflict,
    onKeepMine: () -> Unit,
    onTakeServer: () -> Unit,
) {
    // Dismissal requests are ignored, so the dialog goes away only when the caller stops composing
    // it.
    PuffAlertDialog(
        onDismissRequest = { /* dismissal is ignored */ },
        title = "Конфликт синхронизации",
        confirmButton = {
            PuffButton(text = "Оставить моё", onClick = onKeepMine)
        },
        dismissButton = {
            PuffButton(
                text = "Взять с сервера",
                onClick = onTakeServer,
                variant = PuffButtonVariant.Secondary,
            )
        },
        text = {
            Text("Данные изменились и на устройстве, и на сервере. Какую версию сохранить?")
        },
    )
}
