/*
 * Sends a job detail note to the API when a network is available, or stores it in the outbox
 * otherwise. Returns true only when the API call completed.
 */
package com.example.jad_app

import com.example.jad_app.data.ApiException
import com.example.jad_app.data.TechnicianJob

import java.util.UUID

internal suspend fun TechnicianViewModel.addDetailAction(
    token: String,
    job: TechnicianJob,
    detail: String,
): Boolean {
    // The same id goes to the direct call or to the queued entry that a later retry sends.
    val actionId = UUID.randomUUID().toString()
    return if (isOnline()) {
        try {
            api.addDetail(token, actionId, job.id, detail)
            true
        } catch (exception: Throwable) {
            // API errors are reported; any other failure is queued for a later retry.
            if (exception is ApiException) throw exception
            outbox.enqueueDetail(actionId, technicianId(), job.id, detail.trim())
            false
        }
    } else {
        outbox.enqueueDetail(actionId, technicianId(), job.id, detail.trim())
        false
    }
}
