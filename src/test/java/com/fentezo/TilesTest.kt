/*
 * Drives the page's bridge calls for map tiles and districts under Robolectric, then checks the
 * scripts sent back to the page and the files left under filesDir. Tiles come from the
 * StubServer's /map/proxy.php, which draws a JPEG per z/x/y, so tests that fetch tiles call
 * online() before startMain(). Districts go through the system DownloadManager instead: the test
 * writes each archive to the request's destination and sets its status itself, and the app reacts
 * to that status.
 */
package com.fentezo

import android.app.DownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class TilesTest : AppTest() {
    /**
     * Region fragment shared by two tests: at zoom 10 it covers x 618..619 and y 319..320, at zoom
     * 11 x 1237..1238 and y 639..640, so eight tiles in all.
     */
    private val box = "\"bounds\":[[55.70,37.55],[55.80,37.70]],\"minZoom\":10,\"maxZoom\":11"

    @Test
    fun patchTilesServesAStoredTileOrFetchesAndKeepsIt() {
        online()
        val main = startMain()
        bridge(main, "patchTiles", "{\"name\":\"tiles/3_4_2\",\"requestId\":\"r1\"}")
        assertTrue(awaitScript("r1_success").contains("('data:image/jpeg;base64,/9j/"))
        // Waiting for more than 100 bytes makes sure the fetched JPEG is fully on disk before it
        // is changed.
        val kept = waitFor { File(main.filesDir, "tiles/3_4_2.jpg").takeIf { it.length() > 100 } }
        // One extra byte marks the stored copy, so the second answer can only match if it was read
        // from disk rather than fetched again.
        kept.writeBytes(kept.readBytes() + byteArrayOf(1))
        PageShadow.log.clear()
        bridge(main, "patchTiles", "{\"name\":\"tiles/3_4_2\",\"requestId\":\"r2\"}")
        val local = awaitScript("r2")
        assertEquals("window['r2' + '_success']('data:image/jpeg;base64,${android.util.Base64.encodeToString(kept.readBytes(), android.util.Base64.NO_WRAP)}')", local)
    }

    @Test
    fun badTileNamesAnswerTheErrorCallback() {
        val main = startMain()
        // Each name is malformed in its own way: no tiles/ prefix, two numbers instead of three,
        // and letters instead of numbers.
        bridge(main, "patchTiles", "{\"name\":\"3_4_2\",\"requestId\":\"e1\"}")
        bridge(main, "patchTiles", "{\"name\":\"tiles/3_4\",\"requestId\":\"e2\"}")
        bridge(main, "patchTiles", "{\"name\":\"tiles/a_b_c\",\"requestId\":\"e3\"}")
        for (id in listOf("e1", "e2", "e3")) awaitScript("window['$id' + '_error']()")
    }

    @Test
    fun regionDownloadStoresEveryTileOfTheBoxAndReportsStorage() {
        online()
        val main = startMain()
        File(main.filesDir, "tiles").mkdirs()
        // A tile already on disk must stay part of the region: it still ends up in the final set
        // and still counts as one progress step.
        File(main.filesDir, "tiles/10_619_320.jpg").writeBytes(ByteArray(150))
        bridge(main, "downloadTilesRegion", "{\"regionId\":\"moscow\",$box}")
        val done = waitFor(20_000) { scripts().firstOrNull { it.startsWith("regionDownloadComplete") } }
        val tiles = File(main.filesDir, "tiles").list()!!.toSet()
        // With the eight tiles of the box this reads regionDownloadComplete('moscow', 8, 8).
        assertEquals("regionDownloadComplete('moscow', ${tiles.size}, ${tiles.size})", done)
        val box = listOf(10 to (618..619) to (319..320), 11 to (1237..1238) to (639..640))
            .flatMap { (zx, ys) -> zx.second.flatMap { x -> ys.map { y -> "${zx.first}_${x}_$y.jpg" } } }
        assertEquals(box.toSet(), tiles)
        // One progress script per tile, the pre-stored one included, and the first reports 1 of
        // the total.
        assertEquals(tiles.size, scripts().count { it.startsWith("updateDownloadProgress('moscow'") })
        assertTrue(scripts().contains("updateDownloadProgress('moscow', 1, ${tiles.size})"))

        bridge(main, "getStorageInfo", "")
        assertTrue(awaitScript("receiveStorageInfo({").contains("count: ${tiles.size}, freeMB: "))
        bridge(main, "clearTiles", "")
        awaitScript("window.tilesCleared && window.tilesCleared()")
        // list() gives null once the folder itself is gone, so both an empty folder and a removed
        // one pass.
        assertTrue(File(main.filesDir, "tiles").list().isNullOrEmpty())
    }

    @Test
    fun aTileCutOffMidwayIsNotKept() {
        online()
        val main = startMain()
        // With cut set, the proxy sends half of each JPEG and then stalls, so the single tile of
        // this one-point box can never finish.
        StubServer.cut = "/map/proxy.php"
        bridge(main, "downloadTilesRegion", "{\"regionId\":\"cut\",\"bounds\":[[55.75,37.6],[55.75,37.6]],\"minZoom\":10,\"maxZoom\":10}")
        // The long wait has to outlast the app's giving up on the stalled tile; the result then
        // counts 0 stored out of 1.
        assertEquals("regionDownloadComplete('cut', 0, 1)", waitFor(25_000) { scripts().firstOrNull { it.startsWith("regionDownloadComplete") } })
        assertTrue(File(main.filesDir, "tiles").list().isNullOrEmpty())
    }

    @Test
    fun regionDownloadPausesResumesAndCancels() {
        online()
        val main = startMain()
        // A 1° by 1° box at zoom 12 holds some 250 tiles, so the download is still running when it
        // is paused.
        bridge(main, "downloadTilesRegion", "{\"regionId\":\"r\",\"bounds\":[[55.0,37.0],[56.0,38.0]],\"minZoom\":12,\"maxZoom\":12}")
        waitFor { scripts().firstOrNull { it.startsWith("updateDownloadProgress('r'") } }
        // The id is sent quoted here and bare in the later calls, so both forms must reach the
        // same region.
        bridge(main, "pauseRegionDownload", "\"r\"")
        // The pause lets a tile already in flight report before the count is taken, and the count
        // must then stay the same.
        Thread.sleep(300)
        val paused = scripts().count { it.startsWith("updateDownloadProgress") }
        Thread.sleep(600)
        assertEquals(paused, scripts().count { it.startsWith("updateDownloadProgress") })
        bridge(main, "resumeRegionDownload", "r")
        waitFor { scripts().count { it.startsWith("updateDownloadProgress") }.takeIf { it > paused } }
        bridge(main, "pauseRegionDownload", "r")
        // Cancelling while paused must stop the download for good: no more progress and no
        // completion.
        bridge(main, "cancelRegionDownload", "r")
        Thread.sleep(300)
        val cancelled = scripts().count { it.startsWith("updateDownloadProgress") }
        Thread.sleep(500)
        assertEquals(cancelled, scripts().count { it.startsWith("updateDownloadProgress") })
        assertTrue(scripts().none { it.startsWith("regionDownloadComplete") })
        // A cancelled region starts afresh, even one cancelled while paused.
        bridge(main, "downloadTilesRegion", "{\"regionId\":\"r\",$box}")
        // The same id with the small box has to finish, which shows the earlier job is not
        // resumed.
        waitFor(20_000) { scripts().firstOrNull { it.startsWith("regionDownloadComplete('r'") } }
    }

    @Test
    fun districtsAreDownloadedByTheSystemAndUnpacked() {
        val main = startMain()
        bridge(main, "downloadDistricts", "{\"districts\":[{\"districtId\":\"d5\",\"regionId\":\"r1\",\"name\":\"Район\"},{\"districtId\":\"d6\",\"regionId\":\"r1\",\"name\":\"Другой\"}]}")
        awaitScript("districtProgress('d5', 0, 'downloading')")
        val requests = systemDownloads(main).associateBy { it.uri.lastPathSegment }
        val d5 = requests.getValue("d5.zip")
        assertEquals("https://ru.agro-maps.example/map/offline/r1/d5.zip", d5.uri.toString())
        // Robolectric's DownloadManager fetches nothing, so the test writes the archive to the
        // request's destination itself.
        ZipOutputStream(File(d5.destination.path!!).apply { parentFile!!.mkdirs() }.outputStream()).use {
            // The entry sits under data/, yet the file ends up directly under districts/r1, so the
            // folder inside the zip is dropped.
            it.putNextEntry(ZipEntry("data/d5.mbtiles"))
            it.write(ByteArray(2000) { 3 })
        }
        // Setting the shadow status is what the app's check picks up: success unpacks d5, failure
        // reports d6.
        d5.status = DownloadManager.STATUS_SUCCESSFUL
        requests.getValue("d6.zip").status = DownloadManager.STATUS_FAILED
        awaitScript("districtComplete('d5', true)")
        awaitScript("districtError('d6', 'Download failed')")
        assertEquals(2000L, File(main.filesDir, "districts/r1/d5.mbtiles").length())

        PageShadow.log.clear()
        bridge(main, "downloadDistricts", "{\"districts\":[{\"districtId\":\"d5\",\"regionId\":\"r1\",\"name\":\"Район\"}]}")
        awaitScript("districtComplete('d5', true)")
        bridge(main, "getDownloadedDistricts", "")
        // Only d5 is listed; the failed d6 is not.
        awaitScript("window.receiveDownloadedDistricts([\"d5\"])")

        // A download the system removes ends as failed, and the district can be asked for again.
        bridge(main, "downloadDistricts", "{\"districts\":[{\"districtId\":\"d7\",\"regionId\":\"r1\",\"name\":\"Третий\"}]}")
        val manager = main.getSystemService(DownloadManager::class.java)
        // The cursor is advanced row by row until the one whose URI ends in d7.zip, whose download
        // id is then read.
        val d7 = manager.query(DownloadManager.Query()).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }
                .first { it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)).endsWith("d7.zip") }
                .getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }
        manager.remove(d7)
        awaitScript("districtError('d7', 'Download failed')")
    }
}
