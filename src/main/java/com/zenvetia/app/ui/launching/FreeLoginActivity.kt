/*
 * Runs a phone-number login screen that also offers a WeChat login, delivered by broadcast, and a
 * tourist entry that skips login. onCreate restores abroad mode and the country from UserStore,
 * wires the listeners, registers the receiver and animates the form in. onClick turns taps into
 * navigation: the SMS button forwards the number to VerificationCodeActivity, and the country
 * label opens a picker whose answer arrives in onActivityResult. WeChat codes go to
 * LoginPresenter, whose LoginView callbacks dismiss the loading dialog and navigate. Every view
 * lookup goes through findViewCached, which memoises findViewById by id.
 */
package com.zenvetia.app.ui.launching

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zenvetia.app.web.ZenvetiaWebActivity
import com.zenvetia.core.ui.base.BaseActivity
import com.zenvetia.core.ui.loading.LoadingDialog
import com.zenvetia.core.utils.UserStore
import com.zenvetia.core.utils.CommonUtils
import com.zenvetia.core.utils.StatisticsReporter
import com.zenvetia.core.utils.ToastUtils
import com.zenvetia.core.utils.UserActionLogger
import com.melsanor.piappleeng.FreeStudyBroadcastReceiver
import com.melsanor.piappleeng.MainActivity
import com.melsanor.piappleeng.R

class FreeLoginActivity : BaseActivity(), View.OnClickListener, LoginView, FreeStudyBroadcastReceiver.WeChatLoginListener {


    /**
     * Request code that onActivityResult matches to recognise the country picker's result.
     */
    private val countryRequestCode = 9999
    /**
     * Built with this activity as its WeChatLoginListener so that onWeChatLogin receives codes; it
     * is registered in bindListeners and unregistered in onDestroy.
     */
    private val freeStudyBroadcastReceiver = FreeStudyBroadcastReceiver(this)
    /**
     * Null until initLoadingDialog runs in onCreate; callers use ?. so a callback arriving earlier
     * skips the dialog.
     */
    private var loadingDialog: LoadingDialog? = null
    private var presenter: LoginPresenter? = null
    /**
     * Filled lazily by findViewCached and never cleared, so it holds views of the layout set in
     * onCreate.
     */
    private val viewCache = HashMap<Int, View>()
    /**
     * These defaults are also the fallbacks in onActivityResult when the picker returns no extras.
     */
    private var countryShort = "HK"
    private var countryCode = "852"

    /**
     * Left empty: this screen runs no SMS step itself and only forwards the number in onClick.
     */
    override fun onSmsSent() {}

    override fun onAccountChecked(isNewAccount: Boolean) {}

    /**
     * Returns the activity itself as the LoginView's context.
     */
    override fun getContext(): Context {
        return this
    }

    override fun onSmsCodeVerified() {}

