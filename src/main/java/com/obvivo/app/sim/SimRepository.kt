package com.obvivo.app.sim

import android.Manifest
import android.content.Context
import android.os.Build
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import com.obvivo.app.data.TrackedSim
import com.obvivo.app.sync.CallLogReader
import com.obvivo.app.sync.SyncLogic
import com.obvivo.app.util.Perms

/**
 * Enumerates device SIMs and resolves them to call-log account ids.
 *
 * The call log tags each call with the call-capable PhoneAccount it used. We resolve
 * handle->subId via TelephonyManager, falling back to heuristic matching when that fails.
 */
class SimRepository(context: Context) {

    private val ctx = context.applicationContext

    fun hasPhoneState(): Boolean = Perms.has(ctx, Manifest.permission.READ_PHONE_STATE)

    /** Number of active SIM subscriptions, or null if it can't be read (no permission). */
    fun activeSimCount(): Int? {
        if (!hasPhoneState()) return null
        return try {
            ctx.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoCount
        } catch (e: Exception) {
            null
        }
    }

    /** Full detail for every active SIM, mapped to the call-log account ids. */
    fun activeSims(): List<SimInfo> {
        if (!hasPhoneState()) return emptyList()
        val subMgr = ctx.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        val subs: List<SubscriptionInfo> = try {
            subMgr.activeSubscriptionInfoList.orEmpty()
        } catch (e: Exception) {
            Log.w(TAG, "activeSubscriptionInfoList failed", e)
            emptyList()
        }
        if (subs.isEmpty()) return emptyList()

        val handles = callCapableHandles()
        val handleSubId = handles.associateWith { subIdFor(it) } // subId if known

        val sorted = subs.sortedWith(compareBy({ it.simSlotIndex }, { it.subscriptionId }))

        val out = sorted.map { s ->
            val sid = s.subscriptionId
            val icc = safeIccId(s)
            val number = numberFor(s)

            val ids = LinkedHashSet<String>()
            // The subscription id itself is always an identifier.
            ids.add(sid.toString())
            icc?.let {
                ids.add(it)
                val n = it.trimEnd('F', 'f')
                if (n.isNotEmpty()) ids.add(n)
            }
            // Actual PhoneAccount ids belonging to this subscription.
            for (h in handles) {
                val hid = h.id?.trim().orEmpty()
                if (hid.isEmpty()) continue
                val belongs = when (val m = handleSubId[h]) {
                    null -> heuristicMatch(h, hid, sid, icc, number)
                    else -> m == sid
                }
                if (belongs) ids.add(hid)
            }

            SimInfo(
                subscriptionId = sid,
                slotIndex = s.simSlotIndex,
                displayName = s.displayName?.toString()?.trim()?.takeIf { it.isNotEmpty() },
                carrierName = s.carrierName?.toString()?.trim()?.takeIf { it.isNotEmpty() },
                number = number,
                iccId = icc,
                identifiers = ids,
            )
        }

        // Drop identifiers (case-insensitive) claimed by more than one SIM.
        val counts = out.flatMap { it.identifiers }.map { it.lowercase() }.groupingBy { it }.eachCount()
        return out.map { s ->
            s.copy(identifiers = s.identifiers.filterTo(LinkedHashSet()) { (counts[it.lowercase()] ?: 0) <= 1 })
        }
    }

    /**
     * The identifiers for one specific subscription, re-read fresh from Android.
     * Null if that subscription is not currently active.
     */
    fun currentIdentifiers(subscriptionId: Int): Set<String>? =
        activeSims().firstOrNull { it.subscriptionId == subscriptionId }?.identifiers

    /** Per call-log account id: call count and most recent call, most-called first. */
    fun lineStats(reader: CallLogReader, limit: Int = 200): List<LineStat> {
        if (!reader.canRead()) return emptyList()
        val rows = try { reader.readRecent(limit) } catch (e: Exception) { return emptyList() }
        return rows.groupBy { it.accountId?.trim().orEmpty() }.map { (accountId, list) ->
            val last = list.maxByOrNull { it.date }
            LineStat(accountId = accountId, calls = list.size, lastCallAt = last?.date ?: 0L, lastNumber = last?.number)
        }.sortedByDescending { it.calls }
    }

