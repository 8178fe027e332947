package com.obvivo.app.data

import com.obvivo.app.net.int
import com.obvivo.app.net.long
import com.obvivo.app.net.obj
import com.obvivo.app.net.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One call entry. `direction` is lowercased on parse and defaults to
 * `incoming` when absent.
 */
data class CallItem(
    val id: Long,
    val direction: String,
    val phone: String?,
    val durationSeconds: Int,
    val callDatetime: String?,
    val simLabel: String?,
    val matchType: String?,
    val note: String?,
    val outcome: String?,
    val student: StudentMini?,
    val staffName: String?,
) {
    companion object {
        fun from(o: JsonObject): CallItem = CallItem(
            id = o.long("id") ?: 0,
            direction = o.text("direction")?.lowercase() ?: "incoming",
            phone = o.text("phone") ?: o.text("phone_number"),
            durationSeconds = o.int("duration_seconds") ?: 0,
            callDatetime = o.text("call_datetime"),
            simLabel = o.text("sim_label"),
            matchType = o.text("match_type"),
            note = o.text("note"),
            outcome = o.text("outcome"),
            student = o.obj("student")?.let { StudentMini.from(it) },
            staffName = o.text("staff_name"),
        )
    }

    /**
     * Serialises back to the server's call shape; `student` is omitted when null.
     */
    fun toJson(): JsonObject = buildJsonObject {
        // Other nullable fields are written as explicit JSON null, so the output always carries
        // these keys.
        put("id", id)
        put("direction", direction)
        put("phone", phone)
        put("duration_seconds", durationSeconds)
        put("call_datetime", callDatetime)
        put("sim_label", simLabel)
        put("match_type", matchType)
        put("note", note)
        put("outcome", outcome)
        // Unlike every other nullable field, a null student leaves out the key entirely instead of
        // writing JSON null.
        student?.let { put("student", it.toJson()) }
        put("staff_name", staffName)
    }
}
