package com.briravia.logs

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WorkManager worker that posts the event log (JSON lines) to the input "endpoint".
 */
class LogUploadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        val endpoint = inputData.getString("endpoint")
        if (endpoint.isNullOrBlank()) return ListenableWorker.Result.failure()
        return withContext(Dispatchers.IO) {
            try {
                val conn = URL(endpoint).openConnection() as HttpURLConnection
                val code = try {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-ndjson; charset=utf-8")
                    conn.outputStream.use { it.write(EventLogger.getLogs().toByteArray(Charsets.UTF_8)) }
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
                if (code in 200..299) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
            } catch (e: IOException) {
                EventLogger.log("LogUpload", "ERROR", "upload failed: ${e.message}")
                ListenableWorker.Result.retry()
            }
        }
    }
}
