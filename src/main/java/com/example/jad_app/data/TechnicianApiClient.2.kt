package com.example.jad_app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Missing fields become 0 for id and empty strings for the text fields, so a partial object still
 * yields a Technician.
 */
internal fun JSONObject.toTechnician(): Technician {
    return Technician(
        id = optLong("id"),
        name = optString("name"),
        username = optString("username"),
        role = optString("role")
    )
}

/**
 * A null array gives an empty list. An element that is not a JSON object makes getJSONObject
 * throw, which fails the whole call rather than skipping that element.
 */
internal fun JSONArray?.toTechnicianJobs(): List<TechnicianJob> {
    return this?.let { array ->
        buildList {
            for (index in 0 until array.length()) {
                // A missing latitude or longitude comes out as NaN, not 0.
                val item = array.getJSONObject(index)
                add(
                    TechnicianJob(
                        id = item.optLong("id"),
                        status = item.optString("status"),
                        statusId = item.optLong("statusId"),
                        area = item.optString("area"),
                        category = item.optString("category"),
                        priority = item.optString("priority"),
                        customerCode = item.optString("customerCode"),
                        customerName = item.optString("customerName"),
                        customerStatus = item.optString("customerStatus"),
                        plan = item.optString("plan"),
                        city = item.optString("city"),
                        address = item.optString("address"),
                        latitude = item.optDouble("latitude"),
                        longitude = item.optDouble("longitude"),
                        visitDate = item.optString("visitDate"),
                        visitTimeStart = item.optString("visitTimeStart"),
                        visitTimeEnd = item.optString("visitTimeEnd"),
                        detail = item.optString("detail"),
                        createdAt = item.optString("createdAt"),
                        updatedAt = item.optString("updatedAt")
                    )
                )
            }
        }
    } ?: emptyList()
}
