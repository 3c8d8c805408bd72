/*
 * Full-screen loading dialog with a transparent background and a Lottie animation. onCreate sets
 * the layout and then sizes the window. show and dismiss do nothing when the dialog is already in
 * the wanted state, or when the host is an Activity that is finishing or destroyed, so no window
 * call is made on a dead Activity.
 */
package com.zenvetia.core.ui.loading

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.airbnb.lottie.LottieAnimationView
import com.melsanor.piappleeng.R

class LoadingDialog(private val mContext: Context) : Dialog(mContext, R.style.loadingLoginTheme) {

    /**
     * 设置loadingDialog内部的样式属性
     */
    private fun configureWindow() {
        window?.apply {
            this.setGravity(Gravity.CENTER)
            this.setBackgroundDrawable(mContext.resources.getDrawable(R.color.transparent))
            val layoutParams: WindowManager.LayoutParams = this.attributes
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            this.attributes = layoutParams
            // This resolves to the dialog's own method, not the window's, and taps outside the
            // dialog do not close it.
            setCanceledOnTouchOutside(false)
        }
    }

    override fun dismiss() {
        if (!isShowing) {
            return
        }

        if ((mContext is Activity) && (mContext.isFinishing || mContext.isDestroyed)) {
            return
        }

        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loading_login_layout)

        configureWindow()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Runs when focus is lost as well as when it is gained, and it is the only place the
        // animation starts.
        findViewById<LottieAnimationView>(R.id.lav_load).playAnimation()
    }

    override fun show() {
        if (isShowing) {
            return
        }

        if ((mContext is Activity) && (mContext.isFinishing || mContext.isDestroyed)) {
            return
        }

        super.show()
    }
}
