/*
 * Hosts the site in one WebView and loads its pages offline-first. loadWithOfflineCheck shows a
 * copy stored by OfflineManager and refreshes it in the background, or loads the page online under
 * a timeout that falls back to the stored copy or to a stub page. Stored pages are rewritten so
 * that CSS, scripts, images and tiles saved under filesDir are inlined, and a script is added that
 * routes window.webkit.messageHandlers calls to AndroidBridge. The WebView callbacks, the timers
 * and the load methods share the flags isInOfflineMode, isShowingStub, isPageLoaded and pendingURL
 * on the main thread. onCreate must build the launchers and the WebView before the deep link and
 * the first page load.
 */
package com.fentezo

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fentezo.app.data.database.AppDatabase
import com.fentezo.app.data.entity.JSONData
import com.fentezo.app.manager.AudioRecorder
import com.fentezo.app.manager.DeepLinkHandler
import com.fentezo.app.manager.DistrictDownloadManager
import com.fentezo.app.manager.LocationHelper
import com.fentezo.app.manager.OfflineManager
import com.fentezo.app.manager.SyncManager
import com.fentezo.app.manager.TileDownloadManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Also serves the photo, camera, file, location, audio, sync and stored-JSON requests that arrive
 * through WebAppInterface, and the Java screens that reach it through current().
 */
class MainActivity : AppCompatActivity() {

    /**
     * Created in setupUI; every member that touches it assumes onCreate has got that far.
     */
    lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Public and set in onCreate before any page loads, so code holding this activity can reach
     * the database and the managers.
     */
    lateinit var db: AppDatabase
    lateinit var offlineManager: OfflineManager
    lateinit var syncManager: SyncManager
    private lateinit var locationHelper: LocationHelper
    lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var audioRecorder: AudioRecorder
    /**
     * Built on first access, so a run that never asks for it never creates it.
     */
    private val districtManager: DistrictDownloadManager by lazy {
        DistrictDownloadManager(this)
    }

    private val tileManager: TileDownloadManager by lazy {
        TileDownloadManager(this)
    }


    /**
     * URL reported by the last onPageFinished; cacheCurrentPage stores under it, and it is the
     * fallback target when pendingURL is null.
     */
    var currentPageURL: String? = null
    /**
     * Set only by the stub page and cleared only by loadOnlineWithFallback. While it is true,
     * main-frame errors do not fall back, finished pages are not cached, and Back walks
     * offlineHistory.
     */
    private var isInOfflineMode = false
    /**
     * True while the no-connection page is shown; handleRetryLoading acts only then.
     */
    private var isShowingStub = false
    /**
     * Target of the navigation in progress, usually already tokenised. The timers, the error
     * handler and retry reload it, and loadInitialContent treats a non-null value as a deep link
     * that is already opening.
     */
    private var pendingURL: String? = null
    /**
     * False from onPageStarted until onPageFinished; both timeout handlers act only while it is
     * still false.
     */
    private var isPageLoaded = false
    /**
     * At most one timer is live, because both start methods cancel the previous one first.
     */
    private var loadingTimer: Timer? = null
    /**
     * Read once in onCreate from the hasLaunchedBefore preference.
     */
    private var isFirstLaunch = false
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var photoPickerLauncher: ActivityResultLauncher<Intent>
    private lateinit var cameraLauncher: ActivityResultLauncher<Intent>
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<Array<String>>

    // История навигации для офлайн режима
    private val offlineHistory = mutableListOf<String>()
    /**
     * Position in offlineHistory of the page shown; -1 while the list is empty.
     */
    private var currentOfflineHistoryIndex = -1

    /**
     * Name of the page function that receives the photos. Each openCamera or openPhotoGallery call
     * overwrites it, so only the latest request's callback is called.
     */
    private var photoCallbackName: String = "onPhotosSelected"
    /**
     * Written by createImageFile and read by cameraLauncher when the camera returns.
     */
    private var currentPhotoPath: String = ""

    companion object {
        private const val TAG = "MainActivity"
        private const val BASE_URL = "https://ru.greenfield.example"
        /**
         * Milliseconds a page may take before a timer falls back to the stored copy, that is 15
         * seconds.
         */
        private const val LOADING_TIMEOUT = 15000L

        /**
         * Volatile so that a Java screen calling current() on another thread sees the value set in
         * onCreate or cleared in onDestroy.
         */
        @Volatile
        private var instance: MainActivity? = null

        /** The open main screen, for the Java screens; null when there is none. */
        @JvmStatic
        fun current(): MainActivity? = instance

        /**
         * For Java callers; reads the stream to its end and leaves closing it to the caller.
         */
        @JvmStatic
        fun readBytes(input: InputStream): ByteArray = input.readBytes()
    }

    /**
     * Two worker threads, created on the first call to io() and shared by all callers.
     */
    private val ioExecutor: ExecutorService by lazy { Executors.newFixedThreadPool(2) }

    fun io(): ExecutorService = ioExecutor

    /**
     * Public form of isNetworkAvailable, for callers outside this class.
     */
    fun isOnline(): Boolean = isNetworkAvailable()

    /** Evaluates a script in the page; may be called from any thread. */
    fun evaluateFromAny(script: String) {
        // The WebView may only be touched on the UI thread, hence runOnUiThread; the script's
        // result is discarded.
        runOnUiThread { webView.evaluateJavascript(script, null) }
    }

    /** Loads a path of the site, such as "/status", in the app; may be called from any thread. */
    fun openInternal(path: String) {
        // loadUrl records pendingURL and runs the offline check, so a bare path gets BASE_URL and
        // the token added.
        runOnUiThread { loadUrl(path) }
    }

    /**
     * Creates filesDir/tiles, the directory in which replaceTileLinksWithBase64 looks for stored
     * tiles.
     */
    private fun ensureTileDirectoryExists() {
        val tilesDir = File(filesDir, "tiles")
        if (!tilesDir.exists()) {
            tilesDir.mkdirs()
            Log.d(TAG, "Created tiles directory: ${tilesDir.absolutePath}")
        }
    }

    /**
     * Order matters here. The managers and launchers must exist before setupWebView and
     * setupPermissions use them, and handleDeepLink must run before loadInitialContent, so that a
     * deep link sets pendingURL and holds back the default first page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published first, so Java screens can reach this activity through current() while it is
        // still being set up.
        instance = this

        db = AppDatabase.getDatabase(this)
        locationHelper = LocationHelper(this)
        audioRecorder = AudioRecorder(this)
        offlineManager = OfflineManager(this, db)
        syncManager = SyncManager(this, db)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // Stays true for this run until loadInitialContent writes hasLaunchedBefore.
        isFirstLaunch = !prefs.getBoolean("hasLaunchedBefore", false)

        setupActivityResultLaunchers()
        setupUI()
        ensureTileDirectoryExists()
        setupWebView()
        setupPermissions()
        handleDeepLink(intent)
        loadInitialContent()
    }

    /**
     * A deep link that arrives while the activity is alive loads at once and replaces the page
     * shown.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * A null result from handleIntent changes nothing. Otherwise the token is added here, and
     * loadWithOfflineCheck's own addTokenToURL call then finds bg_token= already present and
     * leaves the URL as it is.
     */
    private fun handleDeepLink(intent: Intent?) {
        val deepLinkHandler = DeepLinkHandler()
        deepLinkHandler.handleIntent(intent)?.let { url ->
            pendingURL = addTokenToURL(url)
            loadWithOfflineCheck(pendingURL!!)
        }
    }

