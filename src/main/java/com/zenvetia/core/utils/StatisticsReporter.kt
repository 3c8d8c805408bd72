package com.zenvetia.core.utils

import java.util.Properties

/**
 * @description 行为上报类
 */
object StatisticsReporter {

    /**
     * 常规上报, 附带默认id值 -1
     * @param actionKey 行为key
     * @param pageKey 页面key
     */
    fun reportEvent(
        actionKey: String,
        pageKey: String
    ) {
        reportEventDetail(
            actionKey = actionKey,
            pageKey = pageKey,
            mapKey = "id",
            mapValue = "-1"
        )
    }

    /**
     * 上报行为 并且自定义附带id值
     * @param actionKey 行为key
     * @param pageKey 页面key
     * @param customId 自定义id
     */
    fun reportEventWithId(
        actionKey: String,
        pageKey: String,
        customId: Int
    ) {
        reportEventDetail(
            actionKey = actionKey,
            pageKey = pageKey,
            mapKey = "id",
            mapValue = customId.toString())
    }

    /**
     * 上报行为 并且自定义附带参数
     * @param actionKey 行为key
     * @param pageKey 页面key
     * @param mapKey 自定义key
     * @param mapValue 自定义value
     */
    fun reportEventDetail(
        actionKey: String,
        pageKey: String,
        mapKey: String? = null,
        mapValue: String? = null,
        courseId: String? = null,
        additionValue: String? = null
    ) {
        buildProperties(actionKey, mapKey, mapValue, courseId, additionValue)

        // Both values null sends "-1". Both present are joined: mapValue "12", additionValue "a"
        // sends "12;a". Otherwise mapValue is sent as is, even when it is null.
        val value = when {
            mapValue == null && additionValue == null -> "-1"
            additionValue != null && mapValue != null -> "$mapValue;${additionValue}"
            else -> mapValue
        }
        UserActionLogger.logActionInternal(AppInfo.getInstance().application, actionKey, pageKey, value)
    }

    /**
     * 构建上报参数
     */
    fun buildProperties(
        actionKey: String,
        mapKey: String?,
        mapValue: String?,
        courseId: String?,
        additionValue: String?
    ) {
        val p = Properties()
        if (mapKey != null) {
            p.setProperty(mapKey, mapValue ?: "-1")
        }

        // The courseId entry is added only for a non-empty courseId, with "-1" when additionValue
        // is null.
        if (!(courseId == null || courseId.isEmpty())) {
            p.setProperty(courseId, additionValue ?: "-1")
        }
    }

    /**
     * 埋点上报: actionKey on page pageId; without actionKey the page view itself is logged, as "-1".
     */
    fun track(actionKey: String? = null, pageId: String) {
        UserActionLogger.logAction(AppInfo.getInstance().application, actionKey ?: "-1", pageId)
    }
}
