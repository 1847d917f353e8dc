package app.obsalin.core

import ai.koog.http.client.KoogHttpClientException
import ai.koog.prompt.Prompt
import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.RequestMetaInfo
import java.util.concurrent.CancellationException
import kotlin.time.Instant

/** Built-in catalog, key management, test-before-save, and redaction. */
class Models(private val core: FitnessCore) {
  /** Fingerprints of drafts proven to execute — the gate before persisting one. */
  private val tested = mutableMapOf<String, Long>()

  /**
   * After this every draft must be re-tested before it can be saved.
   */
  fun forgetTests() = tested.clear()

  fun catalog(): List<ProviderInfo> =
    ProviderKind.entries.filter { it.webDirect || core.env.platform != PlatformKind.Web }.map(Catalog::info)

  /**
   * The key is part of the fingerprint, so a test with one key does not clear saving with another.
   */
  private fun fingerprint(d: ProviderDraft, key: String?): String =
    listOf(d.kind.wire, d.baseUrl?.trim().orEmpty(), d.modelId, key.orEmpty(), d.supportsImage, d.supportsThinking).joinToString("|")

  private fun toProvider(d: ProviderDraft, id: String, testedAt: Long?): Provider =
    Provider(id, d.kind, d.kind.label, d.baseUrl?.trim()?.takeIf { it.isNotEmpty() } ?: Catalog.defaultBaseUrl(d.kind),
      d.modelId.trim(), if (d.kind.needsKey) "provider:$id" else null, d.sessionOnly, testedAt,
      supportsImage = d.kind == ProviderKind.Custom && d.supportsImage,
      supportsThinking = d.kind == ProviderKind.Custom && d.supportsThinking)

  /** The draft's key, or the stored one when re-testing an edit with the key left blank. */
  private suspend fun keyFor(d: ProviderDraft): String? {
    if (!d.kind.needsKey) return null
    cleanKey(d.apiKey)?.let { return it }
    // A new draft has no id, so a blank key yields null and the test reports api_key_required.
    val stored = d.id?.let { core.store.provider(it) }?.secretRef ?: return null
    return core.secrets.get(stored)
  }

  private fun check(d: ProviderDraft) {
    if (core.env.platform == PlatformKind.Web && !d.kind.webDirect) throw CoreException("not_web_direct")
    if (d.modelId.isBlank()) throw CoreException("model_required")
    if (d.kind == ProviderKind.Custom && d.baseUrl.isNullOrBlank()) throw CoreException("base_url_required")
  }

  suspend fun test(d: ProviderDraft): TestResult {
    check(d)
    val key = keyFor(d)
    if (d.kind.needsKey && key.isNullOrBlank()) return TestResult(false, "api_key_required")
    val provider = toProvider(d, d.id ?: "test", null)
    return try {
      ping(provider, key)
      tested[fingerprint(d, key)] = core.now()
      TestResult(true)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      TestResult(false, failure(e, key))
    }
  }

  /** Network failures on the web read as "web_unreachable"; everything else is described and redacted. */
  private fun failure(e: Throwable, key: String?): String =
    if (core.env.platform == PlatformKind.Web && isNetwork(e)) "web_unreachable" else describe(e, key)

  private suspend fun ping(provider: Provider, key: String?) {
    val client = core.llm.client(provider, key)
    val model = core.llm.model(provider)
    val prompt = Prompt(
      listOf(Message.User("ping", RequestMetaInfo(Instant.fromEpochMilliseconds(core.now())))),
      "ping",
      Catalog.params(model, provider.kind, null, 16),
    )
    try {
      client.execute(prompt, model, emptyList())
    } finally {
      // The client is closed even when execute throws.
      client.close()
    }
  }

  /** Persist only a provider proven to execute under its current exact values. */
  suspend fun save(d: ProviderDraft): Provider {
    check(d)
    val key = keyFor(d)
    // Saving requires a passed test on exactly these values; changing the kind, base URL, model,
    // key or either flag since the test means it must be re-tested first.
    val at = tested[fingerprint(d, key)] ?: throw CoreException("not_tested")
    val id = d.id ?: core.env.newId()
    val provider = toProvider(d, id, at)
    core.store.write { core.store.putProvider(provider) }
    // The secret is stored only when a key was found, after the provider row is written.
    provider.secretRef?.let { if (key != null) core.secrets.put(it, key, d.sessionOnly) }
    // Becomes the default when none is set or the set one no longer exists.
    if (core.store.setting("default_model") == null ||
      core.store.provider(core.store.setting("default_model") ?: "") == null
    ) {
      core.store.write { core.store.putSetting("default_model", id) }
      core.changed("settings")
    }
    core.changed("providers")
    core.setup.onModelReady()
    return provider
  }

