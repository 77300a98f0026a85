/*
 * Keeps web pages for offline use by storing each page's HTML in the app database under its URL,
 * and by downloading the stylesheets, scripts and images the page references into the app's
 * private files directory. saveOfflinePage gzips and Base64-encodes large pages, updates the row
 * for that URL or inserts a new one, then scans the uncompressed HTML for resources to fetch.
 * fetchOfflineContent reads the row back and reverses the compression when the stored flag says
 * so. Both public calls run on the IO dispatcher and log failures instead of throwing.
 */
package com.fentezo.app.manager

import android.content.Context
import android.util.Base64
import android.util.Log

import com.fentezo.app.data.database.AppDatabase
import com.fentezo.app.data.entity.Item

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import kotlin.text.Charsets
import kotlin.text.RegexOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * OfflineManager — хуудсыг офлайн хадгалах, уншиx
 * 
 * Хуудасны CSS, JS, зургийг татаж хадгална
 */
class OfflineManager(private val context: Context, private val database: AppDatabase) {

    companion object {
        private const val TAG = "OfflineManager"
        private const val BASE_URL = "https://agro-site.example"
        private const val MAX_CONTENT_SIZE = 2_000_000 // 2MB хуудасны дээд хэмжээ
        /**
         * Compared with String.length, so this counts characters, not bytes.
         */
        private const val COMPRESS_THRESHOLD = 300_000 // 300KB-с их бол compress хийнэ
    }

