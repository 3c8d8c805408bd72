package com.melsanor.piappleeng

import com.zenvetia.core.IKeepEntity

/**
 *eventName 埋点名称  param埋点参数
 */
data class EventWrap constructor(
    val eventName: String,
    val param: String
) : IKeepEntity
