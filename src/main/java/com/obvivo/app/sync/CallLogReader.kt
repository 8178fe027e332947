package com.obvivo.app.sync

import android.Manifest
import android.content.Context
import android.provider.CallLog
import com.obvivo.app.util.Perms

/** One call-log entry, with the fields the SIM screen and the sync use. */
data class CallLogRow(
    val id: Long,
    val number: String?,
    val date: Long,              // epoch millis
    val durationSeconds: Int,
    val type: Int,               // CallLog.Calls.*_TYPE
    val accountId: String?,      // PHONE_ACCOUNT_ID: the line the call used
)

/** Reads the phone's call log. */
class CallLogReader(context: Context) {

    private val ctx = context.applicationContext

    /** True when the call-log permission is granted. */
    fun canRead(): Boolean = Perms.has(ctx, Manifest.permission.READ_CALL_LOG)

    /** At most [limit] calls, newest first. */
    fun readRecent(limit: Int): List<CallLogRow> {
        val out = ArrayList<CallLogRow>()
        if (limit <= 0) return out
        ctx.contentResolver.query(
            CallLog.Calls.CONTENT_URI, PROJECTION, null, null, "${CallLog.Calls.DATE} DESC",
        )?.use { c ->
            val iId = c.getColumnIndexOrThrow(CallLog.Calls._ID)
            val iNumber = c.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
            val iDate = c.getColumnIndexOrThrow(CallLog.Calls.DATE)
            val iDuration = c.getColumnIndexOrThrow(CallLog.Calls.DURATION)
            val iType = c.getColumnIndexOrThrow(CallLog.Calls.TYPE)
            val iAccount = c.getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_ID)
            // The limit is applied by reading no further: a "LIMIT" in the sort order is refused
            // by recent Android releases.
            while (out.size < limit && c.moveToNext()) {
                out += CallLogRow(
                    id = c.getLong(iId),
                    number = if (c.isNull(iNumber)) null else c.getString(iNumber),
                    date = c.getLong(iDate),
                    durationSeconds = c.getLong(iDuration).toInt(),
                    type = c.getInt(iType),
                    accountId = if (c.isNull(iAccount)) null else c.getString(iAccount),
                )
            }
        }
        return out
    }

    private companion object {
        val PROJECTION = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.PHONE_ACCOUNT_ID,
        )
    }
}
