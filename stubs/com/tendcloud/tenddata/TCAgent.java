/* Stand-in for the TalkingData analytics SDK: it sends nothing and logs each call through android.util.Log. */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class TCAgent {

	private static final String TAG = "TCAgent";
	public static boolean LOG_ON;

	public static void init(Context context) {
		Log.i(TAG, "init");
	}

	/**
	 * Only logs here; the real SDK turns crash reporting for uncaught exceptions on or off.
	 */
	public static void setReportUncaughtExceptions(boolean report) {
		Log.i(TAG, "setReportUncaughtExceptions " + report);
	}

	public static void onResume(Activity activity) {
		Log.i(TAG, "onResume");
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "onPause");
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "onEvent " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.i(TAG, "onEvent " + eventId + " " + label);
	}
}
