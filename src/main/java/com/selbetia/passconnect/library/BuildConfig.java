package com.selbetia.passconnect.library;

import com.selbetia.passconnect.constants.AppType;

public final class BuildConfig {

    public static final AppType APP_TYPE = AppType.WALLET;
}
