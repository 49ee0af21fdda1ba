package com.selbetia.passconnect.common.constants;

/**
 * Holder for Wear constants; the private constructor blocks instantiation.
 */
public final class WearConstants
{
    /* No Default Constructor */
    private WearConstants() {}

}
// [END class]
