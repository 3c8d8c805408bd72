/*
 * Copies plain text to the system clipboard, using the content ClipboardManager with a ClipData on
 * API 11 and above and the older text ClipboardManager below it.
 */
package com.zenvetia.core.utils;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;

/**
 * 剪切板工具
 */
public class ClipboardUtils {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void copyText(Context context, String text) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is a fixed string; only the text comes from the caller.
            ClipData clip = ClipData.newPlainText("label", text);
            if ( clipboard != null ) {
                clipboard.setPrimaryClip(clip);
            }
        } else {
            android.text.ClipboardManager clipboard =
                    (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
    }
}
