/*
 * Shares content to WeChat through the open SDK. shareImage checks that the app is installed and
 * sends an image with a thumbnail to the timeline scene, while shareMiniProgram sends a mini
 * program card with a size-bounded JPEG thumbnail to a chat session. Each request gets a fresh
 * IWXAPI and a transaction id from createTransaction, and a null bitmap is replaced by the
 * launcher icon.
 */
package com.zenvetia.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvetia.core.WeChatConfig;
import com.zenvetia.core.net.NetEnv;
import com.melsanor.piappleeng.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class WeChatShare {

    /**
     * Resolved once when the class loads, so AppInfo.getInstance must already be usable before any
     * method here runs.
     */
    private final static String wechatLabel = AppInfo.getInstance().getString(R.string.core_wechat);

    /**
     * A null type gives only the current time in milliseconds; otherwise the type is prefixed,
     * such as img followed by the millisecond count.
     */
    private static String createTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    /**
     * Looks for one exact package name in the installed list; when it is absent, a toast asks the
     * user to install the app and false is returned.
     */
    private static boolean isWeChatInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled = false;
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if ("com.tencent.mm".equals(pn)) {
                    isInstalled = true;
                    break;
                }
            }
        }

        if (!isInstalled) {
            ToastUtils.showToast(context, context.getString(R.string.core_please_install) + wechatLabel);
        }

        return isInstalled;
    }

    private static byte[] compressThumbnail(Bitmap bitmap, int maxSize) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        int quality = 90;
        // Quality drops by 10 after each try, so after the first pass at 100 the tries run 90, 80
        // down to 0; the last bytes are returned even if still above maxSize.
        while (output.toByteArray().length > maxSize && quality >= 0) {
            output.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            quality -= 10;
        }
        return output.toByteArray();
    }

    public static void shareImage(Context context, Bitmap bitmap) {
        // The install prompt comes from isWeChatInstalled; nothing is sent then.
        if (!isWeChatInstalled(context)) {
            return;
        }

        sendImage(context, bitmap, SendMessageToWX.Req.WXSceneTimeline);
    }

    private static void sendImage(Context context, Bitmap bitmap, int scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WeChatConfig.APP_ID, true);
        // The launcher icon is decoded on every call, even when a bitmap is passed.
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        if (bitmap == null) bitmap = b;

        WXImageObject imageObject = new WXImageObject(bitmap);
        Bitmap thumbBmp = CommonUtils.compressBitmap(bitmap, 32768);
        WXMediaMessage msg = new WXMediaMessage(imageObject);
        msg.setThumbImage(thumbBmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransaction("img");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    public static void shareMiniProgram(Context context, String webPageUrl, String userName, String path, String title, String description, Bitmap bmp, int maxSize) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, WeChatConfig.APP_ID, true);
        WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
        // An empty URL is replaced by a fixed fallback page.
        miniProgramObject.webpageUrl = webPageUrl.isEmpty() ? "http://mobile.company.example/activity/mlink_upgrade/goToJumpPage?mlinkId=354439" : webPageUrl;
        // The WeChat environment must be a numeric string, because it is parsed as the mini program type.
        miniProgramObject.miniprogramType = Integer.parseInt(NetEnv.getWeChatEnv());
        miniProgramObject.userName = userName;     // 小程序原始id
        miniProgramObject.path = path;            //小程序页面路径
        WXMediaMessage msg = new WXMediaMessage(miniProgramObject);
        msg.title = title;                    // 小程序消息title
        msg.description = description;               // 小程序消息 description

        if (bmp == null) bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        // maxSize is in KB while compressThumbnail takes bytes, so 32 becomes 32768.
        msg.thumbData = compressThumbnail(bmp, maxSize * 1024);   // 小程序消息 thumbData

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransaction("miniProgram");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;  // 目前支持会话
        api.sendReq(req);
    }
}
