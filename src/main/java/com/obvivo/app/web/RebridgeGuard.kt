package com.obvivo.app.web

/**
 * Caps automatic re-opening of a web session after a login page: [tryAcquire] allows at
 * most [MAX_REBRIDGES] attempts until a good page ([onGoodPage]) or a [reset].
 */
class RebridgeGuard {
    private companion object {
        const val MAX_REBRIDGES = 2
    }

    private var used = 0

    /** True, and counts an attempt, while fewer than [MAX_REBRIDGES] have been made. */
    fun tryAcquire(): Boolean {
        // With MAX_REBRIDGES at 2, the third call returns false until reset.
        if (used >= MAX_REBRIDGES) return false
        used++
        return true
    }

    /** Starts counting again, e.g. on a manual Retry. */
    fun reset() {
        used = 0
    }

    /** A dashboard page loaded, so the session works again. */
    fun onGoodPage() = reset()
}
