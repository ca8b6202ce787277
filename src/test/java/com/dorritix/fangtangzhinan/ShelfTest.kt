/*
 * Opens the shelf tab after launch and taps a preloaded novel, then counts floating balls, which
 * are the tagged direct children of the activity's content view. The count must go from 0 to 1 on
 * the tap and stay 1 across pause and resume, so resuming must not add a second ball. A fresh
 * launch must show the same title, so the choice outlives the activity.
 */
package com.dorritix.fangtangzhinan

import android.view.View
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shelf lists the preloaded novels; a tap makes one the book being listened to, shown in the ball. */
@RunWith(RobolectricTestRunner::class)
class ShelfTest {

    @Before
    fun setUp() {
        resetAppState()
        ConfigServer.serve(welfareConfig("lock" to 0, "interAd" to 0))
    }

    @After
    fun tearDown() = closeDialogs()

    /**
     * Any tagged direct child of the content view counts, so any other tagged view added there
     * would raise the count.
     */
    private fun balls(content: ViewGroup) = (0 until content.childCount).count { content.getChildAt(it).tag != null }

    @Test
    fun tappedNovelBecomesTheListenedBookInOneFloatingBall() {
        val controller = launchApp()
        val activity = controller.get()
        // settle waits for the novel-preload thread, so the shelf has its books when it opens.
        settle()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertEquals(0, balls(content))

        // each selection of 书架 refreshes the list from the preloaded novels
        activity.findViewById<View>(R.id.tab_shelf_container).performClick()
        settle()
        val shelf = activity.supportFragmentManager.fragments.first { it is ShelfFragment }.requireView()
        assertNull(shelf.findText("暂无书籍"))
        listOf("山海夜话", "雨落长安", "北境来信").forEach { assertNotNull(it, shelf.findText(it)) }

        shelf.findText("雨落长安")!!.performClick()
        assertEquals(1, balls(content))
        assertNotNull(content.findText("雨落长安"))

        // Pause and resume on the same activity must keep the one ball rather than add another.
        controller.pause().resume()
        assertEquals(1, balls(content))

        val next = launchApp().get()
        assertNotNull(next.findViewById<ViewGroup>(android.R.id.content).findText("雨落长安"))
    }
}
