/*
 * Immutable snapshot of the technician screen, holding session and sign-in flags, the job list
 * with its status filter, offline sync counts, contact details, refresh quotas and user messages.
 */
package com.example.jad_app

import com.example.jad_app.data.Technician
import com.example.jad_app.data.TechnicianContact
import com.example.jad_app.data.TechnicianJob

/**
 * Defaults give the startup state: the session check pending, not authenticated, filter "open",
 * and manualRefreshRemaining starting equal to its limit of 4.
 */
data class TechnicianUiState(
    val checkingSession: Boolean = true,
    val authenticated: Boolean = false,
    val loading: Boolean = false,
    val updatingJobId: Long? = null,
    val selectedStatus: String = "open",
    val technician: Technician? = null,
    val jobs: List<TechnicianJob> = emptyList(),
    val isOfflineData: Boolean = false,
    val pendingSyncCount: Int = 0,
    val failedSyncCount: Int = 0,
    val contactJobId: Long? = null,
    val contact: TechnicianContact? = null,
    val openTicketCount: Int = 0,
    val manualRefreshLimit: Int = 4,
    val manualRefreshRemaining: Int = 4,
    val automaticRefreshMinutes: Int = 45,
    val error: String? = null,
    val message: String? = null
)
