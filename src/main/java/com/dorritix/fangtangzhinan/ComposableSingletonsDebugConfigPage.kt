package com.dorritix.fangtangzhinan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

/**
 * Emits nothing, so a slot given this lambda renders empty.
 */
@kotlin.jvm.JvmField
internal val debugConfigPageLambda1: @androidx.compose.runtime.Composable () -> kotlin.Unit = {
}

/**
 * Needs a RowScope receiver, so it fits only row-scoped slots. Lambdas 2 to 5 show the same label.
 */
@kotlin.jvm.JvmField
internal val debugConfigPageLambda2: @androidx.compose.runtime.Composable RowScope.() -> kotlin.Unit = {
     Text("完成")
}

@kotlin.jvm.JvmField
internal val debugConfigPageLambda3: @androidx.compose.runtime.Composable RowScope.() -> kotlin.Unit = {
     Text("完成")
}

@kotlin.jvm.JvmField
internal val debugConfigPageLambda4: @androidx.compose.runtime.Composable RowScope.() -> kotlin.Unit = {
     Text("完成")
}

@kotlin.jvm.JvmField
internal val debugConfigPageLambda5: @androidx.compose.runtime.Composable RowScope.() -> kotlin.Unit = {
     Text("完成")
}
