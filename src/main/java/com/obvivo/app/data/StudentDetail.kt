/*
 * Builds a detailed student record from one JSON object, where the basic student fields and the
 * contact, guardian and admission fields all sit together at the same level.
 */
package com.obvivo.app.data

import com.obvivo.app.net.text
import kotlinx.serialization.json.JsonObject

/** Student basics plus contact, guardian and admission details. */
data class StudentDetail(
    val mini: StudentMini,
    val email: String?,
    val guardianName: String?,
    val admissionDate: String?,
    val batch: String?,
    val bdaName: String?,
) {
    companion object {
        /**
         * The whole object goes to StudentMini.from, so the basic fields are not nested under a
         * key of their own.
         */
        fun from(o: JsonObject) = StudentDetail(
            mini = StudentMini.from(o),
            email = o.text("email"),
            guardianName = o.text("guardian_name"),
            admissionDate = o.text("admission_date"),
            batch = o.text("batch"),
            bdaName = o.text("bda_name"),
        )
    }
}
