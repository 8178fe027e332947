package com.obvivo.app.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Display formatting. The server's `call_datetime` is local time as
 * "yyyy-MM-dd HH:mm:ss"; the ISO form with a 'T' is read too.
 */
object Fmt {

    /**
     * The formatters keep the default locale from when Fmt is first used; a later change of locale
     * is not picked up.
     */
    private val dayFormat = DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.getDefault())
    private val dateTimeFormat = DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a", Locale.getDefault())
    private val timeFormat = DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault())

    /** "Today", "Yesterday", or e.g. "Mon, 3 Aug 2026". */
    fun day(date: LocalDate, today: LocalDate): String = when (date) {
        today -> "Today"
        // Compared with the given today, not the clock, so the caller decides the zone.
        today.minusDays(1) -> "Yesterday"
        else -> date.format(dayFormat)
    }

    /** e.g. "3 Aug 2026, 2:05 PM"; null gives "-", unreadable text comes back as it is. */
    fun dateTime(text: String?): String = format(text, dateTimeFormat)

    /** e.g. "2:05 PM"; null gives "-", unreadable text comes back as it is. */
    fun time(text: String?): String = format(text, timeFormat)

    /** e.g. "45s", "2m 05s", "1h 02m". */
    fun duration(seconds: Int): String = when {
        // Negative values also land here, e.g. -5 gives "-5s".
        seconds < 60 -> "${seconds}s"
        // 125 gives "2m 05s". Past an hour the seconds are dropped, not rounded: 3725 gives "1h
        // 02m".
        seconds < 3600 -> "%dm %02ds".format(seconds / 60, seconds % 60)
        else -> "%dh %02dm".format(seconds / 3600, seconds % 3600 / 60)
    }

    /** Local date and time of [millis]; 0 means it never happened and gives "Never". */
    fun epoch(millis: Long): String {
        if (millis == 0L) return "Never"
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(dateTimeFormat)
    }

    private fun format(text: String?, formatter: DateTimeFormatter): String {
        if (text == null) return "-"
        // The space becomes 'T' so "yyyy-MM-dd HH:mm:ss" parses as ISO local date-time. A value
        // with a zone or offset does not parse and is shown as it came.
        val parsed = runCatching { LocalDateTime.parse(text.trim().replace(' ', 'T')) }.getOrNull()
        return parsed?.format(formatter) ?: text
    }
}
