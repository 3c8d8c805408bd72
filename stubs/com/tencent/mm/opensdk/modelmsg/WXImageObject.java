// Stand-in for the WeChat OpenSDK: an image to share.
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    /**
     * The bitmap is ignored, unlike the OpenSDK, which keeps it as compressed image bytes.
     */
    public WXImageObject(Bitmap bitmap) {
    }
}
