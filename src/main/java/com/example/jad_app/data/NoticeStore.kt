/*
 * Keeps a newest-first list of notices as one JSON array string in a private SharedPreferences
 * file, capped at 20 entries. saveNotice reads the whole array, puts the new notice first, drops
 * any older entry with the same id and writes the result back. notices() parses the same string
 * back into Notice objects. Stored text that cannot be parsed reads as an empty list, so the next
 * save overwrites it.
 */
package com.example.jad_app.data

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class NoticeStore(context: Context) {
    private val preferences = context.getSharedPreferences("jad_notices", Context.MODE_PRIVATE)

    fun saveMaintenanceNotice(title: String, message: String) {
        saveNotice(id = null, title = title, message = message, startsAt = null, type = "maintenance")
    }

    fun saveNotice(id: String?, title: String, message: String, startsAt: String?, type: String?) {
        val current = readArray()
        // A null or blank id becomes a time-based id such as local_1700000000000, so each such
        // save adds a new entry instead of replacing one.
        val noticeId = id?.takeIf { it.isNotBlank() } ?: "local_${System.currentTimeMillis()}"
        val next = JSONArray().put(
            JSONObject()
                .put("id", noticeId)
                .put("title", title)
                .put("message", message)
                .put("startsAt", startsAt?.takeIf { it.isNotBlank() } ?: nowIso())
                .put("type", type?.takeIf { it.isNotBlank() } ?: "general")
        )
        for (index in 0 until current.length()) {
            val item = current.optJSONObject(index) ?: continue
            if (item.optString("id") == noticeId) continue
            // The new notice already counts toward the cap, so at most 19 older entries are kept
            // and the oldest ones are dropped.
            if (next.length() >= MAX_NOTICES) break
            next.put(item)
        }
        preferences.edit().putString(KEY_NOTICES, next.toString()).apply()
    }

    fun notices(): List<Notice> {
        val array = readArray()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            Notice(
                id = item.optString("id"),
                title = item.optString("title"),
                message = item.optString("message"),
                startsAt = item.optString("startsAt"),
                type = item.optString("type", "maintenance")
            )
        }
    }

    private fun readArray(): JSONArray = runCatching {
        JSONArray(preferences.getString(KEY_NOTICES, "[]"))
    }.getOrDefault(JSONArray())

    /**
     * Produces local time with its UTC offset, for example a suffix of +02:00. Locale.US keeps the
     * digits ASCII on every device.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
        timeZone = TimeZone.getDefault()
    }.format(Date())

    private companion object {
        const val KEY_NOTICES = "notices"
        const val MAX_NOTICES = 20
    }
}
