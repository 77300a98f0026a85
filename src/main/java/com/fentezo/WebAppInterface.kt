/*
 * Bridges a WebView page to the native Android side. The page calls postMessage with a handler
 * name and a raw string payload, and the name picks one private handler. Handlers parse the
 * payload as JSON where needed. They then write to or read from activity.db through coroutines in
 * activity.lifecycleScope on Dispatchers.IO, or they call features of the activity such as
 * location, camera, audio and downloads. Answers go back by evaluating JavaScript that calls
 * global page functions, and this always happens on the main thread, through runOnUiThread or
 * withContext(Dispatchers.Main). The activity and the two download managers are the only state
 * shared across calls.
 */
package com.fentezo

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.lifecycle.lifecycleScope
import com.fentezo.app.data.entity.Item
import com.fentezo.app.data.entity.JSONData
import com.fentezo.app.data.entity.MediaItem
import com.fentezo.app.data.entity.MessageUser
import com.fentezo.app.data.entity.OperationItem
import com.fentezo.app.data.entity.SearchResult
import com.fentezo.app.data.entity.UploadItem
import com.fentezo.app.manager.DistrictDownloadManager
import com.fentezo.app.manager.TileDownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.UUID

/**
 * Every handler reaches the WebView, the database, the lifecycle scope and device features through
 * this one activity reference, so the bridge lives no longer than what the activity provides.
 */
class WebAppInterface(val activity: MainActivity) {

    /**
     * Created once per bridge, so handleDownloadDistricts and handleGetDownloadedDistricts always
     * talk to the same manager instance.
     */
    private val districtManager = DistrictDownloadManager(activity)
    
    /**
     * One instance per bridge: pause, resume, cancel, clear and storage queries go to the same
     * object that startRegionDownload was called on.
     */
    private val tileManager = TileDownloadManager(activity)

    /**
     * Single dispatch entry for the page. As a JavascriptInterface method it runs on the WebView's
     * bridge thread, not the main thread, so handlers that touch the WebView or show dialogs
     * switch to the UI thread themselves. Handlers that need no switch, such as storage info or
     * media reads, do their work synchronously on the bridge thread before replying.
     */
    @JavascriptInterface
    fun postMessage(handler: String, data: String) {
        Log.d("WebAppInterface", "Handler: $handler, data: $data")

        // Several names are aliases for one handler: netStatus/netSatus,
        // linkClicked/linkClickedVerif and getMediaFile/getMedia. An unmatched name is only logged
        // as a warning, and the page gets no error callback.
        when (handler) {
            "localStorageHandler" -> handleLocalStorage(data)
            "netStatus", "netSatus" -> handleNetStatus()
            "restored" -> Log.d("WebAppInterface", "restored: $data")
            "subscribe" -> Log.d("WebAppInterface", "subscribe: $data")
            "linkClicked", "linkClickedVerif" -> handleLinkClicked(data)
            "fetchData" -> handleFetchData(data)
            "fromCoreData" -> {
                handleFromCoreData(data)

            }
            "htmlContentHandler" -> handleHtmlContent(data)
            "saveLink" -> handleSaveLink(data)
            "downloadFile" -> handleDownloadFile(data)
            "offlineGoBack" -> activity.goBackInOfflineMode()
            "openPhotoGallery" -> handleOpenPhotoGallery(data)
            "addMedia" -> handleAddMedia(data)
            "addSee" -> handleAddSee(data)
            "addOperation" -> handleAddOperation(data)
            "sendMessageUser" -> handleSendMessage(data)
            "uploadForServer" -> handleUploadForServer()
            "showSyncManager" -> handleShowSyncManager()
            "getSyncedItems" -> handleGetSyncedItems()
            "resyncItem" -> handleResyncItem(data)
            "cleanOldSynced" -> handleCleanOldSynced()
            "deleteAllData" -> handleDeleteAllData()
            "getAppVersion" -> handleGetAppVersion()
            "saveJSONToCoreData" -> handleSaveJSON(data)
            "getJSONFromCoreData" -> handleGetJSON(data)
            "deleteJSONByType" -> handleDeleteJSON(data)
            "getGeo" -> handleGetGeo()
            "getGeoHide" -> handleGetGeoHide()
            "getGeoStart" -> handleGetGeoStart()
            "getGeoEnd" -> handleGetGeoEnd()
            "getGeoNavigator" -> handleGetGeoNavigator()
            "stopGeoNavigator" -> handleStopGeoNavigator()
            "startAudio" -> activity.startAudioRecording()
            "stopAudio" -> {
                // The recorder hands back the audio as base64 plus a file name. The reply is
                // posted to the UI thread because WebView methods must be called there.
                activity.stopAudioRecording { base64, filename ->
                    activity.runOnUiThread {
                        // Single quotes are escaped because the value is embedded inside a
                        // single-quoted JavaScript string literal.
                        val escapedBase64 = base64.replace("'", "\\'")
                        // The typeof guard means a page without onAudioRecorded defined gets no
                        // script error.
                        activity.webView.evaluateJavascript(
                            "if(typeof onAudioRecorded === 'function'){ onAudioRecorded('$escapedBase64', '$filename'); }",
                            null
                        )
                    }
                }
            }
            "downloadMedia" -> handleDownloadMedia(data)
            "getMediaFile" -> handleGetMediaFile(data)
            "getMedia" -> handleGetMediaFile(data)
            "downloadTiles" -> handleDownloadTiles(data)
            "patchTiles" -> handlePatchTiles(data)
            "downloadTilesRegion" -> handleDownloadRegion(data)
            "pauseRegionDownload" -> handlePauseRegion(data)
            "resumeRegionDownload" -> handleResumeRegion(data)
            "cancelRegionDownload" -> handleCancelRegion(data)
            "clearTiles" -> handleClearTiles(data)
            "getStorageInfo" -> handleGetStorageInfo()
            "downloadDistricts" -> handleDownloadDistricts(data)
            "getDownloadedDistricts" -> handleGetDownloadedDistricts()
            "getPendingSync" -> handleGetPendingSync()
            "retryLoading" -> activity.runOnUiThread { activity.handleRetryLoading() }
            "downloadsStatus" -> DownloadsActivity.acceptMineStatus(data)
            else -> Log.w("WebAppInterface", "Unknown handler: $handler")
        }
    }

    /**
     * Separate entry that the page can call directly instead of postMessage("linkClicked", …). It
     * hops to the UI thread first, and handleLinkClicked then posts its navigation step again.
     */
    @JavascriptInterface
    fun handleLinkClick(data: String) {
        Log.d("WebAppInterface", "handleLinkClick: $data")
        activity.runOnUiThread { handleLinkClicked(data) }
    }

