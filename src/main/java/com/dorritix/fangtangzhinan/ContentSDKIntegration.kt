/*
 * Builds content SDK pages through one gate, create. It hands the page to onSuccess only when
 * PangleSDKManager reports ready, and otherwise reports an error without building anything. It
 * also keeps the drama last picked, for the detail page.
 */
package com.dorritix.fangtangzhinan

import android.app.Activity
import androidx.fragment.app.Fragment
import stubs.contentsdk.ContentSdk

/**
 * 内容 SDK 的页面：短剧列表、短剧翻翻、小说、短剧详情
 */
object ContentSDKIntegration {

    /**
     * Set by a tap in the drama list or by selectDrama, and read back through
     * getCurrentSelectedDrama.
     */
    private var currentSelectedDrama: ContentSdk.Drama? = null

    fun getCurrentSelectedDrama(): ContentSdk.Drama? = currentSelectedDrama

    /** 选中该 id 的短剧；没有该 id 时清空选中 */
    fun selectDrama(id: Long) {
        currentSelectedDrama = ContentSdk.dramas().firstOrNull { it.id == id }
    }

    fun createDramaFragment(activity: Activity, onSuccess: (Fragment) -> Unit, onError: (String) -> Unit) =
        create(onSuccess, onError) {
            // A tap stores the drama before starting the "drama_detail" container, so the value is
            // already in place when that page opens.
            ContentSdk.createDramaList { drama ->
                currentSelectedDrama = drama
                FragmentContainerActivity.start(activity, "drama_detail")
            }
        }

    fun createDramaDrawFragment(activity: Activity, onSuccess: (Fragment) -> Unit, onError: (String) -> Unit) =
        create(onSuccess, onError) { ContentSdk.createDramaFeed() }

    fun createNovelFragment(activity: Activity, onSuccess: (Fragment) -> Unit, onError: (String) -> Unit) =
        create(onSuccess, onError) { ContentSdk.createNovelPage() }

    fun createDramaDetailFragment(
        activity: Activity,
        drama: ContentSdk.Drama,
        onSuccess: (Fragment) -> Unit,
        onError: (String) -> Unit
    ) = create(onSuccess, onError) { ContentSdk.createDramaDetail(drama) }

    /**
     * make runs only on the ready path, so no SDK page is created while initialization is still
     * pending.
     */
    private fun create(onSuccess: (Fragment) -> Unit, onError: (String) -> Unit, make: () -> Fragment) {
        if (PangleSDKManager.isSDKReady()) onSuccess(make()) else onError("SDK 尚未就绪")
    }
}
