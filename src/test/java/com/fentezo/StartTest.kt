package com.fentezo

import android.widget.ProgressBar
import android.widget.TextView
import com.fentezo.app.data.database.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun launcherImportsBundledDataThenMainActivityLoadsSigninAndCachesPages() {
        online()
        val launcher = Robolectric.buildActivity(ImportProgressActivity::class.java).setup().get()
        val next = waitFor { shadowOf(launcher).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val dao = AppDatabase.getDatabase(launcher).appDao()
        assertEquals(1, runBlocking { dao.getJSONByType("pesticides") }.size)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val web = shadowOf(main.webView)
        assertTrue(web.getJavascriptInterface("AndroidBridge") is WebAppInterface)
        assertEquals("https://ru.greenfield.example/signin", waitFor { web.lastLoadedUrl })
        waitFor { runBlocking { dao.getItemByName("https://ru.greenfield.example/offUser/") } }
        waitFor { File(main.filesDir, "style.css").takeIf { it.exists() } }
    }

    @Test
    fun importShowsItsProgressAndASecondStartGoesStraightOn() {
        val first = Robolectric.buildActivity(ImportProgressActivity::class.java).setup().get()
        waitFor { shadowOf(first).nextStartedActivity }
        assertEquals("100%", first.findViewById<TextView>(R.id.tvPercent).text.toString())
        assertEquals("Импорт завершён", first.findViewById<TextView>(R.id.tvCategory).text.toString())
        assertEquals("Всего загружено 8 записей", first.findViewById<TextView>(R.id.tvSubtitle).text.toString())
        assertEquals(100, first.findViewById<ProgressBar>(R.id.progressBar).progress)

        val second = Robolectric.buildActivity(ImportProgressActivity::class.java).setup().get()
        waitFor { shadowOf(second).nextStartedActivity }
        assertEquals("Данные уже загружены", second.findViewById<TextView>(R.id.tvCategory).text.toString())
        val dao = AppDatabase.getDatabase(second).appDao()
        assertEquals(1, runBlocking { dao.getJSONByType("chemclass") }.size)
    }
}
