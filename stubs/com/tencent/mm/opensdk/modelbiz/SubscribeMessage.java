// Stand-in for the WeChat OpenSDK: one-time subscription to a template message.
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * The OpenSDK class also has a Req for asking; only Resp is here.
 */
public class SubscribeMessage {
    public static class Resp extends BaseResp {
        public String action;
        public int scene;
        public String templateID;
        public String reserved;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE;
        }

        @Override
        public void toBundle(Bundle b) {
            super.toBundle(b);
            b.putString("wx_action", action);
            b.putInt("wx_scene", scene);
            b.putString("wx_templateID", templateID);
            b.putString("wx_reserved", reserved);
        }

        @Override
        public void fromBundle(Bundle b) {
            super.fromBundle(b);
            action = b.getString("wx_action");
            scene = b.getInt("wx_scene");
            templateID = b.getString("wx_templateID");
            reserved = b.getString("wx_reserved");
        }
    }
}
