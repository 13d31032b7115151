/*
 * Base activity for a WebView-hosted game center UI: onCreate polls DGCInternal on a background
 * thread until resources are updated and login is no longer in progress, then startPage loads the
 * subclass's entrance page through the subclass-supplied custom view and WebView. Pages talk back
 * to Java through a JavaScript interface or "DGC:" scheme URLs; both pass a JSON string to
 * dispatch, which reflectively calls a public method named by its "actionName", provided that name
 * was registered by addAction. Java replies by running JavaScript through executeJavascript, and
 * the one progress dialog is shared by startup, loadPage and the actions.
 */
package com.talvetro.gamecenter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallaro.utility;
import com.talvetro.gamecenter.DGCDelegate;
import com.talvetro.gamecenter.config.Configuration;
import com.talvetro.gamecenter.utils.ContextUtil;
import com.talvetro.gamecenter.utils.JsStringUtils;
import com.talvetro.gamecenter.utils.LogUtil;
import com.talvetro.gc.DGCInternal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebNav extends Activity   {

    protected static final String  TAG           = "WebNav";


    
    /**
     * Names that dispatch is allowed to invoke; it is filled by addAction in onCreate, so
     * subclasses extend it by overriding addAction.
     */
    protected List<String> mActionList;
    protected WebView mWebView;
    /**
     * Single progress dialog reused for every waiting state; cancelling it finishes the activity.
     */
    ProgressDialog mLaunchLoadingView;
    private WebNavClient mWebViewClient;
    protected DGCInternal mInternal;
    /**
     * Created while the activity object is constructed, so posted runnables run on the UI thread.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Optional receiver a subclass may register; onDestroy unregisters it if it is non-null.
     */
    protected BroadcastReceiver mResReadyReceiver;
    
    /**
     * Unregisters itself before calling startPage, so one registration starts the page at most
     * once.
     */
    BroadcastReceiver mLoginSucessStartPage = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.e(TAG, "on Receive");
            unregisterReceiver(mLoginSucessStartPage);
            startPage();
        }
    };


    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionList = new ArrayList<String>();
        mInternal = DGCInternal.getInstance();
        // The action list must be filled before any page can call dispatch.
        addAction(mActionList);
        initDialog(null);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mInternal.setCurrActivity(this);
        
        // wait for the resources and the login before starting the page
        showDialog("平台升级中，请稍侯...");
        // Polls every 500 ms, first for the resource update and then for login, and switches the
        // dialog text between the two waits on the UI thread; the page starts only after both
        // finish.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                while (!mInternal.updateResFinished()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        showDialog("正在登录，请稍侯...");
                    }
                });
                while(mInternal.isLoginInProgress()){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        // The user may have cancelled the dialog during the wait, which calls
                        // finish(); in that case no page is loaded into the closing activity.
                        if (isFinishing()) {
                            return;
                        }
                        dismissDialog();
                        startPage();
                    }
                });
                
            }
        }).start();
    }
    
    protected void startPage() {
        initView();
        
        String rootPath = WebViewCache.getDefaultRootUriPath();
       
        String path = initEntrance();
        if (path != null && !path.contains("file:///")) {
            path = rootPath + path;
        } else if (path == null) {
            path = rootPath + "index.html";
        }
        mWebView.loadUrl(path);
    }

    private void initView() {
        setContentView(initCustomView());
        mWebView = initWebView();
        initWebViewSetting();
    }

    
    /**
     * Cancelable dialog; backing out of it during startup ends the activity instead of leaving a
     * blank screen.
     */
    private void initDialog(String message) {
        mLaunchLoadingView = new ProgressDialog(this);
        mLaunchLoadingView.setMessage(message);
        mLaunchLoadingView.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mLaunchLoadingView.setCancelable(true);
    }
   
    /**
     * Reuses the existing dialog when there is one, and any exception from show() is ignored so a
     * failed display cannot crash the caller.
     */
    private void showDialog(String message) {
        if (mLaunchLoadingView != null) {
            mLaunchLoadingView.setMessage(message);
        } else {
            initDialog(message);
        }
        try {
            mLaunchLoadingView.show();
        } catch (Exception e) {

        }
    }
    
    /**
     * Needs mWebView already set by initWebView; startPage calls it only through initView.
     */
    protected void initWebViewSetting() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setPluginsEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setLightTouchEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(true);
        settings.setSavePassword(false);
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Every download the page starts is routed through handleDownload, which acts only on .apk
        // and .zip URLs.
        mWebView.setDownloadListener(new DownloadListener() {
            
            @Override
            public void onDownloadStart(final String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                LogUtil.e(TAG, url);
                handleDownload(url);
            }

            
        });
        // The client comes from an overridable factory so subclasses can replace the URL handling.
        mWebViewClient = createWebNavClient();
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); 
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebNavChromeClient());
        // Exposes an action(String) method to page JavaScript under the name from
        // initJavaNativeInterface; calls arrive off the UI thread, so each one is posted to the UI
        // thread before dispatch.
        mWebView.addJavascriptInterface(new Object(){
            
            @JavascriptInterface
            public void action(final String actionUri){
                LogUtil.e(TAG, "actionUri:" + actionUri);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       dispatch(actionUri);
                    }
                });
            }
        }, initJavaNativeInterface());
    }
    
    /**
     * Only URLs ending in .apk or .zip (any case) are handled; anything else is ignored. No
     * external storage gives a toast, wifi downloads at once, and any other network first asks for
     * confirmation, showing the network type.
     */
    private void handleDownload(final String url) {
  if (url.toLowerCase().endsWith(".apk") || url.toLowerCase().endsWith(".zip")) {
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
          mInternal.makeToast("SD卡不可用,无法下载");
      } else {
          String apnName = ContextUtil.getAPNName(this);
          LogUtil.e(TAG, apnName);
          if (apnName != null && apnName.toLowerCase().equals("wifi")) {
              startDownload(url);
          } else {
              new AlertDialog.Builder(this).setMessage(
                      String.format(
                              "您现在正使用的网络类型为：%s，确定是否下载？ ",
                              apnName))
                      .setPositiveButton("下载",
                              new DialogInterface.OnClickListener() {

                                  @Override
                                  public void onClick(
                                          DialogInterface dialog,
                                          int which) {
                                      startDownload(url);
                                  }
                              }).setNegativeButton("取消", null)
                      .show();
          }
      }
  }
    }
    
    /**
     * Hands the URL to whatever app handles ACTION_VIEW; if none can, the exception is only
     * printed.
     */
    private void startDownload(String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    protected ProgressDialog getLoadingView() {
        return mLaunchLoadingView;
    }
    
    protected WebNavClient createWebNavClient() {
        return new WebNavClient();
    }
    
    /**
     * Routes navigation by scheme and always returns true, so the WebView never follows a link on
     * its own.
     */
    protected class WebNavClient extends WebViewClient {
        
        public WebNavClient() {
            super();
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String stringUrl) {
            LogUtil.e(TAG, "shouldOverrideUrlLoading:" + stringUrl);
            
            Uri uri = Uri.parse(stringUrl);
            // Within http, https and file, URLs ending in apk or zip go to handleDownload, which
            // re-checks for the dotted extensions. Other file URLs are reloaded in place, and
            // other web URLs open in an external app.
            if(uri.getScheme().equals("http") || uri.getScheme().equals("https") || uri.getScheme().equals("file")) {
                if(stringUrl.toLowerCase().endsWith("apk") || stringUrl.toLowerCase().endsWith("zip")) {
                    handleDownload(stringUrl);
                } else if(uri.getScheme().equals("file")) {
                    view.loadUrl(stringUrl);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        WebNav.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if(uri.getScheme().equalsIgnoreCase("DGC")) {
                // The scheme-specific part is the JSON action string, the same format the
                // JavaScript interface sends.
                dispatch(uri.getSchemeSpecificPart());
            } else if(stringUrl.matches("(tel:)[0-9]*")) { //特殊处理
                 String number = stringUrl.toLowerCase().replace("tel:", "");
                 ContextUtil.call(WebNav.this, number);
             } else if(stringUrl.startsWith("mailto:")) {
                String mail = stringUrl.replace("mailto:", "");
                ContextUtil.startSendEmail(WebNav.this, "", mail, null);
            } 
            // URLs matching no branch are swallowed as well, because true is returned regardless.
            return true;
        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            LogUtil.i(TAG, url);
        }
       
    }

    /**
     * Must return the WebView that lives inside the view from initCustomView, since initView calls
     * them in that order.
     */
    protected abstract WebView initWebView();
    
    /**
     * Relative path or full file URL of the first page; null means index.html.
     */
    protected abstract String initEntrance();
    
    protected abstract View initCustomView();
    
    /**
     * Name under which the action bridge is visible to page JavaScript.
     */
    protected abstract String initJavaNativeInterface();
    
    void dismissDialog() {
        if (mLaunchLoadingView != null && mLaunchLoadingView.isShowing()) {
            try {
                mLaunchLoadingView.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Assumes the dialog exists, which onCreate guarantees through initDialog.
     */
    void showDialog() {
        if(!mLaunchLoadingView.isShowing()) {
            mLaunchLoadingView.show();
        }
    }

    /**
     * Search is consumed with no effect. Back runs the page's go-back script instead of closing
     * the activity, so only the page decides when to leave; other keys get the default behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_SEARCH:
            
            break;
        case KeyEvent.KEYCODE_BACK:
            // handle back
            executeJavascript(JsStringUtils.goBackJsString());
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Runs script through a javascript: URL and does nothing before startPage has created the
     * WebView.
     */
    public void executeJavascript(String js) {
        LogUtil.e(TAG, "js:" + js);
        if (mWebView != null) {
            mWebView.loadUrl("javascript:" + js);
        }
    }
    
    /**
     * Builds a call such as "onInfo({\"model\":\"X\"})" from a function name and a JSON argument.
     */
    public void executeJavascript(String functionName, String jsonString){
        String js = String.format(functionName + "(%s)", jsonString);
        executeJavascript(js);
    }

    
    /**
     * The dialog stays up while trackPath checks that the path exists; trackPath answers
     * synchronously with pathLoaded or failLoaded, and only pathLoaded loads the page.
     */
    public void loadPage(final String path) {
        showDialog();
        WebViewCache.trackPath(path, new WebViewCacheCallback() {
            @Override
            public void pathLoaded(String itemPath) {
                mWebView.loadUrl(path);
                dismissDialog();
            }

            @Override
            public void failLoaded() {
                dismissDialog();
            }

            @Override
            public void onTrackingNeeded() {
                mWebView.loadUrl(path);
            }
        });
    }

    /**
     * A null application context means the process was recreated without the SDK being set up
     * again, so the process kills itself rather than run without it.
     */
    @Override
    public void onResume() {
          super.onResume();
          if(DGCInternal.getInstance().getApplicationConext() == null){
               Log.e("","sorry,we need to kill our process because the app was killed before");
               android.os.Process.killProcess(android.os.Process.myPid());
          }
          
        }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver reference is cleared so it is never unregistered twice.
        super.onDestroy();
       if(mResReadyReceiver != null) {
           unregisterReceiver(mResReadyReceiver);
           mResReadyReceiver = null;
       }
    }
    
    /**
     * Example: {"actionName":"changeTitle","title":"Scores"} calls changeTitle with the whole
     * parsed map, actionName key included. Invalid JSON, an empty object, a missing actionName or
     * an unregistered name only log.
     */
    public void dispatch(String actionStr) {
        HashMap<String, Object> maps = parseAction(actionStr);
        if (maps != null && maps.size() > 0) {
         String actionName = (String) maps.get("actionName");
         if (actionName != null) {
             if (mActionList.contains(actionName)) {
                 try {
                     // Finds only public methods with a single Map parameter; because of erasure,
                     // the Map<String,String> signatures below match as well. Exceptions thrown
                     // inside an action, such as bad casts, end up in the generic catch.
                     Method action = getClass().getMethod(actionName, Map.class);
                     action.invoke(this, maps);
                 } catch (NoSuchMethodException e) {
                     LogUtil.e(TAG,"mActionList contains this method, but it is not implemented: "+actionName);
                 } catch (Exception e) {
                     LogUtil.e(TAG,"Unhandled Exception: "+e.toString() +"   "+e.getCause());
                 } 
             } else {
                 LogUtil.e(TAG,"UNHANDLED ACTION: "+actionName);
             }
         } else {
             LogUtil.e(TAG,"UNHANDLED MESSAGE TYPE");
         }
        }
        

    }
    
    /**
     * Copies the top-level JSON keys into a map whose values keep their JSON types (String,
     * Integer, JSONObject, and so on); returns null on malformed input.
     */
    protected HashMap<String, Object> parseAction(String actionStr) {
        HashMap<String, Object> maps = new HashMap<String, Object>();
        try {
            JSONObject jsonObject = new JSONObject(actionStr);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                maps.put(key, jsonObject.get(key));
            }
            return maps;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Each registered name needs a matching public method taking one Map; subclasses override this
     * to add names and should call super to keep these ones.
     */
    protected void addAction(List<String> actionList) {
        actionList.add("log");
        actionList.add("startLoading");
        actionList.add("changeTitle");
        actionList.add("returnGame");
        actionList.add("getDeviceInfo");
        actionList.add("alert");
        actionList.add("dismiss");
    }

    public void log(Map<String, Object> options){
        String mesg = (String) options.get("message");
        LogUtil.d("WEBUI", mesg);
    }
    
    /**
     * A non-string path throws ClassCastException, which closes the dialog opened here.
     */
    public void startLoading(Map<String, Object> options){
        showDialog();
        try {
            String path = (String)options.get("path");
            loadPage(path);
        } catch(ClassCastException e) {
            dismissDialog();
        }
    }
    public void dismiss(Map<String, String> options) {
        dismissDialog();
    }
    
    public void changeTitle(Map<String, Object> options) {
        setTitle((String) options.get("title"));
    }

    /**
     * Collects device and app details and passes them as JSON to the page function named by
     * "callback".
     */
    public void getDeviceInfo(Map<String, Object> options) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("sdk_version", mInternal.getSDKVersion());
        info.put("bundle_id", utility.getBundleId(this));
        info.put("bundle_version", utility.getBundleVersion(this));
        info.put("density", Configuration.getDensityInt(this));
        info.put("orientation", Configuration.getOrientation(this));
        executeJavascript((String) options.get("callback"), info.toString());
    }

    public void returnGame(Map<String, String> options){
        finish();
    }
  
    /**
     * Shows the title and message with no buttons, so the dialog is closed only by cancelling it.
     */
    public void alert(Map<String, String> options) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(options.get("title"));
        builder.setMessage(options.get("message"));
        builder.setNegativeButton(null, null);
        builder.show();
    }
    
    /**
     * Tells the delegate, if one is set, whenever the dashboard gains or loses window focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DGCDelegate callback = DGCInternal.getInstance().getDelegate();
        if (callback != null) {
            if(hasFocus) {
                callback.onDashboardAppear();
            } else {
                callback.onDashboardDisappear();
            }
            
        }
    }
    
    /**
     * Leaves JavaScript alert and confirm to the default WebChromeClient handling.
     */
    private class WebNavChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
        
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }
    }

}
