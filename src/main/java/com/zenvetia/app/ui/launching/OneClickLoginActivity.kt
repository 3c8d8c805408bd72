/*
 * Runs the one-tap phone login: on creation it shows an optional toast passed in the intent, then
 * opens the verification SDK's auth page with custom styling and waits for its callback. The
 * callback's content goes to LoginPresenter, which answers through the LoginView methods here;
 * onLoginSuccess opens MainActivity, while errors and other SDK codes fall back to
 * FreeLoginActivity. isAgreementChecked is shared state, updated by auth page events and read by
 * the custom button. otherLoginButton is also used to find the auth page's activity, so screens
 * can be started from it.
 */
package com.zenvetia.app.ui.launching

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewParent
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import cn.jiguang.verifysdk.api.AuthPageEventListener
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.JVerifyUIConfig
import cn.jiguang.verifysdk.api.VerifyListener
import com.zenvetia.core.ui.base.BaseActivity
import com.zenvetia.core.utils.CommonUtils
import com.zenvetia.core.utils.StatisticsReporter
import com.zenvetia.core.utils.ToastUtils
import com.melsanor.piappleeng.MainActivity
import com.melsanor.piappleeng.R

/**
 * LoginView callbacks come from the LoginPresenter created in the auth callback, and they finish
 * the flow that oneClickLogin starts.
 */
class OneClickLoginActivity: BaseActivity(), LoginView {

    /**
     * Tracks the auth page's privacy checkbox. It starts false, matching setPrivacyState(false),
     * and it changes only on auth page events 6 (true) and 7 (false).
     */
    private var isAgreementChecked = false

    /**
     * A missing extras bundle throws on !! and is caught, so toast stays empty and nothing is
     * shown.
     */
    private fun setToastNoConnect(){
        var toast = ""
        try {
            toast = intent.extras!!.getString("Toast", "")
        } catch (e : Exception){
            Log.e("" , "get403ErrorMessage error")
        }
        if(!TextUtils.isEmpty(toast)){
            ToastUtils.showToast(applicationContext, toast)
        }
    }

    /**
     * Built in initAuthView. It handles its own clicks and is the starting point for
     * findHostActivity; onDestroy clears it.
     */
    private var otherLoginButton: AppCompatTextView? = null

    private fun finishComplete() {
        hideLoading()
    }

    // Walks up the parents of the auth page's custom view to the activity that hosts it.
    private fun findHostActivity(): Activity? {
        // Before initAuthView runs or after onDestroy this is null, so the loop is skipped and
        // null is returned.
        var parent: ViewParent? = otherLoginButton?.parent
        while (parent is ViewGroup) {
            val currentContext = parent.context
            // Returns the first Activity context found among the ancestors, which is the activity
            // hosting the auth page's layout, not this one.
            if(currentContext is Activity){
                return currentContext
            }
            parent = parent.parent
        }
        return null
    }

    private var cardIv:ImageView?=null

    private fun initAuthView(): JVerifyUIConfig{
        val configBuilder = JVerifyUIConfig.Builder()

        otherLoginButton = AppCompatTextView(this).apply {
            text = "其他登录方式"
            textSize = 14f
            setTextColor(ContextCompat.getColor(this@OneClickLoginActivity , R.color.color_value_999999))
            setBackgroundResource(R.drawable.other_login_btn_bg)
            gravity = Gravity.CENTER
            // The 290 x 45 dp size matches setLogBtnWidth(290) and setLogBtnHeight(45), so both
            // buttons line up.
            layoutParams = RelativeLayout.LayoutParams(CommonUtils.dpToPx(applicationContext,290f).toInt(),CommonUtils.dpToPx(applicationContext ,45f).toInt()).apply {
                setMargins(0, CommonUtils.dpToPx(applicationContext ,433f).toInt(), 0, 0)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
        }

        cardIv = ImageView(this).apply {
            setImageResource(R.drawable.one_click_login_card)
            layoutParams = RelativeLayout.LayoutParams(CommonUtils.dpToPx(applicationContext,388f).toInt(),CommonUtils.dpToPx(applicationContext ,574f).toInt()).apply {
                setMargins(0, CommonUtils.dpToPx(applicationContext ,43f).toInt(), 0, 0)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
        }

        // enableHintToast shows a toast if the SDK login button is tapped while the checkbox is
        // unchecked. setPrivacyOffsetX centres the 270-wide text and then shifts it 20 left. On a
        // 360 dp screen: (360 - 270) / 2 - 20 = 25.
        val uiConfig = configBuilder
            .setAuthBGImgPath("one_click_login_bg")
            .setStatusBarTransparent(true)
            .setNavHidden(true)
            .addCustomView(cardIv,false,null)
            .setLogoWidth(155)
            .setLogoHeight(122)
            .setLogoOffsetY(118)
            .setLogoImgPath("one_click_login_logo")
            .setNumberColor(Color.parseColor("#333333"))
            .setNumberSize(18)
            .setNumberTextBold(true)
            .setSloganHidden(true)
            .setLogBtnText("本机号码一键登录")
            .setNumFieldOffsetY(328)
            .setLogBtnTextSize(16)
            .setLogBtnTextColor(Color.WHITE)
            .setLogBtnImgPath("one_click_login_btn_bg")
            .setLogBtnOffsetY(373)
            .setLogBtnHeight(45)
            .setLogBtnWidth(290)
            .setAppPrivacyOne("《用户协议》","http://store.example/index/sdjgfwxy.html")
            .setAppPrivacyTwo("《隐私政策》","https://h-bd.example/#/secretsAgreement")
            .setAppPrivacyColor(Color.parseColor("#999999"), Color.parseColor("#5379FF"))
            .enableHintToast(true,ToastUtils.makeTextToast(this,getString(R.string.check_the_agreement_first)))
            .setPrivacyTextWidth(270)
            .setPrivacyOffsetX((CommonUtils.pxToDp(this ,CommonUtils.getScreenWidth(this).toFloat()) - 270)/2 - 20)
            .setPrivacyTopOffsetY(508)
            .setPrivacyText("我已阅读并同意","以及","和","")
            .setPrivacyWithBookTitleMark(true)
            .setPrivacyCheckboxSize(16)
            .setPrivacyTextSize(12)
            .setPrivacyState(false)
            .setUncheckedImgPath("protocol_normal")
            .setCheckedImgPath("protocol_checked")
            .addCustomView(otherLoginButton,false){ _, _ ->
                if (!isAgreementChecked) {
                    // The SDK's hint toast does not apply to custom views, so this flag is how the
                    // agreement is enforced for this button.
                    ToastUtils.showToast(this,getString(R.string.check_the_agreement_first))
                } else {
                    // Keeps both the auth page and this activity alive, so FreeLoginActivity gets
                    // showBack = true.
                    openFreeLogin(false,false)
                    StatisticsReporter.reportEventWithId("click_other_sign","quick_signpage",-1)
                }
            }
            .build()
        return uiConfig
    }

    /**
     * isDismiss closes the SDK auth page. isFinish finishes this activity and passes showBack =
     * false, because there is no screen to return to.
     */
    private fun openFreeLogin(isDismiss: Boolean, isFinish: Boolean) {
        val activity: Activity? = findHostActivity()
        val currentActivity = activity ?: this
        val intent = Intent(this,FreeLoginActivity::class.java)
        intent.putExtra("showBack",!isFinish)
        // Starting from the host activity puts the new screen above the auth page, not behind it.
        currentActivity.startActivity(intent)

        if(isDismiss){
            JVerificationInterface.dismissLoginAuthActivity()
        }
        if (isFinish) {
            finish()
        }
    }

    private fun startMainPage() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK removes this activity and the auth page from the task, so nothing here needs
        // to call finish.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val activity = findHostActivity() ?: this
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_stay)
    }


