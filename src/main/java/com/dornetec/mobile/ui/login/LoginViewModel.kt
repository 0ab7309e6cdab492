/*
 * Holds the login form as flows, with email and server URL prefilled from saved settings. submit()
 * first checks that both credentials are filled in. If pending outbox entries belong to another
 * account, it publishes confirmDiscard and stops. The UI then calls submit(true) to go ahead and
 * discard them. A successful login enqueues a one-off SyncWorker that waits for a connected
 * network.
 */
package com.dornetec.mobile.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.dornetec.mobile.data.LoginResult
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.data.SessionRepository
import com.dornetec.mobile.data.SettingsStore
import com.dornetec.mobile.sync.SyncWorker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class LoginViewModel(private val app: Application) : AndroidViewModel(app) {
    private val repo = SessionRepository(app)
    private val store = SettingsStore(app)

    val email = MutableStateFlow("")
    val password = MutableStateFlow("")
    val url = MutableStateFlow("")
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    /** Non-null when a different account's pending saisies exist (discard prompt). */
    private val _confirmDiscard = MutableStateFlow<Pair<String, Int>?>(null)
    val confirmDiscard: StateFlow<Pair<String, Int>?> = _confirmDiscard

    /**
     * Only the first value of each stored flow is read, so later settings changes do not update
     * these fields.
     */
    init {
        viewModelScope.launch {
            email.value = store.lastEmail.first()
            url.value = store.settings.first().baseUrl
        }
    }

    /**
     * Counted again on every read from Outbox.all(); this is not a flow, so observers are not
     * notified when it changes.
     */
    val pendingCount: Int get() = Outbox.all().size
    fun dismissDiscard() { _confirmDiscard.value = null }

    /**
     * The busy flag ignores repeated taps while a login is running. discardPending=false runs the
     * account check before logging in. true skips that check and passes the flag on to repo.login.
     */
    fun submit(discardPending: Boolean = false) {
        if (_busy.value) return
        viewModelScope.launch {
            _error.value = null
            if (email.value.isBlank() || password.value.isBlank()) {
                _error.value = "Saisis ton email et ton mot de passe."
                return@launch
            }
            if (!discardPending) {
                val p = repo.pendingForAnotherAccount(email.value)
                if (p != null) { _confirmDiscard.value = p; return@launch }
            }
            // Clears any shown prompt before the network call, including after a confirmed retry.
            _confirmDiscard.value = null
            _busy.value = true
            when (val r = repo.login(url.value, email.value, password.value, discardPending)) {
                is LoginResult.Ok -> {
                    // The password is cleared only on success; after an error it stays in the
                    // field for another try.
                    password.value = ""
                    // Immediate sync once a network connection is available
                    WorkManager.getInstance(app).enqueue(
                        OneTimeWorkRequest.Builder(SyncWorker::class.java)
                            .setConstraints(
                                Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                            .build()
                    )
                }
                is LoginResult.Error -> _error.value = r.message
            }
            // Reset after either result, so the form can be submitted again.
            _busy.value = false
        }
    }
}
