/*
 * Binds the Flutter side to native code: configureFlutterEngine routes the NativeBridge method
 * channel to NativeBridgeHandler and hands the EventReminder stream's sink to EventReporter.
 * onCreate registers a receiver for the province and WeChat login broadcasts, stores the launch
 * link and starts the update check, and onDestroy removes the receiver. The privacy dialog answers
 * through DialogCallback: onAgree stores the consent and onDisagree closes the activity.
 */
package com.melsanor.piappleeng

import android.content.IntentFilter
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.zenvetia.app.ui.launching.DialogCallback
import com.zenvetia.app.ui.launching.PrivacyAgreementDialog
import com.zenvetia.core.utils.PreferenceHelper
import com.zenvetia.core.utils.UserStore
import com.zenvetia.core.version.VersionChecker
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Hosts the Flutter screens and joins their channels; asks for the privacy agreement until the
 * user has agreed.
 */
class MainActivity : FlutterFragmentActivity(), DialogCallback {
    /**
     * One receiver per activity, built with the same NativeBridgeHandler that the method channel
     * uses; onCreate registers it and onDestroy unregisters it, so the two must stay paired.
     */
    private val receiver = FreeStudyBroadcastReceiver(NativeBridgeHandler)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "com.melsanor.pappleeng/NativeBridge").setMethodCallHandler { call, result ->
            NativeBridgeHandler.setContext(this)
            NativeBridgeHandler.handleMethodCall(call, result)
        }
        EventChannel(messenger, "com.melsanor.pappleeng/EventReminder").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) = EventReporter.setSink(events)
            // EventReporter gets null once Dart stops listening, so it holds no sink for a closed
            // stream.
            override fun onCancel(arguments: Any?) = EventReporter.setSink(null)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter("com.freestudy.app.ACTION_SELECT_PROVINCE")
        filter.addAction("com.freestudy.app.ACTION_WE_CHAT_LOGIN")
        receiver.register(this, filter)
        if (!UserStore.isPrivacyConfirmed(this)) {
            PrivacyAgreementDialog().show(supportFragmentManager, "privacy")
        }
        // The link the app was started with, for Dart's "getRnSchemeUri".
        intent.data?.let { PreferenceHelper.getInstance().put("rnSchemeUri", it.toString()) }
        // The answer arrives later; VersionChecker only sets VersionUpdateEvent.currentEvent and
        // shows nothing here.
        VersionChecker.check(this)
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    /** The user agreed. */
    override fun onAgree(dialogFragment: DialogFragment) {
        UserStore.setConfirmPrivacy(this, true)
    }

    /** The user disagreed: the app closes. */
    override fun onDisagree() {
        finish()
    }
}
