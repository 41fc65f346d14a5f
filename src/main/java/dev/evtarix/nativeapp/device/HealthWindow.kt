package dev.evtarix.nativeapp.device

import java.time.Instant
import java.time.ZoneId

/**
 * Ein Zeitfenster von [start] bis [end] mit der lokalen Zeitzone für die Tagesgrenzen.
 */
data class HealthWindow(
    val start: Instant,
    val end: Instant,
    val zone: ZoneId,
) {
    companion object {
        /** Rollendes 7-Tage-Fenster: von 00:00 (lokal) vor sechs Tagen bis jetzt. */
        fun sevenDays(now: Instant, zone: ZoneId): HealthWindow {
            val today = now.atZone(zone).toLocalDate()
            // Today plus six earlier days make seven: at Wednesday 15:00, start is Thursday 00:00
            // of the previous week.
            val weekStart = today.minusDays(6).atStartOfDay(zone).toInstant()
            return HealthWindow(start = weekStart, end = now, zone = zone)
        }
    }
}
