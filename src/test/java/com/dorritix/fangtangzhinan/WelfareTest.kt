/*
 * Drives the welfare tab under lock and ad settings served per test. Clicking the locked tab keeps
 * the current page and opens a gate whose 看视频 button plays a rewarded video dialog. Closing the
 * video unlocks the tab for this run and shows the web page with the bottom bar hidden; back then
 * walks web history before returning to the store. With autoOpen the gate opens itself, but only
 * after the ad dialog has been gone for two checks, and that poll must stop when the activity is
 * destroyed. Status type 3 skips the wait, and the all-placement video loads two seconds after
 * start.
 */
package com.dorritix.fangtangzhinan

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.adsdk.AdSdk
import java.time.Duration

/** The welfare tab, its unlock gate, interstitials, the rewarded video and back while an ad plays. */
@RunWith(RobolectricTestRunner::class)
class WelfareTest {

    private val welfareUrl = "https://config.example/welfare/index.html"

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() = closeDialogs()

    private fun start(vararg config: Pair<String, Any>): MainActivity {
        ConfigServer.serve(welfareConfig(*config))
        val activity = launchApp().get()
        settle()
        return activity
    }

    private fun MainActivity.shownPage() = supportFragmentManager.fragments.single { it.isVisible }

    /**
     * The latest AlertDialog if it is still showing, and null otherwise, including when the latest
     * dialog is not an AlertDialog.
     */
    private fun gate(): AlertDialog? = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /**
     * Checks the gate's positive button by its label, clicks it, and settles so that a load
     * started by the click can finish.
     */
    private fun watchVideo() {
        val gate = gate()!!
        assertEquals("看视频", gate.getButton(DialogInterface.BUTTON_POSITIVE).text)
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun lockedWelfareUnlocksByVideoThenBackWalksWebHistoryToStore() {
        ApplicationProvider.getApplicationContext<App>().getSharedPreferences("bottom_tab_config", 0)
            .edit().putInt("main_tab_index", 1).commit()
        val activity = start("lock" to 1, "interAd" to 0)
        // Two seconds let the cached drama tab switch run and the all-placement video load, which
        // the gate's button then plays.
        advance(2000)
        assertTrue(activity.shownPage() is DramaFragment)

        activity.findViewById<View>(R.id.tab_welfare_container).performClick()
        // A click on the locked tab only raises the gate; the drama page stays shown.
        assertTrue(activity.shownPage() is DramaFragment)
        watchVideo()
        val video = ShadowDialog.getLatestDialog()
        assertTrue(video.isShowing)
        // While the video dialog shows, back is taken by it: no exit toast and no finish.
        activity.onBackPressedDispatcher.onBackPressed()
        assertNull(ShadowToast.getLatestToast())
        assertFalse(activity.isFinishing)

        // Closing the video is what unlocks and opens the welfare page.
        video.window!!.decorView.findText("关闭")!!.performClick()
        settle()
        val welfare = activity.shownPage() as WelfareWebViewFragment
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_bottom_nav).visibility)
        val web = shadowOf(welfare.requireView() as WebView)
        assertEquals(welfareUrl, web.lastLoadedUrl)

        // the page links on (Robolectric's WebView keeps no history of its own)
        web.pushEntryToHistory(welfareUrl)
        web.pushEntryToHistory("https://config.example/welfare/page2.html")
        activity.onBackPressedDispatcher.onBackPressed()
        // With two history entries, back calls goBack once and the welfare page stays shown.
        assertEquals(1, web.goBackInvocations)
        assertTrue(activity.shownPage() is WelfareWebViewFragment)

        // Once the WebView cannot go back, back leaves welfare for the store and shows the bar
        // again.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        val store = activity.shownPage()
        assertTrue(store is StoreCsjFragment)
        assertNotNull(store.requireView().findText("小说"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_bottom_nav).visibility)

        // unlocked for this run: the tab opens at once, and back works as usual again
        activity.findViewById<View>(R.id.tab_welfare_container).performClick()
        settle()
        assertTrue(activity.shownPage() is WelfareWebViewFragment)
        // The first back leaves welfare for the store; the second, on the store, gives the exit
        // toast.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun gateWithNoVideoLoadedYetOnlyClosesAndLoadsOneForNextTime() {
        val activity = start("lock" to 1, "interAd" to 0)
        // 300 ms is short of the two seconds the all-placement video needs, so no video is ready
        // when the gate is used.
        advance(300)
        activity.findViewById<View>(R.id.tab_welfare_container).performClick()
        watchVideo()
        // With no video ready, the button only closes the gate. By the next attempt a video has
        // loaded, as its 关闭 text shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.shownPage() is WelfareWebViewFragment)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.tab_welfare_container).performClick()
        watchVideo()
        assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.findText("关闭"))
    }

    @Test
    fun gateOpensItselfOnlyAfterAdDialogIsGoneForTwoChecks() {
        val activity = start("lock" to 1, "autoOpen" to 1, "interAd" to 1)
        // With interAd 1 the ad dialog is showing by 1200 ms, and the gate poll keeps waiting
        // while it shows.
        advance(1200)
        assertTrue(BuiltInAdManager.isDialogShowing())
        advance(1000)
        assertNull(gate())
        ShadowDialog.getLatestDialog().window!!.decorView.findText("关闭")!!.performClick()
        // One check without the dialog is not enough; the gate appears only after the second 500
        // ms step.
        advance(500)
        assertNull(gate())
        advance(500)
        assertEquals("看视频解锁福利", shadowOf(gate()).title)
        assertFalse(activity.shownPage() is WelfareWebViewFragment)
    }

    @Test
    fun gatePollEndsWhenTheActivityIsDestroyed() {
        ConfigServer.serve(welfareConfig("lock" to 1, "autoOpen" to 0, "interAd" to 1))
        val controller = launchApp()
        settle()
        advance(1200)
        assertTrue(BuiltInAdManager.isDialogShowing())
        // After destroy, 5 s more of looper time must leave nothing scheduled on the main looper,
        // so the gate poll has removed its pending work.
        controller.pause().stop().destroy()
        advance(5000)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun statusTypeThreeOpensGateAtOnceDespiteAdDialog() {
        // statusType 3 opens the gate while the ad dialog is still showing.
        start("lock" to 1, "autoOpen" to 1, "interAd" to 1, "statusType" to 3)
        advance(1200)
        assertTrue(BuiltInAdManager.isDialogShowing())
        assertNotNull(gate())
    }

    @Test
    fun noGateWithoutAutoOpenAndNoInterstitialWhenSwitchedOff() {
        start("lock" to 1, "autoOpen" to 0, "interAd" to 0)
        // 61 s passes the interstitial delay seen in MainActivityTest; without autoOpen no gate
        // opens, and with interAd 0 no ad appears.
        advance(61_000)
        assertNull(gate())
        assertFalse(BuiltInAdManager.isDialogShowing())
    }

    @Test
    fun allPlacementVideoIsLoadedTwoSecondsAfterStart() {
        start()
        // The placement comes from the app's string resource. The checks at 1900 ms and 2000 ms
        // pin the load time to the two-second mark.
        val placement = ApplicationProvider.getApplicationContext<App>().getString(R.string.taku_reward_placement_all)
        advance(1900)
        assertFalse(AdSdk.isRewardedVideoReady(placement))
        advance(100)
        assertTrue(AdSdk.isRewardedVideoReady(placement))
    }
}
