package com.zenvetia.core.ui.base;

/**
 * 用于 Activity 或其它 context，检测是否登录
 */
public interface LoginChecker {

    /**
     * Answers whether the user is logged in; BaseActivity answers with the stored session.
     */
    boolean isLoggedIn();
}
