/*
 * Holds one immutable snapshot of the screen state: the session check, sign-in, loading and saving
 * flags, the loaded account, the diagnostic result and the error message.
 */
package com.example.jad_app

import com.example.jad_app.data.Account
import com.example.jad_app.data.DiagnosticResult

data class AppUiState(
  val checkingSession: Boolean = true,
  val signedIn: Boolean = false,
  val loading: Boolean = false,
  val account: Account? = null,
  val error: String? = null,
  val diagnosing: Boolean = false,
  val diagnostic: DiagnosticResult? = null,
  val saving: Boolean = false
)
