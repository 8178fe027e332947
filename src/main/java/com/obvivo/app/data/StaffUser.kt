package com.obvivo.app.data

import com.obvivo.app.net.long
import com.obvivo.app.net.text
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A staff user account, with the linked employee, role and branch.
 */
data class StaffUser(
    val id: Long,
    val username: String?,
    val name: String?,
    val employeeId: Long?,
    val employeeName: String?,
    val role: String?,
    val branch: String?,
) {
    /** Name to show: employee name → name → username → "Staff". */
    val displayName: String
        get() = employeeName ?: name ?: username ?: "Staff"

    /** Writes the user back in the same JSON shape that [from] reads. */
    fun toJson(): JsonObject = buildJsonObject {
        // Null fields are written as JSON null rather than left out, so every key that from reads
        // is present in the output.
        put("id", id)
        put("username", username)
        put("name", name)
        put("employee_id", employeeId)
        put("employee_name", employeeName)
        put("role", role)
        put("branch", branch)
    }

    /**
     * A missing id falls back to 0, so 0 can stand for a user whose JSON had no id; the other
     * fields stay null when absent.
     */
    companion object {
        fun from(o: JsonObject) = StaffUser(
            id = o.long("id") ?: 0L,
            username = o.text("username"),
            name = o.text("name"),
            employeeId = o.long("employee_id"),
            employeeName = o.text("employee_name"),
            role = o.text("role"),
            branch = o.text("branch"),
        )
    }
}
