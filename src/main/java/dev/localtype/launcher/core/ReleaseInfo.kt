package dev.localtype.launcher.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * The published-release contract: what latest.json announces and how the launcher
 * decides whether, and how, the new release can be installed over this one.
 */
data class ReleaseInfo(val versionCode: Int, val versionName: String, val abis: List<String> = emptyList()) {

    /**
     * Widens to Long before comparing, so release 12 is newer than installed 11, and an equal code
     * is not newer.
     */
    fun isNewerThan(installedVersionCode: Long): Boolean = versionCode > installedVersionCode

    /** An empty ABI list means the release runs anywhere; otherwise one tag must match the device. */
    fun installable(deviceAbis: Array<String>): Boolean =
        abis.isEmpty() || abis.any { it in deviceAbis }

    /** How a new release can replace this install. */
    enum class Path { IN_PLACE, REINSTALL, UNKNOWN }

    companion object {
        const val PAGE_URL = "https://releases.example/downloads/apps/locallauncher/"
        const val LATEST_URL = PAGE_URL + "latest.json"
        const val CHANGELOG_URL = PAGE_URL + "changelog.html"

        // The byline links.
        const val SITE_URL = "https://example-author.example/"
        const val LINKEDIN_URL = "https://www.linkedin.com/in/example-author"
        const val BLUESKY_URL = "https://bsky.app/profile/example-author.example"

        // SHA-256 of this app's release signing certificate.
        const val RELEASE_CERT_SHA256 =
            "25:E4:0D:F3:8F:60:09:30:7D:5D:E0:14:88:7E:43:2F:7F:56:FD:B5:DF:F8:3E:A1:57:32:43:6B:F5:0A:78:4E"

        /** Six hours between update checks. */
        const val CHECK_EVERY_MS: Long = 6 * 60 * 60 * 1000L

        /** Digests may be formatted differently, so they are compared on letters and
         *  digits only, uppercased. */
        private fun hex(s: String): String =
            s.filter { it.isLetterOrDigit() }.uppercase()

        /** No signer known means UNKNOWN; only a signer set that is exactly the release
         *  key means IN_PLACE. */
        fun path(installed: List<String>?): Path {
            if (installed.isNullOrEmpty()) return Path.UNKNOWN
            // A set, so a repeated digest counts once, but any extra signer makes the sets differ
            // and gives REINSTALL.
            val digests = installed.map(::hex).toSet()
            // Both sides are normalized, so a lowercase digest without colons still matches the
            // colon-separated constant.
            return if (digests == setOf(hex(RELEASE_CERT_SHA256))) Path.IN_PLACE else Path.REINSTALL
        }

        /** The status line, one sentence per path. */
        fun notice(name: String, path: Path): String = when (path) {
            Path.IN_PLACE -> "LocalLauncher $name is out. Installing it over this one keeps your home."
            Path.REINSTALL ->
                "LocalLauncher $name is out. This copy is signed with a different key, so the new " +
                    "one can't install over it. To keep your home, save a safety copy (Privacy and " +
                    "data, Safety copy), uninstall this one, install the new one, then use Import to " +
                    "read the copy back. App habits start over."
            Path.UNKNOWN ->
                "LocalLauncher $name is out. Save a safety copy first (Privacy and data, Safety " +
                    "copy): if it can't install over this one, Import reads your home back after a " +
                    "fresh install."
        }

        // 1 to 24 letters, digits, underscores or hyphens.
        private val ABI = Regex("[A-Za-z0-9_-]{1,24}")

        /** Strict: a latest.json with any invalid part is no release, never a release
         *  with parts ignored. */
        fun parse(json: String): ReleaseInfo? {
            val root = StrictJson.parseObject(json) ?: return null
            // A quoted "12" is refused, and so are zero, negatives and numbers beyond Int.
            val code = (root["versionCode"] as? JsonPrimitive)?.takeIf { !it.isString }
                ?.intOrNull?.takeIf { it > 0 } ?: return null
            val name = (root["versionName"] as? JsonPrimitive)?.takeIf { it.isString }
                ?.content?.takeIf { it.isNotBlank() && it.length <= 40 && DisplayText.clean(it, 40) == it } ?: return null
            val abis = if ("abis" !in root) emptyList() else {
                // An "abis" that is present but not an array refuses the release rather than
                // meaning it runs anywhere.
                val tags = root["abis"] as? JsonArray ?: return null
                if (tags.size > 8) return null
                // The return inside map leaves parse, so one bad tag refuses the whole release.
                tags.map { (it as? JsonPrimitive)?.takeIf { t -> t.isString }?.content?.takeIf(ABI::matches) ?: return null }
            }
            return ReleaseInfo(code, name, abis)
        }

        /** Due when never checked, at most once per [CHECK_EVERY_MS] otherwise; a clock
         *  that reads before the last check (set backwards) re-arms the check. */
        fun due(checkedAt: Long, now: Long): Boolean =
            checkedAt <= 0 || now < checkedAt || now - checkedAt >= CHECK_EVERY_MS
    }
}
