// Stand-in for the native account API server (the "/api/account/v1/native/" endpoints that
// HttpNativeApi calls): an in-memory HTTPS server on this machine with the accounts it is started
// with, email codes it generates and writes to its log instead of mailing them, session tokens,
// per-day diaries with revisions, idempotent meal saves and logout. Its key comes from
// -Dstandin.keystore (made by the build with keytool); runs point app.mealtracker.example at it.
package dev.evtarix.stubs.nativeapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

data class Account(val email: String, val password: String, val timezone: String)

class NativeApiServer private constructor(accounts: List<Account>) : AutoCloseable {
    private class Refused(val status: Int, val error: String, val retryAfter: Long? = null) : Exception(error)
    private class Session(val accountId: String, val account: Account, val sessionId: String, val expiresAt: Instant)
    private class Challenge(val email: String, val code: String, val expiresAt: Instant)
    private class Day(var revision: Long = 0, val meals: MutableList<JSONObject> = mutableListOf())

    private val random = SecureRandom()
    private val accounts = accounts.associateBy { it.email.lowercase() }
    private val accountIds = this.accounts.mapValues { "acc_${token(9)}" }
    private val challenges = mutableMapOf<String, Challenge>()
    private val lastSent = mutableMapOf<String, Instant>()
    private val sessions = mutableMapOf<String, Session>()
    private val days = mutableMapOf<Pair<String, LocalDate>, Day>()
    private val receipts = mutableMapOf<Pair<String, String>, Pair<String, JSONObject>>()
    private lateinit var server: HttpsServer
    private lateinit var executor: ExecutorService

    /** Every line the server logged, email codes included ("email code for <email>: <code>"). */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Test control: while true, meal saves are stored but the connection closes with no receipt. */
    @Volatile var dropReceipts = false

