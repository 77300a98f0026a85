/*
 * Fetches a page over HTTP and hands its body to the offline manager, keyed by the requested URL;
 * any failure is logged, not thrown.
 */
package com.fentezo

import android.util.Log
import java.net.HttpURLConnection

private suspend fun downloadAndCachePage(
    activity: MainActivity,
    url: String
) {
    try {
        val connection = java.net.URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000

        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val html = connection.inputStream.bufferedReader().use { it.readText() }
            // Bodies of 1000 characters or fewer are dropped without saving.
            if (html.length > 1000) {
                activity.offlineManager.saveOfflinePage(url, html)
            }
        }
        connection.disconnect()
    } catch (e: Exception) {
        Log.e("MainActivity", "Cache failed", e)
    }
}
