package com.zenvetia.app.ui.launching

import androidx.fragment.app.DialogFragment

/**
 * Receives the answer to PrivacyAgreementDialog: onAgree when the user agrees, onDisagree when not.
 */
interface DialogCallback {
    fun onDisagree()
    fun onAgree(dialogFragment: DialogFragment)
}
