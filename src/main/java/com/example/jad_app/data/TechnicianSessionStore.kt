/*
 * Keeps the technician's session token and id in a private SharedPreferences file. The sign-in
 * survives app restarts, and the background sync worker can read it without going through the UI.
 */
package com.example.jad_app.data

import android.content.Context

class TechnicianSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("jad_technician_session", Context.MODE_PRIVATE)

    /**
     * Null means no session. clear() removes the keys rather than storing empty values.
     */
    fun token(): String? = preferences.getString(KEY_TOKEN, null)

    /**
     * 0 when no technician has been stored.
     */
    fun technicianId(): Long = preferences.getLong(KEY_TECHNICIAN_ID, 0L)

    /**
     * apply() writes to disk in the background, but a token() or technicianId() call made right
     * after already sees the new values.
     */
    fun save(token: String, technicianId: Long) {
        preferences.edit().putString(KEY_TOKEN, token).putLong(KEY_TECHNICIAN_ID, technicianId).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY_TOKEN).remove(KEY_TECHNICIAN_ID).apply()
    }

    private companion object {
        const val KEY_TOKEN = "session_token"
        const val KEY_TECHNICIAN_ID = "technician_id"
    }
}
