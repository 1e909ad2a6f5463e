/*
 * Immutable bill record whose dates, status and url stay plain strings and whose total is a
 * Double.
 */
package com.example.jad_app.data

data class Bill(
    val id: Long,
    val number: String,
    val date: String,
    val dueDate: String,
    val total: Double,
    val status: String,
    val url: String,
    val description: String
)
