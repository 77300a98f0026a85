/*
 * Copies the body of a URL into a given file only when the server answers 200; other status codes
 * write nothing and log nothing.
 */
package com.fentezo

import android.util.Log
import java.net.HttpURLConnection

private suspend fun downloadFile(url: String, destinationFile: java.io.File) {
    // Errors are logged, not thrown; a copy cut off midway leaves no file behind.
    try {
        val connection = java.net.URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            try {
                connection.inputStream.use { input ->
                    java.io.FileOutputStream(destinationFile).use { outputStream ->
                        input.copyTo(outputStream)
                    }
                }
            } catch (e: Exception) {
                // Removes the partial copy, then rethrows so the outer handler logs the failure
                // and the success message is skipped.
                destinationFile.delete()
                throw e
            }
            Log.d("MainActivity", "Resource saved: ${destinationFile.name}")
        }
        connection.disconnect()
    } catch (e: Exception) {
        Log.e("MainActivity", "Failed to download: $url", e)
    }
}
