// Stand-in for JVerification: events of the auth page (6 agreement checked, 7 unchecked).
package cn.jiguang.verifysdk.api;

public interface AuthPageEventListener {
    void onEvent(int cmd, String msg);
}