    /**
     * Offline хуудсыг авах
     */
    suspend fun fetchOfflineContent(url: String): String? = withContext(Dispatchers.IO) {
        // Any failure, including a compressed row that cannot be decoded, is logged and returned
        // as null, the same result as a page that was never saved.
        try {
            val dao = database.appDao()
            // The page URL is the lookup key, kept in the item's name field.
            val item = dao.getItemByName(url)
            if (item != null) {
                // The isCompressed flag written by saveOfflinePage picks the path; rows stored as
                // plain text come back unchanged.
                val content = if (item.isCompressed) decompressString(item.content) else item.content
                Log.d(TAG, "Fetched offline page: $url (${content?.length ?: 0} chars, compressed=${item.isCompressed})")
                content
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching offline content", e)
            null
        }
    }

    /**
     * Хуудсыг өгөгдлийн санд хадгалах
     */
    suspend fun saveOfflinePage(url: String, content: String) {
        withContext(Dispatchers.IO) {
            try {
                // A 400000-character page is compressed; a page of exactly 300000 characters is
                // stored as is.
                val isCompressed = content.length > COMPRESS_THRESHOLD
                val finalContent = if (isCompressed) {
                    val compressed = compressString(content)
                    Log.d(TAG, "Compressed page: ${content.length} -> ${compressed.length} chars ($url)")
                    compressed
                } else {
                    content
                }
                
                val dao = database.appDao()
                // Re-saving a URL overwrites content, timestamp and flag together on the row
                // found, so the flag stays in step with the content it describes.
                val existingItem = dao.getItemByName(url)
                if (existingItem != null) {
                    existingItem.content = finalContent
                    existingItem.timestamp = Date()
                    existingItem.isCompressed = isCompressed
                    dao.updateItem(existingItem)
                } else {
                    dao.insertItem(Item(name = url, content = finalContent, timestamp = Date(), isCompressed = isCompressed))
                }
                
                // Runs only after the page row is written, so a bad resource URL that throws here
                // is caught below and leaves the saved page in place.
                saveResourcesFromHtml(content)
                
                Log.d(TAG, "Saved offline page: $url (${finalContent.length} chars, compressed=$isCompressed)")
            } catch (e: Exception) {
                Log.e(TAG, "Error saving offline page", e)
            }
        }
    }

    /**
     * HTML-ээс CSS, JS, зурагны URL-уудыг олоод татах
     */
    private fun saveResourcesFromHtml(html: String) {
        // CSS файлууд
        val cssRegex = """<link[^>]+href=["']([^"']+\.css[^"']*)["']""".toRegex(RegexOption.IGNORE_CASE)
        // Group 1 is the href value; only link tags with at least one character before href and
        // ".css" in the value match.
        cssRegex.findAll(html).forEach { match ->
            val url = match.groupValues[1]
            if (url.isNotBlank() && !url.contains("\${")) {
                // Both http and https URLs pass through unchanged. Others are resolved against
                // BASE_URL: "/css/a.css" and "css/a.css" give BASE_URL + "/css/a.css", and
                // "//cdn.example/a.css" gives "https://cdn.example/a.css".
                val fullUrl = if (url.startsWith("http")) url else URL(URL(BASE_URL), url).toString()
                // The file name is the text after the last slash, query included: "css/a.css?v=2"
                // is saved as "a.css?v=2" directly in filesDir.
                val fileName = url.substringAfterLast("/")
                downloadResource(fullUrl, File(context.filesDir, fileName))
            }
        }
        
        // JS файлууд
        val jsRegex = """<script[^>]+src=["']([^"']+\.js[^"']*)["']""".toRegex(RegexOption.IGNORE_CASE)
        jsRegex.findAll(html).forEach { match ->
            val url = match.groupValues[1]
            if (url.isNotBlank() && !url.contains("\${")) {
                val fullUrl = if (url.startsWith("http")) url else URL(URL(BASE_URL), url).toString()
                val fileName = url.substringAfterLast("/")
                downloadResource(fullUrl, File(context.filesDir, fileName))
            }
        }
        
        // Зурагны URL-ууд
        val imgRegex = """<img[^>]+src=["']([^"']+)["']""".toRegex(RegexOption.IGNORE_CASE)
        imgRegex.findAll(html).forEach { match ->
            val url = match.groupValues[1]
            // Inline data: and blob: sources hold no fetchable address, so they are skipped.
            if (!url.startsWith("data:") && !url.startsWith("blob:")) {
                if (url.isNotBlank() && !url.contains("\${")) {
                    val fullUrl = if (url.startsWith("http")) url else URL(URL(BASE_URL), url).toString()
                    val fileName = url.substringAfterLast("/")
                    downloadResource(fullUrl, File(context.filesDir, fileName))
                }
            }
        }
    }

    private fun downloadResource(urlString: String, outputFile: File) {
        // An existing file counts as already fetched, so a name already present is never
        // downloaded again.
        if (outputFile.exists()) return
        
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Reading responseCode sends the request; any status other than 200 writes nothing.
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                outputFile.parentFile?.mkdirs()
                // Both streams are closed by use even if the copy fails midway.
                connection.inputStream.use { input ->
                    outputFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                Log.d(TAG, "Resource saved: ${outputFile.name}")
            }
            connection.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to download: $urlString", e)
            // A copy cut off midway leaves no file, so a later save fetches it again.
            outputFile.delete()
            connection?.disconnect()
        }
    }

    /**
     * String-г gzip-ээр шахах
     */
    @Throws(IOException::class)
    fun compressString(str: String): String {
        val bos = ByteArrayOutputStream()
        // Closing the gzip stream through use writes the gzip trailer; reading bos before that
        // would give an incomplete stream.
        GZIPOutputStream(bos).use { gzip ->
            gzip.write(str.toByteArray(Charsets.UTF_8))
        }
        // Base64 turns the compressed bytes into text so they fit the same string content field as
        // plain pages.
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT)
    }

    /**
     * String-г gzip-ээс сулруулах
     */
    @Throws(IOException::class)
    private fun decompressString(compressed: String): String {
        // Reverses compressString step by step: Base64 decode, then gunzip, reading the bytes as
        // UTF-8 as they were written.
        val bytes = Base64.decode(compressed, Base64.DEFAULT)
        val bis = ByteArrayInputStream(bytes)
        return GZIPInputStream(bis).use { gzip ->
            gzip.bufferedReader(Charsets.UTF_8).readText()
        }
    }
}