    /**
     *
     * 一键登录
     * */
    @SuppressLint("SetTextI18n")
    private fun oneClickLogin(){
        // If verification is unavailable or the SDK is not initialised, the auth page is skipped.
        // Phone login opens without a back button and this activity finishes.
        if(!(JVerificationInterface.checkVerifyEnable(this) && JVerificationInterface.isInitSuccess())){
            openFreeLogin(false , true)
            return
        }

        // The config must be applied before loginAuth so the page is built with it.
        JVerificationInterface.setCustomUIWithConfig(initAuthView())
        JVerificationInterface.loginAuth(this, false,
            VerifyListener { code, content, operator ->
                StatisticsReporter.track("denglu_yijianDL_benji_click", "denglu_yijianDL_page")
                // The callback can arrive after this activity has closed; in that case no UI or
                // navigation is attempted.
                if (!isFinishing && !isDestroyed) {
                    when (code) {
                        6000 -> {
                            // Only code 6000 sends content to the presenter. The result comes back
                            // through onLoginSuccess or showMessage.
                            LoginPresenter(this).loginByOneKey(content)
                            // Shows loading only while the auth page's host can be found; the auth
                            // page stays open until MainActivity clears the task.
                            finishIfHostAvailable()
                        }

                        // Code 6002 closes this activity without falling back to phone login.
                        6002 -> finish()
                        else -> {
                            ToastUtils.showToast(applicationContext, "一键登录失败，请输入手机号登录")
                            // Any other code shows a toast, dismisses the auth page and finishes
                            // this activity, then opens phone login with no back button.
                            openFreeLogin(true,true)
                        }
                    }
                }
            }, object : AuthPageEventListener {
                override fun onEvent(cmd:Int, msg:String?) {
                    if (cmd == 6){
                        isAgreementChecked = true
                    }else if(cmd == 7){
                        isAgreementChecked = false
                    }
                }
            })
    }

    private fun finishIfHostAvailable() {
        val hostActivity = findHostActivity()
        if (hostActivity != null) {
            showLoading()
        }
    }

    override fun onAccountChecked(isNewAccount: Boolean) {
    }

    override fun onLoginSuccess() {
        // Same guard as the SDK callback, because the presenter can answer after the activity is
        // gone.
        if (!isFinishing && !isDestroyed) {
            finishComplete()
            startMainPage()
        }
    }

    override fun onSmsSent() {
    }

    override fun showMessage(error: String?) {
        // The error text is ignored; the user gets the same fixed toast and fallback as for
        // unhandled SDK codes.
        finishComplete()
        ToastUtils.showToast(this, "一键登录失败，请输入手机号登录")
        openFreeLogin(true , true)
    }

    override fun onSmsCodeVerified() {
    }

    override fun onWechatNotBound() {
    }

    override fun getContext() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must run before any content is set, so these window settings come
        // ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        setToastNoConnect()
        // Login starts straight away; everything after this point is driven by the SDK and
        // presenter callbacks.
        oneClickLogin()
        StatisticsReporter.track(pageId = "denglu_yijianDL_page")
    }


    override fun onDestroy() {
        super.onDestroy()
        // Releases the views that were created with this activity as their context.
        otherLoginButton = null
        cardIv = null

    }
}
