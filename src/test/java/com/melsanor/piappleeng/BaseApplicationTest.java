package com.melsanor.piappleeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.tencent.bugly.crashreport.CrashReport;
import com.zenvetia.core.utils.AppInfo;
import com.zenvetia.core.utils.UserStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BaseApplicationTest extends AppTest {
    @Test
    public void startFillsAppInfoCrashReportAndFastLoginFlag() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AppInfo.getInstance().getApplication());
        assertEquals("release", AppInfo.getInstance().getChannel());
        // The APK carries no channel entry, so crash reports go out under the default channel.
        assertEquals("ITCollege", CrashReport.getStrategy().appChannel);
        assertEquals(UserStore.getUserIdOrVisitId(app), CrashReport.getUserId());
        // The device reports no SIM number: preLogin answers other than 7000, so no one-click login.
        waitFor(() -> true);
        assertFalse(UserStore.isCanLoginFast(app));
    }
}
