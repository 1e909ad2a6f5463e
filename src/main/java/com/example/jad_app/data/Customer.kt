/*
 * Customer record holding debt and overdue debt as Doubles, a list of phones, and latitude and
 * longitude as separate Doubles.
 */
package com.example.jad_app.data

data class Customer(
    val id: Long,
    val code: String,
    val name: String,
    val address: String,
    val city: String,
    val debt: Double,
    val overdueDebt: Double,
    val status: String,
    val phones: List<CustomerPhone>,
    val email: String,
    val plan: String,
    val latitude: Double,
    val longitude: Double
)
