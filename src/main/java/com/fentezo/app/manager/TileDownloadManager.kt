/*
 * Downloads map tiles for rectangular regions into app storage, running one background job per
 * region id. A start call expands the bounds into tile coordinates for each zoom level. The job
 * then fetches each tile through the proxy unless a usable file already exists, and reports
 * progress after every tile. Pause, resume and cancel change the shared concurrent sets and map,
 * which the running job checks between tiles. Callbacks run on an IO dispatcher thread, not the
 * caller's.
 */
package com.fentezo.app.manager

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TileDownloadManager(private val context: Context) {

    companion object {
        private const val TAG = "TileDownloadManager"
        private const val PROXY_URL = "https://maps.example/map/proxy.php"
    }

    /**
     * Slippy-map tile address with column x, row y and zoom z, also used in the file name and the
     * proxy query.
     */
    data class Tile(val x: Int, val y: Int, val z: Int)

    /**
     * SupervisorJob keeps one region's failing job from cancelling the other jobs that share this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // Changed from the caller's thread and from the download jobs on IO threads, hence concurrent.
    private val activeRegions = ConcurrentHashMap<String, Job>()
    /**
     * Region ids whose job should wait before its next tile; the job polls this set once a second.
     */
    private val pausedRegions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Region ids asked to stop, read by the job loop before each tile and cleared when the region
     * is started again.
     */
    private val cancelledRegions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun startRegionDownload(
        regionId: String,
        bounds: List<List<Double>>,
        minZoom: Int,
        maxZoom: Int,
        onProgress: (String, Int, Int) -> Unit,
        onComplete: (String, Int, Int) -> Unit
    ) {
        /**
         * A region that is already downloading is ignored, so a repeated start neither spawns a
         * parallel job nor adds callbacks.
         */
        if (activeRegions.containsKey(regionId)) return
        // A previous cancel may have left the region marked as cancelled
        cancelledRegions.remove(regionId)

        /**
         * The tile list is built on the caller's thread before the job starts.
         */
        val tiles = generateTiles(bounds, minZoom, maxZoom)
        val total = tiles.size

        // Started only once stored, so a job that ends at once still removes its own entry.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Counts tiles present on disk after each step, including ones found already stored,
            // so only failed tiles make this fall short of total.
            var downloaded = 0
            for (tile in tiles) {
                if (cancelledRegions.contains(regionId)) break
                // Poll until the region is resumed
                while (pausedRegions.contains(regionId)) {
                    delay(1000)
                }
                val success = downloadTile(tile)
                if (success) downloaded++
                onProgress(regionId, downloaded, total)
                // Short gap between requests; it is also a suspension point, so a cancelled job
                // stops here without reaching onComplete.
                delay(50)
            }
            // On a normal finish the entry is removed before onComplete runs, so the callback may
            // start the same region again.
            activeRegions.remove(regionId)
            cancelledRegions.remove(regionId)
            onComplete(regionId, downloaded, total)
        }

        activeRegions[regionId] = job
        job.start()
    }

    private fun generateTiles(
        bounds: List<List<Double>>,
        minZoom: Int,
        maxZoom: Int
    ): List<Tile> {
        val tiles = mutableListOf<Tile>()
        // Expects bounds as [[minLat, minLng], [maxLat, maxLng]].
        val minLat = bounds[0][0]
        val minLng = bounds[0][1]
        val maxLat = bounds[1][0]
        val maxLng = bounds[1][1]

        for (z in minZoom..maxZoom) {
            val minX = lon2tile(minLng, z)
            val maxX = lon2tile(maxLng, z)
            // Rows grow southward, so the northern edge maxLat gives the smaller row.
            val minY = lat2tile(maxLat, z)
            val maxY = lat2tile(minLat, z)

            // Each zoom adds (maxX - minX + 1) * (maxY - minY + 1) tiles; an inverted range adds
            // none.
            for (x in minX..maxX) {
                for (y in minY..maxY) {
                    tiles.add(Tile(x, y, z))
                }
            }
        }
        return tiles
    }

    private fun lon2tile(lon: Double, zoom: Int): Int {
        // Maps longitude onto 0..1 across the world, then scales by 2^zoom; lon 0 at zoom 1 gives
        // floor(0.5 * 2) = 1.
        return Math.floor(((lon + 180.0) / 360.0) * (1 shl zoom)).toInt()
    }

    // Web Mercator latitude to tile row
    private fun lat2tile(lat: Double, zoom: Int): Int {
        // Example: lat 0 at zoom 1 gives ln(tan 0 + 1/cos 0) = ln 1 = 0, so floor((1 - 0) / 2 * 2)
        // = 1.
        val latRad = lat * PI / 180.0
        return Math.floor(
            ((1.0 - kotlin.math.ln(
                kotlin.math.tan(latRad) + 1.0 / kotlin.math.cos(latRad)
            ) / PI) / 2.0) * (1 shl zoom)
        ).toInt()
    }

    private fun downloadTile(tile: Tile): Boolean {
        val tileFile = File(getTilesDir(), "${tile.z}_${tile.x}_${tile.y}.jpg")
        // A file over 100 bytes counts as stored and needs no request; smaller ones are fetched
        // again.
        if (tileFile.exists() && tileFile.length() > 100) return true

        var connection: HttpURLConnection? = null
        return try {
            val url = "$PROXY_URL?z=${tile.z}&x=${tile.x}&y=${tile.y}"
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 15000

            // Any status other than 200 counts as a failure and writes no file.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.use { input ->
                    FileOutputStream(tileFile).use { output ->
                        input.copyTo(output)
                    }
                }
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Tile download error", e)
            // A tile cut off midway is not kept, or it would pass for a stored one.
            tileFile.delete()
            false
        } finally {
            connection?.disconnect()
        }
    }

    private fun getTilesDir(): File {
        val dir = File(context.filesDir, "tiles")
        // Created on every call, so callers still find the folder after clearTiles has removed it.
        dir.mkdirs()
        return dir
    }

    fun pauseRegion(regionId: String) {
        pausedRegions.add(regionId)
    }

    fun resumeRegion(regionId: String) {
        pausedRegions.remove(regionId)
    }

    fun cancelRegion(regionId: String) {
        // The pause is lifted next so a paused job leaves its waiting loop.
        cancelledRegions.add(regionId)
        pausedRegions.remove(regionId)
        activeRegions[regionId]?.cancel()
        activeRegions.remove(regionId)
    }

    fun clearTiles() {
        getTilesDir().deleteRecursively()
    }

    /**
     * Returns bytes used by tile files, their count, and free bytes on the volume holding the
     * folder.
     */
    fun getStorageInfo(): Triple<Long, Int, Long> {
        val dir = getTilesDir()
        var size = 0L
        var files = 0
        dir.walkTopDown().forEach {
            if (it.isFile) {
                size += it.length()
                files++
            }
        }
        val free = dir.freeSpace
        return Triple(size, files, free)
    }
}
