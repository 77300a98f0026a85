/*
 * Downloads one tile into a file, making parent folders first, with 10-second connect and
 * 15-second read timeouts; failures are logged, not thrown.
 */
package com.fentezo

import android.util.Log
import java.io.File

private suspend fun downloadTileFile(url: String, destinationFile: File) {
    try {
        val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 15000

        if (connection.responseCode == java.net.HttpURLConnection.HTTP_OK) {
            // Its result is ignored; if the folders are still missing, opening the output throws
            // and the failure is logged.
            destinationFile.parentFile?.mkdirs()
            // A copy cut off midway leaves no file, so the tile is not taken as stored.
            try {
                connection.inputStream.use { input ->
                    destinationFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            } catch (e: Exception) {
                destinationFile.delete()
                throw e
            }
            // Size is shown in whole kilobytes by integer division, so a 1500-byte tile reads as 1
            // KB.
            Log.d("MainActivity", "✅ Tile saved: ${destinationFile.name} (${destinationFile.length()/1024} KB)")
        }
        connection.disconnect()
    } catch (e: Exception) {
        Log.e("MainActivity", "Failed to download tile: $url", e)
    }
}
