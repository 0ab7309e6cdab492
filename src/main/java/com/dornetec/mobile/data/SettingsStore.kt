package com.dornetec.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Persistance réglages API + compte connecté (DataStore, déchiffrement du jeton si nécessaire). */
class SettingsStore(private val context: Context) {

    private val keyUrl = stringPreferencesKey("api_url")
    // jeton en clair : ancien format, ou repli quand le chiffrement est indisponible
    private val keyToken = stringPreferencesKey("api_token")
    // jeton chiffré au repos
    private val keyTokenEnc = stringPreferencesKey("api_token_enc")
    // verrouillage biométrique au lancement
    private val keyBiometric = booleanPreferencesKey("biometric_lock")
    private val keyEmail = stringPreferencesKey("account_email")
    private val keyOrgId = intPreferencesKey("account_org_id")
    private val keyOrgName = stringPreferencesKey("account_org_name")
    private val keyRole = stringPreferencesKey("account_role")
    private val keyRoleLabel = stringPreferencesKey("account_role_label")
    // propriétaire des brouillons/sync
    private val keyDataOwner = stringPreferencesKey("data_owner")

    /** Verrouillage biométrique activé (défaut : activé). */
    val biometricLock: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[keyBiometric] ?: true
    }

    suspend fun setBiometricLock(enabled: Boolean) {
        context.dataStore.edit { it[keyBiometric] = enabled }
    }

    /**
     * A missing or blank stored URL falls back to the default endpoint.
     */
    val settings: Flow<ApiSettings> = context.dataStore.data.map { prefs ->
        val url = prefs[keyUrl]?.takeIf { it.isNotBlank() }
            ?: "https://app.service.example/api"
        // An encrypted value takes precedence. If it is absent or decryption returns null, the
        // plain key is read instead, giving "" when neither holds a token.
        val token = readToken(prefs)
        ApiSettings(baseUrl = url, token = token)
    }

    val account: Flow<Account?> = context.dataStore.data.map { prefs ->
        val email = prefs[keyEmail]
        val orgId = prefs[keyOrgId]
        // There is no account without a non-blank email and an org id. The other fields default to
        // "".
        if (email.isNullOrBlank() || orgId == null) {
            null
        } else {
            Account(
                email = email,
                orgId = orgId,
                orgName = prefs[keyOrgName] ?: "",
                role = prefs[keyRole] ?: "",
                roleLabel = prefs[keyRoleLabel] ?: "",
            )
        }
    }

    /** Dernier e-mail utilisé (conservé après suppression du jeton). */
    val lastEmail: Flow<String> = context.dataStore.data.map { prefs -> prefs[keyEmail] ?: "" }

    /** Déchiffre le jeton (nouveau format) ou lit l'ancien (migration progressive). */
    private fun readToken(prefs: Preferences): String =
        prefs[keyTokenEnc]?.let { TokenCipher.decrypt(it) }
            ?: prefs[keyToken].orEmpty()

    /** Propriétaire actuel des brouillons (null avant toute connexion). */
    suspend fun dataOwner(): String? =
        context.dataStore.data.first()[keyDataOwner]

    /** Écrit le jeton (chiffré ; repli en clair si indisponible) et purge l'autre format. */
    private fun MutablePreferences.putToken(token: String) {
        // A blank token is never encrypted. It is stored as-is under the plain key and any
        // encrypted copy is removed, so a write always leaves exactly one format.
        val enc = token.takeIf { it.isNotBlank() }?.let { TokenCipher.encrypt(it) }
        if (enc != null) {
            this[keyTokenEnc] = enc
            remove(keyToken)
        } else {
            // repli : chiffrement indisponible → on garde le jeton en clair
            this[keyToken] = token
            remove(keyTokenEnc)
        }
    }

    /** Enregistre la session complète. */
    suspend fun saveSession(baseUrl: String, token: String, account: Account) {
        // One edit writes every field in a single transaction, so readers never see a new token
        // paired with the previous account or data owner.
        context.dataStore.edit { prefs ->
            prefs[keyUrl] = baseUrl.trim()
            prefs.putToken(token.trim())
            prefs[keyEmail] = account.email
            prefs[keyOrgId] = account.orgId
            prefs[keyOrgName] = account.orgName
            prefs[keyRole] = account.role
            prefs[keyRoleLabel] = account.roleLabel
            // identité du nouveau propriétaire des brouillons
            prefs[keyDataOwner] = account.identity
        }
    }

    /**
     * The account and data owner are left untouched.
     */
    suspend fun save(baseUrl: String, token: String) {
        context.dataStore.edit { prefs ->
            prefs[keyUrl] = baseUrl.trim()
            prefs.putToken(token.trim())
        }
    }

    /**
     * Only the token is cleared. Email and account fields remain, so lastEmail and account still
     * emit values afterwards.
     */
    suspend fun clearToken() {
        context.dataStore.edit { prefs ->
            prefs.remove(keyToken)
            prefs.remove(keyTokenEnc)
        }
    }

    /**
     * Migration progressive : si un ancien jeton en clair subsiste,
     * le ré-enregistre chiffré puis purge la version en clair.
     */
    suspend fun migrateLegacyToken() {
        context.dataStore.edit { prefs ->
            val legacy = prefs[keyToken]
            // This runs only when no encrypted token exists, so an older plain token never
            // overwrites an encrypted one.
            if (!legacy.isNullOrBlank() && prefs[keyTokenEnc] == null) {
                val enc = TokenCipher.encrypt(legacy)
                // When encryption is unavailable the plain token stays, and the next call tries
                // again.
                if (enc != null) {
                    prefs[keyTokenEnc] = enc
                    prefs.remove(keyToken)
                }
                // si enc == null, on garde l'ancien en clair
            }
        }
    }
}
