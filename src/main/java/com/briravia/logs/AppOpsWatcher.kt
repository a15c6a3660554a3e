package com.briravia.logs

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

class AppOpsWatcher(private val ctx: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<AppOpsManager.OnOpChangedListener>()

    fun start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val appOps = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val pkg = ctx.packageName
            val uid = ctx.applicationInfo.uid
            val opsToWatch = listOf(AppOpsManager.OPSTR_FINE_LOCATION, AppOpsManager.OPSTR_COARSE_LOCATION)
            for (op in opsToWatch) {
                runCatching {
                    val listener = AppOpsManager.OnOpChangedListener { changedOp, changedPkg ->
                        if (pkg == changedPkg && op == changedOp) {
                            mainHandler.post {
                                EventLogger.log("AppOps", "INFO", "opChanged: $changedOp", mapOf("package" to pkg, "uid" to uid))
                            }
                        }
                    }
                    listeners.add(listener)
                    appOps.startWatchingMode(op, pkg, listener)
                }.onFailure { e -> EventLogger.log("AppOps","ERROR","startWatchingMode failed: ${e.message}") }
            }
        }
    }

    fun stop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val appOps = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        listeners.forEach { runCatching { appOps.stopWatchingMode(it) } }
        listeners.clear()
    }
}
