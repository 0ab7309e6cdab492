package com.dornetec.mobile.ui.lists

/**
 * Indicateur d'etat "en attente" affiche sur une card de liste.
 *
 * - None     : aucune mutation client en attente.
 * - Created  : creation en attente.
 * - Modified : modification en attente.
 * - Deleted  : suppression en attente.
 */
enum class PendingKind { None, Created, Modified, Deleted }
