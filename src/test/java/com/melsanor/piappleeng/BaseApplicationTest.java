/*
 * Checks what BaseApplication leaves behind once it starts: AppInfo, the crash-report channel and
 * user, the action log file, the order of the HTTP network interceptors, and fast login once a
 * ready SIM with a number is reported.
 */
package com.melsanor.piappleeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.TelephonyManager;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.tencent.bugly.crashreport.CrashReport;
import com.zenvetia.core.net.security.SecurityCheckInterceptor;
import com.zenvetia.core.net.security.SecurityInterceptor;
import com.zenvetia.core.net.sign.SignInterceptor;
import com.zenvetia.core.utils.AppInfo;
import com.zenvetia.core.utils.UserActionLogger;
import com.zenvetia.core.utils.UserStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Interceptor;

public class BaseApplicationTest extends AppTest {
    @Test
    public void startFillsAppInfoAndCrashReport() {
        // Robolectric creates the manifest's application before the test runs; the cast fails if
        // it is not BaseApplication.
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AppInfo.getInstance().getApplication());
        assertEquals("release", AppInfo.getInstance().getChannel());
        // The APK carries no channel entry, so crash reports go out under the default channel.
        assertEquals("ITCollege", CrashReport.getStrategy().appChannel);
        // The crash-report user is the same id that UserStore gives, either a user id or a visit
        // id.
        assertEquals(UserStore.getUserIdOrVisitId(app), CrashReport.getUserId());
    }

    @Test
    public void startPreparesLoggingAndHttpAndAllowsFastLoginWithASimNumber() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        assertNotNull(UserActionLogger.findLogFile());
        List<Class<?>> chain = new ArrayList<>();
        // Collects the interceptor classes in chain order.
        for (Interceptor i : d.f.a.a.a.g().networkInterceptors()) chain.add(i.getClass());
        // The order is asserted exactly: SecurityInterceptor must come before
        // SecurityCheckInterceptor, which rejects unmarked plain bodies.
        assertEquals(Arrays.asList(StethoInterceptor.class, SecurityInterceptor.class, SignInterceptor.class,
                SecurityCheckInterceptor.class), chain);
        // JVerification answers once the main looper runs: by then the device reports a SIM with its number.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setLine1Number("13800138000");
        // Polls the main looper for up to ten seconds until UserStore reports that fast login is
        // possible.
        waitFor(() -> UserStore.isCanLoginFast(app));
    }
}
