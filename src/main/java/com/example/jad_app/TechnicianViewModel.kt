/*
 * Holds the technician screen state and turns user actions into API calls, cache writes and outbox
 * entries. Each public action reads the token from the session store, publishes a copied
 * TechnicianUiState, and launches a coroutine that does the network work on the IO dispatcher. It
 * then folds the result or the failure back into state. Job lists come from the local cache first
 * and are replaced when the server answers; after a non-API failure the cached list stays, marked
 * offline. Writes that cannot reach the server are queued by the action extension functions, and
 * the sync scheduler is asked to run. A loop started at login or from a stored session reloads
 * open jobs in the background until logout.
 */
package com.example.jad_app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.jad_app.data.ApiException
import com.example.jad_app.data.TechnicianApiClient
import com.example.jad_app.data.TechnicianContactCache
import com.example.jad_app.data.TechnicianJob
import com.example.jad_app.data.TechnicianJobsCache
import com.example.jad_app.data.TechnicianJobsResult
import com.example.jad_app.data.TechnicianOutbox
import com.example.jad_app.data.TechnicianPhoto
import com.example.jad_app.data.TechnicianSessionStore
import com.example.jad_app.data.TechnicianSyncScheduler
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Any status other than closed returns the list unchanged. For closed, only jobs whose normalized
 * updatedAt key equals today's key are kept, with today taken in the device's default time zone. A
 * job updated on an earlier day, or whose updatedAt cannot be parsed and so gives an empty key, is
 * dropped.
 */
fun technicianJobsForStatus(
    status: String,
    jobs: List<TechnicianJob>,
    today: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
): List<TechnicianJob> {
    return if (status == "closed") jobs.filter { technicianDateKey(it.updatedAt) == today } else jobs
}

// Normalizes "yyyy-M-d" or "d/M/yyyy" prefixes to "yyyy-MM-dd"; anything else gives "".
fun technicianDateKey(value: String): String {
    // Both patterns are anchored only at the start, so any time text after the date is ignored.
    // Single-digit months and days are zero-padded.
    Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})").find(value.trim())?.destructured?.let { (year, month, day) ->
        return "%04d-%02d-%02d".format(Locale.US, year.toInt(), month.toInt(), day.toInt())
    }
    // The slash form is read day first, then month, then a four-digit year.
    Regex("^(\\d{1,2})/(\\d{1,2})/(\\d{4})").find(value.trim())?.destructured?.let { (day, month, year) ->
        return "%04d-%02d-%02d".format(Locale.US, year.toInt(), month.toInt(), day.toInt())
    }
    return ""
}

class TechnicianViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * api and outbox are internal so that the action extension functions in this package can reach
     * them.
     */
    internal val api = TechnicianApiClient()
    private val session = TechnicianSessionStore(application)
    private val jobsCache = TechnicianJobsCache(application)
    private val contactCache = TechnicianContactCache(application)
    internal val outbox = TechnicianOutbox(application)

    /**
     * Single source of UI state. Each update replaces it with a copy, so any field not named in a
     * copy keeps its previous value.
     */
    private val _state = MutableStateFlow(TechnicianUiState())
    val state: StateFlow<TechnicianUiState> = _state.asStateFlow()

    /**
     * Background refresh loop. startAutomaticRefresh cancels and replaces it, and logout cancels
     * it, so at most one loop runs.
     */
    private var automaticRefreshJob: Job? = null

    /**
     * With a stored token the screen stays in the checking-session state until cached or fetched
     * jobs arrive. Without a token it goes straight to the unauthenticated state.
     */
    init {
        val token = session.token()
        if (token == null) {
            _state.value = TechnicianUiState(checkingSession = false)
        } else {
            startAutomaticRefresh()
            loadJobs(token, "open", checkingSession = true)
        }
    }

    /**
     * Blank fields set an error without any network call. Otherwise loading is set, and the
     * trimmed username is sent with the password as typed, on the IO dispatcher.
     */
    fun login(username: String, password: String) {
        if (username.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(error = "Ingresá tu usuario y contraseña de ISPcube")
            return
        }
        _state.value = _state.value.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { loginRequest(username.trim(), password) }
            }.onSuccess { result ->
                session.save(result.token, result.technician.id)
                _state.value = _state.value.copy(
                    authenticated = true,
                    technician = result.technician,
                )
                // After a successful login, background sync is scheduled and the refresh loop is
                // started before the first load of open jobs.
                TechnicianSyncScheduler.schedule(getApplication())
                startAutomaticRefresh()
                loadJobs(result.token, "open")
            }.onFailure { handleFailure(it) }
        }
    }

    /**
     * Re-selecting the current status does nothing, and without a token nothing happens.
     */
    fun selectStatus(status: String) {
        if (status == _state.value.selectedStatus) return
        val token = session.token() ?: return
        loadJobs(token, status)
    }

    /**
     * A manual refresh always returns to the open list. forceRefresh also makes the success
     * message report the remaining manual refreshes taken from the response.
     */
    fun refresh() {
        val token = session.token() ?: return
        loadJobs(token, selectedStatus = "open", forceRefresh = true)
    }

    fun updateStatus(
        job: TechnicianJob,
        status: String,
        note: String,
        photoUris: List<Uri>,
        photosPublic: Boolean,
    ) {
        val token = session.token() ?: return
        // updatingJobId marks the job as busy until the success branch or handleFailure clears it.
        _state.value = _state.value.copy(updatingJobId = job.id, error = null, message = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    updateStatusAction(photoUris, token, job, status, note, photosPublic)
                }
            }.onSuccess { sent ->
                if (!sent) {
                    // For a queued change the job is moved between the cached status lists and
                    // removed from the visible list, so the screen shows the change before sync.
                    applyQueuedStatus(job, status)
                    TechnicianSyncScheduler.schedule(getApplication())
                }
                // A sent change gets a closed or reopened message depending on the status; a
                // queued change gets the offline notice.
                _state.value = _state.value.copy(
                    updatingJobId = null,
                    message = if (sent) "Trabajo #${job.id}${if (status == "closed") " cerrado" else " reabierto"}" else "Cambio guardado sin señal · se enviará automáticamente",
                )
                refreshOutboxCounts()
                // Only a sent change reloads from the server. A queued one keeps the locally
                // adjusted list, because the server has not received the change yet.
                if (sent) {
                    loadJobs(token, _state.value.selectedStatus, preserveMessage = true)
                }
            }.onFailure { handleFailure(it) }
        }
    }

    fun addDetail(job: TechnicianJob, detail: String) {
        val token = session.token() ?: return
        // The token check runs before the blank check, so without a session a blank detail is
        // ignored with no error.
        if (detail.isBlank()) {
            _state.value = _state.value.copy(error = "Escribí la novedad del soporte")
            return
        }
        _state.value = _state.value.copy(updatingJobId = job.id, error = null, message = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { addDetailAction(token, job, detail) }
            }.onSuccess { sent ->
                if (!sent) {
                    // Offline, the visible job and the cached list for the selected status get the
                    // trimmed detail at once.
                    updateCachedJob(job.copy(detail = detail.trim()))
                    TechnicianSyncScheduler.schedule(getApplication())
                }
                _state.value = _state.value.copy(
                    updatingJobId = null,
                    message = if (sent) "Novedad registrada en el trabajo #${job.id}" else "Novedad guardada sin señal · pendiente de enviar",
                )
                refreshOutboxCounts()
                // After a sent detail the open list is reloaded, whatever status is currently
                // selected.
                if (sent) loadJobs(token, "open", preserveMessage = true)
            }.onFailure { handleFailure(it) }
        }
    }

    fun saveLocation(
        job: TechnicianJob,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float,
    ) {
        val token = session.token() ?: return
        _state.value = _state.value.copy(updatingJobId = job.id, error = null, message = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    saveLocationAction(token, job, latitude, longitude, accuracyMeters)
                }
            }.onSuccess { sent ->
                _state.value = _state.value.copy(
                    updatingJobId = null,
                    jobs = _state.value.jobs.map { current ->
                        if (current.id == job.id) {
                            current.copy(latitude = latitude, longitude = longitude)
                        } else {
                            current
                        }
                    },
                    message = if (sent) "Ubicación guardada para futuras visitas" else "Ubicación guardada sin señal · pendiente de enviar",
                )
                // Unlike the other actions, the coordinates are applied locally whether sent or
                // queued. The updated list is then written back to the cache for the selected
                // status.
                persistCurrentJobs()
                if (!sent) {
                    TechnicianSyncScheduler.schedule(getApplication())
                }
                refreshOutboxCounts()
            }.onFailure { handleFailure(it) }
        }
    }

    fun loadContact(job: TechnicianJob) {
        val token = session.token() ?: return
        val technicianId = technicianId()
        // A cached contact is shown at once while the network request runs.
        val cachedContact = contactCache.load(technicianId, job.id)
        _state.value = _state.value.copy(
            contactJobId = job.id,
            contact = cachedContact?.contact,
            error = null,
        )
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    loadContactRequest(token, job)
                }
            }.onSuccess { contact ->
                contactCache.save(technicianId, job.id, contact)
                // The cache is saved in every case, but state changes only if the same job's
                // contact is still open. This means a late reply cannot overwrite a contact that
                // was dismissed or replaced.
                if (_state.value.contactJobId == job.id) {
                    _state.value = _state.value.copy(contact = contact)
                }
            }.onFailure { error ->
                if (cachedContact != null) {
                    // A failure with a cached contact keeps the saved phones and shows the offline
                    // notice instead of an error.
                    if (_state.value.contactJobId == job.id) {
                        _state.value = _state.value.copy(
                            contact = cachedContact.contact,
                            message = "Sin señal · usando teléfonos guardados",
                        )
                    }
                } else {
                    // With no cached fallback the contact panel is closed before the error is
                    // reported.
                    _state.value = _state.value.copy(contactJobId = null)
                    handleFailure(error)
                }
            }
        }
    }

    fun dismissContact() {
        _state.value = _state.value.copy(contactJobId = null, contact = null)
    }

    fun logout() {
        automaticRefreshJob?.cancel()
        automaticRefreshJob = null
        session.clear()
        // Only the session and the jobs cache are cleared here; the contact cache and outbox are
        // left as they are. State then resets to the logged-out form.
        jobsCache.clear()
        _state.value = TechnicianUiState(checkingSession = false)
    }

    fun clearFeedback() {
        _state.value = _state.value.copy(error = null, message = null)
    }

    /**
     * Two-phase load: cached jobs for the status are shown at once, then replaced by the server's
     * answer. The cache lookup is kept and passed to handleLoadFailure, which uses it to decide
     * whether an offline list can be shown.
     */
    private fun loadJobs(
        token: String,
        selectedStatus: String,
        checkingSession: Boolean = false,
        preserveMessage: Boolean = false,
        forceRefresh: Boolean = false,
    ) {
        // The cache key uses the technician in state, or else the stored id when it is positive; a
        // stored id of zero or less passes null. Cached closed lists are filtered again to today's
        // jobs.
        val cached = jobsCache
            .load(selectedStatus, _state.value.technician?.id ?: session.technicianId().takeIf { it > 0L })
            ?.let { result ->
                result.copy(jobs = technicianJobsForStatus(selectedStatus, result.jobs))
            }
        // On a cache hit during the session check, checkingSession becomes false and authenticated
        // becomes true right away, so the list appears before the server answers. On a miss the
        // list is emptied. For example, switching to closed with no cache gives an empty list with
        // loading true, and keeps the previous open count.
        _state.value = _state.value.copy(
            checkingSession = checkingSession && cached == null,
            authenticated = cached != null || _state.value.authenticated,
            loading = !checkingSession,
            selectedStatus = selectedStatus,
            technician = cached?.technician ?: _state.value.technician,
            jobs = cached?.jobs ?: emptyList(),
            isOfflineData = false,
            openTicketCount = cached?.jobs?.takeIf { selectedStatus == "open" }?.size
                ?: _state.value.openTicketCount,
            error = null,
            message = if (preserveMessage) _state.value.message else null,
        )
        refreshOutboxCounts()

        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { loadJobsRequest(token, selectedStatus, forceRefresh) }
            }.onSuccess { result ->
                val technicianScoped = result.copy(jobs = technicianJobsForStatus(selectedStatus, result.jobs))
                // The session is saved again with the technician id from the response, so later
                // cache lookups and outbox counts use it.
                session.save(token, technicianScoped.technician.id)
                jobsCache.save(selectedStatus, technicianScoped)
                _state.value = _state.value.copy(
                    checkingSession = false,
                    authenticated = true,
                    loading = false,
                    technician = technicianScoped.technician,
                    jobs = technicianScoped.jobs,
                    isOfflineData = false,
                    openTicketCount = if (selectedStatus == "open") {
                        technicianScoped.jobs.size
                    } else {
                        _state.value.openTicketCount
                    },
                    manualRefreshLimit = technicianScoped.manualRefreshLimit,
                    manualRefreshRemaining = technicianScoped.manualRefreshRemaining,
                    automaticRefreshMinutes = technicianScoped.automaticRefreshMinutes,
                    message = if (forceRefresh) {
                        "Tickets actualizados · te quedan ${technicianScoped.manualRefreshRemaining} " +
                            "actualizaciones manuales hoy"
                    } else {
                        // Loads that are not forced keep the current message, including one
                        // preserved from an action.
                        _state.value.message
                    },
                )
                refreshOutboxCounts()
                // Each successful load schedules background sync again.
                TechnicianSyncScheduler.schedule(getApplication())
            }.onFailure { error ->
                handleLoadFailure(error, cached)
            }
        }
    }

    /**
     * The loop waits the full interval before its first refresh and ends once the session has no
     * token. It skips a round while a foreground load has loading set.
     */
    private fun startAutomaticRefresh() {
        automaticRefreshJob?.cancel()
        automaticRefreshJob = viewModelScope.launch {
            while (isActive) {
                delay(AUTOMATIC_REFRESH_MILLIS)
                val token = session.token() ?: break
                if (!_state.value.loading) {
                    refreshOpenJobsAutomatically(token)
                }
            }
        }
    }

    /**
     * Always asks for open jobs, without a forceRefresh argument. The open cache and count are
     * updated even when another status is selected, but the visible list changes only on the open
     * tab. This path does not touch loading or message.
     */
    private suspend fun refreshOpenJobsAutomatically(token: String) {
        runCatching {
            withContext(Dispatchers.IO) {
                api.jobs(token, "open")
            }
        }.onSuccess { result ->
            val technicianScoped = result.copy(
                jobs = technicianJobsForStatus("open", result.jobs),
            )
            jobsCache.save("open", technicianScoped)
            val currentState = _state.value
            _state.value = currentState.copy(
                technician = technicianScoped.technician,
                jobs = if (currentState.selectedStatus == "open") {
                    technicianScoped.jobs
                } else {
                    currentState.jobs
                },
                isOfflineData = false,
                openTicketCount = technicianScoped.jobs.size,
                manualRefreshLimit = technicianScoped.manualRefreshLimit,
                manualRefreshRemaining = technicianScoped.manualRefreshRemaining,
                automaticRefreshMinutes = technicianScoped.automaticRefreshMinutes,
            )
        }.onFailure { error ->
            // Automatic refresh stays silent on errors; only a session expiry
            // is reported.
            if (error is ApiException && error.statusCode == 401) {
                handleFailure(error)
            }
        }
    }

    /**
     * API errors are always reported, even when a cache exists. Any other failure falls back to
     * the cached list marked as offline data, or is reported if nothing was cached.
     */
    private fun handleLoadFailure(error: Throwable, cached: TechnicianJobsResult?) {
        if (error is ApiException) {
            handleFailure(error)
            return
        }
        if (cached != null) {
            _state.value = _state.value.copy(
                checkingSession = false,
                authenticated = true,
                loading = false,
                technician = cached.technician,
                jobs = cached.jobs,
                isOfflineData = true,
                error = null,
                message = "Sin señal: mostrando tickets guardados",
            )
        } else {
            handleFailure(error)
        }
    }

    /**
     * Rebuilds a cache entry from current state under the selected status, with updatedAt set to
     * the current epoch milliseconds as text. It does nothing until a technician is known.
     */
    private fun persistCurrentJobs() {
        val currentState = _state.value
        val technician = currentState.technician ?: return
        jobsCache.save(
            currentState.selectedStatus,
            TechnicianJobsResult(
                technician = technician,
                jobs = currentState.jobs,
                updatedAt = System.currentTimeMillis().toString(),
                manualRefreshLimit = currentState.manualRefreshLimit,
                manualRefreshRemaining = currentState.manualRefreshRemaining,
                automaticRefreshMinutes = currentState.automaticRefreshMinutes,
            ),
        )
    }

    private fun applyQueuedStatus(job: TechnicianJob, status: String) {
        val technician = _state.value.technician ?: return
        val fromStatus = _state.value.selectedStatus
        // Any status other than closed is treated as open.
        val targetStatus = if (status == "closed") {
            "closed"
        } else {
            "open"
        }
        jobsCache.move(job, fromStatus, targetStatus, technician)
        // The job leaves the visible list whatever the move is.
        _state.value = _state.value.copy(
            jobs = _state.value.jobs.filterNot { it.id == job.id },
            openTicketCount = when {
                fromStatus == "open" && targetStatus == "closed" ->
                    (_state.value.openTicketCount - 1).coerceAtLeast(0)
                fromStatus == "closed" && targetStatus == "open" ->
                    _state.value.openTicketCount + 1
                else -> _state.value.openTicketCount
            },
        )
    }

    /**
     * Replaces the job with the same id in the visible list, then persists that list under the
     * selected status. A job not in the list leaves the jobs unchanged.
     */
    private fun updateCachedJob(updated: TechnicianJob) {
        _state.value = _state.value.copy(
            jobs = _state.value.jobs.map { current ->
                if (current.id == updated.id) updated else current
            },
        )
        persistCurrentJobs()
    }

    /**
     * Pending and failed counts come from the outbox for the current technician id. They are
     * refreshed after loads and actions.
     */
    private fun refreshOutboxCounts() {
        val technicianId = technicianId()
        _state.value = _state.value.copy(
            pendingSyncCount = outbox.pendingCount(technicianId),
            failedSyncCount = outbox.failedCount(technicianId),
        )
    }

    /**
     * Prefers the technician in state and falls back to the stored id. The action functions use it
     * when queuing.
     */
    internal fun technicianId(): Long = _state.value.technician?.id ?: session.technicianId()

    /**
     * Returns false when there is no active network or its capabilities are unavailable.
     */
    internal fun isOnline(): Boolean {
        val connectivityManager = getApplication<Application>()
            .getSystemService(ConnectivityManager::class.java)
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun handleFailure(error: Throwable) {
        // A 401 while authenticated clears the session and resets state to the login form with the
        // expiry error, dropping jobs and messages. A 401 before authentication falls through as
        // an ordinary error message.
        if (error is ApiException && error.statusCode == 401 && _state.value.authenticated) {
            session.clear()
            _state.value = TechnicianUiState(
                checkingSession = false,
                error = "Tu sesión técnica venció",
            )
            return
        }
        // IllegalArgumentException comes from photo preparation, and its own message is used when
        // present. Any other failure gets the generic connection message.
        val message = when (error) {
            is ApiException -> error.message
            is IllegalArgumentException -> error.message ?: "No pudimos procesar una de las fotos"
            else -> "No pudimos conectar con Norvale"
        }
        _state.value = _state.value.copy(
            checkingSession = false,
            loading = false,
            updatingJobId = null,
            error = message,
        )
    }

    /**
     * Runs on the calling thread; updateStatusAction calls it inside the IO dispatcher. An
     * unreadable stream or undecodable image throws IllegalArgumentException.
     */
    internal fun preparePhoto(uri: Uri): TechnicianPhoto {
        val source = getApplication<Application>().contentResolver.openInputStream(uri)
            ?.use(BitmapFactory::decodeStream)
            ?: throw IllegalArgumentException("No pudimos leer una de las fotos")
        val largestSide = maxOf(source.width, source.height)
        // Images whose longer side exceeds 1600 px are scaled so that side becomes 1600, keeping
        // the aspect ratio. A 4000x3000 image gives a ratio of 0.4 and becomes 1600x1200, and
        // neither side drops below 1 px.
        val bitmap = if (largestSide > 1600) {
            val ratio = 1600f / largestSide
            Bitmap.createScaledBitmap(
                source,
                (source.width * ratio).toInt().coerceAtLeast(1),
                (source.height * ratio).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            source
        }
        val output = ByteArrayOutputStream()
        // Compresses as JPEG at quality 78 into memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 78, output)
        // The source is recycled only when a scaled copy exists. Otherwise both names point to one
        // bitmap, which is recycled once on the next line.
        if (bitmap !== source) source.recycle()
        bitmap.recycle()
        val bytes = output.toByteArray()
        // The size limit is checked after compression. An oversized result throws, and
        // handleFailure shows its message.
        if (bytes.size > 2_000_000) {
            throw IllegalArgumentException("Una foto sigue siendo demasiado grande después de reducirla")
        }
        // NO_WRAP keeps the Base64 text on a single line.
        return TechnicianPhoto(base64 = Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    private companion object {
        /**
         * Fixed 45-minute interval used by the refresh loop.
         */
        const val AUTOMATIC_REFRESH_MILLIS = 45L * 60L * 1000L
    }
}
