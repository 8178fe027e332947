package com.obvivo.app.sync

import android.util.Log
import com.obvivo.app.data.AppPrefs
import com.obvivo.app.data.SessionManager
import com.obvivo.app.data.TrackedSim
import com.obvivo.app.net.ApiClient
import com.obvivo.app.net.ApiException
import com.obvivo.app.net.userMessage
import com.obvivo.app.sim.SimRepository
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Uploads the tracked SIM's calls from the call log to the server.
 *
 * A call goes when its line is one of the SIM's ids (re-read from Android each run, plus the lines
 * the user linked), or when it has no line and the phone had exactly one SIM, and it has a number
 * (see [SyncLogic.shouldUpload]). Every such call not
 * sent yet goes, past calls included, oldest first and in batches; the keys of sent calls are kept
 * in [AppPrefs] so nothing goes twice. Runs never overlap: a second caller waits for the first.
 */
class SyncEngine(
    private val session: SessionManager,
    private val prefs: AppPrefs,
    private val api: ApiClient,
    private val sims: SimRepository,
    /** The app's call-log reader (the SIM screen's line list reads through it too). */
    val reader: CallLogReader,
) {
    private val mutex = Mutex()

    /** One pass; [trigger] names the caller (periodic, manual, resume, ...) for the log. */
    suspend fun run(trigger: String): SyncOutcome = mutex.withLock {
        withContext(Dispatchers.IO) { runLocked(trigger) }
    }

    /** Recounts the tracked SIM's calls waiting to upload and stores the count in the status. */
    suspend fun countPending(): Int = mutex.withLock {
        withContext(Dispatchers.IO) {
            val scan = try { scan() } catch (e: Exception) { if (e is CancellationException) throw e; null }
            val n = (scan as? Scan.Ready)?.waiting?.size ?: 0
            prefs.updateStatus { it.copy(pending = n) }
            n
        }
    }

    private suspend fun runLocked(trigger: String): SyncOutcome {
        var waiting = 0
        var uploaded = 0
        return try {
            val ready = when (val s = scan()) {
                is Scan.Skip -> {
                    Log.i(TAG, "sync ($trigger) skipped: ${s.reason}")
                    return SyncOutcome.Skipped(s.reason)
                }
                is Scan.Ready -> s
            }
            waiting = ready.waiting.size
            prefs.updateStatus { it.copy(lastAttemptAt = System.currentTimeMillis(), pending = waiting) }
            // Keys of calls no longer in the call log are dropped, so the memory stays small.
            val sent = prefs.uploadedKeys().filterTo(HashSet()) { it in ready.readKeys }
            for (batch in ready.waiting.chunked(BATCH)) {
                api.syncCalls(SyncLogic.uploadBody(batch, ready.sim.label))
                batch.mapTo(sent) { SyncLogic.uploadKey(it) }
                prefs.setUploadedKeys(sent)
                uploaded += batch.size
            }
            prefs.updateStatus {
                it.copy(
                    lastSuccessAt = System.currentTimeMillis(),
                    lastOk = true,
                    lastMessage = if (uploaded == 0) "Up to date." else "Uploaded $uploaded call(s).",
                    lastUploaded = uploaded,
                    pending = 0,
                )
            }
            Log.i(TAG, "sync ($trigger): uploaded $uploaded")
            SyncOutcome.Done(uploaded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = e.userMessage()
            prefs.updateStatus { it.copy(lastOk = false, lastMessage = message, pending = waiting - uploaded) }
            Log.w(TAG, "sync ($trigger) failed after $uploaded upload(s)", e)
            when {
                // ApiClient has already called the session's onUnauthorized: it is signed out.
                e is ApiException && e.code == 401 -> SyncOutcome.Unauthorized
                e is ApiException -> SyncOutcome.Failed(message, retryable = e.code >= 500 || e.code == 429)
                e is IOException -> SyncOutcome.Failed(message, retryable = true)
                else -> SyncOutcome.Failed(message, retryable = false)
            }
        }
    }

    /** The tracked SIM's calls not uploaded yet (oldest first), or why there is nothing to do. */
    private fun scan(): Scan {
        val sim = prefs.trackedSim
        if (sim == null || !session.canTrack()) return Scan.Skip("Not signed in, or no SIM chosen.")
        if (!reader.canRead()) return Scan.Skip("Call log permission is off.")
        val current = sims.currentIdentifiers(sim.subscriptionId)
            ?: return Scan.Skip("${sim.label} is not active on this phone.")
        val ids = current + sim.linkedAccountIds
        val rows = reader.readRecent(READ_LIMIT)
        val sent = prefs.uploadedKeys()
        val waiting = rows.filter {
            SyncLogic.shouldUpload(it, ids, sim.simCount) && SyncLogic.uploadKey(it) !in sent
        }.asReversed()
        return Scan.Ready(sim, rows.mapTo(HashSet()) { SyncLogic.uploadKey(it) }, waiting)
    }

    private sealed interface Scan {
        class Skip(val reason: String) : Scan
        class Ready(val sim: TrackedSim, val readKeys: Set<String>, val waiting: List<CallLogRow>) : Scan
    }

    private companion object {
        const val TAG = "FQSync"
        /** Calls read from the log per pass (Android keeps a few hundred per line). */
        const val READ_LIMIT = 5000
        /** Calls per upload request. */
        const val BATCH = 100
    }
}
