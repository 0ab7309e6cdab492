/*
 * Robolectric UI tests of the prospect (CRM) screens against the stub server: list order by stage
 * and by name, creation with search, detail intents, stage changes, conversion to owner, edit
 * errors and deletion. Each test starts with openCrm, which signs in, opens the CRM tab and waits
 * for a seeded prospect so the list has loaded. Positions from `top` assert order, and intents
 * captured by Robolectric check the call and maps actions.
 */
package com.dornetec.mobile

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dornetec.mobile.data.WriteRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CrmTest : AppTest() {
    /**
     * Scrolls the field into view first, because form fields can lie below the visible part of the
     * screen.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()
    private fun icon(desc: String) { compose.onAllNodes(hasContentDescription(desc)).onFirst().performClick(); compose.waitForIdle() }
    /**
     * Substring match, because list rows show the name together with other text.
     */
    private fun top(text: String) = waitFor(text, substring = true).fetchSemanticsNode().boundsInRoot.top
    private fun openCrm() { launch(); click("CRM"); waitFor("Lucie Prospecta", substring = true) }

    @Test
    fun createAProspectAndFindItInTheSortedList() {
        openCrm()
        // Default order by stage puts Lucie above Hugo; after sorting by name it is Eva, Hugo,
        // then Lucie.
        assertTrue(top("Lucie Prospecta") < top("Hugo Contact"))
        click("Tri : Etape")
        click("Nom")
        assertTrue(top("Eva Perdue") < top("Hugo Contact"))
        assertTrue(top("Hugo Contact") < top("Lucie Prospecta"))
        icon("Nouveau prospect")
        click("Civilite : —")
        click("Mme.")
        field("Prenom").performTextInput("Alice")
        field("Nom").performTextInput("Nouvelle")
        click("Etape : Prospect")
        click("RDV")
        click("Enregistrer")
        // The search placeholder shows that saving returned to the list.
        waitFor("Rechercher un prospect…")
        // A lowercase query must still find "Alice Nouvelle", with its stage "RDV" shown.
        compose.onNode(hasSetTextAction()).performTextInput("nouvelle")
        waitFor("Alice Nouvelle", substring = true)
        waitFor("RDV")
        gone("Lucie Prospecta", substring = true)
    }

    @Test
    fun detailActionsAndStageChange() {
        openCrm()
        click("Lucie Prospecta", substring = true)
        waitFor("Appeler lundi")
        icon("Appeler")
        // The call icon must start a dialer intent with the number as a tel: URI.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:06 00 00 01 01", dial.dataString)
        icon("Maps")
        shadowOf(app).nextStartedActivity.dataString!!.let { assertTrue(it, it.contains("Fleurville")) }
        click("Changer l'étape")
        click("Contacte")
        waitFor("Rechercher un prospect…")
        // Both "Contacte" once the list has reloaded: the pipeline order puts them by name.
        compose.waitUntil(10_000) { top("Hugo Contact") < top("Lucie Prospecta") }
    }

    @Test
    fun signingConvertsOnceAndOffersABienForTheNewOwner() {
        openCrm()
        click("Hugo Contact", substring = true)
        click("Changer l'étape")
        click("Signe")
        // Setting the stage to "Signe" converts the prospect and offers a bien with the new owner
        // already selected.
        waitFor("Prospect converti ✓")
        click("Ajouter un bien")
        waitFor("Nouveau bien")
        waitFor("Proprietaire : Hugo Contact")
        field("Nom").performTextInput("Gite Hugo")
        click("Enregistrer")
        waitFor("Rechercher un bien…")
        click("CRM")
        // Converting again finds the owner already created: no offer, back to the list.
        click("Hugo Contact")
        click("Convertir en client")
        waitFor("Rechercher un prospect…")
        // Converting "Remi Signataire" shows the same offer; "Plus tard" declines it and returns
        // to the list.
        click("Remi Signataire", substring = true)
        click("Convertir en client")
        click("Plus tard")
        waitFor("Rechercher un prospect…")
        click("Proprio")
        waitFor("Remi Signataire", substring = true)
        // "Hugo Contact" appears once among owners, so the second conversion made no duplicate.
        assertEquals(1, compose.onAllNodes(hasText("Hugo Contact", substring = true)).fetchSemanticsNodes().size)
    }

    @Test
    fun editShowsErrorsThenSaves() {
        openCrm()
        click("Nina Rendezvous", substring = true)
        icon("Modifier")
        field("Societe").performTextClearance()
        field("Societe").performTextInput("Gites Fictifs")
        runBlocking { WriteRepository(app).deleteProspect(3) }
        click("Enregistrer")
        waitFor("Erreur HTTP 404.")
        // Two backs: out of the form, then out of the detail.
        icon("Retour")
        icon("Retour")
        click("Lucie Prospecta", substring = true)
        icon("Modifier")
        // No clearing here, so the text is added to whatever the field held.
        field("Societe").performTextInput("Gites Fictifs")
        click("Enregistrer")
        waitFor("Gites Fictifs")
        // The prospect deleted behind the form is gone once the list reloads.
        gone("Nina Rendezvous", substring = true)
    }

    @Test
    fun deleteAfterConfirmation() {
        openCrm()
        compose.onNode(hasSetTextAction()).performTextInput("eva")
        click("Eva Perdue", substring = true)
        icon("Supprimer")
        // The first confirmation is cancelled, so the prospect must survive until the second,
        // confirmed delete.
        click("Annuler")
        icon("Supprimer")
        waitFor("Supprimer ce prospect ?")
        click("Confirmer")
        gone("Eva Perdue", substring = true)
        // With the search still on "eva", removing the only match leaves the empty-list message.
        waitFor("Aucun prospect.")
    }
}
