/*
 * One phone entry: an id, the number text and a detail string.
 */
package com.example.jad_app.data

data class CustomerPhone(
    val id: Long,
    val number: String,
    val detail: String
)
