/*
 * Downloads a file from a URL as a worker thread, saving it to AdSupport.AD_PATH when external
 * storage is mounted and to the app files directory otherwise. It resumes a partial file with a
 * Range header. Progress shows in an ongoing notification, and tapping it broadcasts a cancel for
 * this URL. The worker posts messages to mHandler: 0 for start, 1 for progress, 2 for done and -1
 * for cancel. The handler updates the notification, unregisters the receiver registered in the
 * constructor, and calls the overridable onSuccess, onCancel and onFail hooks.
 */
package com.talvetro.tools.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.talvetro.gamecenter.ad.AdSupport;
import com.talvetro.gamecenter.utils.DGCUtils;
import com.talvetro.gamecenter.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class DownloadThread extends Thread {
	private Context mContext;
	private String mDownLoadUrl;
	private String mFileName;
	private String mSavePath;
	private int mPassFileSize; //外面传进来的文件大小，为0表示外面没有传入大小
	
	private int mFileSize; //本次下载的文件大小。可能和mPassFileSize不相等。
	/**
	 * Bytes written so far, including any resumed prefix.
	 */
	private int mDownLoadedSize;
	
	/**
	 * Free bytes on the storage chosen in run, compared against mFileSize before writing.
	 */
	private long mAvailableSpace;
	private File mFile;
	/**
	 * Set only by handler message 2; once set, a late notification tap no longer cancels.
	 */
	private boolean isDownloadCompleted;

	public int mNotifyId;
	private BroadcastReceiver mBroadcastReceiver;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private static final String ACTION_CLICK = "status_click";

	public DownloadThread(Context context, String downloadUrl, String fileName,int passFileSize) {
		mContext = context;
		mDownLoadUrl = downloadUrl;
		mFileName = fileName;
		mPassFileSize = passFileSize;
		// The URL hash serves as both notification id and PendingIntent request code. Two threads
		// for the same URL therefore share one notification.
		mNotifyId = downloadUrl.hashCode();
		initNotifyView();
	}

	public void initNotifyView() {
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		// Ongoing, so the user cannot swipe it away during the download.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotification.icon = android.R.drawable.stat_sys_download;

		mNotification.contentIntent = generateIntent();

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(ACTION_CLICK);

		if (mBroadcastReceiver == null) {
			mBroadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					LogUtil.e("", "accpt receive");
					String url = intent.getStringExtra("url");
					// Every instance listens for the same action, so the url extra selects the
					// matching download.
					if (url != null && url.equals(mDownLoadUrl)) {
						if (!isDownloadCompleted)
							cancelDownload();
					}
				}
			};
		}
		// The receiver is unregistered on the directory failure, lack of space, and handler
		// messages 2 and -1.
		mContext.registerReceiver(mBroadcastReceiver, iFilter);

	}

	private PendingIntent generateIntent() {
		Intent i = new Intent(ACTION_CLICK);
		i.putExtra("url", mDownLoadUrl);
		PendingIntent pIntent = PendingIntent.getBroadcast(mContext, mNotifyId, i, 0);
		return pIntent;
	}

	private void autoNotify(int status) {
		// 0 means started, 100 or more means done, and anything else is shown as a percentage.
		// Notifying again with mNotifyId replaces the previous notification.
		if (status == 0) {
			mNotification.tickerText = new StringBuilder(String.valueOf(mFileName)).append(
					"开始下载").toString();
			mNotification.setLatestEventInfo(mContext, mFileName, "开始下载",
					generateIntent());
		} else if (100 <= status) {
			mNotification.tickerText = new StringBuilder(String.valueOf(mFileName)).append(
					"下载完成").toString();
			mNotification.setLatestEventInfo(mContext, mFileName, "下载完成，点击安装",
					generateIntent());
		} else {
			mNotification.tickerText = new StringBuilder(String.valueOf(mFileName)).append(
					status).append("%").toString();
			mNotification.setLatestEventInfo(mContext, mFileName, "已下载"
					+ status + "%，点击取消下载", generateIntent());
		}
		mNotificationManager.notify(mNotifyId, mNotification);
	}

	/**
	 * Replaces the tap action with an install view of the saved file, and FLAG_AUTO_CANCEL removes
	 * the notification once it is tapped.
	 */
	private void forwordInstallIntent() {
		Uri uri = Uri.fromFile(mFile);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(uri,
				"application/vnd.android.package-archive");
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0,
				installIntent, 0);
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.icon = android.R.drawable.stat_sys_download_done;
		mNotification.tickerText = new StringBuilder(String.valueOf(mFileName)).append("下载完成")
				.toString();
		mNotification.setLatestEventInfo(mContext, mFileName, "下载完成，点击安装",
				pIntent);
		mNotificationManager.notify(mNotifyId, mNotification);
	}

	/**
	 * The reason is ignored; the only effect is removing the notification.
	 */
	private void notifyDownloadFail(String reason) {
		mNotificationManager.cancel(mNotifyId);
	}

	final static int FILE_CAN_NOT_CREATE = 1;
	final static int NET_ERROR = 2;
	final static int NOT_ENOUGH_SPACE = 3;

	/**
	 * Hook for subclasses, run through mHandler. reason is null for an unknown code.
	 */
	protected void onFail(String reason) {
	}

	private void onFail(int respCode) {

		String reason = null;
		switch (respCode) {
		case FILE_CAN_NOT_CREATE:
			reason = "文件创建失败";
			break;
		case NET_ERROR:
			reason = "网络错误";
			break;
		case NOT_ENOUGH_SPACE:
			reason = "没有足够的空间";
			break;
		}
		if (reason != null) {
			notifyDownloadFail(reason);
		}
		final String errorMsg = reason;
		// Posted so the subclass sees failures on the handler's thread, like the other hooks.
		mHandler.post(new Runnable() {
			public void run() {
				onFail(errorMsg);
			}
		});
	}

	public void onSuccess() {
	}

	public void onCancel() {
	}

	@Override
	public void run() {
		// Storage is chosen by mount state, and free space is measured on that same storage.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 如果SD卡存在，则将文件放至SD卡
			mSavePath = AdSupport.AD_PATH;
			File newPath = new File(mSavePath);
			if (!newPath.exists()) {
				boolean isCreate = newPath.mkdirs();
				if (!isCreate) {
					mContext.unregisterReceiver(mBroadcastReceiver);
					onFail(FILE_CAN_NOT_CREATE);
					return;
				}
			}
			mAvailableSpace = DGCUtils.getSDCardAvailable();
		} else {
			// 如果SD卡不存在，则将文件放至内部存储
			mSavePath = mContext.getFilesDir().getPath() + "/";
			mAvailableSpace = DGCUtils.getSystemAvailable();
		}
		// 开始下载文件
		try {
			downFile(mDownLoadUrl, mSavePath);
		} catch (Exception e) {
			// cancelDownload queues -1 before onFail posts its runnable. On a network error the
			// subclass therefore sees onCancel first, then onFail with the network reason.
			cancelDownload();
			onFail(NET_ERROR);
			e.printStackTrace();
		}
	}

	protected File getFile() {
		return mFile;
	}

	private void downFile(String urlstr, String savePath) throws IOException,
			FileNotFoundException {
		// The name comes from the last URL segment, URL-encoded, for example "my app.apk" becomes
		// "my+app.apk". Names of 255 or more characters are cut to 100.
		String fileName = urlstr.substring(urlstr.lastIndexOf("/") + 1);
		fileName = URLEncoder.encode(fileName);
		if(fileName != null && fileName.length() >= 255) {
			fileName = fileName.substring(0, 100);
		}
		File file = new File(savePath + fileName);
		mFile = file;

		// Files saved in internal storage are marked for deletion when the VM exits.
		if(file.getPath().startsWith(mContext.getFilesDir().getPath())) {
			file.deleteOnExit();
		}

		int startLen = 0;
		boolean isBreakPoint = false;
		//文件已存在
		if (file.exists() && file.length() > 0) {
			// The existing length is the resume offset, for example 300000 bytes sends
			// "bytes=300000-".
			startLen = (int) file.length();
			// If the caller gave a size and the file already reaches it, success is reported
			// without any request. A size of 0 always resumes.
			if (startLen >= mPassFileSize && mPassFileSize != 0) {
				mHandler.sendEmptyMessage(2);
				return;
			}
			isBreakPoint = true;
			LogUtil.e("DownloadThread", "fileName:"+fileName +" exist startLen:"+startLen); 
		} else {
			isBreakPoint = false;
			file.createNewFile();
		}

		URL myURL = new URL(urlstr);
		URLConnection conn = myURL.openConnection();
		conn.setConnectTimeout(10000);
		//服务(文件)已存在，发送给服务器断点位置
		if (startLen != -1 && startLen != 0)
			conn.addRequestProperty("Range", "bytes=" + startLen + "-");
		conn.connect();
		InputStream is = conn.getInputStream();

		LogUtil.e("", "content_len:" + conn.getContentLength());
		// 没有长度（如chunked）时为-1
		mFileSize = conn.getContentLength() < 0 ? -1 : conn.getContentLength() + startLen;
		if (mAvailableSpace < mFileSize) {
			is.close();
			mContext.unregisterReceiver(mBroadcastReceiver);
			onFail(NOT_ENOUGH_SPACE);
		} else if (is != null) {
			FileOutputStream fos;
			if (isBreakPoint) {
				// Appends when resuming and truncates otherwise.
				fos = new FileOutputStream(file, true);
			} else {
				fos = new FileOutputStream(file);
			}

			byte[] buf = new byte[4096];
			int numread;
			int unreportedSize = 0;
			if (isBreakPoint) {
				mDownLoadedSize = startLen;
			}

			mHandler.sendEmptyMessage(0); // 开始下载，提示
			while (-1 != (numread = is.read(buf))) {
				fos.write(buf, 0, numread);
				mDownLoadedSize += numread;
				unreportedSize += numread;
				// With 4096-byte reads, a progress message goes out after a little more than 128
				// KiB.
				if (unreportedSize > 128 * 1024) {
					mHandler.sendEmptyMessage(1); // 消息每隔128K下载更新一次
					unreportedSize = 0;
				}
				// mStop is volatile and is checked after each write, so a cancel from the receiver
				// stops the loop at the next chunk.
				if (mStop) {
					break;
				}
			}

			// 长度未知时，未取消而读到流末尾即下载成功
			if (mFileSize == mDownLoadedSize || (mFileSize == -1 && !mStop)) {
				mHandler.sendEmptyMessage(2); // 消息下载成功
			}
			try {
				is.close();
			} catch (IOException e) {
			}
			try {
				fos.close();
			} catch (IOException e) {
			}
		} else {
			onFail(NET_ERROR);
		}
	}

	public void cancelDownload() {
		mStop = true;
		// Drops any queued start or progress messages so the notification is not posted again
		// after it is cancelled.
		mHandler.removeCallbacksAndMessages(null);
		if (mNotificationManager != null) {
			mNotificationManager.cancel(mNotifyId);
		}
		mHandler.sendEmptyMessage(-1);
	}

	private volatile boolean mStop = false;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the object, so the
	 * constructor must run on a Looper thread. All hooks run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This checks the handler's own thread, not the download thread.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					autoNotify(0);
					break;
				case 1:
					if (-1 != mFileSize) {
						// Widened to long so that mDownLoadedSize*100 cannot overflow. For example
						// 500000 of 1000000 bytes gives 50.
						int progress = (int) ((long) mDownLoadedSize * 100 / mFileSize);
						autoNotify(progress);
					}
					break;
				case 2:
					// This "done" notification is immediately replaced by forwordInstallIntent's
					// install version.
					autoNotify(100);
					isDownloadCompleted = true;
					mContext.unregisterReceiver(mBroadcastReceiver);
					forwordInstallIntent();
					onSuccess();
					break;
				case -1:
					onCancel();
					mContext.unregisterReceiver(mBroadcastReceiver);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

}