    private fun setupActivityResultLaunchers() {
        // A multiple selection arrives in clipData and a single pick in data. Images that fail to
        // decode are logged and skipped, so the page may get fewer photos than were picked. A
        // cancelled pick sends an empty array to the callback.
        photoPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                val images = mutableListOf<Bitmap>()
                data?.clipData?.let { clipData ->
                    for (i in 0 until clipData.itemCount) {
                        val uri = clipData.getItemAt(i).uri
                        try {
                            val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
                            images.add(bitmap)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error loading image", e)
                        }
                    }
                } ?: data?.data?.let { uri ->
                    try {
                        val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
                        images.add(bitmap)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error loading image", e)
                    }
                }
                processSelectedPhotos(images)
            } else {
                sendPhotoResultToWebView(emptyList())
            }
        }

        // The camera writes into the file made by createImageFile; on success that file is decoded
        // and passed on as a one-element list. A cancelled capture or a missing file sends nothing
        // to the page.
        cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val file = File(currentPhotoPath)
                if (file.exists()) {
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    processSelectedPhotos(listOf(bitmap))
                }
            }
        }

        // Each permission's outcome is handled on its own. A granted location permission starts
        // updates whose callback only logs, a denied audio permission shows a toast, and all other
        // outcomes do nothing.
        requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            permissions.forEach { (permission, isGranted) ->
                when (permission) {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION -> {
                        if (isGranted) {
                            locationHelper.startLocationUpdates { location: Location ->
                                Log.d(TAG, "Location updated: $location")
                            }
                        }
                    }
                    Manifest.permission.RECORD_AUDIO -> {
                        if (!isGranted) {
                            Toast.makeText(this, "Audio recording permission denied", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the layout in code: a FrameLayout holds the full-size WebView and, added after it so
     * that it draws on top, an 8-pixel progress bar pinned to the top edge and hidden until a load
     * starts.
     */
    private fun setupUI() {
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                8
            ).apply {
                gravity = android.view.Gravity.TOP
            }
            visibility = View.GONE
        }

        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            overScrollMode = WebView.OVER_SCROLL_NEVER
        }

        val container = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(webView)
            addView(progressBar)
        }

        setContentView(container)
    }

    /**
     * Fetches the URL off the main thread and replaces the stored copy on HTTP 200; unlike
     * performBackgroundUpdate it does not fetch the page's resources. With no network, or on any
     * failure, the stored copy stays as it was.
     */
    private fun performBackgroundCacheUpdate(url: String) {
        if (!isNetworkAvailable()) return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val html = connection.inputStream.bufferedReader().use { it.readText() }
                    offlineManager.saveOfflinePage(url, html)
                }
                connection.disconnect()
            } catch (e: Exception) {
                // игнорируем
            }
        }
    }

/**
 * Must run after setupUI, because it configures webView and its clients use progressBar. It
 * enables JavaScript and storage, registers the bridge, and attaches the clients that drive the
 * loading flags, the timers, the offline fallback and page caching.
 */
