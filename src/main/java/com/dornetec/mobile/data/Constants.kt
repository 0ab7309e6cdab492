/*
 * Defines fixed option lists for form pickers and maps stored codes to display labels. The status
 * label functions return the raw value for unknown codes, and stageOrder ranks CRM stages by their
 * position in the list.
 */
package com.dornetec.mobile.data

object Constants {
    const val DEFAULT_DEPARTURE = "12 Rue de l'Exemple 00000 Exempleville"
    val CIVILITES = listOf("", "Mr.", "Mme.", "Mr. et Mme.")
    val TRIP_TYPES = listOf("Bien", "Proprietaire", "Prospect", "Service")
    val CRM_STAGES = listOf("Prospect", "Contacte", "Reponse", "RDV", "Proposition", "Signe", "Perdu")
    val PROPERTY_STATUSES = listOf("actif", "en_pause", "resilie")
    val PROPERTY_TYPES = listOf("", "Studio", "T1", "T2", "T3", "T4", "T5", "Loft", "Maison")
    val INVOICE_STATUSES = listOf("Generee", "Envoyee", "Payee", "Annulee")
    val RECEIPT_STATUSES = listOf("a_valider", "valide", "refuse", "rembourse")

    /**
     * Any value other than the three listed, including "Service", becomes "Service courant".
     */
    fun tripTypeLabel(v: String): String = when (v) {
        "Bien" -> "Bien"
        "Proprietaire" -> "Proprietaire"
        "Prospect" -> "Prospect"
        else -> "Service courant"
    }

    /**
     * Matching ignores case, so "ACTIF" gives "Actif", while an unknown value such as "archive" is
     * returned as written.
     */
    fun propertyStatusLabel(v: String?): String = when (v?.lowercase()) {
        "actif" -> "Actif"
        "en_pause" -> "En pause"
        "resilie" -> "Resilie"
        null, "" -> ""
        else -> v ?: ""
    }

    /**
     * Uses the same scheme as the property status labels, with a case-insensitive match and
     * unknown codes passed through.
     */
    fun receiptStatusLabel(v: String?): String = when (v?.lowercase()) {
        "a_valider" -> "A valider"
        "valide" -> "Valide"
        "refuse" -> "Refuse"
        "rembourse" -> "Rembourse"
        null, "" -> ""
        else -> v ?: ""
    }

    /** Position dans le pipeline ; les étapes inconnues passent en dernier. */
    fun stageOrder(stage: String?): Int =
        CRM_STAGES.indexOf(stage).let { if (it < 0) CRM_STAGES.size else it }
}
