package com.fentezo

import android.content.Intent
import android.net.Uri
import android.webkit.JsResult
import com.fentezo.app.data.database.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PagesTest : AppTest() {
    private val site = "https://ru.greenfield.example"

    private fun stored(main: MainActivity, url: String) =
        runBlocking { AppDatabase.getDatabase(main).appDao().getItemByName(url) }

    @Test
    fun laterStartLoadsHomeWithToken() {
        online()
        startMain(token = "t1")
        assertEquals("load $site/?bg_token=t1", waitFor { pageLoads().firstOrNull() })
    }

    @Test
    fun storedPageIsShownOfflineWithItsResourcesInlined() {
        online()
        val main = startMain()
        bridge(main, "saveLink", "$site/offUser/")
        waitFor { stored(main, "$site/offUser/") }
        waitFor { if (listOf("style.css", "app.js", "logo.png").all { File(main.filesDir, it).exists() }) true else null }
        File(main.filesDir, "tiles").mkdirs()
        File(main.filesDir, "tiles/3_4_2.png").writeBytes(ByteArray(200) { 7 })

        main.loadWithOfflineCheck("$site/offUser/")
        val page = waitFor { pageLoads().lastOrNull()?.takeIf { it.startsWith("html $site/offUser/") } }
        assertTrue(page.contains("<style>/* style.css */"))
        assertTrue(page.contains("<script>/* app.js */"))
        assertTrue(page.contains("src=\"data:image/png;base64,"))
        assertTrue(page.contains("\"data:image/png;base64,BwcH"))
        assertTrue(page.contains("AndroidBridge.postMessage(h, jsonData)"))
        assertFalse(page.contains("/map/tiles/3/4/2.png"))
    }

    @Test
    fun withNothingStoredAndNoNetworkTheNoConnectionPageShowsAndRetryLoadsAgain() {
        val main = startMain()
        assertTrue(waitFor { pageLoads().lastOrNull() }.contains("Нет подключения"))
        shadowOf(main.webView).webViewClient.onPageFinished(main.webView, "about:blank")
        online()
        bridge(main, "retryLoading", "")
        assertEquals("load $site/", waitFor { pageLoads().lastOrNull()?.takeIf { it.startsWith("load") } })
    }

    @Test
    fun backAndOfflineGoBackWalkTheOfflineHistory() {
        online()
        val main = startMain()
        bridge(main, "saveLink", "{\"batch\":[\"$site/a\",\"$site/b\",\"$site/c\"]}")
        for (page in listOf("a", "b", "c")) waitFor { stored(main, "$site/$page") }
        online(false)
        main.loadWithOfflineCheck("$site/missing")
        waitFor { pageLoads().last().takeIf { it.contains("Нет подключения") } }
        for (page in listOf("a", "b", "c")) {
            main.loadWithOfflineCheck("$site/$page")
            waitFor { pageLoads().last().takeIf { it.startsWith("html $site/$page") } }
        }
        main.onBackPressed()
        waitFor { pageLoads().last().takeIf { it.startsWith("html $site/b") } }
        bridge(main, "offlineGoBack", "")
        waitFor { pageLoads().last().takeIf { it.startsWith("html $site/a") } }
        assertFalse(main.isFinishing)
    }

    @Test
    fun internalLinksLoadInTheAppWithTokenAndOthersOpenOutside() {
        online()
        val main = startMain(token = "t1")
        waitFor { pageLoads().firstOrNull() }
        bridge(main, "linkClicked", "https%3A%2F%2Fru.greenfield.example%2Fpage%3Fx%3D1")
        assertEquals("load $site/page?x=1&bg_token=t1", waitFor { pageLoads().lastOrNull()?.takeIf { "/page" in it } })
        bridge(main, "linkClickedVerif", "/field")
        assertEquals("load $site/field?bg_token=t1", waitFor { pageLoads().lastOrNull()?.takeIf { "/field" in it } })
        main.webView.let { (shadowOf(it).getJavascriptInterface("AndroidBridge") as WebAppInterface).handleLinkClick("https://example.org/x") }
        val outside = waitFor { shadowOf(main).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://example.org/x", outside.dataString)
        // A foreign host that only names the site in its query is no internal link either.
        bridge(main, "linkClicked", "https://example.org/?next=$site/")
        assertEquals("https://example.org/?next=$site/", waitFor { shadowOf(main).nextStartedActivity }.dataString)
    }

    @Test
    fun anAlertDismissedWithoutItsButtonStillAnswersThePage() {
        val main = startMain()
        val result = JsResult {}
        shadowOf(main.webView).webChromeClient.onJsAlert(main.webView, site, "Сохранено", result)
        ShadowDialog.getLatestDialog().cancel()
        waitFor { shadowOf(result).wasCancelled().takeIf { it } }
    }

    @Test
    fun resourcesAtRelativePathsAreStoredAndOneCutOffMidwayIsNot() {
        online()
        val main = startMain()
        runBlocking { main.offlineManager.saveOfflinePage("$site/rel", "<img src=\"img/rel.jpg\"><img src=\"//ru.fentezo.com/img/proto.jpg\">") }
        for (name in listOf("rel.jpg", "proto.jpg")) assertEquals(0xFF.toByte(), File(main.filesDir, name).readBytes().first())
        StubServer.cut = "/img/"
        runBlocking { main.offlineManager.saveOfflinePage("$site/cut", "<img src=\"/img/cut.jpg\">") }
        assertFalse(File(main.filesDir, "cut.jpg").exists())
    }

    @Test
    fun deepLinksOpenTheMappedSitePageAndAFirstLaunchByLinkStillPrecaches() {
        online()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("fentezo://field/5"))).setup()
        assertEquals("load https://ru.agro-maps.example/field/5", waitFor { pageLoads().lastOrNull() })
        waitFor { stored(controller.get(), "$site/offUser/") }
        assertEquals(listOf("load https://ru.agro-maps.example/field/5"), pageLoads())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.agro-maps.example/x")))
        assertEquals("load https://maps.agro-maps.example/x", waitFor { pageLoads().lastOrNull()?.takeIf { "/x" in it } })
        assertEquals(null, com.fentezo.app.manager.DeepLinkHandler().handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://xagro-maps.example/"))))
    }

    @Test
    fun htmlContentIsStoredWithItsImagesAndAFinishedPageIsCached() {
        online()
        val main = startMain()
        bridge(main, "htmlContentHandler", "{\"name\":\"note-1\",\"content\":\"<p>Текст</p><img src=\\\"/img/photo.jpg\\\">\"}")
        waitFor { stored(main, "note-1") }
        waitFor { File(main.filesDir, "photo.jpg").takeIf { it.length() > 1000 } }

        PageShadow.html = "<!DOCTYPE html><html><body>" + "x".repeat(1200) + "</body></html>"
        shadowOf(main.webView).webViewClient.onPageFinished(main.webView, "$site/cached")
        assertEquals(PageShadow.html, waitFor { stored(main, "$site/cached") }.content)
    }

    @Test
    fun netStatusUnderBothNamesShowsTheOfflineMapAndLocalStorageIsCleared() {
        val main = startMain()
        bridge(main, "netSatus", "")
        bridge(main, "netStatus", "")
        waitFor { scripts().count { it == "showOfflineMap();" }.takeIf { it == 2 } }
        bridge(main, "localStorageHandler", "clear")
        awaitScript("localStorage.removeItem('inspections')")
    }
}
