// Stand-in for Health Connect, the Android system service that Robolectric does not have
// (getSdkStatus answers SDK_UNAVAILABLE, getOrCreate throws). It is a Robolectric shadow of
// HealthConnectClient's companion, registered in src/test/resources/robolectric.properties with the
// package instrumented: Health Connect counts as available and each application gets one in-memory
// store. Records that a run or test inserts are held in memory, read and aggregated for real for the
// calls HealthReader makes; read permissions are granted by the run or test (standing for Health
// Connect's permission screen) and revoked through the client. Other calls are not served.
package dev.evtarix.stubs.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import java.util.WeakHashMap
import kotlin.reflect.KClass
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class HealthConnectStandIn {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient =
        stores.getOrPut(context.applicationContext) { Store() }

    class Store : HealthConnectClient, PermissionController {
        private val records = mutableListOf<Record>()
        private val granted = mutableSetOf<String>()

        /** What the user allows on Health Connect's permission screen. */
        fun grant(permissions: Set<String>) {
            granted += permissions
        }

        override val permissionController: PermissionController get() = this
        override suspend fun getGrantedPermissions(): Set<String> = granted.toSet()
        override suspend fun revokeAllPermissions() = granted.clear()

        override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse {
            this.records += records
            // Returns the ids the given records already carry in their metadata, whereas Health
            // Connect assigns each inserted record a new id and returns those.
            return InsertRecordsResponse(records.map { it.metadata.id })
        }

        override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
            val found = find(request.recordType, request.timeRangeFilter, request.dataOriginFilter)
                .sortedBy { span(it).first }
            val ordered = if (request.ascendingOrder) found else found.reversed()
            // The page token is always null, so records beyond pageSize are dropped; Health
            // Connect instead returns a token for reading the next page.
            return ReadRecordsResponse(ordered.take(request.pageSize), null)
        }

        override suspend fun aggregate(request: AggregateRequest): AggregationResult {
            // AggregateRequest keeps its fields internal to the library.
            fun <V> field(name: String) =
                AggregateRequest::class.java.getDeclaredField(name).apply { isAccessible = true }.get(request) as V
            val range = field<TimeRangeFilter>("timeRangeFilter")
            val filter = field<Set<DataOrigin>>("dataOriginFilter")
            val origins = mutableSetOf<DataOrigin>()
            fun <T : Record> of(type: KClass<T>) =
                find(type, range, filter).onEach { origins += it.metadata.dataOrigin }
            val bpm by lazy {
                of(HeartRateRecord::class).flatMap { it.samples }.map { it.time to it.beatsPerMinute }
                    .filter { inside(it.first, range) }.map { it.second }
            }
            // Only total steps, sleep and exercise duration totals and heart-rate minimum and
            // maximum are answered here; any other metric throws UnsupportedOperationException,
            // while Health Connect aggregates many more.
            val values = field<Set<AggregateMetric<*>>>("metrics").associate { metric ->
                metric.metricKey to when (metric) {
                    // Steps count in proportion to the part of each record inside the range.
                    StepsRecord.COUNT_TOTAL -> of(StepsRecord::class).takeIf { it.isNotEmpty() }
                        ?.sumOf { record -> length(record).let { if (it == 0L) record.count else record.count * overlap(record, range) / it } }
                    SleepSessionRecord.SLEEP_DURATION_TOTAL ->
                        of(SleepSessionRecord::class).takeIf { it.isNotEmpty() }?.sumOf { overlap(it, range) }
                    ExerciseSessionRecord.EXERCISE_DURATION_TOTAL ->
                        of(ExerciseSessionRecord::class).takeIf { it.isNotEmpty() }?.sumOf { overlap(it, range) }
                    HeartRateRecord.BPM_MIN -> bpm.minOrNull()
                    HeartRateRecord.BPM_MAX -> bpm.maxOrNull()
                    else -> throw UnsupportedOperationException(metric.metricKey)
                }
            }.filterValues { it != null }.mapValues { it.value!! }
            return AggregationResult(values, emptyMap(), origins)
        }

        /** Records of one type inside the range, as Health Connect would let this app read them. */
        private fun <T : Record> find(type: KClass<T>, range: TimeRangeFilter, origins: Set<DataOrigin>): List<T> {
            if (HealthPermission.getReadPermission(type) !in granted) throw SecurityException("no read permission")
            return records.filter { type.isInstance(it) }.map { type.java.cast(it) }
                .filter { origins.isEmpty() || it.metadata.dataOrigin in origins }
                .filter { span(it).let { (start, end) -> if (start == end) inside(start, range) else overlap(it, range) > 0 } }
        }

        /**
         * Record types other than these five throw UnsupportedOperationException here once stored,
         * so they cannot be read, unlike in Health Connect, which reads every record type.
         */
        private fun span(record: Record): Pair<Instant, Instant> = when (record) {
            is StepsRecord -> record.startTime to record.endTime
            is SleepSessionRecord -> record.startTime to record.endTime
            is ExerciseSessionRecord -> record.startTime to record.endTime
            is HeartRateRecord -> record.startTime to record.endTime
            is WeightRecord -> record.time to record.time
            else -> throw UnsupportedOperationException(record.javaClass.name)
        }

        private fun inside(time: Instant, range: TimeRangeFilter) =
            (range.startTime?.let { !time.isBefore(it) } ?: true) && (range.endTime?.let { time.isBefore(it) } ?: true)

        private fun length(record: Record) = span(record).let { Duration.between(it.first, it.second).toMillis() }

        /** Milliseconds of the record inside the range. */
        private fun overlap(record: Record, range: TimeRangeFilter): Long {
            val (start, end) = span(record)
            val from = range.startTime?.takeIf { it.isAfter(start) } ?: start
            val to = range.endTime?.takeIf { it.isBefore(end) } ?: end
            return maxOf(0L, Duration.between(from, to).toMillis())
        }

        /**
         * Updating, deleting, reading one record by id, grouped aggregation and change tokens all
         * throw UnsupportedOperationException in this stub; Health Connect performs each of them.
         */
        override suspend fun updateRecords(records: List<Record>) = throw UnsupportedOperationException()
        override suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>) =
            throw UnsupportedOperationException()
        override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) =
            throw UnsupportedOperationException()
        override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> =
            throw UnsupportedOperationException()
        override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest): List<AggregationResultGroupedByDuration> =
            throw UnsupportedOperationException()
        override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> =
            throw UnsupportedOperationException()
        override suspend fun getChangesToken(request: ChangesTokenRequest): String = throw UnsupportedOperationException()
        override suspend fun getChanges(changesToken: String): ChangesResponse = throw UnsupportedOperationException()
    }

    companion object {
        private val stores = WeakHashMap<Context, Store>()
    }
}
