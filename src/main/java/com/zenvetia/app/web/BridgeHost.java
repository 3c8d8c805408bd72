/*
 * Callbacks a screen hosting the web page implements so the JavaScript bridge can run UI work and
 * change its window: alerts, title, sharing, back and close buttons.
 */
package com.zenvetia.app.web;

public interface BridgeHost {
    void runOnUiThread(Runnable runnable);

    void showAlert(boolean showDialog, String title, String content);

    void setTitle(String title);

    void closeWindow();

    void setShareCallback(String succeedCallback);

    void setShareButtonVisible(boolean visible);

    void hideBackButton();
    void hideCloseButton();
}
