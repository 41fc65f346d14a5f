/*
 * Serves web assets bundled in the APK to a WebView, but only those listed in a build manifest and
 * only while each file's SHA-256 digest still matches the manifest. The constructor reads and
 * checks the manifest, builds a map from asset name to expected digest, and creates a
 * SharedRequestPolicy from the same names, so routing and serving agree on one allowlist. Any
 * manifest problem throws from init, so no instance exists. `response` re-hashes the file on every
 * call, picks a content type from the extension, and adds security headers. For HTML it can also
 * insert a start script after `<head>`; every refusal returns the 403 from `denied()`.
 */
package dev.evtarix.nativeapp.shared

import android.content.res.AssetManager
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import org.json.JSONObject

class SharedBundle(
    private val assets: AssetManager,
    private val origin: String,
) {
    /**
     * Maps each served asset name to its manifest digest; filled once in init and only read
     * afterwards.
     */
    private val expected: Map<String, String>
    val policy: SharedRequestPolicy

    init {
        // The whole manifest is read into memory; a missing asset or malformed JSON throws here
        // and aborts construction.
        val manifest = JSONObject(assets.open("build-manifest.json").bufferedReader().use { it.readText() })
        require(manifest.getString("schema") == "kbju.webapp-build.v1" && manifest.getBoolean("minified"))
        val outputs = manifest.getJSONObject("outputs")
        val publicAssets = manifest.getJSONObject("assets")
        // The declared file_count must equal the number of output entries, so a manifest whose
        // count disagrees is rejected.
        require(outputs.length() == manifest.getInt("file_count"))
        expected = outputs.keys().asSequence().associate {
            // Each output is served under its entry in "assets" when there is one, otherwise under
            // its own key; names that are absolute or contain ".." are rejected.
            val name = publicAssets.optString(it, it).also { asset ->
                require(asset.matches(Regex("")) && !asset.startsWith("/") && !asset.contains(".."))
            }
            val digest = outputs.getString(it)
            require(digest.matches(Regex("")))
            name to digest
        }
        // Two outputs mapped to the same asset name are rejected.
        require(expected.size == outputs.length())
        // The policy receives exactly the allowlisted names, so any path it resolves to an asset
        // has a digest in `expected`.
        policy = SharedRequestPolicy(origin, expected.keys)
    }

    fun response(name: String, head: Boolean = false, documentStartScript: String? = null): WebResourceResponse {
        // Names absent from the manifest are refused without opening any asset.
        val hash = expected[name] ?: return denied()
        var bytes = assets.open(name).use { it.readBytes() }
        // The digest is recomputed on each request and compared as a string, so a changed asset
        // file is refused rather than served.
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
        if (actual != hash) return denied()
        // The type comes from the text after the last dot; for example "app.min.js" gives "js", so
        // text/javascript. A name with no dot uses the whole name and falls through to
        // octet-stream.
        val type = when (name.substringAfterLast('.')) {
            "html" -> "text/html"; "css" -> "text/css"; "js" -> "text/javascript"; "json" -> "application/json"
            "svg" -> "image/svg+xml"; "png" -> "image/png"; "webp" -> ""; "avif" -> "image/avif"
            "woff" -> "font/woff"; "woff2" -> "font/woff2"; "jpg", "jpeg" -> "image/jpeg"; "ico" -> "image/x-icon"
            else -> "application/octet-stream"
        }
        val headers = buildMap {
            put("Cache-Control", "no-store")
            put("X-Content-Type-Options", "nosniff")
            put("Referrer-Policy", "no-referrer")
            // The CSP is sent only on HTML; its connect-src allows just the account API prefixes
            // and the share path on the origin, matching the routes SharedRequestPolicy permits.
            if (type == "text/html") put(
                "Content-Security-Policy",
                "default-src 'none'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src " +
                    "'self' data: blob:; font-src 'self'; connect-src $origin/api/account/v1/ " +
                    "$origin/api/account/v2/merge/ $origin/share/r/; media-src 'self' blob:; worker-src 'none'; " +
                    "frame-src 'none'; object-src 'none'; base-uri 'self'; form-action 'none'; frame-ancestors 'none'",
            )
        }
        // Injection happens after the digest check, so the hash covers the file as shipped, not
        // the modified page.
        if (type == "text/html" && documentStartScript != null) {
            // Insert the start script right after the opening <head> tag.
            val document = String(bytes, Charsets.UTF_8)
            // A page with no `<head>` tag is refused rather than served without the script.
            val head = Regex("<head\\b[^>]*>", RegexOption.IGNORE_CASE).find(document) ?: return denied()
            // Escaping "</script" in any letter case keeps the injected text from closing its own
            // script element early.
            val safeScript = documentStartScript.replace("</script", "<\\/script", ignoreCase = true)
            bytes = (
                document.substring(0, head.range.last + 1) +
                    "<script>$safeScript</script>" +
                    document.substring(head.range.last + 1)
                ).toByteArray(Charsets.UTF_8)
        }
        // HEAD requests get the same status, type and headers with an empty body.
        return WebResourceResponse(type, "UTF-8", 200, "", headers, ByteArrayInputStream(if (head) ByteArray(0) else bytes))
    }

    companion object {
        fun denied() = WebResourceResponse(
            "text/plain", "UTF-8", 403, "Forbidden",
            mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0)),
        )
    }
}
