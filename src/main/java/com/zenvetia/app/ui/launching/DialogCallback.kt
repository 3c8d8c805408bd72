package com.zenvetia.app.ui.launching

import androidx.fragment.app.DialogFragment

/**
 * Lets a screen show or dismiss a DialogFragment through whatever implements this.
 */
interface DialogCallback {
    fun dismissDialog()
    fun showDialog(dialogFragment: DialogFragment)
}
