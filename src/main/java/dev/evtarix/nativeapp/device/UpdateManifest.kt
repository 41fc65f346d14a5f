/*
 * Turns a raw JSON update manifest into an UpdateManifest, but only after checking it against the
 * installed package, the expected signer, the clock and the manifest URL. Each check is a require,
 * so any mismatch throws rather than returning null. Null means the manifest is valid but not
 * newer than the installed version.
 */
package dev.evtarix.nativeapp.device

import java.net.URI
import java.time.Instant
import org.json.JSONObject

data class UpdateManifest(
    val version: String,
    val code: Int,
    val apkUrl: String,
    val bytes: Long,
    val sha256: String,
    val notesRu: String,
    val notesEn: String,
) {
    companion object {
        fun parse(raw: String, manifestUrl: String, packageName: String, signer: String, installedCode: Int, now: Instant): UpdateManifest? {
            // The limit counts UTF-8 bytes and matches the 32768-byte cap in UpdateReader.
            require(raw.toByteArray().size <= 32 * 1024)
            val value = JSONObject(raw)
            val expected = setOf("schema", "package", "version", "version_code", "apk_url", "bytes", "sha256", "signer_sha256", "published_at", "notes_en", "notes_ru")
            // The keys must match exactly, so both a missing key and an extra key fail.
            require(value.keys().asSequence().toSet() == expected)
            require(value.getString("schema") == "evtarix.android-update.v1" && value.getString("package") == packageName)
            // The caller's signer must equal the manifest's value and also be 64 lowercase hex
            // characters.
            require(value.getString("signer_sha256") == signer && signer.matches(Regex("[a-f0-9]{64}")))
            // Allow up to five minutes of clock skew for the publication time.
            require(!Instant.parse(value.getString("published_at")).isAfter(now.plusSeconds(300)))
            // version_code must be a JSON integer, not a string or a double, and bytes must print
            // as a decimal with no sign or leading zero.
            require(value.opt("version_code") is Int && value.opt("bytes")?.toString()?.matches(Regex("[1-9][0-9]*")) == true)
            val code = value.getInt("version_code")
            require(code > 0)
            val bytes = value.getLong("bytes")
            // 314_572_800 is 300 × 1024 × 1024, so this caps the size at 300 MiB.
            require(bytes in 1..314_572_800)
            val sha = value.getString("sha256")
            require(sha.matches(Regex("[a-f0-9]{64}")))
            val version = value.getString("version")
            // The version must start with a digit and be at most 64 characters long.
            require(version.matches(Regex("[0-9][A-Za-z0-9.+_-]{0,63}")))
            val manifest = URI(manifestUrl)
            val apk = URI(value.getString("apk_url"))
            require(manifest.scheme == "https" && !manifest.host.isNullOrBlank() && manifest.rawUserInfo == null && manifest.port == -1 && manifest.rawQuery == null && manifest.rawFragment == null)
            // The APK must be served over HTTPS from the same host as the manifest.
            require(apk.scheme == "https" && apk.host == manifest.host && apk.port == -1 && apk.rawUserInfo == null && apk.rawQuery == null && apk.rawFragment == null)
            val path = apk.rawPath
            // Percent-escapes are rejected, and so are paths that change when normalized; for
            // example, "/a/../b.apk" normalizes to "/b.apk" and fails.
            require(path.startsWith("/") && path.endsWith(".apk") && !path.contains('%') && apk.normalize().rawPath == path)
            val ru = value.getString("notes_ru")
            val en = value.getString("notes_en")
            listOf(ru, en).forEach { require(it.length <= 6000 && !it.contains('\u0000')) }
            // For example, with installedCode 42, a code of 42 gives null and a code of 43 gives a
            // manifest.
            return if (code <= installedCode) null else UpdateManifest(version, code, apk.toString(), bytes, sha, ru, en)
        }
    }
}
