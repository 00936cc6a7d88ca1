package org.cocos2dx.cpp;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL that a WebView loads, in order (robolectric.properties sets it for all tests). */
@Implements(WebView.class)
public class LoadedUrls extends ShadowWebView {

	final List<String> urls = new ArrayList<>();

	@Implementation
	protected void loadUrl(String url) {
		urls.add(url);
		super.loadUrl(url);
	}
}
