/*
 * Checks the device-side rules for health loading, distribution channels and update manifests
 * without a phone or a real server. HealthSession is driven through the Source fake. A deferred
 * gate can hold its permissions call open, so a test can interleave two loads. Its failure field
 * makes read and revoke throw, so each exception can be matched to an error code.
 * HealthWindow.sevenDays is checked across time zones, DistributionPolicy against raw channel
 * strings, and UpdateReader against manifests served by a local HTTPS server.
 */
package dev.evtarix.nativeapp.device

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneId
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceRulesTest {
    /**
     * A one-minute window at the epoch in UTC; its bounds only matter because the fake echoes the
     * window back in its snapshot.
     */
    private val window = HealthWindow(Instant.EPOCH, Instant.EPOCH.plusSeconds(60), ZoneId.of("UTC"))

    /**
     * A non-null reason makes availability report the source as unusable. read sets steps to the
     * number of requested types, so a snapshot shows which load made it: one type gives 1, two
     * types give 2.
     */
    private class Source(var reason: String? = null, var granted: Set<HealthType> = setOf(HealthType.STEPS)) : HealthSource {
        var gate: CompletableDeferred<Unit>? = null
        var failure: Exception? = null
        override fun availability() = reason
        // The granted set is read before suspending on the gate, so a held load keeps the grants
        // that existed when it started, even if they change later.
        override suspend fun permissions(): Set<HealthType> = granted.also { gate?.await() }
        override suspend fun read(window: HealthWindow, types: Set<HealthType>) =
            failure?.let { throw it } ?: LocalHealthSnapshot(window, types, steps = types.size.toLong())
        override suspend fun revoke() { failure?.let { throw it } }
    }

    @Test
    fun aSupersededLoadNeitherStoresNorReturnsItsResult(): Unit = runBlocking {
        // The gate is set before the first load, so that load suspends inside permissions.
        val source = Source().apply { gate = CompletableDeferred() }
        val session = HealthSession(source)
        val first = async { session.load(window, setOf(HealthType.STEPS)) }
        // runBlocking is single-threaded, so yield lets the async block run up to its wait on the
        // gate.
        yield()
        val gate = source.gate!!
        // Clearing the gate lets the second load pass permissions without waiting.
        source.gate = null
        source.granted = setOf(HealthType.STEPS, HealthType.SLEEP)
        val second = session.load(window, setOf(HealthType.STEPS, HealthType.SLEEP))
        // Releasing the gate now makes the first load finish after the second; the null result and
        // the unchanged snapshot show the newer load wins.
        gate.complete(Unit)
        assertNull(first.await())
        assertSame(second, session.snapshot)
        assertEquals(2L, session.snapshot!!.steps)
    }

    @Test
    fun healthSessionErrors(): Unit = runBlocking {
        HealthSession(Source(reason = "android_14_required")).let {
            assertNull(it.load(window, setOf(HealthType.STEPS)))
            assertEquals("unavailable", it.error)
        }
        // Selected types that are not granted count as nothing allowed.
        HealthSession(Source()).let {
            assertNull(it.load(window, setOf(HealthType.WEIGHT)))
            assertEquals("permission_required", it.error)
        }
        // A SecurityException from read maps to permission_required, while any other exception
        // from read maps to unavailable.
        HealthSession(Source().apply { failure = SecurityException() }).let {
            assertNull(it.load(window, setOf(HealthType.STEPS)))
            assertEquals("permission_required", it.error)
        }
        HealthSession(Source().apply { failure = IllegalStateException() }).let {
            assertNull(it.load(window, setOf(HealthType.STEPS)))
            assertEquals("unavailable", it.error)
        }
        val source = Source()
        HealthSession(source).let {
            it.load(window, setOf(HealthType.STEPS))
            // The failure is set only after a successful load, so only revoke throws; the snapshot
            // is still cleared.
            source.failure = IllegalStateException()
            it.revoke()
            assertNull(it.snapshot)
            assertEquals("revoke_failed", it.error)
        }
    }

    @Test
    fun sevenDaysStartsAtLocalMidnightSixDaysBack() {
        val moscow = ZoneId.of("Europe/Moscow")
        val now = Instant.parse("2026-12-16T12:00:00Z")
        // Noon UTC is mid-afternoon in Moscow at UTC+3. Local midnight today is 21:00 UTC the
        // previous day, and six days before that is the expected start. The window ends at now,
        // not at midnight.
        assertEquals(HealthWindow(Instant.parse("2026-12-09T21:00:00Z"), now, moscow), HealthWindow.sevenDays(now, moscow))
        // Across the switch to summer time the window is shorter than 7 × 24 h.
        val berlin = ZoneId.of("Europe/Berlin")
        val spring = Instant.parse("2026-03-31T10:00:00Z")
        // Local noon under UTC+2 has its midnight at 22:00 UTC. Six days earlier the zone was
        // still UTC+1, so that midnight is 23:00 UTC; subtracting a fixed 6 × 24 h would give
        // 22:00 instead.
        assertEquals(Instant.parse("2026-03-24T23:00:00Z"), HealthWindow.sevenDays(spring, berlin).start)
    }

    @Test
    fun onlyDirectApkUpdatesExternally() {
        assertTrue(DistributionPolicy.externalUpdates("direct_apk"))
        // The match is exact and case-sensitive, so upper case and the empty string are both
        // refused.
        listOf("universal_apk", "rustore", "DIRECT_APK", "").forEach { assertFalse(DistributionPolicy.externalUpdates(it)) }
        assertEquals("RuStore", DistributionPolicy.storeName("rustore"))
        // storeName gives a display name only for the store channel and is null for both APK
        // channels.
        assertNull(DistributionPolicy.storeName("universal_apk"))
        assertNull(DistributionPolicy.storeName("direct_apk"))
    }

    @Test
    fun updateReaderReadsAManifestServedHere(): Unit = runBlocking {
        // The digest the reader is told to expect; every manifest carries the same value in
        // signer_sha256.
        val signer = "ab".repeat(32)
        // Builds a manifest for a version code, published a minute ago. By default the APK URL is
        // on the same host that serves the manifest.
        fun manifest(code: Int, apk: String = "https://localhost/evtarix-$code.apk") = JSONObject()
            .put("schema", "evtarix.android-update.v1").put("package", "com.evtarix.app")
            .put("version", "1.$code.0").put("version_code", code).put("apk_url", apk).put("bytes", 123456)
            .put("sha256", "cd".repeat(32)).put("signer_sha256", signer)
            .put("published_at", Instant.now().minusSeconds(60).toString())
            .put("notes_en", "Fixes").put("notes_ru", "Исправления").toString()
        // Relative to the installed code 30, these are a newer manifest, an equal one, and one
        // whose APK is on another host.
        val files = mapOf(
            "/newer.json" to manifest(31),
            "/equal.json" to manifest(30),
            "/elsewhere.json" to manifest(32, apk = "https://downloads.example/evtarix-32.apk"),
        )
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("standin.keystore")).use { load(it, "standin".toCharArray()) }
        }
        // The context has key managers only, since the server presents a certificate and does not
        // ask clients for one.
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "standin".toCharArray()) }.keyManagers, null, null)
        }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val body = files.getValue(exchange.requestURI.path).toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val reader = UpdateReader()
            // The nested runBlocking makes read callable inside the assertThrows lambda, which is
            // not a suspend context; 30 is the installed version code.
            fun read(path: String) = runBlocking { reader.read("https://localhost$path", "com.evtarix.app", signer, 30) }
            val update = read("/newer.json")!!
            assertEquals(31, update.code)
            assertEquals("https://localhost/evtarix-31.apk", update.apkUrl)
            // A manifest that is not newer than the installed code gives null rather than an
            // update.
            assertNull(read("/equal.json"))
            // An APK URL on a host other than the manifest's is rejected with an exception.
            assertThrows(IllegalArgumentException::class.java) { read("/elsewhere.json") }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
