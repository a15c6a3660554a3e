package com.briravia.tracker

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.briravia.JsPromise
import com.briravia.app
import com.briravia.call
import com.briravia.logs.EventLogger
import com.briravia.module
import com.briravia.nativeStorage.NativeStoragePackage
import com.briravia.stubs.AttendanceServer
import com.briravia.waitUntil
import com.briravia.wifi.WifiModule
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
  private val app = app()
  private val server = AttendanceServer(0, "secret")
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val serviceName = TrackerService::class.java.name

  @After
  fun stopServer() = server.stop()

  /** The JS side stores the server's address and token, as the app does at login */
  private fun login(token: String) {
    val storage = module(NativeStoragePackage())
    call(storage, "setItem", "baseUrl", "http://127.0.0.1:${server.port()}")
    call(storage, "setItem", "token", token)
  }

  private fun connectWifi(bssid: String) {
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setBSSID(bssid)
    shadowOf(info).setSSID("Office")
    shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
    shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
  }

  private fun title(n: Notification) = n.extras.getString(Notification.EXTRA_TITLE)

  @Test
  fun startAndStopFromJs() {
    val module = TrackerServiceModule(BridgeReactContext(app))
    val refused = JsPromise().also { module.startService(it.promise) }
    assertEquals("PERMISSION_ERROR", refused.rejectCode)
    assertNull(shadowOf(app).nextStartedService)

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val started = JsPromise().also { module.startService(it.promise) }
    assertEquals(true, started.resolved)
    assertEquals(serviceName, shadowOf(app).nextStartedService.component!!.className)
    val service = Robolectric.buildService(TrackerService::class.java).create().get()
    assertEquals("در حال پایش حضور", title(shadowOf(service).lastForegroundNotification))

    module.stopService(JsPromise().promise)
    assertEquals(serviceName, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun wifiAndLocationAttendance() {
    login("secret")
    connectWifi("AA:BB:CC:DD:EE:FF")
    val controller = Robolectric.buildService(TrackerService::class.java).create().startCommand(0, 1).startCommand(0, 2)
    val texts = { notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) } }
    waitUntil { texts().any { it!!.startsWith("Attendance #1 recorded") } }
    assertEquals(listOf("aa:bb:cc:dd:ee:ff"), server.records.map { JSONObject(it).getString("bssid") })
    assertTrue(texts().toString(), texts().any { it!!.contains("aa:bb:cc:dd:ee:ff") })

    val location = Location("fused").apply { latitude = 35.7; longitude = 51.4; accuracy = 12f }
    controller.get().locationCallback.onLocationResult(LocationResult.create(listOf(location)))
    waitUntil { server.records.size == 2 }
    val record = JSONObject(server.records[1])
    assertEquals(listOf(35.7, 51.4, 12.0), listOf(record.getDouble("lat"), record.getDouble("lon"), record.getDouble("accuracy")))
    controller.destroy()
  }

  @Test
  fun attendanceNeedsStoredTokenAcceptedByServer() {
    val service = Robolectric.buildService(TrackerService::class.java).get()
    runBlocking { service.sendAttendanceByBssidSimple("aa") }
    assertTrue(EventLogger.getLogs().contains("attendance not sent"))

    login("wrong")
    runBlocking { service.sendAttendanceByBssidSimple("aa") }
    assertTrue(EventLogger.getLogs().contains("attendance refused: HTTP 401"))
    assertTrue(server.records.isEmpty() && notifications.allNotifications.isEmpty())
  }

  @Test
  fun keeperWorkerStartsService() {
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("tracker_keeper").get().single()
    val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
    driver.setAllConstraintsMet(work.id)
    driver.setPeriodDelayMet(work.id)
    waitUntil { shadowOf(app).peekNextStartedService() != null }
    assertEquals(serviceName, shadowOf(app).nextStartedService.component!!.className)
  }

  @Test
  fun healthCheck() {
    val location = shadowOf(app.getSystemService(LocationManager::class.java))
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val cm = shadowOf(connectivity)
    val runCheck = {
      val request = OneTimeWorkRequest.Builder(HealthCheckWorker::class.java).build()
      WorkManager.getInstance(app).enqueue(request)
      waitUntil { WorkManager.getInstance(app).getWorkInfoById(request.id).get()!!.state.isFinished }
      notifications.getNotification(2001)
    }
    location.setLocationEnabled(false)
    assertEquals("موقعیت مکانی خاموش است", title(runCheck()))

    location.setLocationEnabled(true)
    val network = connectivity.activeNetwork!!
    cm.setActiveNetworkInfo(null)
    assertEquals("اتصال اینترنت برقرار نیست", title(runCheck()))

    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    cm.setActiveNetworkInfo(connectivity.getNetworkInfo(network))
    cm.setNetworkCapabilities(network, caps)
    assertNull(runCheck())
  }

  @Test
  fun wifiModuleEmitsForTargetBssid() {
    val events = mutableListOf<String>()
    val context = object : BridgeReactContext(app) {
      @Suppress("UNCHECKED_CAST")
      override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        object : DeviceEventManagerModule.RCTDeviceEventEmitter {
          override fun emit(eventName: String, data: Any?) { events += eventName }
        } as T
    }
    WifiModule(context).startMonitoring()
    connectWifi("aa:bb:cc:dd:ee:ff")
    app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(events.isEmpty())
    connectWifi("00:11:22:33:44:55")
    app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
    waitUntil { events == listOf("WiFiConnectedToTarget") }
  }

  @Test
  fun netWatcher() {
    val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
    wifi.setStartScanSucceeds(true)
    wifi.setScanResults(listOf(ScanResult().apply { SSID = "Home" }))
    val found = mutableListOf<Boolean>()
    var ssid: String? = null
    val watcher = NetWatcher(app) { name, _ -> ssid = name }
    watcher.scanNearbyWifi("Office") { found += it }
    wifi.setScanResults(listOf(ScanResult().apply { SSID = "Office" }))
    shadowOf(Looper.getMainLooper()).idle()
    watcher.scanNearbyWifi("Home") { found += it }
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(true, false), found)

    connectWifi("aa:bb:cc:dd:ee:ff")
    watcher.forceReadNow()
    assertEquals("Office", ssid)
  }
}
