package com.melsanor.piappleeng

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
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
