package com.briravia.nativeStorage

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Key/value store that the JS fills; TrackerService reads "baseUrl" and "token" from it */
class NativeStorageModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "NativeStorage"

    private val prefs get() = reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @ReactMethod
    fun setItem(key: String, value: String, promise: Promise) {
        prefs.edit().putString(key, value).apply()
        promise.resolve(null)
    }

    @ReactMethod
    fun getItem(key: String, promise: Promise) {
        promise.resolve(prefs.getString(key, null))
    }

    companion object {
        const val PREFS_NAME = "NativeStorage"
    }
}
