/*
 * Serves remote config variants and checks how MainActivity applies them. The tab string sets each
 * tab's visibility by position, interAd switches the interstitial flag, and maintab is stored in
 * bottom_tab_config for the next start. A second launch while the server answers 404 must show the
 * same tabs and main tab, which proves both are read from the cache. A config with no item for the
 * channel, or a failed fetch, must leave every default in place.
 */
package com.dorritix.fangtangzhinan

import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote tab and ad config, applied through MainActivity and cached for the next start. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    private val tabIds = listOf(R.id.tab_store2_container, R.id.tab_drama_container, R.id.tab_video_container,
        R.id.tab_welfare_container, R.id.tab_shelf_container, R.id.tab_settings_container)
    /**
     * A getter, so each read gets the preferences as they are after the launch has written them.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<App>().getSharedPreferences("bottom_tab_config", 0)

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() = closeDialogs()

    private fun MainActivity.visibleTabs() = tabIds.map { findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun configHidesTabsSwitchesAdsAndCachesMainTabForNextStart() {
        ConfigServer.serve(welfareConfig("tab" to "1,1,0,1,1,1", "maintab" to 2, "interAd" to 0, "lock" to 0))
        val first = launchApp().get()
        advance(300)
        settle()
        assertEquals(listOf(true, true, false, true, true, true), first.visibleTabs())
        assertFalse(AdConfig.ENABLE_INTERSTITIAL_ADS)
        assertTrue(AdConfig.ENABLE_REWARD_VIDEO_ADS)
        // maintab 2 is stored as index 1, so maintab counts tabs from 1. The second launch
        // confirms that index 1 is the drama page.
        assertEquals(1, prefs.getInt("main_tab_index", -1))
        // the remote config ends on the store whatever the main tab
        assertTrue(first.supportFragmentManager.fragments.single { it.isVisible } is StoreCsjFragment)

        ConfigServer.serve(null)
        val next = launchApp().get()
        assertEquals(listOf(true, true, false, true, true, true), next.visibleTabs())
        // The switch to the cached main tab is delayed, so advance runs it before the check.
        advance(300)
        assertTrue(next.supportFragmentManager.fragments.single { it.isVisible } is DramaFragment)
    }

    @Test
    fun unreadableTabEntriesStayOpen() {
        // A 0 entry hides its tab, an entry that is not a number leaves its tab open, and tabs
        // past the end of the string stay visible.
        ConfigServer.serve(welfareConfig("tab" to "0, x"))
        val activity = launchApp().get()
        settle()
        assertEquals(listOf(false, true, true, true, true, true), activity.visibleTabs())
    }

    @Test
    fun mainTabThatIsSwitchedOffIsCachedAsStore() {
        ConfigServer.serve(welfareConfig("tab" to "1,0", "maintab" to 2))
        launchApp()
        settle()
        // maintab 2 names index 1, which the second entry switches off, so the store, index 0, is
        // cached instead.
        assertEquals(0, prefs.getInt("main_tab_index", -1))
    }

    @Test
    fun noItemForTheChannelChangesNothing() {
        // Channel 9999 makes the one item match no channel. The all-off tab string and interAd 0
        // are then ignored, and no open_store preference is written.
        ConfigServer.serve(welfareConfig("channel" to 9999, "tab" to "0,0,0,0,0,0", "interAd" to 0))
        val activity = launchApp().get()
        settle()
        assertEquals(List(6) { true }, activity.visibleTabs())
        assertTrue(AdConfig.ENABLE_INTERSTITIAL_ADS)
        assertFalse(prefs.contains("open_store"))
    }

    @Test
    fun failedFetchChangesNothing() {
        ConfigServer.serve(null)
        val activity = launchApp().get()
        settle()
        assertEquals(List(6) { true }, activity.visibleTabs())
        assertFalse(prefs.contains("main_tab_index"))
    }
}
