package com.dornetec.mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import stub.server.StubServer

class LoginTest : AppTest() {
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun signInShowsTheDashboard() {
        launch(signedIn = false)
        field("Email").performTextInput(StubServer.EMAIL)
        field("Mot de passe").performTextInput(StubServer.PASSWORD)
        field("Adresse du serveur").performTextClearance()
        field("Adresse du serveur").performTextInput(server.baseUrl)
        click("Se connecter")
        waitFor("Tableau de bord")
        waitFor("Connecte : ", substring = true)
    }
}
