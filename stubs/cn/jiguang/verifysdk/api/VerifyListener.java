// Stand-in for JVerification: the answer to loginAuth (6000 with the login token, 6002 cancelled, else failed).
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
