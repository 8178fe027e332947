package com.obvivo.app.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Schedules background syncs via WorkManager.
 *
 *  - ensurePeriodic: a 15min periodic sync (the floor WorkManager allows).
 *  - syncSoon: a one-time pass, optionally delayed, replacing any pending one.
 */
object SyncScheduler {

    private const val PERIODIC = "fq-sync-periodic"
    private const val ONE_TIME = "fq-sync-soon"

    const val KEY_TRIGGER = "trigger"

    /**
     * Both requests wait for any connected network; without it, runs would start offline and fail.
     */
    private fun constraints(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Idempotent — KEEP so repeated enqueues don't stack or reset the schedule. */
    fun ensurePeriodic(ctx: Context) {
        val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInputData(workDataOf(KEY_TRIGGER to "periodic"))
            .build()
        // Enqueue errors, such as WorkManager not being initialised, are swallowed, so scheduling
        // is best effort and callers get no signal.
        runCatching {
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }

    /**
     * A delay of 0 runs as soon as the network constraint is met.
     */
    fun syncSoon(ctx: Context, trigger: String, delaySeconds: Long = 0) {
        val req = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(constraints())
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInputData(workDataOf(KEY_TRIGGER to trigger))
            .build()
        runCatching {
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(ONE_TIME, ExistingWorkPolicy.REPLACE, req)
        }
    }

    /** Stop all background sync work, both periodic and one-time. */
    fun cancelAll(ctx: Context) {
        runCatching {
            WorkManager.getInstance(ctx).apply {
                // Both unique names are cancelled; a later ensurePeriodic or syncSoon schedules
                // work again.
                cancelUniqueWork(PERIODIC)
                cancelUniqueWork(ONE_TIME)
            }
        }
    }
}
