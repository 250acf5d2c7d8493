/*
 * Holds the device details: user id, app version and Android version, set through setters, with
 * fixed SDK version and platform strings. The device model is read from Build.MODEL on each call.
 */
package so.plotline.insights.Models;

import android.os.Build;

public class DeviceInfo {

    public String userId;
    public String appVersion;
    public String androidVersion;
    public String sdkVersion = "3.4.7";
    public String platform = "Android";


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    /**
     * Returns the same value as getAndroidVersion.
     */
    public String getOsVersion() {
        return androidVersion;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }


    public String getPlatform() {
        return platform;
    }

}
