/*
 * Drives the customer side of the app: it reads a stored token, calls the API on the IO dispatcher
 * and publishes each outcome as a new AppUiState through a single StateFlow. Every network action
 * needs a token from SessionStore and does nothing when none is stored. Login, phone saves and
 * refresh all end in loadAccount, which rebuilds the whole state on success and merges server
 * notices with locally stored ones. A 401 from the account call clears the session and returns to
 * the signed-out state, while other failures keep any account already shown.
 */
package com.example.jad_app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.jad_app.data.ApiException
import com.example.jad_app.data.JadApiClient
import com.example.jad_app.data.NoticeStore
import com.example.jad_app.data.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = JadApiClient()
    private val session = SessionStore(application)
    private val noticeStore = NoticeStore(application)
    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    /**
     * The state starts with checkingSession true so the UI can wait while a stored token is
     * checked; with no token, the state becomes signed out at once.
     */
    init {
        val token = session.token()
        if (token == null) {
            _state.value = AppUiState(checkingSession = false)
        } else {
            loadAccount(token, checkingSession = true)
        }
    }

    fun login(identifier: String) {
        if (identifier.isBlank()) {
            _state.value = _state.value.copy(error = "Ingresá tu DNI, CUIT o código de cliente")
            return
        }
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.login(identifier) } }
                .onSuccess { login ->
                    session.save(login.token)
                    // loadAccount keeps loading true because checkingSession defaults to false, so
                    // the spinner stays until the account arrives or the call fails.
                    loadAccount(login.token)
                }
                .onFailure { error -> _state.value = _state.value.copy(loading = false, error = error.userMessage()) }
        }
    }

    fun refresh() {
        val token = session.token() ?: return
        loadAccount(token)
    }

    fun savePhone(phoneId: Long?, number: String, detail: String, document: String) {
        val token = session.token() ?: return
        if (number.isBlank() || document.isBlank()) {
            _state.value = _state.value.copy(error = "Completá el teléfono y el DNI/CUIT")
            return
        }
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.savePhone(token, phoneId, number, detail, document) } }
                .onSuccess { loadAccount(token) }
                .onFailure { error -> _state.value = _state.value.copy(loading = false, error = error.userMessage()) }
        }
    }

    fun saveCustomerLocation(latitude: Double, longitude: Double, accuracyMeters: Float, document: String) {
        val token = session.token() ?: return
        // Only fixes within 100 m and documents of 7 to 14 characters are accepted. For example,
        // an accuracy of 150.5f or a 6-character document sets an error without calling the API.
        if (accuracyMeters > 100f || document.length !in 7..14) {
            _state.value = _state.value.copy(error = "Revisá la precisión y el DNI/CUIT antes de guardar")
            return
        }
        _state.value = _state.value.copy(saving = true, error = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    api.saveCustomerLocation(token, latitude, longitude, accuracyMeters, document)
                }
            }.onSuccess {
                // On success only the local customer coordinates are patched, with no account
                // reload; if no account is loaded, account stays null.
                _state.value = _state.value.copy(
                    saving = false,
                    account = _state.value.account?.copy(customer = _state.value.account!!.customer.copy(latitude = latitude, longitude = longitude))
                )
            }.onFailure { error ->
                _state.value = _state.value.copy(saving = false, error = error.userMessage())
            }
        }
    }
    fun runDiagnostic() {
        val token = session.token() ?: return
        // The previous diagnostic is cleared first, so no stale result is shown while the new one
        // runs.
        _state.value = _state.value.copy(diagnosing = true, diagnostic = null, error = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.diagnose(token) } }
                .onSuccess { _state.value = _state.value.copy(diagnosing = false, diagnostic = it) }
                .onFailure { _state.value = _state.value.copy(diagnosing = false, error = it.userMessage()) }
        }
    }
    fun dismissDiagnostic() { _state.value = _state.value.copy(diagnostic = null) }

    fun logout() { session.clear(); _state.value = AppUiState(checkingSession = false) }
    fun clearError() { _state.value = _state.value.copy(error = null) }

    private fun loadAccount(token: String, checkingSession: Boolean = false) {
        // Exactly one of checkingSession and loading is true while the call runs.
        _state.value = _state.value.copy(checkingSession = checkingSession, loading = !checkingSession, error = null)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.account(token) } }
                .onSuccess { account ->
                    // Server notices first, then locally stored ones; duplicates by title and message are dropped
                    val merged = (account.notices + noticeStore.notices())
                        .distinctBy { notice ->
                            notice.title.trim().lowercase() + "|" + notice.message.trim().lowercase()
                        }
                    // A fresh AppUiState resets every other flag, including diagnosing, diagnostic
                    // and saving.
                    _state.value = AppUiState(checkingSession = false, signedIn = true, account = account.copy(notices = merged))
                }
                .onFailure { error ->
                    if (error is ApiException && error.statusCode == 401) {
                        session.clear()
                        _state.value = AppUiState(checkingSession = false, error = "Tu sesión venció. Ingresá nuevamente.")
                    } else {
                        // signedIn stays true only if an account was already loaded, so a failed
                        // refresh keeps the old data on screen together with an error.
                        _state.value = _state.value.copy(loading = false, checkingSession = false, signedIn = _state.value.account != null, error = error.userMessage())
                    }
                }
        }
    }
}

/**
 * ApiException messages are shown as they are; any other throwable, such as a network failure,
 * gets one fixed message.
 */
private fun Throwable.userMessage(): String = when (this) {
  is ApiException -> message
  else -> "No pudimos conectar con Nexo. Revisá tu conexión e intentá nuevamente."
}