    private fun bindListeners() {
        //注册登录广播
        //建立意图过滤器, 获取广播发送的那个.
        val intentFilter = IntentFilter("com.freestudy.app.ACTION_WE_CHAT_LOGIN")
        // Only broadcasts with this action reach onWeChatLogin.
        freeStudyBroadcastReceiver.register(this, intentFilter)

        findViewCached<TextView>(R.id.user_protocol).setOnClickListener(this)
        findViewCached<TextView>(R.id.privacy_protocol).setOnClickListener(this)
        findViewCached<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewCached<TextView>(R.id.tv_tourist).setOnClickListener(this)
        findViewCached<ImageButton>(R.id.ib_clear).setOnClickListener(this)
        findViewCached<Button>(R.id.btn_sms_code).setOnClickListener(this)
        findViewCached<TextView>(R.id.tv_country_short).setOnClickListener(this)

        // The watcher shows the clear button and enables the SMS button as the number changes.
        findViewCached<EditText>(R.id.et_phone).addTextChangedListener(createPhoneTextWatcher())
        findViewCached<EditText>(R.id.et_phone).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    UserActionLogger.logAction(this@FreeLoginActivity, "click_input_moblie", "code_login_page")
                }
            }
        }
        // Toggling persists the choice and clears the number, because the length limit differs
        // between modes. setAbroadMode sets isChecked to the same value, so CompoundButton does
        // not fire this listener again.
        findViewCached<CheckBox>(R.id.check_switch_abroad).setOnCheckedChangeListener { buttonView, isChecked ->
            when (buttonView.id) {
                R.id.check_switch_abroad -> {
                    UserStore.setAbroadPhone(this@FreeLoginActivity,isChecked)
                    findViewCached<EditText>(R.id.et_phone).text.clear()
                    setAbroadMode(isChecked)
                    if (isChecked) {
                        StatisticsReporter.reportEvent("click_abroad_login", "signpage")
                    }
                }
            }
        }
    }

    public override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.ib_clear) {
            //清除电话输入框文字
            findViewCached<EditText>(R.id.et_phone).text.clear()
        } else if (id == R.id.btn_sms_code) {
            // Both the SMS and the tourist branch require the protocol box to be ticked first.
            if (!findViewCached<CheckBox>(R.id.agree_protocol).isChecked) {
                ToastUtils.showToast(this, getString(R.string.login_agree_warn))
                return
            }
            if (UserStore.isAbroadPhone(this)) {
                StatisticsReporter.reportEvent("abroad_code_login", "signpage")
            }
            //发送验证码
            val phoneNum = findViewCached<EditText>(R.id.et_phone).text.toString().trim()
            // In abroad mode CommonUtils.isPhoneNumber is skipped, so only the 7–13 length rule in
            // isPhoneLengthValid governs a number such as a 9-digit one; domestic numbers must
            // also pass the format check.
            if (findViewCached<CheckBox>(R.id.check_switch_abroad).isChecked || CommonUtils.isPhoneNumber(phoneNum)) {
                StatisticsReporter.track("denglu_phone_duanxin_click", "denglu_phone_page")
                startActivity(VerificationCodeActivity.createIntent(this, phoneNum, "", 1))
            } else {
                ToastUtils.showLottieToast(this, R.raw.json_warning, getString(R.string.login_phone_error_tips))
            }
        } else if (id == R.id.iv_back) {
            finish()
        } else if (id == R.id.tv_tourist) {
            if (!findViewCached<CheckBox>(R.id.agree_protocol).isChecked) {
                ToastUtils.showToast(this, getString(R.string.login_agree_warn))
                return
            }
            StatisticsReporter.track("denglu_phone_youke_click", "denglu_phone_page")
            // The tourist path publishes the login state before opening MainActivity.
            presenter?.publishLoginState()
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK drops this activity and everything below it, so
            // Back cannot return to the login screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_stay)
        } else if (id == R.id.tv_country_short) {
            val intent = Intent(this, CountryCodeActivity::class.java)
            startActivityForResult(intent, countryRequestCode)
            //国家区号
            StatisticsReporter.reportEvent("click_country_list", "signpage")
        } else if (id == R.id.user_protocol) {
            startActivity(ZenvetiaWebActivity.newIntent(this@FreeLoginActivity,
                    "http://store.example/index/agreement.html", "用户协议"))
        } else if (id == R.id.privacy_protocol) {
            // DESC:跳转隐私政策页面
            startActivity(ZenvetiaWebActivity.newIntent(this@FreeLoginActivity, "https://h-bd.example/#/secretsAgreement", "隐私政策"))
        }
    }


    override fun onWeChatLogin(wechatCode: String?) {
        // The broadcast may arrive while the activity is finishing, and showing the dialog then
        // would target a dead window.
        if (isFinishing || isDestroyed) {
            return
        }
        // Stores the code as received, possibly null, while the presenter gets "" in place of
        // null.
        UserStore.setWxCode(this, wechatCode)
        loadingDialog?.show()
        presenter?.loginByWechat(wechatCode ?: "")
    }

    override fun onLoginSuccess() {
        loadingDialog?.dismiss()
        goToMainActivity()
    }


    /**
     * When the WeChat account has no bound phone, the user goes to WxPhoneActivity; this activity
     * is not finished and stays below it.
     */
    override fun onWechatNotBound() {
        loadingDialog?.dismiss()
        startActivity(Intent(this, WxPhoneActivity::class.java))
    }

    override fun showMessage(message: String?) {
        loadingDialog?.dismiss()
        ToastUtils.showLottieToast(this, R.raw.json_warning, message)
    }

    private fun goToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_stay)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in bindListeners.
        unregisterReceiver(freeStudyBroadcastReceiver)
    }

    private fun initLoadingDialog() {
        loadingDialog = LoadingDialog(this)
    }

    @SuppressLint("SetTextI18n")
    private fun initCountryCode() {
        // The stored value has the form "short,code", for example "HK,852", which displays as "HK"
        // and "+00852".
        if (UserStore.isAbroadPhone(this)) {
            val countryCode = UserStore.getCountryCode(this)
            val split = countryCode.split(",")
            findViewCached<TextView>(R.id.tv_country_short).text = split[0]
            findViewCached<TextView>(R.id.tv_country_code).text = "+00" + split[1]
        }
        // Runs in both modes, so domestic mode also hides the country row and gets the
        // 11-character filter.
        setAbroadMode(UserStore.isAbroadPhone(this))
        applyHintFontSize()
    }

    private fun applyHintFontSize() {
        val hint = findViewCached<EditText>(R.id.et_phone).hint
        val ss = SpannableString(hint)
        // The true argument makes 14 dip units. The span covers the whole hint, so only the hint's
        // size changes and typed text keeps the view's own size.
        val ass = AbsoluteSizeSpan(14, true)//fontSize 字体大小
        ss.setSpan(ass, 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewCached<EditText>(R.id.et_phone).hint = ss
    }

    private fun setAbroadMode(isAbroad: Boolean) {
        findViewCached<RelativeLayout>(R.id.rl_country).visibility = if (isAbroad) View.VISIBLE else View.GONE
        findViewCached<CheckBox>(R.id.check_switch_abroad).isChecked = isAbroad
        // Replaces every existing filter on the field. Input is capped at 13 characters abroad and
        // 11 at home, which matches the upper bounds in isPhoneLengthValid.
        findViewCached<EditText>(R.id.et_phone).filters = arrayOf<InputFilter>(PhoneLengthFilter(isAbroad, if (isAbroad) 13 else 11))
    }

    private fun createPhoneTextWatcher(): TextWatcher {
        return object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear button is visible only while there is text.
                findViewCached<ImageButton>(R.id.ib_clear).visibility = if (TextUtils.isEmpty(s)) View.GONE else View.VISIBLE
                findViewCached<Button>(R.id.btn_sms_code).isEnabled = isPhoneLengthValid(s?.length ?: 0)
            }

            override fun afterTextChanged(s: Editable) {

            }
        }
    }

    private fun isPhoneLengthValid(phoneLength: Int): Boolean {
        val isAbroad = findViewCached<CheckBox>(R.id.check_switch_abroad).isChecked
        // For example, at home 10 characters disable the SMS button and 11 enable it; abroad 6
        // disable it and 7 through 13 enable it.
        return if (isAbroad) phoneLength in 7..13 else phoneLength == 11
    }

    private fun showErrorToast() {
        var message = ""
        try {
            val bundle = intent.extras
            // With no extras the !! throws, the catch logs it, the message stays empty, and no
            // toast appears.
            message = bundle!!.getString("Toast", "")
        } catch (e: Exception) {
            Log.e("FreeLoginActivity", "get403ErrorMessage error")
        }

        if (!TextUtils.isEmpty(message)) {
            // Shown with the application context rather than the activity.
            ToastUtils.showToast(applicationContext, message)
        }
    }

    private fun showBackButton() {
        // The back arrow stays hidden unless the caller passes showBack as true.
        val show = intent?.getBooleanExtra("showBack", false) ?: false
        findViewCached<ImageView>(R.id.iv_back).visibility = if (show) View.VISIBLE else View.GONE
    }


    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == countryRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Saved as "short,tel", the same format initCountryCode splits on the next launch.
                countryShort = data?.getStringExtra("short") ?: "HK"
                countryCode = data?.getStringExtra("tel") ?: "852"
                UserStore.setCountryCode(this, "$countryShort,$countryCode")
                findViewCached<TextView>(R.id.tv_country_short).text = countryShort
                // For example, tel "852" is shown as "+00852".
                findViewCached<TextView>(R.id.tv_country_code).text = "+00" + countryCode
            }
        }
    }

    private fun initActionAnimation() {
        //1、创建两个不同值的动画
        val llAnim = findViewCached<LinearLayout>(R.id.ll_anim)
        val y = llAnim.translationY
        // The form starts 37dp below its resting translationY and slides up to it.
        val animY1 = ObjectAnimator.ofFloat(findViewCached<LinearLayout>(R.id.ll_anim), "translationY", y + CommonUtils.dpToPx(this, 37f), y)

        // Fades from transparent to opaque at the same time.
        val animAlpha = ObjectAnimator.ofFloat(findViewCached<LinearLayout>(R.id.ll_anim), "alpha", 0f, 1f)

        //2、创建动画集
        val animSet = AnimatorSet()
        //3、可以一起执行，可以一先一后执行
        animSet.duration = 500
        // with() runs the slide and the fade together over the set's 500 ms.
        animSet.play(animY1).with(animAlpha)
        animSet.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must exist before initCountryCode and bindListeners look up views by id.
        setContentView(R.layout.activity_free_login)
        super.onCreate(savedInstanceState)
        // Created before bindListeners, so the tourist tap and WeChat callbacks can reach it.
        presenter = LoginPresenter(this)
        initCountryCode()
        bindListeners()
        //开启动画
        initActionAnimation()
        initLoadingDialog()
        showErrorToast()
        showBackButton()
        intent?.getBooleanExtra("isTouristComing", false)
        StatisticsReporter.track(pageId = "denglu_phone_page")

    }


    /**
     * Truncates input beyond max characters, as LengthFilter does.
     */
    internal class PhoneLengthFilter(isAbroad: Boolean, max: Int) : InputFilter.LengthFilter(max)

    /**
     * Looks each id up once and then serves it from viewCache. The cast is unchecked, so
     * requesting the wrong view type fails with a ClassCastException where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(key: Int): T = viewCache.getOrPut(key) { findViewById(key) } as T
}
