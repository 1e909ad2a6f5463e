package com.example.jad_app.data

/**
 * A prepared JPEG, base64-encoded without line breaks, as sent and as queued in the outbox.
 */
data class TechnicianPhoto(val base64: String)
