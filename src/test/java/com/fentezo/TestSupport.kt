package com.fentezo

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Before
import org.robolectric.Shadows.shadowOf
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
fun online() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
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
        for ((type, field) in listOf(
            com.fentezo.app.data.database.AppDatabase::class.java to "INSTANCE",
            AppDatabase::class.java to "instance",
            DirectoryRepository::class.java to "instance",
            AutoRepository::class.java to "instance",
        )) type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
