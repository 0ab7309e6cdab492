/*
 * Login form driven by LoginViewModel. Each field writes straight into the model's email, password
 * and URL state, and the screen only renders what the model's flows hold. The button calls submit,
 * and while busy it shows a spinner and cannot be tapped. When the model reports unsent offline
 * writes, a dialog lets the user either submit again with discardPending = true or keep the writes
 * through dismissDiscard.
 */
package com.dornetec.mobile.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID

/**
 * Connexion par email et mot de passe, adresse du serveur modifiable. Each time the screen appears
 * (after a logout or an expiry) it gets its own model, whose init prefills the stored email and URL;
 * the saved key keeps that model across a rotation.
 */
@Composable
fun LoginScreen(
    sessionExpired: Boolean,
    model: LoginViewModel = viewModel(key = rememberSaveable { "login-" + UUID.randomUUID() }),
) {
    // Each value is collected only while the lifecycle is at least started.
    val email by model.email.collectAsStateWithLifecycle()
    val password by model.password.collectAsStateWithLifecycle()
    val url by model.url.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val confirm by model.confirmDiscard.collectAsStateWithLifecycle()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Cockpit", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary)
        // sessionExpired only adds this notice above the fields.
        if (sessionExpired) {
            Text("Session expiree : reconnecte-toi.", color = MaterialTheme.colorScheme.error)
        }
        // The text shown is the collected value, so an edit appears only once the model's state
        // has changed.
        OutlinedTextField(email, { model.email.value = it }, Modifier.fillMaxWidth(), label = { Text("Email") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        // The transformation only masks the displayed text; the model receives the characters as
        // typed.
        OutlinedTextField(password, { model.password.value = it }, Modifier.fillMaxWidth(), label = { Text("Mot de passe") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // KeyboardType.Uri only picks a keyboard suited to addresses; the value is not checked
        // here.
        OutlinedTextField(url, { model.url.value = it }, Modifier.fillMaxWidth(), label = { Text("Adresse du serveur") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabled while busy, when an 18 dp spinner replaces the label.
        Button(onClick = { model.submit() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Se connecter")
        }
    }

    // confirm is unpacked into the account email and the number of pending writes, and while it is
    // non-null the dialog overlays the form. Closing the dialog or choosing to keep the writes
    // calls dismissDiscard. Only the confirm button submits again, with discardPending = true.
    confirm?.let { (ownerEmail, count) ->
        AlertDialog(
            onDismissRequest = model::dismissDiscard,
            title = { Text("Ecritures non envoyees") },
            text = {
                Text("$count ecriture(s) hors-ligne de $ownerEmail ne sont pas encore envoyees. " +
                    "Te connecter avec un autre compte les abandonne.")
            },
            confirmButton = { TextButton(onClick = { model.submit(discardPending = true) }) { Text("Les abandonner et me connecter") } },
            dismissButton = { TextButton(onClick = model::dismissDiscard) { Text("Les garder") } },
        )
    }
}
