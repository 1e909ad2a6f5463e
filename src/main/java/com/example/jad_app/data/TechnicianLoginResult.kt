/*
 * Pairs a token string with the technician it was issued for.
 */
package com.example.jad_app.data

data class TechnicianLoginResult(
    val token: String,
    val technician: Technician
)
