/*
 * Persists technician actions (status changes, details, locations) as one JSON file per action id,
 * so they survive restarts until removed. The enqueue methods build a payload for each type, stamp
 * it with a strictly increasing creation time and write it once. actions() rereads every file for
 * one technician in creation order. Callers then either remove an action by id or mark it failed,
 * which rewrites the same file with a message. Every public method synchronizes on the instance,
 * guarding the timestamp counter and the file writes.
 */
package com.example.jad_app.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class TechnicianOutbox(context: Context) {
    /**
     * noBackupFilesDir keeps queued files out of Android auto backup; the folder is created up
     * front so later writes find it.
     */
    private val directory: File = File(context.noBackupFilesDir, "technician-outbox").apply {
        mkdirs()
    }
    /**
     * Kept only in memory, so a new instance starts again from the clock.
     */
    private var lastCreatedAt = 0L

    @Synchronized
    fun enqueueStatus(
        id: String,
        technicianId: Long,
        ticketId: Long,
        status: String,
        note: String,
        photos: List<TechnicianPhoto>,
        photosPublic: Boolean
    ) {
        val photosArray = JSONArray()
        // Photos are stored inline as base64 text, so file size grows with each photo.
        photos.forEach { photo -> photosArray.put(JSONObject().put("base64", photo.base64)) }
        val payload = JSONObject()
            .put("status", status)
            .put("note", note)
            .put("photos", photosArray)
            .put("photosPublic", photosPublic)
        enqueue(TechnicianOutboxAction(id, technicianId, ticketId, TYPE_STATUS, payload, nextCreatedAt(), null))
    }

    @Synchronized
    fun enqueueDetail(id: String, technicianId: Long, ticketId: Long, detail: String) {
        val payload = JSONObject().put("detail", detail)
        enqueue(TechnicianOutboxAction(id, technicianId, ticketId, TYPE_DETAIL, payload, nextCreatedAt(), null))
    }

    @Synchronized
    fun enqueueLocation(
        id: String,
        technicianId: Long,
        ticketId: Long,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float
    ) {
        val payload = JSONObject()
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("accuracyMeters", accuracyMeters)
        enqueue(TechnicianOutboxAction(id, technicianId, ticketId, TYPE_LOCATION, payload, nextCreatedAt(), null))
    }

    @Synchronized
    fun actions(technicianId: Long): List<TechnicianOutboxAction> = directory.listFiles { file ->
        file.extension == "json"
    }.orEmpty().mapNotNull { file ->
        runCatching { parse(JSONObject(file.readText())) }.getOrNull()
    }.filter { it.technicianId == technicianId }.sortedBy { it.createdAt }

    @Synchronized
    fun pendingCount(technicianId: Long) = actions(technicianId).count { it.failedMessage == null }

    @Synchronized
    fun failedCount(technicianId: Long) = actions(technicianId).count { it.failedMessage != null }

    @Synchronized
    fun remove(id: String) {
        file(id).delete()
    }

    @Synchronized
    fun markFailed(action: TechnicianOutboxAction, message: String) {
        // The copy keeps the id and createdAt, so the same file is overwritten and the action
        // keeps its queue position.
        write(action.copy(failedMessage = message))
    }

    private fun enqueue(action: TechnicianOutboxAction) {
        // A repeated id is ignored, so re-enqueueing never resets a failed action or replaces its
        // payload.
        if (file(action.id).exists()) return
        write(action)
    }

    // Writes to a temporary file first; falls back to copying when the rename fails.
    private fun write(action: TechnicianOutboxAction) {
        val target = file(action.id)
        val temp = File(directory, ".${action.id}.tmp")
        temp.writeText(toJson(action).toString())
        if (!temp.renameTo(target)) {
            target.writeText(temp.readText())
            temp.delete()
        }
    }

    private fun file(id: String) = File(directory, "$id.json")

    // Strictly increasing timestamps keep the queue order stable.
    private fun nextCreatedAt(): Long {
        // Example: two calls in millisecond 1000 return 1000 then 1001; if the clock moves
        // backwards, the result is still the previous value plus one.
        lastCreatedAt = maxOf(System.currentTimeMillis(), lastCreatedAt + 1)
        return lastCreatedAt
    }

    private fun toJson(action: TechnicianOutboxAction) = JSONObject()
        .put("id", action.id)
        .put("technicianId", action.technicianId)
        .put("ticketId", action.ticketId)
        .put("type", action.type)
        .put("payload", action.payload)
        .put("createdAt", action.createdAt)
        .put("failedMessage", action.failedMessage)

    private fun parse(json: JSONObject) = TechnicianOutboxAction(
        id = json.getString("id"),
        technicianId = json.getLong("technicianId"),
        ticketId = json.getLong("ticketId"),
        type = json.getString("type"),
        payload = json.getJSONObject("payload"),
        createdAt = json.getLong("createdAt"),
        failedMessage = json.optString("failedMessage").ifBlank { null }
    )

    companion object {
        const val TYPE_STATUS = "status"
        const val TYPE_DETAIL = "detail"
        const val TYPE_LOCATION = "location"
    }
}
