package com.briravia.tracker

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.briravia.settings.DeviceSettingsModule

/**
 * Daily WorkManager worker: warns when location is off or there is no internet, else clears the warning.
 */
class HealthCheckWorker(ctx: Context, params: WorkerParameters)
  : CoroutineWorker(ctx, params) {
  override suspend fun doWork(): ListenableWorker.Result {
    when {
      !DeviceSettingsModule.isLocationEnabled(applicationContext) ->
        TrackerNotification.showLocationOff(applicationContext, "برای ثبت خودکار حضور، لطفاً Location را روشن کنید.")
      !hasInternet() ->
        TrackerNotification.showLocationOff(applicationContext, "برای ثبت خودکار حضور، لطفاً اینترنت را وصل کنید.")
      else -> TrackerNotification.cancelLocationOff(applicationContext)
    }
    return ListenableWorker.Result.success()
  }

  private fun hasInternet(): Boolean {
    val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }
}
