/*
 * Holds one payment record: identifier, date text, total amount, comment and link.
 */
package com.example.jad_app.data

data class Payment(
    val id: Long,
    val date: String,
    val total: Double,
    val comment: String,
    val url: String
)
