package com.obvivo.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** What the last sync did, as the Calls and Settings tabs show it. Times are epoch millis (0 = never). */
data class SyncStatus(
    val lastSuccessAt: Long = 0,
    val lastAttemptAt: Long = 0,
    val lastOk: Boolean = true,
    val lastMessage: String? = null,
    val pending: Int = 0,
    val lastUploaded: Int = 0,
)

/**
 * Plain app settings on SharedPreferences: the tracked SIM, the user it belongs to, the sync
 * status and the keys of the calls already uploaded. Everything survives a restart.
 */
class AppPrefs(context: Context) {

    private val sp = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private val _trackedSim = MutableStateFlow(readSim())
    val trackedSimFlow: StateFlow<TrackedSim?> = _trackedSim.asStateFlow()
    val trackedSim: TrackedSim? get() = _trackedSim.value

    private val _status = MutableStateFlow(readStatus())
    val statusFlow: StateFlow<SyncStatus> = _status.asStateFlow()

    /** Id of the user the tracked SIM belongs to; 0 = nobody yet. */
    var trackingUserId: Long
        get() = sp.getLong(K_USER, 0L)
        set(value) { sp.edit().putLong(K_USER, value).apply() }

    @Synchronized
    fun saveTrackedSim(sim: TrackedSim) {
        sp.edit()
            .putInt(K_SUB, sim.subscriptionId)
            .putInt(K_SLOT, sim.slotIndex)
            .putString(K_LABEL, sim.label)
            .putString(K_NETWORK, sim.networkName)
            .putString(K_NUMBER, sim.number)
            .putStringSet(K_IDS, sim.identifiers)
            .putStringSet(K_LINKED, sim.linkedAccountIds)
            .putInt(K_COUNT, sim.simCount)
            .apply()
        _trackedSim.value = sim
    }

    /** Drops the tracked SIM and everything the sync kept for it (uploaded keys and status). */
    @Synchronized
    fun clearTracking() {
        sp.edit()
            .remove(K_SUB).remove(K_SLOT).remove(K_LABEL).remove(K_NETWORK).remove(K_NUMBER)
            .remove(K_IDS).remove(K_LINKED).remove(K_COUNT)
            .remove(K_UPLOADED)
            .remove(S_SUCCESS).remove(S_ATTEMPT).remove(S_OK).remove(S_MESSAGE).remove(S_PENDING).remove(S_UPLOADED)
            .apply()
        _trackedSim.value = null
        _status.value = SyncStatus()
    }

    /** Changes the sync status and stores it. */
    @Synchronized
    fun updateStatus(change: (SyncStatus) -> SyncStatus) {
        _status.update(change)
        val s = _status.value
        sp.edit()
            .putLong(S_SUCCESS, s.lastSuccessAt)
            .putLong(S_ATTEMPT, s.lastAttemptAt)
            .putBoolean(S_OK, s.lastOk)
            .putString(S_MESSAGE, s.lastMessage)
            .putInt(S_PENDING, s.pending)
            .putInt(S_UPLOADED, s.lastUploaded)
            .apply()
    }

    /** Keys (see SyncLogic.uploadKey) of the calls already uploaded. */
    @Synchronized
    fun uploadedKeys(): Set<String> = sp.getStringSet(K_UPLOADED, null)?.toSet() ?: emptySet()

    /** Stores the uploaded keys; the sync keeps only those of calls still in the call log it reads. */
    @Synchronized
    fun setUploadedKeys(keys: Set<String>) {
        // Written at once: a call remembered only in memory could go twice after a restart.
        sp.edit().putStringSet(K_UPLOADED, keys.toSet()).commit()
    }

    private fun readSim(): TrackedSim? {
        if (!sp.contains(K_SUB)) return null
        return TrackedSim(
            subscriptionId = sp.getInt(K_SUB, -1),
            slotIndex = sp.getInt(K_SLOT, 0),
            label = sp.getString(K_LABEL, null) ?: "SIM",
            networkName = sp.getString(K_NETWORK, null),
            number = sp.getString(K_NUMBER, null),
            identifiers = sp.getStringSet(K_IDS, null)?.toSet() ?: emptySet(),
            linkedAccountIds = sp.getStringSet(K_LINKED, null)?.toSet() ?: emptySet(),
            simCount = sp.getInt(K_COUNT, 0),
        )
    }

    private fun readStatus() = SyncStatus(
        lastSuccessAt = sp.getLong(S_SUCCESS, 0L),
        lastAttemptAt = sp.getLong(S_ATTEMPT, 0L),
        lastOk = sp.getBoolean(S_OK, true),
        lastMessage = sp.getString(S_MESSAGE, null),
        pending = sp.getInt(S_PENDING, 0),
        lastUploaded = sp.getInt(S_UPLOADED, 0),
    )

    private companion object {
        const val FILE = "fq_prefs"
        const val K_USER = "tracking_user_id"
        const val K_SUB = "sim_sub_id"
        const val K_SLOT = "sim_slot"
        const val K_LABEL = "sim_label"
        const val K_NETWORK = "sim_network"
        const val K_NUMBER = "sim_number"
        const val K_IDS = "sim_ids"
        const val K_LINKED = "sim_linked_ids"
        const val K_COUNT = "sim_count"
        const val K_UPLOADED = "sync_uploaded_keys"
        const val S_SUCCESS = "sync_last_success"
        const val S_ATTEMPT = "sync_last_attempt"
        const val S_OK = "sync_last_ok"
        const val S_MESSAGE = "sync_last_message"
        const val S_PENDING = "sync_pending"
        const val S_UPLOADED = "sync_last_uploaded"
    }
}
