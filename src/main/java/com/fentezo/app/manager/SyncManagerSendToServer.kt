/*
 * Posts a JSON object as a UTF-8 body to a fixed sync endpoint and reports whether the server
 * answered HTTP 200, doing all network work on the IO dispatcher.
 */
package com.fentezo.app.manager

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Отправка JSON-данных на сервер
 */
suspend fun SyncManager.sendToServer(json: JSONObject): Boolean = withContext(Dispatchers.IO) {
    var connection: HttpURLConnection? = null
    try {
        val url = URL("https://sync.example/api/uploadOffline")
        connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        // doOutput has to be set before the output stream is requested; otherwise the POST body
        // cannot be written.
        connection.doOutput = true
        connection.connectTimeout = 30000
        connection.readTimeout = 30000

        connection.outputStream.use { os ->
            val input = json.toString().toByteArray(Charsets.UTF_8)
            os.write(input)
            os.flush()
        }

        // Reading the response code completes the exchange, and only exactly 200 counts as
        // success, so a 201 or 204 still returns false.
        val responseCode = connection.responseCode
        return@withContext responseCode == HttpURLConnection.HTTP_OK

    } catch (e: Exception) {
        Log.e("SyncManager", "Server request failed", e)
        false
    } finally {
        // Runs on every path, so the connection is released after success, after a non-200 status
        // and after an exception.
        connection?.disconnect()
    }
}
