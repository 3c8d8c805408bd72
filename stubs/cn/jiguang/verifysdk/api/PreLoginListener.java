// Stand-in for JVerification: the answer to preLogin (7000 when the number can be had).
package cn.jiguang.verifysdk.api;

public interface PreLoginListener {
    void onResult(int code, String msg);
}
