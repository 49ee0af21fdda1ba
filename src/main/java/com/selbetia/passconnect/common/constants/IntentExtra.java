package com.selbetia.passconnect.common.constants;

/**
 * Holder for intent extra keys; the private constructor blocks instantiation.
 */
@SuppressWarnings("WeakerAccess")
public final class IntentExtra
{
    /* No Default Constructor */
    private IntentExtra() {}
}
// [END class]
