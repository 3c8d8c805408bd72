// Stand-in for the WeChat OpenSDK: WeChat's answer, carried to the app's WXEntryActivity in the intent extras (wx_*).
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    /**
     * The OpenSDK's BaseResp also has errStr, absent here.
     */
    public int errCode;
    public String transaction;
    public String openId;

    public abstract int getType();

    public void toBundle(Bundle b) {
        b.putInt("wx_type", getType());
        b.putInt("wx_errCode", errCode);
        b.putString("wx_transaction", transaction);
        b.putString("wx_openId", openId);
    }

    public void fromBundle(Bundle b) {
        errCode = b.getInt("wx_errCode");
        transaction = b.getString("wx_transaction");
        openId = b.getString("wx_openId");
    }

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
        int ERR_BAN = -6;
    }
}
