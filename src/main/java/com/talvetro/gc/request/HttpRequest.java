/*
 * Builds and runs one HTTP exchange against the configured server and keeps its status and body
 * for the caller. Subclasses give the path and may override getMethod and getData; getFinalUrl
 * folds the data into the URL for GET, getRequest turns that URL into a cached GET or POST, and
 * excute sends it and records the answer. getResponseCode and getResponse are meaningful only
 * after excute returns, and releaseResources shuts down the client that excute made.
 */
package com.talvetro.gc.request;

import com.talvetro.gamecenter.config.Configuration;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP exchange with the game-center server: the path is resolved against
 * Configuration.DGC_SERVER_URL, and a GET carries its data as the query.
 */
@SuppressWarnings("deprecation")
public abstract class HttpRequest {

    private static final int CONNECT_TIMEOUT = 10000;

    private HttpUriRequest mRequest;
    private DefaultHttpClient mClient;
    /**
     * Stays -1 until excute reads a status line, so a failed or unsent exchange lands outside the
     * 2xx range.
     */
    private int mResponseCode = -1;
    private String mResponse;

    public abstract String getPath();

    public String getMethod() {
        return "GET";
    }

    public HashMap<String, ?> getData() {
        return null;
    }

    public String getFinalUrl() {
        String url = Configuration.DGC_SERVER_URL + getPath();
        HashMap<String, ?> data = getData();
        if ("GET".equalsIgnoreCase(getMethod()) && data != null && data.size() > 0) {
            url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(toList(data), "utf-8");
        }
        return url;
    }

    public HttpUriRequest getRequest() {
        // Built once: later changes to getPath, getMethod or getData do not alter the request, and
        // any method other than POST, such as PUT, becomes a GET.
        if (mRequest == null) {
            String method = getMethod();
            String url = getFinalUrl();
            if ("POST".equalsIgnoreCase(method)) {
                mRequest = new HttpPost(url);
            } else {
                mRequest = new HttpGet(url);
            }
        }
        return mRequest;
    }

    public void excute() throws IOException, URISyntaxException {
        mClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(mClient.getParams(), CONNECT_TIMEOUT);
        HttpResponse response = mClient.execute(getRequest());
        mResponseCode = response.getStatusLine().getStatusCode();
        // A response without an entity is stored as an empty string rather than null.
        mResponse = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "utf-8");
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponse() {
        return mResponse;
    }

    public void releaseResources() {
        if (mClient != null) {
            mClient.getConnectionManager().shutdown();
            mClient = null;
        }
    }

    public List<NameValuePair> toList(HashMap<String, ?> data) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        if (data != null) {
            for (Map.Entry<String, ?> e : data.entrySet()) {
                list.add(new BasicNameValuePair(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue())));
            }
        }
        return list;
    }
}
