package com.selbetia.passconnect.api.domainobjects;

/**
 * Log-in request through an outside sign-in provider. Nothing in the app builds one.
 */
public final class PMConsumerLoginExternalRequest extends BaseRequest {
}
