package com.dornetec.mobile.ui.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dornetec.mobile.data.OfflineStore
import com.dornetec.mobile.data.SettingsStore
import com.dornetec.mobile.network.AnnualRow
import com.dornetec.mobile.network.ApiProvider
import com.dornetec.mobile.network.Kpis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import retrofit2.HttpException
import java.io.IOException

/**
 * Charge les KPIs et le tableau annuel. En cas de reseau coupe, retombe sur la
 * derniere reponse mise en cache localement (OfflineStore) et l'affiche en mode
 * hors ligne. Les erreurs HTTP, reseau et inattendues sont converties en etat d'erreur.
 */
class DashboardViewModel(app: Application) : AndroidViewModel(app) {

    private val settings = SettingsStore(app)
    private val offlineStore = OfflineStore(app)

    private val _state = MutableStateFlow<DashboardState>(DashboardState.Loading)
    val state: StateFlow<DashboardState> = _state

    /** Vrai pendant un chargement. */
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    /** Horodatage des donnees servies depuis le cache, ou null si en ligne. */
    private val _offlineSince = MutableStateFlow<Long?>(null)
    val offlineSince: StateFlow<Long?> = _offlineSince

    init {
        load()
    }

    /** Peut etre rappele pour recharger les donnees. */
    fun load() {
        viewModelScope.launch {
            _refreshing.value = true
            // During a refresh the last Success stays on screen; Loading is shown only when there
            // is nothing to display yet.
            if (_state.value !is DashboardState.Success) {
                _state.value = DashboardState.Loading
            }
            try {
                // Reads a single snapshot of the settings; later changes need another call to
                // load().
                val cfg = settings.settings.first()
                if (cfg.token.isBlank()) {
                    _state.value = DashboardState.Error(
                        "Aucun jeton configure. Ouvre les Reglages pour saisir le jeton d'acces."
                    )
                } else {
                    val api = ApiProvider.api(cfg)
                    val kpis = api.kpis()
                    // A failed annual table does not fail the dashboard; the empty list is shown
                    // and also written to the cache below.
                    val annual = runCatching { api.annualTable() }.getOrElse { emptyList() }
                    // Infos de session ; ne doit pas bloquer si ca echoue.
                    val user = runCatching { api.me().user }.getOrNull()
                    // Met le cache a jour pour servir les donnees si la connexion manque plus tard.
                    runCatching {
                        // Cache write failures are ignored so the fresh data is still shown. KPIs
                        // are written first, so a failure on the second save leaves new KPIs
                        // beside an older annual table.
                        offlineStore.save(
                            "dash_kpis",
                            OfflineStore.json.encodeToString(Kpis.serializer(), kpis),
                        )
                        offlineStore.save(
                            "dash_annual",
                            OfflineStore.json.encodeToString(
                                ListSerializer(AnnualRow.serializer()),
                                annual,
                            ),
                        )
                    }
                    // Clears the offline marker so live data is not labelled as cached.
                    _offlineSince.value = null
                    _state.value = DashboardState.Success(kpis, annual, user)
                }
            } catch (e: HttpException) {
                // The server answered, so an HTTP error does not fall back to the cache.
                _state.value = DashboardState.Error(mapHttp(e.code()))
            } catch (e: IOException) {
                // Pas de reponse : reseau coupe / hors ligne / DNS. Montre le cache si dispo.
                val kpisBlob = offlineStore.load("dash_kpis")
                // An unreadable cache entry is treated as absent.
                val kpis = kpisBlob?.let {
                    runCatching {
                        OfflineStore.json.decodeFromString(Kpis.serializer(), it)
                    }.getOrNull()
                }
                // The cache is used only if the KPIs decode; a missing annual table becomes an
                // empty list.
                if (kpis != null) {
                    val annualBlob = offlineStore.load("dash_annual")
                    val annual = annualBlob?.let {
                        runCatching {
                            OfflineStore.json.decodeFromString(ListSerializer(AnnualRow.serializer()), it)
                        }.getOrNull()
                    } ?: emptyList()
                    // The offline timestamp is the save time of the KPIs entry.
                    _offlineSince.value = offlineStore.savedAt("dash_kpis")
                    // Donnees du cache : aucune info utilisateur disponible.
                    _state.value = DashboardState.Success(kpis, annual, null)
                } else {
                    _state.value = DashboardState.Error(
                        "Hors ligne et aucune donnee en cache. Verifie ta connexion."
                    )
                }
            } catch (e: Exception) {
                _state.value = DashboardState.Error(
                    "Erreur inattendue : ${e.message ?: e.javaClass.simpleName}"
                )
            } finally {
                // Runs on every path, including the missing token case.
                _refreshing.value = false
            }
        }
    }

    /** Message clair pour un statut HTTP. */
    private fun mapHttp(code: Int): String = when (code) {
        401 -> "Session expiree : reconnecte-toi."
        403 -> "Acces refuse (403)."
        404 -> "Endpoint introuvable (404). Verifie l'URL du serveur."
        in 500..599 -> "Erreur serveur ($code). Reessaie plus tard."
        else -> "Erreur HTTP $code."
    }
}
