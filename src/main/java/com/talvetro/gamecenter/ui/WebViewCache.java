/*
 * Process-wide singleton holding the static root paths for web UI resources: initialize creates it
 * once, and start sets the root to the ".skynet" directory under the app's internal files dir. If
 * that directory already exists, a message to the instance's handler broadcasts ACTION_RES_READY;
 * otherwise the directory is only created. Resource version strings are stored per SDK version
 * under the root, and trackPath checks whether a page URL can be served before WebNav loads it.
 */
package com.talvetro.gamecenter.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.talvetro.gamecenter.utils.LogUtil;
import com.talvetro.gamecenter.utils.Utils;
import com.talvetro.gc.DGCInternal;

import java.io.File;

public class WebViewCache {
	final static int kServerManifestReady = 0;
	final static int kServerManifestFailed = 1;
	final static int kClientManifestReady = 2;
	
	/**
	 * Set by initialize; start and trackPath's asset branch use it, so initialize must run first.
	 */
	static WebViewCache sInstance;
	/*
	 * 引用Context
	 * */
	Context appContext;
	
	static final String TAG = "webViewCache";
	
	/**
	 * File name of the per-SDK-version version marker.
	 */
	private static final String localLastestResVersion = "resversion";
	/**
	 * Name of the resource directory created under the chosen base directory.
	 */
	public static final String WEBUI = ".skynet";
	public static final String ASSETWEBUI = "skynet";
    Handler mDelayHandler;
    Handler mHandler;
    
   
    
    boolean loadingFinished = false;
    boolean globalsFinished = false;
    
    
    /**
     * Broadcast sent when an existing resource directory is found.
     */
    public static final String ACTION_RES_READY = "RES_READY";
    
    /**
     * Only the first call creates the instance; later calls return it and ignore their context.
     */
    public static WebViewCache initialize(Context _appContext) {
    	if(sInstance == null) {
    		sInstance = new WebViewCache(_appContext);
    	}
    	return sInstance; 
    }
    
    /**
     * Requires initialize to have run, since it uses sInstance directly.
     */
    public static void start(){
        sInstance.updateExternalStorageState();
    }
    
    /**
     * Set by setRootUriInternal or setRootUriSdcard; null until one of them runs.
     */
    private static String rootUriPath;
    private static String defaultUriPath;
    
    /*
     * 获取Root来路径，可访问
     */
    public static String getRootUriPath() {
    	
    	return rootUriPath;
    }
    
    /**
     * Same directory as rootUriPath but as a plain filesystem path with a trailing slash.
     */
    private static String rootPath;
    
    public static String getRootPath() {
    	
    	return rootPath;
    }
    
    /*
     * 获取assets中的默认资源根路径
     */
    public static String getDefaultRootUriPath() {
    	// Set in the constructor, so it is null until initialize has been called.
    	return defaultUriPath;
    }
    
    private WebViewCache(Context _appContext){
        appContext = _appContext;
        mDelayHandler = new Handler();
        defaultUriPath = "file:///android_asset/skynet/";
        // The no-arg Handler binds to the looper of the thread that calls initialize; only
        // kClientManifestReady is acted on.
        mHandler = new Handler() {
            
            @Override
            public void dispatchMessage(Message msg) {
                switch(msg.what) {
                case kClientManifestReady:
                    sendResReadyBroadcast();
                    break;
                }
            }
        };
    }
    
    private void updateExternalStorageState() {
        // 页面以file URI加载，资源只放在应用自己的目录，其他应用无法替换
        setRootUriInternal();
    }
    
    /*
     * 设置SD卡上的资源根路径
     * */
    public final void setRootUriSdcard(File path) {
        File webui = new File(path,WEBUI);
        if(webui.exists() && webui.isDirectory()) {
            clientManifestReady();
        } else {
            webui.mkdirs();
        }
        rootUriPath = "file://"+ webui.getAbsolutePath()+"/";
        rootPath = webui.getAbsolutePath()+"/";
    }
    
    public final void setRootUriInternal() {
        File baseDir = appContext.getFilesDir();
        File inPhoneWebui = new File(baseDir, WEBUI);
        if(inPhoneWebui.exists() && inPhoneWebui.isDirectory()) {
            clientManifestReady();
        } else {
            inPhoneWebui.mkdirs();
        }
        rootUriPath = "file://"+ inPhoneWebui.getAbsolutePath()+"/";
        rootPath = inPhoneWebui.getAbsolutePath()+"/";
    }
    
    private void clientManifestReady() {
        Message msg = Message.obtain(mHandler, kClientManifestReady);
        msg.sendToTarget();
    }
    
    private void sendResReadyBroadcast(){
        Intent i = new Intent(ACTION_RES_READY);
        LogUtil.e(TAG, "broadcast send");
        appContext.sendBroadcast(i);
    }

    
    /*
     *获取本地最新资源版本
     * */
    public static String getResVersion(){
        return getLocalLatestResVersion(DGCInternal.getInstance().getSDKVersion());
    }
    
    /*
     * 获取本地最新资源版本
     * */
    public static String getLocalLatestResVersion(String sdkVersion) {
        // For sdkVersion "2.1" this reads rootPath + "2.1/resversion"; it returns null when the
        // folder had to be created or the file is missing.
        String resParentPath = rootPath+sdkVersion+"/";
        File resParentFile = new File(resParentPath);
        String s  = null;
        if(!resParentFile.exists()) {
            resParentFile.mkdirs();
        } else {
             File file = new File(resParentFile, localLastestResVersion);
             if(file.exists()){
                 s = Utils.readSimplelyFile(file);
             }
        }
        return s;
    }
    
    /*
     * 保存目前版本的资源版本
     * */
     public static boolean storeResVersion(String version){
        return storeLocalLastestResVersion(DGCInternal.getInstance().getSDKVersion(), version);
    }
    
    /*
     * 保存目前版本的资源版本
     * */
    private static boolean storeLocalLastestResVersion(String sdkVersion, String version) {
        String resParentPath = rootPath+sdkVersion+"/";
        File resParentFile = new File(resParentPath);
        if(!resParentFile.exists()) {
            resParentFile.mkdirs();
        }
        File file = new File(resParentFile, localLastestResVersion);
        // Creates the SDK-version folder first when needed; the boolean is whatever
        // Utils.writeSimplyFile reports.
        return Utils.writeSimplyFile(file, version.getBytes());
    }

    /*
     * 页面能否加载：http(s)地址，或资源根目录、assets默认目录下存在的文件
     */
    static void trackPath(String path, WebViewCacheCallback cb) {
        boolean there = false;
        if (path != null) {
            String file = path.replaceAll("[?#].*", "");
            // Web URLs are accepted without any check.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                there = true;
            } else if (rootUriPath != null && file.startsWith(rootUriPath)) {
                // Maps the URI back onto the filesystem root and requires a regular file.
                there = new File(rootPath + file.substring(rootUriPath.length())).isFile();
            } else if (defaultUriPath != null && file.startsWith(defaultUriPath)) {
                try {
                    // Opening the matching asset under "skynet/" proves that it exists; the stream
                    // is closed at once.
                    sInstance.appContext.getAssets()
                            .open(ASSETWEBUI + "/" + file.substring(defaultUriPath.length())).close();
                    there = true;
                } catch (Exception e) {
                    LogUtil.e(TAG, "no asset " + file);
                }
            }
        }
        // The callback runs synchronously on the caller's thread.
        if (there) {
            cb.pathLoaded(path);
        } else {
            cb.failLoaded();
        }
    }

}
