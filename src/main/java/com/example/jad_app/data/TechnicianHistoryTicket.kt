/*
 * One past ticket in a technician's history, with its status, category and date.
 */
package com.example.jad_app.data

data class TechnicianHistoryTicket(
    val id: Long,
    val status: String,
    val category: String,
    val date: String,
    val detail: String
)
