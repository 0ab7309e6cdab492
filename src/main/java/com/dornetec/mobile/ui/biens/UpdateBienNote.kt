/*
 * Replaces a note's text through the repository, keyed only by the note's id.
 */
package com.dornetec.mobile.ui.biens

import com.dornetec.mobile.data.WriteRepository
import com.dornetec.mobile.network.Note

internal suspend fun updateBienNote(repository: WriteRepository, note: Note, txt: String) {
    repository.updateNote(note.id, txt)
}
