package com.briravia

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.briravia.logs.EventLogger
import com.briravia.logs.EventLoggerPackage
import com.briravia.logs.LogUploadWorker
import com.briravia.nativeStorage.NativeStoragePackage
import com.briravia.settings.DeviceSettingsPackage
import com.briravia.settings.SettingsPackage
import com.briravia.stubs.AttendanceServer
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.shell.MainReactPackage
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = app()

  private fun logFile() = File(app.filesDir, "event_logs.jsonl")

  @Test
  fun appStartsFromManifest() {
    EventLogger.log("Test", "INFO", "after start")
    assertTrue(logFile().exists())
    val wm = WorkManager.getInstance(app)
    for (name in listOf("tracker_keeper", "health_check_7am")) {
      val work = wm.getWorkInfosForUniqueWork(name).get().single()
      assertEquals(WorkInfo.State.ENQUEUED, work.state)
      assertTrue(work.periodicityInfo != null)
    }
    val at = { h: Int, m: Int -> Calendar.getInstance().apply { set(2026, 0, 10, h, m, 0); set(Calendar.MILLISECOND, 0) } }
    assertEquals(30 * 60_000L, app.nextSevenAmDelayMillis(at(6, 30)))
    assertEquals(24 * 3_600_000L, app.nextSevenAmDelayMillis(at(7, 0)))
    assertEquals(23 * 3_600_000L, app.nextSevenAmDelayMillis(at(8, 0)))

    assertEquals(MainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
    assertEquals(R.style.AppTheme, app.applicationInfo.theme)
    assertEquals("briravia", MainActivity::class.java.getDeclaredMethod("getMainComponentName").invoke(MainActivity()))
  }

  @Test
  fun hostGivesTheModules() {
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val packages = getPackages.invoke(app.reactNativeHost) as List<ReactPackage>
    assertTrue(packages.any { it is MainReactPackage })
    val names = packages.filter { it !is MainReactPackage }
      .flatMap { it.createNativeModules(BridgeReactContext(app)) }.map { it.name }
    assertEquals(setOf("NativeStorage", "Settings", "DeviceSettings", "TrackerServiceModule", "WifiModule", "EventLogger"), names.toSet())
  }

  @Test
  fun eventLoggerModule() {
    val logger = module(EventLoggerPackage())
    call(logger, "log", "Home", "INFO", "opened", JavaOnlyMap.of("user", "u1"))
    val logs = call(logger, "getLogs", 10).resolved as String
    assertTrue(logs, logs.contains("\"message\":\"opened\"") && logs.contains("\"user\":\"u1\""))
    val exported = File(call(logger, "exportToExternal").resolved as String)
    assertEquals(logFile().readText(), exported.readText())
    call(logger, "clear")
    assertEquals("", call(logger, "getLogs", 10).resolved)
  }

  @Test
  fun logUpload() {
    val server = AttendanceServer(0, "t")
    try {
      EventLogger.log("A", "INFO", "first")
      EventLogger.log("B", "INFO", "second")
      val logger = module(EventLoggerPackage())
      val tag = LogUploadWorker::class.java.name
      val works = { WorkManager.getInstance(app).getWorkInfosByTag(tag).get() }
      call(logger, "uploadToEndpoint", "http://127.0.0.1:${server.port()}/logs")
      waitUntil { works().single().state.isFinished }
      assertEquals(WorkInfo.State.SUCCEEDED, works().single().state)
      assertEquals(2, server.logLines.size)
      assertTrue(server.logLines[0].contains("first") && server.logLines[1].contains("second"))

      call(logger, "uploadToEndpoint", " ")
      waitUntil { works().all { it.state.isFinished } }
      assertEquals(1, works().count { it.state == WorkInfo.State.FAILED })
    } finally {
      server.stop()
    }
  }

  @Test
  fun appOpsChangeIsLogged() {
    shadowOf(app.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OPSTR_FINE_LOCATION, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)
    waitUntil { logFile().exists() && logFile().readText().contains("opChanged: ${AppOpsManager.OPSTR_FINE_LOCATION}") }
  }

  @Test
  fun nativeStorage() {
    val storage = module(NativeStoragePackage())
    call(storage, "setItem", "baseUrl", "http://server")
    assertEquals("http://server", call(storage, "getItem", "baseUrl").resolved)
    assertNull(call(storage, "getItem", "missing").resolved)
  }

  @Test
  fun openLocationSettings() {
    call(module(SettingsPackage()), "openLocationSettings")
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.action)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun isLocationEnabled() {
    val settings = module(DeviceSettingsPackage())
    val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    location.setLocationEnabled(false)
    assertEquals(false, call(settings, "isLocationEnabled").resolved)
    location.setLocationEnabled(true)
    assertEquals(true, call(settings, "isLocationEnabled").resolved)
  }
}
