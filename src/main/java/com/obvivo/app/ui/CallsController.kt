package com.obvivo.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obvivo.app.AppGraph
import com.obvivo.app.data.CallItem
import com.obvivo.app.data.CallSummary
import com.obvivo.app.net.userMessage
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State of the Calls tab: one day's calls, page by page, with the day's summary and the chosen
 * filter. UI state lives in [mutableStateOf]; network calls run on the screen's coroutine scope.
 */
class CallsController(private val scope: CoroutineScope) {
    var date by mutableStateOf(LocalDate.now())
        private set
    var items by mutableStateOf<List<CallItem>>(emptyList())
        private set
    // Held apart from [filter]: a private setter would clash on the JVM with [setFilter].
    private var filterState by mutableStateOf(CallFilter.ALL)
    val filter: CallFilter get() = filterState
    var summary by mutableStateOf(CallSummary.EMPTY)
        private set
    var nextPage by mutableStateOf<Int?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var loadingMore by mutableStateOf(false)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var loadedOnce by mutableStateOf(false)
        private set

    /** The loaded calls that pass [filter]. */
    val visible: List<CallItem>
        get() = when (filter) {
            CallFilter.ALL -> items
            CallFilter.INCOMING -> items.filter { it.direction == "incoming" }
            CallFilter.OUTGOING -> items.filter { it.direction == "outgoing" }
            CallFilter.MISSED -> items.filter { it.direction == "missed" }
            CallFilter.MATCHED -> items.filter { it.student != null }
        }

    /** Bumped by every [load], so results of a superseded load or page are dropped. */
    private var loadSeq = 0
    private var loadJob: Job? = null
    private var moreJob: Job? = null

    fun setFilter(f: CallFilter) {
        filterState = f
    }

    /** Loads the first page unless a load has already finished or is running. */
    fun ensureLoaded() {
        if (!loadedOnce && !loading) load()
    }

    /** Loads page 1 of [date], replacing the list. A newer load cancels an older one. */
    fun load() {
        loadJob?.cancel()
        moreJob?.cancel()
        val seq = ++loadSeq
        val day = date
        loading = true
        loadingMore = false
        error = null
        loadJob = scope.launch {
            try {
                val page = AppGraph.api.calls(day.toString(), 1)
                if (seq != loadSeq) return@launch
                items = page.calls.distinctBy { it.id }
                summary = page.summary
                nextPage = page.nextPage
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (seq == loadSeq) error = e.userMessage()
            } finally {
                if (seq == loadSeq) {
                    loading = false
                    loadedOnce = true
                }
            }
        }
    }

    /** Appends the next page, skipping calls already listed (rows are keyed by id). */
    fun loadMore() {
        val page = nextPage ?: return
        if (loading || loadingMore) return
        val seq = loadSeq
        val day = date
        loadingMore = true
        moreJob = scope.launch {
            try {
                val more = AppGraph.api.calls(day.toString(), page)
                if (seq != loadSeq) return@launch
                val known = items.mapTo(HashSet()) { it.id }
                items = items + more.calls.filter { known.add(it.id) }
                summary = more.summary
                nextPage = more.nextPage
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (seq == loadSeq) error = e.userMessage()
            } finally {
                if (seq == loadSeq) loadingMore = false
            }
        }
    }

    /** Shows [day]: the old day's list is dropped and the new one loaded. */
    fun changeDate(day: LocalDate) {
        date = day
        items = emptyList()
        summary = CallSummary.EMPTY
        nextPage = null
        load()
    }

    /** Pull to refresh: runs a sync, then reloads the day. */
    fun refreshWithSync() {
        if (refreshing) return
        refreshing = true
        scope.launch {
            try {
                try {
                    AppGraph.sync.run("pull")
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // The sync keeps its own status for the banners; the reload goes on.
                }
                load()
                loadJob?.join()
            } finally {
                refreshing = false
            }
        }
    }

    /** Replaces the listed row with the same id (a call changed elsewhere, e.g. a saved note). */
    fun apply(item: CallItem) {
        items = items.map { if (it.id == item.id) item else it }
    }
}

/** Uploads new calls when the Calls tab resumes, if there is a signed-in user with a tracked SIM. */
suspend fun syncCallsOnResume() {
    if (AppGraph.session.canTrack()) AppGraph.sync.run("resume")
}
