package com.obvivo.app.sync

/** How a [SyncEngine.run] ended. */
sealed class SyncOutcome {
    /** The upload went through; [uploaded] calls were sent (0 = nothing was waiting). */
    data class Done(val uploaded: Int) : SyncOutcome()

    /** The upload failed; [retryable] when trying again later may help (network, server busy). */
    data class Failed(val message: String, val retryable: Boolean) : SyncOutcome()

    /** Nothing was tried, for [reason] (signed out, no SIM, no call-log permission, SIM not active). */
    data class Skipped(val reason: String) : SyncOutcome()

    /** The server rejected the token; the session has been signed out. */
    data object Unauthorized : SyncOutcome()
}
