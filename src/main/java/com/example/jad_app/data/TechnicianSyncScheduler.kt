/*
 * Sends the technician's queued offline actions to the server in the background. schedule enqueues
 * one network-constrained unique request, and WorkManager then runs TechnicianSyncWorker. The
 * worker reads the token and technician id from TechnicianSessionStore, walks that technician's
 * actions in TechnicianOutbox and replays each one through TechnicianApiClient according to its
 * type. The outbox is the state shared with the rest of the app: an action leaves it only after
 * its send returns, so a retried run resends whatever is still queued.
 */
package com.example.jad_app.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TechnicianSyncScheduler {
    const val WORK_NAME = "technician-outbox-sync"

    /**
     * One unique piece of work that runs once there is a network connection. While one is waiting,
     * scheduling again keeps it instead of adding another.
     */
    fun schedule(context: Context) {
        val request = OneTimeWorkRequestBuilder<TechnicianSyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }
}

/**
 * Sends the stored technician's pending outbox actions, oldest first, each with its own id as the
 * action id. A sent action is removed and one the server rejects is marked failed with its
 * message; a connection failure stops the run to be retried later.
 */
class TechnicianSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val session = TechnicianSessionStore(applicationContext)
        // Without a token there is nothing to authenticate with, so the work ends as a success
        // rather than retrying until someone signs in.
        val token = session.token() ?: return@withContext Result.success()
        val api = TechnicianApiClient()
        val outbox = TechnicianOutbox(applicationContext)
        // Actions already marked failed are filtered out, so each run resends only actions the
        // server has not yet rejected.
        for (action in outbox.actions(session.technicianId()).filter { it.failedMessage == null }) {
            try {
                send(api, token, action)
                // Removal happens only after send returns normally, so an IOException leaves this
                // action queued for the retried run.
                outbox.remove(action.id)
            } catch (error: ApiException) {
                outbox.markFailed(action, error.message)
            } catch (error: IOException) {
                // The first connection failure stops the loop and leaves this action and every
                // later one queued; WorkManager reruns the work after its backoff delay.
                return@withContext Result.retry()
            }
        }
        Result.success()
    }

    /**
     * Required payload keys are read with getString and getDouble, which throw JSONException when
     * missing; optional ones (note, photos, photosPublic) use opt methods and fall back to empty
     * or false.
     */
    private fun send(api: TechnicianApiClient, token: String, action: TechnicianOutboxAction) {
        val payload = action.payload
        // An action type that matches none of these branches sends nothing, and doWork then
        // removes it as if it had been sent.
        when (action.type) {
            TechnicianOutbox.TYPE_STATUS -> {
                val photos = payload.optJSONArray("photos")
                api.updateStatus(
                    token,
                    action.id,
                    action.ticketId,
                    payload.getString("status"),
                    payload.optString("note"),
                    (0 until (photos?.length() ?: 0)).map { TechnicianPhoto(photos!!.getJSONObject(it).getString("base64")) },
                    payload.optBoolean("photosPublic")
                )
            }
            TechnicianOutbox.TYPE_DETAIL -> api.addDetail(token, action.id, action.ticketId, payload.getString("detail"))
            TechnicianOutbox.TYPE_LOCATION -> api.saveLocation(
                token,
                action.id,
                action.ticketId,
                payload.getDouble("latitude"),
                payload.getDouble("longitude"),
                payload.getDouble("accuracyMeters").toFloat()
            )
        }
    }
}
