/*
 * Drives the content pages under Robolectric in two ways: the full app started with launchApp and
 * its tabs clicked, or FragmentContainerActivity launched directly with a page type extra. Each
 * test starts from resetAppState and a served config with the welfare lock and interstitials off,
 * so no gate or ad dialog covers the pages. Pages are checked both through the view tree with
 * findText and through the Compose semantics tree. The SDK readiness flag is flipped by reflection
 * to reach the error and retry states, and tearDown sets it back and dismisses dialogs so nothing
 * carries into the next test.
 */
package com.dorritix.fangtangzhinan

import android.content.Intent
import android.view.View
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The store with its debug page, the drama list and detail, the feed, and FragmentContainerActivity. */
@RunWith(RobolectricTestRunner::class)
class ContentPagesTest {

    /**
     * An empty rule starts no activity of its own, but it lets the compose finders reach the
     * Compose content of whatever activity a test launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        resetAppState()
        ConfigServer.serve(welfareConfig("lock" to 0, "interAd" to 0))
    }

    @After
    fun tearDown() {
        setSdkReady(true)
        closeDialogs()
    }

    /**
     * Writes the private static field ready on PangleSDKManager by reflection. setBoolean with a
     * null receiver works only while that field stays static, and renaming or moving it breaks
     * these tests at run time, not at compile time.
     */
    private fun setSdkReady(ready: Boolean) =
        PangleSDKManager::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(null, ready)

    /**
     * Takes the next activity start that Robolectric recorded on the application and asserts that
     * it targets FragmentContainerActivity. It returns the intent so a test can read its page type
     * or launch it; each call consumes one recorded start.
     */
    private fun startedContainer(): Intent {
        val intent = shadowOf(ApplicationProvider.getApplicationContext<App>()).nextStartedActivity
        assertEquals(FragmentContainerActivity::class.java.name, intent.component?.className)
        return intent
    }

    /**
     * The caller owns the returned scenario and must close it. The type string is passed
     * unchanged, so an unknown type reaches the activity's own error handling.
     */
    private fun container(type: String): ActivityScenario<FragmentContainerActivity> = ActivityScenario.launch(
        Intent(ApplicationProvider.getApplicationContext(), FragmentContainerActivity::class.java)
            .putExtra(FragmentContainerActivity.EXTRA_FRAGMENT_TYPE, type)
    )

    /**
     * waitForIdle lets pending Compose and main looper work finish before the search. findText
     * matches only whole TextView text, so the title must sit in a TextView somewhere under the
     * decor view.
     */
    private fun ActivityScenario<FragmentContainerActivity>.shows(text: String): Boolean {
        compose.waitForIdle()
        var found = false
        onActivity { found = it.window.decorView.findText(text) != null }
        return found
    }

    @Test
    fun storeShowsNovelPageAndSettingsOpensDebugPageThatBackCloses() {
        val activity = launchApp().get()
        advance(300)
        settle()
        // Tab fragments stay added after they are hidden, so the store is picked by type from all
        // the fragments.
        val store = activity.supportFragmentManager.fragments.first { it is StoreCsjFragment } as StoreCsjFragment
        assertNotNull(store.requireView().findText("小说"))

        activity.findViewById<View>(R.id.tab_settings_container).performClick()
        settle()
        activity.window.decorView.findText("调试配置")!!.performClick()
        compose.onNodeWithText("服务器状态类型").assertExists()
        // The debug page is shown inside the store rather than as a new page, so the store must
        // stay visible while isDebugPageShowing is true.
        assertTrue(store.isVisible && store.isDebugPageShowing())

        // Back closes the debug page first and must not start finishing the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("服务器状态类型").assertDoesNotExist()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun debugPageFieldsSetStatusSelectDramaAndOpenPageType() {
        val activity = launchApp().get()
        settle()
        activity.switchToStoreCsjWithDebug()
        // The debug page has one 完成 button per field and one last button, matched by index in
        // layout order: 0 applies the status type, 1 selects a drama by ID, 2 opens a container
        // for the page type, and 3 closes the page. Reordering the fields shifts these indices.
        compose.onNodeWithText("服务器状态类型").performTextReplacement("3")
        compose.onAllNodesWithText("完成")[0].performClick()
        assertEquals(3, AdConfig.getServerStatusType())
        compose.onNodeWithText("短剧 ID").performTextInput("1003")
        compose.onAllNodesWithText("完成")[1].performClick()
        assertEquals("闪婚后大佬藏不住了", ContentSDKIntegration.getCurrentSelectedDrama()?.title)
        compose.onNodeWithText("页面类型").performTextInput("drama_detail")
        compose.onAllNodesWithText("完成")[2].performClick()
        // The page type field does not show a page in place; it starts FragmentContainerActivity
        // with the typed value as its extra.
        assertEquals("drama_detail", startedContainer().fragmentType())
        compose.onAllNodesWithText("完成")[3].performClick()
        compose.onNodeWithText("服务器状态类型").assertDoesNotExist()
    }

