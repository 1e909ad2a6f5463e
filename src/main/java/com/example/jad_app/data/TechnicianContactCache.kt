/*
 * Keeps a technician's contact details in app-private shared preferences, one JSON string per
 * technician-and-ticket pair. save turns phones and recent tickets into JSON with a save time.
 * load parses that JSON back. isFresh checks the save time against an age limit. remove deletes
 * the entry. Each method finds the entry through the same key builder.
 */
package com.example.jad_app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class TechnicianContactCache(context: Context) {
    private val prefs = context.getSharedPreferences("jad_technician_contacts", Context.MODE_PRIVATE)

    /**
     * Saving again for the same technician and ticket replaces the earlier entry in full,
     * including its save time.
     */
    fun save(technicianId: Long, ticketId: Long, contact: TechnicianContact) {
        val phonesJson = JSONArray()
        contact.phones.forEach { phone ->
            phonesJson.put(
                JSONObject()
                    .put("id", phone.id)
                    .put("number", phone.number)
                    .put("detail", phone.detail)
                    .put("whatsapp", phone.whatsapp)
            )
        }
        val recentTicketsJson = JSONArray()
        contact.recentTickets.forEach { ticket ->
            recentTicketsJson.put(
                JSONObject()
                    .put("id", ticket.id)
                    .put("status", ticket.status)
                    .put("category", ticket.category)
                    .put("date", ticket.date)
                    .put("detail", ticket.detail)
            )
        }
        val value = JSONObject()
            .put("phones", phonesJson)
            .put("recentTickets", recentTicketsJson)
            .put("savedAt", System.currentTimeMillis())
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // a load right after sees the new value.
        prefs.edit().putString(key(technicianId, ticketId), value.toString()).apply()
    }

    fun load(technicianId: Long, ticketId: Long): CachedTechnicianContact? {
        return runCatching {
            // This return leaves load itself with null when nothing is stored; it does not just
            // end the runCatching block.
            val raw = prefs.getString(key(technicianId, ticketId), null) ?: return null
            val json = JSONObject(raw)
            // A missing array gives an empty list instead of failing the whole load.
            val phonesJson = json.optJSONArray("phones") ?: JSONArray()
            val phones = buildList {
                for (index in 0 until phonesJson.length()) {
                    val item = phonesJson.getJSONObject(index)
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
            val recentTicketsJson = json.optJSONArray("recentTickets") ?: JSONArray()
            val recentTickets = buildList {
                for (index in 0 until recentTicketsJson.length()) {
                    val item = recentTicketsJson.getJSONObject(index)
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
            // A missing savedAt reads as 0, so isFresh treats such an entry as stale.
            CachedTechnicianContact(
                contact = TechnicianContact(phones = phones, recentTickets = recentTickets),
                savedAt = json.optLong("savedAt")
            )
        }.getOrNull()
    }

    /**
     * Runs a full load on each call; the default limit is 3,600,000 ms, which is one hour.
     */
    fun isFresh(technicianId: Long, ticketId: Long, maxAgeMillis: Long = 60 * 60 * 1000L): Boolean {
        val cached = load(technicianId, ticketId) ?: return false
        // Strict comparison: with the default limit, an entry saved 30 minutes ago is fresh, but
        // one saved exactly an hour ago is not.
        return cached.savedAt > System.currentTimeMillis() - maxAgeMillis
    }

    fun remove(technicianId: Long, ticketId: Long) {
        prefs.edit().remove(key(technicianId, ticketId)).apply()
    }

    /**
     * For example, technician 7 and ticket 12 give the key "contact_7_12".
     */
    private fun key(technicianId: Long, ticketId: Long): String = "contact_${technicianId}_$ticketId"
}
