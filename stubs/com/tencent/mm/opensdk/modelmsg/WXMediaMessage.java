// Stand-in for the WeChat OpenSDK: a shared message (title, description, thumbnail, media object).
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * Empty here, so thumbData stays unset; the OpenSDK fills thumbData from the bitmap.
     */
    public void setThumbImage(Bitmap bitmap) {
    }

    public interface IMediaObject {
    }
}
