/*
 * Saves a job's coordinates and accuracy through the API when online, or queues them in the
 * outbox. The Boolean tells the caller whether the server has already received them.
 */
package com.example.jad_app

import com.example.jad_app.data.ApiException
import com.example.jad_app.data.TechnicianJob

import java.util.UUID

internal suspend fun TechnicianViewModel.saveLocationAction(
    token: String,
    job: TechnicianJob,
    latitude: Double,
    longitude: Double,
    accuracyMeters: Float,
): Boolean {
    // One id per action, used by the direct call or by the queued entry.
    val actionId = UUID.randomUUID().toString()
    return if (isOnline()) {
        try {
            api.saveLocation(token, actionId, job.id, latitude, longitude, accuracyMeters)
            true
        } catch (exception: Throwable) {
            // API errors are reported; any other failure is queued for a later retry.
            if (exception is ApiException) throw exception
            outbox.enqueueLocation(actionId, technicianId(), job.id, latitude, longitude, accuracyMeters)
            false
        }
    } else {
        outbox.enqueueLocation(actionId, technicianId(), job.id, latitude, longitude, accuracyMeters)
        false
    }
}