    /**
     * Behaves exactly like handleLinkClick; both end in handleLinkClicked with the same data.
     */
    @JavascriptInterface
    fun handleLinkClickVerif(data: String) {
        Log.d("WebAppInterface", "handleLinkClickVerif: $data")
        activity.runOnUiThread { handleLinkClicked(data) }
    }

    /**
     * Decodes the URL, adds the token to internal links that lack one, then routes the result:
     * internal links load in the WebView and anything else goes to openExternalUrl. The
     * internal/external test is made on the decoded string, so "a%20b" is checked and loaded as "a
     * b".
     */
    private fun handleLinkClicked(urlString: String) {
        var processedUrl = urlString

        try {
            // URLDecoder also turns '+' into a space. It throws IllegalArgumentException on a
            // malformed escape such as "%zz", and in that case the undecoded string is used
            // unchanged.
            processedUrl = java.net.URLDecoder.decode(urlString, "UTF-8")
        } catch (e: Exception) {
            // Игнорируем
        }

        // Only the site's own links carry the token; a foreign host never gets it.
        if (!processedUrl.contains("bg_token=") && activity.isInternalLink(processedUrl)) {
            // Skipped when the URL already contains "bg_token=", so a link is never given the
            // token twice.
            processedUrl = activity.addTokenToURL(processedUrl)
        }

        Log.d("WebAppInterface", "handleLinkClicked processed: $processedUrl")

        // When called from handleLinkClick this already runs on the UI thread, and runOnUiThread
        // then executes the block immediately instead of queuing it.
        activity.runOnUiThread {
            if (activity.isInternalLink(processedUrl)) {
                activity.loadUrl(processedUrl)
            } else {
                activity.openExternalUrl(processedUrl)
            }
        }
    }

