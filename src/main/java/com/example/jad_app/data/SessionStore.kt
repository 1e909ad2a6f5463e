/*
 * Persists a single session token in its own private SharedPreferences file. token() returns null
 * until save is called and again after clear. apply() writes to disk in the background, but later
 * reads see the change at once.
 */
package com.example.jad_app.data

import android.content.Context

class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("jad_session", Context.MODE_PRIVATE)

    fun token(): String? = preferences.getString(KEY_TOKEN, null)

    fun save(token: String) {
        preferences.edit().putString(KEY_TOKEN, token).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY_TOKEN).apply()
    }

    private companion object {
        const val KEY_TOKEN = "session_token"
    }
}
