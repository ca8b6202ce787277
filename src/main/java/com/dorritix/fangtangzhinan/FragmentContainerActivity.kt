/*
 * Shows one content page full-screen inside an activity, chosen by a string extra. The companion's
 * start puts the type into the intent, and onCreate reads it and composes a back button above
 * FragmentContainerScreen. When the SDK reports ready, that screen builds a nested
 * ConstraintLayout with a FragmentContainerView inside an AndroidView. It hands the container id
 * to loadFormalContent, which asks ContentSDKIntegration for a fragment and commits it through
 * displayFragment. Loading and error state live in the composable and change only through the
 * callbacks, and retry bumps attempt so the view tree and the load run again.
 */
package com.dorritix.fangtangzhinan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView

/**
 * 全屏展示一个内容页："drama"、"drama_draw"、"novel" 或 "drama_detail"
 */
class FragmentContainerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes "", which matches no branch in loadFormalContent, so the screen
        // shows "未知类型: " with nothing after the colon.
        val fragmentType = intent.getStringExtra(EXTRA_FRAGMENT_TYPE) ?: ""
        setContent {
            MaterialTheme {
                Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                    // The button sits in the Column above the screen, not inside its Box, so the
                    // full-size loading and error overlays never cover it.
                    Button(onClick = { finish() }, content = backButtonLabel)
                    FragmentContainerScreen(fragmentType)
                }
            }
        }
    }

    /**
     * Because this uses replace, any fragment already in that container is removed first.
     * commitAllowingStateLoss lets the commit go through even after the activity's state is saved,
     * but the change can then be lost if the activity is later restored from that state.
     */
    fun displayFragment(containerId: Int, fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(containerId, fragment)
            .commitAllowingStateLoss()
    }

    companion object {
        const val EXTRA_FRAGMENT_TYPE = "fragment_type"

        /**
         * The type string should be one of the four values loadFormalContent handles, since
         * anything else ends in its error branch.
         */
        fun start(context: Context, fragmentType: String) {
            val intent = Intent(context, FragmentContainerActivity::class.java)
                .putExtra(EXTRA_FRAGMENT_TYPE, fragmentType)
            context.startActivity(intent)
        }
    }
}

/**
 * Fragment 容器界面
 *
 * 在纯 Compose 环境中托管 Fragment（短剧、短剧翻翻、小说）
 */
