/*
 * Persists the technician's job lists in private shared preferences as JSON snapshots, one for
 * closed jobs and one for every other status. save serializes a whole TechnicianJobsResult under
 * the key chosen by key, and load parses it back, rejecting a snapshot that belongs to another
 * technician. move combines the two to shift a single job between lists without a network round
 * trip. Both lists live in one preferences file, so clear drops them together.
 */
package com.example.jad_app.data

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class TechnicianJobsCache(context: Context) {
    private val preferences =
        context.getSharedPreferences("jad_technician_jobs", Context.MODE_PRIVATE)

    fun save(status: String, result: TechnicianJobsResult) {
        val jobs = JSONArray().apply {
            result.jobs.forEach { put(it.toJson()) }
        }
        val snapshot = JSONObject()
            .put("technician", result.technician.toJson())
            .put("jobs", jobs)
            .put("updatedAt", result.updatedAt)
            .put("manualRefreshLimit", result.manualRefreshLimit)
            .put("manualRefreshRemaining", result.manualRefreshRemaining)
            .put("automaticRefreshMinutes", result.automaticRefreshMinutes)

        preferences.edit()
            .putString(key(status), snapshot.toString())
            .apply()
    }

    /**
     * Returns null when nothing is stored, when technicianId is given and differs from the cached
     * technician, or when any parse step throws, since runCatching turns the exception into null.
     * The return null lines exit load directly because runCatching is inline.
     */
    fun load(status: String, technicianId: Long? = null): TechnicianJobsResult? = runCatching {
        val raw = preferences.getString(key(status), null) ?: return null
        val data = JSONObject(raw)
        val technician = data.getJSONObject("technician").toTechnician()
        if (technicianId != null && technician.id != technicianId) return null
        val jobsData = data.getJSONArray("jobs")
        val jobs = buildList {
            for (index in 0 until jobsData.length()) {
                add(jobsData.getJSONObject(index).toJob())
            }
        }
        // Refresh settings missing from a snapshot fall back to 4 manual refreshes and 45 minutes.
        TechnicianJobsResult(
            technician = technician,
            jobs = jobs,
            updatedAt = data.optString("updatedAt"),
            manualRefreshLimit = data.optInt("manualRefreshLimit", 4),
            manualRefreshRemaining = data.optInt("manualRefreshRemaining", 4),
            automaticRefreshMinutes = data.optInt("automaticRefreshMinutes", 45)
        )
    }.getOrNull()

    fun clear() {
        preferences.edit().clear().apply()
    }

    fun move(
        job: TechnicianJob,
        fromStatus: String,
        toStatus: String,
        technician: Technician
    ) {
        // The source snapshot is rewritten without the job only if it exists and belongs to this
        // technician.
        load(fromStatus, technician.id)?.let { source ->
            save(
                fromStatus,
                source.copy(jobs = source.jobs.filterNot { it.id == job.id })
            )
        }
        // A target cached for another technician loads as null, so its jobs are discarded and the
        // defaults 4, 4 and 45 are used.
        val target = load(toStatus, technician.id)
        // The status label follows the destination. Closing also stamps a local time in
        // day/month/year form, while reopening keeps the old updatedAt.
        val movedJob = job.copy(
            status = if (toStatus == "closed") "Cerrado" else "Abierto",
            updatedAt = if (toStatus == "closed") {
                SimpleDateFormat("d/M/yyyy HH:mm:ss", Locale.US)
                    .format(Date())
            } else {
                job.updatedAt
            }
        )
        // The moved job goes first and any older copy with the same id is filtered out, so it
        // appears once. Because apply updates the in-memory preferences at once, a later load sees
        // the change.
        save(
            toStatus,
            TechnicianJobsResult(
                technician = technician,
                jobs = listOf(movedJob) + (target?.jobs.orEmpty())
                    .filterNot { it.id == job.id },
                updatedAt = System.currentTimeMillis().toString(),
                manualRefreshLimit = target?.manualRefreshLimit ?: 4,
                manualRefreshRemaining = target?.manualRefreshRemaining ?: 4,
                automaticRefreshMinutes = target?.automaticRefreshMinutes ?: 45
            )
        )
    }

    /**
     * Any status other than "closed" maps to the open key, so "open" and "pending" read and write
     * the same snapshot.
     */
    private fun key(status: String): String =
        "jobs_${if (status == "closed") "closed" else "open"}"
}

private fun Technician.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .put("username", username)
    .put("role", role)

private fun TechnicianJob.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("status", status)
    .put("statusId", statusId)
    .put("area", area)
    .put("category", category)
    .put("priority", priority)
    .put("customerCode", customerCode)
    .put("customerName", customerName)
    .put("customerStatus", customerStatus)
    .put("plan", plan)
    .put("city", city)
    .put("address", address)
    .put("latitude", latitude)
    .put("longitude", longitude)
    .put("visitDate", visitDate)
    .put("visitTimeStart", visitTimeStart)
    .put("visitTimeEnd", visitTimeEnd)
    .put("detail", detail)
    .put("createdAt", createdAt)
    .put("updatedAt", updatedAt)

/**
 * Missing fields become 0 for ids, NaN for coordinates and empty strings otherwise, so a partial
 * entry still loads.
 */
private fun JSONObject.toJob(): TechnicianJob = TechnicianJob(
    id = optLong("id"),
    status = optString("status"),
    statusId = optLong("statusId"),
    area = optString("area"),
    category = optString("category"),
    priority = optString("priority"),
    customerCode = optString("customerCode"),
    customerName = optString("customerName"),
    customerStatus = optString("customerStatus"),
    plan = optString("plan"),
    city = optString("city"),
    address = optString("address"),
    latitude = optDouble("latitude"),
    longitude = optDouble("longitude"),
    visitDate = optString("visitDate"),
    visitTimeStart = optString("visitTimeStart"),
    visitTimeEnd = optString("visitTimeEnd"),
    detail = optString("detail"),
    createdAt = optString("createdAt"),
    updatedAt = optString("updatedAt")
)
