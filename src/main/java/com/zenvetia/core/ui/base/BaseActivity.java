/*
 * Base for the app's activities: in onCreate it replaces the action bar with an inflated custom
 * view, hooks that view's back button and, when AppInfo reports a debug build, shows the channel
 * name on it. Subclasses change the layout through getActionBarLayout, adjust the view in
 * onActionBarInflated and run code before closing in onBeforeBack. One loading dialog per activity
 * is created on first use and is shown or hidden on the UI thread, whatever thread calls. Login
 * state comes from UserStore.
 */
package com.zenvetia.core.ui.base;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvetia.core.ui.loading.LoadingDialog2;
import com.zenvetia.core.utils.AppInfo;
import com.zenvetia.core.utils.CommonUtils;
import com.zenvetia.core.utils.UserStore;
import com.melsanor.piappleeng.R;

/**
 * 所有其他Activity需要继承的Activity类
 */
public abstract class BaseActivity extends AppCompatActivity implements LoginChecker {

    /**
     * Null until initActionBar finds a toolbar; bindBackButton and showOnlineStatus return early
     * while it is null.
     */
    protected View actionBarView;
    /**
     * Created on the first showLoading call and reused afterwards; with the isShowing check,
     * repeated calls never stack dialogs.
     */
    private LoadingDialog2 loadingDialog;

    /**
     * 重置onRestart生命周期内的相关变量和状态
     */
    private void resetOnRestart() {
    }

    /**
     * 设置ActionBar的标题
     *
     * @param title 标题
     */
    protected void setActionBarTitle(String title) {
        TextView textView = actionBarView.findViewById(R.id.actionbarTitle);
        if (textView != null) {
            textView.setText(title);
        }
    }

    /**
     * 绑定ActionBar的返回键
     */
    protected void bindBackButton() {
        if (actionBarView == null) {
            return;
        }
        View button = actionBarView.findViewById(R.id.actionbarButtonBack);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order: keyboard hidden, then the onBeforeBack hook, then finish, so a
                    // subclass hook still runs while the activity is alive.
                    CommonUtils.hideKeyboard(BaseActivity.this, v);
                    onBeforeBack();
                    finish();
                }
            });
        }
    }

    /**
     * 显示线上的相关标识
     */
    protected void showOnlineStatus() {
        // Outside debug builds the badge is not touched, so its visibility stays as the layout
        // declares.
        if (!AppInfo.getInstance().isDebug()) {
            return;
        }
        if (actionBarView == null) {
            return;
        }
        TextView textView = actionBarView.findViewById(R.id.actionbarAppOnline);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(AppInfo.getInstance().getChannel());
            textView.setBackgroundResource(R.drawable.app_online_preonline);
            textView.setTextColor(getResources().getColor(R.color.color_value_ce0000));
        }
    }

    /**
     * 初始化ActionBar
     */
    protected void initActionBar() {
        // The toolbar is only found if the content layout is already set when onCreate calls this,
        // which means before super.onCreate in a subclass; otherwise no action bar is set up.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // setDisplayOptions with this single flag replaces all display options, so only the
            // custom view shows, without the default title or home button.
            getSupportActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM);
            // Inflated without a parent; onActionBarInflated runs before setCustomView so a
            // subclass can change the view before it is attached.
            actionBarView = LayoutInflater.from(this).inflate(getActionBarLayout(), null);
            onActionBarInflated(actionBarView);
            getSupportActionBar().setCustomView(actionBarView);
        }
    }

    /**
     * 返回上一级界面之前调用，该函数此处代表Activity关闭前调用
     */
    @SuppressWarnings("unused")
    protected void onBeforeBack() {
    }

    /**
     * actionBar初始化时添的方法，子类可重写
     *
     * @param actionBarView actionBar的view
     */
    protected void onActionBarInflated(View actionBarView) {
    }

    /**
     * 返回ActionBar的布局，子类可重写
     */
    protected int getActionBarLayout() {
        return R.layout.custom_actionbar_home_common;
    }

    @Override
    public boolean isLoggedIn() {
        // Reads the stored has_login flag, so it reflects the last saveUser or logout done
        // anywhere in the app.
        return UserStore.isLoggedIn(this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initActionBar must come first, as the two calls after it read actionBarView.
        initActionBar();
        bindBackButton();
        showOnlineStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        resetOnRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void hideKeyboard() {
        // Uses the focused view's window token; with nothing focused the keyboard is left as it
        // is.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public void showLoading() {
        // Posted to the UI thread, so callers may be on any thread; the finishing and destroyed
        // checks run there, at the moment of showing.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog2(BaseActivity.this);
                }

                if (!BaseActivity.this.isFinishing()
                        && !BaseActivity.this.isDestroyed()
                        && !loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });
    }

    public void hideLoading() {
        // Checked on the calling thread before posting; LoadingDialog2.dismiss checks the activity
        // again when the runnable runs.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (loadingDialog != null
                        && loadingDialog.isShowing()) {
                    try {
                        loadingDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.e("BaseActivity", "hideLoading throws IllegalArgumentException");
                    }
                }

            }
        });
    }
}
