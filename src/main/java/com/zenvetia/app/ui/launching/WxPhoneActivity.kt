/*
 * The screen takes a phone number in one of two modes: abroad mode shows a country picker and
 * accepts 7 to 13 digits, and the other mode accepts exactly 11. onCreate restores the abroad flag
 * and stored country from UserStore before binding listeners. Toggling the switch saves the flag,
 * clears the input and reapplies the mode. A text watcher enables the code button only for a
 * fitting length, and the button opens VerificationCodeActivity. Countries come back from
 * CountryCodeActivity through onActivityResult and are saved as "short,tel".
 */
package com.zenvetia.app.ui.launching

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.view.View
import com.zenvetia.core.ui.base.BaseActivity
import com.zenvetia.core.utils.UserStore
import com.zenvetia.core.utils.CommonUtils
import com.zenvetia.core.utils.StatisticsReporter
import com.zenvetia.core.utils.ToastUtils
import com.zenvetia.core.utils.UserActionLogger
import com.melsanor.piappleeng.R
import kotlinx.android.synthetic.main.activity_wx_phone.*

class WxPhoneActivity : BaseActivity(), View.OnClickListener {
    // Sent with the picker launch and matched again in onActivityResult to accept only that
    // result.
    private val countryRequestCode = 9999
    // These start as HK/852 and change only in onActivityResult, while initCountryCode writes the
    // stored country straight to the text views.
    private var countryShortName = "HK"
    private var countryTelCode = "852"

    // Setting isChecked here only fires the switch listener if the state actually changes, so the
    // listener's own call to this method does not loop.
    private fun setAbroadMode(isAbroad: Boolean) {
        if (isAbroad) {
            rl_country.visibility = View.VISIBLE
            check_switch_abroad.isChecked = true
            // Replaces all filters, so the typed length can never pass 13, the top of the range
            // checkPhoneLength accepts.
            et_phone.filters = arrayOf<InputFilter>(PhoneLengthFilter(true, 13))
        } else {
            rl_country.visibility = View.GONE
            check_switch_abroad.isChecked = false
            et_phone.filters = arrayOf<InputFilter>(PhoneLengthFilter(false, 11))
        }
    }

    // Checks length only and reads the switch rather than a field, so it follows setAbroadMode.
    // For example, 9 passes when abroad and fails otherwise.
    private fun checkPhoneLength(number: Int): Boolean {
        return if (check_switch_abroad.isChecked) {
            number in 7..13
        } else {
            number == 11
        }
    }

    private fun getTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                ib_clear.visibility =
                        if (TextUtils.isEmpty(s)) View.GONE else View.VISIBLE
                // Rechecked on every edit; null text counts as length 0, which disables the
                // button.
                btn_sms_code.isEnabled = checkPhoneLength(s?.length ?: 0)
            }

            override fun afterTextChanged(s: Editable?) {
            }

        }
    }

    @SuppressLint("SetTextI18n")
    private fun initCountryCode() {
        // The stored value needs at least one comma, as written by onActivityResult; "HK,852"
        // shows HK and +00852.
        if (UserStore.isAbroadPhone(this)) {
            val countryCode = UserStore.getCountryCode(this)
            val array = countryCode.split(",")
            tv_country_short.text = array[0]
            tv_country_code.text = "+00" + array[1]
        }
        setAbroadMode(UserStore.isAbroadPhone(this@WxPhoneActivity))
        styleHintText()
    }

    private fun bindListeners() {
        iv_back.setOnClickListener(this)
        ib_clear.setOnClickListener(this)
        btn_sms_code.setOnClickListener(this)
        tv_country_short.setOnClickListener(this)
        et_phone.addTextChangedListener(getTextWatcher())
        // Logs only when the field gains focus, not when it loses it.
        et_phone.onFocusChangeListener = View.OnFocusChangeListener { _, isFocused ->
            if (isFocused) {
                UserActionLogger.logAction(this@WxPhoneActivity, "click_input_moblie",
                        "bindingmoblie_page")
            }
        }
        // The number is cleared because the length rules differ between modes; the event is
        // reported only when switching abroad mode on.
        check_switch_abroad.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.id == R.id.check_switch_abroad) {
                UserStore.setAbroadPhone(this@WxPhoneActivity, isChecked)
                // Clearing runs the text watcher, which hides the clear button and disables the
                // code button.
                et_phone.text.clear()
                setAbroadMode(isChecked)
                if (isChecked) {
                    StatisticsReporter.reportEvent("click_abroad_login", "signpage")
                }
            }
        }
    }

    // 修改 hint 文字的大小
    private fun styleHintText() {
        // Applies a 14 dp size to the whole hint, leaving the typed text's size unchanged.
        val hintSpannable = SpannableString(et_phone.hint)
        // 设置字体大小
        hintSpannable.setSpan(AbsoluteSizeSpan(14, true), 0, hintSpannable.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        et_phone.hint = hintSpannable
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == countryRequestCode && resultCode == Activity.RESULT_OK) {
            // Missing extras fall back to HK/852, and the pair is saved comma-joined so
            // initCountryCode can split it on the next launch.
            countryShortName = data?.getStringExtra("short") ?: "HK"
            countryTelCode = data?.getStringExtra("tel") ?: "852"
            UserStore.setCountryCode(this@WxPhoneActivity, "$countryShortName,$countryTelCode")
            tv_country_short.text = countryShortName
            tv_country_code.text = "+00$countryTelCode"
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> {
                UserActionLogger.logAction(this@WxPhoneActivity,
                        "click_back", "bindingmoblie_page")
                finish()
            }
            R.id.ib_clear -> et_phone.text.clear()
            R.id.btn_sms_code -> {
                // 获取验证码
                UserActionLogger.logAction(this@WxPhoneActivity,
                        "click_get_code", "bindingmoblie_page")
                val phone = et_phone.text.toString().trim()
                // Abroad numbers skip CommonUtils.isPhoneNumber and rely only on the length gate
                // that enabled the button.
                if (check_switch_abroad.isChecked || CommonUtils.isPhoneNumber(phone)) {
                    val intent = VerificationCodeActivity.createIntent(this@WxPhoneActivity, phone,
                            "", 2)
                    startActivity(intent)
                } else {
                    ToastUtils.showLottieToast(this@WxPhoneActivity, R.raw.json_warning,
                            getString(R.string.login_phone_error_tips))
                }
            }
            R.id.tv_country_short -> {
                // 选择国家
                startActivityForResult(Intent(this@WxPhoneActivity, CountryCodeActivity
                ::class.java), countryRequestCode)
                StatisticsReporter.reportEvent("click_country_list", "signpage")
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // initCountryCode runs before bindListeners, so its switch change does not reach the
        // listener, which would clear the input and save the flag again.
        setContentView(R.layout.activity_wx_phone)
        super.onCreate(savedInstanceState)
        initCountryCode()
        bindListeners()
    }

    // Caps text through InputFilter.LengthFilter with maxLength, which setAbroadMode passes as 13
    // or 11.
    class PhoneLengthFilter(isAbroad: Boolean, maxLength: Int) : InputFilter.LengthFilter
    (maxLength)
}
