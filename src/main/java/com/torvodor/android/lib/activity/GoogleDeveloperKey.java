package com.torvodor.android.lib.activity;

/**
 * 구글 플레이어 개발자 키
 */
public class GoogleDeveloperKey {

	/**
	 * A placeholder value that must be replaced before the key is used.
	 */
	public static final String DEVELOPER_KEY = "YOUR_GOOGLE_DEVELOPER_KEY";
	
}
