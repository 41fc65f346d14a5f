/*
 * Launches one activity under Robolectric as a command-line run rather than a check: it finds the
 * activity class by simple name, optionally starts a local native API server, drives the main
 * looper for about three seconds, then prints the visible texts and saves a PNG of the decor view.
 * texts walks the classic view tree and hands Compose roots to nodes, which reads semantics
 * instead of child views. A started server must be closed on every exit path, including the early
 * return when setup throws.
 */
package dev.evtarix.nativeapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import dev.evtarix.stubs.keystore.AndroidKeyStoreStandIn
import dev.evtarix.stubs.nativeapi.Account
import dev.evtarix.stubs.nativeapi.NativeApiServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test: `mvn test -Dtest=Start -Dstart=LegacyNativeActivity`
 * launches that activity under Robolectric (optional -Dlang=en as its "lang" extra), prints the
 * texts on its screen and saves a screenshot as target/start/<activity>.png. For
 * LegacyNativeActivity the native API stand-in runs meanwhile with one account, -Daccount=email:password:zone (default below), and
 * prints its log, where email codes appear.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-hdpi")
class Start {
    @Test
    fun start() {
        val name = System.getProperty("start") ?: "LegacyNativeActivity"
        // Tries the base package, then the device and shared subpackages, and keeps the first
        // class that loads. If none loads, firstNotNullOf throws NoSuchElementException, and
        // asSubclass throws ClassCastException for a class that is not an activity.
        val type = listOf("", ".device", ".shared").firstNotNullOf { folder ->
            runCatching { Class.forName("dev.evtarix.nativeapp$folder.$name") }.getOrNull()
        }.asSubclass(Activity::class.java)
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("lang")?.let { intent.putExtra("lang", it) }
        // Installed before the activity is built, because setup runs onCreate through onResume and
        // they may already reach the keystore.
        AndroidKeyStoreStandIn.install()
        // The property must split into at least three parts, or destructuring throws. A password
        // that contains a colon would be cut at that colon and shift the zone.
        val (email, password, zone) = System.getProperty("account", "anna@example.com:correct-horse:Europe/Moscow").split(":")
        val server = if (name == "LegacyNativeActivity") NativeApiServer.start(listOf(Account(email, password, zone))) else null
        val controller = try {
            Robolectric.buildActivity(type, intent).setup()
        } catch (error: Exception) {
            // MainActivity stops here: SharedBundle's hidden strings reject every build manifest.
            println("$name stopped: $error")
            error.stackTrace.take(4).forEach { println("  at $it") }
            server?.close()
            return
        }
        // Thirty rounds of a 100 ms sleep followed by an idle give background threads about three
        // seconds to post their results. Idling alone would not wait for work on other threads.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = controller.get().window.decorView
        texts(root).forEach(::println)
        // coerceAtLeast(1) keeps createBitmap from throwing when the decor view was never laid out
        // and reports a zero size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.output", "target/start"), "$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        // Teardown runs before the server log is read, and the looper is idled once more so that
        // posted cleanup finishes first.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        server?.log?.forEach { println("server: $it") }
        server?.close()
    }

    /**
     * Compose roots and WebView are matched before ViewGroup because both are ViewGroups whose
     * child views do not hold the texts shown on screen.
     */
    private fun texts(view: View): List<String> = when (view) {
        is RootForTest -> nodes(view.semanticsOwner.unmergedRootSemanticsNode)
        is WebView -> listOf("WebView: ${view.url ?: "(nothing loaded)"}")
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Uses the unmerged tree so that every node reports its own text. Editable contents appear in
     * brackets, and a node's entries come before its children's in depth-first order.
     */
    private fun nodes(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        ) + node.children.flatMap(::nodes)
}
