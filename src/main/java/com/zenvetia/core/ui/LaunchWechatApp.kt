/*
 * Shows a confirm dialog before sending the user to a WeChat mini program. createIntent stores the
 * mini-program user name and path under the same extra keys that onCreate reads back. onCreate
 * closes the activity at once when the user name is empty, and otherwise opens the dialog. Both
 * buttons finish the activity, and only the "确定" button then calls WechatUtils.launchMiniProgram.
 */
package com.zenvetia.core.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.zenvetia.core.ui.base.BaseActivity
import com.zenvetia.core.utils.TwoButtonDialog
import com.zenvetia.core.utils.WechatUtils
import com.melsanor.piappleeng.R

/**
 * @description 跳转到微信小程序页
 */
class LaunchWechatApp : BaseActivity() {

    /** 小程序原始ID */
    private var wxUserName: String? = ""

    /** 小程序页面路径 */
    private var wxPath: String? = ""

    fun showLeaveDialog() {
        //显示离开APP拦截的悬浮窗
        val dialogBuilder = TwoButtonDialog.Builder(this, R.style.draftDialogStyle)
        dialogBuilder.setMessage("即将离开示例学堂APP\n打开小程序，设置微信提醒")
        dialogBuilder.setPositiveText("取消")
        dialogBuilder.setPositiveListener(View.OnClickListener {
            finish()
        })
        dialogBuilder.setNegativeText("确定")
        dialogBuilder.setNegativeListener(View.OnClickListener {
            finish()
            // finish() only schedules the close, so the launch below still runs with this activity
            // as its context.
            WechatUtils.launchMiniProgram(this, wxUserName!!, wxPath!!)
        })
        dialogBuilder.build().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_launch_wechatapp)
        super.onCreate(savedInstanceState)

        setActionBarTitle("跳转中")
        wxUserName = intent.getStringExtra("wxUserName")
        wxPath = intent.getStringExtra("wxPath")

        // isEmpty is true for a missing extra (null) as well as for "", and in either case no
        // dialog appears.
        if (TextUtils.isEmpty(wxUserName)) {
            finish()
            return
        }
        showLeaveDialog()
    }

    companion object {

        fun createIntent(context: Context, wxUserName: String, wxPath: String): Intent {
            return Intent(context, LaunchWechatApp::class.java).apply {
                this.putExtra("wxUserName", wxUserName)
                this.putExtra("wxPath", wxPath)
            }
        }

    }
}
