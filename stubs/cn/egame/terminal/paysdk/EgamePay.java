/* Stand-in for the pay SDK, a billing service that is not rebuilt here: it bills nothing and
 * answers every payment unpaid. Only a test may set paid. */
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class EgamePay {

	private static final String TAG = "EgamePay";
	public static final int NOT_PAID = -1;
	public static boolean paid = false;

	public static void init(Activity activity) {
		Log.i(TAG, "init");
	}

	public static void moreGame(Activity activity) {
		Log.i(TAG, "moreGame: more-games page asked for");
	}

	public static void pay(Activity activity, Map<String, String> params, EgamePayListener listener) {
		Log.i(TAG, "pay " + params);
		if (paid) {
			listener.paySuccess(params);
		} else {
			listener.payFailed(params, NOT_PAID);
		}
	}

	public static void exit(Activity activity, EgameExitListener listener) {
		Log.i(TAG, "exit");
		listener.exit();
	}
}
