/*
 * Listens for Wi-Fi broadcasts, reads the BSSID of the access point the device is currently joined
 * to, and emits a React Native device event to JavaScript when it matches one configured BSSID.
 */
package com.briravia.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

class WifiConnectionReceiver(
  private val reactContext: ReactApplicationContext
) : BroadcastReceiver() {

  private val TAG = "📡 WifiReceiver"

  // 🔧 Replace with the real BSSID of your Wi-Fi network
  private val targetBSSID = "00:11:22:33:44:55" // Example

  override fun onReceive(context: Context, intent: Intent) {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val connectionInfo = wifiManager.connectionInfo
    val currentBSSID = connectionInfo.bssid

    Log.d(TAG, "🔍 BSSID: $currentBSSID")

    // The null check comes first so an absent BSSID never reaches equals. The comparison ignores
    // case, so the same address written with upper-case or lower-case hex digits still matches.
    if (currentBSSID != null && currentBSSID.equals(targetBSSID, ignoreCase = true)) {
      Log.d(TAG, "✅ Connected to target WiFi BSSID")

      // Send event to React Native
      sendEvent("WiFiConnectedToTarget", null)
    }
  }

  /**
   * Events go through the device event emitter, so JavaScript listeners subscribe by this event
   * name. Here they receive a null payload.
   */
  private fun sendEvent(eventName: String, params: Any?) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }
}
