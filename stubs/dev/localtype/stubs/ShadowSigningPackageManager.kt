/*
 * Stand-in for Android's record of who signed each installed package, which Robolectric's package
 * manager lacks: hasSigningCertificate answers from the SHA-256 digests a test gives with [sign], for
 * the running test's application only. Registered in src/test/resources/robolectric.properties; the
 * rest of the package manager is Robolectric's.
 */
package dev.localtype.stubs

import android.app.Application
import android.content.pm.PackageManager
import java.security.MessageDigest
import java.util.WeakHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowSigningPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean {
        val digest = when (type) {
            PackageManager.CERT_INPUT_SHA256 -> certificate
            PackageManager.CERT_INPUT_RAW_X509 -> MessageDigest.getInstance("SHA-256").digest(certificate)
            else -> return false
        }
        val hex = digest.joinToString("") { "%02x".format(it) }
        return synchronized(signers) { signers[RuntimeEnvironment.getApplication()]?.get(packageName) }
            .orEmpty().contains(hex)
    }

    companion object {
        private val signers = WeakHashMap<Application, MutableMap<String, MutableSet<String>>>()

        /** Records that [packageName] is signed with the certificate whose SHA-256 is [sha256]. */
        fun sign(packageName: String, sha256: String) {
            synchronized(signers) {
                signers.getOrPut(RuntimeEnvironment.getApplication()) { mutableMapOf() }
                    .getOrPut(packageName) { mutableSetOf() }
                    .add(sha256.lowercase())
            }
        }
    }
}
