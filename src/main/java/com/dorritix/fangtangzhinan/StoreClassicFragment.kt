package com.dorritix.fangtangzhinan

import androidx.fragment.app.Fragment

/**
 * 经典书城（当前没有入口打开它）
 */
class StoreClassicFragment : Fragment()
