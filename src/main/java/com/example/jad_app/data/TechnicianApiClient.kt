/*
 * Wraps the technician HTTP API. Each public method builds a JSON body or query string, sends it
 * through request with the bearer token, and maps the JSON reply into result objects. request
 * blocks the calling thread and opens a new HttpURLConnection per call. It turns any non-2xx
 * status into an ApiException that carries the server's message. Most reply fields fall back to
 * zero, empty strings or fixed defaults. The token and technician objects are required and throw
 * JSONException when absent. The top-level converters are internal, so the whole module can reuse
 * them.
 */
package com.example.jad_app.data

import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class TechnicianApiClient {
    /**
     * Only the username is trimmed; the password is sent exactly as typed. login itself sends no
     * token, because request's token defaults to null.
     */
    fun login(username: String, password: String): TechnicianLoginResult {
        val response = request(
            path = "tech-login.php",
            method = "POST",
            body = JSONObject()
                .put("username", username.trim())
                .put("password", password)
        )
        return TechnicianLoginResult(
            token = response.getString("token"),
            technician = response.getJSONObject("technician").toTechnician()
        )
    }

    fun jobs(
        token: String,
        status: String,
        forceRefresh: Boolean = false
    ): TechnicianJobsResult {
        // When forceRefresh is true, &force=1 is appended after the status parameter.
        val response = request(
            path = "tech-jobs.php?status=$status${if (forceRefresh) "&force=1" else ""}",
            method = "GET",
            token = token
        )
        // If refreshPolicy or any of its fields is missing, the defaults are a limit of 4 manual
        // refreshes, 4 remaining and automatic refresh every 45 minutes.
        val refreshPolicy = response.optJSONObject("refreshPolicy")
        return TechnicianJobsResult(
            technician = response.getJSONObject("technician").toTechnician(),
            jobs = response.optJSONArray("jobs").toTechnicianJobs(),
            updatedAt = response.optString("updatedAt"),
            manualRefreshLimit = refreshPolicy?.optInt("manualLimit", 4) ?: 4,
            manualRefreshRemaining = refreshPolicy?.optInt("manualRemaining", 4) ?: 4,
            automaticRefreshMinutes = refreshPolicy?.optInt("automaticMinutes", 45) ?: 45
        )
    }

    fun updateStatus(
        token: String,
        actionId: String,
        ticketId: Long,
        status: String,
        note: String,
        photos: List<TechnicianPhoto>,
        photosPublic: Boolean
    ) {
        // Each photo goes out as an object holding only its base64 text, in the order given; an
        // empty list sends an empty array.
        val photosJson = JSONArray()
        photos.forEach { photo ->
            photosJson.put(JSONObject().put("base64", photo.base64))
        }
        // The reply body is discarded, so success means only that no exception was thrown.
        request(
            path = "tech-job-status.php",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("actionId", actionId)
                .put("ticketId", ticketId)
                .put("status", status)
                .put("note", note.trim())
                .put("photos", photosJson)
                .put("photosPublic", photosPublic)
        )
    }

    fun addDetail(
        token: String,
        actionId: String,
        ticketId: Long,
        detail: String
    ) {
        request(
            path = "tech-job-detail.php",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("actionId", actionId)
                .put("ticketId", ticketId)
                .put("detail", detail.trim())
        )
    }


    fun saveLocation(
        token: String,
        actionId: String,
        ticketId: Long,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float
    ) {
        // The coordinates and accuracy are sent as JSON numbers under the given action and ticket
        // ids. As with the other updates, the reply is ignored.
        request(
            path = "tech-job-location.php",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("actionId", actionId)
                .put("ticketId", ticketId)
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("accuracyMeters", accuracyMeters)
        )
    }

    fun contact(token: String, ticketId: Long): TechnicianContact {
        val response = request(
            path = "tech-job-contact.php?ticketId=$ticketId",
            method = "GET",
            token = token
        )
        // A missing "phones" array gives an empty list. An element that is not an object makes
        // getJSONObject throw, so the whole call fails.
        val phones = buildList {
            val array = response.optJSONArray("phones") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    TechnicianPhone(
                        id = item.optLong("id"),
                        number = item.optString("number"),
                        detail = item.optString("detail"),
                        whatsapp = item.optString("whatsapp")
                    )
                )
            }
        }
        // Recent tickets are parsed the same way as phones, with absent fields becoming 0 or empty
        // strings.
        val recent = buildList {
            val array = response.optJSONArray("recentTickets") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    TechnicianHistoryTicket(
                        id = item.optLong("id"),
                        status = item.optString("status"),
                        category = item.optString("category"),
                        date = item.optString("date"),
                        detail = item.optString("detail")
                    )
                )
            }
        }
        return TechnicianContact(phones, recent)
    }

    private fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null
    ): JSONObject {
        // Callers pass the path with any query string already built, and it is appended to the
        // base URL: the jad.technicianApiBaseUrl system property, or the provider's by default.
        val url = URI.create("${System.getProperty("jad.technicianApiBaseUrl", "https://portal.service.example/api/v1/")}$path").toURL()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Connecting may take up to 15 s, and each read may wait up to 60 s before a
            // SocketTimeoutException.
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            // Only calls that pass a body switch to output mode. GET calls send none, though the
            // JSON Content-Type header is still set.
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            }

            // Reading responseCode sends the request. Network failures surface here as IOException
            // and reach the caller unchanged.
            val status = connection.responseCode
            // errorStream can be null on failure; the payload then becomes an empty string, which
            // parses to an empty object below.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val payload = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An unparseable body is treated as an empty object
            val json = runCatching { JSONObject(payload) }.getOrDefault(JSONObject())
            if (status !in 200..299) {
                // A reply without a "message" field, such as a 500 with an HTML body, yields
                // ApiException(500, default Spanish message).
                throw ApiException(status, json.optString("message", "No se pudo completar la solicitud"))
            }
            return json
        } finally {
            // Runs after both the return and a thrown exception, so every connection is released.
            connection.disconnect()
        }
    }

}

/**
 * Missing fields become 0 for the id and empty strings for the text fields.
 */
internal fun JSONObject.toTechnician(): Technician {
    return Technician(
        id = optLong("id"),
        name = optString("name"),
        username = optString("username"),
        role = optString("role")
    )
}

/**
 * A null array gives an empty list. Missing coordinates come back from optDouble as NaN, not 0.
 */
internal fun JSONArray?.toTechnicianJobs(): List<TechnicianJob> {
    return this?.let { array ->
        buildList {
            for (index in 0 until array.length()) {
                // Any element that is not a JSON object throws JSONException and aborts the whole
                // conversion.
                val item = array.getJSONObject(index)
                add(
                    TechnicianJob(
                        id = item.optLong("id"),
                        status = item.optString("status"),
                        statusId = item.optLong("statusId"),
                        area = item.optString("area"),
                        category = item.optString("category"),
                        priority = item.optString("priority"),
                        customerCode = item.optString("customerCode"),
                        customerName = item.optString("customerName"),
                        customerStatus = item.optString("customerStatus"),
                        plan = item.optString("plan"),
                        city = item.optString("city"),
                        address = item.optString("address"),
                        latitude = item.optDouble("latitude"),
                        longitude = item.optDouble("longitude"),
                        visitDate = item.optString("visitDate"),
                        visitTimeStart = item.optString("visitTimeStart"),
                        visitTimeEnd = item.optString("visitTimeEnd"),
                        detail = item.optString("detail"),
                        createdAt = item.optString("createdAt"),
                        updatedAt = item.optString("updatedAt")
                    )
                )
            }
        }
    } ?: emptyList()
}
