package com.briravia.tracker

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that sends attendance for a normalized BSSID.
 */
internal class SendBssidAttendance(
  private val service: TrackerService,
  private val normalized: String
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    service.sendAttendanceByBssidSimple(normalized)
  }
}
