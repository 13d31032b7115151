/*
 * Runs on its own thread to check with the server for resource updates, starting from the total
 * version held by DGCInternal. When the response gives a download URL, it streams the archive into
 * the cache root, unzips it there, stores the new resource version, and then repeats the check
 * with next_version until the server reports the latest. Progress and completion are posted to a
 * main-looper handler, which drives a horizontal progress dialog. The FINISHED message dismisses
 * that dialog, sets the flag that updateFinished reports, and starts WebViewCache.
 */
package com.talvetro.tools.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talvetro.gamecenter.resource.Version;
import com.talvetro.gamecenter.ui.WebViewCache;
import com.talvetro.gamecenter.utils.LogUtil;
import com.talvetro.gamecenter.utils.Utils;
import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.jsonparser.VersionParser;
import com.talvetro.gc.request.BaseRequest;
import com.talvetro.gc.request.HttpRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;

public class UpdateVersion extends Thread{
	/**
	 * Message codes for the handler. MAX_PROGRESS is the dialog's maximum, so the 0–100
	 * percentages sent with PROGRESS_CHANGE map one to one onto it.
	 */
	private static final int START = 100;
	private static final int PROGRESS_CHANGE = 101;
	private static final int END = 102;
	private static final int MAX_PROGRESS = 100;
	private static final int FINISHED=103;
	
	/**
	 * Written only by the handler, on the main thread, when FINISHED arrives.
	 */
	private boolean mFinished=false;

	private Context mContext;
	private Handler mMainHandler;
	private ProgressDialog mProgressDialog;
	/**
	 * Assigned on the worker thread before START is posted, because the START case reads
	 * next_version for the dialog title.
	 */
	Version mVersion;
	File mDownloadFile;

	

	public UpdateVersion(String _name,Context context) {
		super(_name);
		this.mContext = context;
		// Bound to the main looper, so dialog work runs on the UI thread while the download runs
		// on this thread.
		mMainHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case START:
					// The dialog is created once and reused when later versions are chained; each
					// START resets it to 0.
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(mContext);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.setIndeterminate(false);
						mProgressDialog.setMax(MAX_PROGRESS);
						mProgressDialog.setCancelable(true);
					}
					mProgressDialog.setTitle(String.format("乐逗游戏正在升级至版本 %s中", mVersion.next_version));
					mProgressDialog.setProgress(0);
					mProgressDialog.show();
					break;
				case PROGRESS_CHANGE:
					LogUtil.e("", ""+msg.arg1);
					// Relies on START having been queued earlier in the same pass, which created
					// the dialog.
					mProgressDialog.setProgress(msg.arg1);
					break;
				// No work is done here; chaining to the next version or FINISHED follows.
				case END:
					break;
				case FINISHED:
					if(mProgressDialog != null){
						try{
							mProgressDialog.dismiss();
						}catch(Exception e){
						}
					}
					mFinished=true;
					WebViewCache.start();
					break;
				}
			}
		};
	}
	
	@Override
	public void run() {
		super.run();
		updateVersion(DGCInternal.getInstance().getTotalVersion());
	}
	
	private void updateVersion(final String version){
		new BaseRequest(){
			@Override
			public String getPath() {
				return "version/checkresource";
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			protected boolean needOAuth() {
				return false;
			}
			
			@Override
			public HashMap<String, ?> getData() {
				HashMap<String, String> params=new HashMap<String, String>();
				params.put("version", version);
				return params;
			}
			
			@Override
			public void onFail(String reason) {
				mMainHandler.sendEmptyMessage(FINISHED);
			}
			
			@Override
			protected void onHttpComplete(HttpRequest httpRequest) {
				String response = httpRequest.getResponse();
				VersionParser vp = new VersionParser(response);
				try {
					Version version = (Version) vp.parse();
					if (version==null) {
						LogUtil.e("DGC", "version is null");
						mMainHandler.sendEmptyMessage(FINISHED);
					}else{
						// A download happens only when the server says this version is not the
						// latest and gives a non-empty URL; otherwise control goes straight to the
						// chaining check below.
						if (!version.is_latest && version.url!=null && !version.url.equals("")) {
							mVersion = version;
							// The local name is the URL's last path segment, e.g. ".../res.zip"
							// becomes root path + "res.zip".
							mDownloadFile = new File(WebViewCache.getRootPath()+version.url.substring(version.url.lastIndexOf("/")+1));
							mMainHandler.sendEmptyMessage(START);
							URL url = new URL(version.url);
							URLConnection conexion = url.openConnection();
						    // A 10,000 ms connect timeout; no read timeout is set.
						    conexion.setConnectTimeout(10000);
						    conexion.connect();
						    // this will be useful so that you can show a tipical 0-100% progress bar
						    int lenghtOfFile = conexion.getContentLength();
						    Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

						    InputStream input = new BufferedInputStream(conexion.getInputStream());
						    OutputStream output = new FileOutputStream(mDownloadFile.getAbsolutePath());
						    byte data[] = new byte[1024];
						    long total = 0;
						    int count;
						    while ((count = input.read(data)) != -1) {
						        total += count;
						        Message msg=new Message();
						        msg.what=PROGRESS_CHANGE;
						        // 没有长度（如chunked）时无法计算进度
						        msg.arg1=lenghtOfFile > 0 ? (int) ((total*100)/lenghtOfFile) : 0;
						        mMainHandler.sendMessage(msg);
						        output.write(data, 0, count);
						    }
						    output.flush();
						    output.close();
						    input.close();
						    try{
						    	Utils.unZipFolder(mDownloadFile.getAbsolutePath(), WebViewCache.getRootPath());
						    	// Keeps only the text after the last dot, e.g. "1.0.7" stores "7".
						    	WebViewCache.storeResVersion(mVersion.next_version.substring(mVersion.next_version.lastIndexOf(".")+1));
						    	mDownloadFile.delete();
						    	mMainHandler.sendEmptyMessage(END);
						    }catch(Exception e){
						    	e.printStackTrace();
						    	// 安装失败：结束升级，不再继续下一个版本
						    	mMainHandler.sendEmptyMessage(FINISHED);
						    	// Returning here skips the next-version request.
						    	return;
						    }
						}
						
						// Each recursive call sends a new request for next_version. The chain
						// stops when is_latest is true or next_version is null.
						if(!version.is_latest && version.next_version!=null){
							updateVersion(version.next_version);
						}else{
							mMainHandler.sendEmptyMessage(FINISHED);
							// Records the time of the completed check under "key_update_version".
							DGCInternal.getInstance().basicConfig("key_update_version",System.currentTimeMillis());
						}
						
					}
				} catch (IOException e) {
					mMainHandler.sendEmptyMessage(FINISHED);
					e.printStackTrace();
				} catch (JSONException e) {
					mMainHandler.sendEmptyMessage(FINISHED);
					e.printStackTrace();
				}
			}
			
		}.makeBlockRequest();
	}
	
	/**
	 * Polled by callers, possibly from another thread, to learn whether the whole chain has ended.
	 */
	public boolean updateFinished(){
		return mFinished;
	}
	
	
}
