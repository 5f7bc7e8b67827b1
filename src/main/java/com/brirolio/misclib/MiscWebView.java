/*
 * Opens a web address, either in an external app for YouTube links or inside the given WebView
 * with zooming enabled, while a loading dialog is shown until the page finishes.
 */
package com.brirolio.misclib;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MiscWebView
{

public static void init(WebView wv,String url,boolean progressdialog)
{
// Anything not starting with "http" is ignored; https also passes this check.
if (! url.startsWith("http")) return;
// YouTube links go to an ACTION_VIEW intent, leaving the WebView untouched and opening no dialog.
if (url.startsWith("http://www.youtube.com") || url.startsWith("https://www.youtube.com") )
	{
	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	Misc.activity.startActivity(intent);
	return;
	}
wv.setWebViewClient(new MyWebViewClient());
WebSettings settings = wv.getSettings();
settings.setBuiltInZoomControls(true);
settings.setLoadWithOverviewMode(true);
settings.setUseWideViewPort(true);
settings.setJavaScriptEnabled(true);
settings.setJavaScriptCanOpenWindowsAutomatically(true);
settings.setAllowFileAccessFromFileURLs(false);
settings.setAllowUniversalAccessFromFileURLs(false);
settings.setSupportMultipleWindows(true);
settings.setSupportZoom(true);
settings.setAllowContentAccess(true);
settings.setAllowFileAccess(false);
settings.setBlockNetworkLoads(false);
settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
wv.setVerticalScrollBarEnabled(false);
wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
wv.setScrollContainer(false);

// The dialog opened here is closed by MyWebViewClient.onPageFinished.
if (progressdialog) Misc.openprogressdialog("Loading...");
wv.loadUrl(url);
}

private static class MyWebViewClient extends WebViewClient
{
@Override
public void onPageFinished(WebView webview, String url)
	{
	super.onPageFinished(webview, url);
	Misc.closeprogressdialog();
	}
}
}
