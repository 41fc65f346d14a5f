/*
 * Fetches an update manifest with OkHttp on the IO dispatcher and checks it before handing it to
 * UpdateManifest.parse with the current time. It requires a 200 status, a body of at most 32768
 * bytes and strict UTF-8. Redirects are turned off, so a 3xx reply fails the status check.
 */
package dev.evtarix.nativeapp.device

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateReader {
    /**
     * Connect and read each time out after 10 seconds, and the whole call after 15.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun read(url: String, packageName: String, signer: String, installedCode: Int): UpdateManifest? = withContext(Dispatchers.IO) {
        require(url.isNotBlank())
        client.newCall(Request.Builder().url(url).header("Accept", "application/json").build()).execute().use { response ->
            require(response.code == 200)
            val body = response.body ?: throw IllegalStateException("unavailable")
            val length = body.contentLength()
            // A value of -1 means the length is unknown; a declared length over the cap is
            // rejected before any reading.
            require(length in -1..32_768)
            // Reads past the limit by at most one chunk so oversized bodies are detected below.
            val bytes = body.byteStream().use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                // Each pass starts at no more than 32768 bytes and adds up to 4096, so the buffer
                // holds at most 36864 bytes before the check below.
                while (output.size() <= 32_768) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            require(bytes.size <= 32_768)
            // Malformed bytes throw instead of being replaced.
            val text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
            // Instant.now() ties the publication-time check to the device clock.
            UpdateManifest.parse(text, url, packageName, signer, installedCode, Instant.now())
        }
    }
}
