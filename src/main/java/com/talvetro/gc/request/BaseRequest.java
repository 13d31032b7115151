/*
 * Prepares, sends and reports an HTTP request whose transport comes from HttpRequest, adding
 * OAuth, User-Agent and content headers and a POST body before calling excute. makeRequest does
 * this on the shared pool executor and delivers the outcome on the main looper through
 * onStateChanged. makeBlockRequest does it on the calling thread and reports through
 * onBlockStateChanged. Both first post mTimeoutRunnable; if it fires, the request is marked
 * canceled and onTimeout reports the failure, so a later outcome only releases resources.
 * Subclasses shape the request through the boolean and getter hooks and receive results through
 * onHttpComplete and onFail.
 */
package com.talvetro.gc.request;

import android.os.Handler;
import android.os.Looper;

import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.utils.OAuthUtils;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.LoginMode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public abstract class BaseRequest extends HttpRequest {

    private static final int DEFAULT_REQUEST_TIMEOUT = 30000;
    /**
     * Bound to the main looper, so the timeout runnable and asynchronous results run on the main
     * thread.
     */
    protected static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static final String TAG = "BaseRequest";

    private static final String CONTENT_TYPE_JSON = "application/json";

    protected boolean needUserAgent() {
        return true;
    }
	/**
	 * Set once the request has been made; header setters then refuse to run.
	 */
	private boolean mIsRequestMade = false;

	protected boolean parseJsonRequired() {
        return true;
    }

	/**
	 * When true, POST and PUT get a JSON Content-Type, and a non-empty POST map is sent as JSON
	 * text instead of a form.
	 */
	protected boolean contentTypeWithJson() {
		return true;
	}

	/**
	 * Signing also needs DGCInternal to report a ready access token. This hook also decides
	 * whether a 401 starts a new token fetch.
	 */
	protected boolean needOAuth() {
		return true;
	}

    protected boolean needSessionId() {
        return true;
    }

	/**
	 * setRequestHeader replaces any header of the same name, while addRequestHeader appends
	 * another. Both throw once makeRequest or makeBlockRequest has run.
	 */
	public final void setRequestHeader(String key, String value) {
		if (mIsRequestMade) {
			throw new IllegalStateException("Must called before makeRequest()");
		}

		getRequest().setHeader(key, value);
	}

	public final void addRequestHeader(String key, String value) {
		if (mIsRequestMade) {
			throw new IllegalStateException("Must called before makeRequest()");
		}

		getRequest().addHeader(key, value);
	}

    /**
     * Volatile because the timeout sets it on the main thread, while onBlockStateChanged may read
     * it on another thread.
     */
    private volatile boolean canceled = false;
    
    protected void markCanceled(){
    	canceled = true;
    }
    
    protected boolean isCanceled(){
    	return canceled;
    }

	public final void makeRequest() {
		// For setRequestHeader(String,String) and addRequestHeader(String,String)
		mIsRequestMade = true;

		// The timeout is posted before the job is queued, so time spent waiting in the pool counts
		// too. If the executor is null nothing runs, and onTimeout later reports the failure.
		sHandler.postDelayed(mTimeoutRunnable, getDefaultTimeout());

        ThreadPoolExecutor tpe = DGCInternal.getInstance().getPoolExecutor();
        if (tpe != null) {
            tpe.execute(new Runnable() {

                public void run() {
                    boolean contentTypeWithJson = contentTypeWithJson();
                    // Headers are added on the worker thread, so the OAuth timestamp and nonce are
                    // made when the job starts. mUtils must be set before addOAuthHeader reads it.
                    if (DGCInternal.getInstance().isAccessTokenReady() && needOAuth()) {
                        mUtils = new OAuthUtils();
                        addOAuthHeader();
                    }
                    
                    if (needUserAgent()) {
                        getRequest().addHeader("User-Agent", DGCInternal.getInstance().generateUserAgent());
                    }

                    if (contentTypeWithJson) {
                        String method = getMethod();
                        // Other methods get no Content-Type, even in JSON mode.
                        if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
                            getRequest().addHeader("Content-Type", CONTENT_TYPE_JSON);
                        }
                    }

                    if ("POST".equalsIgnoreCase(getMethod())) {
                        HttpPost post = (HttpPost) getRequest();
                        String type = getMIMEType();
                        byte[] uploadData = getUploadData();
                        // Upload data together with a MIME type gives a multipart body. setHeader
                        // replaces the JSON Content-Type added above.
                        if (type != null && uploadData != null) {
                            post.setHeader("Connection", "Keep-Alive");
                            post.setHeader("Content-Type", "multipart/form-data; boundary=----123456789");
                            HttpEntity entity = new EntityTemplate(new MultiProducer(uploadData, type, getData()));
                            post.setEntity(entity);
                        } else {
                            HashMap<String, ?> data = getData();
                            List<NameValuePair> params = toList(getData());
                            // A null or empty map leaves the POST without an entity. Example:
                            // {a=1} in JSON mode becomes the text {"a":1}, or its URL-encoded form
                            // when needEncode() is true.
                            if (data != null && data.size() > 0) {
                                try {
                                    HttpEntity entity;
                                    if (contentTypeWithJson) {
                                        String jsonString = new JSONObject(data).toString();
                                        if (needEncode()) {
                                            jsonString = URLEncoder.encode(jsonString);
                                        }
                                        // getPostUrlEncoder() applies only to the form branch; the
                                        // JSON entity is always UTF-8.
                                        entity = new StringEntity(jsonString, "utf-8");
                                    } else {
                                        entity = new UrlEncodedFormEntity(params, getPostUrlEncoder());
                                    }
                                    post.setEntity(entity);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    try {
                        // Each of the three caught exceptions becomes a failure state. Other
                        // runtime exceptions are not caught here.
                        excute();
                        onStateChanged(BaseRequest.this, HTTP_COMPLETE);
                    } catch (IOException e) {
                    	if (Configuration.DEBUG_VERSION) {
                            e.printStackTrace();
                        }
                        // Aborting frees the connection after an IO error. An abort the request
                        // cannot perform is ignored.
                        try {
                            HttpUriRequest request = getRequest();
                            if (request != null) {
                                request.abort();
                            }
                        } catch (UnsupportedOperationException e2) {
                        }

                        onStateChanged(BaseRequest.this, HTTP_FAILED_NETWORK);
                    } catch (URISyntaxException e) {
                    	if (Configuration.DEBUG_VERSION) {
                            e.printStackTrace();
                        }

                        onStateChanged(BaseRequest.this, HTTP_FAILED_URI_INVALID);
                    }catch(IllegalStateException ex){
                    	if (Configuration.DEBUG_VERSION) {
                            ex.printStackTrace();
                        }

                        onStateChanged(BaseRequest.this, HTTP_FAILED_URI_INVALID);
                    }
                }
            });
        }
    }

    public final void makeBlockRequest() {
		// For setRequestHeader(String,String) and addRequestHeader(String,String)
		mIsRequestMade = true;

		// The timeout still runs on the main looper. If this is called on the main thread, the
		// timeout cannot fire until this method returns, and the removeCallbacks at the end then
		// drops it.
		sHandler.postDelayed(mTimeoutRunnable, getDefaultTimeout());

		// Same header and body steps as makeRequest, but on the caller's thread.
		boolean contentTypeWithJson = contentTypeWithJson();
		
		if (DGCInternal.getInstance().isAccessTokenReady() && needOAuth()) {
		    mUtils = new OAuthUtils();
			addOAuthHeader();
		}
		
		if (needUserAgent()) {
			getRequest().addHeader("User-Agent", DGCInternal.getInstance().generateUserAgent());
		}
		
		if(contentTypeWithJson){
			String method = getMethod();
			if("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)){
				getRequest().addHeader("Content-Type", "application/json");
			}	
		}
		
		if("POST".equalsIgnoreCase(getMethod())){
			HttpPost post = (HttpPost)getRequest();
			String type = getMIMEType();
			byte[] uploadData = getUploadData();
			if (type != null && uploadData != null) {
				post.setHeader("Connection", "Keep-Alive");
				post.setHeader("Content-Type", "multipart/form-data; boundary=----123456789");
				HttpEntity entity = new EntityTemplate(new MultiProducer(uploadData, type, getData()));
				post.setEntity(entity);
			}else{
				HashMap<String, ?> data = getData();
				List<NameValuePair> params = toList(getData());
				if (data != null && data.size() > 0) {
					try {
						HttpEntity entity;
						if(contentTypeWithJson){
							String jsonString = new JSONObject(data).toString();
							if(needEncode()){
								jsonString = URLEncoder.encode(jsonString);
							}
							entity = new StringEntity(jsonString, "utf-8");
						}else{
							entity = new UrlEncodedFormEntity(params, getPostUrlEncoder());
						}
						post.setEntity(entity);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}

		try {
			excute();
			onBlockStateChanged(this, HTTP_COMPLETE);
		} catch (IOException e1) {
			if (Configuration.DEBUG_VERSION) {
				e1.printStackTrace();
			}
			try {
				HttpUriRequest request = getRequest();
				if (request != null) {
					request.abort();
				}
			} catch (UnsupportedOperationException e2) {
			}

			onBlockStateChanged(this, HTTP_FAILED_NETWORK);
		} catch (URISyntaxException e1) {
			if (Configuration.DEBUG_VERSION) {
				e1.printStackTrace();
			}

			onBlockStateChanged(this, HTTP_FAILED_URI_INVALID);
		}catch(IllegalStateException ex){
			if (Configuration.DEBUG_VERSION) {
				ex.printStackTrace();
			}

			onBlockStateChanged(this, HTTP_FAILED_URI_INVALID);
		}

	}

	/**
	 * Delivers the result on the main looper. A canceled request only releases its resources and
	 * returns before the timeout callback is removed.
	 */
	protected void onStateChanged(final HttpRequest request, final int state) {
		// Posting keeps callbacks on the main thread, where mTimeoutRunnable also runs, so the
		// cancel check and the timeout never interleave.
		sHandler.post(new Runnable() {

			@Override
			public void run() {
				if(isCanceled()){
					request.releaseResources();
					return;
				}
				if (HTTP_COMPLETE == state) {
					// With a 401 on an OAuth request and no login running, a token fetch starts as
					// well. The 401 is still delivered, so the caller hears of the failure.
					if(request.getResponseCode() == 401 && needOAuth() && !DGCInternal.getInstance().isLoginInProgress()){
                        DGCInternal.getInstance().achieveAccessToken(new LoginMode.AchieveAccessTokenCallback() {
                            
                            @Override
                            public void onRetrieveAccessTokenFail(String msg) {
                            }
                            
                            @Override
                            public void onAchieveTokenSuccess(String accessToken, String accessTokenSecret) {
                            }
                        });
					}
					// Resources are released only after the callback returns, so the callback sees
					// the request before release.
					onHttpComplete(request);
					request.releaseResources();
				} else if (HTTP_FAILED_NETWORK == state) {
					onHttpFailNetwork(request);
					request.releaseResources();
				} else if (HTTP_FAILED_URI_INVALID == state) {
					onHttpFailURIInvalid(request);
					request.releaseResources();
				}

				// Removing the timeout once a result is handled keeps onTimeout from reporting a
				// failure for a finished request.
				sHandler.removeCallbacks(mTimeoutRunnable);
			}

		});

	}

	/**
	 * Runs on the thread that called makeBlockRequest, so the subclass callbacks here may run off
	 * the main thread.
	 */
	protected void onBlockStateChanged(final HttpRequest request, final int state) {
		if(isCanceled()){
			request.releaseResources();
			return;
		}
		if (HTTP_COMPLETE == state) {
			// Unlike the async path, this does not check isLoginInProgress. The 401 is still
			// delivered after the token fetch starts.
			if(request.getResponseCode() == 401 && needOAuth()){
                DGCInternal.getInstance().achieveAccessToken(new LoginMode.AchieveAccessTokenCallback() {
                    
                    @Override
                    public void onRetrieveAccessTokenFail(String msg) {
                    }
                    
                    @Override
                    public void onAchieveTokenSuccess(String accessToken, String accessTokenSecret) {
                    }
                });
			}
			onHttpComplete(request);
			request.releaseResources();
		} else if (HTTP_FAILED_NETWORK == state) {
			onHttpFailNetwork(request);
			request.releaseResources();
		} else if (HTTP_FAILED_URI_INVALID == state) {
			onHttpFailURIInvalid(request);
			request.releaseResources();
		}

		sHandler.removeCallbacks(mTimeoutRunnable);
	}

	/**
	 * The multipart body is used only when this and getUploadData are both non-null. If either is
	 * null, the normal body path is used.
	 */
	public String getMIMEType() {
		return null;
	}

	public boolean needEncode(){
		return false;
	}

	public byte[] getUploadData() {
		return null;
	}

	/**
	 * Milliseconds passed to postDelayed; the default 30000 is 30 seconds.
	 */
	protected int getDefaultTimeout() {
		return DEFAULT_REQUEST_TIMEOUT;
	}

	/**
	 * The timeout, network and URI failure hooks each pass a fixed message to onFail unless a
	 * subclass overrides them.
	 */
	protected void onTimeout() {
		onFail("网络不稳定，连接服务器超时");
	}

	/**
	 * Marks the request canceled before reporting, so a result that arrives later is dropped by
	 * the state handlers.
	 */
	protected Runnable mTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			markCanceled();
			onTimeout();
		}

	};

	protected void onHttpFailNetwork(HttpRequest request) {
		onFail("网络错误，请检查网络设置");
	}

	protected void onHttpFailURIInvalid(HttpRequest request) {
		onFail("服务器内部错误");
	}

	public abstract void onFail(String error);

	protected abstract void onHttpComplete(HttpRequest request);

	/**
	 * Charset for the form-encoded POST body only.
	 */
	public String getPostUrlEncoder() {
		return "utf-8";
	}

	/**
	 * These values are only compared with each other to pick which callback runs.
	 */
	public static final int HTTP_COMPLETE = 12;
	public static final int HTTP_FAILED_NETWORK = 13;
	public static final int HTTP_FAILED_URI_INVALID = 14;

	public static final String FAIL_MSG_HTTP_IO = "HTTP request IO error";
	public static final String FAIL_MSG_PARSE_SERVER_ERROR = "Parse ServerError object error";
	public static final String FAIL_MSG_PARSE_JSON = "Parse JSON object error";

	public static final String FAIL_MSG_TIMEOUT = "HTTP timeout error";

    /**
     * Created fresh for each send, just before addOAuthHeader reads it.
     */
    private OAuthUtils mUtils;

	private void addOAuthHeader() {
		String consumerKey = DGCInternal.getInstance().getConsumerKey();
		String consumerSecret = DGCInternal.getInstance().getConsumerSecret();
		String tokenSecret = DGCInternal.getInstance().getAccessTokenSecret();
		String signatureMethod = "HMAC-SHA1";
		String accessToken = DGCInternal.getInstance().getAccessToken();
		String timeStamp = mUtils.generateTimestamp();
		String nonce = mUtils.generateNonce();
		String version = "1.0";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("oauth_consumer_key", consumerKey);
		params.put("oauth_token", accessToken);
		params.put("oauth_signature_method", signatureMethod);
		params.put("oauth_timestamp", timeStamp);
		params.put("oauth_nonce", nonce);
		params.put("oauth_version", version);
		try {
			// The signature covers the method, the final URL and the six oauth parameters, and is
			// signed with the consumer secret and the token secret. oauth_signature itself is not
			// in the signed map.
			String signature = mUtils.sign(getMethod(), getFinalUrl(), params, consumerSecret, tokenSecret);
			// Keys and values alternate in this array. prepareOAuthHeader receives the pairs, and
			// its result becomes the Authorization header.
			String[] kvs = new String[] { "oauth_consumer_key", consumerKey, "oauth_token",
					accessToken, "oauth_signature_method", signatureMethod, "oauth_signature", signature,
					"oauth_timestamp", timeStamp, "oauth_nonce", nonce, "oauth_version", version };
			String header = OAuthUtils.prepareOAuthHeader(kvs);
			getRequest().addHeader("Authorization", header);
		} catch (Exception e) {
			// Any failure while signing is only printed, and the request then goes out without an
			// Authorization header.
			e.printStackTrace();
		}
	}
}
