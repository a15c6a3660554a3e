package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * The packages of the app's dependencies. React Native's Gradle plugin generates this class
 * (autolinking); this build has no Gradle, so it is written by hand.
 */
class PackageList(private val reactNativeHost: ReactNativeHost) {
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(MainReactPackage())
}
