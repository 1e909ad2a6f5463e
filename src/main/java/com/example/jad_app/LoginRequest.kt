/*
 * Exchanges the username and password for the API login result.
 */
package com.example.jad_app

internal suspend fun TechnicianViewModel.loginRequest(username: String, password: String) =
    api.login(username, password)
