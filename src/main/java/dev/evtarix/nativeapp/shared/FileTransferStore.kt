/*
 * Stages incoming file transfers in a cache subdirectory, checks that their content matches the
 * declared type, and can move a JPEG into a separate shared area. A Transfer holds the declared
 * size plus a mutable cursor: the temp file, its open stream, the bytes received and the next
 * expected chunk sequence. begin creates the temp file, append writes Base64 chunks strictly in
 * order, and prepare closes the stream and validates the content; after that, copyTo or
 * publishJpeg hands the bytes on. Each of these steps checks the shared cancel flag, and every
 * failure is a FileTransferError carrying a code string.
 */
package dev.evtarix.nativeapp.shared

import android.graphics.BitmapFactory
import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class FileTransferStore(cache: File) {
    companion object {
        /**
         * 49152 is divisible by 3, so a full chunk encodes to exactly 65536 Base64 characters with
         * no padding.
         */
        const val CHUNK_BYTES = 49152
        const val MAX_BYTES = 64L * 1024L * 1024L
        const val SHARE_TTL_MS = 3_600_000L
        /**
         * Total bytes allowed across all published shares, which is 128 MiB.
         */
        private const val SHARE_CAPACITY = MAX_BYTES * 2L
        /**
         * Allows 1 to 120 characters, starting with a letter or digit; because slashes are
         * excluded, a name cannot point outside its directory.
         */
        private val safeName = Regex("""[\p{L}\p{N}][\p{L}\p{N} _.-]{0,119}""")

        fun validateName(name: String, mime: String) {
            val extension = when (mime) {
                "image/jpeg" -> Regex("""(?i)\.jpe?g$""")
                "text/csv" -> Regex("""(?i)\.csv$""")
                "application/json" -> Regex("""(?i)\.json$""")
                else -> throw FileTransferError("unsupported_type")
            }
            // The 200-byte UTF-8 limit also catches short names made of multibyte characters. The
            // extension test ignores case, so "Photo.JPEG" passes for image/jpeg, while "a.csv"
            // with image/jpeg fails as invalid_name.
            if (!safeName.matches(name) || name.toByteArray(Charsets.UTF_8).size > 200 || name.contains("..") || !extension.containsMatchIn(name)) {
                throw FileTransferError("invalid_name")
            }
        }
    }

    private val pending = File(cache, "file-transfer")
    private val shared = File(cache, "shared-jpeg")

    data class Transfer(
        val id: String,
        val action: String,
        val filename: String,
        val mime: String,
        val size: Long,
        val title: String,
        val canceled: AtomicBoolean = AtomicBoolean(false),
        var file: File? = null,
        var output: FileOutputStream? = null,
        var received: Long = 0,
        var sequence: Int = 0
    )

    fun begin(item: Transfer) {
        checkCanceled(item)
        if (!pending.isDirectory && !pending.mkdirs()) throw FileTransferError("storage_unavailable")
        // Requires room for the declared size plus 32 MiB of headroom.
        if (pending.usableSpace < item.size + 32L * 1024L * 1024L) throw FileTransferError("storage_unavailable")
        // The "transfer-" prefix and ".part" suffix are the patterns discard and clearAbandoned
        // rely on to recognise files they may delete.
        item.file = File.createTempFile("transfer-", ".part", pending)
        item.output = FileOutputStream(item.file!!)
    }

    fun append(item: Transfer, sequence: Int, encoded: String) {
        checkCanceled(item)
        // Chunks must arrive in order starting at 0. The length limit is the encoded size of one
        // full chunk, and the length must be a multiple of 4.
        if (sequence != item.sequence || encoded.isEmpty() || encoded.length > CHUNK_BYTES / 3 * 4 || encoded.length % 4 != 0 || !Regex("""[A-Za-z0-9+/]*={0,2}""").matches(encoded)) throw FileTransferError("invalid_chunk")
        val bytes = try { Base64.getDecoder().decode(encoded) } catch (_: IllegalArgumentException) { throw FileTransferError("invalid_chunk") }
        if (bytes.isEmpty() || bytes.size > CHUNK_BYTES) throw FileTransferError("invalid_chunk")
        // Every chunk must be full except the last. For size 100000 the chunks are 49152, 49152
        // and 1696 bytes; a short chunk earlier fails, and any chunk after the last one fails
        // because expected becomes 0.
        val expected = minOf(CHUNK_BYTES.toLong(), item.size - item.received)
        // Only canonical Base64 is accepted: re-encoding must reproduce the input exactly
        if (bytes.size.toLong() != expected || Base64.getEncoder().encodeToString(bytes) != encoded) throw FileTransferError("invalid_chunk")
        (item.output ?: throw FileTransferError("invalid_state")).write(bytes)
        // Counters advance only after the write succeeded, so a failed chunk leaves the same
        // sequence expected.
        item.received += bytes.size
        item.sequence += 1
    }

    fun prepare(item: Transfer) {
        checkCanceled(item)
        // The stream is closed before the completeness check, so it is released even when the
        // transfer is incomplete.
        item.output?.close(); item.output = null
        if (item.received != item.size) throw FileTransferError("incomplete_file")
        val file = item.file ?: throw FileTransferError("invalid_state")
        when (item.mime) {
            "image/jpeg" -> {
                // The file must start with the SOI marker and end with the EOI marker
                RandomAccessFile(file, "r").use { jpeg ->
                    if (jpeg.length() < 5L || jpeg.readUnsignedByte() != 0xff || jpeg.readUnsignedByte() != 0xd8 || jpeg.readUnsignedByte() != 0xff) {
                        throw FileTransferError("invalid_content")
                    }
                    // The first check also requires at least 5 bytes and a 0xff after SOI. This
                    // seek reads the final two bytes.
                    jpeg.seek(jpeg.length() - 2L)
                    if (jpeg.readUnsignedByte() != 0xff || jpeg.readUnsignedByte() != 0xd9) {
                        throw FileTransferError("invalid_content")
                    }
                }
                // Decoding only the bounds parses the header without allocating pixels; a failed
                // decode leaves the width and height unset, so the check below fails.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, options)
                if (options.outMimeType != "image/jpeg" || options.outWidth <= 0 || options.outHeight <= 0) throw FileTransferError("invalid_content")
            }
            "text/csv" -> {
                // REPORT makes invalid UTF-8 throw during reading, and that is mapped to
                // invalid_content below.
                val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                try {
                    InputStreamReader(file.inputStream(), decoder).use { reader ->
                        val buffer = CharArray(8192)
                        while (true) {
                            checkCanceled(item)
                            val count = reader.read(buffer); if (count < 0) break
                            for (index in 0 until count) {
                                val char = buffer[index]
                                // Tab, CR and LF are allowed; every other C0 control character and
                                // DEL is rejected.
                                if ((char.code < 0x20 && char !in "\t\r\n") || char.code == 0x7f) throw FileTransferError("invalid_content")
                            }
                        }
                    }
                } catch (error: FileTransferError) {
                    // Rethrown unchanged so a "canceled" error keeps its code instead of becoming
                    // invalid_content.
                    throw error
                } catch (_: Exception) { throw FileTransferError("invalid_content") }
            }
            "application/json" -> {
                val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                // Checking cancellation on every read lets a long skipValue over a large document
                // stop early.
                val input = object : FilterInputStream(FileInputStream(file)) {
                    override fun read(): Int {
                        checkCanceled(item); return super.read()
                    }

                    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                        checkCanceled(item); return super.read(buffer, offset, length)
                    }
                }
                try {
                    JsonReader(InputStreamReader(input, decoder)).use { reader ->
                        reader.isLenient = false
                        // The top level must be an object or an array. skipValue consumes all of
                        // it, and END_DOCUMENT rejects any trailing content.
                        if (reader.peek() !in setOf(JsonToken.BEGIN_OBJECT, JsonToken.BEGIN_ARRAY)) throw FileTransferError("invalid_content")
                        reader.skipValue()
                        if (reader.peek() != JsonToken.END_DOCUMENT) throw FileTransferError("invalid_content")
                    }
                } catch (error: Exception) { if (error is FileTransferError) throw error; throw FileTransferError("invalid_content") }
            }
            else -> throw FileTransferError("unsupported_type")
        }
        checkCanceled(item)
    }

    fun copyTo(item: Transfer, output: OutputStream) {
        checkCanceled(item)
        val file = item.file ?: throw FileTransferError("invalid_state")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                checkCanceled(item)
                // The caller owns output; it is flushed but never closed here.
                val count = input.read(buffer); if (count < 0) break
                output.write(buffer, 0, count)
            }
        }
        output.flush(); checkCanceled(item)
    }

    fun publishJpeg(item: Transfer): File {
        checkCanceled(item)
        if (item.action != "share" || item.mime != "image/jpeg") throw FileTransferError("unsupported_type")
        clearExpired()
        // Expired shares are removed first so they do not count. For example, 100 MiB already
        // shared plus a 30 MiB item exceeds 128 MiB and fails.
        if (sharedFiles().sumOf { it.length() } + item.size > SHARE_CAPACITY) throw FileTransferError("storage_unavailable")
        // A random UUID directory keeps equal filenames apart, and its name matches the pattern
        // ownedShare requires.
        val directory = File(shared, "share-${UUID.randomUUID()}"); if (!directory.mkdirs()) throw FileTransferError("storage_unavailable")
        val published = File(directory, item.filename)
        // On a failed move, the directory just created is removed again.
        if (item.file?.renameTo(published) != true) { directory.delete(); throw FileTransferError("storage_unavailable") }
        // Pointing item.file at the published copy lets discard remove it later through
        // ownedShare.
        item.file = published
        return published
    }

    fun discard(item: Transfer) {
        runCatching { item.output?.close() }; item.output = null
        // Deletes only a temp file directly inside pending, or an owned share file together with
        // its directory.
        item.file?.let { file ->
            if (file.parentFile?.canonicalFile == pending.canonicalFile && file.name.startsWith("transfer-")) file.delete()
            else if (ownedShare(file)) { file.delete(); file.parentFile?.delete() }
        }
        item.file = null
    }

    private fun checkCanceled(item: Transfer) {
        if (item.canceled.get()) throw FileTransferError("canceled")
    }

    private fun ownedShare(file: File): Boolean {
        val parent = file.parentFile ?: return false
        // Symlinked files are refused, so deleting never follows a link out of the share area.
        if (parent.parentFile?.canonicalFile != shared.canonicalFile || !Regex("""share-[a-f0-9-]{36}""").matches(parent.name) || !file.isFile || Files.isSymbolicLink(file.toPath())) return false
        return true
    }

    /**
     * Skips symlinked share directories and keeps only files that pass ownedShare.
     */
    fun sharedFiles(): List<File> = shared.listFiles().orEmpty()
        .filter { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }
        .flatMap { it.listFiles().orEmpty().filter(::ownedShare) }

    fun clearExpired(now: Long = System.currentTimeMillis()) {
        // Age is measured from lastModified with >=, so a file modified exactly 3,600,000 ms ago
        // is removed.
        sharedFiles().filter { now - it.lastModified() >= SHARE_TTL_MS }.forEach { it.delete(); it.parentFile?.delete() }
    }

    fun clearShared() {
        sharedFiles().forEach { it.delete(); it.parentFile?.delete() }
    }

    fun clearAbandoned() {
        // Removes every .part file that fits the createTempFile naming, then drops expired shares.
        pending.listFiles().orEmpty().filter { it.isFile && it.name.matches(Regex("""transfer-[a-zA-Z0-9-]+\.part""")) }.forEach(File::delete)
        clearExpired()
    }
}
