// Stand-in for the Umeng SDK, which no registry here serves and whose update and report servers
// can't be had: the update check compares the installed versionCode with the newest one that the
// server offers, which only a test raises; session reports go to the log.
package com.mobclick.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";
	public static boolean updateAutoPopup = true;
	private static UmengUpdateListener updateListener;
	private static int serverVersionCode = 0;
	private static long sessionStart;

	/** The newest version that the update server offers; no newer than the app until raised. */
	public static void setServerVersionCode(int versionCode) {
		serverVersionCode = versionCode;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/** Checks for an update and reports on the main thread, after the caller's code has run. */
	public static void update(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int result = serverVersionCode > installedVersionCode(context) ? 0 : 1;
				if (updateListener != null)
					updateListener.onUpdateReturned(result);
				if (result == 0 && updateAutoPopup)
					showUpdateDialog(context);
			}
		});
	}

	private static int installedVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static void showUpdateDialog(Context context) {
		new AlertDialog.Builder(context).setTitle("New version")
				.setMessage("Version " + serverVersionCode + " is available.")
				.setPositiveButton("OK", null).show();
	}

	public static void onResume(Context context) {
		sessionStart = SystemClock.elapsedRealtime();
	}

	public static void onPause(Context context) {
		Log.i(TAG, "session of " + context.getClass().getName() + " lasted "
				+ (SystemClock.elapsedRealtime() - sessionStart) + " ms");
	}
}