    /**
     * Resolve a tracked line back to the live call-capable PhoneAccountHandle for it.
     *
     * Prefers case-insensitive matching of the handle id against the tracked line's ids,
     * and falls back to subscription-id matching. Null if no matching line is registered.
     */
    fun phoneAccountHandleFor(tracked: TrackedSim?): PhoneAccountHandle? {
        if (tracked == null || !hasPhoneState()) return null
        val handles = callCapableHandles()
        return handles.firstOrNull { h ->
            val id = h.id?.trim().orEmpty()
            id.isNotEmpty() && tracked.allIds.any { it.equals(id, ignoreCase = true) }
        } ?: handles.firstOrNull { subIdFor(it) == tracked.subscriptionId }
    }

    private fun callCapableHandles(): List<PhoneAccountHandle> = try {
        ctx.getSystemService(TelecomManager::class.java)?.callCapablePhoneAccounts.orEmpty()
    } catch (e: Exception) {
        Log.w(TAG, "callCapablePhoneAccounts failed", e)
        emptyList()
    }

    /** Subscription id a PhoneAccountHandle belongs to, or null if it can't be resolved. */
    private fun subIdFor(h: PhoneAccountHandle): Int? {
        val tm = ctx.getSystemService(TelephonyManager::class.java) ?: return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val v = tm.getSubscriptionId(h)
                if (v.isValidSubId()) return v
            } catch (_: Exception) { }
        }
        return try {
            val m = tm.createForPhoneAccountHandle(h) ?: return null
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                    m.subscriptionId.takeIf { it.isValidSubId() }
                else -> {
                    // Older releases: try the hidden getters via reflection.
                    listOf("getSubscriptionId", "getSubId").firstNotNullOfOrNull { name ->
                        try {
                            val mm = TelephonyManager::class.java.getDeclaredMethod(name)
                            mm.isAccessible = true
                            (mm.invoke(m) as? Int)?.takeIf { it.isValidSubId() }
                        } catch (_: Throwable) {
                            null
                        }
                    }
                }
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Decide whether a handle whose account id is [hid] belongs to subscription [sid]
     * (sim ICCID [icc], line [number]) when a direct subId lookup returned null.
     */
    private fun heuristicMatch(
        h: PhoneAccountHandle,
        hid: String,
        sid: Int,
        icc: String?,
        number: String?,
    ): Boolean {
        if (hid == sid.toString()) return true
        if (icc != null) {
            val a = icc.trimEnd(*charArrayOf()); val b = hid.trimEnd(*charArrayOf())
            if (a.equals(b, ignoreCase = true)) return true
            // Long ids where one is a prefix of the other.
            if (b.length >= 18 && (a.startsWith(b, ignoreCase = true) || b.startsWith(a, ignoreCase = true))) return true
        }
        // Compare the last 10 digits of the line number with the account's subscription address.
        if (!number.isNullOrBlank()) {
            val addr = try {
                ctx.getSystemService(TelecomManager::class.java)
                    ?.getPhoneAccount(h)?.subscriptionAddress?.schemeSpecificPart
            } catch (_: Exception) { null }
            val n = SyncLogic.last10(number); val a = SyncLogic.last10(addr)
            if (n.length == 10 && n == a) return true
        }
        return false
    }

    private fun safeIccId(info: SubscriptionInfo): String? = try {
        info.iccId?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }

    private fun numberFor(info: SubscriptionInfo): String? = try {
        info.number?.trim()?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }

    private fun Int.isValidSubId(): Boolean =
        this >= 0 && this != Int.MAX_VALUE // INVALID_SUBSCRIPTION_ID = -1

    private companion object {
        const val TAG = "FQSim"
    }
}
