/*
 * Fetches jobs for a status and passes forceRefresh through to the API.
 */
package com.example.jad_app

internal suspend fun TechnicianViewModel.loadJobsRequest(
    token: String,
    status: String,
    forceRefresh: Boolean,
) = api.jobs(token, status, forceRefresh)
