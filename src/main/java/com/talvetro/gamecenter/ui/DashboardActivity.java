package com.talvetro.gamecenter.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The web dashboard: one WebView filling the screen, starting at index.html, with the page's
 * calls reaching the SDK through the JavaScript object "DGC".
 */
public class DashboardActivity extends WebNav {

    private WebView mPageView;

    @Override
    protected View initCustomView() {
        FrameLayout layout = new FrameLayout(this);
        mPageView = new WebView(this);
        layout.addView(mPageView);
        return layout;
    }

    @Override
    protected WebView initWebView() {
        return mPageView;
    }

    @Override
    protected String initEntrance() {
        return "index.html";
    }

    @Override
    protected String initJavaNativeInterface() {
        return "DGC";
    }
}
