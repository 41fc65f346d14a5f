/*
 * Exercises the native data layer against local endpoints: session encoding and encrypted storage,
 * meal draft validation and request-body building, and the mapping of HTTP and transport failures
 * to FailureKind values. One shared grant and one soup draft feed all three tests. Failures come
 * from a loopback HttpServer whose status, Retry-After and body are switched before each call, and
 * from a raw socket that answers TLS with plain text.
 */
package dev.evtarix.nativeapp.data

import com.sun.net.httpserver.HttpServer
import dev.evtarix.stubs.keystore.AndroidKeyStoreStandIn
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Instant
import java.time.LocalDate
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeDataTest {
    /**
     * The nat_ prefix of this secret is what the storage check later searches for in the raw file
     * bytes.
     */
    private val grant = SessionGrant(
        DeviceSession("acc_1", "ses_1", Instant.parse("2030-01-01T00:00:00Z")), SessionSecret("nat_" + "a".repeat(43)),
    )
    private val soup = MealDraft("Soup", "250", "3", "2", "5", "40", "13:05", "lunch")

    @Test
    fun sessionCodecRoundTripAndEncryptedStore() {
        val pending = soup.operation(LocalDate.of(2026, 12, 1), 4, "key-1")
        val decoded = SessionCodec.decode(SessionCodec.encode(StoredSession(grant, pending)))
        assertEquals(grant.session, decoded.grant.session)
        assertEquals(grant.secret.reveal(), decoded.grant.secret.reveal())
        assertEquals(pending.body to pending.draft, decoded.pending!!.body to decoded.pending!!.draft)
        // A session saved without a pending operation must decode with pending null.
        assertNull(SessionCodec.decode(SessionCodec.encode(StoredSession(grant))).pending)
        // Replacing the format tag in the encoded text must make decode throw, so records written
        // in another format are rejected.
        assertThrows(Exception::class.java) {
            SessionCodec.decode(SessionCodec.encode(StoredSession(grant)).replace("native-v1", "web-v1"))
        }
        // The record is encrypted under the keystore key and bound to its origin.
        AndroidKeyStoreStandIn.install()
        val directory = RuntimeEnvironment.getApplication().noBackupFilesDir
        val store = EncryptedSessionStore(directory, "https://a.example", AndroidSessionKey())
        runBlocking { store.save(StoredSession(grant, pending)) }
        // Decoding as ISO-8859-1 maps each byte to exactly one char. Finding no nat_ therefore
        // shows that the secret is not stored as plain text.
        assertFalse(directory.resolve("native-session-v1").readBytes().toString(Charsets.ISO_8859_1).contains("nat_"))
        assertEquals(pending.body, runBlocking { store.load() }!!.pending!!.body)
        // A store for a different origin over the same directory must fail with a Storage
        // NativeFailure instead of returning the session.
        val other = runCatching { runBlocking { EncryptedSessionStore(directory, "https://b.example", AndroidSessionKey()).load() } }
        assertEquals(FailureKind.Storage, (other.exceptionOrNull() as NativeFailure).kind)
        runBlocking { store.clear() }
        assertNull(runBlocking { store.load() })
    }

    @Test
    fun mealDraftChecks() {
        // A comma decimal separator and up to three fraction digits are both accepted.
        assertTrue(soup.valid() && soup.copy(protein = "12,5", quantity = "0.125").valid())
        // Each copy breaks one rule: a blank, a 201-character or a multi-line name, a quantity of
        // zero, 5000.5 or four decimals, fat of 100.5, kcal of 1001, exponent notation, an hour of
        // 24, a one-digit hour, and an unknown meal type.
        listOf(
            soup.copy(name = " "), soup.copy(name = "a".repeat(201)), soup.copy(name = "So\nup"),
            soup.copy(quantity = "0"), soup.copy(quantity = "5000.5"), soup.copy(quantity = "1.2345"),
            soup.copy(fat = "100.5"), soup.copy(kcal = "1001"), soup.copy(carbs = "1e3"),
            soup.copy(time = "24:00"), soup.copy(time = "9:00"), soup.copy(mealType = "brunch"),
        ).forEach { assertFalse(it.toString(), it.valid()) }
        // operation requires a usable draft, so an empty quantity throws IllegalArgumentException
        // instead of producing a body.
        assertThrows(IllegalArgumentException::class.java) { soup.copy(quantity = "").operation(LocalDate.now(), 0) }
        // The body normalizes its input: quantity 150.50 is sent as the string 150.5, and protein
        // 12,5 becomes the number 12.5 under per_100.
        val body = JSONObject(soup.copy(quantity = "150.50", protein = "12,5").operation(LocalDate.now(), 2).body)
        val item = body.getJSONObject("meal").getJSONArray("items").getJSONObject(0)
        assertEquals("150.5" to 12.5, item.getString("quantity") to item.getJSONObject("per_100").getDouble("protein"))
    }

    @Test
    fun failuresMapToKinds() {
        // The handler reads this reply on every request, and failure replaces it just before each
        // call.
        var reply = Triple(200, "", "")
        val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        plain.createContext("/") { exchange ->
            val (status, retryAfter, body) = reply
            if (retryAfter.isNotEmpty()) exchange.responseHeaders.add("Retry-After", retryAfter)
            // A length of -1 tells HttpServer there is no body. Otherwise the length counts chars,
            // which equals the byte count only because these bodies are ASCII.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
            exchange.responseBody.write(body.toByteArray())
            exchange.close()
        }
        plain.start()
        val api = HttpNativeApi("http://localhost:${plain.address.port}")
        // Sets the reply, runs the call and returns the failure's kind and retrySeconds. A call
        // that succeeds or throws a different type makes the cast throw, which fails the test.
        fun failure(status: Int, body: String, retryAfter: String = "", call: suspend () -> Unit = { api.profile(grant.secret) }) =
            (runCatching { reply = Triple(status, retryAfter, body); runBlocking { call() } }.exceptionOrNull() as NativeFailure)
                .let { it.kind to it.retrySeconds }
        // Only this case sends Retry-After, and its 42 comes back as retrySeconds; every other
        // kind reports 0.
        assertEquals(FailureKind.RateLimited to 42, failure(429, "{}", "42"))
        assertEquals(FailureKind.Unauthorized to 0, failure(401, "{}"))
        assertEquals(FailureKind.Conflict to 0, failure(409, """{"error":"idempotency_conflict"}"""))
        assertEquals(FailureKind.Unavailable to 0, failure(502, "<html></html>"))
        // A 200 status is not enough: unparseable JSON and an unknown time zone both count as
        // Protocol.
        assertEquals(FailureKind.Protocol to 0, failure(200, "not json"))
        assertEquals(FailureKind.Protocol to 0, failure(200, """{"timezone":"Mars/Base"}"""))
        val signIn: suspend () -> Unit = { api.passwordLogin("a@b.example", "x") }
        val issued = JSONObject(SessionCodec.encode(StoredSession(grant)))
        // Starts from a properly encoded session, changes token_type to MAC, and expects sign-in
        // to reject the reply as Protocol.
        assertEquals(FailureKind.Protocol to 0, failure(200, issued.put("token_type", "MAC").toString(), call = signIn))
        // checkService maps both a missing endpoint and an unexpected transport version to
        // ServerVersion.
        assertEquals(FailureKind.ServerVersion to 0, failure(404, "", call = api::checkService))
        assertEquals(FailureKind.ServerVersion to 0, failure(200, """{"transport":"native-v2"}""", call = api::checkService))
        // A peer that answers a TLS handshake with plain HTTP.
        val raw = ServerSocket(0, 2, InetAddress.getLoopbackAddress())
        // Serves up to two connections and writes a plain HTTP reply to each, so the TLS handshake
        // fails and maps to Tls.
        thread(isDaemon = true) { repeat(2) { raw.accept().use { it.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray()) } } }
        assertEquals(FailureKind.Tls to 0, failure(200, "{}", call = HttpNativeApi("https://localhost:${raw.localPort}")::checkService))
        // Once the server is stopped, its port refuses connections, and that failure maps to
        // Network.
        plain.stop(0)
        assertEquals(FailureKind.Network to 0, failure(200, "{}", call = api::checkService))
    }
}
