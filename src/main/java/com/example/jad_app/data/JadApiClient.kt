/*
 * Wraps a JSON-over-HTTP backend for login, account loading, saving a phone or a location, and a
 * connection diagnostic. Each public method builds an optional JSON body and hands it, with an
 * optional bearer token, to request, which makes one blocking HttpURLConnection call. request
 * returns the parsed reply or throws ApiException on a non-2xx status. The token from login must
 * be passed to each later call, since the client keeps no state. The JSONArray extensions at the
 * end map reply arrays into lists and accept absent arrays.
 */
package com.example.jad_app.data

import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class JadApiClient {
    /**
     * Throws JSONException when the reply has no token, including a 2xx reply with a non-JSON body
     * that request turned into an empty object; a missing customer or name gives an empty
     * customerName.
     */
    fun login(identifier: String): LoginResult {
        val body = JSONObject().put("identifier", identifier.trim())
        val json = request("POST", "login.php", body = body)
        val customer = json.optJSONObject("customer")
        return LoginResult(
            token = json.getString("token"),
            customerName = customer?.optString("name").orEmpty()
        )
    }

    /**
     * A missing customer object throws, but fields inside it fall back to org.json defaults: 0 for
     * ids, empty text, and NaN for missing debt or coordinates, so coordinates need an isNaN check
     * before use.
     */
    fun account(token: String): Account {
        val json = request("GET", "account.php", token = token)
        val customer = json.getJSONObject("customer")
        return Account(
            customer = Customer(
                id = customer.optLong("id"),
                code = customer.optString("code"),
                name = customer.optString("name"),
                address = customer.optString("address"),
                city = customer.optString("city"),
                debt = customer.optDouble("debt"),
                overdueDebt = customer.optDouble("overdueDebt"),
                status = customer.optString("status"),
                phones = customer.optJSONArray("phones").toCustomerPhones(),
                email = customer.optString("email"),
                plan = customer.optString("plan"),
                latitude = customer.optDouble("latitude"),
                longitude = customer.optDouble("longitude")
            ),
            bills = json.optJSONArray("bills").toBills(),
            payments = json.optJSONArray("payments").toPayments(),
            notices = json.optJSONArray("notices").toNotices(),
            notificationTopics = json.optJSONArray("notificationTopics").toStrings(),
            updatedAt = json.optString("updatedAt")
        )
    }

    /**
     * A null phoneId is sent as 0, text fields are trimmed, and the reply body is ignored.
     */
    fun savePhone(token: String, phoneId: Long?, number: String, detail: String, document: String) {
        val body = JSONObject()
            .put("id", phoneId ?: 0L)
            .put("number", number.trim())
            .put("detail", detail.trim())
            .put("document", document.trim())
        request("POST", "phone.php", token = token, body = body)
    }

    fun saveCustomerLocation(
        token: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Float,
        document: String
    ) {
        val body = JSONObject()
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("accuracyMeters", accuracyMeters)
            .put("document", document.trim())
        request("POST", "customer-location.php", token = token, body = body)
    }

    /**
     * Missing flags read as false and missing packetLoss as 100.0, so an incomplete reply looks
     * unreachable rather than healthy.
     */
    fun diagnose(token: String): DiagnosticResult {
        val json = request("GET", "diagnostic.php", token = token)
        return DiagnosticResult(
            status = json.optString("status"),
            title = json.optString("title"),
            message = json.optString("message"),
            accountEnabled = json.optBoolean("accountEnabled"),
            reachable = json.optBoolean("reachable"),
            packetLoss = json.optDouble("packetLoss", 100.0)
        )
    }

    /**
     * path is appended directly to the base URL from the jad.apiBaseUrl system property or its
     * built-in default, so that base must end with a slash.
     */
    private fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null
    ): JSONObject {
        val connection = URI.create("${System.getProperty("jad.apiBaseUrl", "https://service.example/api/v1/")}$path").toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 25_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                // use closes the writer before responseCode is read, so the whole body is sent
                // before the call waits for the reply.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
            }
            val status = connection.responseCode
            // errorStream may be null; the null-safe chain then yields an empty string, which the
            // parse step below turns into an empty object.
            val text = (
                if (status in 200..299) connection.inputStream
                else connection.errorStream
                )?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A body that is not valid JSON is treated as an empty object
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (status !in 200..299) {
                // Example: a 401 with body {"message":"x"} throws ApiException(401, "x"); a 500
                // with an HTML body has no message, so the fixed fallback text is used.
                throw ApiException(status, json.optString("message", "No se pudo completar la solicitud"))
            }
            return json
        } finally {
            // Runs after success and after any exception, so the connection is released either
            // way.
            connection.disconnect()
        }
    }
}

/**
 * Every element must be a JSON object or getJSONObject throws; a null array gives an empty list,
 * as in the other mappers.
 */
private fun JSONArray?.toBills(): List<Bill> {
    val out = mutableListOf<Bill>()
    if (this == null) return out
    for (i in 0 until length()) {
        val item = getJSONObject(i)
        out += Bill(
            id = item.optLong("id"),
            number = item.optString("number"),
            date = item.optString("date"),
            dueDate = item.optString("dueDate"),
            total = item.optDouble("total"),
            status = item.optString("status"),
            url = item.optString("url"),
            description = item.optString("description")
        )
    }
    return out
}

private fun JSONArray?.toPayments(): List<Payment> {
    val out = mutableListOf<Payment>()
    if (this == null) return out
    for (i in 0 until length()) {
        val item = getJSONObject(i)
        out += Payment(
            id = item.optLong("id"),
            date = item.optString("date"),
            total = item.optDouble("total"),
            comment = item.optString("comment"),
            url = item.optString("url")
        )
    }
    return out
}

private fun JSONArray?.toNotices(): List<Notice> {
    val out = mutableListOf<Notice>()
    if (this == null) return out
    for (i in 0 until length()) {
        val item = getJSONObject(i)
        out += Notice(
            id = item.optString("id"),
            title = item.optString("title"),
            message = item.optString("message"),
            startsAt = item.optString("startsAt"),
            type = item.optString("type")
        )
    }
    return out
}

private fun JSONArray?.toCustomerPhones(): List<CustomerPhone> {
    val out = mutableListOf<CustomerPhone>()
    if (this == null) return out
    for (i in 0 until length()) {
        val obj = getJSONObject(i)
        out += CustomerPhone(
            id = obj.optLong("id"),
            number = obj.optString("number"),
            detail = obj.optString("detail")
        )
    }
    return out
}

/**
 * Non-string entries become their text form and blank entries are dropped, so ["a", "", "b"] gives
 * [a, b].
 */
private fun JSONArray?.toStrings(): List<String> = buildList {
    if (this@toStrings == null) return@buildList
    for (i in 0 until length()) optString(i).takeIf { it.isNotBlank() }?.let(::add)
}
