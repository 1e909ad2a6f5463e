/*
 * Bundles a technician with their jobs, an update timestamp and refresh settings with default
 * values.
 */
package com.example.jad_app.data

data class TechnicianJobsResult(
    val technician: Technician,
    val jobs: List<TechnicianJob>,
    val updatedAt: String,
    val manualRefreshLimit: Int = 4,
    val manualRefreshRemaining: Int = 4,
    val automaticRefreshMinutes: Int = 45
)
