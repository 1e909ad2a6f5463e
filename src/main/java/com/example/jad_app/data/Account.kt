/*
 * Bundles one customer with bills, payments, notices, topic strings and an updatedAt string.
 */
package com.example.jad_app.data

data class Account(
    val customer: Customer,
    val bills: List<Bill>,
    val payments: List<Payment>,
    val notices: List<Notice>,
    val notificationTopics: List<String>,
    val updatedAt: String
)
