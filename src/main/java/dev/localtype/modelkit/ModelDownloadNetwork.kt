/*
 * Builds the network constraint for model downloads, and reads the Wi-Fi-only choice back from
 * requests that still exclude VPNs.
 */
package dev.localtype.modelkit

import android.net.NetworkCapabilities
import android.net.NetworkRequest

object ModelDownloadNetwork {
  /**
   * Removing NOT_VPN lets downloads run over a VPN; wifiOnly adds NOT_METERED, which rules out
   * metered networks.
   */
  fun request(wifiOnly: Boolean): NetworkRequest =
    NetworkRequest.Builder()
      .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .apply { if (wifiOnly) addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) }
      .build()

  /** Reads the Wi-Fi-only choice from a request that still requires a non-VPN network, else null. */
  fun legacyWifiOnly(request: NetworkRequest?): Boolean? =
    request
      ?.takeIf {
        // A request lacking INTERNET or NOT_VPN yields null, and so does any request built by
        // request above.
        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
          it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      }
      ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
}
