package com.briravia.logs

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

object EventLogger {
    private lateinit var appContext: Context
    private val writeLock = ReentrantLock()

    // Call in Application.onCreate
    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        // ensure log directory exists
        try {
            val f = internalLogFile()
            f.parentFile?.mkdirs()
        } catch (e: Throwable) {
            // swallow - logging init shouldn't crash app
        }
        // rotate if needed
        rotateIfLarge()
    }

    private fun internalLogFile(): File {
        return File(appContext.filesDir, "event_logs.jsonl")
    }

    private fun externalLogFile(): File {
        // external app-specific dir: no permissions needed, not shared to other apps
        val base = appContext.getExternalFilesDir(null) ?: appContext.filesDir
        val dir = File(base, "logs")
        dir.mkdirs()
        return File(dir, "event_logs.jsonl")
    }

    private fun rotateIfLarge(maxBytes: Long = 2 * 1024 * 1024L) {
        val f = internalLogFile()
        if (f.exists() && f.length() > maxBytes) {
            val ts = System.currentTimeMillis()
            val rotated = File(f.parentFile, "event_logs_${ts}.jsonl")
            runCatching { f.copyTo(rotated, overwrite = true) }
            runCatching { f.delete() } // start fresh
        }
    }

    /**
     * Log a single JSON event to internal storage (appends).
     * data: optional key/value pairs (convert to JSON object)
     */
    fun log(tag: String, level: String, message: String, data: Map<String, Any?>? = null) {
        if (!::appContext.isInitialized) return
        val ts = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date())
        val obj = JSONObject()
            .put("time", ts)
            .put("level", level)
            .put("tag", tag)
            .put("message", message)
            .put("device", JSONObject().put("brand", Build.BRAND).put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT))
        if (data != null) {
            obj.put("data", JSONObject(data))
        }
        val fileLine = obj.toString() + "\n"
        writeLock.withLock {
            rotateIfLarge()
            // write failures are ignored to avoid crashing the app
            runCatching {
                val f = internalLogFile()
                FileOutputStream(f, true).use { fos ->
                    fos.write(fileLine.toByteArray(Charsets.UTF_8))
                    fos.flush()
                }
            }
        }
    }

    /** Read last N lines (returns joined string) */
    fun getLogs(limit: Int = 500): String {
        if (!::appContext.isInitialized) return ""
        val f = internalLogFile()
        if (!f.exists()) return ""
        val lines = f.readLines(Charsets.UTF_8)
        val last = if (lines.size > limit) lines.subList(lines.size - limit, lines.size) else lines
        return last.joinToString("\n")
    }

    /** Export current internal logs to app-specific external dir and return absolute path */
    fun exportToExternal(): String {
        if (!::appContext.isInitialized) return ""
        val internal = internalLogFile()
        val ext = externalLogFile()
        if (runCatching { internal.copyTo(ext, overwrite = true) }.isFailure) return ""
        return ext.absolutePath
    }

    /** Clear local log file */
    fun clear() {
        if (!::appContext.isInitialized) return
        runCatching { internalLogFile().delete() }
    }
}
