package com.melsanor.piappleeng

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.zenvetia.core.utils.UserStore

class FreeStudyBroadcastReceiver @JvmOverloads constructor(private var listener: WeChatLoginListener? = null) :
    BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action becomes "", which matches no branch, so the broadcast is
        // ignored.
        when (intent?.action ?: "") {

            "com.freestudy.app.ACTION_SELECT_PROVINCE" -> {
                val provinceName = intent?.getStringExtra("provinceName") ?: ""//省份name
                // A missing provinceName becomes "" and a missing provinceId becomes 0.
                val provinceId = intent?.getIntExtra("provinceId", 0) ?: 0//省份id
                dispatchSelectProvince(context, provinceName, provinceId)
            }

            "com.freestudy.app.ACTION_WE_CHAT_LOGIN" -> {
                val bundleData = intent?.getStringExtra("bundleData")//调用微信登录返回
                handleWeChatLogin(context, bundleData)
            }
        }
    }

    /**
     * Registers this receiver with context for filter. On API 33 and above it is registered as not
     * exported, so broadcasts from other apps cannot reach it.
     */
    fun register(context: Context, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
    }

    fun dispatchSelectProvince(context: Context?, province: String, code: Int) {
        // Only a listener that implements OnSelectProvinceListener hears it; null or a plain
        // WeChatLoginListener ignores the broadcast.
        val listener = this.listener as? OnSelectProvinceListener
        listener?.onSelectProvince(province,code)
    }

    fun handleWeChatLogin(context: Context?, bundleData: String?) {
        // The code is stored even when no listener is set.
        UserStore.setWxCode(context, bundleData)
        listener?.onWeChatLogin(bundleData)
    }


    interface WeChatLoginListener {
        fun onWeChatLogin(bundleData: String?)
    }

    interface OnSelectProvinceListener : WeChatLoginListener {
        fun onSelectProvince(province: String,code: Int)
    }
}
