/*
 * Downloads a URL on an IO coroutine into the activity's cache directory, then switches to the
 * main thread to hand the file to OpenFileTask, or the HTTP status code to ShowDownloadErrorTask.
 * Any exception, including a refused file name or a network failure, is logged and shown as a long
 * toast on the main thread.
 */
package com.fentezo

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

fun WebAppInterface.downloadFile(url: String, fileName: String) {
    MainScope().launch(Dispatchers.IO) {
        try {
            val http = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
            }
            // Only status 200 saves a file; every other code, redirects and 204 included, goes to
            // the error branch.
            if (http.responseCode == HttpURLConnection.HTTP_OK) {
                val tempFile = File(activity.cacheDir, fileName)
                val baseDir = activity.cacheDir.canonicalFile
                // The file's canonical path must lie strictly inside the canonical cache
                // directory, so a name like "../x" is refused before anything is written.
                if (!tempFile.canonicalPath.startsWith(baseDir.path + File.separator)) {
                    http.disconnect()
                    throw IllegalArgumentException("Invalid file name: $fileName")
                }
                http.inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        input.copyTo(output)
                    }
                }
                http.disconnect()
                // The file is fully written and the connection closed before the task runs.
                withContext(Dispatchers.Main) {
                    OpenFileTask(this@downloadFile, tempFile, fileName).run()
                }
            } else {
                val code = http.responseCode
                http.disconnect()
                withContext(Dispatchers.Main) {
                    ShowDownloadErrorTask(this@downloadFile, code).run()
                }
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "downloadFile error", e)
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
