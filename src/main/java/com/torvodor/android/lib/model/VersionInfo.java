/*
 * Holds version details for an app. The installer package name, app id and current version name
 * are given at construction. A latest version name and an old flag start as null and false and are
 * filled in only through their setters.
 */
package com.torvodor.android.lib.model;

public class VersionInfo {
	private String installerPackageName;
	private String appId;
	private String currentVersionName;
	private String latestVersionName;
	/**
	 * Stays false until a caller sets it; nothing here compares the version names to derive it.
	 */
	private boolean old = false;

	public VersionInfo(String installerPackageName, String appId, String currentVersionName) {
		this.installerPackageName = installerPackageName;
		this.appId = appId;
		this.currentVersionName = currentVersionName;
	}

	public String getInstallerPackageName() {
		return installerPackageName;
	}

	public void setInstallerPackageName(String installerPackageName) {
		this.installerPackageName = installerPackageName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCurrentVersionName() {
		return currentVersionName;
	}

	public void setCurrentVersionName(String currentVersionName) {
		this.currentVersionName = currentVersionName;
	}

	public String getLatestVersionName() {
		return latestVersionName;
	}

	public void setLatestVersionName(String latestVersionName) {
		this.latestVersionName = latestVersionName;
	}

	public boolean isOld() {
		return old;
	}

	public void setOld(boolean old) {
		this.old = old;
	}

}
