package com.fentezo

import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DownloadsTest : AppTest() {
    private lateinit var main: MainActivity

    private fun open(): DownloadsActivity {
        online()
        if (!::main.isInitialized) main = startMain()
        val screen = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        waitFor { shownTexts(screen).takeIf { "Пестициды" in it && "Проверяю подписку…" !in it } }
        return screen
    }

    private fun store() = AppDatabase.get(main)

    @Test
    fun unpaidScreenListsTheDirectoriesAndADownloadGoesToThePayPage() {
        val screen = open()
        val texts = shownTexts(screen)
        assertTrue(texts.containsAll(listOf("Пестициды", "Культуры", "Доступно при подписке", "Оформить подписку")))
        assertTrue(texts.contains("188 Б · 3 записей"))
        tap(screen, "Скачать", 3)
        assertEquals("load https://ru.greenfield.example/status", waitFor { pageLoads().lastOrNull()?.takeIf { "/status" in it } })
        assertTrue(screen.isFinishing)
    }

    @Test
    fun withoutTheManifestTheScreenSaysSoAndKeepsTheList() {
        open()
        StubServer.reject = true
        val again = open()
        waitFor { shownTexts(again).takeIf { "Загрузка справочников доступна только онлайн" in it } }
        assertTrue(shownTexts(again).contains("Пестициды"))
    }

    @Test
    fun subscribedDownloadResumesChecksAndInstallsThenDeleteRemovesIt() {
        StubServer.subscribed = true
        val archive = URL("https://app.example/app/directories/pesticides.jsonl.gz").readBytes()
        val screen = open()
        File(main.filesDir, "directories/pesticides.part").writeBytes(archive.copyOf(50))
        tap(screen, "Скачать", 3)
        waitFor { shownTexts(screen).takeIf { "Скачать заново" in it } }
        assertTrue(StubServer.received.contains("GET /app/directories/pesticides.jsonl.gz bytes=50-"))
        assertTrue(shownTexts(screen).any { it.endsWith("\nНа устройстве: 2026.12") })
        assertTrue(store().getJson("pesticide_3")!!.contains("Инсектицид В"))
        bridge(main, "getJSONFromCoreData", "{\"type\":\"pesticide_3\"}")
        assertTrue(awaitScript("getJSONFromCoreData('pesticide_3', {").contains("Инсектицид В"))

        tap(screen, "Удалить")
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { shownTexts(screen).takeIf { "Скачать заново" !in it } }
        assertNull(store().getJson("pesticide_1"))
    }

    @Test
    fun aDownloadPausesResumesAndCancels() {
        StubServer.subscribed = true
        StubServer.archiveDelayMs = 400
        val screen = open()
        tap(screen, "Скачать", 3)
        waitFor { shownTexts(screen).takeIf { texts -> texts.any { it.startsWith("Скачивается · ") && it != "Скачивается · 0%" } } }
        tap(screen, "Пауза")
        waitFor { shownTexts(screen).takeIf { "Продолжить" in it } }
        assertTrue(File(main.filesDir, "directories/pesticides.part").exists())
        tap(screen, "Продолжить")
        waitFor { shownTexts(screen).takeIf { "Скачать заново" in it } }
        assertTrue(StubServer.received.any { it.startsWith("GET /app/directories/pesticides.jsonl.gz bytes=") })

        tap(screen, "Скачать", 3)
        waitFor { shownTexts(screen).takeIf { "Отмена" in it } }
        tap(screen, "Отмена")
        waitFor { shownTexts(screen).takeIf { "Отмена" !in it && "Пауза" !in it } }
        assertFalse(File(main.filesDir, "directories/cultures.part").exists())
        StubServer.archiveDelayMs = 0
    }

    @Test
    fun myDataCardsShowThePageStatusAndStartItsDownloads() {
        val controller = Robolectric.buildActivity(DownloadsActivity::class.java)
        online()
        main = startMain()
        val screen = controller.setup().get()
        awaitScript("EpaNative.postMessage('downloadsStatus'")
        val page = shadowOf(main.webView).getJavascriptInterface("EpaNative") as WebAppInterface
        Thread { page.postMessage("downloadsStatus", "{\"online\":true,\"notes\":{\"count\":3,\"lastSync\":\"2026-12-01\"},\"fields\":{\"running\":true,\"done\":2,\"total\":5}}") }
            .apply { start(); join() }
        waitFor { shownTexts(screen).takeIf { "Данные сохранены на устройстве\nОбновлено: 2026-12-01" in it } }
        assertTrue(shownTexts(screen).contains("Скачивается · 2 из 5"))
        tap(screen, "Обновить")
        awaitScript("await window.epaDownloads.start('notes');")

        controller.pause().stop().destroy()
        assertTrue(awaitScript("window.epaInstalledDirs=").startsWith("window.epaInstalledDirs={};"))
    }
}
