/*
 * Callback contract through which findWords calls from page JavaScript reach Java code.
 */
package com.torvodor.android.reader.webview;

public interface SmartJavascriptInterfaceListener {

	public void sjiFindWords(String name, String content);

}
