/*
 * Changes a job's status with a note and photos. It sends the change directly when online and
 * queues it in the outbox otherwise, and returns true only when the server accepted it.
 */
package com.example.jad_app

import android.net.Uri

import com.example.jad_app.data.ApiException
import com.example.jad_app.data.TechnicianJob

import java.util.UUID

internal suspend fun TechnicianViewModel.updateStatusAction(
    photoUris: List<Uri>,
    token: String,
    job: TechnicianJob,
    status: String,
    note: String,
    photosPublic: Boolean,
): Boolean {
    // Drops duplicate URIs, keeps at most five, and encodes them first, so an unreadable or
    // oversized photo throws before anything is sent or queued.
    val photos = photoUris.distinct().take(5).map { preparePhoto(it) }
    // One id per action, shared by the direct call and any queued retry.
    val actionId = UUID.randomUUID().toString()
    return if (isOnline()) {
        try {
            api.updateStatus(token, actionId, job.id, status, note, photos, photosPublic)
            true
        } catch (exception: Throwable) {
            // API errors are reported; any other failure is queued for a later retry.
            if (exception is ApiException) throw exception
            outbox.enqueueStatus(actionId, technicianId(), job.id, status, note, photos, photosPublic)
            false
        }
    } else {
        outbox.enqueueStatus(actionId, technicianId(), job.id, status, note, photos, photosPublic)
        false
    }
}
