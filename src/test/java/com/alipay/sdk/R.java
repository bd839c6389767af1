package com.alipay.sdk;

/**
 * Stand-in for the R class that an app's build makes for Alipay's SDK, which reads these strings at
 * run time; here they point at framework strings.
 */
public final class R {
    public static final class string {
        public static final int alipay_standard_sdk_loading = android.R.string.ok;
        public static final int alipay_standard_sdk_loading_go_auth = android.R.string.ok;
        public static final int alipay_standard_sdk_loading_go_pay = android.R.string.ok;
    }
}
