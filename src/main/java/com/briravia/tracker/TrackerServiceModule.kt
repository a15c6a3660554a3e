/*
 * Exposes TrackerService to JavaScript as a native module with promise-based start and stop calls.
 * startService checks for fine location permission before starting and resolves true on success.
 * Any exception is turned into a rejection with an error code instead of crashing the bridge.
 */
package com.briravia.tracker

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * React Native bridge for TrackerService
 * Allows starting/stopping the tracker from JavaScript
 */
class TrackerServiceModule(private val reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {
    
    /**
     * JavaScript looks up the module by this exact name, so renaming it breaks callers.
     */
    override fun getName(): String = "TrackerServiceModule"
    
    /**
     * Start TrackerService
     */
    @ReactMethod
    fun startService(promise: Promise) {
        try {
            // Check if we have required permissions
            if (!hasLocationPermissions()) {
                // The promise is rejected and the service is not started.
                promise.reject("PERMISSION_ERROR", "Location permissions not granted")
                return
            }
            
            // Runs with the React application context; an exception thrown here becomes a
            // START_SERVICE_ERROR rejection carrying the exception message.
            TrackerService.start(reactContext)
            
            Log.d("TrackerServiceModule", "TrackerService started successfully")
            promise.resolve(true)
            
        } catch (e: Exception) {
            Log.e("TrackerServiceModule", "Failed to start TrackerService: ${e.message}")
            promise.reject("START_SERVICE_ERROR", e.message)
        }
    }
    
    /**
     * Stop TrackerService
     */
    @ReactMethod
    fun stopService(promise: Promise) {
        try {
            // Stopping needs no permission check, so it can be called at any time.
            TrackerService.stop(reactContext)
            
            Log.d("TrackerServiceModule", "TrackerService stopped successfully")
            promise.resolve(true)
            
        } catch (e: Exception) {
            Log.e("TrackerServiceModule", "Failed to stop TrackerService: ${e.message}")
            promise.reject("STOP_SERVICE_ERROR", e.message)
        }
    }
    
    /**
     * Check if location permissions are granted
     */
    private fun hasLocationPermissions(): Boolean {
        // Only fine location is checked: a grant of coarse location alone fails this check, and
        // background location is not checked at all.
        return ContextCompat.checkSelfPermission(
            reactContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }
}
