package com.obvivo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obvivo.app.AppGraph
import com.obvivo.app.net.userMessage
import com.obvivo.app.ui.theme.FqColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Staff sign-in. [notice] is the one-shot message left by a forced sign-out: it is kept on screen
 * here and consumed from the session at once, so it does not come back after the next sign-out.
 */
@Composable
fun LoginScreen(notice: String?) {
    val scope = rememberCoroutineScope()
    // Saved across recreation, and starts as the last signed-in user's name, or empty when there
    // is none.
    var username by rememberSaveable { mutableStateOf(AppGraph.session.user?.username.orEmpty()) }
    // Plain remember, so the password is never put into saved instance state. It is cleared when
    // the screen is recreated.
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Held locally, because consuming it clears the session's copy on the next frame.
    var shownNotice by remember { mutableStateOf(notice) }
    // Keyed on notice, so this runs again only for a different notice. A null notice leaves what
    // is shown.
    LaunchedEffect(notice) {
        if (notice != null) {
            shownNotice = notice
            AppGraph.session.consumeNotice()
        }
    }

    fun signIn() {
        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        val u = username.trim()
        if (u.isEmpty() || password.isEmpty()) {
            error = "Enter your username and password."
            return
        }
        // While busy, the fields and the button are disabled, so a second tap cannot start another
        // login.
        busy = true
        error = null
        scope.launch {
            try {
                // Success flips the session, and AppRoot moves on to the next screen.
                AppGraph.session.login(u, password)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.userMessage()
            } finally {
                // Cleared on success and failure alike, so the form is usable again either way.
                busy = false
            }
        }
    }

    Scaffold(containerColor = FqColors.Background) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Staff sign in", color = FqColors.Navy, style = MaterialTheme.typography.headlineMedium)
            Text(
                "Sign in with your staff account to track calls on this phone.",
                color = FqColors.Muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            shownNotice?.let { Banner(it, color = FqColors.Amber) }
            OutlinedTextField(
                value = username,
                onValueChange = { username = it; error = null },
                label = { Text("Username") },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; error = null },
                label = { Text("Password") },
                singleLine = true,
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            error?.let { Text(it, color = FqColors.Red, style = MaterialTheme.typography.bodySmall) }
            Button(
                onClick = { signIn() },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                // The button keeps its fixed 48dp height, so swapping the label for the spinner
                // does not move the layout.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Sign in")
                }
            }
        }
    }
}
