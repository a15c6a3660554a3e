package com.briravia

import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.SoLoader
import java.lang.reflect.Proxy
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/**
 * Test-only: what a phone gives the app before MainApplication.onCreate goes on and the JVM lacks.
 * No Android .so files load here, and androidx.startup never initialises WorkManager.
 */
@Implements(Application::class)
class HostShadow : ShadowApplication() {
  @RealObject lateinit var application: Application

  @Implementation
  fun onCreate() {
    SoLoader.setInTestMode()
    ReactNativeFeatureFlagsForTests.setUp()
    WorkManagerTestInitHelper.closeWorkDatabase()
    WorkManagerTestInitHelper.initializeTestWorkManager(
      application, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
  }
}

/** The app as Robolectric created it from the manifest */
fun app(): MainApplication = RuntimeEnvironment.getApplication() as MainApplication

/** A promise as the JS side holds it: what the module resolved, or the code it rejected with */
class JsPromise {
  var resolved: Any? = null
  var rejectCode: String? = null
  val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
    if (method.name == "resolve") resolved = args?.get(0)
    if (method.name == "reject") rejectCode = args?.get(0) as? String
    null
  } as Promise
}

/** The one native module that [pkg] gives the JS */
fun module(pkg: ReactPackage) =
  pkg.createNativeModules(BridgeReactContext(app())).single() as ReactContextBaseJavaModule

/** Calls a module's @ReactMethod [method] as the JS does, with a promise last */
fun call(module: Any, method: String, vararg args: Any?): JsPromise {
  val js = JsPromise()
  module.javaClass.methods.single { it.name == method }.invoke(module, *args, js.promise)
  return js
}

/** Runs the main looper until [done] holds (work on other threads finishes a moment later) */
fun waitUntil(done: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (!done() && System.currentTimeMillis() < end) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(20)
  }
  assertTrue("timed out", done())
}
