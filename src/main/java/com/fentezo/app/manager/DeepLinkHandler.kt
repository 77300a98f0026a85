/*
 * Turns an incoming Intent's data URI into an HTTPS address, or returns null when the link is not
 * handled. The custom scheme is checked first, then the host through isSiteHost.
 */
package com.fentezo.app.manager

import android.content.Intent

class DeepLinkHandler {
    
    fun handleIntent(intent: Intent?): String? {
        val deepLink = intent?.data
        if (deepLink != null) {
            when {
                // Only the scheme prefix is replaced, so the path and query stay as they are.
                deepLink.scheme == "fentezo" -> {
                    // Convert custom scheme to HTTPS URL
                    return deepLink.toString().replace(
                        "fentezo://",
                        "https://ru.agro-maps.example/"
                    )
                }
                isSiteHost(deepLink.host) -> {
                    // Link already points at the site host
                    return deepLink.toString()
                }
            }
        }
        return null
    }

    private fun isSiteHost(host: String?): Boolean {
        // A null host returns false. The comparison ignores case and accepts the exact domain or
        // any subdomain, so "xagro-maps.example" fails because the dot is required.
        val h = host?.lowercase() ?: return false
        return h == "agro-maps.example" || h.endsWith(".agro-maps.example")
    }
}
