/*
 * Applies resource package updates in a chain. It fetches version info for a URL, downloads the
 * zip that version names into the WebViewCache root, unzips it there, stores a version suffix, and
 * then repeats the check with next_version. The chain stops at the first version without a url or
 * at a failure. doInBackground only starts the chain and returns null; the download and unzip run
 * on DGCInternal's pool executor. The instance fields carry the current version's values from the
 * callback into download.
 */
package com.talvetro.tools.download;

import android.os.AsyncTask;
import android.util.Log;

import com.talvetro.gamecenter.resource.Version;
import com.talvetro.gamecenter.ui.WebViewCache;
import com.talvetro.gamecenter.utils.Utils;
import com.talvetro.gc.DGCInternal;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileAsync extends AsyncTask<String, String, String> {

	/**
	 * Percent of the current download. Only a value of at least 100 lets download unzip.
	 */
	int currProgress;

	String next_version;
	String url;
	String downloadFile;
	String unzipPath;

	@Override
	protected String doInBackground(String... aurl) {
		// Precondition: at least one argument, the version URL; any further arguments are unused.
		String urlversion = aurl[0];
		getVerSion(urlversion);
		return null;
	}

	private void getVerSion(String urlversion) {
		Version.getVersion(urlversion, new Version.VersionCallback() {

			@Override
			public void onSuccess(final Version version) {
				// A null or empty url ends the chain.
				if (version.url == null || version.url.equals(""))
					return;
				// Delivered on the main thread; the download must run off it.
				DGCInternal.getInstance().getPoolExecutor().execute(new Runnable() {

					@Override
					public void run() {
						DownloadFileAsync.this.next_version = version.next_version;
						DownloadFileAsync.this.url = version.url;
						// Appends the last path segment of the package URL to the root, for
						// example ".../res_3.zip" gives root plus "res_3.zip".
						downloadFile = WebViewCache.getRootUriPath()
								+ version.url.substring(version.url.lastIndexOf("/") + 1);
						downloadFile = downloadFile.substring(7);
						unzipPath = WebViewCache.getRootUriPath();
						unzipPath = unzipPath.substring(7);

						// An existing zip is tried before downloading. If it is incomplete,
						// unzipping throws, the file is deleted and fetched again.
						File tempFile = new File(downloadFile);
						if (tempFile == null || !tempFile.exists()) {
							// 没有资源包，重新下载
							download(url, downloadFile, unzipPath);
						} else {
							// 有可能资源包不完整，尝试解压到本地目录，调用版本检测接口
							try {
								Utils.unZipFolder(tempFile.getAbsolutePath(), unzipPath);
								// Stores the text after the last dot of next_version, for example
								// "x.y.15" stores "15". The full next_version is then used as the
								// next version URL.
								WebViewCache.storeResVersion(next_version.substring(next_version.lastIndexOf(".") + 1));
								getVerSion(next_version);
							} catch (Exception e) {
								e.printStackTrace();

								tempFile.delete();
								download(url, downloadFile, unzipPath);
							}
						}
					}
				});
			}

			@Override
			public void onFail(String msg) {
			}
		});
	}

	private void download(String url, String downloadFile, String unzipPath) {

		// Reset first so that a failed read leaves progress below 100 and skips the unzip.
		currProgress = 0;
		this.url = url;
		this.downloadFile = downloadFile;
		this.unzipPath = unzipPath;
		try {
			URL dowloadUrl = new URL(url);
			URLConnection conexion = dowloadUrl.openConnection();
			
			// Only connecting is bounded, at 10 s.
			conexion.setConnectTimeout(10000);
			conexion.connect();
			// this will be useful so that you can show a typical 0-100% progress bar
			int lenghtOfFile = conexion.getContentLength();

			Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

			InputStream input = new BufferedInputStream(conexion.getInputStream());
			OutputStream output = new FileOutputStream(downloadFile);
			byte data[] = new byte[1024];
			
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				if (lenghtOfFile > 0)
					currProgress = (int) ((total * 100) / lenghtOfFile);
				output.write(data, 0, count);
			}
			// 没有长度（如chunked）时，读到流末尾即下载完成
			if (lenghtOfFile <= 0)
				currProgress = 100;
			
			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			Log.e("error", "download failed", e);
		}
		
		// An exception during the read usually leaves progress below 100, so nothing is unzipped.
		if (currProgress >= 100) {
			try {
				Utils.unZipFolder(downloadFile, unzipPath);
				WebViewCache.storeResVersion(next_version.substring(next_version.lastIndexOf(".") + 1));
				// Recurses to check the next version, continuing the chain.
				getVerSion(next_version);
			} catch (Exception e) {
				e.printStackTrace();

				// 删除错误包，下次重新下载；不跳到下一个版本
				File tempFile = new File(downloadFile);
				// Because getVerSion is not called here, the chain stops, and a later run
				// downloads the package again.
				tempFile.delete();
			}
		}
	}

}
