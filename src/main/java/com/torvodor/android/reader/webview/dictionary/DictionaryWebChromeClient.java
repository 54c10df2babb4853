/*
 * Forwards WebView loading progress to a callback container registered through
 * setCallbackContainer and held weakly, always passing a null URL.
 */
package com.torvodor.android.reader.webview.dictionary;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class DictionaryWebChromeClient extends WebChromeClient
{
	/**
	 * WebView 의 Callback 정보를 전달받을 콜백 객체
	 */
	public interface WebViewChromeClientCallbacks
	{
		void onProgressChanged(int progress, String url);
	}
	
	private WeakReference<WebViewChromeClientCallbacks>	mCallbackRef;
	
	public void setCallbackContainer(Object callbackContainer)
	{
		try
		{
			mCallbackRef = new WeakReference<WebViewChromeClientCallbacks>((WebViewChromeClientCallbacks)callbackContainer);
		}
		catch (ClassCastException e)
		{
			// The container doesn't implement the interface, throw exception
			throw new ClassCastException(callbackContainer.toString() + " must implement WebViewChromeClientCallbacks");
		}
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		// Requires that setCallbackContainer was called and the container is still reachable;
		// otherwise this dereference throws a NullPointerException.
		mCallbackRef.get().onProgressChanged(newProgress, null);
	}

	
}
