/*
 * Holds a reduced student row read from a JSON object, and toJson writes it back under the same
 * keys, so the row can be passed on as JSON again.
 */
package com.obvivo.app.data

import com.obvivo.app.net.long
import com.obvivo.app.net.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Trimmed-down student row. */
data class StudentMini(
    val id: Long,
    val regno: String?,
    val name: String?,
    val mobile: String?,
    val guardianMobile: String?,
    val joinStatus: String?,
    val branch: String?,
    val course: String?,
) {
    /**
     * Falls back from name to regno; with neither set it shows the id, so id 42 gives "Student
     * #42".
     */
    val displayName: String get() = name ?: regno ?: "Student #$id"

    /** Writes the student back in the same JSON shape that [from] reads. */
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("regno", regno)
        // The name is always written under "name", even when from read it from "student_name".
        put("name", name)
        put("mobile", mobile)
        put("guardian_mobile", guardianMobile)
        put("join_status", joinStatus)
        put("branch", branch)
        put("course", course)
    }

    companion object {
        fun from(o: JsonObject) = StudentMini(
            // A missing id falls back to 0.
            id = o.long("id") ?: 0L,
            regno = o.text("regno"),
            name = o.text("name") ?: o.text("student_name"),
            mobile = o.text("mobile"),
            guardianMobile = o.text("guardian_mobile"),
            joinStatus = o.text("join_status"),
            branch = o.text("branch"),
            course = o.text("course"),
        )
    }
}
