package com.selbetia.passconnect.api;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
