/*
 * Hosts a six-tab bottom bar over one fragment container, switching tabs by hiding every visible
 * fragment and showing the chosen one. onCreate applies cached tab visibility, adds most fragments
 * hidden in advance, and fetches a config that sets tab visibility, ad switches and the start tab.
 * It also schedules a tab restore at 300 ms, a welfare gate check at 1200 ms and an ad preload at
 * 2000 ms. Visibility flags and the start tab persist in one SharedPreferences file for the next
 * launch. Back presses pass the welfare page, the store debug page and ad playback before a
 * double-press exit.
 */
package com.dorritix.fangtangzhinan

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dorritix.fangtangzhinan.Taku.PlacementIdUtil
import com.dorritix.fangtangzhinan.Taku.TakuSDKMgr
import com.dorritix.fangtangzhinan.databinding.ActivityMainBinding
import com.dorritix.fangtangzhinan.listen.engine.ListenStateManager
import com.dorritix.fangtangzhinan.listen.service.GlobalListenFloatingWindow
import com.dorritix.fangtangzhinan.utils.Tools
import org.json.JSONObject

/**
 * 主Activity，包含底部导航和Fragment容器
 * 底部导航6个标签：书城、剧场、视频、福利、书架、设置
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Shared instance, started in onCreate. After every completed tab switch it is told whether
     * one of the first four tabs (store, drama, video, welfare) is active.
     */
    private val interstitialAdManager = InterstitialAdManager.getInstance()

    // Fragment 懒加载
    private val shelfFragment: ShelfFragment by lazy { ShelfFragment() }
    private val storeClassicFragment: StoreClassicFragment by lazy { StoreClassicFragment() }
    private val storeCsjFragment: StoreCsjFragment by lazy { StoreCsjFragment.newInstance(0) }
    private val dramaFragment: DramaFragment by lazy { DramaFragment() }
    private val videoFragment: VideoFragment by lazy { VideoFragment() }
    private val welfareWebViewFragment: WelfareWebViewFragment by lazy { WelfareWebViewFragment() }
    private val settingsFragment: SettingsFragment by lazy { SettingsFragment() }

    /**
     * This one SharedPreferences file holds the six open_* visibility flags and the cached start
     * tab, and every read and write in this class uses it.
     */
    private val tabConfigSpName = "bottom_tab_config"

    private val spKeyMatchedIndex = "matched_welfare_index"

    /**
     * Stores a tab index 0..5 as used by updateBottomTab, already mapped from the config's 1..6
     * maintab value.
     */
    private val spKeyMainTab = "main_tab_index"

    /**
     * Posted once, 1200 ms after onCreate, on gateAutoOpenHandler, and onDestroy removes it
     * together with anything else posted there.
     */
    private var gateAutoOpenRunnable: Runnable? = null
    private val gateAutoOpenHandler = Handler(Looper.getMainLooper())

    // 稳定性检测：连续 N 次检测无广告弹窗才触发自动打开
    private var gateStableCleanCount = 0
    /**
     * The 500 ms poll used while an ad dialog delays the gate. It reposts itself until it triggers
     * the gate, throws, or the activity is destroyed.
     */
    private var gateStableCheckRunnable: Runnable? = null
    
    /**
     * Shown over android.R.id.content whenever ListenStateManager has both a current book and a
     * non-blank URL, both in onCreate and in onResume.
     */
    private val floatingWindow: GlobalListenFloatingWindow = GlobalListenFloatingWindow.getInstance(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The status bar is configured before the layout is inflated, so content is drawn under it
        // from the start.
        setupStatusBar()

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 注册返回键回调
        onBackPressedDispatcher.addCallback(this, backPressCallback)

        initListeners()

        // Applies the last cached visibility flags at once, so hidden tabs stay hidden while the
        // config fetch below is in flight. On a first launch nothing is cached and the layout's
        // own visibility stands.
        applyCachedBottomTabSwitch()

        welfareWebViewFragment.prefetchUnlockConfig()

        NovelDataRepo.startPreload(applicationContext)

        // Each prewarm adds its fragment to the container hidden, so a later switchFragment only
        // has to show it. The store fragment is not prewarmed and is added on its first switch.
        prewarmDramaFragment()
        prewarmVideoFragment()
        prewarmWelfareFragment()
        prewarmShelfFragment()
        prewarmSettingsFragment()
        
        prefetchWelfareGateConfig()
        // Asynchronous. On success it can change tab visibility, ad flags and the cached start
        // tab, and it ends by forcing the store tab if another tab is showing. That can happen
        // before or after the 300 ms restore below.
        loadBottomTabSwitchConfig()

        // The gate check runs once after 1200 ms. When the server status type is not 3 and a
        // built-in ad dialog is showing, it hands over to a 500 ms poll instead of opening at
        // once. Otherwise it opens the gate directly if shouldAutoOpenGate is true. With status
        // type 3 the dialog is not consulted at all.
        gateAutoOpenRunnable = Runnable {
            try {
                val shouldAutoOpen = welfareWebViewFragment.shouldAutoOpenGate()
                val statusType = AdConfig.getServerStatusType()
                if (statusType != 3 &&
                    BuiltInAdManager.isDialogShowing()) {
                    // 广告弹窗正在显示，启动稳定性检测
                    gateStableCleanCount = 0
                    // Removes any poll still queued before replacing it, so only one poll is
                    // pending at a time.
                    gateStableCheckRunnable?.let { gateAutoOpenHandler.removeCallbacks(it) }
                    gateStableCheckRunnable = Runnable {
                        try {
                            val shouldAutoOpen2 = welfareWebViewFragment.shouldAutoOpenGate()
                            val statusType2 = AdConfig.getServerStatusType()
                            // Example: the dialog is showing at 1200 ms, gone at the 1700 ms poll
                            // with shouldAutoOpenGate true (count 1), and still gone at 2200 ms
                            // (count 2), so the gate opens. A dialog reappearing, or
                            // shouldAutoOpenGate turning false, resets the count to 0 and polling
                            // continues.
                            if (statusType2 != 3 &&
                                BuiltInAdManager.isDialogShowing()) {
                                gateStableCleanCount = 0
                            } else if (shouldAutoOpen2) {
                                gateStableCleanCount++
                                if (gateStableCleanCount >= 2) {
                                    // 连续2次检测（1秒）无广告弹窗 → 稳定，触发自动打开
                                    welfareWebViewFragment.triggerAutoOpenGate()
                                    // Clearing the reference and returning without a repost ends
                                    // the poll once the gate has been triggered.
                                    gateStableCheckRunnable = null
                                    return@Runnable
                                }
                            } else {
                                gateStableCleanCount = 0
                            }
                            // An exception thrown earlier in this runnable skips this repost, so
                            // the poll then stops silently.
                            gateAutoOpenHandler.postDelayed(gateStableCheckRunnable!!, 500)
                        } catch (e: Exception) {
                            // ignore
                        }
                    }
                    gateAutoOpenHandler.postDelayed(gateStableCheckRunnable!!, 500)
                } else if (shouldAutoOpen) {
                    welfareWebViewFragment.triggerAutoOpenGate()
                }
            } catch (e: Exception) {
                // ignore
            }
        }
        // The first gate check therefore runs after the 300 ms tab restore has been posted and
        // normally after it has run.
        gateAutoOpenHandler.postDelayed(gateAutoOpenRunnable!!, 1200)

        // 读取上次缓存的 maintab
        val cachedMainTab = getCachedMainTab()

        // 延迟后根据缓存的 maintab 跳转到对应 Tab
        Handler(Looper.getMainLooper()).postDelayed({
            // cachedMainTab was read in onCreate, before this launch's config fetch could
            // overwrite it, so this opens the tab stored by an earlier config. By the time this
            // runs, 300 ms later, the prewarm transactions above have been committed on the main
            // thread, so switchFragment finds those fragments already added.
            try {
                // cachedMainTab == 3(福利) 时，福利 Tab 选中失败则保底到书城(0)
                if (cachedMainTab == 3 && !welfareWebViewFragment.onWelfareTabSelected()) {
                    updateBottomTab(0)
                } else {
                    updateBottomTab(cachedMainTab)
                }
            } catch (e: Exception) {
                // Any exception during the restore leaves the user on the store tab.
                updateBottomTab(0)
            }
        }, 300)

        // 初始化广告和悬浮球
        try {
            // If initSDK throws, the 2000 ms reward-video preload is never scheduled, and the
            // failure is swallowed.
            TakuSDKMgr.getInstance().initSDK(this)
            Handler(Looper.getMainLooper()).postDelayed({
                preloadAds()
            }, 2000)
        } catch (e: Exception) {
            // 广告初始化失败不影响主流程
        }

        interstitialAdManager.start(this)
        
        // 检查是否有听书任务，如果有则显示悬浮球
        val hasBook = ListenStateManager.getCurrentBook() != null
        // Both a current book and a non-blank URL are required, and either one alone does not show
        // the floating ball.
        val hasUrl = ListenStateManager.currentBookUrlFlow.value.isNotBlank()
        
        if (hasBook && hasUrl) {
            // 显示悬浮球
            val container = findViewById<ViewGroup>(android.R.id.content)
            floatingWindow.show(container)
        }
    }
    
    override fun onResume() {
        super.onResume()

        val book = ListenStateManager.getCurrentBook()
        val url = ListenStateManager.currentBookUrlFlow.value
        val hasBook = book != null
        val hasUrl = url.isNotBlank()

        Log.d("MainActivity", "onResume: hasBook=$hasBook, hasUrl=$hasUrl, url='$url'")

        // Runs on every resume, including the first one right after onCreate, so a listening task
        // started while another screen was on top is picked up on return.
        if (hasBook && hasUrl) {
            val container = findViewById<ViewGroup>(android.R.id.content)
            floatingWindow.show(container)
            Log.d("MainActivity", "悬浮球已显示")
        } else {
            Log.w("MainActivity", "没有听书任务，不显示悬浮球")
        }
    }

    override fun onDestroy() {
        // The gate check and its 500 ms poll hold this activity, so they end with it.
        gateAutoOpenHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Each container maps to a fixed index. The order 0..5 must match updateBottomTab,
     * updateBottomTabUI and the six positions of the config's tab string.
     */
    private fun initListeners() {
        // 底部导航点击 - 书城
        binding.tabStore2Container.setOnClickListener {
            updateBottomTab(0)
        }

        // 底部导航点击 - 剧场
        binding.tabDramaContainer.setOnClickListener {
            updateBottomTab(1)
        }

        // 底部导航点击 - 视频
        binding.tabVideoContainer.setOnClickListener {
            updateBottomTab(2)
        }

        // 底部导航点击 - 福利
        binding.tabWelfareContainer.setOnClickListener {
            updateBottomTab(3)
        }

        // 底部导航点击 - 书架
        binding.tabShelfContainer.setOnClickListener {
            updateBottomTab(4)
        }

        // 底部导航点击 - 设置
        binding.tabSettingsContainer.setOnClickListener {
            updateBottomTab(5)
        }
    }

    /**
     * 切换底部导航标签
     * @param index 0-书城, 1-剧场, 2-视频, 3-福利, 4-书架, 5-设置
     * @param fromWelfareUnlock 为 true 时跳过福利 Tab 的选中检查
     *
     * 福利Tab特殊逻辑：onWelfareTabSelected() 返回 false 时不切换
     */
    fun updateBottomTab(index: Int, fromWelfareUnlock: Boolean = false) {
        // When the welfare check refuses, the method returns before touching any view, so the
        // highlight, the bottom bar and the shown fragment all stay as they were.
        if (index == 3 && !fromWelfareUnlock) {
            val unlocked = welfareWebViewFragment.onWelfareTabSelected()
            if (!unlocked) {
                return
            }
        }

        val selectedColor = Color.parseColor("#2196F3")
        val normalColor = Color.parseColor("#666666")

        // 更新书城标签
        binding.ivTabStore2.setImageResource(
            if (index == 0) R.drawable.tab_store_selected else R.drawable.tab_store_normal
        )
        binding.tvTabStore2.setTextColor(if (index == 0) selectedColor else normalColor)

        // 更新剧场标签
        binding.ivTabDrama.setImageResource(
            if (index == 1) R.drawable.tab_drama_selected else R.drawable.tab_drama_normal
        )
        binding.tvTabDrama.setTextColor(if (index == 1) selectedColor else normalColor)

        // 更新视频标签
        binding.ivTabVideo.setImageResource(
            if (index == 2) R.drawable.tab_video_selected else R.drawable.tab_video_normal
        )
        binding.tvTabVideo.setTextColor(if (index == 2) selectedColor else normalColor)

        // 更新福利标签
        binding.ivTabWelfare.setImageResource(
            if (index == 3) R.drawable.tab_welfare_selected else R.drawable.tab_welfare_normal
        )
        binding.tvTabWelfare.setTextColor(if (index == 3) selectedColor else normalColor)

        // 更新书架标签
        binding.ivTabShelf.setImageResource(
            if (index == 4) R.drawable.tab_shelf_selected else R.drawable.tab_shelf_normal
        )
        binding.tvTabShelf.setTextColor(if (index == 4) selectedColor else normalColor)

        // 更新设置标签
        binding.ivTabSettings.setImageResource(
            if (index == 5) R.drawable.tab_settings_selected else R.drawable.tab_settings_normal
        )
        binding.tvTabSettings.setTextColor(if (index == 5) selectedColor else normalColor)

        // The welfare page takes the whole screen with the bottom bar hidden, so leaving it goes
        // through backPressCallback or another call to this method.
        if (index == 3) {
            binding.layoutBottomNav.visibility = View.GONE
        } else {
            binding.layoutBottomNav.visibility = View.VISIBLE
        }

        // 切换 Fragment
        val fragment = when (index) {
            0 -> storeCsjFragment
            1 -> dramaFragment
            2 -> videoFragment
            3 -> welfareWebViewFragment
            4 -> shelfFragment
            else -> settingsFragment
        }
        // Any index outside 0..4 selects settings. For example, index 7 shows the settings
        // fragment while no tab icon is highlighted, since the highlight checks compare against
        // 0..5 exactly.
        switchFragment(fragment)

        // The shelf is refreshed on every selection, even when it was already showing.
        if (index == 4 && fragment is ShelfFragment) {
            fragment.refresh()
        }

        // True for store, drama, video and welfare, and false for shelf and settings.
        interstitialAdManager.setStoreTabActive(
            index == 0 || index == 1 || index == 2 || index == 3
        )
    }

    /**
     * In one transaction it hides every added and visible fragment, adds the target the first
     * time, then shows it, so afterwards at most the target is visible. commitAllowingStateLoss
     * lets the switch go ahead after state is saved, at the cost of that change being left out of
     * the saved state. The identity check in the catch keeps a failing store switch from calling
     * updateBottomTab(0) again and recursing without end.
     */
    private fun switchFragment(fragment: Fragment) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            supportFragmentManager.fragments.forEach { f ->
                if (f.isAdded && f.isVisible) {
                    transaction.hide(f)
                }
            }
            if (!fragment.isAdded) {
                transaction.add(R.id.fragment_container, fragment)
            }
            transaction.show(fragment)
            transaction.commitAllowingStateLoss()
        } catch (e: Exception) {
            // On any failure, the app falls back to the store tab, unless the store itself failed.
            if (fragment !== storeCsjFragment) updateBottomTab(0)
        }
    }

    /**
     * The five prewarm methods share this shape. The isAdded guard keeps an already attached
     * fragment from being added a second time, which FragmentManager rejects.
     */
    private fun prewarmWelfareFragment() {
        if (welfareWebViewFragment.isAdded) return
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, welfareWebViewFragment)
            .hide(welfareWebViewFragment)
            .commitAllowingStateLoss()
    }

    private fun prewarmDramaFragment() {
        if (dramaFragment.isAdded) return
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, dramaFragment)
            .hide(dramaFragment)
            .commitAllowingStateLoss()
    }

    private fun prewarmVideoFragment() {
        if (videoFragment.isAdded) return
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, videoFragment)
            .hide(videoFragment)
            .commitAllowingStateLoss()
    }

    private fun prewarmShelfFragment() {
        if (shelfFragment.isAdded) return
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, shelfFragment)
            .hide(shelfFragment)
            .commitAllowingStateLoss()
    }

    private fun prewarmSettingsFragment() {
        if (settingsFragment.isAdded) return
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, settingsFragment)
            .hide(settingsFragment)
            .commitAllowingStateLoss()
    }

    private fun prefetchWelfareGateConfig() {
        welfareWebViewFragment.prefetchUnlockConfig()
    }

    /**
     * 加载底部导航启用配置
     * tab 字段格式："1,1,1,1,1,1"，按顺序对应 tabStore2/tabDrama/tabVideo/tabWelfare/tabShelf/tabSettings
     */
    private fun loadBottomTabSwitchConfig() {
        val url = "https://config.example/raw/master/welfare4005.json"
        // A failure, or any exception while matching, is ignored and leaves the cached flags
        // applied in onCreate in place.
        Tools.fetchWelfareConfig(url, object : Tools.WelfareConfigCallback {
            override fun onSuccess(root: JSONObject) {
                try {
                    val channelStr = getString(R.string.channel)
                    val subChannelStr = getString(R.string.sub_channel_id)
                    // Non-numeric channel or sub-channel resources become -1 before they are
                    // passed to Tools.matchWelfareConfig.
                    val channelId = channelStr.toIntOrNull() ?: -1
                    val subChannelId = subChannelStr.toIntOrNull() ?: -1
                    val item = Tools.matchWelfareConfig(root, channelId, subChannelId)
                    if (item != null) {
                        // Only a matching item changes anything. The apply step goes through
                        // runOnUiThread because it edits views and commits fragment transactions.
                        runOnUiThread { applyBottomTabSwitchFromNewFormat(item) }
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }
            override fun onFailure(errorMessage: String?) {
                // 配置加载失败不影响主流程
            }
        })
    }

    /**
     * 应用底部导航开关（新格式：tab 字段为 "0,1,0,0,1,1" 格式）
     */
    private fun applyBottomTabSwitchFromNewFormat(item: JSONObject) {
        // 读取开关状态："1,1,1,1,1,1" → [true, true, true, true, true, true]
        val tabStr = item.optString("tab", "1,1,1,1,1,1")
        // Example: "0,1,,x" gives [0,1,1,1], since blank or non-numeric parts become 1. Appending
        // six 1s and taking six then yields [0,1,1,1,1,1]. A longer string such as "1,1,1,1,1,1,0"
        // keeps only its first six values, and any value other than 0, e.g. 2, counts as open.
        val parts = tabStr.split(",").map { it.trim().toIntOrNull() ?: 1 }

        val tabOpen = (parts + listOf(1, 1, 1, 1, 1, 1)).take(6)

        val openStore = tabOpen[0] != 0
        val openDrama = tabOpen[1] != 0
        val openVideo = tabOpen[2] != 0
        val openWelfare = tabOpen[3] != 0
        val openListen = tabOpen[4] != 0
        val openSettings = tabOpen[5] != 0

        binding.tabStore2Container.visibility = if (openStore) View.VISIBLE else View.GONE
        binding.tabDramaContainer.visibility = if (openDrama) View.VISIBLE else View.GONE
        binding.tabVideoContainer.visibility = if (openVideo) View.VISIBLE else View.GONE
        binding.tabWelfareContainer.visibility = if (openWelfare) View.VISIBLE else View.GONE
        binding.tabShelfContainer.visibility = if (openListen) View.VISIBLE else View.GONE
        binding.tabSettingsContainer.visibility = if (openSettings) View.VISIBLE else View.GONE

        // Saved before applyMainTab runs below. SharedPreferences apply() updates the in-memory
        // values at once, so getTabOpenStates already sees these flags.
        cacheBottomTabSwitch(openStore, openDrama, openVideo, openWelfare, openListen, openSettings)

        // 当前选中视频时，如果被隐藏，切回书城
        if (!openVideo && videoFragment.isVisible) {
            // isVisible is true only for the fragment on screen, so this switches away only when
            // the tab just hidden is the one showing.
            updateBottomTab(0)
        }

        // 当前在福利 Tab 时，如果被隐藏，切回书城
        if (!openWelfare && welfareWebViewFragment.isVisible) {
            updateBottomTab(0)
        }

        // 应用广告开关
        applyAdSwitches(item)

        // 应用 maintab：切换到对应的 tab，并缓存
        applyMainTab(item)

        // 当前显示的不是书城时，切回书城
        val currentVisible = getCurrentVisibleTabIndex()
        // After the steps above, any tab other than the store is replaced by the store.
        // getCurrentVisibleTabIndex reports 0 when nothing is visible, so in that case no switch
        // happens.
        if (currentVisible != 0) {
            updateBottomTab(0)
        }
    }

    /**
     * 应用 maintab 字段
     */
    private fun applyMainTab(item: JSONObject) {
        // Maps the config's 1-based maintab to a tab index, e.g. maintab 4 becomes 3 (welfare). A
        // missing key, 0, or a value above 6 gives 0. Unless the target tab is closed, this only
        // caches the start tab for the next launch.
        val maintab = item.optInt("maintab", 0)
        val targetTab = when (maintab) {
            1 -> 0  // 书城
            2 -> 1  // 剧场
            3 -> 2  // 视频
            4 -> 3  // 福利
            5 -> 4  // 书架
            6 -> 5  // 设置
            else -> 0
        }
        // 检查目标 tab 是否可见，不可见则保底到书城
        val openStates = getTabOpenStates()
        // Example: maintab 4 with open_welfare false switches to the store now and caches 0. With
        // welfare open, 3 is cached and no switch is made here.
        if (targetTab < openStates.size && !openStates[targetTab]) {
            updateBottomTab(0)
            getSharedPreferences(tabConfigSpName, MODE_PRIVATE)
                .edit().putInt(spKeyMainTab, 0).apply()
        } else {
            getSharedPreferences(tabConfigSpName, MODE_PRIVATE)
                .edit().putInt(spKeyMainTab, targetTab).apply()
        }
    }

    /**
     * 获取当前显示的 tab 索引
     */
    private fun getCurrentVisibleTabIndex(): Int {
        // Checks in tab order and returns the first visible fragment. With none visible it returns
        // 0, the same value as the store. Reading each lazy property here creates that fragment
        // instance if it did not yet exist, without adding it.
        if (storeCsjFragment.isVisible) return 0
        if (dramaFragment.isVisible) return 1
        if (videoFragment.isVisible) return 2
        if (welfareWebViewFragment.isVisible) return 3
        if (shelfFragment.isVisible) return 4
        if (settingsFragment.isVisible) return 5
        return 0
    }

    /**
     * 获取 tab 开关状态列表
     */
    private fun getTabOpenStates(): List<Boolean> {
        // Each flag defaults to true, so until a config has been cached every tab counts as open.
        val sp = getSharedPreferences(tabConfigSpName, MODE_PRIVATE)
        return listOf(
            sp.getBoolean("open_store", true),
            sp.getBoolean("open_drama", true),
            sp.getBoolean("open_video", true),
            sp.getBoolean("open_welfare", true),
            sp.getBoolean("open_shelf", true),
            sp.getBoolean("open_settings", true)
        )
    }

    /**
     * 获取缓存的 maintab 值
     */
    private fun getCachedMainTab(): Int {
        // Returns 0 (store) when nothing has been cached yet.
        val sp = getSharedPreferences(tabConfigSpName, MODE_PRIVATE)
        return sp.getInt(spKeyMainTab, 0)
    }

    /**
     * 应用广告开关（新格式：interAd/feedAd/bannerAd/rewardAd/splashAd 为 1/0）
     */
    private fun applyAdSwitches(item: JSONObject) {
        // A missing key defaults to 1, so an absent switch leaves that ad type enabled, and only a
        // value of 0 disables it. The results go straight into AdConfig's fields, and nothing here
        // persists them.
        val interAd = item.optInt("interAd", 1)
        val feedAd = item.optInt("feedAd", 1)
        val bannerAd = item.optInt("bannerAd", 1)
        val rewardAd = item.optInt("rewardAd", 1)
        val splashAd = item.optInt("splashAd", 1)

        AdConfig.ENABLE_INTERSTITIAL_ADS = interAd != 0
        AdConfig.ENABLE_NATIVE_ADS = feedAd != 0
        AdConfig.ENABLE_BANNER_ADS = bannerAd != 0
        AdConfig.ENABLE_REWARD_VIDEO_ADS = rewardAd != 0
        AdConfig.ENABLE_SPLASH_ADS = splashAd != 0
    }

    /**
     * 应用底部导航开关（旧格式：tab 字段为 JSONObject 格式）
     */
    private fun applyBottomTabSwitch(tabObj: JSONObject) {
        val openStore = readTabOpen(tabObj.optJSONObject("1"), true)
        val openDrama = readTabOpen(tabObj.optJSONObject("2"), true)
        val openVideo = readTabOpen(tabObj.optJSONObject("3"), true)
        val openWelfare = readTabOpen(tabObj.optJSONObject("4"), true)
        val openListen = readTabOpen(tabObj.optJSONObject("5"), true)
        val openSettings = readTabOpen(tabObj.optJSONObject("6"), true)

        binding.tabStore2Container.visibility = if (openStore) View.VISIBLE else View.GONE
        binding.tabDramaContainer.visibility = if (openDrama) View.VISIBLE else View.GONE
        binding.tabVideoContainer.visibility = if (openVideo) View.VISIBLE else View.GONE
        binding.tabWelfareContainer.visibility = if (openWelfare) View.VISIBLE else View.GONE
        binding.tabShelfContainer.visibility = if (openListen) View.VISIBLE else View.GONE
        binding.tabSettingsContainer.visibility = if (openSettings) View.VISIBLE else View.GONE

        cacheBottomTabSwitch(openStore, openDrama, openVideo, openWelfare, openListen, openSettings)

        if (!openVideo && videoFragment.isVisible) {
            updateBottomTab(0)
        }
        if (!openWelfare && welfareWebViewFragment.isVisible) {
            updateBottomTab(0)
        }
    }

    private fun readTabOpen(tabItem: JSONObject?, defaultValue: Boolean): Boolean {
        if (tabItem == null) return defaultValue
        val openVal = tabItem.opt("open") ?: return defaultValue
        return when (openVal) {
            is Boolean -> openVal
            is Number -> openVal.toInt() != 0
            is String -> openVal.equals("true", ignoreCase = true) || openVal == "1"
            else -> defaultValue
        }
    }

    /**
     * All six flags are written in one edit, so the presence of open_store means the others were
     * written too, which applyCachedBottomTabSwitch relies on. The shelf flag is stored under
     * open_shelf.
     */
    private fun cacheBottomTabSwitch(
        openStore: Boolean,
        openDrama: Boolean,
        openVideo: Boolean,
        openWelfare: Boolean,
        openListen: Boolean,
        openSettings: Boolean
    ) {
        getSharedPreferences(tabConfigSpName, MODE_PRIVATE)
            .edit()
            .putBoolean("open_store", openStore)
            .putBoolean("open_drama", openDrama)
            .putBoolean("open_video", openVideo)
            .putBoolean("open_welfare", openWelfare)
            .putBoolean("open_shelf", openListen)
            .putBoolean("open_settings", openSettings)
            .apply()
    }

    private fun applyCachedBottomTabSwitch() {
        val sp = getSharedPreferences(tabConfigSpName, MODE_PRIVATE)
        // No open_store key means no config has ever been cached, and the layout's visibility is
        // then left untouched.
        if (!sp.contains("open_store")) return
        binding.tabStore2Container.visibility = if (sp.getBoolean("open_store", true)) View.VISIBLE else View.GONE
        binding.tabDramaContainer.visibility = if (sp.getBoolean("open_drama", true)) View.VISIBLE else View.GONE
        binding.tabVideoContainer.visibility = if (sp.getBoolean("open_video", true)) View.VISIBLE else View.GONE
        binding.tabWelfareContainer.visibility = if (sp.getBoolean("open_welfare", true)) View.VISIBLE else View.GONE
        binding.tabShelfContainer.visibility = if (sp.getBoolean("open_shelf", true)) View.VISIBLE else View.GONE
        binding.tabSettingsContainer.visibility = if (sp.getBoolean("open_settings", true)) View.VISIBLE else View.GONE
    }

    /**
     * Switches to the store tab first so the debug page appears on the visible fragment. A later
     * back press hides it before any other back handling.
     */
    fun switchToStoreCsjWithDebug() {
        updateBottomTab(0)
        storeCsjFragment.showDebugPage()
    }

    /**
     * 子页面调用此方法禁用返回键（播放广告时）
     */
    fun disableBackPressDuringAd() {
        // Only the double-press exit is blocked while this is set, because the welfare and
        // debug-page branches of backPressCallback are checked first.
        isAdPlaying = true
    }

    /**
     * 子页面调用此方法恢复返回键可用
     */
    fun enableBackPressAfterAd() {
        isAdPlaying = false
    }

    /**
     * Time of the last press that showed the exit toast, compared against a 2000 ms window below.
     */
    private var backPressedTime: Long = 0
    private var backToast: Toast? = null
    private var isAdPlaying = false  // 标记是否正在播放广告

    // 使用OnBackPressedCallback拦截返回键
    private val backPressCallback = object : OnBackPressedCallback(true) {
        // Branches are checked in order: welfare page, store debug page, ad playback, then the
        // double-press exit.
        override fun handleOnBackPressed() {
            // 如果福利WebView可见，让它处理返回
            if (welfareWebViewFragment.isVisible) {
                val handled = welfareWebViewFragment.handleBackPressed()
                if (!handled) {
                    // WebView无法返回了，切换到书城（未添加过时先添加）
                    switchFragment(storeCsjFragment)
                    // Only the highlight and bottom bar are reset, through updateBottomTabUI. This
                    // path skips the welfare check and the interstitial store-tab flag in
                    // updateBottomTab.
                    updateBottomTabUI(0)
                }
                return
            }
            
            // 如果CSJ Fragment正在显示Debug页面，隐藏Debug页面
            if (storeCsjFragment.isVisible && storeCsjFragment.isDebugPageShowing()) {
                storeCsjFragment.hideDebugPage()
                return
            }

            // 如果正在播放广告，忽略返回键
            if (isAdPlaying) {
                return
            }

            // 双击返回退出
            if (backPressedTime + 2000 > System.currentTimeMillis()) {
                backToast?.cancel()
                // 真正退出应用
                isEnabled = false  // 禁用回调
                onBackPressedDispatcher.onBackPressed()  // 重新调用返回以退出
                isEnabled = true  // 系统只把任务移到后台时，回来后返回键照常处理
            } else {
                backToast = Toast.makeText(this@MainActivity, "再按一次退出应用", Toast.LENGTH_SHORT)
                backToast?.show()
                // Example: a first press at t=10000 shows the toast and records 10000. A press at
                // 11500 falls inside 12000 and exits, while a press at 12500 shows the toast again
                // and restarts the window.
                backPressedTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * 更新底部导航UI（不切换Fragment）
     */
    private fun updateBottomTabUI(index: Int) {
        // The highlight and bottom-bar rules repeat those in updateBottomTab and must be kept in
        // step with it.
        val selectedColor = Color.parseColor("#2196F3")
        val normalColor = Color.parseColor("#666666")

        binding.ivTabStore2.setImageResource(
            if (index == 0) R.drawable.tab_store_selected else R.drawable.tab_store_normal
        )
        binding.tvTabStore2.setTextColor(if (index == 0) selectedColor else normalColor)

        binding.ivTabDrama.setImageResource(
            if (index == 1) R.drawable.tab_drama_selected else R.drawable.tab_drama_normal
        )
        binding.tvTabDrama.setTextColor(if (index == 1) selectedColor else normalColor)

        binding.ivTabVideo.setImageResource(
            if (index == 2) R.drawable.tab_video_selected else R.drawable.tab_video_normal
        )
        binding.tvTabVideo.setTextColor(if (index == 2) selectedColor else normalColor)

        binding.ivTabWelfare.setImageResource(
            if (index == 3) R.drawable.tab_welfare_selected else R.drawable.tab_welfare_normal
        )
        binding.tvTabWelfare.setTextColor(if (index == 3) selectedColor else normalColor)

        binding.ivTabShelf.setImageResource(
            if (index == 4) R.drawable.tab_shelf_selected else R.drawable.tab_shelf_normal
        )
        binding.tvTabShelf.setTextColor(if (index == 4) selectedColor else normalColor)

        binding.ivTabSettings.setImageResource(
            if (index == 5) R.drawable.tab_settings_selected else R.drawable.tab_settings_normal
        )
        binding.tvTabSettings.setTextColor(if (index == 5) selectedColor else normalColor)

        if (index == 3) {
            binding.layoutBottomNav.visibility = View.GONE
        } else {
            binding.layoutBottomNav.visibility = View.VISIBLE
        }
    }

    private fun setupStatusBar() {
        // The transparent colour plus SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN lets content draw under the
        // status bar, and LIGHT_STATUS_BAR asks for dark status icons.
        window.statusBarColor = Color.TRANSPARENT
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /**
     * Preloads one rewarded video using the placement stored under "All". If the map has no such
     * entry, nothing is loaded.
     */
    private fun preloadAds() {
        val placements = PlacementIdUtil.getRewardedVideoPlacements(this)
        val defaultPid = placements["All"]
        if (defaultPid != null) {
            TakuSDKMgr.getInstance().loadRewardVideoAd(this, defaultPid)
        }
    }

    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }
}
