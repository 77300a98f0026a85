/*
 * Fetches absoluteUrl synchronously on the calling thread and passes the whole body to
 * activity.saveFileToLocal under fileName; imageUrl is used only in the error log.
 */
package com.fentezo

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

fun WebAppInterface.downloadHtmlContent(absoluteUrl: String, fileName: String, imageUrl: String) {
    var connection: HttpURLConnection? = null
    try {
        connection = URL(absoluteUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        // A non-200 response saves nothing and reports nothing.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val bytes = connection.inputStream.use { it.readBytes() }
            activity.saveFileToLocal(bytes, fileName)
        }
        connection.disconnect()
    } catch (e: Exception) {
        Log.e("WebAppInterface", "Error downloading image: $imageUrl", e)
        connection?.disconnect()
    }
}
