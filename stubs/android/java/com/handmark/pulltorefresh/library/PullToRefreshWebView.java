/*
 * Stand-in for the pull-to-refresh library's PullToRefreshWebView, written from this app's
 * callers: a PullToRefreshBase around a WebView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		// Nothing is set up beyond the wrapper. The library's constructor also installs a default
		// listener that reloads the page and a WebChromeClient that ends the refresh when loading
		// reaches 100.
		super(context, attrs);
	}

	@Override
	protected WebView createRefreshableView(Context context, AttributeSet attrs) {
		// The layout's attributes style the page; the id stays with this wrapper.
		WebView webView = new WebView(context, attrs);
		webView.setId(View.NO_ID);
		return webView;
	}

	@Override
	protected boolean isReadyForPull() {
		return getRefreshableView().getScrollY() == 0;
	}
}
