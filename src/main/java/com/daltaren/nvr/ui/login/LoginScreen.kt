/*
 * Shows a login form for the NVR server, fills it from stored preferences, and on submit calls the
 * login API held by the container. Field text, the busy flag and the error message live in
 * remembered state. The button starts a coroutine that either turns a failure into a Spanish
 * message or saves the credentials into the stored config and then calls onLoggedIn. The bottom
 * text button calls onServer directly.
 */
package com.daltaren.nvr.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.daltaren.nvr.data.AppContainer
import com.daltaren.nvr.data.LoginBody
import com.daltaren.nvr.data.ServerConfig
import com.daltaren.nvr.ui.common.SoftField

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

import retrofit2.HttpException

/** Login in mobile style (soft inputs, pill button). */
@Composable
fun LoginScreen(container: AppContainer, onLoggedIn: () -> Unit, onServer: () -> Unit) {
    // The scope belongs to this composition, so a login coroutine still running is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var keepSession by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var host by remember { mutableStateOf("") }

    // This runs once each time the screen enters composition and takes only the first emitted
    // config, so later preference changes do not refill the fields; if nothing is emitted, the
    // fields stay blank.
    LaunchedEffect(Unit) {
        container.prefs.config.firstOrNull()?.let {
            user = it.user; pass = it.pass; keepSession = it.remember; host = it.host
        }
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Zosi NVR", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        // The host is only displayed here and is not part of the login request; it reads empty
        // until the stored config arrives.
        Text("Servidor: $host", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(20.dp))

        SoftField(user, { user = it }, "Usuario", Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        SoftField(pass, { pass = it }, "Contrase\u00f1a", Modifier.fillMaxWidth(),
            keyboardType = KeyboardType.Password, isPassword = true)
        Spacer(Modifier.height(6.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = keepSession, onCheckedChange = { keepSession = it })
            Spacer(Modifier.width(8.dp))
            Text("Mantener sesi\u00f3n")
        }

        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(16.dp))

        // This is recomputed on every recomposition. A whitespace-only user or password, such as "
        // ", keeps the button disabled.
        val canSubmit = !busy && user.isNotBlank() && pass.isNotBlank()
        Button(
            onClick = {
                busy = true; error = null
                scope.launch {
                    try {
                        // The username is trimmed but the password is sent exactly as typed, so
                        // its surrounding spaces count.
                        val r = container.api.login(LoginBody(user.trim(), pass))
                        // For a non-success response, 401 becomes the wrong-credentials text, 429
                        // the too-many-attempts text, and any other code, for example 500, becomes
                        // "Error 500".
                        if (!r.isSuccessful) {
                            error = when (r.code()) {
                                401 -> "Usuario o contrase\u00f1a incorrectos"
                                429 -> "Demasiados intentos. Espera un momento."
                                else -> "Error ${r.code()}"
                            }
                        } else {
                            // The first stored config is read again so the host and other saved
                            // fields carry over, with a default ServerConfig when none exists.
                            // Only user, pass and remember are replaced before onLoggedIn runs.
                            container.prefs.save((container.prefs.config.firstOrNull()
                                ?: ServerConfig()).copy(
                                user = user.trim(), pass = pass, remember = keepSession))
                            onLoggedIn()
                        }
                    } catch (e: HttpException) {
                        // This path covers an API that throws instead of returning a response; 401
                        // gets the same message as above.
                        error = if (e.code() == 401) "Usuario o contrase\u00f1a incorrectos" else "Error ${e.code()}"
                    } catch (e: Throwable) {
                        // Any other failure, such as a network error, is reported as being unable
                        // to reach the server.
                        error = "No se puede conectar al servidor"
                    }
                    // Reached after the success path and after every handled failure, which
                    // re-enables the button for another attempt.
                    busy = false
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = canSubmit,
            shape = MaterialTheme.shapes.extraLarge,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        ) { Text(if (busy) "Entrando\u2026" else "Entrar", fontWeight = FontWeight.SemiBold) }

        Spacer(Modifier.height(6.dp))
        TextButton(onClick = onServer, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            Icon(Icons.Rounded.Tv, null); Spacer(Modifier.width(6.dp)); Text("Cambiar de servidor")
        }
    }
}
