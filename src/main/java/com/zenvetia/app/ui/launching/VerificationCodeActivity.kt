/*
 * Drives the code-entry screen used for code login (type 1), binding (type 2) or a second password
 * confirmation (type 3). onCreate reads the intent extras, wires the VerificationCodeView and
 * buttons, creates the presenter and requests an SMS code at once. Results come back through the
 * WxPhoneView callbacks: onSmsSent starts the shared countdown, onSmsCodeVerified branches by
 * requestType into an account check or a password login, onAccountChecked picks login or binding,
 * and onLoginSuccess opens MainActivity. loadingDialog is shown before each send or verification
 * and is closed in onSmsSent, dismissAndClearCode, onLoginSuccess and showMessage.
 */
package com.zenvetia.app.ui.launching

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.view.View
import com.zenvetia.core.ui.base.BaseActivity
import com.zenvetia.core.ui.loading.LoadingDialog
import com.zenvetia.core.utils.StatisticsReporter
import com.zenvetia.core.utils.ToastUtils
import com.zenvetia.core.utils.UserActionLogger
import com.zenvetia.core.utils.UserStore
import com.melsanor.piappleeng.MainActivity
import com.melsanor.piappleeng.R
import kotlinx.android.synthetic.main.activity_verification_code.*

/**
 * 验证码页面
 */

class VerificationCodeActivity : BaseActivity(), WxPhoneView, View.OnClickListener {

    // Type values passed to presenter.sendSms and kept in currentSendType; startCountdown compares
    // against them to choose which flag to set.
    private val smsType: Int = 0
    private val voiceType: Int = 1
    // True while the shared timer is counting for that button; both can be true at once, and
    // onTick and onFinish update only the buttons whose flag is set.
    private var isSmsCounting: Boolean = false
    private var isVoiceCounting: Boolean = false
    // Stays -1 until the first send, then holds the most recently requested type, which
    // startCountdown reads when onSmsSent arrives.
    private var currentSendType: Int = -1

    //验证码倒计时
    private val countdownMillis: Long = 60000 //60s倒计时
    private var phoneNum: String = ""
    private var password: String = ""

    // Created in initPresenters; every call goes through ?., so a request made before then does
    // nothing.
    private var presenter: WxPhonePresenter? = null
    // At most one timer exists at a time; onDestroy cancels it.
    private var countdownTimer: CountDownTimer? = null
    private var loadingDialog: LoadingDialog? = null

    companion object {
        /**
         * Kept in the companion, so one value serves every instance; initData overwrites it from
         * the intent and defaults to 1.
         */
        private var requestType = 1 //页面进入方式 -- 1:验证码登录 2:微信注册 3:二次密码确认

        //用来创建intent
        fun createIntent(context: Context, phoneNum: String, password: String, type: Int): Intent {
            // These extra keys must match the ones read in initData.
            val intent = Intent(context, VerificationCodeActivity::class.java)
            intent.putExtra("phoneNum", phoneNum)
            intent.putExtra("password", password)
            intent.putExtra("type", type)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_verification_code)
        super.onCreate(savedInstanceState)

        // initData writes to views, so it runs after setContentView; initPresenters comes last
        // because it sends the first SMS, which needs presenter and loadingDialog.
        initData()
        setListeners()
        initPresenters()

        StatisticsReporter.track(null, "denglu_duanxin_page")
    }

    private fun initData() {
        phoneNum = intent?.getStringExtra("phoneNum") ?: ""
        password = intent?.getStringExtra("password") ?: ""
        requestType = intent?.getIntExtra("type", 1) ?: 1
        if (requestType == 3) {
            tv_title.text = getString(R.string.security_verification_text)
            tv_send_tips.text = getString(R.string.security_verification_tips)
        } else {
            // Masks the characters at indices 3 to 6, e.g. 13812345678 becomes 138 **** 5678;
            // phoneNum needs at least 7 characters here.
            val phone: String = phoneNum.replaceRange(3, 7, " **** ").toString()
            tv_send_tips.text = getString(R.string.verification_code_tips, phone)
        }

        code_view?.showKeyboard()
    }

