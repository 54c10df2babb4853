/*
 * Bridge object exposed to page scripts: processHtml forwards a page's URL and HTML to the owning
 * DictionarySearchView, tagged "html", while processWebDatabase only logs its JSON. The view is
 * held weakly.
 */
package com.torvodor.android.reader.webview.dictionary;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torvodor.android.reader.view.DictionarySearchView;

import java.lang.ref.WeakReference;

@SuppressLint("LongLogTag")
public class DictionaryJavascriptInterface
{
	private static final String TAG = "DictionaryJavascriptInterface";
	
	private final String mInterfaceName = "AndroidDic";
	private WeakReference<DictionarySearchView> mViewRef = null;
	
	public DictionaryJavascriptInterface(DictionarySearchView webView)
	{
		mViewRef = new WeakReference<DictionarySearchView>(webView);
	}
	
	/**
	 * 인터페이스명 얻기
	 * 
	 * @return 인터페이스명
	 */
	@JavascriptInterface
	public String getInterfaceName()
	{
		return mInterfaceName;
	}

	@JavascriptInterface
	public void processHtml(String url, final String html){
		// Concatenating with an empty string turns a null html into the text "null" instead of
		// passing null on.
		String tmpHtml = "" + html;

		Log.d(TAG, "*** processHtml::: " + url);

		mViewRef.get().onPageLoaded(url ,"html", tmpHtml);
	}

	@JavascriptInterface
	public void processWebDatabase(String url, String json){
		String newJson = "" + json;
		Log.d(TAG, "*** processWebDatabase::: "+newJson);
	}
}
