/*
 * Downloads a district's map archive through the system DownloadManager, unpacks the .mbtiles file
 * inside it into app storage, and can list or cancel these downloads. downloadDistrict builds the
 * URL from the region and district ids and enqueues the request. It stores the download id in
 * activeTasks and launches a coroutine that polls the status and reports progress. On success the
 * coroutine runs unpackDistrict and then onComplete. activeTasks is shared by the poller and
 * cancelDownload; whichever side removes the entry decides whether an error is reported. Unpacked
 * maps live at filesDir/districts/<regionId>/<districtId>.mbtiles.
 */
package com.fentezo.app.manager

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DistrictDownloadManager(private val context: Context) {
    
    companion object {
        private const val TAG = "DistrictDownloadManager"
        private const val BASE_URL = "https://ru.agro-maps.example/map/offline"
    }
    
    /**
     * The IO dispatcher suits the blocking cursor queries and unzipping. With SupervisorJob, one
     * failing poller does not cancel the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val activeTasks = ConcurrentHashMap<String, Long>() // districtId -> downloadId
    
    fun downloadDistrict(
        districtId: String,
        regionId: String,
        name: String,
        onProgress: (String, Int, String) -> Unit,
        onComplete: (String, Boolean) -> Unit,
        onError: (String, String) -> Unit
    ) {
        // Only one download per district id at a time; the duplicate call gets onError and nothing
        // is enqueued.
        if (activeTasks.containsKey(districtId)) {
            onError(districtId, "Уже загружается")
            return
        }
        
        // A district already unpacked completes at once with success true, without any download.
        if (isDistrictDownloaded(districtId, regionId)) {
            onComplete(districtId, true)
            return
        }
        
        // For region 12 and district 345 this fetches BASE_URL/12/345.zip and saves it as 345.zip
        // in the app-specific external Downloads directory.
        val url = "$BASE_URL/$regionId/$districtId.zip"
        val fileName = "$districtId.zip"
        
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("Загрузка района: $name")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
        
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = downloadManager.enqueue(request)
        activeTasks[districtId] = downloadId
        
        onProgress(districtId, 0, "downloading")
        
        // Polls every 500 ms. Pending, running and paused states keep looping; successful, failed
        // or a row that is gone (cancelled, or removed by the system) ends it.
        scope.launch {
            var isRunning = true
            while (isRunning) {
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = downloadManager.query(query)
                
                if (cursor.moveToFirst()) {
                    // Sizes are read as Int. The total is not positive until the server size is
                    // known, so progress is reported only after that.
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val bytesDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val totalBytes = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    
                    if (totalBytes > 0) {
                        // Multiplying in Long avoids Int overflow: 30,000,000 × 100 already
                        // exceeds the Int range. For example, 15,000,000 of 60,000,000 bytes gives
                        // 25.
                        val percent = (bytesDownloaded * 100L / totalBytes).toInt()
                        onProgress(districtId, percent, "downloading")
                    }
                    
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            isRunning = false
                            // The local URI is a file URI; its path is the filesystem path that
                            // unpackDistrict opens.
                            val uriString = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                            val filePath = Uri.parse(uriString).path!!
                            
                            // Unpacking runs on this coroutine before the entry is removed, so a
                            // new request for the district is refused until unpacking ends.
                            val success = unpackDistrict(filePath, districtId, regionId)
                            activeTasks.remove(districtId)
                            onComplete(districtId, success)
                        }
                        DownloadManager.STATUS_FAILED -> {
                            isRunning = false
                            activeTasks.remove(districtId)
                            onError(districtId, "Download failed")
                        }
                    }
                } else {
                    isRunning = false
                    // After cancelDownload the entry is gone already; a row the system removed
                    // is a failure.
                    if (activeTasks.remove(districtId, downloadId)) onError(districtId, "Download failed")
                }
                
                // Closed on every pass, since each loop iteration opens a new cursor.
                cursor.close()
                
                if (isRunning) {
                    delay(500)
                }
            }
        }
    }
    
    private fun isDistrictDownloaded(districtId: String, regionId: String): Boolean {
        // Files of 1000 bytes or less count as absent, so such a district is downloaded again.
        val districtFile = File(getDistrictsDir(), "$regionId/$districtId.mbtiles")
        return districtFile.exists() && districtFile.length() > 1000
    }
    
    /**
     * Extracts every entry into a per-district temp directory under cacheDir. It then copies the
     * first .mbtiles file found in walkTopDown order to the region folder, overwriting any old
     * copy. The result is true only if such a file existed. The zip and the temp directory are
     * deleted only when no exception occurred; an exception returns false and leaves them in
     * place.
     */
    private fun unpackDistrict(zipPath: String, districtId: String, regionId: String): Boolean {
        return try {
            val districtDir = File(getDistrictsDir(), regionId)
            districtDir.mkdirs()
            
            val tmpDir = File(context.cacheDir, "district_temp_$districtId")
            tmpDir.mkdirs()
            
            ZipInputStream(FileInputStream(File(zipPath))).use { zipIn ->
                var entry: ZipEntry?
                while (zipIn.nextEntry.also { entry = it } != null) {
                    val targetFile = File(tmpDir, entry!!.name)
                    // Skip entries that would land outside the temp directory
                    if (!targetFile.canonicalPath.startsWith(tmpDir.canonicalPath + File.separator)) continue
                    if (entry!!.isDirectory) {
                        targetFile.mkdirs()
                    } else {
                        targetFile.parentFile?.mkdirs()
                        FileOutputStream(targetFile).use { fos ->
                            zipIn.copyTo(fos)
                        }
                    }
                }
            }
            
            val mbtilesFile = tmpDir.walkTopDown().firstOrNull { it.extension == "mbtiles" }
            if (mbtilesFile != null) {
                val target = File(districtDir, "$districtId.mbtiles")
                mbtilesFile.copyTo(target, overwrite = true)
                Log.d(TAG, "✅ Район распакован: $districtId")
            }
            
            File(zipPath).delete()
            tmpDir.deleteRecursively()
            
            mbtilesFile != null
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка распаковки", e)
            false
        }
    }
    
    private fun getDistrictsDir(): File {
        // mkdirs runs on every call, so the directory exists for every caller.
        return File(context.filesDir, "districts").apply { mkdirs() }
    }
    
    /**
     * Walks all region folders and returns file names without the extension, that is district ids.
     * The same id in two regions appears twice.
     */
    fun getDownloadedDistricts(): List<String> {
        val districtsDir = getDistrictsDir()
        if (!districtsDir.exists()) return emptyList()
        
        return districtsDir.walkTopDown()
            .filter { it.extension == "mbtiles" }
            .map { it.nameWithoutExtension }
            .toList()
    }
    
    fun cancelDownload(districtId: String) {
        // Removing the entry first means the poller later finds the download row gone, but no
        // entry left, and so skips onError. An id without an active task does nothing.
        activeTasks.remove(districtId)?.let { downloadId ->
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.remove(downloadId)
        }
    }
}
