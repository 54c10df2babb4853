/*
 * Handles navigation and load events for the dictionary WebView and reports them to a weakly held
 * callback container. Valid URLs load in the same view and are flagged as redirects; store, SMS,
 * mail and a few app schemes only show a toast; other URLs with a host go to an installed app
 * named by that host or to a browsable VIEW intent. onPageFinished always injects the reader
 * script, while mLoadingFinished, mRedirected and mTouching decide whether it also reports the
 * load as finished.
 */
package com.torvodor.android.reader.webview.dictionary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torvodor.android.reader.R;

import java.lang.ref.WeakReference;

/**
 * 웹뷰 로딩 및 관련 이벤트 핸들러 클래스
 * 
 */
public class DictionaryWebViewClient extends WebViewClient
{
	/**
	 * WebView 의 Callback 정보를 전달받을 콜백 객체
	 */
	public interface WebViewClientCallbacks
	{
		void onPageStarted(String url);
		void onPageFinished(String url);
		void shouldOverrideUrlLoading(String url);
	}
	/** 로그를 위한 태그 */
	private static final String		TAG = "DictionaryWebViewClient";
	
	private WeakReference<WebViewClientCallbacks>	mCallbackRef;
	/**
	 * mLoadingFinished goes false on page start or redirect and true when a page finishes with no
	 * pending redirect; mRedirected marks a redirect from shouldOverrideUrlLoading until the next
	 * onPageStarted.
	 */
	boolean							mLoadingFinished = true;
	boolean							mRedirected = false;
	String							mCurrentUrl;
	/**
	 * Set by the owner through setOnTouching; while true, onPageFinished withholds the finished
	 * callback.
	 */
	boolean							mTouching;
	
	public void setCallbackContainer(Object callbackContainer)
	{
		try
		{
			mCallbackRef = new WeakReference<WebViewClientCallbacks>((WebViewClientCallbacks)callbackContainer);
		}
		catch (ClassCastException e)
		{
			// The container doesn't implement the interface, throw exception
			throw new ClassCastException(callbackContainer.toString() + " must implement WebViewClientCallbacks");
		}
	}
	
	public void setOnTouching(boolean onTouching)
	{
		mTouching = onTouching;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Log.d(TAG, "*** shouldOverrideUrlLoading:::url = "+url);
		
		Uri uri = Uri.parse(url);

		// Web URLs such as http and https pass this check and load in this view; a missing
		// callback is tolerated by catching the NullPointerException.
		if ( URLUtil.isValidUrl(url) )
		{
			mRedirected = true;
			mLoadingFinished = false;
			view.loadUrl(url);
			
			try
			{
				mCallbackRef.get().shouldOverrideUrlLoading(url);
			}
			catch(NullPointerException e)
			{
				// The callback is held weakly and may be gone
			}
		}
		else if (uri.getScheme().equals("market") )
		{
			Toast.makeText(view.getContext(), R.string.msg_reject_move_store,Toast.LENGTH_SHORT).show();
		}
		else if (uri.getScheme().equals("sms") || uri.getScheme().equals("mailto"))
		{
			Toast.makeText(view.getContext(), R.string.msg_activity_not_found,Toast.LENGTH_SHORT).show();
		}
		else if ( uri.getScheme().equals("naverapp") )
		{
			Toast.makeText(view.getContext(), R.string.msg_activity_not_found,Toast.LENGTH_SHORT).show();
		}
		else if ( uri.getScheme().equals("linewebtoon") )
		{
			Toast.makeText(view.getContext(), R.string.msg_activity_not_found,Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Only URLs with a host are handed to other apps; host-less ones are dropped, and
			// every branch returns true so the WebView never loads them itself.
			if (uri.getHost() != null)
			{
				try {
					Log.d(TAG, "*** uri host == " + uri.getHost());
					// The host is treated as a package name: an app with that package and a launch
					// intent is opened with ACTION_VIEW and this URI; otherwise a browsable VIEW
					// intent with component and selector cleared starts in a new task.
					if (uri.getHost() != null && view.getContext().getPackageManager().getLaunchIntentForPackage(uri.getHost()) != null) {
						Intent intent = view.getContext().getPackageManager().getLaunchIntentForPackage(uri.getHost());
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(uri);
						view.getContext().startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						view.getContext().startActivity(intent);
					}
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "*** " + e.getMessage(), e);
					Toast.makeText(view.getContext(), R.string.msg_activity_not_found, Toast.LENGTH_SHORT).show();
				}
			}
		}

		return true;
	}

	@Override
	public void onLoadResource(WebView view, String url){
		super.onLoadResource(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		
		Log.d(TAG, "*** onPageStarted:::url = "+url);
		
		mLoadingFinished = false;
		mRedirected = false;
		
		try
		{
			mCallbackRef.get().onPageStarted(url);
		}
		catch(NullPointerException e)
		{
			// This callback is using weak reference. So check whether it is existed.
		}
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		
		Log.d(TAG, "*** onPageFinished:::url = "+url);

		injectJavascripts(view);

		// A page finishing right after a redirect leaves mLoadingFinished false, so the finished
		// callback waits for the redirected page.
		if(!mRedirected)
		{
			mLoadingFinished = true;
		}
		
		if(mLoadingFinished && !mRedirected && !mTouching)		/* Finish */
		{
			
			Log.d(TAG, "*** onPageFinishedFinally:::url = "+url);
			
			try
			{
				mCallbackRef.get().onPageFinished(url);
			}
			catch(NullPointerException e)
			{
				// The callback is held weakly and may be gone
			}
		}
		
		mCurrentUrl = url;

	}

	/**
	 * Casts to DictionaryWebView, so this client must only be attached to that view type.
	 */
	protected void injectJavascripts(WebView view) {
		((DictionaryWebView)view).injectJavascriptFile("js/reader.js");
	}
	
}
