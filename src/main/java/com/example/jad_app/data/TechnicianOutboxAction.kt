/*
 * One stored outbox entry; a null failedMessage marks it as pending rather than failed.
 */
package com.example.jad_app.data

import org.json.JSONObject

data class TechnicianOutboxAction(
    val id: String,
    val technicianId: Long,
    val ticketId: Long,
    val type: String,
    val payload: JSONObject,
    val createdAt: Long,
    val failedMessage: String?
)
