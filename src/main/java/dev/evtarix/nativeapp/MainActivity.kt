package dev.evtarix.nativeapp

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import dev.evtarix.nativeapp.device.DeviceToolsActivity
import dev.evtarix.nativeapp.shared.CommerceNavigation
import dev.evtarix.nativeapp.shared.DenyingServiceWorkerClient
import dev.evtarix.nativeapp.shared.FileTransferHost
import dev.evtarix.nativeapp.shared.HapticHost
import dev.evtarix.nativeapp.shared.NotificationHost
import dev.evtarix.nativeapp.shared.NotificationRuntime
import dev.evtarix.nativeapp.shared.PaymentLaunchGate
import dev.evtarix.nativeapp.shared.PaymentReturnHost
import dev.evtarix.nativeapp.shared.PhotoCaptureCache
import dev.evtarix.nativeapp.shared.PlatformActionsHost
import dev.evtarix.nativeapp.shared.RuStorePayHost
import dev.evtarix.nativeapp.shared.RuStorePayRuntime
import dev.evtarix.nativeapp.shared.SharedBundle
import dev.evtarix.nativeapp.shared.SharedRequestPolicy
import dev.evtarix.nativeapp.shared.TelegramAppLinks
import dev.evtarix.nativeapp.shared.TelegramAuthHost
import java.io.File
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var bundle: SharedBundle
    private lateinit var policy: SharedRequestPolicy
    private lateinit var web: WebView
    private lateinit var navigation: CommerceNavigation
    private lateinit var notifications: NotificationHost
    private lateinit var files: FileTransferHost
    private lateinit var telegram: TelegramAuthHost
    private lateinit var payments: PaymentReturnHost
    private lateinit var ruStore: RuStorePayHost
    private val photos by lazy { PhotoCaptureCache(cacheDir) }
    private var photo: File? = null
    private var chosen: ((Uri?) -> Unit)? = null
    private var chooser: ValueCallback<Array<Uri>>? = null
    private var permissionAnswered: (() -> Unit)? = null
    private val permissionPrompt = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionAnswered?.invoke()
        permissionAnswered = null
    }

    // The message listeners, shouldOverrideUrlLoading and the lifecycle calls all run on the main
    // thread, where the WebView's url is read.
    private val foreground get() = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    private val document get() = web.url

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Verifies every file of the local web bundle against its build manifest; the policy
        // then knows which pages exist.
        bundle = SharedBundle(assets, BuildConfig.API_ORIGIN)
        policy = bundle.policy
        navigation = CommerceNavigation(this)
        photo = photos.restore(savedInstanceState?.getString("photo"))
        photos.clearExcept(photo)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                return when (policy.route(url, request.method, request.isForMainFrame)) {
                    SharedRequestPolicy.Route.ASSET -> bundle.response(policy.asset(url)!!, request.method == "HEAD")
                    SharedRequestPolicy.Route.DENY -> SharedBundle.denied()
                    // The account API and public recipe images go to the network.
                    else -> null
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (policy.document(url)) return false
                if (request.isForMainFrame && policy.externalLink(url)) runCatching { browse(url) }
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                notifications.documentChanged()
                telegram.documentChanged()
                files.cancel()
                payments.invalidate(preserveRecovery = true)
                ruStore.invalidate()
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                chooser?.onReceiveValue(null)
                chooser = callback
                photo = if (params.isCaptureEnabled) photos.create() else null
                val intent = if (photo != null) {
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this@MainActivity, PHOTOS, photo!!))
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else params.createIntent()
                return runCatching { startActivityForResult(intent, CHOOSE_FILE) }
                    .onFailure { chooser = null; photos.discard(photo) }.isSuccess
            }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_SHOULD_INTERCEPT_REQUEST)
        ) ServiceWorkerControllerCompat.getInstance().setServiceWorkerClient(DenyingServiceWorkerClient())

        val runtime = NotificationRuntime.get(this)
        val gate = PaymentLaunchGate()
        val platform = PlatformActionsHost(policy, object : PlatformActionsHost.Actions {
            override fun isForeground() = foreground
            override fun activeDocument() = document
            override fun shareText(text: String, title: String) = startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), title),
            )
            override fun openSettings(language: String) =
                startActivity(Intent(this@MainActivity, DeviceToolsActivity::class.java).putExtra("lang", language))
        })
        files = FileTransferHost(policy, cacheDir, object : FileTransferHost.Actions {
            override fun chooseDestination(filename: String, mime: String, result: (Uri?) -> Unit) {
                chosen = result
                startActivityForResult(
                    Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                        .putExtra(Intent.EXTRA_TITLE, filename),
                    SAVE_FILE,
                )
            }
            override fun openDestination(uri: Uri) = contentResolver.openOutputStream(uri, "wt")!!
            override fun discardDestination(uri: Uri) { DocumentsContract.deleteDocument(contentResolver, uri) }
            override fun cancelPicker() = finishActivity(SAVE_FILE)
            override fun share(file: File, title: String) = startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@MainActivity, EXPORTS, file))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    title,
                ),
            )
            override fun revokeShares(files: List<File>) = files.forEach {
                revokeUriPermission(FileProvider.getUriForFile(this@MainActivity, EXPORTS, it), Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        })
        notifications = NotificationHost(policy, runtime.store, runtime.provider, runtime::permission) { answered ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) answered() else {
                permissionAnswered = answered
                permissionPrompt.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        telegram = TelegramAuthHost(policy, object : TelegramAuthHost.Actions {
            override fun unavailableReason() = TelegramAppLinks.unavailableReason(this@MainActivity)
            override fun openBrowser(url: String) = browse(url)
            override fun currentDocument() = document
        })
        payments = PaymentReturnHost(
            policy,
            BuildConfig.PAYMENTS_ENABLED,
            BuildConfig.CHECKOUT_HOSTS.split(',').filter(String::isNotBlank).toSet(),
            object : PaymentReturnHost.Actions {
                override fun isForeground() = foreground
                override fun document() = document
                override fun appLinkVerified() = TelegramAppLinks.unavailableReason(this@MainActivity) == null
                override fun markRecovery() = navigation.markPending()
                override fun clearRecovery() = navigation.clear()
                override fun openBrowser(url: String) = browse(url)
            },
            BuildConfig.DISTRIBUTION_CHANNEL,
            gate,
        )
        val pay = RuStorePayRuntime()
        ruStore = RuStorePayHost(policy, BuildConfig.DISTRIBUTION_CHANNEL, BuildConfig.RUSTORE_PAY_ENABLED, object : RuStorePayHost.Actions {
            override fun document() = document
            override fun foreground() = foreground
            override fun markRecovery() = navigation.markPending()
            override fun purchase(request: RuStorePayHost.Purchase, done: (RuStorePayHost.Outcome) -> Unit) = pay.purchase(request, done)
            override fun query(method: String, fields: JSONObject, done: (JSONObject?) -> Unit) = pay.query(method, fields, done)
            override fun invalidate() = pay.invalidate()
        }, gate)
        val haptics = HapticHost(policy, web::performHapticFeedback)

        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            fun listen(name: String, receive: (String, String, String?, Boolean, (String) -> Unit) -> Unit) =
                WebViewCompat.addWebMessageListener(web, name, setOf(policy.origin)) { _, message, origin, mainFrame, proxy ->
                    receive(message.data ?: "", origin.toString(), document, mainFrame) { proxy.postMessage(it) }
                }
            listen("EvtarixPlatform", platform::receive)
            listen("EvtarixFiles", files::receive)
            listen("EvtarixNotifications", notifications::receive)
            listen("EvtarixTelegram", telegram::receive)
            listen("EvtarixCheckout", payments::receive)
            listen("EvtarixRuStorePay", ruStore::receive)
            listen("EvtarixHaptics") { raw, origin, page, mainFrame, _ -> haptics.receive(raw, origin, page, mainFrame, foreground) }
        }
        setContentView(web)
        web.loadUrl(
            opened(intent)
                ?: policy.restoredDocument(savedInstanceState?.getString("document"))
                ?: (policy.origin + "/"),
        )
    }

    /**
     * Hands app-link callbacks to the hosts waiting for them and returns the page that a
     * notification tap or a payment return opens, if any.
     */
    private fun opened(intent: Intent?): String? {
        val data = intent?.dataString?.takeIf { intent.action == Intent.ACTION_VIEW }
        if (data != null) {
            telegram.returned(data)
            payments.returned(data)
        }
        val target = NotificationRuntime.get(this).launchUrl(intent)
            ?: data?.takeIf { CommerceNavigation.accepts(it) && navigation.consume() }
        return policy.restoredDocument(target)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        opened(intent)?.let(web::loadUrl)
    }

    override fun onResume() {
        super.onResume()
        NotificationRuntime.get(this).foreground()
        telegram.resumed()
        payments.resumed()
    }

    override fun onStop() {
        telegram.leftApp()
        payments.leftApp()
        files.pause()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("document", document)
        outState.putString("photo", photo?.name)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SAVE_FILE) {
            chosen?.invoke(data?.data.takeIf { resultCode == RESULT_OK })
            chosen = null
        } else if (requestCode == CHOOSE_FILE) {
            // A capture that the activity outlived was restored only so that it is deleted here.
            val captured = photo?.takeIf { resultCode == RESULT_OK && it.length() > 0 && chooser != null }
            chooser?.onReceiveValue(
                if (captured != null) arrayOf(FileProvider.getUriForFile(this, PHOTOS, captured))
                else WebChromeClient.FileChooserParams.parseResult(resultCode, data),
            )
            chooser = null
            if (captured == null) photos.discard(photo)
            photo = null
        }
    }

    override fun onDestroy() {
        files.close()
        payments.invalidate(preserveRecovery = true)
        ruStore.invalidate()
        web.destroy()
        super.onDestroy()
    }

    private fun browse(url: String) =
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))

    private companion object {
        const val SAVE_FILE = 1
        const val CHOOSE_FILE = 2
        const val EXPORTS = BuildConfig.APPLICATION_ID + ".exports"
        const val PHOTOS = BuildConfig.APPLICATION_ID + ".photos"
    }
}
