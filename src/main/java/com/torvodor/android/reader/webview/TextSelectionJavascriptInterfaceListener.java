/*
 * Callback contract for text-selection events: content width, script errors, entering and leaving
 * selection mode, and selection changes passed as strings.
 */
package com.torvodor.android.reader.webview;

public interface TextSelectionJavascriptInterfaceListener
{
	void tsjiSetContentWidth(float contentWidth);
	void tsjiJSError(String error);
	void tsjiStartSelectionMode();
	void tsjiEndSelectionMode();
	void tsjiSelectionChanged(String rectsInfo, String handleStartInfo, String handleEndInfo, String insertionInfo, String selectionText);
}
