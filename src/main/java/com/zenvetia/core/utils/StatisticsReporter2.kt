package com.zenvetia.core.utils

/**
 * 埋点上报: actionKey on page pageId; without actionKey the page view itself is logged, as "-1".
 */
object StatisticsReporter2 {
    fun track(actionKey: String? = null, pageId: String) {
        UserActionLogger.logAction(AppInfo.getInstance().application, actionKey ?: "-1", pageId)
    }
}
