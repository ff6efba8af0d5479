package guide.puff.mobile.androidapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import guide.puff.mobile.shared.auth.TokenManager
import guide.puff.mobile.shared.net.AuthException
import kotlinx.coroutines.launch

/**
 * Sign-in screen shown while logged out. One form serves both modes: sign in with e-mail and
 * password, or create an account, which also asks for a display name. Empty fields are refused
 * before any request; a server refusal shows the AuthException message (the server's detail).
 */
@Composable
fun LoginScreen(
    tokenManager: TokenManager,
    onLoggedIn: () -> Unit,
) {
    var isRegister by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The e-mail and name are trimmed before sending; the password is sent exactly as typed.
    val onSubmit: () -> Unit = {
        val trimmedEmail = email.trim()
        val trimmedName = displayName.trim()
        if (trimmedEmail.isEmpty() || password.isEmpty() || (isRegister && trimmedName.isEmpty())) {
            error = if (isRegister) "Заполните имя, эл. почту и пароль" else "Заполните эл. почту и пароль"
        } else {
            isSubmitting = true
            error = null
            scope.launch {
                try {
                    if (isRegister) {
                        tokenManager.register(trimmedEmail, password, trimmedName)
                    } else {
                        tokenManager.login(trimmedEmail, password)
                    }
                    onLoggedIn()
                } catch (e: AuthException) {
                    error = e.message ?: "Не удалось войти"
                } catch (e: Exception) {
                    error = "Нет соединения с сервером"
                } finally {
                    isSubmitting = false
                }
            }
        }
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        LogoLockup()

        PuffCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SectionTitle(text = if (isRegister) "Регистрация" else "Вход")
                // Each field repeats its label as the placeholder, so the text stands inside the
                // field itself while it is empty.
                if (isRegister) {
                    PuffTextField(
                        value = displayName,
                        onValueChange = { displayName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = "Имя",
                        placeholder = "Имя",
                    )
                }
                PuffTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "Эл. почта",
                    placeholder = "Эл. почта",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                PuffTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = "Пароль",
                    placeholder = "Пароль",
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                error?.let {
                    Text(text = it, style = MaterialTheme.typography.bodyMedium, color = PuffColors.danger)
                }
                // Both buttons stay disabled while a request runs, so a second tap cannot send it
                // again or switch the mode under it.
                PuffButton(
                    text = if (isRegister) "Создать аккаунт" else "Войти",
                    onClick = onSubmit,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting,
                )
                PuffButton(
                    text = if (isRegister) "Уже есть аккаунт" else "Создать аккаунт",
                    onClick = {
                        isRegister = !isRegister
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    variant = PuffButtonVariant.Ghost,
                    enabled = !isSubmitting,
                )
            }
        }
    }
}