private fun setupWebView() {
    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        allowFileAccess = true
        allowContentAccess = true
        // HTTP subresources on HTTPS pages are blocked.
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        cacheMode = WebSettings.LOAD_DEFAULT
    }

    // One WebAppInterface instance serves both JavaScript names, so calls through either reach the
    // same object and its state.
    val bridge = WebAppInterface(this)
    webView.addJavascriptInterface(bridge, "AndroidBridge")
    // The Downloads screen's status script answers through EpaNative.
    webView.addJavascriptInterface(bridge, "EpaNative")

    webView.webViewClient = object : WebViewClient() {
        // Every start, stored copies loaded through loadDataWithBaseURL included, re-arms the
        // 15-second timer and clears isPageLoaded.
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            startLoadingTimer()
            progressBar.visibility = View.VISIBLE
            isPageLoaded = false
        }

        // Injects the bridge scripts, ends the loading state and, for online pages of the site,
        // stores the rendered HTML.
        override fun onPageFinished(view: WebView?, url: String?) {
            // The scripts run on every finished page, because each navigation gives the page a
            // fresh window with no handlers. The first maps every listed name to
            // AndroidBridge.postMessage(name, json), turning objects into JSON and anything else
            // into a string. The later ones reassign some of those names, so the last assignment
            // wins and the argument always goes through JSON.stringify. The downloadFile wrapper
            // is installed only if window.downloadFile already exists when that script runs.
            super.onPageFinished(view, url)

            // ВАЖНО: Эмулируем весь мобильный мост ПОСЛЕ загрузки страницы
            view?.evaluateJavascript("""
                (function() {
                    if (!window.webkit) {
                        window.webkit = { messageHandlers: {} };
                    }
                    var handlers = [
                    'addSee', 'addOperation', 'addMedia', 'sendMessageUser',
                    'getGeo', 'getGeoHide', 'getGeoStart', 'getGeoEnd',
                    'getGeoNavigator', 'stopGeoNavigator', 'startAudio', 'stopAudio',
                    'fetchData', 'fromCoreData', 'saveJSONToCoreData', 'getJSONFromCoreData', 'deleteJSONByType',
                    'downloadTiles', 'patchTiles', 'downloadTilesRegion', 'pauseRegionDownload', 'resumeRegionDownload', 'cancelRegionDownload',
                    'netSatus', 'uploadForServer', 'saveLink', 'linkClicked', 'linkClickedVerif',
                    'downloadFile', 'downloadMedia', 'getMediaFile', 'getMedia', 'clearTiles', 'getStorageInfo',
                    'offlineGoBack', 'retryLoading', 'getAppVersion', 'openPhotoGallery',
                    'getPendingSync', 'getSyncedItems', 'resyncItem', 'showSyncManager', 'cleanOldSynced',
                    'downloadDistricts', 'getDownloadedDistricts', 'deleteAllData', 'htmlContentHandler',
                    'subscribe', 'restored', 'localStorageHandler'
                ];
                    handlers.forEach(function(h) {
                        window.webkit.messageHandlers[h] = {
                            postMessage: function(d) {
                                var jsonData = (typeof d === 'object') ? JSON.stringify(d) : String(d || '');
                                AndroidBridge.postMessage(h, jsonData);
                            }
                        };
                    });

                    window.handleLinkClick = function(url) {
                        AndroidBridge.handleLinkClick(url);
                    };
                    window.handleLinkClickVerif = function(url) {
                        AndroidBridge.handleLinkClickVerif(url);
                    };

                    window.Android = {
                        startAudio: function() { AndroidBridge.postMessage('startAudio', ''); },
                        stopAudio: function() { AndroidBridge.postMessage('stopAudio', ''); },
                        getGeo: function() { AndroidBridge.postMessage('getGeo', ''); },
                        handleLinkClick: function(url) { AndroidBridge.handleLinkClick(url); }
                    };
                    console.log('✅ iOS bridge initialized');
                })();
            """.trimIndent(), null)
            // Эмуляция медиа обработчиков (evaluateJavascript takes bare script, no <script> tags)
            view?.evaluateJavascript("""
    (function() {
        if (!window.webkit) {
            window.webkit = { messageHandlers: {} };
        }
        
        // Добавляем getMediaFile
        window.webkit.messageHandlers.getMediaFile = {
            postMessage: function(data) {
                console.log('📁 getMediaFile:', data);
                AndroidBridge.postMessage('getMediaFile', JSON.stringify(data));
            }
        };
        
        // Добавляем getMedia
        window.webkit.messageHandlers.getMedia = {
            postMessage: function(data) {
                console.log('🖼️ getMedia:', data);
                AndroidBridge.postMessage('getMedia', JSON.stringify(data));
            }
        };
        
        // Добавляем downloadMedia
        window.webkit.messageHandlers.downloadMedia = {
            postMessage: function(data) {
                console.log('📥 downloadMedia:', data);
                AndroidBridge.postMessage('downloadMedia', JSON.stringify(data));
            }
        };
        
        console.log('✅ Media handlers installed for Android');
    })();
""".trimIndent(), null)
            // Перехват downloadFile
            view?.evaluateJavascript("""
    (function() {
        // Перехватываем вызовы downloadFile
        if (typeof window.downloadFile === 'function') {
            var originalDownloadFile = window.downloadFile;
            window.downloadFile = function(fileName, fileType) {
                console.log('📱 Intercepted downloadFile:', fileName);
                AndroidBridge.postMessage('downloadFile', JSON.stringify({ fileName: fileName }));
                if (typeof window.showNotification === 'function') {
                    window.showNotification('Загрузка файла началась...', 'success');
                }
            };
            console.log('✅ downloadFile interceptor installed');
        }
    })();
""".trimIndent(), null)
            // Для openPhotoGallery
            view?.evaluateJavascript("""
            (function() {
                // Создаем эмуляцию webkit для Android
                if (!window.webkit) {
                    window.webkit = { messageHandlers: {} };
                }
                
                // Добавляем обработчик openPhotoGallery
                window.webkit.messageHandlers.openPhotoGallery = {
                    postMessage: function(data) {
                        console.log('📸 openPhotoGallery called:', data);
                        AndroidBridge.postMessage('openPhotoGallery', JSON.stringify(data));
                    }
                };
                
                console.log('✅ openPhotoGallery handler installed for Android');
            })();
        """.trimIndent(), null)

            // Reinstalls the three stored-JSON handlers, each forwarding the page's whole argument
            // as JSON under its own name.
            view?.evaluateJavascript("""
            (function() {
                if (!window.webkit) {
                    window.webkit = { messageHandlers: {} };
                }
                
                // Эмуляция saveJSONToCoreData
                window.webkit.messageHandlers.saveJSONToCoreData = {
                    postMessage: function(data) {
                        console.log('💾 saveJSONToCoreData:', data);
                        AndroidBridge.postMessage('saveJSONToCoreData', JSON.stringify(data));
                    }
                };
                
                // Эмуляция getJSONFromCoreData
                window.webkit.messageHandlers.getJSONFromCoreData = {
                    postMessage: function(data) {
                        console.log('📖 getJSONFromCoreData:', data);
                        AndroidBridge.postMessage('getJSONFromCoreData', JSON.stringify(data));
                    }
                };
                
                // Эмуляция deleteJSONByType
                window.webkit.messageHandlers.deleteJSONByType = {
                    postMessage: function(data) {
                        console.log('🗑️ deleteJSONByType:', data);
                        AndroidBridge.postMessage('deleteJSONByType', JSON.stringify(data));
                    }
                };
                
                console.log('✅ CoreData handlers installed for Android');
            })();
        """.trimIndent(), null)
            // The timer is cancelled and isPageLoaded set here, so that neither timeout handler
            // replaces a page that has finished.
            stopLoadingTimer()
            stopLoadingIndicator()
            isPageLoaded = true
            currentPageURL = url

            // Pages are cached only outside offline mode and only when the URL contains the site's
            // host string.
            if (!isInOfflineMode && url != null && url.contains("greenfield.example")) {
                cacheCurrentPage()
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            request?.url?.toString()?.let { url ->
                var cleanUrl = url
                if (url.startsWith("file://")) {
                    cleanUrl = "$BASE_URL/${url.substringAfter("file://").substringAfter("/")}"
                }

                if (cleanUrl.startsWith("data:")) return false
                if (isInternalLink(cleanUrl)) {
                    pendingURL = cleanUrl
                    loadWithOfflineCheck(cleanUrl)
                    return true
                }
                openExternalUrl(cleanUrl)
                return true
            }
            // A request with no URL is left to the WebView.
            return false
        }

        // Only failures of the main document count; subresource errors leave the page alone. The
        // timer is cancelled first so that the timeout does not run the fallback a second time.
        // Then the intended URL is tried from storage.
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            if (request?.isForMainFrame == true && !isInOfflineMode) {
                stopLoadingTimer()
                handleOfflineFallback(pendingURL ?: currentPageURL ?: BASE_URL)
            }
        }
    }

    webView.webChromeClient = object : WebChromeClient() {
        // The bar follows the WebView's progress and hides at 100; startLoadingIndicator shows it
        // at 10 before the first progress event.
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            progressBar.progress = newProgress
            if (newProgress == 100) progressBar.visibility = View.GONE
        }

        // Shows page alert() calls as a native dialog. Returning true marks the alert as handled,
        // and the JsResult is confirmed or cancelled so that the page's script can continue.
        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            AlertDialog.Builder(this@MainActivity)
                .setMessage(message)
                .setPositiveButton("OK") { _, _ -> result?.confirm() }
                .setOnCancelListener { result?.cancel() }
                .show()
            return true
        }
    }
}

    /**
     * Queues an insert of a new JSONData row for the type on the IO dispatcher and returns at
     * once, before the row is written.
     */
    fun saveJSONToCoreData(type: String, jsonData: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            db.appDao().insertJSONData(JSONData(type = type, jsonData = jsonData))
        }
    }

    /**
     * Blocks the calling thread until the query on the IO dispatcher returns, then gives the
     * jsonData of the first row returned for the type, or null when there is none.
     */
    fun getJSONFromCoreData(type: String): String? {
        return runBlocking(Dispatchers.IO) {
            db.appDao().getJSONByType(type).firstOrNull()?.jsonData
        }
    }

    /**
     * Asks only for the permissions not yet granted, in one request whose results reach
     * requestPermissionLauncher; when all are granted nothing is shown.
     */
    private fun setupPermissions() {
        val permissions = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }

        if (permissions.isNotEmpty()) {
            requestPermissionLauncher.launch(permissions.toTypedArray())
        }
    }

    /**
     * On the first launch the flag is saved before anything loads. The root and offUser pages are
     * then prefetched for offline use, and the signin page opens unless a deep link already set
     * pendingURL. Later launches open the root page, again unless a deep link is loading.
     */
    private fun loadInitialContent() {
        if (isFirstLaunch) {
            getSharedPreferences("app_prefs", MODE_PRIVATE)
                .edit()
                .putBoolean("hasLaunchedBefore", true)
                .apply()

            preloadEssentialPages()
            // A deep link given at start is the first page.
            if (pendingURL == null) loadWithOfflineCheck("$BASE_URL/signin")
        } else if (pendingURL == null) {
            loadWithOfflineCheck("$BASE_URL/")
        }
    }

    /**
     * createImageFile sets currentPhotoPath, which cameraLauncher reads when the camera returns.
     * The file is shared with the camera app through FileProvider under the authority
     * <package>.fileprovider, which has to match a declared provider.
     */
    fun openCamera(callback: String = "onPhotosSelected") {
        photoCallbackName = callback
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val photoFile = createImageFile()
        val photoUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        cameraLauncher.launch(intent)
    }

    /**
     * Creates an empty .jpg file in the app's external Pictures directory, with a timestamped
     * prefix and a random suffix, and records its path as a side effect.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir).apply {
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Normalises the URL, adds the token and records it in pendingURL. A coroutine then shows the
     * stored copy and refreshes it from the network if one exists, or else loads the page online.
     * Example: "/status" has no http prefix, so it becomes BASE_URL/status, and
     * BASE_URL/status?bg_token=T when a token T is stored.
     */
    fun loadWithOfflineCheck(url: String) {
        var cleanUrl = url
        if (cleanUrl.startsWith("file://")) {
            cleanUrl = "$BASE_URL/${cleanUrl.substringAfter("file://").substringAfter("/")}"
        }

        // data: URLs are dropped here, before the indicator starts or pendingURL changes.
        if (cleanUrl.startsWith("data:")) return

        val fullURL = if (cleanUrl.startsWith("http")) cleanUrl else "$BASE_URL/${cleanUrl.removePrefix("/")}"
        val tokenizedURL = addTokenToURL(fullURL)
        pendingURL = tokenizedURL

        startLoadingIndicator()

        // The stored copy is looked up under the tokenised URL, the same string
        // performBackgroundUpdate later stores under.
        lifecycleScope.launch {
            val offlineContent = offlineManager.fetchOfflineContent(tokenizedURL)

            if (offlineContent == null) {
                Log.d(TAG, "⚠️ No offline - trying ONLINE: $tokenizedURL")
                withContext(Dispatchers.Main) {
                    loadOnlineWithFallback(tokenizedURL)
                }
            } else {
                Log.d(TAG, "✅ Offline HIT for: $tokenizedURL")
                withContext(Dispatchers.Main) {
                    processAndLoadOfflineContent(offlineContent, tokenizedURL)
                }
                // Runs after the stored copy is queued for display, so the user sees it before the
                // network answers.
                performBackgroundUpdate(tokenizedURL)
            }
        }
    }

    /**
     * With no network the stub is shown at once and no timer is armed. Otherwise offline mode is
     * left and the page loads under a timeout fallback.
     */
    private fun loadOnlineWithFallback(url: String) {
        if (!isNetworkAvailable()) {
            showAppleStyleStubPage()
            return
        }
        isInOfflineMode = false
        isShowingStub = false
        webView.loadUrl(url)  // Обычная загрузка без Base64
        startLoadingTimerWithFallback(url)
    }

    /**
     * Fires once after LOADING_TIMEOUT on the Timer's thread and hops to the UI thread. If the
     * page still has not finished, it stops the load and tries the stored copy of this URL.
     * onPageStarted replaces this timer with the one from startLoadingTimer, since both cancel the
     * previous timer.
     */
    private fun startLoadingTimerWithFallback(url: String) {
        stopLoadingTimer()
        loadingTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        if (!isPageLoaded) {
                            webView.stopLoading()
                            stopLoadingIndicator()
                            handleOfflineFallback(url)
                        }
                    }
                }
            }, LOADING_TIMEOUT)
        }
    }

    /**
     * Shows the stored copy of the URL if OfflineManager has one, and the stub page otherwise.
     */
    private fun handleOfflineFallback(url: String) {
        lifecycleScope.launch {
            val offlineContent = offlineManager.fetchOfflineContent(url)
            withContext(Dispatchers.Main) {
                if (offlineContent != null) {
                    processAndLoadOfflineContent(offlineContent, url)
                } else {
                    showAppleStyleStubPage()
                }
            }
        }
    }

    /**
     * Rewrites stored HTML so that it can render with no network and installs the bridge in it. It
     * then loads the result with BASE_URL as base, so relative links resolve against the site, and
     * pushes the URL onto offlineHistory.
     */
    private fun processAndLoadOfflineContent(htmlContent: String, url: String) {
        Log.d(TAG, "Processing offline content for: $url")
        isShowingStub = false

        var processedHTML = htmlContent
        // CSS and scripts are inlined before the tile pass, so tile URLs inside the inlined CSS
        // and scripts are replaced too.
        processedHTML = replaceCSSLinksWithInline(processedHTML)
        processedHTML = replaceScriptLinksWithInline(processedHTML)
        processedHTML = replaceImagesWithBase64(processedHTML)
        processedHTML = replaceTileLinksWithBase64(processedHTML)

        // ВАЖНО: Устанавливаем мобильный мост
        val bridgeScript = """
    <script>
    (function() {
        if (!window.webkit) {
            window.webkit = { messageHandlers: {} };
        }
        var handlers = [
            'addSee', 'addOperation', 'addMedia', 'sendMessageUser',
            'getGeo', 'getGeoHide', 'getGeoStart', 'getGeoEnd',
            'getGeoNavigator', 'stopGeoNavigator', 'startAudio', 'stopAudio',
            'fetchData', 'fromCoreData', 'saveJSONToCoreData', 'getJSONFromCoreData', 'deleteJSONByType',
            'downloadTiles', 'patchTiles', 'downloadTilesRegion', 'pauseRegionDownload', 'resumeRegionDownload', 'cancelRegionDownload',
            'netSatus', 'uploadForServer', 'saveLink', 'linkClicked', 'linkClickedVerif',
            'downloadFile', 'downloadMedia', 'getMediaFile', 'getMedia', 'clearTiles', 'getStorageInfo',
            'offlineGoBack', 'retryLoading', 'getAppVersion', 'openPhotoGallery',
            'getPendingSync', 'getSyncedItems', 'resyncItem', 'showSyncManager', 'cleanOldSynced',
            'downloadDistricts', 'getDownloadedDistricts', 'deleteAllData', 'htmlContentHandler',
            'subscribe', 'restored', 'localStorageHandler'
        ];
        handlers.forEach(function(h) {
            window.webkit.messageHandlers[h] = {
                postMessage: function(d) {
                    var jsonData = (typeof d === 'object') ? JSON.stringify(d) : String(d || '');
                    AndroidBridge.postMessage(h, jsonData);
                }
            };
        });
        window.handleLinkClick = function(url) {
            AndroidBridge.handleLinkClick(url);
        };
        window.handleLinkClickVerif = function(url) {
            AndroidBridge.handleLinkClickVerif(url);
        };
        window.Android = {
            startAudio: function() { AndroidBridge.postMessage('startAudio', ''); },
            stopAudio: function() { AndroidBridge.postMessage('stopAudio', ''); },
            getGeo: function() { AndroidBridge.postMessage('getGeo', ''); },
            handleLinkClick: function(url) { AndroidBridge.handleLinkClick(url); }
        };
        console.log('✅ iOS bridge initialized (offline)');
    })();
    </script>
""".trimIndent()

        // Вставляем мост в head или в начало документа
        processedHTML = if (processedHTML.contains("</head>")) {
            // Placed before </head>, so it runs before scripts that follow it in the document;
            // every </head> occurrence gets a copy.
            processedHTML.replace("</head>", bridgeScript + "</head>")
        } else {
            // Without a head, the script is put first.
            bridgeScript + processedHTML
        }

        // Posted so the load runs after the current UI-thread work; the URL is passed as the
        // history entry.
        webView.post {
            webView.loadDataWithBaseURL(
                BASE_URL,
                processedHTML,
                "text/html; charset=UTF-8",
                "UTF-8",
                url
            )
        }

        // Runs before the posted load, so the history already points at this URL when the page
        // starts.
        addToOfflineHistory(url)
    }
    /**
     * Finds map tile URLs in three forms, absolute, quoted path and quoted root-relative path, and
     * replaces each with a data URI of a tile stored under filesDir/tiles, trying several
     * file-name layouts. Tiles that are not stored stay as URLs.
     */
    private fun replaceTileLinksWithBase64(html: String): String {
        var result = html

        // Паттерны для поиска ссылок на тайлы
        val tilePatterns = listOf(
            Regex("""https?://[^"']*/map/tiles/(\d+)/(\d+)/(\d+)\.(png|jpg|jpeg|webp)""", RegexOption.IGNORE_CASE),
            Regex("\"([^\"']*/map/tiles/(\\d+)/(\\d+)/(\\d+)\\.(png|jpg|jpeg|webp))\"", RegexOption.IGNORE_CASE),
            Regex("""['"]/(map/tiles/(\d+)/(\d+)/(\d+)\.(png|jpg|jpeg|webp))['"]""", RegexOption.IGNORE_CASE)
        )

        for (pattern in tilePatterns) {
            // Matches are read from the input while replacements go into result, so each pattern
            // sees the original text.
            pattern.findAll(html).forEach { match ->
                val fullUrl = match.value
                // В шаблонах с внешней группой номера групп тайла сдвинуты на одну
                val groupOffset = match.groupValues.size - 5
                // Example: the first pattern has four groups, so groupValues has 5 entries, the
                // offset is 0, and zoom, x, y and ext are groups 1 to 4. The other two patterns
                // add an outer group, giving 6 entries, offset 1, and groups 2 to 5.
                val zoom = match.groupValues[groupOffset + 1]
                val x = match.groupValues[groupOffset + 2]
                val y = match.groupValues[groupOffset + 3]
                val ext = match.groupValues[groupOffset + 4]

                // Пробуем разные варианты имени
                val possibleFileNames = listOf(
                    "${zoom}_${x}_$y.$ext",
                    "${zoom}_${x}_$y.png",
                    "${zoom}_${x}_$y.jpg",
                    "${zoom}-${x}-$y.png",
                    "$zoom/$x/$y.$ext",
                    "$x-$y-$zoom.$ext"
                )

                // For zoom 3, x 4, y 5 and png, the names tried are 3_4_5.png twice, 3_4_5.jpg,
                // 3-4-5.png, 3/4/5.png and 4-5-3.png. The first existing file over 100 bytes wins,
                // which passes over empty or truncated files.
                var tileFile: File? = null
                for (fileName in possibleFileNames) {
                    val testFile = File(getTileDirectory(), fileName)
                    if (testFile.exists() && testFile.length() > 100) {
                        tileFile = testFile
                        break
                    }
                }

                if (tileFile != null) {
                    try {
                        val fileBytes = tileFile.readBytes()
                        val base64 = Base64.encodeToString(fileBytes, Base64.NO_WRAP)
                        // The MIME type follows the file found, not the URL, so a .jpg file found
                        // for a .png URL is sent as image/jpeg.
                        val mime = when (tileFile.extension.lowercase()) {
                            "png" -> "image/png"
                            "jpg", "jpeg" -> "image/jpeg"
                            "webp" -> "image/webp"
                            else -> "image/jpeg"
                        }
                        val dataUri = "data:$mime;base64,$base64"
                        // Surrounding quotes are trimmed, so only the URL or path inside them is
                        // replaced and the attribute keeps its quotes.
                        result = result.replace(fullUrl.trim('"', '\''), dataUri)
                        Log.d(TAG, "✅ Tile replaced: ${tileFile.name} (${fileBytes.size / 1024} KB)")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to encode tile", e)
                    }
                } else {
                    Log.d(TAG, "⚠️ Tile not found: ${possibleFileNames[0]} (zoom=$zoom, x=$x, y=$y)")
                }
            }
        }
        return result
    }

    /**
     * Same directory as ensureTileDirectoryExists, created here on demand if missing.
     */
    private fun getTileDirectory(): File {
        val dir = File(filesDir, "tiles")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
    /**
     * Replaces each stylesheet link whose file is stored in filesDir, under the last path segment
     * of its href, with a style block holding the file's text. The key matches the one
     * downloadResourcesFromHtml saves under: the href /css/app.css?v=2 looks up
     * filesDir/app.css?v=2. Links with no stored file stay as they are.
     */
    private fun replaceCSSLinksWithInline(html: String): String {
        var result = html
        val pattern = """<link\s+[^>]*href=["']([^"']+\.css[^"']*)["'][^>]*>""".toRegex(RegexOption.IGNORE_CASE)

        pattern.findAll(html).forEach { match ->
            val fullTag = match.value
            val url = match.groupValues[1]
            val fileName = url.substringAfterLast("/")
            val localFile = File(filesDir, fileName)

            if (localFile.exists()) {
                try {
                    val cssContent = localFile.readText()
                    val inlineTag = "<style>/* $fileName */\n$cssContent\n</style>"
                    result = result.replace(fullTag, inlineTag)
                    Log.d(TAG, "✅ CSS inline: $fileName")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to read CSS: $fileName", e)
                }
            } else {
                Log.d(TAG, "⚠️ CSS not local: $fileName")
            }
        }
        return result
    }

    /**
     * Same approach for script tags. A closing </script> directly after the tag is taken into the
     * match, so the inline block leaves no empty pair behind.
     */
    private fun replaceScriptLinksWithInline(html: String): String {
        var result = html
        val pattern = """<script\s+[^>]*src=["']([^"']+\.js[^"']*)["'][^>]*>(?:</script>)?""".toRegex(RegexOption.IGNORE_CASE)

        pattern.findAll(html).forEach { match ->
            val fullTag = match.value
            val url = match.groupValues[1]
            val fileName = url.substringAfterLast("/")
            val localFile = File(filesDir, fileName)

            if (localFile.exists()) {
                try {
                    val jsContent = localFile.readText()
                    val inlineTag = "<script>/* $fileName */\n$jsContent\n</script>"
                    result = result.replace(fullTag, inlineTag)
                    Log.d(TAG, "✅ JS inline: $fileName")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to read JS: $fileName", e)
                }
            } else {
                Log.d(TAG, "⚠️ JS not local: $fileName")
            }
        }
        return result
    }

    /**
     * Only relative image sources are inlined; data: and http(s) sources are skipped. The src is
     * replaced inside the tag first and then the tag in the document, so the same path elsewhere
     * in the text stays as it was.
     */
    private fun replaceImagesWithBase64(html: String): String {
        var result = html
        val pattern = """<img\s+[^>]*src=["']([^"']+)["'][^>]*>""".toRegex(RegexOption.IGNORE_CASE)

        pattern.findAll(html).forEach { match ->
            val fullTag = match.value
            val url = match.groupValues[1]
            if (url.startsWith("data:") || url.startsWith("http")) return@forEach

            val fileName = url.substringAfterLast("/")
            val localFile = File(filesDir, fileName)

            if (localFile.exists()) {
                try {
                    val base64 = Base64.encodeToString(localFile.readBytes(), Base64.NO_WRAP)
                    val mime = when (localFile.extension.lowercase()) {
                        "png" -> "image/png"
                        "jpg", "jpeg" -> "image/jpeg"
                        "gif" -> "image/gif"
                        "webp" -> "image/webp"
                        else -> "image/jpeg"
                    }
                    val dataUri = "data:$mime;base64,$base64"
                    val newTag = fullTag.replace(url, dataUri)
                    result = result.replace(fullTag, newTag)
                    Log.d(TAG, "✅ Image base64: $fileName")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to read image: $fileName", e)
                }
            }
        }
        return result
    }

    /**
     * Called after a stored copy is shown. It refetches the page off the main thread, replaces the
     * stored copy on HTTP 200 and fetches the CSS, scripts and images it names. Failures are
     * ignored, so the stored copy remains, and the page on screen is not reloaded.
     */
    private fun performBackgroundUpdate(url: String) {
        if (!isNetworkAvailable()) return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val html = connection.inputStream.bufferedReader().use { it.readText() }
                    offlineManager.saveOfflinePage(url, html)
                    downloadResourcesFromHtml(html)
                }
                connection.disconnect()
            } catch (e: Exception) {
                // игнорируем
            }
        }
    }

    /**
     * Relative URLs are resolved against BASE_URL, which has no path, so "/js/a.js" and "js/a.js"
     * both give BASE_URL/js/a.js. Each file is saved flat in filesDir under its last path segment.
     * Because downloadFile skips names that already exist, the first asset stored under a name is
     * kept.
     */
    private fun downloadResourcesFromHtml(html: String) {
        // CSS
        val cssPattern = """<link[^>]+href=["']([^"']+\.css[^"']*)["']""".toRegex(RegexOption.IGNORE_CASE)
        cssPattern.findAll(html).forEach { match ->
            val url = match.groupValues[1]
            val fullUrl = if (url.startsWith("http")) url else URL(URL(BASE_URL), url).toString()
            val fileName = url.substringAfterLast("/")
            downloadFile(fullUrl, File(filesDir, fileName))
        }

        // JS
        val jsPattern = """<script[^>]+src=["']([^"']+\.js[^"']*)["']""".toRegex(RegexOption.IGNORE_CASE)
        jsPattern.findAll(html).forEach { match ->
            val url = match.groupValues[1]
            val fullUrl = if (url.startsWith("http")) url else URL(URL(BASE_URL), url).toString()
            val fileName = url.substringAfterLast("/")
            downloadFile(fullUrl, File(filesDir, fileName))
        }

        // Images
        val imgPattern = """<img[^>]+src=["']([^"']+)["']""".toRegex(RegexOption.IGNORE_CASE)
        imgPattern.findAll(html).forEach { match ->
            val url = match.groupValues[1]
            // data: and blob: sources have no URL to fetch.
            if (!url.startsWith("data:") && !url.startsWith("blob:")) {
                val fullUrl = if (url.startsWith("http")) url else URL(URL(BASE_URL), url).toString()
                val fileName = url.substringAfterLast("/")
                downloadFile(fullUrl, File(filesDir, fileName))
            }
        }
    }

    /**
     * Copies the response into the destination on HTTP 200 and logs the byte count; other statuses
     * and errors are only logged.
     */
    private fun downloadTileFile(tileUrl: String, destinationFile: File) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL(tileUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 15000

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = connection.inputStream
                    FileOutputStream(destinationFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                    Log.d(TAG, "✅ Tile downloaded: ${destinationFile.name} (${destinationFile.length()} bytes)")
                } else {
                    Log.d(TAG, "❌ Tile HTTP error ${connection.responseCode}: $tileUrl")
                }
                connection.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to download tile: $tileUrl", e)
            }
        }
    }
    /**
     * Existing files are skipped before any request is made. Each call starts its own IO
     * coroutine, so the caller returns at once and several files download in parallel. A non-200
     * response writes nothing.
     */
    private fun downloadFile(urlString: String, destinationFile: File) {
        if (destinationFile.exists()) return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val inputStream = connection.inputStream
                    FileOutputStream(destinationFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                // A copy cut off midway leaves no file, so the next pass fetches it again.
                destinationFile.delete()
            }
        }
    }

    /**
     * evaluateJavascript hands the result back as a JSON string literal, so putting it as a value
     * inside a JSON object lets JSONObject undo the escapes; the manual unescaping is the fallback
     * when parsing fails. Results of 1000 characters or fewer are skipped, and the text must
     * contain <html or <!DOCTYPE before it is stored under currentPageURL.
     */
    private fun cacheCurrentPage() {
        webView.evaluateJavascript("""
        (function() { return document.documentElement.outerHTML; })();
    """.trimIndent()) { htmlContent ->
            if (htmlContent != null && htmlContent != "null" && htmlContent.length > 1000) {
                // Очищаем от JSON оболочки
                val cleanHtml = try {
                    val jsonWrapper = "{\"h\":$htmlContent}"
                    val jsonObj = JSONObject(jsonWrapper)
                    jsonObj.getString("h")
                } catch (e: Exception) {
                    htmlContent.removePrefix("\"").removeSuffix("\"")
                        .replace("\\\"", "\"")
                        .replace("\\\\", "\\")
                        .replace("\\n", "\n")
                        .replace("\\r", "")
                }

                if (cleanHtml.contains("<html") || cleanHtml.contains("<!DOCTYPE")) {
                    // currentPageURL is read when the coroutine runs, after the HTML was captured.
                    lifecycleScope.launch {
                        offlineManager.saveOfflinePage(currentPageURL ?: BASE_URL, cleanHtml)
                    }
                } else {
                    Log.e(TAG, "❌ Cached content is not valid HTML")
                }
            }
        }
    }

    // Для офлайн истории
    private fun addToOfflineHistory(url: String) {
        // Works like a browser history: opening a page drops the entries ahead of the current one.
        // Example: [A, B, C] at index 1, then D, gives [A, B, D] at index 2. Showing the current
        // entry again adds nothing, so the reload in goBackInOfflineMode keeps the entries after
        // it.
        if (offlineHistory.getOrNull(currentOfflineHistoryIndex) == url) return
        if (currentOfflineHistoryIndex < offlineHistory.size - 1) {
            offlineHistory.subList(currentOfflineHistoryIndex + 1, offlineHistory.size).clear()
        }
        offlineHistory.add(url)
        currentOfflineHistoryIndex = offlineHistory.size - 1
    }

    fun canGoBackInOfflineMode(): Boolean {
        return currentOfflineHistoryIndex > 0
    }

    /**
     * The index moves back before the lookup, so if no copy is stored the index has still moved
     * while the page shown stays.
     */
    fun goBackInOfflineMode() {
        if (!canGoBackInOfflineMode()) return
        currentOfflineHistoryIndex--
        val url = offlineHistory[currentOfflineHistoryIndex]
        lifecycleScope.launch {
            val content = offlineManager.fetchOfflineContent(url)
            if (content != null) {
                runOnUiThread {
                    processAndLoadOfflineContent(content, url)
                }
            }
        }
    }

    /**
     * Shows a built-in no-connection page whose buttons send retryLoading and linkClicked through
     * AndroidBridge. It loads with no base URL, so it carries no site origin. Setting offline mode
     * stops onReceivedError and onPageFinished from falling back or caching, and makes Back use
     * offlineHistory.
     */
    fun showAppleStyleStubPage() {
        val stubHTML = """
        <!DOCTYPE html>
        <html>
        <head><meta name="viewport" content="width=device-width, initial-scale=1.0">
        <style>
            body { font-family: -apple-system, BlinkMacSystemFont, sans-serif; display: flex; justify-content: center; align-items: center; height: 100vh; margin: 0; background: #f5f5f7; }
            .container { text-align: center; padding: 20px; }
            h1 { font-size: 28px; margin-bottom: 8px; }
            p { color: #6e6e73; margin-bottom: 24px; }
            button { background: #007aff; color: white; border: none; padding: 12px 24px; border-radius: 12px; font-size: 16px; margin: 8px; }
        </style>
        </head>
        <body>
        <div class="container">
            <h1>Нет подключения</h1>
            <p>Проверьте интернет-соединение</p>
            <button onclick="retry()">Обновить</button>
            <button onclick="goHome()">На главную</button>
        </div>
        <script>
            function retry() { AndroidBridge.postMessage('retryLoading', ''); }
            function goHome() { AndroidBridge.postMessage('linkClicked', 'https://ru.greenfield.example/'); }
        </script>
        </body>
        </html>
    """.trimIndent()

        webView.loadDataWithBaseURL(null, stubHTML, "text/html", "UTF-8", null)
        isShowingStub = true
        isInOfflineMode = true
        stopLoadingIndicator()
    }
