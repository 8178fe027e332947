package com.obvivo.app.net

import java.io.IOException

/**
 * A failed API call. [code] is the HTTP status (or the status a client-side check stands in
 * for); the message is ready to show to the user.
 */
class ApiException(val code: Int, message: String) : Exception(message)

/**
 * The text to show for a failure: an [ApiException]'s own message, a plain "can't reach the
 * server" for a network failure, and a generic message for anything else.
 */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> message ?: "Something went wrong. Please try again."
    is IOException -> "Can't reach the server. Check your internet connection and try again."
    else -> "Something went wrong. Please try again."
}
