/*
 * Backs the settings screen. It holds the API URL and token being edited, tests them against the
 * server, saves them, and toggles the biometric lock. The edited fields start empty and are filled
 * once from the store when the view model is created. Each edit clears the saved flag, resets the
 * test to Idle and cancels a running test. Both testConnection and save use the current edited
 * values.
 */
package com.dornetec.mobile.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dornetec.mobile.data.Account
import com.dornetec.mobile.data.ApiSettings
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.data.SessionRepository
import com.dornetec.mobile.data.SettingsStore
import com.dornetec.mobile.network.ApiProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SettingsStore(app)
    private val session = SessionRepository(app)

    /**
     * Shared eagerly with null as its start value, so it reads null until the store emits its
     * first account.
     */
    val account: StateFlow<Account?> =
        store.account.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _url = MutableStateFlow("")
    val url: StateFlow<String> = _url
    private val _token = MutableStateFlow("")
    val token: StateFlow<String> = _token
    private val _test = MutableStateFlow<TestResult>(TestResult.Idle)
    val test: StateFlow<TestResult> = _test
    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved
    /**
     * Starts at true and is replaced by the stored value once init has read it.
     */
    private val _biometricLock = MutableStateFlow(true)
    val biometricLock: StateFlow<Boolean> = _biometricLock
    /**
     * Kept so that an edit can cancel the test still in flight.
     */
    private var testJob: Job? = null

    init {
        viewModelScope.launch {
            val s = store.settings.first()
            _url.value = s.baseUrl
            _token.value = s.token
            _biometricLock.value = store.biometricLock.first()
        }
    }

    /** Réservations en attente d'envoi, lisibles dans les réglages. */
    fun pendingCount(): Int = Outbox.all().size

    fun logout() {
        viewModelScope.launch { session.logout() }
    }

    /**
     * The UI state changes at once, and the write to the store follows in the background.
     */
    fun onBiometricToggle(enabled: Boolean) {
        _biometricLock.value = enabled
        viewModelScope.launch { store.setBiometricLock(enabled) }
    }

    fun onUrlChange(v: String) {
        // Editing makes the saved flag and the previous or running test stale, so they reset.
        _url.value = v; _saved.value = false; _test.value = TestResult.Idle; testJob?.cancel()
    }

    fun onTokenChange(v: String) {
        _token.value = v; _saved.value = false; _test.value = TestResult.Idle; testJob?.cancel()
    }

    fun testConnection() {
        testJob = viewModelScope.launch {
            _test.value = TestResult.Running
            try {
                // Tests the values being edited, not the stored ones: a refused token must not
                // end the session in use.
                val api = ApiProvider.api(ApiSettings(_url.value, _token.value), signalExpiry = false)
                val me = api.me()
                _test.value = TestResult.Ok(me.user)
            } catch (e: HttpException) {
                // A 401 gives the invalid-token message, and any other code is shown as its
                // number, for example "Erreur HTTP 500."
                _test.value = TestResult.Fail(
                    if (e.code() == 401) "Jeton invalide (401)."
                    else "Erreur HTTP ${e.code()}."
                )
            } catch (e: IOException) {
                _test.value = TestResult.Fail("Serveur injoignable. Verifie l'URL et la connexion.")
            } catch (e: CancellationException) {
                // This must come before the generic Exception catch. Otherwise a cancellation
                // would be reported as a failure and would overwrite the Idle set by the edit.
                throw e // cancelled by an edit: the reset Idle stays
            } catch (e: Exception) {
                _test.value = TestResult.Fail("Erreur : ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    fun save() {
        viewModelScope.launch {
            store.save(_url.value, _token.value)
            // Set only after the store write returns, and cleared again by any later edit.
            _saved.value = true
        }
    }
}
