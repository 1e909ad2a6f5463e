/*
 * Wraps a technician contact together with a Long savedAt value.
 */
package com.example.jad_app.data

data class CachedTechnicianContact(
    val contact: TechnicianContact,
    val savedAt: Long
)
