package dev.localtype.launcher.system

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

/**
 * Identifies the certificates this build is signed with.
 */
object Signing {
    /**
     * The colon-separated hex SHA-256 of every certificate in this APK's signature, or `null` when
     * it cannot be read or there is none.
     *
     * Uses `apkContentsSigners` and keeps the whole set rather than the first entry, since an APK
     * can carry more than one certificate.
     */
    fun ownCertificates(context: Context): List<String>? = runCatching {
        // If the lookup throws, runCatching turns that into a null result.
        val info = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )
        // signingInfo can be null, and an empty signer array also yields null. Neither case gives
        // an empty list.
        val signers = info.signingInfo?.apkContentsSigners ?: return null
        if (signers.isEmpty()) return null
        // Each certificate gives one string, in the order the platform returns them. The 32 digest
        // bytes become uppercase hex pairs joined by colons, 95 characters in all.
        signers.map { sha256(it.toByteArray()) }
    }.getOrNull()

    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString(":") { "%02X".format(it) }
    }
}
