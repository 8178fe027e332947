package com.obvivo.app.net

import com.obvivo.app.data.StaffUser
import kotlinx.serialization.json.JsonObject

/**
 * @param user the parsed staff user ([com.obvivo.app.data.StaffUser]).
 * @param userJson the raw user object as received.
 */
data class LoginResult(
    val token: String,
    val user: StaffUser,
    val userJson: JsonObject,
)
