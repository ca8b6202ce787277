/*
 * Checks MainActivity's bottom navigation after a launcher start. It covers which of the six pages
 * is visible, how each tab's icon and label colour mark the selection, the cached starting tab,
 * the welfare page hiding the bar, when interstitials appear, and double back to exit. The lists
 * tabIds, icons, labels, selectedIcons and pages all share one index order, so an index names the
 * same tab in each. Tests reset app state and serve a config with the lock and interstitials off
 * unless they serve their own.
 */
package com.dorritix.fangtangzhinan

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Start, tabs and back, through MainActivity's own views. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * All five lists use the order store, drama, video, welfare, shelf, settings. Adding or moving
     * a tab means changing every list together.
     */
    private val tabIds = listOf(R.id.tab_store2_container, R.id.tab_drama_container, R.id.tab_video_container,
        R.id.tab_welfare_container, R.id.tab_shelf_container, R.id.tab_settings_container)
    private val icons = listOf(R.id.iv_tab_store2, R.id.iv_tab_drama, R.id.iv_tab_video, R.id.iv_tab_welfare,
        R.id.iv_tab_shelf, R.id.iv_tab_settings)
    private val labels = listOf(R.id.tv_tab_store2, R.id.tv_tab_drama, R.id.tv_tab_video, R.id.tv_tab_welfare,
        R.id.tv_tab_shelf, R.id.tv_tab_settings)
    private val selectedIcons = listOf(R.drawable.tab_store_selected, R.drawable.tab_drama_selected,
        R.drawable.tab_video_selected, R.drawable.tab_welfare_selected, R.drawable.tab_shelf_selected,
        R.drawable.tab_settings_selected)
    private val pages = listOf(StoreCsjFragment::class.java, DramaFragment::class.java, VideoFragment::class.java,
        WelfareWebViewFragment::class.java, ShelfFragment::class.java, SettingsFragment::class.java)

    @Before
    fun setUp() {
        resetAppState()
        ConfigServer.serve(welfareConfig("lock" to 0, "interAd" to 0))
    }

    @After
    fun tearDown() = closeDialogs()

    /**
     * Returns null when no added fragment is visible or more than one is, so assertSelected fails
     * if a tab switch leaves the old page showing.
     */
    private fun MainActivity.shownPage(): Class<*>? =
        supportFragmentManager.fragments.singleOrNull(Fragment::isVisible)?.javaClass

    private fun MainActivity.assertSelected(index: Int) {
        assertEquals(pages[index], shownPage())
        // Every tab is checked, not only the chosen one. The chosen tab needs its selected
        // drawable and the blue label; every other tab must lack its selected drawable and have
        // the grey label.
        for (i in 0..5) {
            // createdFromResId is the resource the drawable was loaded from, so icons are compared
            // by resource ID, not by pixels.
            val icon = shadowOf(findViewById<ImageView>(icons[i]).drawable).createdFromResId
            assertEquals(i == index, icon == selectedIcons[i])
            val color = findViewById<TextView>(labels[i]).currentTextColor
            assertEquals(if (i == index) Color.parseColor("#2196F3") else Color.parseColor("#666666"), color)
        }
    }

    @Test
    fun launcherStartsMainActivityWithSixTabsAndTheStoreShown() {
        val activity = launchApp().get()
        advance(300)
        settle()
        tabIds.forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }
        activity.assertSelected(0)
    }

    @Test
    fun cachedMainTabOpensAtStart() {
        // Mode 0 is MODE_PRIVATE, and the file and key must match what MainActivity reads. commit
        // writes synchronously, so the value is there before launch.
        ApplicationProvider.getApplicationContext<App>().getSharedPreferences("bottom_tab_config", 0)
            .edit().putInt("main_tab_index", 1).commit()
        // A null config answers 404, so only the cached index decides the first tab. advance(300)
        // runs the delayed switch to it.
        ConfigServer.serve(null)
        val activity = launchApp().get()
        advance(300)
        activity.assertSelected(1)
    }

    @Test
    fun cachedWelfareTabFallsBackToStoreWhileLocked() {
        ApplicationProvider.getApplicationContext<App>().getSharedPreferences("bottom_tab_config", 0)
            .edit().putInt("main_tab_index", 3).commit()
        // With lock 1 the welfare page may not open at start, so the cached index 3 falls back to
        // the store and the bar stays visible.
        ConfigServer.serve(welfareConfig("lock" to 1, "interAd" to 0))
        val activity = launchApp().get()
        settle()
        advance(300)
        activity.assertSelected(0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_bottom_nav).visibility)
    }

    @Test
    fun tabClicksShowTheirPagesAndMarkTheTab() {
        val activity = launchApp().get()
        advance(300)
        settle()
        val bottomNav = activity.findViewById<View>(R.id.layout_bottom_nav)
        // Welfare comes last, so the back press that follows starts from the welfare page.
        for (i in listOf(1, 2, 4, 5, 0, 3)) {
            activity.findViewById<View>(tabIds[i]).performClick()
            settle()
            activity.assertSelected(i)
            assertEquals(if (i == 3) View.GONE else View.VISIBLE, bottomNav.visibility)
        }
        // 福利 hides the bar; back at the start of its history brings the store and the bar back
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        activity.assertSelected(0)
        assertEquals(View.VISIBLE, bottomNav.visibility)
    }

    @Test
    fun interstitialsShowOnTabsZeroToThreeOnly() {
        ConfigServer.serve(welfareConfig("lock" to 0, "interAd" to 1))
        val activity = launchApp().get()
        advance(300)
        settle()
        // Each click is followed by at least 60 s of looper time. A dialog appears only after the
        // switch to the video tab, so the delay alone shows no ad on shelf or settings.
        activity.findViewById<View>(R.id.tab_shelf_container).performClick()
        advance(61_000)
        assertFalse(BuiltInAdManager.isDialogShowing())
        activity.findViewById<View>(R.id.tab_settings_container).performClick()
        advance(60_000)
        assertFalse(BuiltInAdManager.isDialogShowing())
        activity.findViewById<View>(R.id.tab_video_container).performClick()
        advance(60_000)
        assertTrue(BuiltInAdManager.isDialogShowing())
        // The ad dialog's view holds a TextView whose text is exactly 广告.
        assertEquals("广告", (ShadowDialog.getLatestDialog().window!!.decorView.findText("广告"))?.text)
    }

    @Test
    fun firstBackShowsToastAndSecondWithinTwoSecondsExits() {
        val activity = launchApp().get()
        advance(300)
        // Both presses happen at the same looper time, well inside two seconds, so the second one
        // finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // where the system only moves the task back, back is still the app's on return
        assertTrue(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }
}
