/*
 * Diagnostic outcome with text status, title and message, two Boolean flags and a packet-loss
 * Double.
 */
package com.example.jad_app.data

data class DiagnosticResult(
    val status: String,
    val title: String,
    val message: String,
    val accountEnabled: Boolean,
    val reachable: Boolean,
    val packetLoss: Double
)
