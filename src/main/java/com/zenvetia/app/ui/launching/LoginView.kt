package com.zenvetia.app.ui.launching

import android.content.Context
import com.zenvetia.core.ui.base.LoginChecker

/**
 * What a login screen exposes to its presenter, on top of the LoginChecker members.
 */
interface LoginView : LoginChecker {
    fun setAbroadChecked(isChecked: Boolean)
    fun clearPhoneInput()

    fun showMessage(msg: String?)

    fun showLoading()
    fun hideLoading()

    fun finishView()

    fun getContext() : Context
}
