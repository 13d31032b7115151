package com.talvetro.gamecenter.ui;

/**
 * What WebViewCache.trackPath reports about a page to load.
 */
public interface WebViewCacheCallback {

    /** The page is there to load. */
    void pathLoaded(String path);

    /** The page is not there. */
    void failLoaded();

    /** The page has to be fetched before it can be shown. */
    void onTrackingNeeded();
}
