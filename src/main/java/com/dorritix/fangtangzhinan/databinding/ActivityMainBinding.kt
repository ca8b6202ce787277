/*
 * Inflates activity_main with no parent and looks up each bottom-nav view by id once, at
 * construction. It exposes six tab containers, each with its icon and label. The properties are
 * non-null, so a layout missing any of these ids fails while the binding is built rather than at
 * first use.
 */
package com.dorritix.fangtangzhinan.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorritix.fangtangzhinan.R

/**
 * res/layout/activity_main.xml 的视图绑定（与 view binding 生成的类相同的成员）
 */
class ActivityMainBinding private constructor(val root: View) {
    /**
     * AppHost walks this row's children in order and takes each child's second view as that tab's
     * label, so the child order in the layout matters.
     */
    val layoutBottomNav: LinearLayout = root.findViewById(R.id.layout_bottom_nav)
    val tabStore2Container: LinearLayout = root.findViewById(R.id.tab_store2_container)
    val tabDramaContainer: LinearLayout = root.findViewById(R.id.tab_drama_container)
    val tabVideoContainer: LinearLayout = root.findViewById(R.id.tab_video_container)
    val tabWelfareContainer: LinearLayout = root.findViewById(R.id.tab_welfare_container)
    val tabShelfContainer: LinearLayout = root.findViewById(R.id.tab_shelf_container)
    val tabSettingsContainer: LinearLayout = root.findViewById(R.id.tab_settings_container)
    val ivTabStore2: ImageView = root.findViewById(R.id.iv_tab_store2)
    val ivTabDrama: ImageView = root.findViewById(R.id.iv_tab_drama)
    val ivTabVideo: ImageView = root.findViewById(R.id.iv_tab_video)
    val ivTabWelfare: ImageView = root.findViewById(R.id.iv_tab_welfare)
    val ivTabShelf: ImageView = root.findViewById(R.id.iv_tab_shelf)
    val ivTabSettings: ImageView = root.findViewById(R.id.iv_tab_settings)
    val tvTabStore2: TextView = root.findViewById(R.id.tv_tab_store2)
    val tvTabDrama: TextView = root.findViewById(R.id.tv_tab_drama)
    val tvTabVideo: TextView = root.findViewById(R.id.tv_tab_video)
    val tvTabWelfare: TextView = root.findViewById(R.id.tv_tab_welfare)
    val tvTabShelf: TextView = root.findViewById(R.id.tv_tab_shelf)
    val tvTabSettings: TextView = root.findViewById(R.id.tv_tab_settings)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