    /** The codes sent to this email, oldest first, read from the log. */
    fun codes(email: String): List<String> = synchronized(log) { log.toList() }.mapNotNull {
        Regex("email code for (\\S+): ([0-9]{8})").matchEntire(it)?.groupValues
            ?.takeIf { group -> group[1] == email.lowercase() }?.get(2)
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun log(line: String) {
        log += line
        println("[native-api stand-in] $line")
    }

    private fun token(bytes: Int) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = try {
                synchronized(this) {
                    route(exchange.requestMethod, exchange.requestURI.path.removePrefix(PREFIX),
                        exchange.requestHeaders.getFirst("Authorization"), body)
                }
            } catch (refused: Refused) {
                refused.retryAfter?.let { exchange.responseHeaders.add("Retry-After", it.toString()) }
                return exchange.respond(refused.status, JSONObject().put("error", refused.error))
            } catch (error: Exception) {
                return exchange.respond(400, JSONObject().put("error", "invalid_input"))
            }
            // Closing without a response drops the connection, as a lost receipt would.
            if (reply !== DROPPED) exchange.respond(if (reply == null) 204 else 200, reply)
        } finally {
            exchange.close()
        }
    }

    private fun HttpExchange.respond(status: Int, json: JSONObject?) {
        val bytes = json?.toString()?.toByteArray() ?: ByteArray(0)
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }

    private fun route(method: String, path: String, authorization: String?, body: String): JSONObject? {
        val now = Instant.now()
        when ("$method $path") {
            "GET service" -> return JSONObject().put("transport", "native-v1").put("meal_contract", "kbju.meals.v3")
            "POST email/start" -> {
                val email = JSONObject(body).getString("email").trim().lowercase()
                if (email !in accounts) throw Refused(404, "unknown_email")
                lastSent[email]?.let { sent ->
                    val wait = Duration.between(now, sent.plusSeconds(RESEND_SECONDS)).toSeconds()
                    if (wait > 0) throw Refused(429, "rate_limited", wait)
                }
                lastSent[email] = now
                val id = "ch_${token(16)}"
                val code = (0 until 8).joinToString("") { random.nextInt(10).toString() }
                challenges[id] = Challenge(email, code, now.plus(CODE_LIFETIME))
                log("email code for $email: $code")
                return JSONObject().put("challenge_id", id).put("expires_at", challenges[id]!!.expiresAt.toString())
                    .put("resend_seconds", RESEND_SECONDS)
            }
            "POST email/verify" -> {
                val request = JSONObject(body)
                val challenge = challenges[request.getString("challenge_id")]
                if (challenge == null || !now.isBefore(challenge.expiresAt) || challenge.code != request.getString("code")) {
                    throw Refused(400, "invalid_code")
                }
                challenges.remove(request.getString("challenge_id"))
                return signIn(accounts.getValue(challenge.email), "email", now)
            }
            "POST password" -> {
                val request = JSONObject(body)
                val account = accounts[request.getString("email").trim().lowercase()]
                if (account == null || account.password != request.getString("password")) {
                    throw Refused(401, "invalid_credentials")
                }
                return signIn(account, "password", now)
            }
        }
        val token = authorization?.removePrefix("Bearer ")
        val session = sessions[token]?.takeIf { now.isBefore(it.expiresAt) } ?: throw Refused(401, "unauthorized")
        return when {
            "$method $path" == "GET session" -> JSONObject().put("account_id", session.accountId)
                .put("session_id", session.sessionId).put("expires_at", session.expiresAt.toString())
            "$method $path" == "GET profile" -> JSONObject().put("timezone", session.account.timezone)
            "$method $path" == "POST logout" -> {
                sessions.remove(token)
                log("session ${session.sessionId} revoked")
                null
            }
            "$method $path" == "POST meals" -> save(session, body)
            method == "GET" && path.startsWith("diary/") -> day(session, LocalDate.parse(path.removePrefix("diary/")))
            else -> throw Refused(404, "not_found")
        }
    }

    private fun signIn(account: Account, method: String, now: Instant): JSONObject {
        val access = "nat_${token(32)}"
        val session = Session(accountIds.getValue(account.email.lowercase()), account, "ses_${token(12)}",
            now.plus(SESSION_LIFETIME).truncatedTo(ChronoUnit.SECONDS))
        sessions[access] = session
        log("session ${session.sessionId} opened for ${account.email} by $method")
        return JSONObject().put("account_id", session.accountId).put("session_id", session.sessionId)
            .put("expires_at", session.expiresAt.toString()).put("method", method).put("transport", "native-v1")
            .put("token_type", "Bearer").put("access_token", access)
    }

    private fun day(session: Session, date: LocalDate): JSONObject {
        val day = days[session.accountId to date] ?: Day()
        val totals = listOf("protein", "fat", "carbs", "kcal").fold(JSONObject()) { json, name ->
            json.put(name, day.meals.sumOf { it.getJSONObject("nutrition").getDouble(name) })
        }
        return JSONObject().put("date", date.toString())
            .put("today", LocalDate.now(ZoneId.of(session.account.timezone)).toString())
            .put("revision", day.revision).put("meals", JSONArray(day.meals)).put("totals", totals)
    }

    private fun save(session: Session, body: String): JSONObject {
        val request = JSONObject(body)
        val key = session.accountId to request.getString("idempotency_key")
        receipts[key]?.let { (earlier, receipt) ->
            if (earlier != body) throw Refused(409, "idempotency_conflict")
            return if (dropReceipts) DROPPED else receipt
        }
        val meal = request.getJSONObject("meal")
        val item = meal.getJSONArray("items").getJSONObject(0)
        val per100 = item.getJSONObject("per_100")
        val quantity = item.getString("quantity").toDouble()
        require(request.getString("contract_version") == "kbju.meals.v3" && quantity > 0 &&
            meal.getJSONArray("items").length() == 1)
        val day = days.getOrPut(session.accountId to LocalDate.parse(meal.getString("meal_date"))) { Day() }
        if (request.getLong("expected_revision") != day.revision) throw Refused(409, "revision_conflict")
        val publicId = "meal_${token(12)}"
        day.meals += JSONObject().put("public_id", publicId).put("name", item.getString("name"))
            .put("time", meal.getString("local_time")).put("meal_type", meal.getString("meal_type"))
            .put("quantity", item.getString("quantity"))
            .put("nutrition", listOf("protein", "fat", "carbs", "kcal").fold(JSONObject()) { json, name ->
                json.put(name, per100.getDouble(name) * quantity / 100)
            })
        day.revision += 1
        val receipt = JSONObject().put("public_id", publicId).put("day_revision", day.revision)
        receipts[key] = body to receipt
        log("meal $publicId saved on ${meal.getString("meal_date")}, revision ${day.revision}")
        return if (dropReceipts) DROPPED else receipt
    }

    companion object {
        private const val PREFIX = "/api/account/v1/native/"
        private const val RESEND_SECONDS = 60L
        private val CODE_LIFETIME = Duration.ofMinutes(10)
        private val SESSION_LIFETIME = Duration.ofDays(30)
        private val DROPPED = JSONObject()

        /**
         * Serves HTTPS on 127.0.0.1:port with the key in -Dstandin.keystore (PKCS12, password
         * "standin"); close() stops it.
         */
        fun start(accounts: List<Account>, port: Int = 443): NativeApiServer = NativeApiServer(accounts).apply {
            val password = "standin".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply {
                File(System.getProperty("standin.keystore")).inputStream().use { load(it, password) }
            }
            val context = SSLContext.getInstance("TLS")
            context.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
            executor = Executors.newCachedThreadPool()
            server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.httpsConfigurator = HttpsConfigurator(context)
            server.executor = executor
            server.createContext(PREFIX, ::handle)
            server.start()
            log("serving https://app.mealtracker.example:$port$PREFIX for ${accounts.joinToString { it.email }}")
        }
    }
}
