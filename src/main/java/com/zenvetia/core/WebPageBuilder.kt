/*
 * Chained setters store options, buildIntent turns them into an Intent, and start targets
 * ZenvetiaWebActivity and launches it with the given Context. Only non-empty strings and true
 * flags are written, so unset options leave those extras absent.
 */
package com.zenvetia.core

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.zenvetia.app.web.ZenvetiaWebActivity

/**
 * Collects options for ZenvetiaWebActivity; the setters return the builder so calls can be chained.
 */
class WebPageBuilder {

    private var title: String = ""
    private var url: String = ""
    private var clickBackToHome: Boolean = false
    private var newTaskFlag: Boolean = false
    private var showShareButton: Boolean = false

    /**
     * Empty strings and false flags add nothing, so the receiver sees missing extras rather than
     * empty or false values; calling only setUrl yields a single "url" extra.
     */
    fun buildIntent(): Intent {
        val params = Intent()
        if (!TextUtils.isEmpty(url)) {
            params.putExtra("url", url)
        }
        if (!TextUtils.isEmpty(title)) {
            params.putExtra("title", title)
        }
        if (clickBackToHome) {
            params.putExtra("clickBackToHome", clickBackToHome)
        }

        if (newTaskFlag) {
            // NEW_TASK lets start work from a non-Activity Context, and CLEAR_TOP removes
            // activities above an existing instance of the target.
            params.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        if (showShareButton) {
            params.putExtra("isShowShareBtn", showShareButton)
        }
        return params
    }

    fun start(context: Context) {
        val intent = buildIntent()
        // buildIntent leaves the component unset, so a caller using it alone must choose the
        // target activity.
        intent.setClass(context, ZenvetiaWebActivity::class.java)
        context.startActivity(intent)
    }

    fun setTitle(title: String): WebPageBuilder {
        this.title = title
        return this
    }

    fun setUrl(url: String): WebPageBuilder {
        this.url = url
        return this
    }

    fun setClickBackToHome(clickBackToHome: Boolean): WebPageBuilder {
        this.clickBackToHome = clickBackToHome
        return this
    }

    fun setNewTaskFlag(newTaskFlag: Boolean): WebPageBuilder {
        this.newTaskFlag = newTaskFlag
        return this
    }

    fun setShowShareButton(showShareButton: Boolean): WebPageBuilder {
        this.showShareButton = showShareButton
        return this
    }
}
