/*
 * Texts are gathered by one recursive walk. TextViews are read directly and Compose roots through
 * their semantics tree, so both kinds of view appear in one printed list.
 */
package com.dorritix.fangtangzhinan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command: runs the app in Robolectric, its host here (not one of the tests).
 * Launches MainActivity from the manifest's launcher intent, or FragmentContainerActivity given -Dfragment.type,
 * serves stubs/config from this machine, lets the main looper run, prints what shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class AppHost {

    @Test
    fun start() {
        // Started before any activity launches, so a config request made while the activity starts
        // can be answered.
        ConfigServer.serve(File("stubs/config/raw/master/welfare4005.json").readText())
        val type = System.getProperty("fragment.type").orEmpty()
        // An empty or absent fragment.type launches the whole app. Any other value opens that page
        // type alone in FragmentContainerActivity.
        val activity: FragmentActivity = if (type.isEmpty()) launchApp().get() else {
            val context = ApplicationProvider.getApplicationContext<App>()
            val intent = Intent(context, FragmentContainerActivity::class.java)
                .putExtra(FragmentContainerActivity.EXTRA_FRAGMENT_TYPE, type)
            Robolectric.buildActivity(FragmentContainerActivity::class.java, intent).setup().get()
        }
        // 30 rounds of 100 ms cover 3 seconds. That lets posted work such as the interstitial
        // check at 1 second run, but not the next check at 61 seconds.
        repeat(30) {
            advance(100)
            settle()
        }
        println("== ${activity.javaClass.simpleName}${if (type.isEmpty()) "" else " ($type)"}")
        if (activity is MainActivity) {
            val tabs = activity.findViewById<ViewGroup>(R.id.layout_bottom_nav)
            // Keeps only shown tab containers and takes the second child of each as its label
            // TextView.
            val labels = (0 until tabs.childCount).map { tabs.getChildAt(it) }.filter { it.isShown }
                .map { ((it as ViewGroup).getChildAt(1) as TextView) }
            println("tabs visible: ${labels.joinToString(" ") { it.text }}")
            // The selected tab is the first label whose text color equals this value, and null is
            // printed when none matches.
            val selected = labels.firstOrNull { it.currentTextColor == android.graphics.Color.parseColor("#2196F3") }
            println("tab shown: ${selected?.text} (${activity.supportFragmentManager.fragments.filter { it.isVisible }.joinToString { it.javaClass.simpleName }})")
        }
        println("page shows: ${texts(activity.window.decorView).joinToString(" | ")}")
        // Robolectric keeps every dialog ever shown, so only those still showing are printed.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("dialog over it: ${texts(it.window!!.decorView).joinToString(" | ")}")
        }
        println("finishing: ${activity.isFinishing}")
        // Defaults to target/screenshot.png relative to the working directory unless -Dscreenshot
        // is given.
        val screenshot = File(System.getProperty("screenshot", "target/screenshot.png")).absoluteFile
        save(activity, screenshot)
        println("screenshot: $screenshot")
    }

    private fun texts(view: View): List<String> {
        // A hidden view and its whole subtree contribute nothing.
        if (!view.isShown) return emptyList()
        // A Compose root contributes the text of all its semantics nodes without merging, and its
        // child views are still walked below.
        val own = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewRootForTest -> view.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
            else -> emptyList()
        }
        val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }
        // Blank strings are dropped at every level of the walk.
        return (own + children.orEmpty()).filter { it.isNotBlank() }
    }

    private fun save(activity: Activity, file: File) {
        val root = activity.window.decorView
        // The bitmap takes the laid-out decor size; a width or height of zero would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
