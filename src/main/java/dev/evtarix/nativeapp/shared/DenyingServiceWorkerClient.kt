/*
 * Answers every service worker request with the response built by SharedBundle.denied(), whatever
 * the request asks for.
 */
package dev.evtarix.nativeapp.shared

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.webkit.ServiceWorkerClientCompat

class DenyingServiceWorkerClient : ServiceWorkerClientCompat() {
    override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse =
        SharedBundle.denied()
}
