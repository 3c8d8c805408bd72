/*
 * Adds nothing to LoginPresenter; it only narrows the view type to WxPhoneView.
 */
package com.zenvetia.app.ui.launching

class WxPhonePresenter(private val view: WxPhoneView) : LoginPresenter(view)
