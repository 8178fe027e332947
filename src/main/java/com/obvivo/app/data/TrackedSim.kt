package com.obvivo.app.data

/**
 * The SIM whose calls are uploaded, as chosen on the SIM screen (see SimInfo.toTracked).
 *
 * [identifiers] are the call-log account ids the SIM was matched by when chosen,
 * [linkedAccountIds] the lines the user linked to it by hand, and [simCount] how many SIMs the
 * phone had then (a call with no line id belongs to this SIM only when that was exactly one).
 */
data class TrackedSim(
    val subscriptionId: Int,
    val slotIndex: Int,
    val label: String,
    val networkName: String?,
    val number: String?,
    val identifiers: Set<String>,
    val linkedAccountIds: Set<String>,
    val simCount: Int,
) {
    /** Every line id of this SIM: its own identifiers and the linked ones. */
    val allIds: Set<String> get() = identifiers + linkedAccountIds
}
