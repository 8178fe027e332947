package com.obvivo.app.data

import com.obvivo.app.net.arr
import com.obvivo.app.net.int
import com.obvivo.app.net.obj
import com.obvivo.app.net.text
import kotlinx.serialization.json.JsonObject

/**
 * One page of a day's calls plus the day's summary. [nextPage] is null
 * when there's no further page.
 */
data class CallsPage(
    val date: String?,
    val summary: CallSummary,
    val calls: List<CallItem>,
    val nextPage: Int?,
) {
    companion object {
        fun from(o: JsonObject): CallsPage = CallsPage(
            date = o.text("date"),
            summary = CallSummary.from(o.obj("summary")),
            calls = o.arr("calls")?.mapNotNull { el -> el.obj()?.let { CallItem.from(it) } } ?: emptyList(),
            nextPage = o.int("next_page"),
        )
    }
}
