package com.briravia.settings

import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DeviceSettingsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "DeviceSettings"

    @ReactMethod
    fun isLocationEnabled(promise: Promise) {
        promise.resolve(isLocationEnabled(reactContext))
    }

    companion object {
        /** Whether location is on; HealthCheckWorker uses the same check */
        fun isLocationEnabled(ctx: Context): Boolean {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return LocationManagerCompat.isLocationEnabled(lm)
        }
    }
}
