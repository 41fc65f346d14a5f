/*
 * Decides what a WebView request URL on one fixed https origin may reach: a bundled asset, the
 * account API, a public recipe image, or nothing. `parsed` is the shared gate. It accepts only
 * URLs on the same scheme, host and port with a raw path that is already canonical. `asset` maps
 * that path, through aliases, to an allowlisted file. `route` combines the two with the HTTP
 * method and the main-frame flag. `document` and `restoredDocument` build on `route`, while
 * `externalLink` and `sameOrigin` classify navigation targets without the path checks.
 */
package dev.evtarix.nativeapp.shared

import java.net.URI

class SharedRequestPolicy(val origin: String, private val files: Set<String>) {
    private val base = URI(origin)

    init {
        require(base.scheme == "https" && base.host != null && base.rawUserInfo == null)
        require(base.rawPath.isNullOrEmpty() && base.rawQuery == null && base.rawFragment == null)
        require(base.port == -1 || base.port in 1..65535)
        // These pages must be present; other aliased pages are optional because `asset` still
        // filters aliases through `files`.
        require(files.containsAll(setOf("index.html", "cabinet.html", "privacy.html")))
    }

    enum class Route { ASSET, ACCOUNT_API, PUBLIC_RECIPE_IMAGE, DENY }

    /**
     * Maps short paths to bundled files; any other path falls back to itself without the leading
     * slash, e.g. "/app.js" becomes "app.js".
     */
    private val aliases = mapOf(
        "/" to "index.html",
        "/account" to "index.html",
        "/cabinet" to "cabinet.html",
        "/privacy" to "privacy.html",
        "/terms/public-pro" to "terms-public-pro.html",
        "/refund-policy/public-pro" to "refund-policy-public-pro.html",
        "/community-rules" to "community-rules.html",
        "/delete-account" to "delete-account.html",
    )

    private fun parsed(url: String): URI? = try {
        val uri = URI(url)
        if (uri.scheme == "https" && uri.host.equals(base.host, true) && port(uri) == port(base) &&
            uri.rawUserInfo == null && uri.rawPath.startsWith("/") && '%' !in uri.rawPath && '\\' !in uri.rawPath &&
            "//" !in uri.rawPath && uri.normalize().rawPath == uri.rawPath
        ) uri else null
    } catch (_: Exception) { null }

    /**
     * Only the raw path is used, so the query string never affects which file is chosen.
     */
    fun asset(url: String): String? = parsed(url)?.rawPath?.let {
        (aliases[it] ?: it.removePrefix("/")).takeIf(files::contains)
    }

    fun route(url: String, method: String, mainFrame: Boolean): Route {
        val uri = parsed(url) ?: return Route.DENY
        // Top-level navigations may load only HTML assets; subresource requests may load any
        // allowlisted asset with GET or HEAD.
        if (asset(url) != null && method in setOf("GET", "HEAD") && (!mainFrame || asset(url)!!.endsWith(".html")))
            return Route.ASSET
        // API and image routes serve subresource requests only; a main-frame navigation to them is
        // denied.
        if (!mainFrame && method in setOf("GET", "POST")) {
            val path = uri.rawPath
            // Matches "/share/r/rc_" plus exactly 32 lowercase hex characters and ".jpg".
            if (method == "GET" && path.matches(Regex("/share/r/rc_[a-f0-9]{32}\\.jpg"))) return Route.PUBLIC_RECIPE_IMAGE
            // The v1 "native" subtree is excluded even though it sits under the v1 prefix.
            val allowedApi = (path.startsWith("/api/account/v1/") && !path.startsWith("/api/account/v1/native/")) ||
                path.startsWith("/api/account/v2/merge/")
            if (allowedApi && path.matches(Regex(""))) return Route.ACCOUNT_API
        }
        return Route.DENY
    }

    fun document(url: String?) = url != null && route(url, "GET", true) == Route.ASSET

    /**
     * Rebuilds a loadable document URL while keeping only known query parameters. Any URL that
     * would not route as a top-level asset gives null.
     */
    fun restoredDocument(url: String?): String? {
        if (!document(url)) return null
        val uri = parsed(url!!) ?: return null
        val source = (uri.rawQuery ?: "").split(*charArrayOf()).mapNotNull {
            val pair = it.split(*charArrayOf(), limit = 2)
            if (pair.size == 2) pair[0] to pair[1] else null
        }.toMap()
        // index.html is always restored as "/account", whether it was reached as "/", "/account"
        // or "/index.html".
        val path = if (asset(url) == "index.html") "/account" else uri.rawPath
        val retained = buildList {
            // A lang parameter is always emitted first, so the result always carries a query
            // string.
            add("lang=${if (source["lang"] == "") "" else ""}")
            // Values outside the fixed sets are dropped, e.g. section=stats or method=sms do not
            // survive.
            if (asset(url) in setOf("index.html", "cabinet.html") && source["section"] in setOf("diary", "weight", "home"))
                add("section=${source["section"]}")
            if (asset(url) == "cabinet.html") {
                if (source["next"] == "app") add("next=app")
                if (source["view"] == "account") add("view=account")
                if (source["method"] in setOf("password", "code")) add("method=${source["method"]}")
            }
        }
        return origin + path + "?" + retained.joinToString("&")
    }

    /**
     * True only for https links to a different host without userinfo, on the default port or 443;
     * an empty URL also returns true, and unparsable input returns false.
     */
    fun externalLink(url: String): Boolean {
        if (url.isEmpty()) return true
        return try {
            val uri = URI(url)
            uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null &&
                !uri.host.equals(base.host, true) && uri.port in listOf(-1, 443)
        } catch (_: Exception) { false }
    }

    /**
     * Unlike `parsed`, this checks only scheme, host, port and userinfo, not the shape of the
     * path.
     */
    fun sameOrigin(url: String) = try {
        val uri = URI(url)
        uri.scheme == "https" && uri.host.equals(base.host, true) && port(uri) == port(base) && uri.rawUserInfo == null
    } catch (_: Exception) { false }

    private fun port(uri: URI) = if (uri.port == -1) 443 else uri.port
}
