package com.zenvetia.app.ui.launching

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.zenvetia.core.WebPageBuilder
import com.melsanor.piappleeng.R
import com.melsanor.piappleeng.databinding.DialogPrivacyAgreementBinding

/**
 * A non-cancelable dialog with links to the agreements. The choice goes to listener, or to the
 * hosting context when that implements DialogCallback.
 */
class PrivacyAgreementDialog : DialogFragment() {

    lateinit var mViewBinding: DialogPrivacyAgreementBinding

    var listener: DialogCallback? = null

    val userAgreementTitle = "《用户协议》"
    val privacyPolicyTitle = "《隐私政策》"


    private fun dialogSetting() {
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.window?.attributes = dialog?.window?.attributes?.apply {
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        isCancelable = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only before the dialog is created, which is why it is called in
        // onCreate.
        setStyle(STYLE_NORMAL,R.style.commonDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the Dialog layout using ViewBinding.
        mViewBinding = DialogPrivacyAgreementBinding.inflate(LayoutInflater.from(requireContext()))
        return mViewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set dialog settings; the dialog exists by now.
        dialogSetting()
        // Get the full privacy content string.
        val fullPrivacyText = SpannableStringBuilder()
        val privacyContent = getString(R.string.dialog_privacy_content)
        fullPrivacyText.append(privacyContent)

        // Find the index of the user agreement title in the full content.
        val userAgreementIndex = privacyContent.indexOf(userAgreementTitle)
        if (userAgreementIndex > -1) {
            // Apply the LinkSpan to the user agreement title.
            fullPrivacyText.setSpan(LinkSpan {
                // Open the user agreement web page.
                WebPageBuilder().apply {
                    // The page title drops the book-title marks, giving 用户协议.
                    setTitle(userAgreementTitle.removePrefix("《").removeSuffix("》"))
                    setUrl("http://store.example/index/sdjgfwxy.html")
                    start(requireContext())
                }
            }, userAgreementIndex, userAgreementIndex + userAgreementTitle.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // Find the index of the privacy policy title in the full content.
        val privacyPolicyIndex = privacyContent.indexOf(privacyPolicyTitle)
        if (privacyPolicyIndex > -1) {
            // Apply the LinkSpan to the privacy policy title.
            fullPrivacyText.setSpan(LinkSpan {
                // Open the privacy policy web page.
                WebPageBuilder().apply {
                    setTitle(privacyPolicyTitle.removePrefix("《").removeSuffix("》"))
                    setUrl("https://h-bd.example/#/secretsAgreement")
                    start(requireContext())
                }
            }, privacyPolicyIndex, privacyPolicyIndex + privacyPolicyTitle.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // Set the privacy content with links to the TextView.
        mViewBinding.privacyContent.text = fullPrivacyText
        // Without LinkMovementMethod, ClickableSpan clicks are not delivered.
        mViewBinding.privacyContent.movementMethod=LinkMovementMethod.getInstance()
        // Removes the coloured block drawn behind a pressed link.
        mViewBinding.privacyContent.highlightColor = Color.TRANSPARENT

        mViewBinding.agreeBtn.setOnClickListener {
            // An explicit listener takes precedence over the host context.
            if (listener != null) {
                listener?.onAgree(this@PrivacyAgreementDialog)
            } else {
                (context as? DialogCallback)?.onAgree(this@PrivacyAgreementDialog)
            }
            // Dismisses after the callback, even when no receiver was found.
            dismiss()
        }

        mViewBinding.disagreeBtn.setOnClickListener {
            (listener ?: (context as? DialogCallback))?.onDisagree()
            dismiss()
        }

        isCancelable = false
    }

    // Custom ClickableSpan implementation for handling link clicks.
    class LinkSpan(private val click: () -> Unit) : ClickableSpan() {
        override fun onClick(widget: View) {
            click.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            // The colour and underline are set after super, which applies the default link style.
            super.updateDrawState(ds)
            // Set link color and remove underline.
            ds.color = Color.parseColor("#2B82FE")
            ds.isUnderlineText = false
        }
    }
}
