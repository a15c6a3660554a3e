package com.facebook.react

import android.content.Context
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * Loads React Native's native libraries. React Native's Gradle plugin generates this class;
 * this build has no Gradle, so it is written by hand (the new architecture is off).
 */
object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    SoLoader.init(context, OpenSourceMergedSoMapping)
  }
}
