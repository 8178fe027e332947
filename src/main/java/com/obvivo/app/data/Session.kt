package com.obvivo.app.data

/** Current auth state: token, signed-in user and an optional notice. */
data class Session(
    val token: String?,
    val user: StaffUser?,
    /** One-shot message shown after a forced sign-out
     *  (e.g. session expired). */
    val notice: String? = null,
) {
    /**
     * A blank token counts as signed out, same as null.
     */
    val signedIn: Boolean get() = !token.isNullOrBlank()
}
