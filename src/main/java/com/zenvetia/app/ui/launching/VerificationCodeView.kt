/*
 * Collects a four-entry code through an input field whose text never stays. Each text change in
 * et_code is moved into the codes list and the field is emptied, while the delete key removes the
 * last entry. renderCodes copies up to four entries into tv_code1 to tv_code4, highlights the
 * divider under the next slot and reports complete or incomplete to the listener. codes is the
 * only state, and each change to it goes through renderCodes and updateHint.
 */
package com.zenvetia.app.ui.launching

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import com.zenvetia.core.utils.CollectionUtils
import com.melsanor.piappleeng.R
import kotlinx.android.synthetic.main.verification_code.view.*

class VerificationCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var inputMethodManager: InputMethodManager? = null
    private var onInputListener: OnInputListener? = null
    // Each entry is the whole text from one change, so a paste adds the full pasted string as a
    // single entry; the size never goes past 4.
    private val codes: ArrayList<String> = ArrayList()

    interface OnInputListener {
        fun onCodeComplete(code: String)
        fun onCodeIncomplete()
        fun onFocusChanged(hasFocus: Boolean)
    }

    init {
        initView()
    }

    private fun setupInputListeners() {
        et_code?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // setText re-enters this callback with empty text, which only refreshes the hint;
                // input arriving when four entries are already held is discarded.
                if ((s?.length ?: 0) > 0) {
                    et_code?.setText("")
                    if (4 > codes.size) {
                        codes.add(s.toString())
                        renderCodes()
                    }
                }
                updateHint()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        et_code?.setOnKeyListener(object : OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Consumes only the key-down of delete while entries exist; returning false
                    // lets the field handle every other key.
                    if (event?.action == KeyEvent.ACTION_DOWN && 0 < codes.size) {
                        codes.removeAt(codes.size - 1)
                        updateHint()
                        renderCodes()
                        return true
                    }
                }
                return false
            }
        })

        et_code?.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // The activity uses this to log focus gains.
                onInputListener?.onFocusChanged(hasFocus)
            }

        }

    }

    private fun initView() {
        inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Inflates before setupInputListeners, because et_code is looked up inside this view and
        // the ?. calls would skip the wiring if it were absent.
        LayoutInflater.from(context).inflate(R.layout.verification_code, this)
        setupInputListeners()
    }

    private fun updateDividers() {
        val defaultColor = Color.parseColor("#CCCCCC")
        val selectColor = Color.parseColor("#888888")
        v1?.setBackgroundColor(defaultColor)
        v2?.setBackgroundColor(defaultColor)
        v3?.setBackgroundColor(defaultColor)
        v4?.setBackgroundColor(defaultColor)
        // The highlighted divider marks slot codes.size, e.g. two entries highlight v3; with 3 or
        // 4 entries v4 stays highlighted.
        if (0 == codes.size) {
            v1?.setBackgroundColor(selectColor)
        }
        if (1 == codes.size) {
            v2?.setBackgroundColor(selectColor)
        }
        if (2 == codes.size) {
            v3?.setBackgroundColor(selectColor)
        }
        if (3 <= codes.size) {
            v4?.setBackgroundColor(selectColor)
        }
    }

    private fun updateHint() {
        et_code?.hint =
            if (CollectionUtils.isEmpty(codes)) context.getString(R.string.verification_code_hint) else ""
    }

    private fun getPhoneCode(): String {
        val code = StringBuilder()
        for (entry in codes) {
            code.append(entry)
        }
        return code.toString()
    }

    private fun dispatchCodeState() {
        val listener = onInputListener ?: return
        // Runs after every render, so onCodeComplete fires each time the count reaches 4, and
        // onCodeIncomplete fires on every other change, including clearCode.
        if (4 == codes.size) {
            listener.onCodeComplete(getPhoneCode())
        } else {
            listener.onCodeIncomplete()
        }
    }

    private fun renderCodes() {
        val code1 = if (codes.size >= 1) codes[0] else ""
        val code2 = if (codes.size >= 2) codes[1] else ""
        val code3 = if (codes.size >= 3) codes[2] else ""
        val code4 = if (codes.size >= 4) codes[3] else ""
        tv_code1?.text = code1
        tv_code2?.text = code2
        tv_code3?.text = code3
        tv_code4?.text = code4
        updateDividers()
        dispatchCodeState()
    }

    fun clearCode() {
        codes.clear()
        renderCodes()
        updateHint()
    }

    fun showKeyboard() {
        if (null == inputMethodManager) return
        // Posted to et_code's queue 200 ms later; returns early when no InputMethodManager was
        // obtained.
        et_code?.postDelayed({
            inputMethodManager?.showSoftInput(et_code, 0)
        }, 200)
    }

    fun setOnInputListener(onInputListener: OnInputListener) {
        this.onInputListener = onInputListener
    }



}
