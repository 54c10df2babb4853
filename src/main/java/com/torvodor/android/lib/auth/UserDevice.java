/*
 * Describes the device and app install a user signs in from: identity, locale, network, screen, OS
 * and app version details, each stored through a setter. UserSessionManager reads deviceId from
 * it, pairing it with the username for the account lookup and with the user id for sign-out.
 */
package com.torvodor.android.lib.auth;

import java.io.Serializable;

/**
 * The device a user signs in from. Serializable: it is a field of User.
 */
public class UserDevice implements Serializable {

    /**
     * Declared explicitly, so the serialized form that travels inside a User does not depend on
     * the computed default version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null until set; nothing here keeps it equal to the owning User's id, so a caller
     * that needs them to match must set both.
     */
    private Long userId;
    private String username;
    /**
     * The key UserSessionManager sends with the account-data lookup and with the backend sign-out
     * request.
     */
    private String deviceId;
    private String country;
    private String language;
    private String lastAccessIpAddress;
    private String deviceType;
    private String deviceName;
    private String screenResolution;
    private String locale;
    private String os;
    /**
     * Primitive, so an unset version code reads as 0 rather than null.
     */
    private int osVersionCode;
    private String osVersionName;
    /**
     * Also primitive, so an unset app version code reads as 0, and a long holds any value a caller
     * passes without narrowing.
     */
    private long appVersionCode;
    private String appVersionName;
    private String appInstaller;
    private String releasedAppStore;
    private String carrier;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastAccessIpAddress(String lastAccessIpAddress) {
        this.lastAccessIpAddress = lastAccessIpAddress;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersionCode(int osVersionCode) {
        this.osVersionCode = osVersionCode;
    }

    public void setOsVersionName(String osVersionName) {
        this.osVersionName = osVersionName;
    }

    public void setAppVersionCode(long appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public void setAppInstaller(String appInstaller) {
        this.appInstaller = appInstaller;
    }

    public void setReleasedAppStore(String releasedAppStore) {
        this.releasedAppStore = releasedAppStore;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }
}
