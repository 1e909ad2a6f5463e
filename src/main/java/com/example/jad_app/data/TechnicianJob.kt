/*
 * Holds one job assigned to a technician as plain values: customer, coordinates, visit window and
 * timestamps kept as strings. TechnicianJobsCache writes every field to JSON and reads it back.
 */
package com.example.jad_app.data

data class TechnicianJob(
    val id: Long,
    val status: String,
    val statusId: Long,
    val area: String,
    val category: String,
    val priority: String,
    val customerCode: String,
    val customerName: String,
    val customerStatus: String,
    val plan: String,
    val city: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val visitDate: String,
    val visitTimeStart: String,
    val visitTimeEnd: String,
    val detail: String,
    val createdAt: String,
    val updatedAt: String
)
