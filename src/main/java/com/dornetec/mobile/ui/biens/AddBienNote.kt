/*
 * Suspends while passing the property id, period, text and source unchanged to the repository's
 * addNote.
 */
package com.dornetec.mobile.ui.biens

import com.dornetec.mobile.data.WriteRepository

internal suspend fun addBienNote(repository: WriteRepository, propertyId: Int, period: String, txt: String, src: String) {
    repository.addNote(propertyId, period, txt, src)
}