    @Test
    fun pickingTheSecondDramaOpensItsDetail() {
        val activity = launchApp().get()
        settle()
        activity.findViewById<View>(R.id.tab_drama_container).performClick()
        settle()
        // A list entry's text is the title, " · 共" and the episode count. The detail launched from
        // the recorded intent must show the same title and an episode numbered with that count.
        activity.window.decorView.findText("我在古代开酒楼 · 共80集")!!.performClick()
        val detail = ActivityScenario.launch<FragmentContainerActivity>(startedContainer())
        assertTrue(detail.shows("我在古代开酒楼"))
        assertTrue(detail.shows("第80集"))
    }

    @Test
    fun videoTabShowsTheFeed() {
        val activity = launchApp().get()
        settle()
        activity.findViewById<View>(R.id.tab_video_container).performClick()
        settle()
        val video = activity.supportFragmentManager.fragments.first { it is VideoFragment }
        assertNotNull(video.requireView().findText("短剧翻翻"))
    }

    @Test
    fun containerShowsEachPageTypeAndBackButtonFinishes() {
        // Each type gets its own scenario, which is closed before the next one starts. The 返回
        // button must finish the activity, not just leave a page.
        mapOf("novel" to "小说", "drama" to "短剧", "drama_draw" to "短剧翻翻").forEach { (type, title) ->
            val scenario = container(type)
            assertTrue(type, scenario.shows(title))
            compose.onNodeWithText("返回").performClick()
            compose.waitForIdle()
            scenario.onActivity { assertTrue(it.isFinishing) }
            scenario.close()
        }
    }

    @Test
    fun unknownTypeAndMissingSelectionShowErrorsAndRetryLoadsAgain() {
        // Retry on an unknown type runs the load again and ends in the same error.
        container("bogus").use {
            compose.onNodeWithText("未知类型: bogus").assertExists()
            compose.onNodeWithText("重试").performClick()
            compose.onNodeWithText("未知类型: bogus").assertExists()
        }

        // With -1 nothing is selected, so drama_detail shows its error. Selecting 1001 only after
        // that proves that retry reads the selection again.
        ContentSDKIntegration.selectDrama(-1)
        val scenario = container("drama_detail")
        compose.onNodeWithText("未选中内容").assertExists()
        ContentSDKIntegration.selectDrama(1001)
        compose.onNodeWithText("重试").performClick()
        assertTrue(scenario.shows("归来的千金"))
        compose.onNodeWithText("未选中内容").assertDoesNotExist()
        // No indeterminate progress indicator may remain once the detail has loaded.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()
    }

    @Test
    fun sdkNotReadyShowsItsMessageAndRetryLoadsOnceReady() {
        setSdkReady(false)
        val scenario = container("novel")
        compose.onNodeWithText("SDK 尚未就绪").assertExists()
        // The not-ready state shows its message without a spinner. Retry after the flag is set
        // again loads the novel page.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()
        setSdkReady(true)
        compose.onNodeWithText("重试").performClick()
        assertTrue(scenario.shows("小说"))
    }

    @Test
    fun tabPageShowsErrorWhileSdkNotReadyAndRetryLoads() {
        setSdkReady(false)
        val activity = launchApp().get()
        advance(300)
        settle()
        // store, drama and video each show the error; only the shown store's 重试 is on screen
        compose.onAllNodesWithText("SDK 尚未就绪").assertCountEquals(3)
        setSdkReady(true)
        val retries = compose.onAllNodesWithText("重试")
        // All three retry buttons are in the semantics tree, but only the shown store's button has
        // a nonzero width in root, so the first such node is the one clicked.
        retries[retries.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.width > 0 }].performClick()
        compose.waitForIdle()
        assertNotNull(activity.window.decorView.findText("小说"))
        // Only the store reloads. The drama and video pages keep their errors until their own
        // retry, so the count drops from 3 to 2.
        compose.onAllNodesWithText("SDK 尚未就绪").assertCountEquals(2)
    }
}
