package com.fentezo

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.fentezo.app.data.database.AppDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceTest : AppTest() {

    private fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @Test
    fun geoHandlersAnswerWithTheLocationAndUpdatesFollowTheScreen() {
        grantLocation()
        LocationStandIn.callbacks.clear()
        LocationStandIn.location = Location("gps").apply { latitude = 55.75; longitude = 37.61 }
        val controller = mainController()
        val main = controller.get()
        for ((handler, function) in listOf("getGeo" to "receiveLocation", "getGeoHide" to "receiveLocationHide",
            "getGeoStart" to "receiveLocationStart", "getGeoEnd" to "receiveLocationEnd", "getGeoNavigator" to "receiveGeoNavigator")) {
            bridge(main, handler, "")
            awaitScript("$function(55.75, 37.61);")
        }
        bridge(main, "stopGeoNavigator", "")
        awaitScript("geoNavigatorStopped();")
        bridge(main, "addMedia", "{\"fileData\":[1],\"fileNameLocal\":\"g.jpg\"}")
        val media = waitFor { runBlocking { AppDatabase.getDatabase(main).appDao().getPendingMediaItems() }.firstOrNull() }
        assertEquals(listOf(55.75, 37.61), listOf(media.latitude, media.longitude))
        assertEquals(1, LocationStandIn.callbacks.size)
        controller.pause()
        assertEquals(0, LocationStandIn.callbacks.size)
        controller.resume()
        assertEquals(1, LocationStandIn.callbacks.size)
    }

    @Test
    fun withoutLocationPermissionNothingIsSentAndNoUpdatesRun() {
        LocationStandIn.callbacks.clear()
        LocationStandIn.location = Location("gps")
        val main = startMain()
        bridge(main, "getGeo", "")
        bridge(main, "stopGeoNavigator", "")
        awaitScript("geoNavigatorStopped();")
        assertFalse(scripts().any { it.startsWith("receiveLocation") })
        assertTrue(LocationStandIn.callbacks.isEmpty())
    }

    @Test
    fun recordedAudioComesBackAsBase64AndStopWithoutStartIsEmpty() {
        val main = startMain()
        bridge(main, "stopAudio", "")
        awaitScript("onAudioRecorded('', '')")
        bridge(main, "startAudio", "")
        val recorder = MainActivity::class.java.getDeclaredField("audioRecorder").apply { isAccessible = true }.get(main)
        val file = waitFor { recorder.javaClass.getDeclaredField("audioFile").apply { isAccessible = true }.get(recorder) as File? }
        assertTrue((recorder as com.fentezo.app.manager.AudioRecorder).isRecording())
        file.writeBytes(byteArrayOf(1, 2, 3, 4, 5))
        bridge(main, "stopAudio", "")
        awaitScript("onAudioRecorded('AQIDBAU=', '${file.name}')")

        // A stop that throws (too short a recording) still frees the recorder for the next start.
        bridge(main, "startAudio", "")
        MicShadow.failStop = true
        PageShadow.log.clear()
        bridge(main, "stopAudio", "")
        awaitScript("onAudioRecorded('', '')")
        assertFalse(recorder.isRecording())
    }

    @Test
    fun pickedPhotosComeBackToTheCallbackAndAreSaved() {
        val main = startMain()
        val resolver = shadowOf(main.contentResolver)
        val uris = listOf(Uri.parse("content://media/external/images/1"), Uri.parse("content://media/external/images/2"))
        uris.forEach { resolver.registerInputStream(it, ByteArrayInputStream(jpeg())) }
        bridge(main, "openPhotoGallery", "{\"allowMultiple\":true,\"callback\":\"cb\"}")
        val pick = waitFor { shadowOf(main).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val result = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, result)
        val answer = JSONArray(awaitScript("cb([").substringAfter("cb(").removeSuffix(");"))
        assertEquals(2, answer.length())
        val photo = answer.getJSONObject(0)
        assertEquals("image/jpeg", photo.getString("type"))
        assertEquals(photo.getString("size").toInt(), Base64.decode(photo.getString("base64"), 0).size)
        assertTrue(File(main.filesDir, photo.getString("name")).exists())

        PageShadow.log.clear()
        bridge(main, "openPhotoGallery", "{\"callback\":\"cb\"}")
        shadowOf(main).receiveResult(waitFor { shadowOf(main).nextStartedActivityForResult }.intent, Activity.RESULT_CANCELED, null)
        awaitScript("cb([]);")

        bridge(main, "openPhotoGallery", "not json")
        assertEquals(Intent.ACTION_PICK, waitFor { shadowOf(main).nextStartedActivityForResult }.intent.action)
    }

    @Test
    fun cameraPictureComesBackTheSameWay() {
        val main = startMain()
        bridge(main, "openPhotoGallery", "{\"source\":\"camera\",\"callback\":\"shot\"}")
        val capture = waitFor { shadowOf(main).nextStartedActivityForResult }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.fentezo.fileprovider", output.authority)
        val picture = File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!)
        picture.writeBytes(jpeg())
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(1, JSONArray(awaitScript("shot([").substringAfter("shot(").removeSuffix(");")).length())
    }

    @Test
    fun mediaFilesAreDownloadedReadBackAndKeptInsideFilesDir() {
        online()
        val main = startMain()
        bridge(main, "downloadMedia", "{\"imageUrl\":\"https://ru.fentezo.com/img/x.jpg\",\"fileNameLocal\":\"x.jpg\"}")
        val file = waitFor { File(main.filesDir, "x.jpg").takeIf { it.length() > 1000 } }
        bridge(main, "getMediaFile", "{\"fileNameLocal\":\"x.jpg\",\"callback\":\"cb\"}")
        assertEquals("cb('${Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)}')", awaitScript("cb('"))
        bridge(main, "getMedia", "{\"fileNameLocal\":\"none.jpg\",\"callback\":\"cb2\"}")
        awaitScript("cb2(null)")
        bridge(main, "getMedia", "{\"fileNameLocal\":\"../shared_prefs/app_prefs.xml\",\"callback\":\"cb3\"}")
        awaitScript("cb3(null)")
        bridge(main, "downloadMedia", "{\"imageUrl\":\"https://ru.fentezo.com/img/y.jpg\",\"fileNameLocal\":\"../y.jpg\"}")
        Thread.sleep(500)
        assertFalse(File(main.filesDir.parentFile, "y.jpg").exists())
    }

    @Test
    fun downloadFileQueuesTheSystemDownloadOfThePresentation() {
        val main = startMain()
        bridge(main, "downloadFile", "{\"fileName\":\"a.pdf\"}")
        bridge(main, "downloadFile", "plan.xlsx")
        val requests = waitFor { systemDownloads(main).takeIf { it.size == 2 } }.sortedBy { it.uri.toString() }
        assertEquals(Uri.parse("https://ru.fentezo.com/template/files/presentation_for_product/a.pdf"), requests[0].uri)
        assertEquals("application/pdf", requests[0].mimeType)
        assertTrue(requests[0].destination.toString().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/a.pdf"))
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", requests[1].mimeType)
    }

    private fun jpeg() = java.io.ByteArrayOutputStream().also {
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()
}
