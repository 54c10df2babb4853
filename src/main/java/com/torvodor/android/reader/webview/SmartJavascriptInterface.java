/*
 * Exposes an object to page JavaScript under a fixed name; findWords forwards its two strings to a
 * listener held weakly, and only when one was given and is still reachable.
 */
package com.torvodor.android.reader.webview;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

@SuppressLint("LongLogTag")
public class SmartJavascriptInterface {
	private final static String TAG = SmartJavascriptInterface.class.getSimpleName();
	
	private WeakReference<SmartJavascriptInterfaceListener> mListenerRef;
	
	private final String mInterfaceName;
	
	public SmartJavascriptInterface() {
		mInterfaceName = "Android";
	}
	
	public SmartJavascriptInterface(SmartJavascriptInterfaceListener listener) {
		mInterfaceName = "Android";
		mListenerRef = new WeakReference<SmartJavascriptInterfaceListener>(listener);
	}

    /**
     * The annotation is what lets page scripts call these methods.
     */
    @JavascriptInterface
	public String getInterfaceName() {
		return mInterfaceName;
	}

    @JavascriptInterface
	public void findWords(String name, String content) {
		// String concatenation turns a null content into the text "null".
		content = "" + content;
		
		Log.d(TAG, "*** findWords:::start.............");
		if (mListenerRef != null && mListenerRef.get() != null) {
			mListenerRef.get().sjiFindWords(name, content);
		}
	}

}
