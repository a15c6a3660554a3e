package com.briravia.tracker

import android.location.Location
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that sends attendance for a received location and its accuracy.
 */
internal class SendLocationAttendance(
  private val service: TrackerService,
  private val loc: Location,
  private val acc: Float
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    service.sendAttendance(loc.latitude, loc.longitude, acc)
  }
}
