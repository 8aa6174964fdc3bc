/*
 * Checks and requests Android runtime permissions through ActivityCompat, reporting the storage
 * read and write permissions as granted on API 30 and later without asking the system.
 */
package com.fenrovex.cusa.meapmobile.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionsUtil 
{
	
	public static boolean permissionGranted(String thePermission,Context context) {
		System.out.println("permission = " + thePermission);
		System.out.println("Build Version SDK: " + Build.VERSION.SDK_INT);
		System.out.println("Build.VERSION_CODES for Q: " + Build.VERSION_CODES.Q);

		// Storage permissions are treated as granted from API 30 on
		if((Manifest.permission.READ_EXTERNAL_STORAGE.equals(thePermission)||Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(thePermission))  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ){
			return true;
		}

		// Any other permission, or storage below API 30, counts only when the system reports
		// PERMISSION_GRANTED for this context.
		return ActivityCompat.checkSelfPermission(context, thePermission) == PackageManager.PERMISSION_GRANTED;
		
	}

	/**
	 * Returns at once; the user's answer reaches the activity's onRequestPermissionsResult with
	 * this requestCode.
	 */
	public static void askForPermission(int requestCode,Activity activity,String... permissions) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
}
