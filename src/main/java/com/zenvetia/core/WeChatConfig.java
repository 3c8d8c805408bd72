/*
 * Constants for the WeChat login and template-message calls.
 */
package com.zenvetia.core;

import com.zenvetia.core.net.NetEnv;

/**
 * WeChat app credentials and the backend address that pushes subscribed template messages.
 */
public final class WeChatConfig {
    public static final String APP_ID = "wx5a8f0c2d3b7e9f10";
    public static final String APP_SECRET = "pappleeng-wechat-secret";
    public static final String TEMPLATE_ID = "pappleeng-study-reminder";
    /**
     * Built once when the class loads, so a later change to NetEnv's host property does not reach
     * this URL.
     */
    public static final String PUSH_TEMPLATE_URL = NetEnv.getApiHost() + "/wechat/pushTemplate.action";
}
