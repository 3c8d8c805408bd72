/*
 * Sets up process-wide services when the Flutter application starts. It records itself and a fixed
 * channel in AppInfo, gives WebView a per-process data directory, then runs crash reporting,
 * action-log, network and JVerification setup in that order. JVerification setup works through
 * callbacks, not in one pass: init, then a pre-login, and its outcome ends up as the fast-login
 * flag in UserStore.
 */
package com.melsanor.piappleeng

import android.app.Application
import android.os.Build
import android.webkit.WebView
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.PreLoginListener
import cn.jiguang.verifysdk.api.RequestCallback
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.zenvetia.core.net.security.SecurityCheckInterceptor
import com.zenvetia.core.net.security.SecurityInterceptor
import com.zenvetia.core.net.sign.SignInterceptor
import com.zenvetia.core.utils.AppInfo
import com.zenvetia.core.utils.CommonUtils
import com.zenvetia.core.utils.UserActionLogger
import com.zenvetia.core.utils.UserStore
import com.tencent.bugly.crashreport.CrashReport
import io.flutter.app.FlutterApplication
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class BaseApplication : FlutterApplication() {
    override fun onCreate() {
        super.onCreate()

        // Filled before initAll, so AppInfo already holds this instance and channel when the setup
        // steps run.
        AppInfo.getInstance().application = this
        AppInfo.getInstance().channel = "release"

        // Must come before any WebView is created in this process, because Android rejects
        // setDataDirectorySuffix once WebView has been initialised.
        setWebViewDataDirectorySuffix()

        initAll()

    }

    private fun initAll() {
        initCrashReport()
        initActionLog()
        initNetwork()
        initJVerification()
    }

    private fun initCrashReport() {
        // 腾讯bugly
        val userStrategy = CrashReport.UserStrategy(this)
        userStrategy.appChannel = CommonUtils.getChannelName(this)
        userStrategy.appPackageName = packageName

        if ("debug" == "release") {
            userStrategy.appVersion = "2.3.0 :  BuildConfig.branchName"
            CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_QA_APP_ID", false, userStrategy)
        } else {
            userStrategy.appVersion = "2.3.0"
            CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false, userStrategy)
        }

        CrashReport.setUserId(UserStore.getUserIdOrVisitId(this))
    }

    private fun initJVerification() {

        JVerificationInterface.setDebugMode(false)
        // init answers through the callback. Only code 8000 goes on to the availability check and
        // pre-login; any other code leaves the fast-login flag as it was.
        JVerificationInterface.init(
            this,
            object : RequestCallback<String> {
                override fun onResult(code: Int, msg: String) {
                    if (code == 8000) {
                        val verifyEnable = JVerificationInterface.checkVerifyEnable(this@BaseApplication)
                        if (verifyEnable) {
                            JVerificationInterface.preLogin(
                                this@BaseApplication, 5000, object : PreLoginListener {
                                    override fun onResult(code: Int, msg: String) {
                                        // Fast login is stored as available only when pre-login
                                        // returns 7000; any other result stores false.
                                        UserStore.setCanLoginFast(applicationContext, code == 7000)
                                    }
                                }
                            )
                        }
                    }
                }
            }
        )
    }

    private fun initNetwork() {
        // Connect timeout is 20 s and read timeout is 30 s, and failed connections are not
        // retried. Network interceptors see each request in the order added (Stetho, security,
        // sign, security check) and the response in reverse, so reordering them changes what each
        // one sees.
        val okHttpClientBuilder = OkHttpClient.Builder()
            .connectTimeout(20 * 1000L, TimeUnit.MILLISECONDS)
            .readTimeout(30 * 1000L, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .addNetworkInterceptor(StethoInterceptor())
            .addNetworkInterceptor(SecurityInterceptor())
            .addNetworkInterceptor(SignInterceptor())
            .addNetworkInterceptor(SecurityCheckInterceptor())
        // The built client is handed to d.f.a.a.a.f; the builder is not kept.
        d.f.a.a.a.f(okHttpClientBuilder.build())
    }

    private fun initActionLog() {
        // An exception from creating the log directory is swallowed, so onCreate still goes on to
        // initNetwork and initJVerification.
        try {
            UserActionLogger.initLogDir()
        } catch (e: Exception) {
        }
    }

    private fun setWebViewDataDirectorySuffix() {
        // setDataDirectorySuffix exists only from API 28, so older versions keep the shared
        // WebView directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android8.1以下不对WebView目录加后缀
            val processName = Application.getProcessName()
            // A process whose name matches neither listed name uses its full name as the suffix.
            // For example, a process named app:web stores WebView data under suffix app:web, apart
            // from other processes.
            if ("com.melsanor.pappleeng" != processName
                && "com.melsanor.pappleeng.debug" != processName
            ) {
                WebView.setDataDirectorySuffix(processName)
            }
        }
    }
}
