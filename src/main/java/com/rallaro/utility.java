/*
 * Reads the running app's own package name and version name from the package manager, returning an
 * empty string whenever the lookup throws or returns no info.
 */
package com.rallaro;

import android.app.Activity;
import android.content.pm.PackageInfo;

public class utility {
	public static String getBundleId(Activity currentActivity)
	{
		try{
			PackageInfo pInfo = currentActivity.getPackageManager().
				getPackageInfo(currentActivity.getPackageName(), 0); 
			if(pInfo != null)
			{
				return pInfo.packageName;
			}
		}catch(Exception ex)
		{
		}
		// Any exception, including a missing package or a null activity, ends up here.
		return "";
	}
	public static String getBundleVersion(Activity currentActivity) 
	{ 
		try{
			PackageInfo pInfo = currentActivity.getPackageManager().
				getPackageInfo(currentActivity.getPackageName(), 0); 
			if(pInfo != null)
			{
				return pInfo.versionName;
			}
		}catch(Exception ex)
		{
		}
		return "";
	} 
	
}