    private fun setListeners() {
        iv_back.setOnClickListener(this)
        tv_send_sms_code.setOnClickListener(this)
        tv_send_voice_code.setOnClickListener(this)
        // onCodeComplete fires once the view holds four entries; the other two callbacks only log
        // focus gains.
        code_view?.setOnInputListener(object : VerificationCodeView.OnInputListener {
            override fun onCodeComplete(code: String) {
                //隐藏键盘
                hideKeyboard()
                loadingDialog?.show()
                // The dialog shown here stays up through onSmsCodeVerified and onAccountChecked,
                // which do not close it, until a later callback dismisses it.
                presenter?.verifySmsCode(phoneNum, code)
            }

            override fun onCodeIncomplete() {

            }

            override fun onFocusChanged(hasFocus: Boolean) {
                if (hasFocus) {
                    UserActionLogger.logAction(
                            this@VerificationCodeActivity,
                            "click_input_code",
                            "code_page"
                    )
                }
            }

        })
    }

    private fun initPresenters() {
        // Created before sendSmsCode below, which would otherwise skip its request through the
        // null-safe calls.
        presenter = WxPhonePresenter(this)
        loadingDialog = LoadingDialog(this)

        //进入页面后发送短信验证码
        sendSmsCode()
    }

    // Both send buttons log with second_confirm_page for type 3 and code_page otherwise before
    // sending.
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                UserActionLogger.logAction(
                        this,
                        "click_back",
                        "code_page"
                )
                hideKeyboard()
                finish()
            }
            R.id.tv_send_sms_code -> { //发送短信验证码
                if (requestType == 3) {
                    UserActionLogger.logAction(
                            this,
                            "click_get_code",
                            "second_confirm_page"
                    )
                } else {
                    UserActionLogger.logAction(
                            this,
                            "click_get_code",
                            "code_page"
                    )
                }
                sendSmsCode()
            }
            R.id.tv_send_voice_code -> { //发送语音验证码
                if (requestType == 3) {
                    UserActionLogger.logAction(
                            this,
                            "click_get_voicecode",
                            "second_confirm_page"
                    )
                } else {
                    UserActionLogger.logAction(
                            this,
                            "click_get_voicecode",
                            "code_page"
                    )
                }
                sendVoiceCode()
            }
        }
    }

    //发送短信验证码
    private fun sendSmsCode() {
        loadingDialog?.show()
        // currentSendType is set after the request and is read by startCountdown in onSmsSent.
        presenter?.sendSms(phoneNum, smsType)
        currentSendType = smsType
    }

    //发送语音验证码
    private fun sendVoiceCode() {
        loadingDialog?.show()
        presenter?.sendSms(phoneNum, voiceType)
        currentSendType = voiceType
    }

    //发送验证码回调
    override fun onSmsSent() {
        loadingDialog?.dismiss()
        startCountdown()
    }

    //验证成功时调用
    override fun onAccountChecked(isNewAccount: Boolean) {
        // Type 3 takes the loginByPassword path in onSmsCodeVerified and has no branch here.
        when (requestType) {
            //验证码登录
            1 -> {
                // isNewAccount is passed through unchanged to loginByCode.
                presenter?.loginByCode(phoneNum, isNewAccount)
            }
            //微信注册
            2 -> {
                if (isNewAccount) {
                    // A number with no account yet only stops loading and clears the input;
                    // bindWechat is never called.
                    dismissAndClearCode()
                } else {
                    // Binds the code saved in UserStore to this phone number, with an empty third
                    // argument and false.
                    val wxCode = UserStore.getWxCode(this)
                    presenter?.bindWechat(
                            wxCode,
                            phoneNum,
                            "",
                            false
                    )
                }
            }
        }
    }

    //停止加载动画，快速清空验证码
    private fun dismissAndClearCode() {
        loadingDialog?.dismiss()
        // clearCode re-renders the empty view, which reports onCodeIncomplete to the listener.
        code_view?.clearCode()
    }

    //验证成功时调用
    override fun onLoginSuccess() {
        loadingDialog?.dismiss()
        // Only the type 3 confirmation shows a success toast; every type then tracks the event and
        // opens MainActivity.
        if (requestType == 3) {
            ToastUtils.showLottieToast(
                    this,
                    R.raw.json_complete,
                    getString(R.string.security_auth_success)
            )
        }
        StatisticsReporter.track("denglu_duanxin_denglu_click", "denglu_duanxin_page")
        goToMain()
    }

    //重新发送验证码
    override fun onSmsCodeVerified() {

        when (requestType) {
            // Types 1 and 2 first check whether the number has an account; type 3 logs in with the
            // password from the intent, passing true.
            1, 2 -> presenter?.checkAccountExist(phoneNum)
            3 -> presenter?.loginByPassword(
                    phoneNum,
                    password,
                    true
            )
        }
    }

    //验证失败时调用
    override fun showMessage(failure: String?) {
        loadingDialog?.dismiss()
        // A null or empty message only closes the dialog, with no toast.
        if (!failure.isNullOrEmpty()) {
            ToastUtils.showLottieToast(
                    this,
                    R.raw.json_warning,
                    failure
            )
        }
    }

    override fun getContext(): Context {
        return this
    }

    override fun onWechatNotBound() {

    }

    // One timer drives both buttons; its flags decide which labels change, so a voice request
    // during an SMS countdown reuses the time that remains.
    inner class CodeCountdownTimer(millisInFuture: Long, countDownInterval: Long) :
            CountDownTimer(millisInFuture, countDownInterval) {

        override fun onFinish() {
            if (isSmsCounting) {
                tv_send_sms_code.text = getString(R.string.sms_code_resend)
                tv_send_sms_code.isEnabled = true
                isSmsCounting = false

                // When the SMS countdown ends, the voice option is shown again unless UserStore
                // reports an abroad number.
                if (!UserStore.isAbroadPhone(this@VerificationCodeActivity)) {
                    //恢复语音验证码
                    tv_send_voice_code.visibility = View.VISIBLE
                    tv_send_voice_code.text = Html.fromHtml(getString(R.string.verification_code_voice_tips))
                }
            }
            if (isVoiceCounting) {
                tv_send_voice_code.text = Html.fromHtml(getString(R.string.verification_code_voice_tips))
                tv_send_voice_code.isEnabled = true
                isVoiceCounting = false
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            if (isSmsCounting) {
                tv_send_sms_code.isEnabled = false
                // Seconds are truncated by integer division: 59400 ms left shows 59.
                tv_send_sms_code.text = Html.fromHtml(
                        getString(
                                R.string.sms_code_countdown,
                                millisUntilFinished / 1000
                        )
                )
            }

            if (isVoiceCounting) {
                tv_send_voice_code.isEnabled = false
                tv_send_voice_code.text = getString(
                        R.string.voice_code_countdown,
                        millisUntilFinished / 1000
                )
            }
        }

    }

    // A new timer starts only when neither flag is set. Example: an SMS starts a 60 s timer; a
    // voice request at 45 s left sets only isVoiceCounting, so the voice label starts at 45 and
    // both labels finish together.
    private fun startCountdown() {
        if (!isSmsCounting && !isVoiceCounting) {
            countdownTimer = CodeCountdownTimer(countdownMillis, 1000).start()
        }
        // With currentSendType still -1 neither flag is set, and the timer started above updates
        // no label.
        when (currentSendType) {
            smsType -> isSmsCounting = true
            voiceType -> isVoiceCounting = true
        }
    }

    override fun onDestroy() {
        // Stops ticks from updating views after the activity is destroyed.
        countdownTimer?.cancel()
        super.onDestroy()
    }

    private fun goToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes this screen and the rest of the back stack, so pressing
        // back from MainActivity does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_stay)
    }
}
