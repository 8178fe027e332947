package com.obvivo.app.sim

import com.obvivo.app.data.TrackedSim

/**
 * Describes one SIM slot and the account ids it is matched by; toTracked copies these fields into
 * a TrackedSim.
 */
data class SimInfo(
    val subscriptionId: Int,
    val slotIndex: Int,              // 0-based; display as slot+1
    val displayName: String?,
    val carrierName: String?,
    val number: String?,
    val iccId: String?,
    val identifiers: Set<String>,    // account ids this SIM is matched by
) {
    val slotNumber get() = slotIndex + 1
    /**
     * Prefers displayName and falls back to carrierName, while toTracked's networkName uses the
     * reverse order.
     */
    val name: String? get() = displayName ?: carrierName
    /** "SIM 1 · Airtel" — or just "SIM 1" when the name is unknown. */
    val label get() = "SIM ${slotIndex + 1}" + (name?.let { " · $it" } ?: "")

    /** True when [accountId] matches one of [identifiers], ignoring case and surrounding whitespace. */
    fun owns(accountId: String): Boolean {
        // Only the argument is trimmed; identifiers are compared as stored, so an identifier with
        // its own surrounding whitespace never matches.
        val a = accountId.trim()
        return identifiers.any { it.equals(a, ignoreCase = true) }
    }

    /** Converts this slot to a [TrackedSim]. */
    fun toTracked(linkedIds: Set<String>, simCount: Int) = TrackedSim(
        subscriptionId = subscriptionId,
        slotIndex = slotIndex,
        label = label,
        networkName = carrierName ?: displayName,
        number = number,
        identifiers = identifiers,
        linkedAccountIds = linkedIds,
        simCount = simCount,
    )
}
