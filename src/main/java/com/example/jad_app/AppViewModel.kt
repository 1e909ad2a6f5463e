package com.example.jad_app

import com.example.jad_app.data.ApiException

/**
 * ApiException messages are shown as they are; any other failure gets a generic connection
 * message.
 */
private fun Throwable.userMessage(): String = when (this) {
  is ApiException -> message
  else -> "No pudimos conectar con Nexo. Revisá tu conexión e intentá nuevamente."
}
