package com.example.jad_app.data

/**
 * One of a ticket customer's phones; whatsapp is the link the server gives for it.
 */
data class TechnicianPhone(
    val id: Long,
    val number: String,
    val detail: String,
    val whatsapp: String
)
