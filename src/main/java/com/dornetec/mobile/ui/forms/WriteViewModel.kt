package com.dornetec.mobile.ui.forms

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dornetec.mobile.data.OwnerForm
import com.dornetec.mobile.data.ReceiptForm
import com.dornetec.mobile.data.WriteRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Shared save/creation VM for the write screens. */
class WriteViewModel(app: Application) : AndroidViewModel(app) {

    val repo = WriteRepository(app)

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /** True once a save/creation completed and the caller should navigate away. */
    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done

    /** Runs a write repo op, then signals done (or surfaces the error). */
    fun submit(block: suspend WriteRepository.() -> Result<Unit>) {
        viewModelScope.launch {
            // The previous error is cleared before the write, so a message from an earlier attempt
            // never sits beside a new result.
            _saving.value = true; _error.value = null
            val r = block(repo)
            _saving.value = false
            // Nothing here resets `done`, so once true it stays true for this ViewModel.
            if (r.isSuccess) _done.value = true
            else _error.value = r.exceptionOrNull()?.message ?: "Echec de l'enregistrement."
        }
    }

    /** Updates the stage, then converts the prospect when the stage is "Signe".
     *  `onOwnerCreated` fires with the new owner id when a creation took place;
     *  otherwise `done` flips. */
    fun setStageThenMaybeConvert(pid: Int, stage: String, onOwnerCreated: (Int) -> Unit) {
        viewModelScope.launch {
            _saving.value = true; _error.value = null
            repo.setProspectStage(pid, stage).onFailure {
                // A failed stage update stops here and conversion is not attempted. `saving` is
                // cleared here because `return@launch` skips every later reset.
                _error.value = it.message ?: "Echec de l'enregistrement."; _saving.value = false; return@launch
            }
            // Conversion runs only on the exact stage "Signe". Any other stage ends after the
            // stage update, and `done` flips.
            if (stage != "Signe") { _saving.value = false; _done.value = true; return@launch }
            repo.convertProspect(pid)
                .onSuccess { conv ->
                    _saving.value = false
                    val oid = conv.ownerId
                    // A new owner is reported only when `created` is true and an id came back. A
                    // conversion that created nothing, or created one without an id, flips `done`
                    // instead.
                    if (conv.created && oid != null) onOwnerCreated(oid) else _done.value = true
                }
                .onFailure { _saving.value = false; _error.value = it.message ?: "Echec de l'enregistrement." }
        }
    }

    /** Saves a receipt, optionally with a photo. */
    fun submitReceipt(existingId: Int?, f: ReceiptForm, photoBase64: String?) {
        viewModelScope.launch {
            _saving.value = true; _error.value = null
            val r = repo.saveReceipt(existingId, f, photoBase64)
            _saving.value = false
            if (r.isSuccess) _done.value = true
            else _error.value = r.exceptionOrNull()?.message ?: "Echec de l'enregistrement."
        }
    }

    /** Creates an owner and hands its id to `onOwnerCreated`. */
    fun createOwnerThenMaybeBien(f: OwnerForm, onOwnerCreated: (ownerId: Int) -> Unit) {
        viewModelScope.launch {
            _saving.value = true; _error.value = null
            val r = repo.createOwner(f)
            _saving.value = false
            // On success `done` stays unchanged, so the caller moves on through `onOwnerCreated`.
            r.onSuccess { onOwnerCreated(it) }
                .onFailure { _error.value = it.message ?: "Echec de l'enregistrement." }
        }
    }

    /** Converts a signed prospect. Calls `onOwnerCreated` when a new owner was
     *  created, else marks done. */
    fun convert(pid: Int, onOwnerCreated: (ownerId: Int) -> Unit) {
        viewModelScope.launch {
            _saving.value = true; _error.value = null
            val r = repo.convertProspect(pid)
            _saving.value = false
            r.onSuccess { conv ->
                val oid = conv.ownerId
                if (conv.created && oid != null) onOwnerCreated(oid) else _done.value = true
            }.onFailure { _error.value = it.message ?: "Echec de l'enregistrement." }
        }
    }
}
