/*
 * Adds no members to LoginView; it gives WxPhonePresenter its own view type.
 */
package com.zenvetia.app.ui.launching

interface WxPhoneView : LoginView
