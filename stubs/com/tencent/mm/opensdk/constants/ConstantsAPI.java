// Stand-in for the WeChat OpenSDK: the request/response types.
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
    public static final int COMMAND_SUBSCRIBE_MESSAGE = 3;
    public static final int COMMAND_LAUNCH_WX_MINIPROGRAM = 4;
}
