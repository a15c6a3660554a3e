/*
 * Gives JavaScript a start and stop pair that registers and unregisters one WifiConnectionReceiver
 * for Wi-Fi state-change broadcasts. The receiver field holds the live instance, so repeated
 * starts add no extra registration. invalidate unregisters the receiver when the module is torn
 * down.
 */
package com.briravia.wifi

import android.content.IntentFilter
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class WifiModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private var receiver: WifiConnectionReceiver? = null

  override fun getName(): String {
    return "WifiModule"
  }

  @ReactMethod
  fun startMonitoring() {
    if (receiver == null) {
      receiver = WifiConnectionReceiver(reactContext)
      val filter = IntentFilter("android.net.wifi.STATE_CHANGE")
      reactContext.registerReceiver(receiver, filter)
    }
  }

  @ReactMethod
  fun stopMonitoring() {
    receiver?.let {
      reactContext.unregisterReceiver(it)
      // Cleared so that a later startMonitoring registers a fresh receiver.
      receiver = null
    }
  }

  override fun invalidate() {
    stopMonitoring()
  }
}
