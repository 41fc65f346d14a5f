/*
 * Stores one StoredSession as an AES-GCM encrypted record in a private directory, using keys from
 * a SessionKey. Every public operation goes through guarded, which moves work to the IO
 * dispatcher, serializes calls with one mutex and turns any non-cancellation error into a Storage
 * NativeFailure. The associated data binds each record to its origin, so a record written for one
 * origin fails authentication under another. save writes a temporary file and then atomically
 * replaces the record, load reverses that encoding, and clear deletes the key and the files.
 */
package dev.evtarix.nativeapp.data

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedSessionStore(
    directory: File,
    origin: String,
    private val key: SessionKey,
) : SessionStore {
    private val file = File(directory, "native-session-v1")
    private val temporary = File(directory, "native-session-v1.new")
    /**
     * This is bound into every GCM tag on save and checked on load, so changing this string or the
     * origin makes existing records unreadable.
     */
    private val associatedData = "evtarix-native-session-v1|$origin".toByteArray()
    /**
     * Serializes load, save and clear within this instance only, so separate instances over the
     * same directory are not coordinated.
     */
    private val mutex = Mutex()

    constructor(context: Context, origin: String) : this(
        context.noBackupFilesDir, origin, AndroidSessionKey(),
    )

    override suspend fun load(): StoredSession? = guarded {
        if (!file.exists()) return@guarded null
        // The bounded read makes an oversized file fail before decryption instead of being loaded
        // whole.
        val bytes = file.inputStream().use { it.readBytesLimited(65_536) }
        // Record layout: format byte, 12-byte GCM nonce, ciphertext with 16-byte tag.
        require(bytes.size >= 29) { "The stored record is too small" }
        // The size check above accepts 29 = 1 + 12 + 16 bytes, which is an empty plaintext. Only
        // format 1 is understood.
        require(bytes[0] == 1.toByte()) { "Unsupported stored-session format" }
        // This is declared outside the try so the finally block can wipe the decrypted bytes even
        // when decoding throws.
        var plain: ByteArray? = null
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The nonce is read in place from bytes 1 to 12, and a 128-bit tag is expected,
            // matching what save writes.
            cipher.init(
                Cipher.DECRYPT_MODE, key.decryptionKey(),
                GCMParameterSpec(128, bytes, 1, 12),
            )
            cipher.updateAAD(associatedData)
            // Offset 13 skips the format byte and the nonce. doFinal throws if the tag, associated
            // data or key does not match, and guarded reports that as Storage.
            plain = cipher.doFinal(bytes, 13, bytes.size - 13)
            SessionCodec.decode(plain.toString(Charsets.UTF_8))
        } finally {
            plain?.fill(0)
        }
    }

    override suspend fun save(value: StoredSession): Unit = guarded {
        var plain = SessionCodec.encode(value).toByteArray(Charsets.UTF_8)
        try {
            require(plain.size < 65_536) { "The stored session is too large" }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No parameter spec is passed, so the cipher generates a fresh nonce, which is read
            // back from cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, key.encryptionKey())
            cipher.updateAAD(associatedData)
            // The layout reserves exactly 12 nonce bytes, and load reads them at offsets 1 to 12.
            require(cipher.iv.size == 12) { "The Android cipher produced an unexpected nonce" }
            // A 10-byte plaintext gives 1 + 12 + (10 + 16) = 39 bytes.
            val encoded = byteArrayOf(1) + cipher.iv + cipher.doFinal(plain)
            val parent = requireNotNull(file.parentFile)
            require(parent.isDirectory || parent.mkdirs()) {
                "The private storage directory is unavailable"
            }
            // The file is synced before the rename so the new bytes are on disk before they
            // replace the old record.
            temporary.outputStream().use { stream ->
                stream.write(encoded); stream.fd.sync()
            }
            // The atomic replace means readers see either the old complete record or the new one.
            Files.move(
                temporary.toPath(), file.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            plain.fill(0)
        }
    }

    override suspend fun clear() = guarded {
        // A failure here is remembered rather than thrown, so the files are still removed first.
        val keyFailure = try {
            key.delete()
            null
        } catch (error: Exception) {
            error
        }
        // This removes the record, any leftover temporary file and a .bak sibling. A missing file
        // is accepted, and a failed delete throws.
        listOf(file, temporary, File("${file.path}.bak")).forEach { candidate ->
            require(!candidate.exists() || candidate.delete()) { "Could not remove $candidate" }
        }
        if (keyFailure != null) throw NativeFailure(FailureKind.Storage)
    }

    /**
     * Cancellation passes through unchanged. Every other exception becomes a Storage
     * NativeFailure, including require failures and the one thrown by clear.
     */
    private suspend fun <T> guarded(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock {
            try { block() } catch (error: Exception) {
                if (error is CancellationException) throw error
                throw NativeFailure(FailureKind.Storage)
            }
        }
    }

    /**
     * This reads in 4 KiB chunks and fails once the total would exceed limit. With 65,536, a file
     * of exactly 65,536 bytes passes and one of 65,537 bytes throws.
     */
    private fun InputStream.readBytesLimited(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4_096)
        while (true) {
            val count = read(buffer)
            if (count == -1) break
            require(output.size() + count <= limit) { "The encrypted record is too large" }
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }
}
