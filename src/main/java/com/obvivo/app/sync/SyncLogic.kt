package com.obvivo.app.sync

import android.provider.CallLog
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Phone-number helpers and the sync's rules, kept free of Android state so they can be tested alone. */
object SyncLogic {

    private val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private const val DIAL_CHARS = "0123456789+*#,;-(). "

    /** The digits of [s], at most the last 10 ("" for null). */
    fun last10(s: String?): String = s.orEmpty().filter { it.isDigit() }.takeLast(10)

    /**
     * A number as shown on screen: 10 digits as "98765 43210", an Indian number with its country
     * code as "+91 98765 43210"; anything else is left as written; null or blank is "Unknown".
     */
    fun formatPhoneForDisplay(s: String?): String {
        val text = s?.trim().orEmpty()
        if (text.isEmpty()) return "Unknown"
        val digits = text.filter { it.isDigit() }
        return when {
            digits.length == 12 && digits.startsWith("91") ->
                "+91 ${digits.substring(2, 7)} ${digits.substring(7)}"
            digits.length == 10 && !text.startsWith("+") -> "${digits.take(5)} ${digits.drop(5)}"
            else -> text
        }
    }

    /** True when [s] has at least 3 digits and nothing but dial characters. */
    fun isDialable(s: String?): Boolean {
        val text = s?.trim().orEmpty()
        return text.count { it.isDigit() } >= 3 && text.all { it in DIAL_CHARS }
    }

    /**
     * True when a call on line [accountId] belongs to the tracked SIM with line ids [ids]: the id,
     * trimmed, equals one of them ignoring case. A call with no line id belongs to it only when
     * the phone had exactly one SIM ([simCount]); a line of any other SIM never does.
     */
    fun belongsToSim(accountId: String?, ids: Set<String>, simCount: Int): Boolean {
        val a = accountId?.trim().orEmpty()
        if (a.isEmpty()) return simCount == 1
        return ids.any { it.trim().equals(a, ignoreCase = true) }
    }

    /**
     * True when [row] is to be uploaded for the tracked SIM: it is on one of the SIM's lines
     * ([belongsToSim]) and has a number. A call from a withheld number has none and the server
     * refuses a call without a phone, so it stays on the phone (one such call would otherwise
     * block every upload after it).
     */
    fun shouldUpload(row: CallLogRow, ids: Set<String>, simCount: Int): Boolean =
        !row.number.isNullOrBlank() && belongsToSim(row.accountId, ids, simCount)

    /** The server's direction for a CallLog.Calls type: incoming, outgoing, or missed for the rest. */
    fun direction(type: Int): String = when (type) {
        CallLog.Calls.INCOMING_TYPE -> "incoming"
        CallLog.Calls.OUTGOING_TYPE -> "outgoing"
        else -> "missed" // missed, rejected, blocked, voicemail, ...
    }

    /** What the sync remembers a call by once it is uploaded. */
    fun uploadKey(row: CallLogRow): String = "${row.id}:${row.date}"

    /** One call in the server's shape; the time is local "yyyy-MM-dd HH:mm:ss". */
    fun callJson(row: CallLogRow, simLabel: String): JsonObject =
        buildJsonObject {
            put("phone", row.number?.trim().orEmpty())
            put("direction", direction(row.type))
            put("duration_seconds", row.durationSeconds)
            put("call_datetime", DATE_TIME.format(Instant.ofEpochMilli(row.date).atZone(ZoneId.systemDefault())))
            put("sim_label", simLabel)
        }

    /** The upload body: {"calls": [...]}. */
    fun uploadBody(rows: List<CallLogRow>, simLabel: String): JsonObject = buildJsonObject {
        put("calls", buildJsonArray { rows.forEach { add(callJson(it, simLabel)) } })
    }
}
