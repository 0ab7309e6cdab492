/*
 * Deletes a note through the repository using only its id, so its other fields are ignored.
 */
package com.dornetec.mobile.ui.biens

import com.dornetec.mobile.data.WriteRepository
import com.dornetec.mobile.network.Note

internal suspend fun deleteBienNote(repository: WriteRepository, note: Note) {
    repository.deleteNote(note.id)
}
