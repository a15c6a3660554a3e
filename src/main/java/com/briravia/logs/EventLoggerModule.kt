package com.briravia.logs

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class EventLoggerModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "EventLogger"

    @ReactMethod
    fun log(tag: String, level: String, message: String, data: ReadableMap?, promise: Promise) {
        val map = data?.toHashMap() ?: emptyMap<String, Any?>()
        EventLogger.log(tag, level, message, map)
        promise.resolve(null)
    }

    @ReactMethod
    fun getLogs(limit: Int, promise: Promise) {
        promise.resolve(EventLogger.getLogs(limit))
    }

    @ReactMethod
    fun exportToExternal(promise: Promise) {
        promise.resolve(EventLogger.exportToExternal())
    }

    @ReactMethod
    fun clear(promise: Promise) {
        EventLogger.clear()
        promise.resolve(null)
    }

    @ReactMethod
    fun uploadToEndpoint(endpoint: String, promise: Promise) {
        val input = Data.Builder().putString("endpoint", endpoint).build()
        val work = OneTimeWorkRequest.Builder(LogUploadWorker::class.java).setInputData(input).build()
        WorkManager.getInstance(reactContext).enqueue(work)
        promise.resolve(null)
    }
}
