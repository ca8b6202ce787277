/*
 * Shared fixtures for the Robolectric tests. They provide a loopback HTTP server for the config
 * path, a builder that edits the checked-in config JSON, and looper helpers that wait for the
 * app's named background threads. They also provide a start that follows the launcher intent, a
 * reset of global ad flags and stub SDK state, and a text search over a view tree. Tests call
 * resetAppState and ConfigServer.serve before launchApp, and closeDialogs afterwards.
 */
package com.dorritix.fangtangzhinan

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.adsdk.AdSdk
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/** Serves the config host's files from this machine and points config.base.url at it. */
object ConfigServer {
    /** What /raw/master/welfare4005.json answers; null answers 404. */
    @Volatile var welfareJson: String? = null
    /**
     * Created on the first serve and reused by every later call in the same JVM; nothing here
     * stops it.
     */
    private var server: HttpServer? = null

    fun serve(json: String?) {
        welfareJson = json
        if (server == null) {
            // Port 0 lets the system pick a free port, and backlog 0 means the system default.
            // welfareJson is read on each request, so a later serve changes the answer without a
            // restart.
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { ex ->
                    val body = welfareJson.takeIf { ex.requestURI.path == "/raw/master/welfare4005.json" }
                    // A length of -1 sends the 404 with no body.
                    if (body == null) ex.sendResponseHeaders(404, -1) else {
                        val bytes = body.toByteArray()
                        ex.sendResponseHeaders(200, bytes.size.toLong())
                        ex.responseBody.use { it.write(bytes) }
                    }
                    ex.close()
                }
                start()
            }
        }
        // The app builds its config URL from this base instead of its built-in host.
        System.setProperty("config.base.url", "http://localhost:${server!!.address.port}")
    }
}

/** The config item for this app's channel, with the given keys changed. */
fun welfareConfig(vararg changes: Pair<String, Any>): String {
    // The path is resolved against the process working directory. Only item 0 is changed, and the
    // whole root is serialized again.
    val root = org.json.JSONObject(File("stubs/config/raw/master/welfare4005.json").readText())
    val item = root.getJSONArray("items").getJSONObject(0)
    changes.forEach { (k, v) -> item.put(k, v) }
    return root.toString()
}

/** Runs the main looper until the background fetches and preloads have ended and their posts have run. */
fun settle() {
    // Up to 200 rounds of a 20 ms sleep, about 4 s, before failing. The looper is idled once more
    // after the threads end, so posts they made while finishing also run.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        val busy = Thread.getAllStackTraces().keys.any { it.isAlive && (it.name == "welfare-config" || it.name == "novel-preload") }
        if (!busy) {
            shadowOf(Looper.getMainLooper()).idle()
            return
        }
        Thread.sleep(20)
    }
    error("background work did not end")
}

fun advance(ms: Long) {
    // Moves the main looper clock forward and runs every task due in that span; background threads
    // are not waited for.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/** Starts what the launcher starts: the manifest's MAIN/LAUNCHER activity. */
fun launchApp(): ActivityController<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<App>()
    // Going through the launch intent makes a test fail if the manifest's launcher activity
    // changes. The unchecked cast holds only while that activity is a MainActivity.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<MainActivity>
    // setup takes the activity through create, start, post-create, resume and visible.
    return Robolectric.buildActivity(cls, intent).setup()
}

fun resetAppState() {
    AdConfig.ENABLE_INTERSTITIAL_ADS = true
    AdConfig.ENABLE_REWARD_VIDEO_ADS = true
    AdConfig.setServerStatusType(0)
    // no rewarded video left loaded by an earlier test
    (AdSdk::class.java.getDeclaredField("loaded").apply { isAccessible = true }.get(AdSdk) as MutableSet<*>).clear()
}

fun closeDialogs() {
    // Idling after dismiss lets the dismiss callbacks run before the next test.
    ShadowDialog.getShownDialogs().forEach(Dialog::dismiss)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Searches depth first and returns the first TextView, in child order, whose whole text equals the
 * argument.
 */
fun View.findText(text: String): TextView? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
    else -> null
}

fun Intent.fragmentType(): String? = getStringExtra(FragmentContainerActivity.EXTRA_FRAGMENT_TYPE)
