/*
 * Checks JSON requests from a page's main frame against an origin and document policy, then
 * answers capabilities, runs a native query, or launches one purchase at a time through the
 * supplied Actions. Each request must carry exactly its method's keys plus id, method and
 * contract_version 1, and replies are JSON strings pairing the request id with a result or error
 * object. Completions arrive through callbacks or timers and are delivered on the main looper,
 * with all mutable state guarded by generationLock. invalidate bumps a generation counter, so
 * replies from an older generation or a changed document are dropped instead of delivered.
 */
package dev.evtarix.nativeapp.shared

import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class RuStorePayHost(
    private val policy: SharedRequestPolicy,
    private val distribution: String,
    private val configured: Boolean,
    private val actions: Actions,
    private val launchGate: PaymentLaunchGate = PaymentLaunchGate()
) {
  data class Purchase(
      val orderId: String,
      val productId: String,
      val appUserId: String,
  )

  data class Outcome(
      val status: String,
      val invoiceId: String? = null,
      val purchaseId: String? = null,
  )

  interface Actions {
    /**
     * The returned value is compared with the message's document on receipt and again just before
     * each reply, so a navigation in between suppresses the reply.
     */
    fun document(): String?
    fun foreground(): Boolean
    fun markRecovery()

    fun purchase(
        request: Purchase,
        done: (Outcome) -> Unit,
    )

    // Runs the native queries (products, recover, confirm, acknowledge); by default
    // no result is available.
    fun query(
        method: String,
        fields: JSONObject,
        done: (JSONObject?) -> Unit,
    ) = done(null)

    fun invalidate() {}
  }

  private val generationLock = Any()
  /**
   * Incremented by invalidate; purchases and queries record it when they start, and their replies
   * are dropped if it has moved on.
   */
  private var generation = 0L
  private val main = Handler(Looper.getMainLooper())
  /**
   * The single in-flight purchase; while it is set, another purchase request gets busy.
   */
  private var pending: Pending? = null
  private var timer: Runnable? = null
  // Order ids that already started a purchase through this host.
  private val launched = mutableSetOf<String>()

  fun receive(
      raw: String,
      origin: String,
      document: String?,
      mainFrame: Boolean,
      reply: (String) -> Unit,
  ) {
    // These rejections send nothing back, since the id has not been read yet; the same holds for
    // an id that fails REFERENCE.
    if (!mainFrame ||
        !policy.sameOrigin(origin) ||
        !policy.document(document) ||
        document != actions.document() ||
        raw.length > 32_768) return
    val body = runCatching { JSONObject(raw) }.getOrNull() ?: return
    val id = body.opt("id") as? String ?: return
    if (!REFERENCE.matches(id)) return
    synchronized(generationLock) {
      val method = body.opt("method") as? String ?: return sendError(reply, id, "invalid_request")
      val allowed =
          when (method) {
            "capabilities" -> setOf()
            "invalidate" -> setOf()
            "products" -> setOf("product_ids")
            "purchase" -> setOf("order_id", "product_id", "app_user_id")
            "confirm", "acknowledge" -> setOf("order_id", "product_id", "app_user_id", "invoice_id", "purchase_id")
            "recover" -> setOf("orders", "environment")
            else -> return sendError(reply, id, "invalid_request")
          }
      val keys = body.keys().asSequence().toSet()
      // A purchase message with an extra key, or without app_user_id, gets invalid_request;
      // contract_version must be the JSON number 1, so the string "1" also fails.
      if (body.opt("contract_version") != 1 || keys != allowed + setOf("id", "method", "contract_version")) {
        return sendError(reply, id, "invalid_request")
      }
      // Invalidation sends no reply.
      if (method == "invalidate") return invalidate()
      val unavailable =
          when {
            distribution !in setOf("rustore", "universal_apk") -> "distribution_not_supported"
            !configured -> "provider_not_configured"
            else -> null
          }
      // Capabilities is answered even when unavailable, with the reason filled in.
      if (method == "capabilities") {
        val result = JSONObject()
            .put("contract_version", 1)
            .put("provider", "rustore_pay")
            .put("distribution", distribution)
            .put("available", unavailable == null)
            .put("reason", unavailable ?: JSONObject.NULL)
        return reply(message(id, "result", result))
      }
      if (unavailable != null) return sendError(reply, id, unavailable)
      if (!actions.foreground()) return sendError(reply, id, "unavailable")
      if (method != "purchase") {
        if (!validQuery(method, body)) return sendError(reply, id, "invalid_request")
        // At most four queries may be in flight, and an id cannot be reused while it is still
        // tracked.
        if (queries.size >= 4 || queries.containsKey(id)) return sendError(reply, id, "busy")
        val authority = generation
        // The serial lets completeQuery ignore a late callback or expiry from an earlier query
        // that reused the same id.
        val ownRequest = ++querySerial
        val expiry = Runnable { completeQuery(id, ownRequest, authority, document, reply, null) }
        queries[id] = ownRequest to expiry
        // After 30 seconds the query completes with null, which the page receives as unavailable.
        main.postDelayed(expiry, 30_000L)
        try {
          actions.query(method, body) { value -> completeQuery(id, ownRequest, authority, document, reply, value) }
        } catch (e: Exception) {
          completeQuery(id, ownRequest, authority, document, reply, null)
        }
        return
      }
      val order = body.opt("order_id") as? String
      val product = body.opt("product_id") as? String
      val user = body.opt("app_user_id") as? String
      if (order == null ||
          !ORDER.matches(order) ||
          product == null ||
          !PRODUCT.matches(product) ||
          user == null ||
          !REFERENCE.matches(user)) return sendError(reply, id, "invalid_request")
      // launched is not cleared by invalidate, so each order id can start one purchase per host,
      // and after 256 distinct orders every purchase gets busy.
      if (pending != null || order in launched || launched.size >= 256 || !launchGate.acquire(this)) return sendError(reply, id, "busy")
      val request = Purchase(order, product, user)
      val operation = Pending(id, request, document!!, generation, reply)
      pending = operation
      launched += order
      // TIMEOUT_MS is 30 minutes; whichever of this timer, the purchase callback or the catch
      // below reaches finish first decides the outcome.
      val expiry = Runnable { finish(operation, Outcome("timeout")) }
      timer = expiry
      main.postDelayed(expiry, TIMEOUT_MS)
      try {
        actions.markRecovery()
        actions.purchase(request) { finish(operation, it) }
      } catch (e: Exception) {
        finish(operation, Outcome("unavailable"))
      }
    }
  }

  private data class Pending(
      val id: String,
      val request: Purchase,
      val document: String,
      val generation: Long,
      val reply: (String) -> Unit,
  )

  /**
   * Drops the pending purchase and all queries without replying, and releases the launch gate.
   */
  fun invalidate() =
      synchronized(generationLock) {
        generation += 1
        launchGate.release(this)
        pending = null
        timer?.let { main.removeCallbacks(it) }
        timer = null
        queries.values.forEach { main.removeCallbacks(it.second) }
        queries.clear()
        actions.invalidate()
      }

  /**
   * A reply is only delivered while the generation, the current document and the document policy
   * all still match the request.
   */
  private fun current(next: Pending) =
      next.generation == generation &&
          next.document == actions.document() &&
          policy.document(next.document)

  private fun finish(next: Pending, raw: Outcome): Unit =
      synchronized(generationLock) {
        // The identity check makes finish run once per operation; later calls, or calls after
        // invalidate cleared pending, return here.
        if (pending !== next) return
        launchGate.release(this)
        pending = null
        timer?.let { main.removeCallbacks(it) }
        timer = null
        // A native outcome is trusted only if well formed: for example, submitted with invoice
        // "0123" fails INVOICE because of the leading zero, and submitted without a purchase id is
        // also reported as unavailable.
        val result = if (raw.status !in STATUSES ||
            (raw.invoiceId != null && !INVOICE.matches(raw.invoiceId)) ||
            (raw.purchaseId != null && !PURCHASE.matches(raw.purchaseId)) ||
            (raw.status == "submitted" && (raw.invoiceId == null || raw.purchaseId == null)))
            Outcome("unavailable") else raw
        // Delivery is posted to the main looper and rechecked under the lock there; runCatching
        // swallows exceptions thrown by reply.
        main.post { synchronized(generationLock) { if (!current(next)) return@post; runCatching {
          next.reply(
              message(
                  next.id,
                  "result",
                  JSONObject()
                      .put("status", result.status)
                      .put("order_id", next.request.orderId)
                      .put("invoice_id", result.invoiceId ?: JSONObject.NULL)
                      .put("purchase_id", result.purchaseId ?: JSONObject.NULL),
              ),
          )
        } } }
      }

  private fun sendError(
      reply: (String) -> Unit,
      id: String,
      code: String,
  ) = reply(message(id, "error", JSONObject().put("code", code)))
  private var querySerial = 0L
  private val queries = LinkedHashMap<String, Pair<Long, Runnable>>()
  private fun completeQuery(id: String, ownRequest: Long, ownGeneration: Long, document: String?, reply: (String) -> Unit, result: JSONObject?): Unit =
      synchronized(generationLock) {
        // Missing means this query already completed or was cleared by invalidate.
        val tracked = queries[id] ?: return
        if (tracked.first != ownRequest) return
        queries.remove(id)?.let { main.removeCallbacks(it.second) }
        // A null result, from timeout, exception or the default query, is reported as an
        // unavailable error.
        main.post { synchronized(generationLock) { if (generation != ownGeneration || document != actions.document() || !policy.document(document)) return@post; runCatching { result?.let { reply(message(id, "result", it)) } ?: sendError(reply, id, "unavailable") } } }
      }

  companion object {
    const val TIMEOUT_MS = 1_800_000L
    private val REFERENCE = Regex("[A-Za-z0-9_-]{1,128}")
    private val ORDER = Regex("[A-Za-z0-9_-]{1,150}")
    private val PRODUCT = Regex("[A-Za-z0-9_.-]{1,255}")
    /**
     * A positive decimal integer of up to 30 digits with no leading zero.
     */
    private val INVOICE = Regex("[1-9][0-9]{0,29}")
    /**
     * A UUID in 8-4-4-4-12 hex groups, in either letter case.
     */
    private val PURCHASE = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    private val STATUSES = setOf("submitted", "pending", "cancelled", "unavailable", "timeout")

    private fun validQuery(method: String, body: JSONObject): Boolean =
        when (method) {
          "products" -> {
            val ids = body.optJSONArray("product_ids") ?: return false
            // Products needs 1 to 10 distinct strings matching PRODUCT; ["a","a"] fails because
            // its set has size 1, not 2.
            ids.length() in 1..10 &&
                (0 until ids.length()).all { ids.opt(it) is String && PRODUCT.matches(ids.getString(it)) } &&
                (0 until ids.length()).map { ids.getString(it) }.toSet().size == ids.length()
          }
          "recover" ->
              body.opt("environment") in setOf("test", "live") &&
                  body.optJSONArray("orders")?.let { orders ->
                    orders.length() in 1..20 && (0 until orders.length()).all {
                      // Recover needs 1 to 20 entries, each an object with exactly the three
                      // purchase keys in valid form, and environment test or live.
                      val entry = orders.optJSONObject(it) ?: return@all false
                      entry.keys().asSequence().toSet() == setOf("order_id", "product_id", "app_user_id") && purchaseFields(entry) != null
                    }
                  } == true
          "confirm", "acknowledge" ->
              purchaseFields(body) != null &&
                  (body.opt("invoice_id") as? String)?.let(INVOICE::matches) == true &&
                  (body.opt("purchase_id") as? String)?.let(PURCHASE::matches) == true
          else -> false
        }

    /**
     * Returns null when any field is missing, is not a string, or fails its pattern.
     */
    internal fun purchaseFields(body: JSONObject): Purchase? {
      val order = body.opt("order_id") as? String ?: return null
      val product = body.opt("product_id") as? String ?: return null
      val user = body.opt("app_user_id") as? String ?: return null
      return if (ORDER.matches(order) && PRODUCT.matches(product) && REFERENCE.matches(user)) Purchase(order, product, user) else null
    }
    /**
     * Builds {"id": id, key: body}, where key is result or error.
     */
    private fun message(id: String, key: String, body: JSONObject): String =
        JSONObject().put("id", id).put(key, body).toString()
  }
}
