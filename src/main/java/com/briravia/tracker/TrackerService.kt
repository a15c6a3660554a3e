package com.briravia.tracker

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import com.briravia.logs.EventLogger
import com.briravia.nativeStorage.NativeStorageModule
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Foreground service that sends attendance by Wi-Fi (BSSID) and by location to the server
 * whose address and token the JS stored in NativeStorage.
 */
class TrackerService : Service() {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private lateinit var netWatcher: NetWatcher
  private lateinit var fusedClient: FusedLocationProviderClient
  private var lastBssid: String? = null

  internal val locationCallback = object : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
      val loc = result.lastLocation ?: return
      scope.launch(block = SendLocationAttendance(this@TrackerService, loc, loc.accuracy))
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    startForeground(NOTIF_ID, TrackerNotification.foreground(this))
    netWatcher = NetWatcher(this) { _, bssid ->
      val normalized = bssid?.trim()?.lowercase()
      if (!normalized.isNullOrEmpty() && normalized != lastBssid) {
        lastBssid = normalized
        scope.launch(block = SendBssidAttendance(this, normalized))
      }
    }
    netWatcher.start()
    startLocationUpdates()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    netWatcher.forceReadNow()
    return START_STICKY
  }

  override fun onDestroy() {
    netWatcher.stop()
    runCatching { fusedClient.removeLocationUpdates(locationCallback) }
    scope.cancel()
    super.onDestroy()
  }

  @SuppressLint("MissingPermission")
  private fun startLocationUpdates() {
    fusedClient = LocationServices.getFusedLocationProviderClient(this)
    val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LOCATION_INTERVAL_MS).build()
    runCatching { fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper()) }
      .onFailure { e -> EventLogger.log(TAG, "ERROR", "requestLocationUpdates failed: ${e.message}") }
  }

  suspend fun sendAttendance(lat: Double, lon: Double, acc: Float) =
    postAttendance(JSONObject().put("lat", lat).put("lon", lon).put("accuracy", acc.toDouble()))

  suspend fun sendAttendanceByBssidSimple(bssid: String) =
    postAttendance(JSONObject().put("bssid", bssid))

  private suspend fun postAttendance(body: JSONObject): Unit = withContext(Dispatchers.IO) {
    val prefs = getSharedPreferences(NativeStorageModule.PREFS_NAME, Context.MODE_PRIVATE)
    val baseUrl = prefs.getString("baseUrl", null)
    val token = prefs.getString("token", null)
    if (baseUrl.isNullOrBlank() || token.isNullOrBlank()) {
      EventLogger.log(TAG, "WARN", "attendance not sent: baseUrl or token missing", mapOf("body" to body.toString()))
      return@withContext
    }
    runCatching {
      val conn = URL("${baseUrl.trimEnd('/')}/attendance").openConnection() as HttpURLConnection
      try {
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        if (code in 200..299) {
          val message = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optString("message")
          TrackerNotification.push(this@TrackerService, "ثبت حضور", message)
          EventLogger.log(TAG, "INFO", "attendance sent", mapOf("body" to body.toString(), "message" to message))
        } else {
          EventLogger.log(TAG, "ERROR", "attendance refused: HTTP $code", mapOf("body" to body.toString()))
        }
      } finally {
        conn.disconnect()
      }
    }.onFailure { e -> EventLogger.log(TAG, "ERROR", "attendance failed: ${e.message}", mapOf("body" to body.toString())) }
  }

  companion object {
    private const val TAG = "TrackerService"
    private const val NOTIF_ID = 1001
    private const val LOCATION_INTERVAL_MS = 60_000L

    fun start(ctx: Context) {
      ContextCompat.startForegroundService(ctx, Intent(ctx, TrackerService::class.java))
    }

    fun stop(ctx: Context) {
      ctx.stopService(Intent(ctx, TrackerService::class.java))
    }
  }
}
