/*
 * Uploads locally stored records to remote endpoints, writes each outcome back to the database,
 * and serves lists of pending and synced records, requeueing and cleanup of old synced ones.
 * syncAll runs four passes in a fixed order. Each pass reads records through the DAO and sends
 * them: upload, operation and message records go as JSON through sendToServer, and media records
 * go as multipart through uploadMedia. updateSyncStatus then records the result. The type strings
 * "uploadItem", "operationItem", "messageItem" and "mediaItem" link updateSyncStatus,
 * getPendingItems, getSyncedItems and resyncItem, so they must stay identical in all four.
 */
package com.fentezo.app.manager

import android.content.Context
import android.util.Log
import com.fentezo.app.data.database.AppDatabase
import com.fentezo.app.data.entity.MediaItem
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SyncManager(private val context: Context, val database: AppDatabase) {

    /**
     * Used only by cleanOldSynced, so that it can return without waiting for its deletions; every
     * other method is suspending and runs in the caller's coroutine.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    companion object {
        private const val TAG = "SyncManager"
        private const val API_URL = "https://sync.example/api/uploadOffline"
        private const val MEDIA_API_URL = "https://sync.example/api/uploadMedia"
    }

    /**
     * The four passes run one after another, not in parallel. Each pass catches errors per record,
     * so one bad record does not stop the rest. An exception from a DAO read is outside those try
     * blocks, though, so it leaves syncAll and the later passes do not run.
     */
    suspend fun syncAll() {
        withContext(Dispatchers.IO) {
            syncUploadItems()
            syncOperationItems()
            syncMessageUsers()
            syncMediaItems()
        }
    }

    /**
     * Each record is sent in its own request; a thrown exception marks it "failed" with the
     * exception message, and a non-200 reply marks it "failed" with no message.
     */
    private suspend fun syncUploadItems() = withContext(Dispatchers.IO) {
        val items = database.appDao().getPendingUploadItems()
        items.forEach { item ->
            try {
                // With org.json, putting a null value removes the key, so null fields are left out
                // of the payload rather than sent as JSON null.
                val json = JSONObject().apply {
                    put("type", item.type)
                    // The server key "id_type" is filled from the record's id, not from a field of
                    // the same name.
                    put("id_type", item.id)
                    put("description", item.desc)
                    put("fieldName", item.fieldName)
                    put("idField", item.idField)
                    put("startCoordinate", item.startCoordinate)
                    put("endCoordinate", item.endCoordinate)
                    put("nameVariant", item.nameVariant)
                    put("number", item.number)
                    put("user", item.userId)
                    put("date", item.date)
                    put("fileNames", item.fileNames)
                    put("parameters", item.parameters)
                    put("problems", item.problems)
                    put("categoriy", item.categoriy)
                    put("hummingField", item.hummingField)
                    put("tempField", item.tempField)
                    put("sortField", item.sortField)
                    put("dateStop", item.dateStop)
                }
                // All three JSON passes post to the same API_URL; only the set of keys differs
                // between them.
                val success = sendToServer(json)
                updateSyncStatus(item.itemId, "uploadItem", success)
            } catch (e: Exception) {
                Log.e(TAG, "Sync failed for UploadItem ${item.itemId}", e)
                updateSyncStatus(item.itemId, "uploadItem", false, e.message)
            }
        }
    }

    /**
     * Same per-record send-and-record pattern as syncUploadItems, with the operation record's much
     * larger field set.
     */
    private suspend fun syncOperationItems() = withContext(Dispatchers.IO) {
        val items = database.appDao().getPendingOperationItems()
        items.forEach { item ->
            try {
                val json = JSONObject().apply {
                    put("typeOperation", item.typeOperation)
                    put("parameters", item.parameters)
                    put("id_type", item.idType)
                    put("strip_width", item.strip_width)
                    put("strip_depth", item.strip_depth)
                    put("machin", item.machin)
                    put("norma", item.norma)
                    put("nameProtection", item.nameProtection)
                    put("normaProtection", item.normaProtection)
                    put("normaFertilization", item.normaFertilization)
                    put("number", item.number)
                    put("selectedProtectionId", item.selectedProtectionId)
                    put("selectedProtectionName", item.selectedProtectionName)
                    put("nameFertilization", item.nameFertilization)
                    put("selectedFertilizationId", item.selectedFertilizationId)
                    put("selectedFertilizationName", item.selectedFertilizationName)
                    put("siteXranenie", item.siteXranenie)
                    put("vlajnost", item.vlajnost)
                    put("temperatura", item.temperatura)
                    put("numberWaters", item.numberWaters)
                    put("sposob", item.sposob)
                    put("numberHummant", item.numberHummant)
                    put("numberHummantUnit", item.numberHummantUnit)
                    put("sposobHummant", item.sposobHummant)
                    put("xranenie", item.xranenie)
                    put("protein", item.protein)
                    put("kleikovina", item.kleikovina)
                    put("nature", item.nature)
                    put("massa", item.massa)
                    put("idk", item.idk)
                    put("kraxmal", item.kraxmal)
                    put("sosHumant", item.sosHumant)
                    put("sosNumber", item.sosNumber)
                    put("oilData", item.oilData)
                    put("olein", item.olein)
                    put("linolevaya", item.linolevaya)
                    put("fraccia", item.fraccia)
                    put("saxar", item.saxar)
                    put("norma_potato", item.norma_potato)
                    put("siteVlajnost", item.siteVlajnost)
                    put("kislota", item.kislota)
                    put("mkch", item.mkch)
                    put("watersFertilization", item.watersFertilization)
                    put("livebacteria", item.livebacteria)
                    put("sort", item.sort)
                    put("reproducchia", item.reproducchia)
                    put("seedType", item.seedType)
                    put("numberSeeds", item.numberSeeds)
                    put("zadelka", item.zadelka)
                    put("posev", item.posev)
                    put("plotnost", item.plotnost)
                    put("plotnost_seed", item.plotnost_seed)
                    put("use_plotnost_seed", item.use_plotnost_seed)
                    put("w_h_plotnost", item.w_h_plotnost)
                    put("heaght_plotnost_seed", item.heaght_plotnost_seed)
                    put("sposob_site", item.sposob_site)
                    put("sxema", item.sxema)
                    put("plotnost_sxema", item.plotnost_sxema)
                    put("squer", item.squer)
                    put("griado_shirina", item.griado_shirina)
                    put("griado_height", item.griado_height)
                    put("uniqueInput", item.uniqueInput)
                    put("aers", item.aers)
                    put("free", item.free)
                    put("formirivka", item.formirivka)
                    put("organic", item.organic)
                    put("digestiya", item.digestiya)
                    put("notorganic", item.notorganic)
                    put("plodoviiInput", item.plodoviiInput)
                    put("vinigradInput", item.vinigradInput)
                    put("ovoshiInput", item.ovoshiInput)
                }
                val success = sendToServer(json)
                updateSyncStatus(item.itemId, "operationItem", success)
            } catch (e: Exception) {
                Log.e(TAG, "Sync failed for OperationItem ${item.itemId}", e)
                updateSyncStatus(item.itemId, "operationItem", false, e.message)
            }
        }
    }

    /**
     * Same pattern again; the message text goes under the key "userMessage".
     */
    private suspend fun syncMessageUsers() = withContext(Dispatchers.IO) {
        val items = database.appDao().getPendingMessageUsers()
        items.forEach { item ->
            try {
                val json = JSONObject().apply {
                    put("id_type", item.id_type)
                    put("idSendTo", item.idSendTo)
                    put("idChat", item.idChat)
                    put("userMessage", item.message)
                    put("user", item.user)
                }
                val success = sendToServer(json)
                updateSyncStatus(item.itemId, "messageItem", success)
            } catch (e: Exception) {
                Log.e(TAG, "Sync failed for MessageUser ${item.itemId}", e)
                updateSyncStatus(item.itemId, "messageItem", false, e.message)
            }
        }
    }

    /**
     * Media files are looked up by name relative to the app's private files directory.
     */
    private suspend fun syncMediaItems() = withContext(Dispatchers.IO) {
        val items = database.appDao().getPendingMediaItems()
        items.forEach { item ->
            try {
                val file = item.fileNameLocal?.let { File(context.filesDir, it) }
                // записи без существующего локального файла пропускаются
                if (file != null && file.exists()) {
                    // uploadMedia catches its own exceptions and returns false, so an upload error
                    // marks the record "failed" without an error message. The catch below records
                    // a message only for errors raised before or after the upload, such as in the
                    // database update.
                    val success = uploadMedia(file, item)
                    updateSyncStatus(item.itemId, "mediaItem", success)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Sync failed for MediaItem ${item.itemId}", e)
                updateSyncStatus(item.itemId, "mediaItem", false, e.message)
            }
        }
    }

    // отправляет запись в формате JSON; true при ответе 200
    private suspend fun sendToServer(json: JSONObject): Boolean = withContext(Dispatchers.IO) {
        // Connection errors, write errors and errors reading the response code are not caught
        // here. They propagate to the calling pass, which records them as "failed". The finally
        // block still disconnects.
        val connection = URL(API_URL).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Kotlin's toByteArray defaults to UTF-8, which matches the charset declared in the
            // header.
            connection.outputStream.use { it.write(json.toString().toByteArray()) }
            // Only exactly 200 counts as success; other 2xx codes such as 201 are treated as
            // failure.
            connection.responseCode == HttpURLConnection.HTTP_OK
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds a multipart/form-data body by hand: six text fields, then the file part, then the
     * closing boundary. It returns false rather than throwing on any error.
     */
    private suspend fun uploadMedia(file: File, item: MediaItem): Boolean = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        var result = false
        try {
            val url = URL(MEDIA_API_URL)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Both timeouts are 60 000 ms, i.e. 60 seconds, allowing for large media files.
            connection.connectTimeout = 60000
            connection.readTimeout = 60000

            // The boundary includes the current time in milliseconds, for example
            // "----WebKitFormBoundary" followed by the millis value. It must not occur inside any
            // field value or the file bytes, or the server would split the body wrongly.
            val boundary = "----WebKitFormBoundary${System.currentTimeMillis()}"
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            connection.outputStream.use { outputStream ->
                writeFormField(outputStream, boundary, "categoriy", "${item.id_type}")
                writeFormField(outputStream, boundary, "fileName", item.fileNameLocal ?: "")
                writeFormField(outputStream, boundary, "userNumber", "${item.userNumber}")
                writeFormField(outputStream, boundary, "number", "${item.number}")
                writeFormField(outputStream, boundary, "latitude", "${item.latitude}")
                writeFormField(outputStream, boundary, "longitude", "${item.longitude}")
                writeFileField(outputStream, boundary, "fileMedia", file)
                // The closing delimiter is the boundary with a trailing "--"; it must come after
                // the last part.
                outputStream.write("--$boundary--\r\n".toByteArray())
                outputStream.flush()
            }

            // Reading responseCode completes the request; as in sendToServer, only 200 counts as
            // success.
            result = connection.responseCode == HttpURLConnection.HTTP_OK
            connection.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "Media upload failed", e)
            connection?.disconnect()
        }

        result
    }

    /**
     * Writes one text part: the delimiter line, a Content-Disposition header, a blank line, then
     * the value followed by CRLF, which ends the part before the next delimiter.
     */
    private fun writeFormField(outputStream: OutputStream, boundary: String, name: String, value: String) {
        outputStream.write("--$boundary\r\n".toByteArray())
        outputStream.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
        outputStream.write("$value\r\n".toByteArray())
    }

    private fun writeFileField(outputStream: OutputStream, boundary: String, name: String, file: File) {
        // The type is chosen from the lowercased extension, so "IMG.JPG" gives "jpg" and then
        // "image/jpeg". Any extension not listed, or none at all, falls back to
        // application/octet-stream.
        val mimeType = when (file.extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "wav" -> "audio/wav"
            else -> "application/octet-stream"
        }
        outputStream.write("--$boundary\r\n".toByteArray())
        outputStream.write("Content-Disposition: form-data; name=\"$name\"; filename=\"${file.name}\"\r\n".toByteArray())
        outputStream.write("Content-Type: $mimeType\r\n\r\n".toByteArray())
        // The file bytes are copied raw and unencoded; the CRLF written after them separates the
        // part from the next boundary.
        file.inputStream().use { it.copyTo(outputStream) }
        outputStream.write("\r\n".toByteArray())
    }

    // записывает результат отправки в таблицу, соответствующую типу записи
    private suspend fun updateSyncStatus(itemId: String, type: String, success: Boolean, error: String? = null): Unit =
        withContext(Dispatchers.IO) {
            // Success stores "synced" with the current time. Failure stores "failed" with a null
            // timestamp and the optional error text.
            val status = if (success) "synced" else "failed"
            val syncedAt = if (success) Date() else null
            // A type string that matches no branch writes nothing.
            when (type) {
                "uploadItem" -> database.appDao().updateUploadItemStatus(itemId, status, syncedAt, error)
                "operationItem" -> database.appDao().updateOperationItemStatus(itemId, status, syncedAt, error)
                "messageItem" -> database.appDao().updateMessageUserStatus(itemId, status, syncedAt, error)
                "mediaItem" -> database.appDao().updateMediaItemStatus(itemId, status, syncedAt, error)
            }
        }

    /**
     * Combines the four pending lists into one in a fixed order: upload, operation, message,
     * media. Each entry is a map with the same keys for the UI. A null status is shown as
     * "pending".
     */
    suspend fun getPendingItems(): List<Map<String, Any>> = withContext(Dispatchers.IO) {
        val items = mutableListOf<Map<String, Any>>()
        database.appDao().getPendingUploadItems().forEach { item ->
            items.add(mapOf(
                "itemId" to item.itemId,
                "type" to "uploadItem",
                "status" to (item.syncStatus ?: "pending"),
                "title" to (item.fieldName ?: "Осмотр"),
                "category" to "osmotr"
            ))
        }
        database.appDao().getPendingOperationItems().forEach { item ->
            items.add(mapOf(
                "itemId" to item.itemId,
                "type" to "operationItem",
                "status" to (item.syncStatus ?: "pending"),
                "title" to (item.typeOperation ?: "Операция"),
                "category" to "operation"
            ))
        }
        database.appDao().getPendingMessageUsers().forEach { item ->
            items.add(mapOf(
                "itemId" to item.itemId,
                "type" to "messageItem",
                "status" to (item.syncStatus ?: "pending"),
                "title" to "Сообщение",
                "category" to "message"
            ))
        }
        // The media category comes from the local file name's extension. For example, "rec_1.M4A"
        // gives "m4a" and so "audio". A null name becomes "", whose extension is empty, so it is
        // shown as "image", as is any other extension.
        database.appDao().getPendingMediaItems().forEach { item ->
            items.add(mapOf(
                "itemId" to item.itemId,
                "type" to "mediaItem",
                "status" to (item.syncStatus ?: "pending"),
                "title" to "Медиафайл",
                "category" to if (File(item.fileNameLocal ?: "").extension.lowercase() in listOf("mp3", "m4a", "wav")) "audio" else "image"
            ))
        }
        items
    }

    /**
     * Only upload and operation records are listed here. syncedAt is given as epoch milliseconds,
     * or 0 when the record has no timestamp, so the value is always a Long.
     */
    suspend fun getSyncedItems(): List<Map<String, Any>> = withContext(Dispatchers.IO) {
        val items = mutableListOf<Map<String, Any>>()
        database.appDao().getSyncedUploadItems().forEach { item ->
            items.add(mapOf(
                "itemId" to item.itemId,
                "type" to "uploadItem",
                "status" to (item.syncStatus ?: "synced"),
                "title" to (item.fieldName ?: "Осмотр"),
                "syncedAt" to (item.syncedAt?.time ?: 0L)
            ))
        }
        database.appDao().getSyncedOperationItems().forEach { item ->
            items.add(mapOf(
                "itemId" to item.itemId,
                "type" to "operationItem",
                "status" to (item.syncStatus ?: "synced"),
                "title" to (item.typeOperation ?: "Операция"),
                "syncedAt" to (item.syncedAt?.time ?: 0L)
            ))
        }
        items
    }

    /**
     * Resets the record to "pending" and clears its timestamp and error, so the next syncAll picks
     * it up again. Returns false only for an unknown type string, and then the database is not
     * touched. For a known type it returns true whatever the DAO call did.
     */
    suspend fun resyncItem(itemId: String, type: String): Boolean = withContext(Dispatchers.IO) {
        // возвращает запись в очередь на отправку
        when (type) {
            "uploadItem" -> database.appDao().updateUploadItemStatus(itemId, "pending", null, null)
            "operationItem" -> database.appDao().updateOperationItemStatus(itemId, "pending", null, null)
            "messageItem" -> database.appDao().updateMessageUserStatus(itemId, "pending", null, null)
            "mediaItem" -> database.appDao().updateMediaItemStatus(itemId, "pending", null, null)
            else -> return@withContext false
        }
        true
    }

    /**
     * Deletes synced records older than 30 calendar days before the moment of the call, across all
     * four tables. The cutoff is computed at once, but the deletions run later on the class's own
     * scope. The method returns before they finish, and the caller cannot wait for them.
     */
    fun cleanOldSynced() {
        val cal = Calendar.getInstance()
        // Calendar.add with a negative amount moves the date back 30 days and keeps the time of
        // day.
        cal.add(Calendar.DATE, -30)
        val threshold = cal.time
        scope.launch {
            database.appDao().deleteOldSyncedUploadItems(threshold)
            database.appDao().deleteOldSyncedOperationItems(threshold)
            database.appDao().deleteOldSyncedMessageUsers(threshold)
            database.appDao().deleteOldSyncedMediaItems(threshold)
        }
    }
}
