/*
 * Fetches the contact for a job from the API using the token.
 */
package com.example.jad_app

import com.example.jad_app.data.TechnicianJob

internal suspend fun TechnicianViewModel.loadContactRequest(token: String, job: TechnicianJob) =
    api.contact(token, job.id)
