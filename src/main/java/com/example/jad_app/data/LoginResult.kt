/*
 * Holds the bearer token that JadApiClient's authenticated calls need, plus the customer name.
 */
package com.example.jad_app.data

data class LoginResult(val token: String, val customerName: String)