private fun stopLoadingIndicator() {
    progressBar.visibility = View.GONE
}
    /**
     * Acts only while the stub is shown. It reloads the last requested URL, else the last finished
     * page, else the root.
     */
    fun handleRetryLoading() {
        if (isShowingStub) {
            startLoadingIndicator()
            val urlToLoad = pendingURL ?: currentPageURL ?: BASE_URL
            loadWithOfflineCheck(urlToLoad)
        }
    }

    /**
     * Appends the stored bg_token as a query parameter. Example: with token T, BASE_URL/a becomes
     * BASE_URL/a?bg_token=T and BASE_URL/a?b=1 becomes BASE_URL/a?b=1&bg_token=T. When no token is
     * stored, the URL is returned unchanged.
     */
    fun addTokenToURL(urlString: String): String {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // A URL that already carries the token keeps it once.
        val token = prefs.getString("bg_token", null)?.takeUnless { urlString.contains("bg_token=") }
        return if (token != null && urlString.contains("?")) {
            "$urlString&bg_token=$token"
        } else if (token != null) {
            "$urlString?bg_token=$token"
        } else urlString
    }

    /**
     * Example: BASE_URL/map and BASE_URL?x=1 are internal, because the character after BASE_URL is
     * '/' or '?'. BASE_URL followed by "x.other" is not, because 'x' is not in the list.
     * Root-relative paths starting with / are internal too.
     */
    fun isInternalLink(urlString: String): Boolean {
        // The site's own origin only: BASE_URL itself or followed by its path, query or fragment.
        val onSite = urlString.startsWith(BASE_URL) && urlString.getOrNull(BASE_URL.length) in listOf(null, '/', '?', '#')
        return !urlString.startsWith("file://") && !urlString.startsWith("data:") &&
                (onSite || urlString.startsWith("/"))
    }

    /**
     * Records the URL and runs the offline check; also the path openInternal takes on the UI
     * thread.
     */
    fun loadUrl(url: String) {
        pendingURL = url
        loadWithOfflineCheck(url)
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW; with no such app the exception is caught
     * and a toast is shown.
     */
    fun openExternalUrl(url: String) {
        if (url.startsWith("file://") || url.startsWith("data:")) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "Cannot open link", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Single mode uses ACTION_PICK on the media store. The result reaches photoPickerLauncher, and
     * the callback name replaces any earlier one.
     */
    fun openPhotoGallery(allowMultiple: Boolean = false, callback: String = "onPhotosSelected") {
        photoCallbackName = callback
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            // EXTRA_ALLOW_MULTIPLE is honoured by ACTION_GET_CONTENT, not by ACTION_PICK.
            if (allowMultiple) setAction(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        photoPickerLauncher.launch(intent)
    }

    /**
     * Each bitmap is recompressed as JPEG at quality 80 and saved in filesDir as
     * photo_<millis>_<index>.jpg. The page gets its name, MIME type, byte size as a string and
     * Base64 content. The index keeps names distinct when several photos share a millisecond.
     */
    private fun processSelectedPhotos(images: List<Bitmap>) {
        val filesData = images.mapIndexed { index, bitmap ->
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            val bytes = stream.toByteArray()

            val fileName = "photo_${System.currentTimeMillis()}_$index.jpg"
            saveFileToLocal(bytes, fileName)

            mapOf(
                "name" to fileName,
                "type" to "image/jpeg",
                "size" to bytes.size.toString(),
                "base64" to Base64.encodeToString(bytes, Base64.NO_WRAP)
            )
        }
        sendPhotoResultToWebView(filesData)
    }

    /**
     * The JSONArray text is a valid JavaScript array literal, so it goes straight into the call;
     * the typeof guard keeps an undefined callback from throwing.
     */
    private fun sendPhotoResultToWebView(files: List<Map<String, String>>) {
        val jsonArray = JSONArray()
        files.forEach { file ->
            val jsonObj = JSONObject()
            file.forEach { (key, value) -> jsonObj.put(key, value) }
            jsonArray.put(jsonObj)
        }
        runOnUiThread {
            webView.evaluateJavascript(
                "if (typeof $photoCallbackName === 'function') $photoCallbackName($jsonArray);",
                null
            )
        }
    }

    /**
     * Canonicalises both filesDir and the joined path, and accepts only a result strictly inside
     * filesDir. Example: "a.jpg" gives filesDir/a.jpg, while "../x", or a name that resolves to
     * filesDir itself, gives null.
     */
    private fun fileInFilesDir(fileName: String): File? {
        val base = filesDir.canonicalFile
        val file = File(base, fileName).canonicalFile
        return if (file.path.startsWith(base.path + File.separator)) file else null
    }

    /**
     * Overwrites any file of the same name; names resolving outside filesDir throw IOException.
     */
    fun saveFileToLocal(data: ByteArray, fileName: String): File {
        val file = fileInFilesDir(fileName) ?: throw IOException("Invalid file name: $fileName")
        FileOutputStream(file).use { it.write(data) }
        return file
    }

    /**
     * Null for a rejected name or a missing file; otherwise the whole file is read into memory and
     * encoded without line breaks.
     */
    fun getFileBase64(fileName: String): String? {
        val file = fileInFilesDir(fileName) ?: return null
        return if (file.exists()) Base64.encodeToString(file.readBytes(), Base64.NO_WRAP) else null
    }

    /**
     * Resolves fileNameLocal inside filesDir, treats an existing file over 1000 bytes as already
     * downloaded, and otherwise fetches imageUrl into it. The callback always runs on the main
     * thread, with the local name on success or null on a rejected name, a non-200 status or an
     * error.
     */
    fun downloadMedia(imageUrl: String, fileNameLocal: String, callback: (String?) -> Unit) {
        lifecycleScope.launch(Dispatchers.IO) {
            val file = fileInFilesDir(fileNameLocal)
            if (file == null) {
                withContext(Dispatchers.Main) { callback(null) }
                return@launch
            }
            if (file.exists() && file.length() > 1000) {
                withContext(Dispatchers.Main) { callback(fileNameLocal) }
                return@launch
            }
            try {
                val connection = URL(imageUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.use { inp ->
                        FileOutputStream(file).use { out -> inp.copyTo(out) }
                    }
                    withContext(Dispatchers.Main) { callback(fileNameLocal) }
                } else {
                    withContext(Dispatchers.Main) { callback(null) }
                }
                connection.disconnect()
            } catch (e: Exception) {
                // A copy cut off midway is not kept, or it would pass for the stored file.
                file.delete()
                withContext(Dispatchers.Main) { callback(null) }
            }
        }
    }
    /**
     * Prefetch used on the first launch. It stores the page under its URL as given and fetches its
     * resources; errors are only logged.
     */
    fun downloadAndCachePage(url: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 15000

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val html = connection.inputStream.bufferedReader().use { it.readText() }
                    offlineManager.saveOfflinePage(url, html)

                    // Скачиваем ресурсы (CSS, JS, картинки)
                    downloadResourcesFromHtml(html)

                    Log.d(TAG, "✅ Prefetched: $url")
                }
                connection.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "Prefetch error for $url", e)
            }
        }
    }
    /**
     * Only fine location permission is checked. The last known fix may be null and reaches the
     * callback as is; a failed lookup or a missing permission also gives null.
     */
    fun getCurrentLocation(callback: (Location?) -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.lastLocation.addOnSuccessListener { location -> callback(location) }
                .addOnFailureListener { callback(null) }
        } else {
            callback(null)
        }
    }

    fun startAudioRecording() {
        audioRecorder.startRecording()
    }

    fun stopAudioRecording(callback: (String, String) -> Unit) {
        audioRecorder.stopRecording(callback)
    }

    /**
     * Runs syncAll on the IO dispatcher and returns its Job, so callers can wait for it or cancel
     * it; the job ends with the activity's lifecycle.
     */
    fun syncPendingItems(): Job {
        return lifecycleScope.launch(Dispatchers.IO) {
            syncManager.syncAll()
        }
    }

    /**
     * Formats in UTC with a literal Z suffix; null gives an empty string.
     */
    fun formatISO8601(date: Date?): String {
        return date?.let {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(it)
        } ?: ""
    }

    /**
     * Checks only that the active network reports internet capability, not that the site answers;
     * a network that fails later is left to the timers and onReceivedError.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Starts the bar at 10 so it shows before the WebView reports any progress.
     */
    private fun startLoadingIndicator() {
        progressBar.visibility = View.VISIBLE
        progressBar.progress = 10
    }



    /**
     * Armed by onPageStarted. After LOADING_TIMEOUT, if the page still has not finished, it tries
     * the stored copy of the intended URL. Unlike startLoadingTimerWithFallback, it neither stops
     * the WebView's load nor hides the bar.
     */
    private fun startLoadingTimer() {
        stopLoadingTimer()
        loadingTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        if (!isPageLoaded) {
                            val failedUrl = pendingURL ?: currentPageURL ?: BASE_URL
                            handleOfflineFallback(failedUrl)
                        }
                    }
                }
            }, LOADING_TIMEOUT)
        }
    }

    private fun stopLoadingTimer() {
        loadingTimer?.cancel()
        loadingTimer = null
    }

    /**
     * Both pages are fetched in parallel with their resources, so they can be shown from storage
     * later.
     */
    private fun preloadEssentialPages() {
        val essentialURLs = listOf("$BASE_URL/", "$BASE_URL/offUser/")
        essentialURLs.forEach { downloadAndCachePage(it) }
    }

    /**
     * Resumes the WebView's timers and restarts location updates with an empty callback; onPause
     * stops both.
     */
    override fun onResume() {
        super.onResume()
        webView.onResume()
        locationHelper.startLocationUpdates { }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
        locationHelper.stopLocationUpdates()
    }

    /**
     * instance is cleared only if it still points at this activity, since a newer one may already
     * have set itself in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (instance == this) instance = null
        webView.destroy()
        loadingTimer?.cancel()
    }

    /**
     * In offline mode Back walks offlineHistory first, then the WebView's own history, and only
     * then falls through to the default action.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            isInOfflineMode && canGoBackInOfflineMode() -> {
                goBackInOfflineMode()
                return
            }
            webView.canGoBack() -> {
                webView.goBack()
                return
            }
            else -> super.onBackPressed()
        }
    }
}
