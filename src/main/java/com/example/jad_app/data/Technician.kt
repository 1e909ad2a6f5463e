/*
 * Holds a technician's identifier, display name, login username and role as parsed from API
 * replies.
 */
package com.example.jad_app.data

data class Technician(
    val id: Long,
    val name: String,
    val username: String,
    val role: String
)
