/*
 * Exception carrying an integer status code, with its message also passed to Exception.
 */
package com.example.jad_app.data

class ApiException(
    val statusCode: Int,
    override val message: String
) : Exception(message)
