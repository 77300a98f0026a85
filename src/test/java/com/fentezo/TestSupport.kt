package com.fentezo

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.StubServer

/** Runs the main looper until [value] gives a result, as the app's threads work on; fails after 10 s. */
fun <T> waitFor(timeoutMs: Long = 10_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}

/** Robolectric's network has no internet capability until a test gives it one. */
fun online(internet: Boolean = true) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** Starts the stub server and forgets the singletons an earlier test's application left. */
abstract class AppTest {
    @Before
    fun resetApp() {
        StubServer.start()
        StubServer.received.clear()
        StubServer.subscribed = false
        StubServer.reject = false
        StubServer.offline = false
        StubServer.cut = null
        MicShadow.failStop = false
        PageShadow.log.clear()
        PageShadow.html = null
        for ((type, field) in listOf(
            com.fentezo.app.data.database.AppDatabase::class.java to "INSTANCE",
            AppDatabase::class.java to "instance",
            DirectoryRepository::class.java to "instance",
            AutoRepository::class.java to "instance",
        )) type.getDeclaredField(field).apply { isAccessible = true }.let {
            when (val old = it.get(null)) {
                is androidx.room.RoomDatabase -> old.close()
                is android.database.sqlite.SQLiteOpenHelper -> old.close()
            }
            it.set(null, null)
        }
    }
}

/**
 * Robolectric's WebView with a record of what the app did to the page: every URL and HTML it
 * loaded and every script it evaluated. With [html] set it also plays the engine's answer to the
 * app's outerHTML script.
 */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    companion object {
        val log = CopyOnWriteArrayList<String>()
        @Volatile var html: String? = null
    }

    @Implementation
    override fun loadUrl(url: String) {
        log.add("load $url")
        super.loadUrl(url)
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        log.add("html $historyUrl $data")
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        log.add("js $script")
        super.evaluateJavascript(script, callback)
        val page = html
        if (callback != null && page != null && script.contains("outerHTML")) callback.onReceiveValue(JSONObject.quote(page))
    }
}

/** The microphone: the file the app's MediaRecorder writes while it records, for the start to fill. */
@Implements(MediaRecorder::class)
class MicShadow : ShadowMediaRecorder() {
    companion object {
        @Volatile var recording: String? = null
        /** Set, the next stop() throws, as a real recorder does for a recording too short to keep. */
        @Volatile var failStop = false
    }

    @Implementation
    override fun start() {
        super.start()
        recording = outputPath
    }

    @Implementation
    override fun stop() {
        recording = null
        if (failStop) throw RuntimeException("stop failed").also { failStop = false }
        super.stop()
    }
}

/** Calls the page bridge as the page's script does, on a thread of its own like WebView's bridge thread. */
fun bridge(main: MainActivity, handler: String, data: String) {
    val bridge = shadowOf(main.webView).getJavascriptInterface("AndroidBridge") as WebAppInterface
    val thread = Thread { bridge.postMessage(handler, data) }
    thread.start()
    thread.join()
}

/** Everything the app evaluated into the page since the log was cleared. */
fun scripts(): List<String> = PageShadow.log.filter { it.startsWith("js ") }.map { it.removePrefix("js ") }

/** Waits until the app evaluates a script containing [part]. */
fun awaitScript(part: String): String = waitFor { scripts().firstOrNull { it.contains(part) } }

/** Opens MainActivity as after the first start, with [token] as the site's bg_token. */
fun startMain(intent: Intent? = null, token: String? = null): MainActivity = mainController(intent, token).get()

fun mainController(intent: Intent? = null, token: String? = null): ActivityController<MainActivity> {
    RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("hasLaunchedBefore", true).putString("bg_token", token).commit()
    val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
    else Robolectric.buildActivity(MainActivity::class.java, intent)
    return controller.setup()
}

/** The last URL or HTML the page was given. */
fun lastPage(): String = PageShadow.log.last { it.startsWith("load ") || it.startsWith("html ") }

fun pageLoads(): List<String> = PageShadow.log.filter { it.startsWith("load ") || it.startsWith("html ") }

/** Presses a button of the dialog the app shows. */
fun pressDialog(button: Int) {
    val dialog = waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }
    dialog.getButton(button).performClick()
}

/** The texts of a screen's shown views, in order. */
fun shownTexts(activity: android.app.Activity): List<String> = shownViews(activity.window.decorView).map { it.text.toString() }

private fun shownViews(view: android.view.View): List<android.widget.TextView> = when {
    !view.isShown -> emptyList()
    view is android.view.ViewGroup -> (0 until view.childCount).flatMap { shownViews(view.getChildAt(it)) }
    view is android.widget.TextView -> listOf(view)
    else -> emptyList()
}

/** Presses the [index]th shown view whose text is [text]. */
fun tap(activity: android.app.Activity, text: String, index: Int = 0) {
    shownViews(activity.window.decorView).filter { it.text.toString() == text }[index].performClick()
}

/** The system downloads the app has queued, oldest first. */
fun systemDownloads(context: Context): List<ShadowDownloadManager.ShadowRequest> {
    val manager = context.getSystemService(DownloadManager::class.java)
    val ids = manager.query(DownloadManager.Query()).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.toList()
    }
    return ids.map { shadowOf(shadowOf(manager).getRequest(it)) }
}
