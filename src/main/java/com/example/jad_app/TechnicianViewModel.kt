package com.example.jad_app

import com.example.jad_app.data.TechnicianJob

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Closed jobs are kept only if updated today, and other statuses pass through. The default today
 * uses the device's time zone.
 */
fun technicianJobsForStatus(
    status: String,
    jobs: List<TechnicianJob>,
    today: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
): List<TechnicianJob> {
    // A job whose updatedAt cannot be parsed never matches the default today, so it drops out.
    return if (status == "closed") jobs.filter { technicianDateKey(it.updatedAt) == today } else jobs
}

// Normalizes "yyyy-M-d" or "d/M/yyyy" prefixes to "yyyy-MM-dd"; anything else gives "".
fun technicianDateKey(value: String): String {
    // Only the prefix must match, so trailing time text is ignored. Month and day are not
    // range-checked.
    Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})").find(value.trim())?.destructured?.let { (year, month, day) ->
        return "%04d-%02d-%02d".format(Locale.US, year.toInt(), month.toInt(), day.toInt())
    }
    // Day comes before month in this form.
    Regex("^(\\d{1,2})/(\\d{1,2})/(\\d{4})").find(value.trim())?.destructured?.let { (day, month, year) ->
        return "%04d-%02d-%02d".format(Locale.US, year.toInt(), month.toInt(), day.toInt())
    }
    return ""
}
