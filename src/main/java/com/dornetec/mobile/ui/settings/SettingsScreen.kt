/*
 * Renders the settings screen from SettingsViewModel state and sends every user action back to the
 * model as a callback. The screen reads the URL, token, connection test result, saved flag,
 * biometric flag and account from the model's flows. Edits, the connection test, saving, the
 * biometric toggle and logout all go back to the model. Two remembered local flags drive UI that
 * the model does not track: the logout confirmation dialog and the collapsible advanced-connection
 * section. The only call to logout is made from the dialog's confirm button, so logging out always
 * takes a confirmation step.
 */
package com.dornetec.mobile.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.ui.common.CockpitTopBar

/**
 * Configuration du serveur (URL + jeton).
 * La déconnexion, dans un DIALOGUE qui avertit des données non encore
 * synchronisées.
 * Le verrou biométrique.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, model: SettingsViewModel = viewModel()) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new emission
    // recomposes the screen with the new value.
    val url by model.url.collectAsStateWithLifecycle()
    val token by model.token.collectAsStateWithLifecycle()
    val test by model.test.collectAsStateWithLifecycle()
    val saved by model.saved.collectAsStateWithLifecycle()
    val biometricLock by model.biometricLock.collectAsStateWithLifecycle()
    val account by model.account.collectAsStateWithLifecycle()
    // These flags live only in this composition, not in the model, so the dialog and the advanced
    // section start closed each time the screen is composed again from scratch.
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showAdvanced by remember { mutableStateOf(false) }

    // The dialog exists only while the flag is true; tapping outside it or pressing "Rester
    // connecté" just clears the flag without logging out.
    if (showLogoutDialog) {
        // The count is read by a direct call, not collected from a flow, so it reflects the value
        // at each recomposition. For example, 3 gives "3 modification(s) hors-ligne…", and 0 gives
        // the message asking to re-enter email and password.
        val pending = model.pendingCount()
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = { Text("Se déconnecter ?") },
            text = {
                Text(
                    if (pending > 0) {
                        "$pending modification(s) hors-ligne ne sont pas encore " +
                            "envoyées : elles partiront quand tu te reconnecteras avec ce compte."
                    } else {
                        "Tu devras saisir à nouveau ton email et ton mot de passe."
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = { showLogoutDialog = false; model.logout() }) {
                    // The confirm handler clears the flag first, so the dialog closes whatever
                    // model.logout() then does.
                    Text("Me déconnecter")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) { Text("Rester connecté") }
            },
        )
    }

    // The scaffold's inner padding is applied before scrolling and the extra 16 dp, so the content
    // starts below the top bar.
    Scaffold(
        topBar = {
            CockpitTopBar(
                title = "Reglages",
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // ─── Mon compte ───
            Text(
                "Mon compte",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            // account is a delegated property, so copying it into a local val is what allows the
            // null check to smart-cast it.
            val signed = account
            if (signed != null) {
                Column {
                    Text(signed.email, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "${signed.orgName} — ${signed.roleLabel}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // A null account is shown as a session opened with a hand-typed token rather than
                // email and password.
                Text(
                    "Connecté avec un jeton saisi à la main (connexion avancée).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // This button only opens the confirmation dialog and never calls logout directly.
            OutlinedButton(
                onClick = { showLogoutDialog = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Se déconnecter") }

            // The URL, token, test and save controls are hidden until this button toggles the
            // section open.
            TextButton(onClick = { showAdvanced = !showAdvanced }) {
                Text(if (showAdvanced) "Masquer la connexion avancée" else "Connexion avancée (adresse du serveur, jeton)")
            }
            if (showAdvanced) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(
                        "Connexion au serveur",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // The field displays the model's url, so typed text appears only once
                    // onUrlChange leads to a new emission.
                    OutlinedTextField(
                        value = url,
                        onValueChange = model::onUrlChange,
                        label = { Text("URL du serveur") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    )

                    // The token is masked on screen and requested with the password keyboard type.
                    OutlinedTextField(
                        value = token,
                        onValueChange = model::onTokenChange,
                        label = { Text("Jeton API") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )

                    OutlinedButton(onClick = model::testConnection, modifier = Modifier.fillMaxWidth()) {
                        Text("Tester la connexion")
                    }
                    // The when covers each TestResult case: Idle shows nothing, Running shows a
                    // progress line, Ok shows the returned user and Fail shows the failure message
                    // in the error color.
                    when (val t = test) {
                        TestResult.Idle -> Unit
                        TestResult.Running -> Text("Test en cours…")
                        is TestResult.Ok -> Text("OK — connecte en tant que ${t.user}", color = MaterialTheme.colorScheme.primary)
                        is TestResult.Fail -> Text(t.message, color = MaterialTheme.colorScheme.error)
                    }
                    // Saving goes through the model; the confirmation line below appears only
                    // while the model's saved flag is true.
                    Button(onClick = model::save, modifier = Modifier.fillMaxWidth()) { Text("Enregistrer") }
                    if (saved) Text("Reglages enregistres.", color = MaterialTheme.colorScheme.primary)
                }
            }
            // The divider sits outside the advanced block, so it separates the account and
            // security sections whether or not that block is open.
            HorizontalDivider(modifier = Modifier.padding(top = 8.dp))

            Text(
                "Securite",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // weight(1f) gives the text column all the width the switch leaves, which keeps
                // the switch at the end of the row.
                Column(Modifier.weight(1f)) {
                    Text("Verrou biometrique", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Demande empreinte/visage (ou code) a l'ouverture de l'app.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The switch's checked state comes only from the model, so a tap passes the
                // requested value to onBiometricToggle. The switch visibly changes only when
                // biometricLock emits that value.
                Switch(checked = biometricLock, onCheckedChange = model::onBiometricToggle)
            }
        }
    }
}
