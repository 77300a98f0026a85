/*
 * Saves cleaned HTML through the activity's offline manager, keyed by its current page URL or a
 * fixed fallback when that is null.
 */
package com.fentezo

import android.util.Log

private suspend fun cacheCurrentPage(activity: MainActivity, cleanHtml: String) {
    activity.offlineManager.saveOfflinePage(
        activity.currentPageURL ?: "https://ru.portal.example",
        cleanHtml
    )
    Log.d("MainActivity", "✅ Cached page: ${activity.currentPageURL ?: "https://ru.portal.example"} (${cleanHtml.length} chars)")
}
