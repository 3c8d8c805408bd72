package com.melsanor.piappleeng;

public final class ViewIds {

    public static final int rv = R.id.rv;
    public static final int iv_back = R.id.iv_back;
    public static final int line = R.id.line;
    public static final int tv_country = R.id.tv_country;
    public static final int tv_code = R.id.tv_code;
    public static final int lav_load = R.id.lav_load;

    private ViewIds() {
    }
}
