/*
 * Pairs each health data category with the permission string that Health Connect's
 * HealthPermission.getReadPermission builds from its record class; LocalHealthSnapshot's granted
 * set is typed by these entries.
 */
package dev.evtarix.nativeapp.device

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord

/** The five data types read, each with its Health Connect read permission. */
enum class HealthType(val permission: String) {
    /**
     * Every entry carries only a read permission and never a write one.
     */
    STEPS(HealthPermission.getReadPermission(StepsRecord::class)),
    /**
     * Sleep is keyed to the session record class, SleepSessionRecord.
     */
    SLEEP(HealthPermission.getReadPermission(SleepSessionRecord::class)),
    EXERCISE(HealthPermission.getReadPermission(ExerciseSessionRecord::class)),
    WEIGHT(HealthPermission.getReadPermission(WeightRecord::class)),
    HEART(HealthPermission.getReadPermission(HeartRateRecord::class)),
}
