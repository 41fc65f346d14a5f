/*
 * Tests `SharedRequestPolicy`, `PlatformActionsHost`, `HapticHost` and `PhotoCaptureCache`. The
 * platform host replies synchronously, so `send` collects replies into a fresh list without
 * waiting. Requests are checked for main frame, origin, active document and the exact request
 * shape. Fake actions record shares and settings openings, and the foreground state can be
 * switched per test. Haptics run on a clock the test sets by hand, so burst dropping can be traced
 * in milliseconds.
 */
package dev.evtarix.nativeapp.shared

import dev.evtarix.nativeapp.shared.SharedRequestPolicy.Route
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformBridgeTest {
    private var foreground = true
    private val shared = mutableListOf<Pair<String, String>>()
    private val settings = mutableListOf<String>()
    private val host = PlatformActionsHost(policy, object : PlatformActionsHost.Actions {
        override fun isForeground() = foreground
        override fun activeDocument() = page
        override fun shareText(text: String, title: String) { shared += text to title }
        override fun openSettings(language: String) { settings += language }
    })

    /**
     * A fresh list per call holds only this request's replies; an empty list means the request was
     * dropped.
     */
    private fun send(raw: String, from: String = origin, document: String? = page, mainFrame: Boolean = true) =
        mutableListOf<String>().also { host.receive(raw, from, document, mainFrame, it::add) }

    private fun call(method: String, fields: String = "") =
        send("""{"id":"r1","contract_version":1,"method":"$method"$fields}""")

    @Test
    fun policyServesOnlyBundlePagesAndSendsOutsideLinksAway() {
        // A GET for an extension-less page on the origin is served from the bundle; `account` maps
        // to `index.html`.
        assertEquals(Route.ASSET, policy.route("$origin/cabinet", "GET", true))
        assertEquals("index.html", policy.asset("$origin/account"))
        assertEquals(Route.DENY, policy.route("$origin/cabinet", "POST", true))
        assertEquals(Route.DENY, policy.route("https://other.example/cabinet", "GET", true))
        // Paths with dot segments are denied instead of being normalised.
        assertEquals(Route.DENY, policy.route("$origin/x/../cabinet", "GET", true))
        assertEquals(Route.DENY, policy.route("$origin/terms/public-pro", "GET", true))
        val image = "$origin/share/r/rc_${"0a".repeat(16)}.jpg"
        // The recipe image route is taken only when the third argument is false; with true the
        // same URL is denied.
        assertEquals(Route.PUBLIC_RECIPE_IMAGE, policy.route(image, "GET", false))
        assertEquals(Route.DENY, policy.route(image, "GET", true))
        assertTrue(policy.externalLink("https://t.me/channel"))
        assertFalse(policy.externalLink("$origin/privacy"))
        // Only https links to other hosts are sent outside.
        assertFalse(policy.externalLink("http://t.me/channel"))
        // Construction requires the full page set and an https origin, and throws otherwise.
        assertThrows(IllegalArgumentException::class.java) { SharedRequestPolicy(origin, setOf("index.html")) }
        assertThrows(IllegalArgumentException::class.java) { SharedRequestPolicy("http://app.example", setOf("index.html", "cabinet.html", "privacy.html")) }
    }

    @Test
    fun opensDeviceSettingsAndSharesText() {
        assertEquals("""{"id":"r1","result":{"status":"opened"}}""", call("openSettings", ""","lang":"en"""").single())
        assertEquals(listOf("en"), settings)
        // The text is blank, so the URL is what gets shared, together with the title.
        assertEquals("opened", call("shareText", ""","text":" ","title":"Рецепт","url":"https://t.me/r"""").single().result().getString("status"))
        assertEquals(listOf("https://t.me/r" to "Рецепт"), shared)
    }

    @Test
    fun dropsRequestsFromAnotherFrameOriginOrDocumentWithoutReply() {
        val raw = """{"id":"r1","contract_version":1,"method":"capabilities"}"""
        assertEquals(1, send(raw).size)
        // Each of these is dropped without any reply: sub-frame, other origin, other document,
        // malformed id, non-JSON.
        assertEquals(0, send(raw, mainFrame = false).size)
        assertEquals(0, send(raw, from = "https://other.example").size)
        assertEquals(0, send(raw, document = "$origin/cabinet").size)
        assertEquals(0, send(raw.replace("r1", "bad id")).size)
        assertEquals(0, send("not json").size)
    }

    @Test
    fun rejectsOffContractRequestsAndWaitsForForeground() {
        // `contract_version` must be a number; the string "1" is refused.
        assertEquals("invalid_request", send("""{"id":"r1","contract_version":"1","method":"capabilities"}""").single().error())
        assertEquals("invalid_request", call("capabilities", ""","extra":1""").single().error())
        assertEquals("invalid_request", call("openSettings", ""","lang":"de"""").single().error())
        assertEquals("invalid_request", call("shareText", ""","text":"a","title":"t","url":"http://t.me"""").single().error())
        // Empty text with an empty URL leaves nothing to share.
        assertEquals("invalid_request", call("shareText", ""","text":"","title":"t","url":""""").single().error())
        foreground = false
        // Capabilities are still answered in the background, but opening settings is refused and
        // nothing opens.
        assertTrue(call("capabilities").single().result().getBoolean("share_text"))
        assertEquals("unavailable", call("openSettings", ""","lang":"ru"""").single().error())
        assertEquals(emptyList<String>(), settings)
    }

    @Test
    fun hapticsMapStylesAndDropBurstsAndOffContractCalls() {
        var now = 100L
        val performed = mutableListOf<Int>()
        val haptics = HapticHost(policy, { performed += it; true }, { now })
        fun tap(raw: String, fg: Boolean = true) = haptics.receive(raw, origin, page, true, fg)
        val light = """{"contract_version":1,"method":"impact","style":"light"}"""
        assertTrue(tap(light))
        // 15 ms after the last tap the light tap is dropped as part of a burst.
        now = 115; assertFalse(tap(light))
        // At 20 ms after the first tap the heavy tap goes through.
        now = 120; assertTrue(tap("""{"contract_version":1,"method":"impact","style":"heavy"}"""))
        now = 200
        assertFalse(tap(light, fg = false))
        assertFalse(tap("""{"contract_version":1,"method":"selection","style":"light"}"""))
        assertFalse(tap("""{"contract_version":1,"method":"impact","style":"loud"}"""))
        // Light was performed as 1 and heavy as 0; every other call performed nothing.
        assertEquals(listOf(1, 0), performed)
    }

    @Test
    fun photoCacheRestoresOnlyItsOwnCaptures() {
        val cache = Files.createTempDirectory("photos").toFile()
        val photos = PhotoCaptureCache(cache)
        val kept = photos.create()
        val dropped = photos.create()
        assertEquals(kept, photos.restore(kept.name))
        // Path traversal and names the cache did not create are not restored.
        assertNull(photos.restore("../" + kept.name))
        assertNull(photos.restore("other.jpg"))
        File(cache, "outside.jpg").writeText("x")
        photos.discard(File(cache, "outside.jpg"))
        // Discard leaves alone a file the cache did not create.
        assertTrue(File(cache, "outside.jpg").exists())
        photos.clearExcept(kept)
        assertTrue(kept.exists())
        assertFalse(dropped.exists())
    }
}
