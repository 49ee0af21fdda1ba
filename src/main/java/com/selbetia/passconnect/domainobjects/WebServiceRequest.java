package com.selbetia.passconnect.domainobjects;

/**
 * A push device registration for WebServices. The URL and the user's token say where and as whom
 * it is sent; the other fields are the body.
 */
public class WebServiceRequest {
    private transient String url;
    private transient String authorizationToken;
    private String deviceId;
    private String packageName;
    private String agencyId;
    private String registrationId;
    private int deviceType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAgencyId(String agencyId) {
        this.agencyId = agencyId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
}
