package com.obvivo.app.sync

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obvivo.app.AppGraph

/** Background worker — just runs the shared SyncEngine. */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as Application
        // Workers may start in a fresh process, so the graph must be initialised before session or
        // sync is used.
        AppGraph.init(app)

        // Safety gate: never sync when the session does not allow tracking.
        if (!AppGraph.session.canTrack()) {
            // Returning success rather than failure means a periodic request simply waits for its
            // next interval.
            return Result.success()
        }

        val trigger = inputData.getString(SyncScheduler.KEY_TRIGGER) ?: "worker"
        // A failed retryable run retries until runAttemptCount reaches 5, with exponential backoff
        // from 30 seconds. After that, and for non-retryable failures, it reports success so
        // WorkManager stops retrying.
        return when (val out = AppGraph.sync.run(trigger)) {
            is SyncOutcome.Failed -> if (out.retryable && runAttemptCount < 5) Result.retry() else Result.success()
            else -> Result.success()
        }
    }
}
