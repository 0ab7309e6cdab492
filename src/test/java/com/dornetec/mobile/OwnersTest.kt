/*
 * Covers the owners tab. It checks the list's content and its sort by earliest contract start, and
 * the owner detail with its contacts, mail action and biens. It also covers delete confirmations
 * and creating an owner, adding a bien to it, then editing it. Navigation between the owner page
 * and a bien's form or detail is checked by which screen shows after save, delete and back. The
 * last test reads the shared Cache of owners to know when the list has reloaded after an edit.
 */
package com.dornetec.mobile

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dornetec.mobile.data.Cache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OwnersTest : AppTest() {
    /**
     * Scrolls the field into view before it is used, since the forms can extend past the screen.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()
    /**
     * Clicks the first matching icon, since the same description can appear on more than one node,
     * then lets Compose settle.
     */
    private fun icon(desc: String) { compose.onAllNodes(hasContentDescription(desc)).onFirst().performClick(); compose.waitForIdle() }
    private fun back() = icon("Retour")
    /**
     * Top edge of the first text containing this string, since list rows show names within longer
     * labels.
     */
    private fun top(text: String) = waitFor(text, substring = true).fetchSemanticsNode().boundsInRoot.top
    private fun openOwners() { launch(); click("Proprio"); waitFor("Paul Exemplaire", substring = true) }

    @Test
    fun listShowsNamesCompaniesAndCountsSortedByContractStart() {
        openOwners()
        waitFor("SCI Les Tilleuls")
        // An owner without biens shows a count of zero.
        waitFor("0 bien(s)")
        click("Tri : Nom")
        click("Date debut contrat")
        // Earliest contract of each owner's biens: Marc 2021, Paul 2022, Claire 2023, Sophie none.
        assertTrue(top("Marc Modele") < top("Paul Exemplaire"))
        assertTrue(top("Paul Exemplaire") < top("Claire Fictive"))
        assertTrue(top("Claire Fictive") < top("Sophie Essai"))
    }

    @Test
    fun detailShowsContactsAndBiensAndDeletesAfterConfirmation() {
        openOwners()
        click("Paul Exemplaire", substring = true)
        waitFor("Prefere les appels le matin")
        waitFor("Marie Exemplaire")
        icon("E-mail")
        // The mail icon starts an ACTION_SENDTO with the owner's address.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:paul.exemplaire@mail.test", mail.dataString)
        waitFor("Maison du Lac")
        click("Studio Centre")
        waitFor("Boite a cles au portail")
        // Opened from the owner's page, the bien's form closes once saved and its detail once deleted.
        icon("Modifier")
        click("Enregistrer")
        waitFor("Notes du mois", substring = true)
        icon("Supprimer")
        click("Supprimer")
        // After the deletion the owner page is back and the bien is no longer listed.
        waitFor("Prefere les appels le matin")
        gone("Boite a cles au portail")
        back()
        click("Sophie Essai", substring = true)
        icon("Supprimer")
        // The first confirmation is cancelled so the owner stays; the second is accepted.
        click("Annuler")
        icon("Supprimer")
        waitFor("Supprimer ce proprietaire ?")
        click("Supprimer")
        // Deleting returns to the list, which no longer shows Sophie Essai.
        waitFor("Tri : Nom")
        gone("Sophie Essai", substring = true)
    }

    @Test
    fun createThenAddABienAndEdit() {
        openOwners()
        icon("Nouveau proprietaire")
        field("Prenom").performTextInput("Jean")
        field("Nom").performTextInput("Nouveau")
        field("Prenom (contact 2)").performTextInput("Anne")
        click("Enregistrer")
        click("Ajouter un bien")
        // Adding a bien from the new owner's page preselects that owner.
        waitFor("Proprietaire : Jean Nouveau")
        // Two backs: out of the bien form, then out of the owner detail to the list.
        back()
        back()
        click("Jean Nouveau")
        // The second contact's first name appears on the detail.
        waitFor("Anne")
        icon("Modifier")
        field("Telephone").performTextInput("06 99 99 99 99")
        click("Enregistrer")
        // The detail shows the list's copy: open it once the list has reloaded.
        waitUntilApp { Cache.owners.any { it.phone == "06 99 99 99 99" } }
        click("Jean Nouveau")
        waitFor("06 99 99 99 99")
    }
}
