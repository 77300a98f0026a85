package com.fentezo

import android.content.DialogInterface
import com.fentezo.app.data.database.AppDatabase
import com.fentezo.app.data.entity.SearchResult
import com.fentezo.app.data.entity.UploadItem
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DataTest : AppTest() {
    private lateinit var main: MainActivity
    private val dao get() = AppDatabase.getDatabase(main).appDao()

    private fun start() = startMain().also { main = it }

    private fun addSee(field: String) =
        bridge(main, "addSee", "{\"fieldName\":\"$field\",\"id_type\":3,\"description\":\"Осмотр\",\"startCoordinate\":\"55.7, 37.6\",\"user\":4}")

    @Test
    fun jsonIsSavedReadAndDeletedByType() {
        start()
        bridge(main, "saveJSONToCoreData", "{\"type\":\"fields\",\"json\":{\"a\":1}}")
        bridge(main, "saveJSONToCoreData", "{\"json\":{\"b\":2}}")
        waitFor { runBlocking { dao.getJSONByType("fields") }.firstOrNull() }
        bridge(main, "getJSONFromCoreData", "{\"type\":\"fields\"}")
        awaitScript("getJSONFromCoreData('fields', {\"a\":1});")
        bridge(main, "deleteJSONByType", "{\"type\":\"fields\"}")
        waitFor { runBlocking { dao.getJSONByType("fields") }.takeIf { it.isEmpty() } }
        bridge(main, "getJSONFromCoreData", "{\"type\":\"fields\"}")
        awaitScript("getJSONFromCoreNotData('fields')")
        assertEquals(0, runBlocking { dao.getJSONByType("") }.size)
    }

    @Test
    fun searchResultsAreStoredAndFoundByNameWithTheirAge() {
        start()
        bridge(main, "fetchData", "[{\"name\":\"Пшеница озимая\",\"type\":\"culture\",\"url\":\"/c/1\"},{\"name\":\"Ячмень\",\"type\":\"culture\",\"url\":\"/c/2\"}]")
        waitFor { runBlocking { dao.getFirstSearchResult() } }
        bridge(main, "fromCoreData", "Пшен")
        val answer = awaitScript("fromCoreData([")
        assertTrue(answer.contains("fromCoreData([{\"name\":\"Пшеница озимая\",\"type\":\"culture\",\"url\":\"\\/c\\/1\"}], true, \"Пшен\")"))

        PageShadow.log.clear()
        runBlocking {
            dao.deleteAllSearchResults()
            dao.insertSearchResults(listOf(SearchResult("Овёс", "culture", "/c/3", Date(System.currentTimeMillis() - 15L * 24 * 3600 * 1000))))
        }
        bridge(main, "fromCoreData", "Овёс")
        assertTrue(awaitScript("fromCoreData([").contains("], false, \"Овёс\")"))
    }

    @Test
    fun recordsArePendingWithTheFieldsThePageSent() {
        start()
        addSee("Северное")
        bridge(main, "addOperation", "{\"typeOperation\":\"Посев\",\"id_type\":\"5\",\"norma\":\"200\",\"sort\":\"Алексеич\"}")
        bridge(main, "sendMessageUser", "{\"id_type\":2,\"idChat\":8,\"idSentTo\":9,\"userMessage\":\"Привет\",\"user\":4}")
        bridge(main, "addMedia", "{\"fileData\":[1,2,3,4],\"fileNameLocal\":\"m1.jpg\",\"id_type\":6,\"number\":12,\"userNumber\":4}")

        val see = waitFor { runBlocking { dao.getPendingUploadItems() }.firstOrNull() }
        assertEquals(listOf("Северное", "Осмотр", "3", "pending"), listOf(see.fieldName, see.desc, see.id_type, see.syncStatus))
        assertEquals(listOf(3, 4, 55.7), listOf(see.id, see.userId, see.startCoordinate))
        val operation = waitFor { runBlocking { dao.getPendingOperationItems() }.firstOrNull() }
        assertEquals(listOf("Посев", "5", "200", "Алексеич"), listOf(operation.typeOperation, operation.idType, operation.norma, operation.sort))
        val message = waitFor { runBlocking { dao.getPendingMessageUsers() }.firstOrNull() }
        assertEquals(listOf(2, 8, 9, 4), listOf(message.id_type, message.idChat, message.idSendTo, message.user))
        assertEquals("Привет", message.message)
        val media = waitFor { runBlocking { dao.getPendingMediaItems() }.firstOrNull() }
        assertEquals(listOf(6, 12, 4), listOf(media.id_type, media.number, media.userNumber))
        assertEquals(0.0, media.latitude, 0.0)
        assertEquals(listOf<Byte>(1, 2, 3, 4), File(main.filesDir, "m1.jpg").readBytes().toList())
    }

    @Test
    fun confirmedUploadSendsEveryPendingRecordAndMarksItSynced() {
        online()
        start()
        addSee("Северное")
        addSee("Южное")
        bridge(main, "addMedia", "{\"fileData\":[1,2,3],\"fileNameLocal\":\"m2.jpg\",\"number\":7}")
        waitFor { runBlocking { dao.getPendingMediaItems() }.firstOrNull() }
        waitFor { runBlocking { dao.getPendingUploadItems() }.takeIf { it.size == 2 } }

        bridge(main, "uploadForServer", "")
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        awaitScript("sendPage();")
        val synced = waitFor { runBlocking { dao.getSyncedUploadItems() }.takeIf { all -> all.all { it.syncStatus == "synced" } } }
        assertTrue(synced.all { it.syncedAt != null })
        waitFor { runBlocking { dao.getSyncedMediaItems() }.takeIf { it.single().syncStatus == "synced" } }
        val uploads = StubServer.received.filter { it.startsWith("/api/uploadOffline ") }
        assertEquals(2, uploads.size)
        assertTrue(uploads.any { it.contains("\"fieldName\":\"Южное\"") })
        assertTrue(StubServer.received.single { it.startsWith("/api/uploadMedia ") }.contains("\"fileMedia\":\"m2.jpg\",\"fileMediaSize\":3"))
    }

    @Test
    fun rejectedRecordsAreFailedAndCancelSendsNothing() {
        online()
        start()
        addSee("Северное")
        waitFor { runBlocking { dao.getPendingUploadItems() }.firstOrNull() }
        bridge(main, "uploadForServer", "")
        pressDialog(DialogInterface.BUTTON_NEGATIVE)
        Thread.sleep(300)
        assertTrue(StubServer.received.isEmpty())
        assertFalse(scripts().contains("sendPage();"))

        StubServer.reject = true
        bridge(main, "uploadForServer", "")
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { runBlocking { dao.getSyncedUploadItems() }.takeIf { it.single().syncStatus == "failed" } }
    }

    @Test
    fun syncManagerListsResyncsAndCleansOldSyncedRecords() {
        start()
        addSee("Северное")
        val item = waitFor { runBlocking { dao.getPendingUploadItems() }.firstOrNull() }
        bridge(main, "getPendingSync", "")
        assertTrue(awaitScript("receivePendingSync(").contains("\"itemId\":\"${item.itemId}\""))
        runBlocking { dao.updateUploadItemStatus(item.itemId, "synced", Date(), null) }
        bridge(main, "getSyncedItems", "")
        assertTrue(awaitScript("receiveSyncedItems(").contains("\"status\":\"synced\""))
        bridge(main, "showSyncManager", "")
        assertTrue(awaitScript("window.showSyncManager(").contains("\"pending\":[]"))

        bridge(main, "resyncItem", "{\"itemId\":\"${item.itemId}\",\"type\":\"uploadItem\"}")
        awaitScript("resyncResult(\"${item.itemId}\", \"uploadItem\", true)")
        assertEquals("pending", runBlocking { dao.getUploadItemById(item.itemId) }!!.syncStatus)
        bridge(main, "resyncItem", "{\"itemId\":\"x\",\"type\":\"other\"}")
        awaitScript("resyncResult(\"x\", \"other\", false)")

        val old = Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000)
        runBlocking {
            dao.insertUploadItem(UploadItem(itemId = "old", syncStatus = "synced", syncedAt = old))
            dao.insertUploadItem(UploadItem(itemId = "new", syncStatus = "synced", syncedAt = Date()))
        }
        bridge(main, "cleanOldSynced", "")
        awaitScript("window.oldSyncedCleaned()")
        waitFor { runBlocking { dao.getUploadItemById("old") }?.let { null } ?: true }
        assertTrue(runBlocking { dao.getUploadItemById("new") } != null)
    }

    @Test
    fun deleteAllDataAfterConfirmEmptiesTheStoreAndAppVersionIsReported() {
        start()
        addSee("Северное")
        bridge(main, "saveJSONToCoreData", "{\"type\":\"fields\",\"json\":{\"a\":1}}")
        waitFor { runBlocking { dao.getJSONByType("fields") }.firstOrNull() }
        bridge(main, "deleteAllData", "")
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        awaitScript("window.allDataDeleted()")
        assertTrue(runBlocking { dao.getJSONByType("fields").isEmpty() && dao.getSyncedUploadItems().isEmpty() })

        bridge(main, "getAppVersion", "")
        val version = awaitScript("window.receiveAppVersion(")
        assertTrue(version.contains("\"version\":\"1.0\"") && version.contains("\"build\":1"))
    }
}
