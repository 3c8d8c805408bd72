/*
 * Shows one web page in a WebView under a custom toolbar, with a JavaScript bridge, a file chooser
 * and a relay for WeChat sign-in results. onCreate reads the launch Intent (URL, title, share and
 * back-to-home flags) and swaps placeholder token query values for encrypted user identifiers. It
 * then configures the WebView and its clients, loads the URL and registers a receiver for WeChat
 * login broadcasts. The page calls back through WebAppBridge into the BridgeHost methods here,
 * which change the toolbar and set exit-dialog state that handleBack checks. File uploads keep the
 * WebView's pending callback until onActivityResult answers request code 273.
 */
package com.zenvetia.app.web;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenvetia.core.net.security.CryptoUtils;
import com.zenvetia.core.ui.base.BaseActivity;
import com.zenvetia.core.utils.AppInfo;
import com.zenvetia.core.utils.CommonDialog;
import com.zenvetia.core.utils.EmuiUtils;
import com.zenvetia.core.utils.PreferenceHelper;
import com.zenvetia.core.utils.ToastUtils;
import com.zenvetia.core.utils.UserActionLogger;
import com.zenvetia.core.utils.UserStore;
import com.melsanor.piappleeng.FreeStudyBroadcastReceiver;
import com.melsanor.piappleeng.MainActivity;
import com.melsanor.piappleeng.R;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class ZenvetiaWebActivity extends BaseActivity implements BridgeHost, FreeStudyBroadcastReceiver.WeChatLoginListener {
    private TextView titleView;
    private String initUrl;
    WebView webView;
    private ProgressBar progressBar;

    /**
     * Set from the "isShowShareBtn" extra; only used to decide the share button's visibility at
     * start-up.
     */
    private boolean shareEnabled = false;
    /**
     * Becomes true after the first onPageFinished and never resets; it is returned to the caller
     * as the "isLoadFinished" result extra.
     */
    private boolean loadFinished = false;
    /**
     * When true, back with no history and close both start MainActivity instead of finishing with
     * a result.
     */
    private boolean backToHome = false;
    /**
     * Set together with dialogTitle and dialogMessage by showAlert; while true, every back press
     * shows the exit dialog instead of navigating.
     */
    private boolean showDialog;
    private String dialogTitle;
    private String dialogMessage;
    private View shareButton;
    private String hitUrl;
    private ArrayList<String> imageUrls = new ArrayList<>();
    private WebView.HitTestResult hitTestResult;
    private WebAppBridge jsBridge;
    private FreeStudyBroadcastReceiver weChatLoginReceiver;

    /**
     * Pending callback from onShowFileChooser. It must be answered exactly once and is cleared
     * after handleFileChooserResult delivers the picked URIs or null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMessage;

    public ZenvetiaWebActivity() {
        AppInfo.getInstance().getString(R.string.core_zenvetia);
        new JSONObject();
        new JSONObject();
    }

    private void appendUserAgent() {
        // Appends a fixed app marker to the WebView's default user agent so pages can detect the
        // app. Each call appends again, so it is called once, from onCreate.
        String userAgent = webView.getSettings().getUserAgentString();
        userAgent += " zenvetia 2.3.0-android";
        webView.getSettings().setUserAgentString(userAgent);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) return;

        // shareButton is only non-null here if bindBackButton has already run; otherwise the
        // visibility is left as the layout defines it.
        shareEnabled = intent.getBooleanExtra("isShowShareBtn", false);
        if (shareButton != null) {
            shareButton.setVisibility(shareEnabled ? View.VISIBLE : View.INVISIBLE);
        }
        initUrl = intent.getStringExtra("url");
        String title = intent.getStringExtra("title");

        String tokenType = intent.getStringExtra("tokenType");
        backToHome = intent.getBooleanExtra("clickBackToHome", false);
        // Without a URL, the method returns before any title is applied, so both the tokenType
        // title and the "title" extra are ignored.
        if(initUrl == null){
            return;
        }
        // 处理 token
        if(tokenType != null){
            // Titles set here are overwritten at the end if the "title" extra or a token title is
            // non-empty. For example, tokenType WELFARE with title extra "News" ends up showing
            // "News".
            switch (tokenType){
                case "WELFARE":
                    setTitle(AppInfo.getInstance().getString(R.string.usercenter_web_title_welfare));
                    break;
                case "EXAM":
                    setTitle(AppInfo.getInstance().getString(R.string.usercenter_web_title_exam));
                    break;
            }
        }

        Uri uri = Uri.parse(initUrl);
        // The token query value selects both a title and which identifier is encrypted. "0" and
        // "1" use the phone number with PRIMARY_KEY, "2" uses the user or visitor id with
        // SECONDARY_KEY, and any other value leaves the URL unchanged.
        String token = uri.getQueryParameter("token");
        if (token != null) {
            if ("0".equals(token)) {
                title = AppInfo.getInstance().getString(R.string.usercenter_web_title_token0);
                if (UserStore.isLoggedIn(this)) {
                    try {
                        String encrypt = CryptoUtils.encrypt(UserStore.getPhoneNum(this), CryptoUtils.PRIMARY_KEY);
                        if (encrypt != null) {
                            initUrl = initUrl.replace("token=0", "token=" + encrypt);
                        }
                    } catch (Exception e) {
                        // keep the placeholder token
                    }
                }
            } else if ("1".equals(token)) {
                title = AppInfo.getInstance().getString(R.string.usercenter_web_title_token1);
                if (UserStore.isLoggedIn(this)) {
                    try {
                        String encrypt = CryptoUtils.encrypt(UserStore.getPhoneNum(this), CryptoUtils.PRIMARY_KEY);
                        if (encrypt != null) {
                            initUrl = initUrl.replace("token=1", "token=" + encrypt);
                        }
                    } catch (Exception e) {
                        // keep the placeholder token
                    }
                }
            } else if ("2".equals(token)) {
                title = AppInfo.getInstance().getString(R.string.usercenter_web_title_token2);
                if (UserStore.isLoggedIn(this)) {
                    try {
                        String encrypt = CryptoUtils.encrypt(UserStore.getUserIdOrVisitId(this), CryptoUtils.SECONDARY_KEY);
                        if (encrypt != null) {
                            initUrl = initUrl.replace("token=2", "token=" + encrypt);
                        }
                    } catch (Exception e) {
                        // keep the placeholder token
                    }
                }
            } else if ("exam".equals(token)) {
                // Unlike the numeric tokens, "exam" is encrypted without a login check, using
                // whatever getUserIdOrVisitId returns.
                try {
                    String encrypt = CryptoUtils.encrypt(UserStore.getUserIdOrVisitId(this), CryptoUtils.EXAM_KEY);
                    if (encrypt != null) {
                        initUrl = initUrl.replace("token=exam", "token=" + encrypt);
                    }
                } catch (Exception e) {
                    // keep the placeholder token
                }
            }
        }

        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
    }

    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);//js可用
        // Pages are always fetched from the network rather than the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, HTTPS pages may not load any HTTP sub-resources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        jsBridge = new WebAppBridge(this, webView);
        // Exposes WebAppBridge to page scripts as the global JSBridge object, with this activity
        // as the host that its calls act on.
        webView.addJavascriptInterface(jsBridge, "JSBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
                loadFinished = true;
                // The close button appears only once there is history to go back through, so a
                // single-page session shows just the back arrow.
                if (webView.canGoBack()) {
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    closeButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书错误时不再继续加载
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL starting with "mobile" is consumed: returning true stops the WebView
                // from navigating, and nothing else handles it.
                if(url != null && url.startsWith("mobile")) {
                    return true;
                }else if(parseCommunityUrl(url, false)){
                    return  true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage){
                return super.onConsoleMessage(consoleMessage);
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Only the site the page was opened on gets the camera or microphone; others are denied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && initUrl != null
                        && TextUtils.equals(request.getOrigin().getHost(), Uri.parse(initUrl).getHost())) {
                    request.grant(request.getResources());
                } else {
                    super.onPermissionRequest(request);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress){
                // At 100 the bar hides; any lower value shows it again, so each new navigation
                // brings it back.
                if(newProgress == 100){
                    progressBar.setVisibility(View.GONE);
                }else{
                    if(progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override //Android 5.0+
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true commits this activity to answering the callback later;
                // handleFileChooserResult answers it with the picked URIs or null.
                ZenvetiaWebActivity.this.filePathCallback = filePathCallback;
                ZenvetiaWebActivity.this.openFileChooser();
                return true;
            }


        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (webView == null) {
                    return false;
                }
                // Long presses only react to images. Returning true consumes the press so the
                // WebView's own long-press handling does not run; every other case returns false.
                hitTestResult = webView.getHitTestResult();
                // 如果是图片类型或者是带有图片链接的类型
                if (hitTestResult == null) return false;
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    hitUrl = hitTestResult.getExtra();
                    imageUrls.clear();
                    imageUrls.add(hitUrl);

                    try {
                        //如果图片为dataUrl,则URL类会抛出exception
                        URL url = new URL(hitUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return false;
                    }
                    // An image URL of 1024 or more characters falls through and returns false, so
                    // the WebView's default long-press applies.
                    if (hitUrl.length() < 1024) {
                        return true;
                    }
                }
                return false;
            }
        });
    }


    /**
     * Every branch ends in the same false return, so shouldOverrideUrlLoading and loadInitialUrl
     * always go on to their normal handling for any URL.
     */
    private boolean parseCommunityUrl(String linkUrl, boolean checkLogin) {
        if(linkUrl == null){
            return  false;
        }
        String id = null;
        if(linkUrl.contains("/community-pc-war/#post/")){
            id = linkUrl.substring(linkUrl.indexOf("/community-pc-war/#post/") + "/community-pc-war/#post/".length(), linkUrl.length());
        }else if(linkUrl.contains("/community-pc-war/") && linkUrl.contains("post/")){
            String[] temps = linkUrl.split("post/");
            String temp =  temps.length > 1 ? temps[1] : temps[0];
            temps = temp.split("\\?");
            temp = temps[0];
            temps = temp.split("&");
            temp = temps[0];
            id = temp;
        }else if(linkUrl.contains("/community-pc-war/#topic/")){
            id = linkUrl.substring(linkUrl.indexOf("/community-pc-war/#topic/") + "/community-pc-war/#topic/".length(), linkUrl.length());
        }else if(linkUrl.contains("/community-pc-war/") && linkUrl.contains("topic/")){
            int lastIndex = linkUrl.lastIndexOf("/");
            int questionIndex = linkUrl.lastIndexOf("?");
            if(lastIndex < questionIndex && lastIndex > 0 && lastIndex < linkUrl.length() && questionIndex > 0 && questionIndex < linkUrl.length()){
                id = linkUrl.substring(lastIndex + 1, questionIndex);
            }

        }else if(linkUrl.contains("/community-pc-war/#question/")){
            id = linkUrl.substring(linkUrl.indexOf("/community-pc-war/#question/") + "/community-pc-war/#question/".length(), linkUrl.length());
        }else if(linkUrl.contains("/community-pc-war/") && linkUrl.contains("question/")){
            int lastIndex = linkUrl.lastIndexOf("/");
            int questionIndex = linkUrl.lastIndexOf("?");
            if(lastIndex < questionIndex && lastIndex > 0 && lastIndex < linkUrl.length() && questionIndex > 0 && questionIndex < linkUrl.length()){
                id = linkUrl.substring(lastIndex + 1, questionIndex);
            }
        }
        // 社区链接不在此拦截
        return  false;

    }

    @Override
    protected void bindBackButton() {
        super.bindBackButton();
        // Lookup failures are printed and ignored, so titleView, shareButton or closeButton may
        // stay null. setTitle and hideCloseButton check for that, while other users of these views
        // do not.
        try{
            View backButton = findViewById(R.id.toolbar_web_iv_back);
            backButton.setOnClickListener(v -> onBackIconClick(v));
            closeButton = findViewById(R.id.toolbar_web_iv_close);
            closeButton.setOnClickListener(v -> onCloseClick(v));
            titleView = findViewById(R.id.toolbar_web_tv_title);
            shareButton = findViewById(R.id.toolbar_web_iv_share_button);
            shareButton.setOnClickListener(v -> onShareClick(v));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void onBackIconClick(View view){
        handleBack();
    }
    private void handleBack(){
        // Back is resolved in a fixed order: pending exit dialog, WebView history, then home or
        // finish. While showAlert has enabled the dialog, history is never used.
        if(showDialog){
            showExitDialog(dialogTitle, dialogMessage);
            return;
        }
        if(webView.canGoBack()) {
            webView.goBack();
        } else if(backToHome){
            // MainActivity is started but this activity is not finished, so it stays in the back
            // stack.
            startActivity(new Intent(this, MainActivity.class));
        } else{
            UserActionLogger.logActionWithId(this, "Click_Back", "Zenvetia_WebView", -1);
            Intent intent = new Intent();
            intent.putExtra("isLoadFinished", loadFinished);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void onCloseClick(View view){
        handleClose();
    }

    private void handleClose(){
        // Unlike handleBack, close ignores both the pending exit dialog and the WebView history.
        if(backToHome){
            startActivity(new Intent(this, MainActivity.class));
        }  else {
            UserActionLogger.logActionWithId(this, "Click_Close", "Zenvetia_WebView", -1);
            Intent intent = new Intent();
            intent.putExtra("isLoadFinished", loadFinished);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    private TextView closeButton;

    @Override
    public void hideBackButton() {
        View backButton = findViewById(R.id.toolbar_web_iv_back);
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void setShareButtonVisible(final boolean show){
        // Posting through runOnUiThread lets callers on any thread change the view. INVISIBLE
        // keeps the button's space in the toolbar, unlike GONE.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareButton.setVisibility(show ? View.VISIBLE:View.INVISIBLE);
            }
        });
    }

    @Override
    public void setShareCallback(String callback){
    }
    @Override
    public void hideCloseButton() {
        // The button can reappear: onPageFinished shows it again whenever the WebView has history.
        if (null != closeButton)
            closeButton.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(String title){
        // Calls made before bindBackButton has found titleView are dropped, as are null titles.
        if(null != titleView && null != title) {
            titleView.setText(title);
        }
    }

    private void onShareClick(View view){
        share();
    }
    private void share(){
    }
    public static Intent newIntent(Context context, String url, String title){
        // Returns null for a null context or an empty URL, so callers must check before starting
        // it. Only the url and title extras are set, so the token and flag extras read by
        // readIntentExtras keep their defaults.
        if(context == null || TextUtils.isEmpty(url)){
            return null;
        }

        Intent intent = new Intent();
        intent.setClass(context, ZenvetiaWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);

        return intent;
    }

    private void loadInitialUrl(String url, boolean checkLogin){
        if(!parseCommunityUrl(url, checkLogin)){
            // The loading indicator is shown after the load starts and is hidden again in
            // onPageFinished.
            webView.loadUrl(url);
            showLoading();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 273 is the request code used by openFileChooser; other results, or a result with no
        // pending callback, are ignored.
        if (requestCode != 273 || (uploadMessage == null && filePathCallback == null)) {
            return;
        }
        Uri result = null;
        // A cancelled chooser or an empty Intent leaves result null, which tells the waiting
        // callback that nothing was chosen.
        if (data != null && resultCode == RESULT_OK){
            result = data.getData();
        }

        if (filePathCallback != null) {
            handleFileChooserResult(requestCode, resultCode, data);
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 273 || filePathCallback == null) {
            return;
        }

        Uri[] results = null;
        // For example, if three files are picked by multi-select, clipData has three items and the
        // array holds three URIs. A non-null data string then replaces the array with that single
        // URI.
        if (resultCode == RESULT_OK && intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }

            if (dataString != null) {
                results = new Uri[]{ Uri.parse(dataString) };
            }
        }
        // Null is delivered on cancel as well, and the field is cleared so the next chooser
        // request starts clean.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    private void openFileChooser() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("*/*");
        try {
            startActivityForResult(Intent.createChooser(galleryIntent, "Image Chooser"), 273);
        } catch (Exception e) {
            ToastUtils.showToast(this, "打开文件选择器失败");
        }
    }


    public void showExitDialog(String title, String message){
        CommonDialog.Builder builder = new CommonDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeText(AppInfo.getInstance().getString(R.string.usercenter_cancel));
        builder.setPositiveText(AppInfo.getInstance().getString(R.string.usercenter_certain));
        // Confirming finishes directly without setResult, so the caller gets no "isLoadFinished"
        // extra.
        builder.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        builder.build().show();

    }

    @Override
    public void closeWindow() {
        finish();
    }

    @Override
    public void showAlert(boolean showDialog, String title, String message){
        // Only stores the state; the dialog is shown later, when handleBack runs.
        this.showDialog = showDialog;
        this.dialogTitle = title;
        this.dialogMessage = message;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected int getActionBarLayout(){
        return R.layout.toolbar_web;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // A layout inflation failure is swallowed. The two lookups then return null, and the
        // webView check below finishes the activity.
        try {
            setContentView(R.layout.activity_web);
        } catch (Exception e) {

        }
        webView = findViewById(R.id.activity_web_webview);
        progressBar = findViewById(R.id.activity_web_progressbar);
        super.onCreate(savedInstanceState);

        if (webView == null) {
            UserActionLogger.logAction(this, "webView_not_found", "web_page");
            finish();
            return;
        }
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The Intent is read before initWebView and loading because both the permission check and
        // the first load use the token-replaced initUrl.
        readIntentExtras();
        appendUserAgent();

        initWebView();
        loadInitialUrl(initUrl, true);

        // The WeChat sign-in that the page's "wxAuthenticate" started answers by this broadcast.
        weChatLoginReceiver = new FreeStudyBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter("com.freestudy.app.ACTION_WE_CHAT_LOGIN");
        weChatLoginReceiver.register(this, filter);
    }

    /** Hands the WeChat code to the page's succeedCallback; a failed or cancelled sign-in calls nothing. */
    @Override
    public void onWeChatLogin(String wechatCode) {
        // The function name is read from preferences on every call, so the most recently stored
        // name is the one invoked.
        Object callback = PreferenceHelper.getInstance().get("wx_auth_call_back_success");
        if (!TextUtils.isEmpty(wechatCode) && callback instanceof String) {
            webView.loadUrl("javascript:" + callback + "('" + wechatCode + "')");
        }
    }

    @SuppressWarnings("unchecked")
    private void setGestureBoostContext(Context c) {
        // Runs only on EMUI. It uses reflection to point the platform's static GestureBoostManager
        // at the given context; any reflection failure is printed and ignored.
        if (!EmuiUtils.isEmui()) {
            return;
        }
        try {
            Class gestureBoostManagerClass = Class.forName("android.gestureboost.GestureBoostManager");
            Field sGestureBoostManager = gestureBoostManagerClass.getDeclaredField("sGestureBoostManager");
            sGestureBoostManager.setAccessible(true);
            Field mContext = gestureBoostManagerClass.getDeclaredField("mContext");
            mContext.setAccessible(true);
            Object gestureBoostManager = sGestureBoostManager.get(null);
            if (gestureBoostManager != null) {
                mContext.set(gestureBoostManager, c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is null when onCreate finished early for a missing WebView, so the
        // unregister is guarded.
        if (weChatLoginReceiver != null) {
            unregisterReceiver(weChatLoginReceiver);
        }
        // Passing the application context replaces the manager's reference to this activity before
        // the activity goes away.
        setGestureBoostContext(getApplicationContext());
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(webView == null) return;
        // Posting runs the call on the UI thread after pending view work. The typeof guard means a
        // page without JSBridgeOnPageAppear is left untouched instead of raising a script error.
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl("javascript:typeof JSBridgeOnPageAppear === 'function' && JSBridgeOnPageAppear()");
                }catch (Exception e){

                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(webView == null) return;
        // Sends the matching JSBridgeOnPageDisappear hook when the activity stops, guarded the
        // same way as in onResume.
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView.loadUrl("javascript:typeof JSBridgeOnPageDisappear === 'function' && JSBridgeOnPageDisappear()");
                }catch (Exception e){

                }
            }
        });
    }
}
