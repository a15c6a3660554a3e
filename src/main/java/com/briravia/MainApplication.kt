package com.briravia

import android.app.Application
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.briravia.logs.AppOpsWatcher
import com.briravia.logs.EventLogger
import com.briravia.logs.EventLoggerPackage
import com.briravia.nativeStorage.NativeStoragePackage
import com.briravia.settings.DeviceSettingsPackage
import com.briravia.settings.SettingsPackage
import com.briravia.tracker.HealthCheckWorker
import com.briravia.tracker.TrackerKeeperWorker
import com.briravia.tracker.TrackerServicePackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import java.util.Calendar
import java.util.concurrent.TimeUnit

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): MutableList<ReactPackage> {
        val packages = PackageList(this).packages
          packages.add(NativeStoragePackage()) 
          packages.add(SettingsPackage())  
          packages.add(DeviceSettingsPackage()) 
          packages.add(TrackerServicePackage()) 
          packages.add(EventLoggerPackage())
            return packages
      }

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false

      override val isNewArchEnabled: Boolean = false
      override val isHermesEnabled: Boolean = true
    }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // initialize React Native runtime
    loadReactNative(this)

    // Initialize event logger (creates the log directory)
    EventLogger.init(this)

    // Start AppOps watcher; failures are ignored
    runCatching { AppOpsWatcher(this).start() }

    // --- TrackerKeeper: repeats every 15 minutes while network is connected ---
    val constraints: Constraints = Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build()

    val request: PeriodicWorkRequest =
      PeriodicWorkRequest
        .Builder(TrackerKeeperWorker::class.java, 15, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build()

    WorkManager
      .getInstance(this)
      .enqueueUniquePeriodicWork(
        "tracker_keeper",
        ExistingPeriodicWorkPolicy.KEEP,
        request
      )

    // --- Daily 07:00 health-check (PeriodicWork 24h with initial delay to 07:00 local) ---
    // We compute initial delay so first execution occurs at the next 07:00
    runCatching {
      val initialDelayMs = nextSevenAmDelayMillis()
      val healthCheckWork =
        PeriodicWorkRequest.Builder(HealthCheckWorker::class.java, 24, TimeUnit.HOURS)
          .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
          .build()

      WorkManager.getInstance(applicationContext)
        .enqueueUniquePeriodicWork(
          "health_check_7am",
          ExistingPeriodicWorkPolicy.UPDATE,
          healthCheckWork
        )
    }
  }

  /** Milliseconds from [now] to the next 07:00 local time */
  fun nextSevenAmDelayMillis(now: Calendar = Calendar.getInstance()): Long {
    val next = (now.clone() as Calendar).apply {
      set(Calendar.HOUR_OF_DAY, 7)
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
      if (!after(now)) add(Calendar.DAY_OF_MONTH, 1)
    }
    return next.timeInMillis - now.timeInMillis
  }
}