@Composable
fun FragmentContainerScreen(
    fragmentType: String
) {
    // Starts true so the spinner shows from the first frame until a callback reports success or
    // error.
    var isLoading by remember { mutableStateOf(true) }
    // A non-null value shows the error overlay, and only the retry button clears it again.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // 每次重试加一：key(attempt) 重建下面的内容，工厂再次加载
    var attempt by remember { mutableStateOf(0) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
            // The SDK is checked only when this composes; 重试 recomposes it. Content is loaded only
            // in the AndroidView factory, which casts its context to FragmentContainerActivity, so
            // this screen must be hosted by that activity or the cast throws.
            key(attempt) {
                if (PangleSDKManager.isSDKReady()) {

                    // 创建 FragmentContainerView
                    AndroidView(
                        factory = { context ->
                            val rootLayout = ConstraintLayout(context).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                // ConstraintSet.clone and connect address children by id, so every
                                // view in this tree gets a generated id before the sets are built.
                                id = View.generateViewId()
                            }


                            val phoneLayout = ConstraintLayout(context).apply {
                                id = View.generateViewId()
                                layoutParams = ConstraintLayout.LayoutParams(
                                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                                    ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                                ).apply {
                                    // With both sizes MATCH_CONSTRAINT and the "h," prefix, the
                                    // height is derived from the width at 9:16. For a 1080 px wide
                                    // parent, the phone area becomes 1080 × 16 / 9 = 1920 px tall,
                                    // centred by the top and bottom connections at the default
                                    // bias.
                                    dimensionRatio = "h,9:16" // 宽高比 9:16
                                }
                            }
                            rootLayout.addView(phoneLayout)

                            val contentLayout = ConstraintLayout(context).apply {
                                id = View.generateViewId()
                            }
                            phoneLayout.addView(contentLayout)



                            val fragmentContainer = FragmentContainerView(context).apply {
                                // This id is what displayFragment passes to the fragment
                                // transaction, and a retry builds a new container with a fresh id.
                                id = View.generateViewId()
                            }
                            contentLayout.addView(fragmentContainer)

                            // 中间布局：四边约束到父布局，尺寸按 ratio 计算
                            val rootSet = ConstraintSet()
                            rootSet.clone(rootLayout)

                            rootSet.connect(phoneLayout.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,0)
                            rootSet.connect(phoneLayout.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,0)
                            rootSet.connect(phoneLayout.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,0)
                            rootSet.connect(phoneLayout.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END,0)

                            rootSet.applyTo(rootLayout)

                            // 内容布局跟随中间布局
                            val set = ConstraintSet()
                            set.clone(phoneLayout)

                            set.connect(contentLayout.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,0)
                            set.connect(contentLayout.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,0)
                            set.connect(contentLayout.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,0)
                            set.connect(contentLayout.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END,0)

                            set.applyTo(phoneLayout)

                            val set2 = ConstraintSet()
                            set2.clone(contentLayout)

                            set2.connect(fragmentContainer.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,0)
                            set2.connect(fragmentContainer.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,0)
                            set2.connect(fragmentContainer.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,0)
                            set2.connect(fragmentContainer.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END,0)

                            set2.applyTo(contentLayout)

                            // 加载内容
                            loadFormalContent(
                                containerId = fragmentContainer.id,
                                fragmentType = fragmentType,
                                activity = context as FragmentContainerActivity,
                                onLoading = { isLoading = true },
                                onSuccess = { isLoading = false },
                                onError = { error ->
                                    isLoading = false
                                    errorMessage = error
                                }
                            )

                            rootLayout
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // SDK 未就绪
                    ErrorOverlay(
                        errorMessage = "SDK 尚未就绪",
                        onRetry = { attempt++ }
                    )
                }
            }

        // 加载动画
        if (isLoading && errorMessage == null && PangleSDKManager.isSDKReady()) {
            // Overlays come after the AndroidView in the Box, so they draw on top of it; the
            // spinner is hidden whenever an error is set or the SDK is not ready, so only one
            // overlay shows.
            LoadingOverlay()
        }

        // 错误显示
        errorMessage?.let { error ->
            ErrorOverlay(
                errorMessage = error,
                onRetry = {
                    errorMessage = null
                    isLoading = true
                    attempt++
                }
            )
        }
    }
}

/**
 * 加载 正式 内容
 */
private fun loadFormalContent(
    containerId: Int,
    fragmentType: String,
    activity: FragmentContainerActivity,
    onLoading: () -> Unit,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    // Runs before the branch, so every type, including the unknown and no-selection cases, first
    // sets loading; the error paths then clear it through onError.
    onLoading()

    // For "drama", "drama_draw" and "novel", the onSuccess passed on is wrapped so the fragment is
    // committed into the container before the screen's spinner is hidden.
    when (fragmentType) {
        "drama" -> {
            ContentSDKIntegration.createDramaFragment(
                activity = activity,
                onSuccess = { fragment ->
                    activity.displayFragment(containerId, fragment)
                    onSuccess()
                },
                onError = onError
            )
        }

        "drama_draw" -> {
            ContentSDKIntegration.createDramaDrawFragment(
                activity = activity,
                onSuccess = { fragment ->
                    activity.displayFragment(containerId, fragment)
                    onSuccess()
                },
                onError = onError
            )
        }

        "novel" -> {
            ContentSDKIntegration.createNovelFragment(
                activity = activity,
                onSuccess = { fragment ->
                    activity.displayFragment(containerId, fragment)
                    onSuccess()
                },
                onError = onError
            )
        }

        "drama_detail" -> {
            // 详情页：使用当前选中的剧
            Log.d("FragmentContainer", "=== 准备创建短剧详情 Fragment ===")
            // The detail page takes no drama from the intent; it reads whatever
            // ContentSDKIntegration currently holds as selected, so that must be set before start
            // is called with "drama_detail".
            val currentDrama = ContentSDKIntegration.getCurrentSelectedDrama()
            if (currentDrama != null) {
                Log.d("FragmentContainer", "当前选中短剧: ${currentDrama.title}, ID: ${currentDrama.id}")
                ContentSDKIntegration.createDramaDetailFragment(
                    activity = activity,
                    drama = currentDrama,
                    onSuccess = { fragment ->
                        Log.d("FragmentContainer", "=== 短剧详情 Fragment 创建成功 ===")
                        activity.displayFragment(containerId, fragment)
                        onSuccess()
                    },
                    onError = onError
                )
            } else {
                Log.e("FragmentContainer", "未选中短剧！ContentSDKIntegration.currentSelectedDrama is null")
                // No fragment is requested in this case, and retrying reaches the detail call only
                // once a selection exists.
                onError("未选中内容")
            }
        }


        else -> {
            // For example, the type "video" yields the message "未知类型: video", and retrying
            // rebuilds the view but lands here again.
            onError("未知类型: $fragmentType")
        }
    }
}

/**
 * 加载动画
 */
@Composable
fun LoadingOverlay() {
    // The opaque black background hides the AndroidView underneath while loading, rather than only
    // drawing a spinner over it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(
            color = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * 错误提示层
 */
@Composable
fun ErrorOverlay(
    errorMessage: String,
    onRetry: () -> Unit
) {
    // Uses the same full black cover as LoadingOverlay, so any partly built content underneath is
    // hidden while the message shows.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "提示",
                color = Color.White
            )

            Text(
                text = errorMessage,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(16.dp)
            )

            // onRetry comes from the caller. From the screen's error state it clears the message,
            // sets loading and bumps attempt; from the SDK-not-ready branch it only bumps attempt.
            Button(
                onClick = onRetry,
                content = retryButtonLabel
            )
        }
    }
}
