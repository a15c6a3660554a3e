/*
 * Reports the device's current Wi-Fi SSID and BSSID through the single onWifiChanged callback,
 * sending nulls when Wi-Fi is lost or cannot be read. start registers a Wi-Fi-only network
 * callback and stop removes it; its availability and validated-capability events schedule a read
 * 600 ms later on the main looper, while forceReadNow reads at once. Each read prefers the
 * network's transport info on Android Q and later, then falls back to WifiManager connection info.
 * scanNearbyWifi is a separate one-shot scan check that does not touch the registered callback.
 */
package com.briravia.tracker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * onWifiChanged can get the same values more than once for one network, because both onAvailable
 * and a validated capability change schedule their own read.
 */
class NetWatcher(
    private val ctx: Context,
    private val onWifiChanged: (ssid: String?, bssid: String?) -> Unit
) {
    private val cm: ConnectivityManager =
        ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards start and stop, so the callback is registered at most once and is unregistered only
     * while it is registered.
     */
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            maybeReadWifi(network, "onAvailable")
        }
        // Any lost network that matched the Wi-Fi request clears the values, without checking
        // which network it was.
        override fun onLost(network: Network) {
            onWifiChanged(null, null)
        }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Only a validated Wi-Fi network triggers a read; until validation the event is just
            // logged, so the first read may come from onAvailable alone.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    maybeReadWifi(network, "onCapabilitiesChanged(VALIDATED)")
                } else {
                    Log.d("NetWatcher", "WiFi not validated yet")
                }
            }
        }
    }

    fun start() {
        if (registered) return
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        cm.registerNetworkCallback(req, callback)
        // The initial read gives the caller a value at once: the active network, which may be any
        // transport, is read after the usual delay, or nulls are sent right away when there is
        // none.
        registered = true
        // initial read
        cm.activeNetwork?.let { maybeReadWifi(it, "start(activeNetwork)") }
            ?: onWifiChanged(null, null)
    }

    // Starts a WiFi scan and checks whether the target SSID is among the scan results
    fun scanNearbyWifi(targetSsid: String, onFound: (Boolean) -> Unit) {
        // The application context is used for the WifiManager and the receiver, so neither is tied
        // to a short-lived context.
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The results are read once the scan has delivered them
        val receiver = object : BroadcastReceiver() {
            // Unregistering first makes the receiver one-shot, so only the first results broadcast
            // after registration is handled.
            override fun onReceive(context: Context, intent: Intent) {
                ctx.applicationContext.unregisterReceiver(this)
                // The match is an exact, case-sensitive comparison of each result's SSID with
                // targetSsid.
                val found = wm.scanResults.any { it.SSID == targetSsid }
                Log.d("NetWatcher", "scanNearbyWifi: target=$targetSsid found=$found")
                onFound(found)
            }
        }
        ctx.applicationContext.registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))

        // When startScan returns false, no results broadcast is awaited: the receiver is removed
        // and onFound(false) is called synchronously.
        val success = wm.startScan()
        if (!success) {
            ctx.applicationContext.unregisterReceiver(receiver)
            Log.d("NetWatcher", "WiFi scan failed to start")
            onFound(false)
        }
    }

    fun stop() {
        if (!registered) return
        cm.unregisterNetworkCallback(callback)
        registered = false
    }

    private fun maybeReadWifi(network: Network, reason: String) {
        // The 600 ms delay lets connection details settle before reading; if the network is gone
        // by then, readWifiFrom falls back or reports nulls.
        mainHandler.postDelayed({ readWifiFrom(network, reason) }, 600)
    }

    /** Reads the current WiFi info immediately, without the delay used by the callbacks */
    fun forceReadNow() {
        // The active network may be non-Wi-Fi, in which case its transport info is not a WifiInfo
        // and readWifiFrom relies on WifiManager.
        val n = cm.activeNetwork
        if (n != null) {
            readWifiFrom(n, "forceReadNow(activeNetwork)")
        } else {
            // no active network yet; try fallback so caller gets immediate data if possible
            readWifiFallback("forceReadNow(noActiveNetwork)")
        }
    }

    private fun readWifiFrom(network: Network, reason: String) {
        try {
            val caps = cm.getNetworkCapabilities(network)
            var ssid: String? = null
            var bssid: String? = null

            // Before Q the transport info is not read, so ssid stays null and the WifiManager
            // branch always runs; trimming quotes turns "\"Office\"" into Office.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val info = caps?.transportInfo as? WifiInfo
                if (info != null) {
                    ssid = info.ssid?.trim('"')
                    bssid = info.bssid
                }
            }

            // Fall back to WifiManager when the capabilities gave no usable SSID/BSSID;
            // only non-blank values from it replace the current ones
            if (ssid.isNullOrBlank() || ssid == "<unknown ssid>" || bssid == "") {
                val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val w = wm.connectionInfo
                // Only a finished association (COMPLETED) is trusted; otherwise the values from
                // transport info are kept, even a placeholder such as "<unknown ssid>".
                if (w != null && w.supplicantState == SupplicantState.COMPLETED) {
                    val fallbackSsid = w.ssid?.trim('"')
                    val fallbackBssid = w.bssid
                    // The values are merged field by field: with ssid "<unknown ssid>" and bssid
                    // "aa:bb", a fallback of "Office" and a blank BSSID gives Office and aa:bb.
                    if (!fallbackSsid.isNullOrBlank()) ssid = fallbackSsid
                    if (!fallbackBssid.isNullOrBlank()) bssid = fallbackBssid
                } else {
                    Log.d("NetWatcher", "Supplicant not COMPLETED yet")
                }
            }

            Log.d("NetWatcher", "[$reason] ssid=$ssid bssid=$bssid")
            onWifiChanged(ssid, bssid)
        } catch (e: Exception) {
            Log.e("NetWatcher", "readWifiFrom error: ${e.message}")
            // Any exception during the read is reported to the caller as no Wi-Fi.
            onWifiChanged(null, null)
        }
    }

    private fun readWifiFallback(reason: String) {
        try {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val w = wm.connectionInfo
            val state = w?.supplicantState
            val completed = (state == SupplicantState.COMPLETED)

            // When association is not complete, both values are null even if the connection info
            // still holds old ones.
            val ssid = if (completed) w?.ssid?.trim('"') else null
            val bssid = if (completed) w?.bssid else null

            Log.d("NetWatcher", "[$reason] (fallback) ssid=$ssid bssid=$bssid suppCompleted=$completed")
            onWifiChanged(ssid, bssid)
        } catch (e: Exception) {
            Log.e("NetWatcher", "readWifiFallback error: ${e.message}")
            onWifiChanged(null, null)
        }
    }
}
