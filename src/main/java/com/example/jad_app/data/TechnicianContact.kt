/*
 * Holds a technician's phone numbers and recent tickets together as one value.
 */
package com.example.jad_app.data

data class TechnicianContact(
    val phones: List<TechnicianPhone>,
    val recentTickets: List<TechnicianHistoryTicket>
)
