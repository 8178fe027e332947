package com.obvivo.app.data

import com.obvivo.app.net.int
import kotlinx.serialization.json.JsonObject

/** Counts reported back for a sync request; missing values read as 0. */
data class SyncResponse(
    val received: Int,
    val stored: Int,
    val duplicates: Int,
    val matched: Int,
) {
    companion object {
        /**
         * Absent counts read as 0, so a reply with no counts gives all zeros.
         */
        fun from(o: JsonObject) = SyncResponse(
            received = o.int("received") ?: 0,
            stored = o.int("stored") ?: 0,
            duplicates = o.int("duplicates") ?: 0,
            matched = o.int("matched") ?: 0,
        )
    }
}
