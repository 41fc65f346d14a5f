/*
 * Reads health data from Health Connect for a time window, limited to the types whose permissions
 * are granted at that moment. availability gates every client call: client() fails its check
 * unless availability returns null, so permissions, read and revoke throw IllegalStateException
 * below Android 14 or when the SDK is not available. read requests steps, sleep, exercise and
 * heart-rate bounds in one aggregate call and fetches the newest weight record on its own. It then
 * checks the grants again before it builds the snapshot.
 */
package dev.evtarix.nativeapp.device

import android.content.Context
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

class HealthReader(private val context: Context) : HealthSource {
    /**
     * check throws IllegalStateException whenever availability returns a reason string, so no
     * caller reaches the SDK client on an unsupported device.
     */
    private fun client(): HealthConnectClient {
        check(availability() == null)
        return HealthConnectClient.getOrCreate(context)
    }

    override fun availability(): String? {
        // Below API 34 it returns a reason without querying the SDK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return "android_14_required"
        return try {
            // Any status other than SDK_AVAILABLE, or an exception from the status query, maps to
            // "unavailable".
            if (HealthConnectClient.getSdkStatus(context) ==
                HealthConnectClient.SDK_AVAILABLE
            ) {
                null
            } else {
                "unavailable"
            }
        } catch (_: Exception) {
            "unavailable"
        }
    }

    /**
     * Maps the granted permission strings back to HealthType entries, and drops any type whose
     * permission is missing.
     */
    override suspend fun permissions() = client().permissionController
        .getGrantedPermissions()
        .let { granted ->
            HealthType.entries.filter { it.permission in granted }.toSet()
        }

    override suspend fun read(window: HealthWindow, types: Set<HealthType>): LocalHealthSnapshot {
        val client = client()
        val granted = client.permissionController.getGrantedPermissions()
        // Requested types without a grant are dropped silently, e.g. {STEPS, WEIGHT} with only the
        // steps permission granted becomes {STEPS}.
        val allowed = types.filter { it.permission in granted }.toSet()
        val range = TimeRangeFilter.between(window.start, window.end)
        // HEART contributes two metrics (min and max) and every other aggregated type contributes
        // one, all served by a single aggregate request.
        val metrics = buildSet {
            if (HealthType.STEPS in allowed) add(StepsRecord.COUNT_TOTAL)
            if (HealthType.SLEEP in allowed) add(SleepSessionRecord.SLEEP_DURATION_TOTAL)
            if (HealthType.EXERCISE in allowed) add(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)
            if (HealthType.HEART in allowed) {
                add(HeartRateRecord.BPM_MIN)
                add(HeartRateRecord.BPM_MAX)
            }
        }
        // When no aggregated type is allowed, e.g. only WEIGHT, no aggregate call is made, and
        // steps, sleep, exercise, pulse and origins come out null or empty.
        val aggregate = metrics.takeIf { it.isNotEmpty() }?.let {
            client.aggregate(AggregateRequest(it, range))
        }
        val latestWeight = if (HealthType.WEIGHT in allowed) {
            // Descending order with a page size of 1 yields the most recent weight record in the
            // range, or null when there is none.
            client.readRecords(
                ReadRecordsRequest(
                    WeightRecord::class,
                    range,
                    ascendingOrder = false,
                    pageSize = 1
                )
            ).records.firstOrNull()
        } else {
            null
        }
        // Permissions may have been revoked while reading; refuse to return partial data.
        if (!client.permissionController.getGrantedPermissions().containsAll(allowed.map { it.permission })) {
            throw SecurityException()
        }
        // Durations are cut to whole minutes, e.g. 119 seconds becomes 1. origins lists aggregate
        // sources only; the weight source goes in weightOrigin.
        return LocalHealthSnapshot(
            window = window,
            granted = allowed,
            steps = aggregate?.get(StepsRecord.COUNT_TOTAL),
            sleepMinutes = aggregate?.get(SleepSessionRecord.SLEEP_DURATION_TOTAL)?.toMinutes(),
            exerciseMinutes = aggregate?.get(
                ExerciseSessionRecord.EXERCISE_DURATION_TOTAL
            )?.toMinutes(),
            pulseMin = aggregate?.get(HeartRateRecord.BPM_MIN),
            pulseMax = aggregate?.get(HeartRateRecord.BPM_MAX),
            weightKg = latestWeight?.weight?.inKilograms,
            weightAt = latestWeight?.time,
            weightOrigin = latestWeight?.metadata?.dataOrigin?.packageName,
            origins = aggregate?.dataOrigins?.map { it.packageName }?.toSet().orEmpty()
        )
    }

    /**
     * revokeAllPermissions drops every Health Connect permission the app holds, not only those
     * behind HealthType.
     */
    override suspend fun revoke() = client().permissionController.revokeAllPermissions()
}
