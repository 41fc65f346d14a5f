package dev.evtarix.nativeapp.data

import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The native account API over HTTPS under `origin/api/account/v1/native/`. Every failure is
 * thrown as NativeFailure; sign-in responses are read with grant.
 */
class HttpNativeApi(origin: String) : NativeApi {
    private val base = "${origin.trimEnd('/')}/api/account/v1/native"
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    override suspend fun checkService() = call("GET", "service", notFound = FailureKind.ServerVersion) {
        if (it.optString("transport") != "native-v1" || it.optString("meal_contract") != "kbju.meals.v3") {
            throw NativeFailure(FailureKind.ServerVersion)
        }
    }

    override suspend fun startEmail(email: String): EmailChallenge =
        call("POST", "email/start", body = JSONObject().put("email", email).toString()) {
            EmailChallenge(it.getString("challenge_id"), Instant.parse(it.getString("expires_at")), it.getInt("resend_seconds"))
        }

    override suspend fun verifyEmail(challenge: EmailChallenge, code: String): SessionGrant =
        call("POST", "email/verify", body = JSONObject().put("challenge_id", challenge.challengeId).put("code", code).toString(), read = ::grant)

    override suspend fun passwordLogin(email: String, password: String): SessionGrant =
        call("POST", "password", body = JSONObject().put("email", email).put("password", password).toString(), read = ::grant)

    override suspend fun session(secret: SessionSecret): DeviceSession = call("GET", "session", secret, read = ::session)

    override suspend fun profile(secret: SessionSecret): AccountProfile =
        call("GET", "profile", secret) { AccountProfile(ZoneId.of(it.getString("timezone"))) }

    override suspend fun diary(secret: SessionSecret, date: LocalDate): DiaryDay =
        call("GET", "diary/$date", secret) { day ->
            val meals = day.getJSONArray("meals")
            DiaryDay(
                LocalDate.parse(day.getString("date")), LocalDate.parse(day.getString("today")),
                day.getLong("revision"),
                (0 until meals.length()).map { meals.getJSONObject(it) }.map {
                    DiaryMeal(it.getString("public_id"), it.getString("name"), it.getString("time"),
                        it.getString("meal_type"), it.getString("quantity"), nutrition(it.getJSONObject("nutrition")))
                },
                nutrition(day.getJSONObject("totals")),
            ).also { require(it.date == date && it.revision >= 0) }
        }

    override suspend fun saveMeal(secret: SessionSecret, pending: PendingMeal): MealReceipt =
        call("POST", "meals", secret, pending.body) {
            MealReceipt(it.getString("public_id"), it.getLong("day_revision"))
        }

    override suspend fun logout(secret: SessionSecret) = call("POST", "logout", secret, "{}") {}

    private fun nutrition(json: JSONObject) =
        Nutrition(json.getDouble("protein"), json.getDouble("fat"), json.getDouble("carbs"), json.getDouble("kcal"))

    /**
     * Sends one request and reads its JSON object (empty for 204). Transport errors, statuses and
     * unreadable or off-contract bodies become NativeFailure.
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        secret: SessionSecret? = null,
        body: String? = null,
        notFound: FailureKind = FailureKind.Protocol,
        read: (JSONObject) -> T,
    ): T = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$base/$path").header("Accept", "application/json")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        secret?.let { request.header("Authorization", "Bearer ${it.reveal()}") }
        try {
            client.newCall(request.build()).execute().use { response ->
                val text = response.body?.string().orEmpty()
                when {
                    response.isSuccessful -> read(if (text.isBlank()) JSONObject() else JSONObject(text))
                    response.code == 429 -> throw NativeFailure(
                        FailureKind.RateLimited, response.header("Retry-After")?.trim()?.toIntOrNull() ?: 0,
                    )
                    else -> throw NativeFailure(
                        errors[runCatching { JSONObject(text).getString("error") }.getOrNull()]
                            ?: when (response.code) {
                                401 -> FailureKind.Unauthorized
                                404 -> notFound
                                in 500..599 -> FailureKind.Unavailable
                                else -> FailureKind.Protocol
                            },
                    )
                }
            }
        } catch (error: Exception) {
            throw when (error) {
                is NativeFailure, is CancellationException -> error
                is SSLException -> NativeFailure(FailureKind.Tls)
                is IOException -> NativeFailure(FailureKind.Network)
                else -> NativeFailure(FailureKind.Protocol)
            }
        }
    }

    companion object {
        private val errors = mapOf(
            "invalid_credentials" to FailureKind.InvalidCredentials,
            "invalid_code" to FailureKind.InvalidCode,
            "unknown_email" to FailureKind.ExistingAccount,
            "email_unavailable" to FailureKind.EmailUnavailable,
            "revision_conflict" to FailureKind.RevisionConflict,
            "idempotency_conflict" to FailureKind.Conflict,
            "invalid_input" to FailureKind.InvalidInput,
        )

        private fun session(json: JSONObject) = DeviceSession(
            json.getString("account_id"), json.getString("session_id"), Instant.parse(json.getString("expires_at")),
        )

        /**
         * Reads a grant as sign-in responses and SessionCodec write it; anything off that contract
         * throws.
         */
        fun grant(json: JSONObject): SessionGrant {
            require(json.getString("transport") == "native-v1" && json.getString("token_type") == "Bearer")
            require(json.getString("method") in setOf("email", "password"))
            return SessionGrant(session(json), SessionSecret(json.getString("access_token")))
        }
    }
}
