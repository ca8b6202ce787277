/*
 * Shows a web page whose url comes from a remote config. The config is fetched off the main
 * thread, matched to this build's channel pair and applied on the main thread. Loading needs a
 * view, a first tab selection and a non-empty url, and loadUrlIfNeeded runs whenever one of these
 * may have arrived, so their order does not matter. With lock 1 and rewarded video enabled, tab
 * selection opens a dialog instead, and a rewarded view unlocks the page for this instance.
 */
package com.dorritix.fangtangzhinan

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.dorritix.fangtangzhinan.Taku.PlacementIdUtil
import com.dorritix.fangtangzhinan.Taku.TakuSDKMgr
import com.dorritix.fangtangzhinan.utils.Tools
import org.json.JSONObject

/**
 * 福利页：远程配置的网页；加锁时先看激励视频解锁
 */
class WelfareWebViewFragment : Fragment() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var webView: WebView? = null
    /**
     * Url already in the WebView, so the same url is not loaded twice. It is reset with the view,
     * so a new WebView loads again.
     */
    private var loadedUrl: String? = null
    /**
     * Set on the first unlocked tab selection and never cleared, so a config that arrives later
     * loads directly.
     */
    private var wantLoad = false

    private var configLoaded = false
    private var url = ""
    private var lock = 0
    private var autoOpen = 0
    private var unlocked = false
    private var gateDialog: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            webView = this
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadUrlIfNeeded()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webView = null
        loadedUrl = null
    }

    /**
     * 预取福利配置（url、lock、autoOpen、statusType），在添加到 Activity 之前调用
     */
    fun prefetchUnlockConfig() {
        val url = "https://config.example/raw/master/welfare4005.json"
        Tools.fetchWelfareConfig(url, object : Tools.WelfareConfigCallback {
            override fun onSuccess(root: JSONObject) {
                val app = App.instance
                // A resource that is not a number becomes -1, which matches only an item whose
                // channel is -1.
                val channelId = app.getString(R.string.channel).toIntOrNull() ?: -1
                val subChannelId = app.getString(R.string.sub_channel_id).toIntOrNull() ?: -1
                // With no matching item, all defaults stay: the page is unlocked, the url is empty
                // and nothing ever loads.
                val item = Tools.matchWelfareConfig(root, channelId, subChannelId) ?: return
                // Fields are written on the main thread, where the tab and view methods read them.
                mainHandler.post {
                    this@WelfareWebViewFragment.url = item.optString("url", "")
                    lock = item.optInt("lock", 0)
                    autoOpen = item.optInt("autoOpen", 0)
                    AdConfig.setServerStatusType(item.optInt("statusType", 0))
                    configLoaded = true
                    loadUrlIfNeeded()
                }
            }

            override fun onFailure(errorMessage: String?) {
                // 配置加载失败时福利页不加锁
            }
        })
    }

    private fun isLocked(): Boolean = lock == 1 && AdConfig.ENABLE_REWARD_VIDEO_ADS && !unlocked

    /**
     * 选中福利 Tab：加锁时打开解锁弹窗并返回 false；否则加载网页并返回 true
     */
    fun onWelfareTabSelected(): Boolean {
        if (isLocked()) {
            showGate()
            return false
        }
        wantLoad = true
        loadUrlIfNeeded()
        return true
    }

    fun shouldAutoOpenGate(): Boolean = configLoaded && autoOpen == 1 && isLocked() && gateDialog == null

    fun triggerAutoOpenGate() {
        showGate()
    }

    /** WebView 能后退时后退并返回 true */
    fun handleBackPressed(): Boolean {
        val web = webView ?: return false
        if (!web.canGoBack()) return false
        web.goBack()
        return true
    }

    private fun loadUrlIfNeeded() {
        val web = webView ?: return
        // Example: the config arrives with a url before any tab selection, so nothing loads yet.
        // The later selection sets wantLoad and loads the url once.
        if (wantLoad && url.isNotEmpty() && loadedUrl != url) {
            web.loadUrl(url)
            loadedUrl = url
        }
    }

    private fun showGate() {
        // The ad callbacks need MainActivity, so under any other host the gate does not open.
        val activity = activity as? MainActivity ?: return
        if (gateDialog != null) return
        gateDialog = AlertDialog.Builder(activity)
            .setTitle("看视频解锁福利")
            .setPositiveButton("看视频") { _, _ -> watchVideo(activity) }
            .setNegativeButton("取消", null)
            .setOnDismissListener { gateDialog = null }
            .show()
    }

    private fun watchVideo(activity: MainActivity) {
        val placementId = PlacementIdUtil.getRewardedVideoPlacements(activity)["All"] ?: return
        // Back is disabled first. onClose enables it again, including when no video is ready and
        // onClose runs at once.
        activity.disableBackPressDuringAd()
        // On reward the flag is set first, so onWelfareTabSelected now loads the page. Then the
        // bottom tab is updated with fromWelfareUnlock.
        TakuSDKMgr.getInstance().showRewardVideoAd(
            activity,
            placementId,
            onReward = {
                unlocked = true
                onWelfareTabSelected()
                activity.updateBottomTab(3, fromWelfareUnlock = true)
            },
            onClose = { activity.enableBackPressAfterAd() }
        )
    }
}
