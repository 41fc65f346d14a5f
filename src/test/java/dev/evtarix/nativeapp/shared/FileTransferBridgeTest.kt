/*
 * Tests a JSON bridge through which a page saves or shares files. FileTransferHost receives the
 * requests, and FileTransferStore holds and checks the content. send wraps a method and its fields
 * in a contract_version 1 request, hands it to host.receive with replies::add as the sink, waits
 * for a new reply and returns it. The host's actions are recorders: the chosen destination is
 * whatever destination holds, output goes to written, and shared and revoked files go into lists.
 * Store tests call FileTransferStore directly and get error codes through code.
 */
package dev.evtarix.nativeapp.shared

import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FileTransferBridgeTest {
    private val cache = Files.createTempDirectory("transfers").toFile()
    // Its own folder: the host clears abandoned transfers in its cache on a background thread.
    private val store = FileTransferStore(Files.createTempDirectory("store").toFile())
    private var destination: Uri? = Uri.parse("content://documents/export")
    private val written = ByteArrayOutputStream()
    private val sharedFiles = mutableListOf<File>()
    private val revoked = mutableListOf<File>()
    /**
     * chooseDestination answers at once, with null standing for a canceled picker.
     */
    private val host = FileTransferHost(policy, cache, object : FileTransferHost.Actions {
        override fun chooseDestination(filename: String, mime: String, result: (Uri?) -> Unit) = result(destination)
        override fun openDestination(uri: Uri) = written
        override fun discardDestination(uri: Uri) {}
        override fun cancelPicker() {}
        override fun share(file: File, title: String) { sharedFiles += file }
        override fun revokeShares(files: List<File>) { revoked += files }
    })
    private val replies = mutableListOf<String>()

    /**
     * The default id is q plus the reply count, so every request gets a fresh id.
     */
    private fun send(method: String, fields: String, id: String = "q${replies.size}"): String {
        val count = replies.size
        host.receive("""{"id":"$id","contract_version":1,"method":"$method"$fields}""", origin, page, true, replies::add)
        // The reply can arrive after receive returns, so the test waits until the reply count
        // grows.
        await { replies.size > count }
        return replies.last()
    }

    private fun begin(action: String, name: String, mime: String, size: Number) =
        send("begin", ""","transfer_id":"t1","action":"$action","filename":"$name","mime":"$mime","size":$size,"title":"Export"""")

    private fun chunk(bytes: ByteArray, sequence: Int = 0) =
        send("chunk", ""","transfer_id":"t1","sequence":$sequence,"data":"${Base64.getEncoder().encodeToString(bytes)}"""")

    /**
     * Returns null when the block succeeds, or the FileTransferError code when it fails.
     */
    private fun code(block: () -> Unit) = try { block(); null } catch (error: FileTransferError) { error.code }

    /**
     * Runs a one-chunk transfer through begin, append at sequence 0 and prepare. It returns the
     * first error code, or null if the content passes.
     */
    private fun prepared(mime: String, content: ByteArray, size: Long = content.size.toLong()): String? {
        val item = FileTransferStore.Transfer("t", "save", "a", mime, size, "T")
        store.begin(item)
        return code { store.append(item, 0, Base64.getEncoder().encodeToString(content)); store.prepare(item) }
    }

    @Test
    fun savesJsonToThePickedDocument() {
        val content = """{"days":[1,2]}""".toByteArray()
        // A filename with Cyrillic letters and a space is accepted for saving.
        assertTrue(begin("save", "Дневник 1.json", "application/json", content.size).result().getBoolean("ready"))
        assertEquals(content.size, chunk(content).result().getInt("received"))
        assertEquals("saved", send("finish", ""","transfer_id":"t1"""").result().getString("status"))
        assertArrayEquals(content, written.toByteArray())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sharesAJpegUntilInvalidated() {
        // Native graphics mode makes this an actual encoded JPEG, so it passes the content check.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        begin("share", "photo.jpg", "image/jpeg", jpeg.size)
        chunk(jpeg)
        assertEquals("opened", send("finish", ""","transfer_id":"t1"""").result().getString("status"))
        val file = sharedFiles.single()
        assertArrayEquals(jpeg, file.readBytes())
        // Invalidation revokes the shared file and deletes it in the background, so the test waits
        // before asserting.
        assertEquals("canceled", send("invalidate", "").result().getString("status"))
        await { revoked.isNotEmpty() && !file.exists() }
        assertEquals(listOf(file), revoked)
        assertFalse(file.exists())
    }

    @Test
    fun pickerCancelAndPageCancelEndTheTransfer() {
        // A picker that returns no destination ends the transfer as canceled, not as an error.
        destination = null
        begin("save", "a.csv", "text/csv", 3); chunk("a,b".toByteArray())
        assertEquals("canceled", send("finish", ""","transfer_id":"t1"""").result().getString("status"))
        // A file: URI is refused as a destination.
        destination = Uri.parse("file:///sdcard/a.csv")
        begin("save", "a.csv", "text/csv", 3); chunk("a,b".toByteArray())
        assertEquals("invalid_destination", send("finish", ""","transfer_id":"t1"""").error())
        begin("save", "a.csv", "text/csv", 6)
        // t1 is still open because its six bytes never arrived, so a second begin is refused as
        // busy.
        assertEquals("busy", send("begin", ""","transfer_id":"t2","action":"save","filename":"b.csv","mime":"text/csv","size":1,"title":"T"""").error())
        assertEquals("canceled", send("cancel", ""","transfer_id":"t1"""").result().getString("status"))
        // After cancel, t1 no longer accepts chunks.
        assertEquals("invalid_state", chunk("a,b".toByteArray()).error())
    }

    @Test
    fun beginChecksContractTypeSizeAndName() {
        // This request has no title, so it is rejected as invalid.
        assertEquals("invalid_request", send("begin", ""","transfer_id":"t1","action":"save","filename":"a.csv","mime":"text/csv","size":1""").error())
        // Sharing refuses JSON and saving refuses PDF.
        assertEquals("unsupported_type", begin("share", "a.json", "application/json", 5).error())
        assertEquals("unsupported_type", begin("save", "a.pdf", "application/pdf", 5).error())
        assertEquals("invalid_size", begin("save", "a.csv", "text/csv", 10.5).error())
        // 64 × 1024 × 1024 = 67,108,864 bytes; one byte more is too large.
        assertEquals("too_large", begin("save", "a.csv", "text/csv", 67_108_865).error())
        assertEquals("invalid_name", begin("save", "../a.csv", "text/csv", 5).error())
        // The extension must match the declared type, so a .json name with text/csv is refused.
        assertEquals("invalid_name", begin("save", "a.json", "text/csv", 5).error())
        assertEquals("invalid_state", send("finish", ""","transfer_id":"t9"""").error())
    }

    @Test
    fun storeAcceptsOnlyCanonicalChunksInSequenceAndOfFullSize() {
        // One byte over CHUNK_BYTES, so the file takes a full chunk followed by a one-byte chunk.
        val item = FileTransferStore.Transfer("t", "save", "a.csv", "text/csv", FileTransferStore.CHUNK_BYTES + 1L, "T")
        store.begin(item)
        val full = ByteArray(FileTransferStore.CHUNK_BYTES) { 'a'.code.toByte() }
        // The sequence must start at 0.
        assertEquals("invalid_chunk", code { store.append(item, 1, Base64.getEncoder().encodeToString(full)) })
        // Four Base64 characters carry at most three bytes, so this is too short for a chunk that
        // is not the last.
        assertEquals("invalid_chunk", code { store.append(item, 0, "YWFh") })
        store.append(item, 0, Base64.getEncoder().encodeToString(full))
        // The final one-byte chunk must be canonical Base64; a non-canonical padding form and a
        // stray character are both refused.
        assertEquals("invalid_chunk", code { store.append(item, 1, "YR==") })
        assertEquals("invalid_chunk", code { store.append(item, 1, "YQ=!") })
        // Only the first chunk arrived, so prepare reports the file as incomplete.
        assertEquals("incomplete_file", code { store.prepare(item) })
    }

    @Test
    fun storeChecksContentByType() {
        assertEquals(null, prepared("application/json", "[1,{\"a\":null}]".toByteArray()))
        // JSON must be one array or object: two values in a row, or a bare string, are refused.
        assertEquals("invalid_content", prepared("application/json", "{} []".toByteArray()))
        assertEquals("invalid_content", prepared("application/json", "\"text\"".toByteArray()))
        // CSV allows semicolons, quotes, tabs and CRLF, but refuses control characters and bytes
        // that are not valid UTF-8.
        assertEquals(null, prepared("text/csv", "a;b\r\n\"c\"\t1\n".toByteArray()))
        assertEquals("invalid_content", prepared("text/csv", "a\u0001b".toByteArray()))
        assertEquals("invalid_content", prepared("text/csv", byteArrayOf(0x61, 0xff.toByte())))
        // These six bytes are refused as a JPEG, while the bitmap encoded in the share test
        // passes.
        assertEquals("invalid_content", prepared("image/jpeg", byteArrayOf(0xff.toByte(), 0xd8.toByte(), 0, 0, 0xff.toByte(), 0xd9.toByte())))
    }
}
