/*
 * Starts TrackerService each time WorkManager runs this job and always returns success, so
 * WorkManager does not retry that run.
 */
package com.briravia.tracker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * WorkManager worker that (re)starts the TrackerService.
 */
class TrackerKeeperWorker(ctx: Context, params: WorkerParameters)
  : CoroutineWorker(ctx, params) {
  override suspend fun doWork(): ListenableWorker.Result {
    TrackerService.start(applicationContext)
    return ListenableWorker.Result.success()
  }
}
