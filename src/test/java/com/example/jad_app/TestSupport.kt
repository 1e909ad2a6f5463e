/*
 * Shared test plumbing. A JUnit rule owns a stub server process and a test WorkManager, awaitUntil
 * polls while pumping the main looper, and setDeviceOnline switches Robolectric's shadow network
 * between connected and disconnected. before() ends with setOnline(true), so every test starts
 * online. Tests then cut the network or stop the server to simulate the two ways a request can
 * fail.
 */
package com.example.jad_app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Starts stubs/api_server.py on a free port with a fresh copy of its seed, points both API clients
 * at it, and starts a test WorkManager whose work waits for the test to meet its constraints.
 */
class StubServer : ExternalResource() {
    private lateinit var process: Process
    lateinit var stateFile: File
    val application: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // Each run gets a new temporary directory, and state() reads the server's saved state back
        // from this file.
        stateFile = File(Files.createTempDirectory("jad-stub").toFile(), "state.json")
        process = ProcessBuilder("python3", "stubs/api_server.py", "0", stateFile.path).redirectErrorStream(true).start()
        // Port 0 lets the server pick a free port. The text after the last colon of its first
        // output line, minus a trailing slash, is the port: a line ending in :54321/ gives 54321.
        val port = process.inputStream.bufferedReader().readLine().substringAfterLast(":").trimEnd('/')
        System.setProperty("jad.apiBaseUrl", "http://127.0.0.1:$port/api/v1/")
        System.setProperty("jad.technicianApiBaseUrl", "http://127.0.0.1:$port/api/v1/")
        // The synchronous executor runs work on the calling thread once the test driver has marked
        // its constraints met.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            application,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        setOnline(true)
    }

    override fun after() {
        process.destroy()
        // Waiting for the process to exit means the server is gone when stop() returns, so later
        // requests fail to connect.
        process.waitFor()
    }

    /** What the server has saved so far. */
    fun state() = JSONObject(stateFile.readText())

    /**
     * Lets a test take the server down partway through, and after() runs again at teardown on the
     * ended process.
     */
    fun stop() = after()

    fun setOnline(online: Boolean) = setDeviceOnline(application, online)
}

/** Runs the main looper until the condition holds, as the view models answer from other threads. */
fun awaitUntil(condition: () -> Boolean) {
    // Polls for up to 15 seconds in steps of about 20 ms, pumping the main looper each time so
    // posted state updates land before the check.
    val deadline = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("Condition not met in time")
}

/** The device's connection, as the app and WorkManager's network constraint see it. */
fun setDeviceOnline(context: Context, online: Boolean) {
    val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
    // Network id 1 is used on every call, so callbacks see the same network going up or down.
    val network = ShadowNetwork.newInstance(1)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    // Offline leaves the capabilities empty. Online adds both internet and validated, so checks
    // that require a validated internet connection pass.
    if (online) {
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    val state = if (online) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
    // The older NetworkInfo is set as well, so code that reads the active network through it sees
    // the same state.
    connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, online))
    connectivity.setNetworkCapabilities(network, capabilities)
    connectivity.setDefaultNetworkActive(online)
    // Registered callbacks are told directly, so listeners react to the change now.
    connectivity.networkCallbacks.forEach { callback ->
        if (online) callback.onCapabilitiesChanged(network, capabilities) else callback.onLost(network)
    }
}
