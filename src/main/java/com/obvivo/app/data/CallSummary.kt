package com.obvivo.app.data

import com.obvivo.app.net.int
import kotlinx.serialization.json.JsonObject

/** Call counts by direction, plus how many were matched. */
data class CallSummary(
    val total: Int,
    val incoming: Int,
    val outgoing: Int,
    val missed: Int,
    val matched: Int,
) {
    companion object {
        val EMPTY = CallSummary(0, 0, 0, 0, 0)

        fun from(o: JsonObject?): CallSummary {
            // A missing summary object yields all-zero counts instead of a null summary.
            if (o == null) return EMPTY
            return CallSummary(
                total = o.int("total") ?: 0,
                incoming = o.int("incoming") ?: 0,
                outgoing = o.int("outgoing") ?: 0,
                missed = o.int("missed") ?: 0,
                matched = o.int("matched") ?: 0,
            )
        }
    }
}