  /** Ping a saved provider and record the result. */
  suspend fun retest(id: String): TestResult {
    val p = core.store.provider(id) ?: throw CoreException("not_found")
    val key = p.secretRef?.let { core.secrets.get(it) }
    val result = try {
      // Thrown inside the try so it becomes a failed result and still clears testedAt below.
      if (p.kind.needsKey && key.isNullOrBlank()) throw CoreException("api_key_required")
      ping(p, key)
      TestResult(true)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      TestResult(false, failure(e, key))
    }
    // A failed re-test clears testedAt, which drops the provider from usable() and resolve().
    core.store.write { core.store.putProvider(p.copy(testedAt = if (result.ok) core.now() else null)) }
    core.changed("providers")
    if (result.ok) core.setup.onModelReady()
    return result
  }

  suspend fun delete(id: String) {
    // A missing id returns without emitting any change.
    val p = core.store.provider(id) ?: return // idempotent
    p.secretRef?.let { core.secrets.remove(it) }
    core.store.write {
      core.store.deleteProvider(id)
      if (core.store.setting("default_model") == id)
        // The next default is the first tested provider left, or null when none is tested.
        core.store.putSetting("default_model", core.store.providers().firstOrNull { it.testedAt != null }?.id)
    }
    core.changed("providers", "settings")
  }

  suspend fun providers(): List<Provider> = core.store.providers()

  /** Tested providers whose model still resolves. */
  suspend fun usable(): List<UsableModel> = core.store.providers().filter { it.testedAt != null }
    .mapNotNull { p ->
      runCatching { core.llm.model(p) }.getOrNull()
        ?.let {
          UsableModel(p.id, p.name, p.kind, p.modelId,
            it.supports(LLMCapability.Vision.Image), it.supports(LLMCapability.Thinking))
        }
    }

  /** Resolve a stored reference against the tested set, falling back to the default, then to any. */
  suspend fun resolve(ref: String?): Provider? = core.store.providers().filter { it.testedAt != null }.let { usable ->
    usable.firstOrNull { it.id == ref }
      ?: usable.firstOrNull { it.id == core.store.setting("default_model") }
      ?: usable.firstOrNull()
  }

  suspend fun setDefault(id: String) {
    core.store.provider(id) ?: throw CoreException("not_found")
    core.store.write { core.store.putSetting("default_model", id) }
    core.changed("settings")
  }

  companion object {
    private val SECRETS = listOf(
      Regex("(header value ')[^']*", RegexOption.IGNORE_CASE),
      Regex("(bearer\\s+)[^\\s'\"]+", RegexOption.IGNORE_CASE),
      Regex("((?:x-api-key|x-goog-api-key|api[_-]?key)[\"']?\\s*[=:]\\s*[\"']?)[^\\s'\"&,}]+", RegexOption.IGNORE_CASE),
      Regex("([?&]key=)[^\\s&'\"]+"),
    )

    /** Strip all whitespace and control characters from a pasted key; null when nothing is left. */
    fun cleanKey(raw: String?): String? = raw?.filterNot { it.isWhitespace() || it.isISOControl() }?.takeIf { it.isNotEmpty() }

    /** Scrub SDK/HTTP text of the exact secret and token-looking material. */
    fun redact(text: String, secret: String? = null): String {
      // The exact secret is replaced first, catching keys the patterns would not match.
      var t = if (secret.isNullOrEmpty()) text else text.replace(secret, "***")
      // Group 1 keeps the prefix and only the value is masked, e.g. "Bearer abc123" becomes
      // "Bearer ***".
      for (r in SECRETS) t = r.replace(t) { it.groupValues[1] + "***" }
      return t
    }

    /** Head + cause, redacted and capped at 400 characters. */
    fun describe(e: Throwable, secret: String? = null): String {
      val head = e.message ?: e::class.simpleName ?: "error"
      val cause = e.cause?.message
      // The cause is added only when the head does not already contain it, e.g. "Timeout" with
      // cause "read timed out" gives "Timeout: read timed out". Redaction runs before the cap.
      return redact(if (cause == null || head.contains(cause)) head else "$head: $cause", secret).take(400)
    }

    /**
     * True when any link in the cause chain is a transport failure rather than a
     * model-API error.
     */
    fun isNetwork(e: Throwable): Boolean {
      var c: Throwable? = e
      while (c != null) {
        // A status code means the API itself answered.
        if (c is KoogHttpClientException && c.statusCode != null) return false
        if (c is CoreException) return false // ours are already the verdict
        if (networkName(c::class.simpleName.orEmpty())) return true
        if (networkMessage(c.message.orEmpty().lowercase())) return true
        c = c.cause
      }
      return false
    }

    /**
     * Substring match, so a class name such as SocketTimeoutException counts through "Timeout".
     */
    private fun networkName(name: String): Boolean =
      listOf("IOException", "Timeout", "UnresolvedAddress", "Connect").any { name.contains(it) }

    private fun networkMessage(msg: String): Boolean =
      listOf("failed to fetch", "fail to fetch", "network", "load failed").any { msg.contains(it) }
  }
}
