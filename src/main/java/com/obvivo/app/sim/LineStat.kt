package com.obvivo.app.sim

/** Per-line recent activity: call count and the last call. */
data class LineStat(val accountId: String, val calls: Int, val lastCallAt: Long, val lastNumber: String?)
