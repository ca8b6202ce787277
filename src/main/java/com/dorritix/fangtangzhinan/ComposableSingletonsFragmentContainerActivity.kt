package com.dorritix.fangtangzhinan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

/**
 * Needs a RowScope receiver, so it can only fill a row-scoped slot.
 */
@kotlin.jvm.JvmField
internal val fragmentContainerActivityLambda1: @androidx.compose.runtime.Composable RowScope.() -> kotlin.Unit = {
     Text("返回")
}
