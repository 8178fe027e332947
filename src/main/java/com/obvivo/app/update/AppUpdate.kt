package com.obvivo.app.update

/**
 * A published release, as described by ObviVo.json. The server's "version_code"
 * drives the comparison; everything here is convenience for the UI.
 */
data class AppUpdate(
    val versionCode: Int,
    /** Human-readable name to show in the prompt, e.g. 2.4.0 */
    val versionName: String,
    /** HTTPS URL of the release download. */
    val url: String,
    /** Optional plain-text release notes; shown as "what's new" when present. */
    val notes: String?,
    /** True when the installed build is below the publisher's floor version — the
     *  prompt is then blocking (no "Later"). False = soft prompt, user may dismiss. */
    val mandatory: Boolean,
)
