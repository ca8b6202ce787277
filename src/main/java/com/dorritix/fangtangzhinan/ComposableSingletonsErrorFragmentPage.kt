package com.dorritix.fangtangzhinan

import androidx.compose.foundation.layout.RowScope

/**
 * A top-level val is created once, so every caller shares this same instance.
 */
@kotlin.jvm.JvmField
internal val errorFragmentPageLambda1: @androidx.compose.runtime.Composable RowScope.() -> kotlin.Unit = {
     androidx.compose.material3.Text("重试")
}
