/*
 * Builds the app's notifications on two channels. One is a low-importance tracker channel for the
 * ongoing foreground notice and for ad-hoc pushes. The other is a default-importance health
 * channel for a single replaceable warning that opens the location settings. Each builder first
 * makes sure its channel exists, and the channels are only created on Android O and later.
 * showLocationOff and cancelLocationOff share one fixed id, so the warning is shown, replaced and
 * removed in place.
 */
package com.briravia.tracker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.briravia.R

object TrackerNotification {
  /**
   * The channel id is public so other code can post on the same tracker channel.
   */
  const val CHANNEL_ID = "radkan_tracker"
  const val CHANNEL_NAME = "Radkan Tracker"
  private const val HEALTH_CHANNEL_ID = "radkan_health"
  private const val HEALTH_CHANNEL_NAME = "Radkan Health"
  private const val NOTIF_ID_LOCATION_OFF = 2001

  fun ensureChannel(ctx: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (nm.getNotificationChannel(CHANNEL_ID) == null) {
        nm.createNotificationChannel(
          NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        )
      }
    }
  }

  /**
   * The notification is ongoing, so the user cannot swipe it away while it is shown.
   */
  fun foreground(ctx: Context): Notification {
    ensureChannel(ctx)
    return NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("در حال پایش حضور")
      .setContentText("لوکیشن و شبکه در حال بررسی است")
      .setOngoing(true).build()
  }

  fun push(ctx: Context, title: String, text: String) {
    ensureChannel(ctx)
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(text)
      .setAutoCancel(true).build()
    // The id is the current time modulo 100000 ms, for example 1700000123456 gives 23456, so
    // pushes usually stack; two pushes in the same millisecond, or exactly a multiple of 100 s
    // apart, share an id and the later one replaces the earlier.
    nm.notify((System.currentTimeMillis() % 100000).toInt(), n)
  }

  private fun ensureHealthChannel(ctx: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (nm.getNotificationChannel(HEALTH_CHANNEL_ID) == null) {
        nm.createNotificationChannel(
          NotificationChannel(HEALTH_CHANNEL_ID, HEALTH_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
        )
      }
    }
  }

  /**
   * Repeated calls replace the same notification because they reuse NOTIF_ID_LOCATION_OFF;
   * cancelLocationOff removes it.
   */
  fun showLocationOff(ctx: Context, customMessage: String? = null) {
    ensureHealthChannel(ctx)
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    // Request code 201 together with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE
    // is required when targeting Android 12 and later.
    val pi = PendingIntent.getActivity(
      ctx, 201, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    
    // The keywords are checked in order and the first match wins; a null message skips both checks
    // and uses the generic title.
    val title = when {
      customMessage?.contains("اینترنت") == true -> "اتصال اینترنت برقرار نیست"
      customMessage?.contains("Location") == true -> "موقعیت مکانی خاموش است"
      else -> "مشکل در تنظیمات"
    }
    
    // Without a custom message, the default text asks the user to turn on Location.
    val text = customMessage ?: "برای ثبت خودکار حضور، لطفاً Location را روشن کنید."
    
    val noti = NotificationCompat.Builder(ctx, HEALTH_CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(text)
      .setAutoCancel(true)
      .setContentIntent(pi)
      .addAction(0, "باز کردن تنظیمات", pi)
      .build()
    nm.notify(NOTIF_ID_LOCATION_OFF, noti)
  }

  fun cancelLocationOff(ctx: Context) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.cancel(NOTIF_ID_LOCATION_OFF)
  }
}
