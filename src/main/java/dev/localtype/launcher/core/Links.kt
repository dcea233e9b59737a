package dev.localtype.launcher.core

import java.net.URI

/**
 * Pure decisions about links.
 */
object Links {

  const val MAX_URL = 2048

  /**
   * Canonical form of a user-entered reference, or null when it is not a link.
   * Bare domains get https; obvious hosts only, and only http(s). Whitespace never
   * belongs in a URL, so its presence rejects rather than silently "fixes".
   */
  fun normalize(input: String): String? {
    val trimmed = input.trim()
    if (trimmed.isEmpty() || trimmed.length > MAX_URL) return null
    if (trimmed.any { it.isWhitespace() }) return null

    val withScheme = if (Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*://""").containsMatchIn(trimmed)) {
      trimmed
    } else {
      "https://$trimmed"
    }
    // URI throws on malformed input, and that counts as not a link.
    val uri = runCatching { URI(withScheme) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase() ?: return null
    if (scheme != "http" && scheme != "https") return null
    val host = uri.host ?: return null
    // A single-label host such as "notes" is rejected, but localhost is allowed.
    if (!host.contains('.') && host != "localhost") return null
    return withScheme
  }

  /** First link-shaped token in free text (share payload / pasted notes). */
  fun firstIn(text: String): String? {
    val candidate = Regex("""https?://\S+""")
      .find(text)?.value
      ?.trimEnd('.', ',', ')', ']', '>', '"', '\'')
    candidate?.let { normalize(it) }?.let { return it }
    // Fall back to the whole text (maybe it is a bare domain or a lone URL).
    return normalize(text)
  }

  /** Default label when the user leaves the title empty: the host, without "www.". */
  fun defaultLabel(url: String): String {
    val host = runCatching { URI(url).host }.getOrNull()
    // The whole url is returned when no host can be parsed.
    return host?.removePrefix("www.") ?: url
  }
}
