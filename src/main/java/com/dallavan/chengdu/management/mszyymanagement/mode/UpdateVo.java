/*
 * Holds one version record from the update server as plain strings filled through setters.
 * versionCode is a string, so comparing it with the installed integer code needs a conversion. In
 * the tests, updateType "1" gives a prompt that can't be dismissed, and "0" gives one with a
 * cancel button.
 */
package com.dallavan.chengdu.management.mszyymanagement.mode;

public class UpdateVo {
    private String versionCode;
    private String versionName;
    private String content;
    private String url;
    private String updateType;

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }
}
