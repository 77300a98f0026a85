/*
 * Downloads a map tile over HTTP, caches it under filesDir/tiles as zoom_x_y with a png or jpg
 * extension, and hands it to the WebView as a base64 data URI through DeliverTileTask on
 * Dispatchers.Main. A non-200 status, a body of 100 bytes or fewer, or any exception ends in
 * wai.sendTileError(requestId). The network and file I/O block on the calling dispatcher.
 */
package com.fentezo

import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

// Скачивание тайла карты напрямую в Kotlin с кэшированием
class DownloadTileTask(
    private val url: String,
    private val wai: WebAppInterface,
    private val zoom: Int,
    private val x: Int,
    private val y: Int,
    private val requestId: String
) {
    suspend fun run() {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 15000

            // Reading responseCode sends the request, and any status other than 200 goes to the
            // error branch.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val bytes = connection.inputStream.use { it.readBytes() }
                connection.disconnect()

                // A body of 100 bytes or less counts as no tile; for example, an 80-byte reply is
                // rejected without being cached.
                if (bytes.isEmpty() || bytes.size <= 100) {
                    connection.disconnect()
                    wai.sendTileError(requestId)
                    return
                }

                // Определить тип файла
                val isPng = bytes.size >= 3 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte()
                // PNG starts with 0x89 0x50; any other content, JPEG (0xFF 0xD8) included, is saved
                // and sent as JPEG.
                val ext   = if (isPng) "png" else "jpg"

                // Кэшировать в filesDir/tiles/
                val tilesDir = java.io.File(wai.activity.filesDir, "tiles")
                // mkdirs returns false when the folder already exists, and that result is ignored;
                // if the folder cannot be made, writeBytes throws into the catch.
                tilesDir.mkdirs()
                // Записать файл
                val cacheFile = java.io.File(tilesDir, "${zoom}_${x}_${y}.${ext}")
                // A later download with the same zoom, x and y overwrites the file; for example,
                // zoom 12, x 2048, y 1360 as PNG gives 12_2048_1360.png.
                cacheFile.writeBytes(bytes)

                // Кодировать в base64 для отправки в WebView
                val base64  = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
                val mime    = if (ext == "png") "image/png" else "image/jpeg"
                // The base64 was encoded with NO_WRAP, so the URI has no line breaks inside the
                // JavaScript string.
                val dataUri = "data:$mime;base64,$base64"

                // Вернуть WebView через корутину
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    DeliverTileTask(requestId, dataUri, wai).run()
                }
                // Integer division logs whole KB, so a 1500-byte tile shows as 1 KB.
                android.util.Log.d("WebAppInterface", "✅ Tile downloaded: ${cacheFile.name} (${bytes.size/1024} KB)")
            } else {
                connection.disconnect()
                wai.sendTileError(requestId)
            }
        } catch (e: Exception) {
            // Malformed URLs, connect or read timeouts (10 s and 15 s) and failed file writes all
            // end here.
            android.util.Log.e("WebAppInterface", "downloadTileAndRespond error", e)
            connection?.disconnect()
            wai.sendTileError(requestId)
        }
    }
}
