package com.obvivo.app.data

/**
 * One dashboard the user can open: `key` identifies it, `title` is its
 * display name and `path` is where it lives.
 */
data class DashboardEntry(val key: String, val title: String, val path: String)
