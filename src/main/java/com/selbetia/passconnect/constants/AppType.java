package com.selbetia.passconnect.constants;

/**
 * The kind of app a build is (library.BuildConfig.APP_TYPE): a wallet of .pkpass passes, a single
 * merchant's loyalty app, or a coupon app.
 */
public enum AppType {
    WALLET,
    LOYALTY,
    COUPON
}
