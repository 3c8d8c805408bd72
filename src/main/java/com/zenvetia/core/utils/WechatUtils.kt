/*
 * Opens WeChat and its mini programs through the WeChat open SDK. openLaunchActivity starts
 * LaunchWechatApp, and its dialog calls launchMiniProgram. launchMiniProgram first runs
 * isWechatInstalled and then sends a launch request. openWechat starts the WeChat app by its
 * package name.
 */
package com.zenvetia.core.utils

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.zenvetia.core.WeChatConfig
import com.zenvetia.core.net.NetEnv
import com.zenvetia.core.ui.LaunchWechatApp
import com.melsanor.piappleeng.R
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * @description 微信工具类
 */
object WechatUtils {

    @JvmStatic
    fun isWechatInstalled(context: Context): Boolean {
        val api = WXAPIFactory.createWXAPI(context, WeChatConfig.APP_ID)
        if (api.isWXAppInstalled) {
            return true
        }
        //后备方案: 遍历已安装应用的包名
        val installedPackages = context.packageManager.getInstalledPackages(0)
        if (installedPackages != null) {
            for (packageInfo in installedPackages) {
                val packageName = packageInfo.packageName ?: continue
                if (packageName.isNotEmpty() && packageName.startsWith("com.tencent.mm", ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 跳转微信小程序页面
     * @param wxUserName 小程序原始ID
     * @param wxPath 小程序页面路径
     */
    @JvmStatic
    fun launchMiniProgram(context: Context, wxUserName: String, wxPath: String) {
        if (!isWechatInstalled(context)) {
            // When WeChat is absent the user sees a toast and no request is sent.
            ToastUtils.showToast(context.applicationContext, context.applicationContext.getString(R.string.core_not_install_wechat_tips))
        } else {
            // An empty user name returns without showing any message.
            if (TextUtils.isEmpty(wxUserName)) {
                return
            }
            val wxApi = WXAPIFactory.createWXAPI(context, WeChatConfig.APP_ID)
            val req = WXLaunchMiniProgram.Req()
            req.userName = wxUserName
            req.path = wxPath
            val weChatEnv = NetEnv.getWeChatEnv()
            // The environment value must be a decimal integer string; anything else makes parseInt
            // throw NumberFormatException here.
            req.miniprogramType = Integer.parseInt(weChatEnv)
            wxApi.sendReq(req)
        }
    }

    /**
     * 打开跳转到微信小程序的Activity
     * @param wxUserName 小程序原始ID
     * @param wxPath 小程序页面路径
     */
    @JvmStatic
    fun openLaunchActivity(context: Context, wxUserName: String, wxPath: String) {
        val intent: Intent = LaunchWechatApp.createIntent(context, wxUserName, wxPath)
        context.startActivity(intent)
    }

    /**
     * 打开微信
     */
    fun openWechat(context: Context?){
        if (context == null) {
            return
        }

        // This is null when no launchable com.tencent.mm package exists, and in that case nothing
        // happens.
        val intent = context.packageManager.getLaunchIntentForPackage("com.tencent.mm")
        if (intent != null) {
            context.startActivity(intent)
        }
    }
}