    /**
     * Accepts either a JSON object with "fileName" or a bare file name. Example:
     * {"fileName":"a.pdf"} gives a.pdf. Plain "a.pdf" makes JSONObject throw JSONException, which
     * falls back to the whole message, also a.pdf. An object without the key gives the whole JSON
     * text as the name.
     */
    private fun handleDownloadFile(message: String) {
        try {
            val fileName = try {
                JSONObject(message).optString("fileName", message)
            } catch (e: JSONException) {
                message
            }

            // The name is appended as given after the fixed presentation-files path on the site.
            val fileUrl = "https://ru.fentezo.com/template/files/presentation_for_product/$fileName"

            // The request is built and enqueued off the main thread. Any failure there, such as an
            // unavailable external storage directory, is only logged, and the page is not told.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // The file lands in the public Downloads folder under the same name, and the
                    // system shows a notification when it completes.
                    val request = DownloadManager.Request(Uri.parse(fileUrl))
                        .setMimeType(getMimeType(fileName))
                        .setTitle(fileName)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    downloadManager.enqueue(request)
                } catch (e: Exception) {
                    Log.e("WebAppInterface", "downloadFile error", e)
                }
            }

        } catch (e: Exception) {
            // This outer catch covers only the work before launch. Errors inside the coroutine are
            // handled by the inner catch.
            Log.e("WebAppInterface", "downloadFile error", e)
        }
    }

    fun getMimeType(fileName: String): String {
        return when {
            fileName.endsWith(".pdf", ignoreCase = true) -> "application/pdf"
            fileName.endsWith(".doc", ignoreCase = true) -> "application/msword"
            fileName.endsWith(".docx", ignoreCase = true) -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            fileName.endsWith(".xls", ignoreCase = true) -> "application/vnd.ms-excel"
            fileName.endsWith(".xlsx", ignoreCase = true) -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            fileName.endsWith(".ppt", ignoreCase = true) -> "application/vnd.ms-powerpoint"
            fileName.endsWith(".pptx", ignoreCase = true) -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            fileName.endsWith(".jpg", ignoreCase = true) || fileName.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
            fileName.endsWith(".png", ignoreCase = true) -> "image/png"
            else -> "*/*"
        }
    }

    /**
     * The five getGeo handlers differ only in the page function they call. When getCurrentLocation
     * yields null, nothing is sent, so the page callback never fires and the page must cope with
     * waiting.
     */
    private fun handleGetGeo() {
        activity.getCurrentLocation { location ->
            location?.let {
                activity.runOnUiThread {
                    // Coordinates go in through Double.toString, which always uses a dot as the
                    // decimal separator whatever the locale, so they parse as JavaScript numbers,
                    // e.g. receiveLocation(45.03, 38.97).
                    activity.webView.evaluateJavascript("receiveLocation(${it.latitude}, ${it.longitude});", null)
                }
            }
        }
    }

    private fun handleGetGeoHide() {
        activity.getCurrentLocation { location ->
            location?.let {
                activity.runOnUiThread {
                    // Same as handleGetGeo, but the reply goes to receiveLocationHide.
                    activity.webView.evaluateJavascript("receiveLocationHide(${it.latitude}, ${it.longitude});", null)
                }
            }
        }
    }

    private fun handleGetGeoStart() {
        activity.getCurrentLocation { location ->
            location?.let {
                activity.runOnUiThread {
                    // Same lookup; the reply goes to receiveLocationStart.
                    activity.webView.evaluateJavascript("receiveLocationStart(${it.latitude}, ${it.longitude});", null)
                }
            }
        }
    }

    private fun handleGetGeoEnd() {
        activity.getCurrentLocation { location ->
            location?.let {
                activity.runOnUiThread {
                    // Same lookup; the reply goes to receiveLocationEnd.
                    activity.webView.evaluateJavascript("receiveLocationEnd(${it.latitude}, ${it.longitude});", null)
                }
            }
        }
    }

    private fun handleGetGeoNavigator() {
        activity.getCurrentLocation { location ->
            location?.let {
                activity.runOnUiThread {
                    // Same lookup; the reply goes to receiveGeoNavigator. This is a single fix,
                    // not a stream of updates.
                    activity.webView.evaluateJavascript("receiveGeoNavigator(${it.latitude}, ${it.longitude});", null)
                }
            }
        }
    }

    /**
     * Only tells the page that navigation stopped; nothing on the native side is stopped here.
     */
    private fun handleStopGeoNavigator() {
        activity.runOnUiThread {
            activity.webView.evaluateJavascript("geoNavigatorStopped();", null)
        }
    }

    /**
     * Expects {"districts":[{"districtId","regionId","name"}, …]} and starts one download per
     * entry. If entry k lacks a key, getString throws: downloads for entries before k have already
     * started, later entries are skipped, and the error is only logged.
     */
    private fun handleDownloadDistricts(message: String) {
        try {
            val json = JSONObject(message)
            val districts = json.getJSONArray("districts")

            for (i in 0 until districts.length()) {
                val district = districts.getJSONObject(i)
                val districtId = district.getString("districtId")
                val regionId = district.getString("regionId")
                val name = district.getString("name")

                districtManager.downloadDistrict(
                    districtId = districtId,
                    regionId = regionId,
                    name = name,
                    onProgress = { districtId, percent, message ->
                        activity.runOnUiThread {
                            // Progress text is placed in a single-quoted JavaScript string, so its
                            // single quotes are escaped first.
                            val escapedMessage = message.replace("'", "\\'")
                            activity.webView.evaluateJavascript(
                                "districtProgress('$districtId', $percent, '$escapedMessage')",
                                null
                            )
                        }
                    },
                    onComplete = { districtId, success ->
                        activity.runOnUiThread {
                            // The success Boolean prints as the literal true or false, so the page
                            // receives a real boolean.
                            activity.webView.evaluateJavascript(
                                "districtComplete('$districtId', $success)",
                                null
                            )
                        }
                    },
                    onError = { districtId, error ->
                        activity.runOnUiThread {
                            val escapedError = error.replace("'", "\\'")
                            activity.webView.evaluateJavascript(
                                "districtError('$districtId', '$escapedError')",
                                null
                            )
                        }
                    }
                )
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "downloadDistricts error", e)
        }
    }

    /**
     * Runs synchronously on the bridge thread. The manager's list is wrapped in a JSONArray whose
     * text is inlined as a JavaScript array literal. The call has no typeof guard, so the page
     * must define window.receiveDownloadedDistricts.
     */
    private fun handleGetDownloadedDistricts() {
        val downloaded = districtManager.getDownloadedDistricts()
        val jsonArray = JSONArray(downloaded)
        activity.runOnUiThread {
            activity.webView.evaluateJavascript(
                "window.receiveDownloadedDistricts($jsonArray)",
                null
            )
        }
    }

    private fun handlePauseRegion(regionId: String) {
        // The payload may arrive as a JSON string literal: "\"r1\"" becomes r1, while plain r1 is
        // left unchanged because removeSurrounding strips quotes only when both ends have one. The
        // same rule holds for resume and cancel.
        tileManager.pauseRegion(regionId.removeSurrounding("\""))
    }

    private fun handleResumeRegion(regionId: String) {
        tileManager.resumeRegion(regionId.removeSurrounding("\""))
    }

    private fun handleCancelRegion(regionId: String) {
        tileManager.cancelRegion(regionId.removeSurrounding("\""))
    }

    private fun handleClearTiles(message: String) {
        // Tiles are cleared synchronously on the bridge thread before the page is notified, so
        // tilesCleared always runs after clearTiles returns.
        tileManager.clearTiles()
        activity.runOnUiThread {
            // The "&&" guard skips the call when the page has not defined tilesCleared.
            activity.webView.evaluateJavascript("window.tilesCleared && window.tilesCleared()", null)
        }
    }

    /**
     * The manager returns a triple: the first and third values are divided by 1,048,576 to report
     * megabytes, and the second is the tile count. Example: a first value of 5,242,880 is reported
     * as sizeMB 5.
     */
    private fun handleGetStorageInfo() {
        val info = tileManager.getStorageInfo()
        val sizeMB = info.first / (1024 * 1024)
        val tilesCount = info.second
        val freeMB = info.third / (1024 * 1024)
        activity.runOnUiThread {
            activity.webView.evaluateJavascript(
                "window.receiveStorageInfo && window.receiveStorageInfo({sizeMB: $sizeMB, count: $tilesCount, freeMB: $freeMB})",
                null
            )
        }
    }

    /**
     * Expects {"type": string, "json": object}. If "json" is an array or a string, getJSONObject
     * throws, nothing is saved, and the error is only logged. The object is serialized once to
     * text and stored both as that string and as its UTF-8 bytes, stamped with the current time.
     * The page gets no confirmation.
     */
    private fun handleSaveJSON(message: String) {
        try {
            val json = JSONObject(message)
            val type = json.getString("type")
            val data = json.getJSONObject("json")

            // Only the first 200 characters are logged, to keep large documents out of the log.
            Log.d("WebAppInterface", "💾 Saving to CoreData: type=$type, data=${data.toString().take(200)}")

            val jsonData = JSONData(
                type = type,
                jsonData = data.toString(),
                dataBytes = data.toString().toByteArray(),
                timestamp = Date()
            )

            // The insert happens asynchronously, so the bridge call returns before the row exists.
            // A getJSONFromCoreData issued right after may not see it yet.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val dao = activity.db.appDao()
                    dao.insertJSONData(jsonData)
                    Log.d("WebAppInterface", "✅ Saved to database: $type")
                } catch (e: Exception) {
                    Log.e("WebAppInterface", "Database error", e)
                }
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "saveJSON error", e)
        }
    }

    /**
     * Looks up the first stored document for a type and passes it to the page's
     * getJSONFromCoreData, or calls getJSONFromCoreNotData when nothing is found. The stored text
     * is inlined as a raw JavaScript expression, so it must be valid JSON. Text saved by
     * handleSaveJSON meets this because it comes from JSONObject.toString.
     */
    private fun handleGetJSON(message: String) {
        try {
            val json = JSONObject(message)

            val type = json.getString("type")

            Log.d("WebAppInterface", "📖 Getting from CoreData: type=$type")

            activity.lifecycleScope.launch(Dispatchers.IO) {
                val dao = activity.db.appDao()
                // When several rows share a type, firstOrNull takes whichever the DAO returns
                // first.
                val items = dao.getJSONByType(type)

                Log.d("WebAppInterface", "📖 Found ${items.size} items for type=$type")

                // With no row here, the Java screens' json_store answers (directories installed on the Downloads screen).
                val json = items.firstOrNull()?.jsonData ?: com.fentezo.AppDatabase.get(activity).getJson(type)

                // The database read stays on IO, and only the WebView call moves to the main
                // thread.
                withContext(Dispatchers.Main) {
                    if (json != null) {
                        activity.webView.evaluateJavascript(
                            "if(typeof getJSONFromCoreData === 'function') getJSONFromCoreData('$type', $json);",
                            null
                        )
                    } else {
                        activity.webView.evaluateJavascript(
                            "if(typeof getJSONFromCoreNotData === 'function') getJSONFromCoreNotData('$type');",
                            null
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Only parse errors before launch reach this catch, e.g. a payload that is not JSON or
            // has no "type". Exceptions inside the coroutine do not come here.
            Log.e("WebAppInterface", "getJSON error", e)

            activity.runOnUiThread {
                // The type is recovered for the reply: a missing key gives "" via optString, and
                // unparsable text gives "" via the catch. The page is then still told that no data
                // was found.
                val type = try {
                    JSONObject(message).optString("type")
                } catch (e: JSONException) {
                    ""
                }

                activity.webView.evaluateJavascript(
                    "if(typeof getJSONFromCoreNotData === 'function') getJSONFromCoreNotData('$type');",
                    null
                )
            }
        }
    }

    /**
     * Removes every appDao row for the type asynchronously. The page gets no reply, and parse
     * errors are only logged.
     */
    private fun handleDeleteJSON(message: String) {
        try {
            val json = JSONObject(message)
            val type = json.getString("type")

            activity.lifecycleScope.launch(Dispatchers.IO) {
                val dao = activity.db.appDao()
                dao.deleteJSONByType(type)
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "deleteJSON error", e)
        }
    }

    /**
     * Builds one pending UploadItem from optional fields with defaults and inserts it. A fresh
     * UUID is made per call, so sending the same payload twice stores two rows.
     */
    private fun handleAddSee(message: String) {
        try {
            val json = JSONObject(message)
            val uniqueId = UUID.randomUUID().toString()

            val date = json.optString("date", "")
            // id_type is read twice: as text for id_type and as a number for id. optInt converts
            // numeric strings, so "7" gives 7, while "abc" or a missing key gives 0.
            val idType = json.optString("id_type", "")
            val description = json.optString("description", "Нет описания.")
            val fieldName = json.optString("fieldName", "")
            val idField = json.optInt("idField", 0)

            // Coordinates may come as "lat,lon" text, and only the part before the first comma is
            // kept. Example: "45.1, 38.9" gives 45.1, and the default "0" gives 0.0.
            val startCoordinate = parseCoordinate(json.optString("startCoordinate", "0"))
            val endCoordinate = parseCoordinate(json.optString("endCoordinate", "0"))

            val nameVariant = json.optString("nameVariant", "")
            // Without "number", the current Unix time in seconds is used, e.g. 1,700,000,000,000
            // ms / 1000 = 1,700,000,000, which fits in an Int.
            val number = json.optInt("number", (System.currentTimeMillis() / 1000).toInt())
            val fileNames = json.optString("fileNames", "")
            val user = json.optInt("user", 0)
            val idTypeInt = json.optInt("id_type", 0)
            val parameters = json.optString("parameters", "")
            val problems = json.optString("problems", "")
            // categoriy defaults to 1, while the other numeric fields default to 0.
            val categoriy = json.optInt("categoriy", 1)
            val hummingField = json.optInt("hummingField", 0)
            val tempField = json.optInt("tempField", 0)
            val sortField = json.optString("sortField", "")
            val dateStop = json.optString("dateStop", "")

            val uploadItem = UploadItem(
                itemId = uniqueId,
                categoriy = categoriy,
                date = date,
                dateStop = dateStop,
                desc = description,
                endCoordinate = endCoordinate,
                fieldName = fieldName,
                fileNames = fileNames,
                hummingField = hummingField,
                id = idTypeInt,
                idField = idField,
                id_type = idType,
                nameVariant = nameVariant,
                number = number,
                parameters = parameters,
                problems = problems,
                sortField = sortField,
                startCoordinate = startCoordinate,
                tempField = tempField,
                type = "myField",
                userId = user,
                syncStatus = "pending"
            )

            // The insert runs asynchronously, and the page gets no reply or error.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                val dao = activity.db.appDao()
                dao.insertUploadItem(uploadItem)
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "addSee error", e)
        }
    }

    /**
     * Builds one pending OperationItem in which every field except number is read with
     * optString(…, ""). Missing keys are stored as empty strings, and numbers arrive as text, e.g.
     * {"norma": 2.5} stores "2.5". number defaults to Unix seconds, as in handleAddSee.
     */
    private fun handleAddOperation(message: String) {
        try {
            val json = JSONObject(message)
            val uniqueId = UUID.randomUUID().toString()

            val operationItem = OperationItem(
                itemId = uniqueId,
                typeOperation = json.optString("typeOperation", ""),
                parameters = json.optString("parameters", ""),
                idType = json.optString("id_type", ""),
                strip_width = json.optString("strip_width", ""),
                strip_depth = json.optString("strip_depth", ""),
                machin = json.optString("machin", ""),
                norma = json.optString("norma", ""),
                nameProtection = json.optString("nameProtection", ""),
                normaProtection = json.optString("normaProtection", ""),
                normaFertilization = json.optString("normaFertilization", ""),
                number = json.optInt("number", (System.currentTimeMillis() / 1000).toInt()),
                selectedProtectionId = json.optString("selectedProtectionId", ""),
                selectedProtectionName = json.optString("selectedProtectionName", ""),
                nameFertilization = json.optString("nameFertilization", ""),
                selectedFertilizationId = json.optString("selectedFertilizationId", ""),
                selectedFertilizationName = json.optString("selectedFertilizationName", ""),
                siteXranenie = json.optString("siteXranenie", ""),
                vlajnost = json.optString("vlajnost", ""),
                temperatura = json.optString("temperatura", ""),
                numberWaters = json.optString("numberWaters", ""),
                sposob = json.optString("sposob", ""),
                numberHummant = json.optString("numberHummant", ""),
                numberHummantUnit = json.optString("numberHummantUnit", ""),
                sposobHummant = json.optString("sposobHummant", ""),
                xranenie = json.optString("xranenie", ""),
                protein = json.optString("protein", ""),
                kleikovina = json.optString("kleikovina", ""),
                nature = json.optString("nature", ""),
                massa = json.optString("massa", ""),
                idk = json.optString("idk", ""),
                kraxmal = json.optString("kraxmal", ""),
                sosHumant = json.optString("sosHumant", ""),
                sosNumber = json.optString("sosNumber", ""),
                oilData = json.optString("oilData", ""),
                olein = json.optString("olein", ""),
                linolevaya = json.optString("linolevaya", ""),
                fraccia = json.optString("fraccia", ""),
                saxar = json.optString("saxar", ""),
                norma_potato = json.optString("norma_potato", ""),
                siteVlajnost = json.optString("siteVlajnost", ""),
                kislota = json.optString("kislota", ""),
                mkch = json.optString("mkch", ""),
                watersFertilization = json.optString("watersFertilization", ""),
                livebacteria = json.optString("livebacteria", ""),
                sort = json.optString("sort", ""),
                reproducchia = json.optString("reproducchia", ""),
                seedType = json.optString("seedType", ""),
                numberSeeds = json.optString("numberSeeds", ""),
                zadelka = json.optString("zadelka", ""),
                posev = json.optString("posev", ""),
                plotnost = json.optString("plotnost", ""),
                plotnost_seed = json.optString("plotnost_seed", ""),
                use_plotnost_seed = json.optString("use_plotnost_seed", ""),
                w_h_plotnost = json.optString("w_h_plotnost", ""),
                heaght_plotnost_seed = json.optString("heaght_plotnost_seed", ""),
                sposob_site = json.optString("sposob_site", ""),
                sxema = json.optString("sxema", ""),
                plotnost_sxema = json.optString("plotnost_sxema", ""),
                squer = json.optString("squer", ""),
                griado_shirina = json.optString("griado_shirina", ""),
                griado_height = json.optString("griado_height", ""),
                uniqueInput = json.optString("uniqueInput", ""),
                aers = json.optString("aers", ""),
                free = json.optString("free", ""),
                formirivka = json.optString("formirivka", ""),
                organic = json.optString("organic", ""),
                digestiya = json.optString("digestiya", ""),
                notorganic = json.optString("notorganic", ""),
                plodoviiInput = json.optString("plodoviiInput", ""),
                vinigradInput = json.optString("vinigradInput", ""),
                ovoshiInput = json.optString("ovoshiInput", ""),
                syncStatus = "pending"
            )

            // The row is written asynchronously, and failures inside the coroutine are not caught
            // by this method's try.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                val dao = activity.db.appDao()
                dao.insertOperationItem(operationItem)
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "addOperation error", e)
        }
    }

    /**
     * Expects {"fileData":[ints], "fileNameLocal", "id_type", "number", "userNumber"}. The ints
     * become raw bytes, a location is fetched, and then the file is saved and a pending MediaItem
     * is inserted with the fix attached.
     */
    private fun handleAddMedia(message: String) {
        try {
            val json = JSONObject(message)
            val fileDataArray = json.getJSONArray("fileData")
            // The buffer is sized to the element count, so an empty array produces an empty file.
            val fileData = ByteArray(fileDataArray.length())
            val fileNameLocal = json.getString("fileNameLocal")

            for (i in 0 until fileDataArray.length()) {
                // toByte keeps only the low 8 bits: 255 becomes -1 and 256 becomes 0, so both
                // signed and unsigned byte values round-trip. A non-numeric element makes getInt
                // throw and drops the whole media item.
                fileData[i] = fileDataArray.getInt(i).toByte()
            }

            // The parsed json object is captured by the callback, and the remaining fields are
            // read when the location arrives.
            activity.getCurrentLocation { location ->
                val uniqueId = UUID.randomUUID().toString()

                val mediaItem = MediaItem(
                    itemId = uniqueId,
                    id_type = json.optInt("id_type"),
                    fileNameLocal = fileNameLocal,
                    latitude = location?.latitude ?: 0.0,
                    longitude = location?.longitude ?: 0.0,
                    number = json.optInt("number"),
                    syncStatus = "pending",
                    userNumber = json.optInt("userNumber")
                )

                // The file is written before the database row is queued, so a stored MediaItem
                // always names a file that saveFileToLocal has already been asked to write.
                activity.saveFileToLocal(fileData, fileNameLocal)

                activity.lifecycleScope.launch(Dispatchers.IO) {
                    val dao = activity.db.appDao()
                    dao.insertMediaItem(mediaItem)
                }
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "addMedia error", e)
        }
    }

    /**
     * Stores one pending chat message. The JSON key read is "idSentTo" while the field is
     * idSendTo, so the page must send "idSentTo". Missing ints become 0, and a missing
     * "userMessage" becomes "".
     */
    private fun handleSendMessage(message: String) {
        try {
            val json = JSONObject(message)
            val uniqueId = UUID.randomUUID().toString()

            val messageUser = MessageUser(
                itemId = uniqueId,
                id_type = json.optInt("id_type"),
                idChat = json.optInt("idChat"),
                idSendTo = json.optInt("idSentTo"),
                message = json.optString("userMessage"),
                syncStatus = "pending",
                user = json.optInt("user")
            )

            activity.lifecycleScope.launch(Dispatchers.IO) {
                val dao = activity.db.appDao()
                dao.insertMessageUser(messageUser)
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "sendMessage error", e)
        }
    }

    /**
     * Expects a JSON array of {name, type, url}, all three required. One bad element throws before
     * the insert, so the whole batch is discarded. An empty array inserts an empty list.
     */
    private fun handleFetchData(message: String) {
        try {
            val jsonArray = JSONArray(message)
            val results = mutableListOf<SearchResult>()

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                results.add(
                    SearchResult(
                        name = obj.getString("name"),
                        type = obj.getString("type"),
                        url = obj.getString("url")
                    )
                )
            }

            activity.lifecycleScope.launch(Dispatchers.IO) {
                val dao = activity.db.appDao()
                dao.insertSearchResults(results)
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "fetchData error", e)
        }
    }

    /**
     * The payload is the raw search text, not JSON. Matches are returned together with a freshness
     * flag that is true only when the first stored search result was updated within the last two
     * weeks.
     */
    private fun handleFromCoreData(query: String) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val dao = activity.db.appDao()
            val results = dao.searchResults(query)

            val cal = Calendar.getInstance()
            // Subtracting two weeks of the year moves the calendar back 14 days. Example:
            // lastUpdated 10 days ago gives isRecent true, 15 days ago gives false, and no stored
            // result gives false.
            cal.add(Calendar.WEEK_OF_YEAR, -2)
            val twoWeeksAgo = cal.time

            val firstResult = dao.getFirstSearchResult()
            val isRecent = firstResult?.lastUpdated?.after(twoWeeksAgo) ?: false

            withContext(Dispatchers.Main) {
                val array = JSONArray()
                for (result in results) {
                    array.put(
                        JSONObject()
                            .put("name", result.name)
                            .put("type", result.type)
                            .put("url", result.url)
                    )
                }
                // JSONObject.quote escapes quotes and backslashes in the query, so arbitrary
                // search text forms a valid JavaScript string argument.
                activity.webView.evaluateJavascript(
                    "if(typeof fromCoreData === 'function') fromCoreData($array, $isRecent, ${JSONObject.quote(query)});",
                    null
                )
            }
        }
    }

    /**
     * Reads allowMultiple, the name of the page callback and a source. Only "camera" opens the
     * camera, and allowMultiple is ignored there; any other source opens the gallery.
     */
    private fun handleOpenPhotoGallery(message: String) {
        try {
            val json = JSONObject(message)
            val allowMultiple = json.optBoolean("allowMultiple", false)
            val callback = json.optString("callback", "onPhotosSelected")
            val source = json.optString("source", "gallery")

            if (source == "camera") {
                activity.openCamera(callback)
            } else {
                activity.openPhotoGallery(allowMultiple, callback)
            }
        } catch (e: Exception) {
            // Unparsable options still open the gallery, for a single photo with the default
            // callback name.
            activity.openPhotoGallery(false, "onPhotosSelected")
        }
    }

    // The page calls the bridge on WebView's own thread; dialogs are built on the main thread.
    private fun handleUploadForServer() = activity.runOnUiThread {
        // The positive button runs syncPendingItems and then calls the page's sendPage. Cancel
        // only dismisses the dialog, and the page is not told.
        AlertDialog.Builder(activity)
            .setTitle("Отправка данных")
            .setMessage("Вы уверены, что хотите отправить данные на сервер?")
            .setPositiveButton("Отправить") { _, _ ->
                activity.syncPendingItems()
                // The click listener already runs on the UI thread, so this executes immediately,
                // right after syncPendingItems returns.
                activity.runOnUiThread {
                    activity.webView.evaluateJavascript("sendPage();", null)
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Accepts three shapes: a JSON array of URLs, an object with a "batch" array, or any other
     * text as one URL. Examples: ["a","b"] gives two, {"batch":["a"]} gives one, and {} gives
     * none. Leading whitespace defeats the prefix checks, so " [..." is treated as a single URL.
     */
    private fun handleSaveLink(urlOrBatch: String) {
        try {
            val urls = mutableListOf<String>()

            if (urlOrBatch.startsWith("[")) {
                val jsonArray = JSONArray(urlOrBatch)
                for (i in 0 until jsonArray.length()) {
                    urls.add(jsonArray.getString(i))
                }
            } else if (urlOrBatch.startsWith("{")) {
                val json = JSONObject(urlOrBatch)
                val batchArray = json.optJSONArray("batch")
                if (batchArray != null) {
                    for (i in 0 until batchArray.length()) {
                        urls.add(batchArray.getString(i))
                    }
                }
            } else {
                urls.add(urlOrBatch)
            }

            // All URLs are collected before any launch, so a parse error caches nothing. Each page
            // gets its own coroutine on lifecycleScope's main dispatcher, and downloadAndCachePage
            // decides which thread the work runs on.
            for (url in urls) {
                activity.lifecycleScope.launch {
                    activity.downloadAndCachePage(url)
                }
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "saveLink error", e)
        }
    }

    /**
     * Both keys are required. A saved path is only logged, and a null path or a thrown error is
     * not reported to the page.
     */
    private fun handleDownloadMedia(message: String) {
        try {
            val json = JSONObject(message)

            val imageUrl = json.getString("imageUrl")
            val fileName = json.getString("fileNameLocal")

            activity.downloadMedia(imageUrl, fileName) { savedPath ->
                if (savedPath != null) {
                    Log.d("WebAppInterface", "Media downloaded: $savedPath")
                }
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "downloadMedia error", e)
        }
    }

    /**
     * Serves both getMediaFile and getMedia. The file is read and encoded synchronously on the
     * bridge thread, then the named page function is called with the base64 string or with null
     * when the file is not found.
     */
    private fun handleGetMediaFile(message: String) {
        try {
            val json = JSONObject(message)
            val fileNameLocal = json.getString("fileNameLocal")
            val callback = json.getString("callback")

            val base64 = activity.getFileBase64(fileNameLocal)
            val jsCode = if (base64 != null) {
                "$callback('$base64')"
            } else {
                "$callback(null)"
            }

            activity.runOnUiThread {
                activity.webView.evaluateJavascript(jsCode, null)
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getMediaFile error", e)
        }
    }

    /**
     * Each pending item is a key/value map and becomes one JSONObject, and the list is sent as an
     * array to receivePendingSync when the page defines it.
     */
    private fun handleGetPendingSync() {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val pendingItems = activity.syncManager.getPendingItems()
            val json = JSONArray()
            pendingItems.forEach { item ->
                val obj = JSONObject()
                for ((key, value) in item) {
                    obj.put(key, value)
                }
                json.put(obj)
            }
            withContext(Dispatchers.Main) {
                activity.webView.evaluateJavascript(
                    "window.receivePendingSync && window.receivePendingSync($json)",
                    null
                )
            }
        }
    }

    /**
     * Same conversion as the pending list, but for items already synced, and the reply goes to
     * receiveSyncedItems.
     */
    private fun handleGetSyncedItems() {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val syncedItems = activity.syncManager.getSyncedItems()
            val json = JSONArray()
            syncedItems.forEach { item ->
                val obj = JSONObject()
                for ((key, value) in item) {
                    obj.put(key, value)
                }
                json.put(obj)
            }
            withContext(Dispatchers.Main) {
                activity.webView.evaluateJavascript(
                    "window.receiveSyncedItems && window.receiveSyncedItems($json)",
                    null
                )
            }
        }
    }

    /**
     * Both itemId and type are required. Both are quoted with JSONObject.quote, while the result
     * is inlined by its string form, so it must print as a JavaScript literal such as true or
     * false.
     */
    private fun handleResyncItem(message: String) {
        try {
            val json = JSONObject(message)
            val itemId = json.getString("itemId")
            val type = json.getString("type")

            activity.lifecycleScope.launch(Dispatchers.IO) {
                val result = activity.syncManager.resyncItem(itemId, type)
                withContext(Dispatchers.Main) {
                    activity.webView.evaluateJavascript(
                        "window.resyncResult && window.resyncResult(${JSONObject.quote(itemId)}, ${JSONObject.quote(type)}, $result)",
                        null
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "resyncItem error", e)
        }
    }

    /**
     * Sends both lists in one object {"pending":[…],"synced":[…]}. JSONArray built from a
     * collection wraps each map as a JSONObject. The two lists come from two separate calls, so an
     * item that syncs between them can show up in both or in neither.
     */
    private fun handleShowSyncManager() {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val pendingItems = activity.syncManager.getPendingItems()
            val syncedItems = activity.syncManager.getSyncedItems()

            val result = JSONObject()
            result.put("pending", JSONArray(pendingItems))
            result.put("synced", JSONArray(syncedItems))

            withContext(Dispatchers.Main) {
                activity.webView.evaluateJavascript(
                    "window.showSyncManager && window.showSyncManager($result)",
                    null
                )
            }
        }
    }

    /**
     * The page is notified only after cleanOldSynced returns. A failure inside it is not caught by
     * this method.
     */
    private fun handleCleanOldSynced() {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            activity.syncManager.cleanOldSynced()
            withContext(Dispatchers.Main) {
                activity.webView.evaluateJavascript(
                    "window.oldSyncedCleaned && window.oldSyncedCleaned()",
                    null
                )
            }
        }
    }

    /**
     * Shows a confirmation dialog on the UI thread. On confirm, every table of activity.db is
     * cleared on IO, since Room refuses clearAllTables on the main thread. Only database tables
     * are cleared here. Files written by saveFileToLocal and the tile store are left alone, and a
     * failure is only logged, so the page never hears about it.
     */
    private fun handleDeleteAllData() = activity.runOnUiThread {
        AlertDialog.Builder(activity)
            .setTitle("Удаление данных")
            .setMessage("Вы уверены, что хотите удалить все данные?")
            .setPositiveButton("Удалить") { _, _ ->
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        activity.db.clearAllTables()
                        withContext(Dispatchers.Main) {
                            activity.webView.evaluateJavascript(
                                "window.allDataDeleted && window.allDataDeleted()",
                                null
                            )
                        }
                    } catch (e: Exception) {
                        Log.e("WebAppInterface", "deleteAllData error", e)
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Expects {"content": html, "name"}. Every image source is downloaded for offline use, and the
     * page HTML is stored unchanged as an Item, so it keeps its original image URLs.
     */
    private fun handleHtmlContent(message: String) {
        try {
            val json = JSONObject(message)
            val htmlContent = json.getString("content")
            val name = json.getString("name")

            // Only double-quoted src attributes match. Because [^>]+ is greedy, a tag with both
            // data-src="a" and a later src="b" yields the last one in the tag.
            val imgSrcPattern = Regex("<img[^>]+src=\"([^\"]+)\"")
            val matches = imgSrcPattern.findAll(htmlContent)

            for (match in matches) {
                val imgUrl = match.groupValues[1]
                // Relative paths are resolved against the site root, e.g. "/img/a.png" becomes the
                // root host plus /img/a.png. A MalformedURLException aborts the method: downloads
                // for earlier images are already launched, and the Item is not saved.
                val fullUrl = if (imgUrl.startsWith("http")) imgUrl else URL(URL("https://ru.fentezo.com"), imgUrl).toString()
                // The local name is the text after the last slash, so "x.png?v=2" keeps its query,
                // and two images named a.png in different folders map to the same file name.
                val fileName = imgUrl.substringAfterLast("/")

                activity.lifecycleScope.launch(Dispatchers.IO) {
                    activity.downloadMedia(fullUrl, fileName) { savedPath ->
                        if (savedPath != null) {
                            Log.d("WebAppInterface", "Image cached: $imgUrl -> $savedPath")
                        }
                    }
                }
            }

            activity.lifecycleScope.launch(Dispatchers.IO) {
                val dao = activity.db.appDao()
                val item = Item(
                    name = name,
                    content = htmlContent,
                    timestamp = Date()
                )
                dao.insertItem(item)
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "htmlContentHandler error", e)
        }
    }

    /**
     * The payload is only logged. The script removes the 'inspections' key from the page's
     * localStorage and returns a status object, which the callback receives serialized as JSON
     * text.
     */
    private fun handleLocalStorage(message: String) {
        Log.d("WebAppInterface", "localStorageHandler: $message")
        activity.runOnUiThread {
            activity.webView.evaluateJavascript(
                """
                (function() {
                    try {
                        localStorage.removeItem('inspections');
                        return {success: true};
                    } catch(e) {
                        return {success: false, error: e.message};
                    }
                })();
                """.trimIndent()
            ) { result -> Log.d("WebAppInterface", "localStorage cleared: $result") }
        }
    }

    /**
     * Reports the app version and build, the OS release, the device model and name, and a fixed
     * platform string. Unlike most replies, receiveAppVersion is called without a guard, so the
     * page must define it.
     */
    private fun handleGetAppVersion() {
        try {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            val json = JSONObject().apply {
                put("version", packageInfo.versionName)
                // longVersionCode is only available from API 28 (P). Older devices fall back to
                // the deprecated int versionCode.
                put("build", if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode
                })
                put("systemVersion", android.os.Build.VERSION.RELEASE)
                put("deviceModel", android.os.Build.MODEL)
                put("deviceName", android.os.Build.DEVICE)
                put("platform", "Android")
            }

            activity.runOnUiThread {
                activity.webView.evaluateJavascript(
                    "window.receiveAppVersion($json);",
                    null
                )
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getAppVersion error", e)
        }
    }

    private fun handleDownloadTiles(message: String) {
        Log.d("WebAppInterface", "downloadTiles: $message")
    }

    /**
     * Expects {"name":"set/z_x_y","requestId"}. A cached tile in filesDir/set is returned as a
     * data URL to window[requestId + '_success']. Otherwise the coordinates are parsed and the
     * tile is downloaded. Example: "tiles/12_2400_1300" gives set "tiles" and z=12, x=2400,
     * y=1300.
     */
    private fun handlePatchTiles(message: String) {
        try {
            val json = JSONObject(message)
            val tileName = json.getString("name")
            val requestId = json.getString("requestId")

            Log.d("WebAppInterface", "handlePatchTiles: tile=$tileName, requestId=$requestId")

            // The name must split into exactly two parts: "a/b/c" or "abc" gets the error
            // callback.
            val parts = tileName.split("/")
            if (parts.size != 2) {
                sendTileError(requestId)
                return
            }

            val tileSet = parts[0]
            val tileId = parts[1]

            val tileSetDir = File(activity.filesDir, tileSet)
            val extensions = listOf("jpg", "jpeg", "png", "webp")
            var tileFile: File? = null

            // Extensions are tried in order, so when both id.jpg and id.png exist, the jpg is
            // served.
            for (ext in extensions) {
                val file = File(tileSetDir, "$tileId.$ext")
                // Candidates whose canonical path is not under filesDir, e.g. an id containing
                // "../", are skipped.
                if (!isInsideDirectory(file, activity.filesDir)) {
                    continue
                }
                // Files of 100 bytes or less are treated as absent and fall through to the
                // download path.
                if (file.exists() && file.length() > 100) {
                    tileFile = file
                    break
                }
            }

            if (tileFile != null) {
                try {
                    val bytes = tileFile.readBytes()
                    val mimeType = when (tileFile.extension) {
                        "jpg", "jpeg" -> "image/jpeg"
                        "png" -> "image/png"
                        "webp" -> "image/webp"
                        else -> "image/jpeg"
                    }

                    // NO_WRAP keeps the base64 on one line. Line breaks would end the
                    // single-quoted JavaScript string.
                    val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    val dataUrl = "data:$mimeType;base64,$base64"

                    activity.runOnUiThread {
                        // The page registers callbacks named after the request, e.g. requestId
                        // "r5" is answered through window['r5_success'].
                        val js = "window['$requestId' + '_success']('$dataUrl')"
                        activity.webView.evaluateJavascript(js, null)
                    }

                    Log.d("WebAppInterface", "✅ Tile sent: ${tileFile.name} (${bytes.size / 1024} KB)")
                    // Returning here prevents a network fetch for a cached tile. A read failure
                    // falls through to the download instead.
                    return
                } catch (e: Exception) {
                    Log.e("WebAppInterface", "Error reading tile", e)
                }
            }

            // The tile id must be three underscore-separated integers: "12_a_3" or "12_3" gets the
            // error callback.
            val coordinates = tileId.split("_")
            if (coordinates.size != 3) {
                sendTileError(requestId)
                return
            }

            val z = coordinates[0].toIntOrNull() ?: run {
                sendTileError(requestId)
                return
            }
            val x = coordinates[1].toIntOrNull() ?: run {
                sendTileError(requestId)
                return
            }
            val y = coordinates[2].toIntOrNull() ?: run {
                sendTileError(requestId)
                return
            }

            downloadTileAndRespond(z, x, y, requestId, tileName)

        } catch (e: Exception) {
            Log.e("WebAppInterface", "handlePatchTiles error", e)
            // The request id is recovered so the page is still answered. If the message is not
            // JSON it is "", and window['_error'] is called.
            val requestId = try {
                JSONObject(message).optString("requestId")
            } catch (e: JSONException) {
                ""
            }
            sendTileError(requestId)
        }
    }

    /**
     * The separator is appended so that a sibling such as "files2" does not pass as being inside
     * "files", and the base directory itself also returns false. A canonicalPath failure counts as
     * outside.
     */
    private fun isInsideDirectory(file: File, base: File): Boolean {
        return try {
            val basePath = base.canonicalPath + File.separator
            file.canonicalPath.startsWith(basePath)
        } catch (e: Exception) {
            false
        }
    }

    private fun downloadTileAndRespond(z: Int, x: Int, y: Int, requestId: String, tileName: String) {
        // Coordinates are passed to the site's map proxy as query parameters.
        val tileUrl = "https://ru.fentezo.com/map/proxy.php?z=$z&x=$x&y=$y"

        // The task also keeps the tile in filesDir/tiles, where the next request finds it.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // The cache lookup in handlePatchTiles reads filesDir/<set>, so a tile saved this way
            // is found again only for requests whose set is "tiles".
            DownloadTileTask(tileUrl, this@WebAppInterface, z, x, y, requestId).run()
        }
    }

    /**
     * Public, and called with no guard, so window[requestId + '_error'] must exist on the page.
     */
    fun sendTileError(requestId: String) {
        activity.runOnUiThread {
            val js = "window['$requestId' + '_error']()"
            activity.webView.evaluateJavascript(js, null)
        }
    }

    /**
     * Expects {"regionId", "bounds":[[a,b],…], "minZoom", "maxZoom"}. Each point keeps only its
     * first two numbers, and a point with fewer than two throws, so nothing starts. It is reached
     * through handleDownloadRegion.
     */
    private fun handleDownloadTilesRegion(message: String) {
        try {
            val json = JSONObject(message)
            val regionId = json.getString("regionId")
            val boundsArray = json.getJSONArray("bounds")
            val bounds = mutableListOf<List<Double>>()

            for (i in 0 until boundsArray.length()) {
                val point = boundsArray.getJSONArray(i)
                bounds.add(listOf(point.getDouble(0), point.getDouble(1)))
            }

            val minZoom = json.getInt("minZoom")
            val maxZoom = json.getInt("maxZoom")

            Log.d("WebAppInterface", "downloadTilesRegion: regionId=$regionId, minZoom=$minZoom, maxZoom=$maxZoom, bounds=$bounds")

            tileManager.startRegionDownload(
                regionId = regionId,
                bounds = bounds,
                minZoom = minZoom,
                maxZoom = maxZoom,
                onProgress = { regionId, percent, speed ->
                    activity.runOnUiThread {
                        val js = "updateDownloadProgress('$regionId', $percent, $speed)"
                        activity.webView.evaluateJavascript(js, null)
                    }
                },
                onComplete = { regionId, total, downloaded ->
                    activity.runOnUiThread {
                        val js = "regionDownloadComplete('$regionId', $total, $downloaded)"
                        activity.webView.evaluateJavascript(js, null)
                    }
                }
            )
        } catch (e: Exception) {
            Log.e("WebAppInterface", "downloadTilesRegion error", e)
        }
    }

    /**
     * The downloadTilesRegion handler logs the payload and delegates all parsing to
     * handleDownloadTilesRegion.
     */
    private fun handleDownloadRegion(message: String) {
        Log.d("WebAppInterface", "downloadRegion: $message")
        handleDownloadTilesRegion(message)
    }

    /**
     * Any netStatus message makes the page show its offline map. The payload is ignored, and no
     * connectivity check is made here.
     */
    private fun handleNetStatus() {
        activity.runOnUiThread {
            activity.webView.evaluateJavascript("showOfflineMap();", null)
        }
    }

    /**
     * Returns the first comma-separated field as a Double, or 0.0 on any parse failure. Examples:
     * "45.1,38.9" gives 45.1, "" gives 0.0, and "abc" gives 0.0.
     */
    private fun parseCoordinate(coordStr: String): Double {
        return try {
            if (coordStr.contains(",")) {
                coordStr.split(",")[0].trim().toDouble()
            } else {
                coordStr.toDouble()
            }
        } catch (e: Exception) {
            0.0
        }
    }
}
