/*
 * Callbacks a login screen implements to receive account-check, SMS-code and login outcomes and
 * messages to show, and to supply a Context.
 */
package com.zenvetia.app.ui.launching

import android.content.Context
import com.zenvetia.core.ui.base.LoginChecker

interface LoginView : LoginChecker {
    fun onAccountChecked(isNewAccount: Boolean)
    fun onWechatNotBound()

    fun showMessage(msg: String?)

    fun onLoginSuccess()
    fun onSmsSent()

    fun onSmsCodeVerified()

    fun getContext() : Context
}
