package dev.evtarix.nativeapp.device

import java.time.Instant
import java.time.ZoneId

/**
 * A time window from [start] to [end], with the local time zone that sets the day boundaries.
 */
data class HealthWindow(
    val start: Instant,
    val end: Instant,
    val zone: ZoneId,
) {
    companion object {
        /** A rolling 7-day window: from local 00:00 six days ago until now. */
        fun sevenDays(now: Instant, zone: ZoneId): HealthWindow {
            val today = now.atZone(zone).toLocalDate()
            // Today plus six earlier days make seven: at Wednesday 15:00, start is Thursday 00:00
            // of the previous week.
            val weekStart = today.minusDays(6).atStartOfDay(zone).toInstant()
            return HealthWindow(start = weekStart, end = now, zone = zone)
        }
    }
}
