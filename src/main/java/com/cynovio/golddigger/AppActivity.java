/*
 * Hosts the game's Cocos2d-x surface and acts as the Java side of a native bridge. Static entry
 * points post message codes to a Handler built in onCreate, so the work they ask for runs on the
 * UI thread. Handled messages start EgamePay payments, show redeem-code and result dialogs, fetch
 * text from a server on background threads, report the external files directory or run numbered
 * commands. Results go back through jniHelper.JavaReturnCode as an integer plus a string. onCreate
 * must run first, because it sets the static handler, context and activity that every entry point
 * uses.
 */
package com.cynovio.golddigger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.tendcloud.tenddata.TCAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {

	/**
	 * Set in onCreate; static methods use it to reach the live instance, for example Purchase(int)
	 * calls getPayCode on it.
	 */
	public static AppActivity staticActivity;
	private static Context staticContext;

	/**
	 * Created in onCreate on the UI thread; every static entry point posts to it, so they all
	 * require onCreate to have run first.
	 */
	private static Handler handler = null;
	public String duihuancode = "";
	/**
	 * Text shown by the RETURN_DUIHUANSUCCESS dialog; ParseHttpString sets it before posting that
	 * message.
	 */
	public String duihuancoins;
	private final static int SMSIDMM = 0;

	/**
	 * Message codes handled by the handler built in onCreate; each static entry point posts one of
	 * them.
	 */
	private final static int RETURN_Create = 1;
	private final static int RETURN_Pay = 2;
	private final static int RETURN_Dismiss = 3;
	private final static int RETURN_Connect = 4;
	private final static int RETURN_SHOWEDIT = 5;
	private final static int RETURN_DIALMOBILE = 6;
	private final static int RETURN_NONETWORK = 10;
	private final static int RETURN_DUIHUANSUCCESS = 11;
	/**
	 * JAVACMD carries no argument itself; the command id travels through the static javaCmd field.
	 */
	private final static int JAVACMD = 2015;

	/**
	 * Command ids dispatched by JavaCmdImp; any other id is ignored.
	 */
	private final static int CMD_GETVERSIONNAME = 111;
	private final static int CMD_GOTOMOREGAME = 222;
	private final static int CMD_EXITGAME = 333;
	/**
	 * Result of checkPhoneType: 46000, 46001 or 46003, chosen from the SIM's IMSI prefix.
	 */
	private int phoneType;
	/**
	 * Last id given to Purchase(int). It is reported on payment success, also for purchases
	 * started through Purchase(String), which leaves it unchanged.
	 */
	private static int payId;
	private final static String TAG = "thread";
	private ProgressDialog mProgressDialog;
	public static int versioncode;
	public static String versionName;
	private static int javaCmd;
	private Context context;
	// SMS
	private static String mPaycode;

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests RGB565 colour with no alpha channel, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		staticContext = this;
		this.context = this;
		staticActivity = this;
		// Must follow the assignment of this.context above, because checkPhoneType reads the
		// telephony service through that field.
		phoneType = checkPhoneType();

		EgamePay.init(this);

		// talking
		TCAgent.LOG_ON = true;
		TCAgent.init(this);
		TCAgent.setReportUncaughtExceptions(true);
		// Messages are handled on the thread that created the handler, here the UI thread, so
		// dialogs and payment screens requested by static or background callers are shown from the
		// UI thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RETURN_Connect:
					CallHttp();
					break;
				case RETURN_NONETWORK:
					// Shared failure dialog: ParseHttpString posts it both for network failures
					// and for any reply it does not accept as a redeemed code.
					new AlertDialog.Builder(context)
							.setTitle("提示")
							.setMessage("兑换码错误或没有网络连接")
							.setPositiveButton("确定", null).show();
					break;
				case RETURN_DUIHUANSUCCESS:
					new AlertDialog.Builder(context).setTitle("提示")
							.setMessage(duihuancoins)
							.setPositiveButton("确定", null).show();
					break;
				case RETURN_SHOWEDIT:
					// The entered text goes to DuihuanMa only when the confirm button is pressed;
					// cancelling does nothing.
					final EditText et = new EditText(context);
					new AlertDialog.Builder(context).setTitle("请输入兑换码").setView(et)
							.setPositiveButton("兑换", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									DuihuanMa(et.getText().toString());
								}
							}).setNegativeButton("取消", null).show();
					break;
				case RETURN_DIALMOBILE:
					Intent intent = new Intent(
							Intent.ACTION_CALL, Uri
									.parse("tel:4000000000"));
					startActivity(intent);
					break;
				case JAVACMD:
					JavaCmdImp();
					break;
				case RETURN_Create:
					// The app's own directory on external storage is created if missing, and its
					// path is reported with code 102.
					String dirPath = getExternalFilesDir(null)
							.getAbsolutePath();
					File dir = new File(dirPath);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					jniHelper.JavaReturnCode(102, dirPath);
					break;
				case RETURN_Pay:
					doPay();
					break;
				case RETURN_Dismiss:
					dismissProgressDialog();
					break;
				}
			}
		};
	}

	/**
	 * Stores the id in a shared static field before posting, so if two calls arrive before the
	 * handler runs, both handled messages read the later id.
	 */
	public static void JavaCmd(int aCmdId) {
		javaCmd = aCmdId;
		Message msg = handler.obtainMessage();
		msg.what = JAVACMD;
		handler.sendMessage(msg);
	}

	public void JavaCmdImp() {
		switch (javaCmd) {
		// Reports the version name with code 101 first, then the phone type code with the string
		// phone.
		case CMD_GETVERSIONNAME:
			getAppVersionName();
			jniHelper.JavaReturnCode(phoneType, "phone");
			break;
		case CMD_GOTOMOREGAME:
			moreGame();
			break;
		case CMD_EXITGAME:
			exitGame();
			break;
		default:
			break;
		}
	}

	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	/**
	 * The back key does not close the activity directly; the EgamePay exit flow decides, and
	 * ExitCallback reports a confirmed exit.
	 */
	public void onBackPressed() {
		EgamePay.exit(this, new ExitCallback());
	}

	public void moreGame() {
		staticActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EgamePay.moreGame(staticActivity);
			}

		});

	}

	public void exitGame() {
		staticActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Terminates the whole process outright instead of finishing the activity.
				System.exit(0);

			}
		});
	}

	/**
	 * Redeems a code. It shows the blocking progress dialog, queries the server on a new thread
	 * and hands the reply to ParseHttpString, which posts the success or failure dialog.
	 */
	public void DuihuanMa(String aCode) {
		showProgressDialog();
		duihuancode = aCode;
		Thread threadhttp = new Thread() {
			@Override
			public void run() {
				Log.i(TAG, "ZY  getThread");
				ConnectivityManager connManager = (ConnectivityManager) context
						.getApplicationContext().getSystemService(
								Context.CONNECTIVITY_SERVICE);
				// With no connectivity service here, or no available network below, the empty
				// string sends ParseHttpString to the failure dialog without any request.
				if (null == connManager) {
					ParseHttpString("");
				} else {
					NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
					if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
						String statUrl = "http://games.example/gamesetting/promo/redeem.php?pwd=YOUR_PASSWORD&pid=YOUR_PRODUCT_ID&code=";
						// Uri.encode escapes the entered text so spaces or symbols cannot break
						// the query string, e.g. "ab c" becomes "ab%20c".
						String url = statUrl + Uri.encode(duihuancode);
						HttpGet mHttpGet = new HttpGet(url);
						HttpClient mHttpClient = new DefaultHttpClient();
						InputStream inputStream = null;
						String result = "";
						try {
							HttpResponse mHttpResponse = null;
							Log.i(TAG, "ZY  getThread 111");
							mHttpResponse = mHttpClient.execute(mHttpGet);
							HttpEntity mHttpEntity = mHttpResponse.getEntity();
							inputStream = mHttpEntity.getContent();
							BufferedReader in = new BufferedReader(
									new InputStreamReader(inputStream));
							Log.i(TAG, "ZY  getThread 222");
							String line = "";
							// Lines are joined without separators, so a multi-line reply is parsed
							// as one string.
							while ((line = in.readLine()) != null) {
								Log.i(TAG, "ZY xxxxxxxxx");
								Log.i(TAG, line);
								result = result + line;
							}

							ParseHttpString(result);
							Log.i(TAG, "ZY =========" + result);

						} catch (Exception e) {
							// Any exception ends here and shows the failure dialog, including a
							// NumberFormatException thrown inside ParseHttpString for a
							// non-numeric amount.
							Log.i(TAG, "ZY  Exception0.....");
							e.printStackTrace();
							ParseHttpString("");

						} finally {
							// Runs whether the request succeeded or failed, so the non-cancelable
							// dialog is taken down.
							dismissProgressDialog();
							try {
								Log.i(TAG, "ZY  Exception1.....");
								if (inputStream != null) {
									inputStream.close();
								}
							} catch (IOException e) {
								Log.i(TAG, "ZY  Exception2.....");
								e.printStackTrace();
							}
						}

					} else {
						ParseHttpString("");
					}
				}
			}

		};
		threadhttp.start();

	}

	/**
	 * Accepts replies of the form [param1,N] with N a positive integer. For "[param1,500]" the
	 * comma is at 7, the prefix matches ignoring case, the last character is dropped to leave
	 * "500", and 500 is sent with the tag duihuan. Empty text, no comma, another prefix or N of
	 * zero or less posts the failure dialog.
	 */
	public void ParseHttpString(String aHttpString) {
		// Trimming first means a reply of only whitespace counts as empty.
		aHttpString = aHttpString.trim();

		if (aHttpString.length() == 0) {
			Log.i("111", "ZY httpstring is null");
			Message msg = handler.obtainMessage();
			msg.what = RETURN_NONETWORK;
			handler.sendMessage(msg);
		} else {
			int pos = aHttpString.indexOf(",");
			if (pos != -1) {
				if (aHttpString.substring(0, pos).compareToIgnoreCase("[param1") == 0) {
					String coins = aHttpString
							.substring(pos + 1, aHttpString.length() - 1);
					int numCoins = Integer.parseInt(coins);
					if (numCoins > 0) {
						jniHelper.JavaReturnCode(numCoins, "duihuan");
						duihuancoins = "兑换成功!";
						Message msg = handler.obtainMessage();
						msg.what = RETURN_DUIHUANSUCCESS;
						handler.sendMessage(msg);
					} else {
						Message msg = handler.obtainMessage();
						msg.what = RETURN_NONETWORK;
						handler.sendMessage(msg);
					}

				} else {
					Message msg = handler.obtainMessage();
					msg.what = RETURN_NONETWORK;
					handler.sendMessage(msg);
				}
			} else {
				Message msg = handler.obtainMessage();
				msg.what = RETURN_NONETWORK;
				handler.sendMessage(msg);
			}
		}

		// Dismisses the progress dialog on every path, in addition to the finally block in
		// DuihuanMa's thread.
		dismissProgressDialog();
	}

	/**
	 * Fetches text from the server on a new thread and reports it with code 103. The string error
	 * is sent instead when there is no connectivity service, no available network or the request
	 * fails. The callback runs on that background thread.
	 */
	public static void CallHttp() {

		Thread threadhttp = new Thread() {
			@Override
			public void run() {
				Log.i(TAG, "ZY  getThread");
				ConnectivityManager connManager = (ConnectivityManager) staticContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (null == connManager) {
					Log.i(TAG, "WL  getThread 11222333");
					jniHelper.JavaReturnCode(103, "error");
				} else {
					NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
					if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
						String url = "http://games.example/gamesetting/tools/getfulltime.php";
						HttpGet mHttpGet = new HttpGet(url);
						HttpClient mHttpClient = new DefaultHttpClient();
						InputStream inputStream = null;
						String result = "";
						try {
							HttpResponse mHttpResponse = null;
							Log.i(TAG, "ZY  getThread 111");
							mHttpResponse = mHttpClient.execute(mHttpGet);
							HttpEntity mHttpEntity = mHttpResponse.getEntity();
							inputStream = mHttpEntity.getContent();
							BufferedReader in = new BufferedReader(
									new InputStreamReader(inputStream));
							Log.i(TAG, "ZY  getThread 222");
							String line = "";
							while ((line = in.readLine()) != null) {
								Log.i(TAG, "ZY xxxxxxxxx");
								Log.i(TAG, line);
								result = result + line;
							}

							jniHelper.JavaReturnCode(103, result);
							Log.i(TAG, "ZY =========" + result);

						} catch (Exception e) {
							Log.i(TAG, "ZY  Exception0.....");
							e.printStackTrace();
							jniHelper.JavaReturnCode(103, "error");
						} finally {
							try {
								Log.i(TAG, "ZY  Exception1.....");
								if (inputStream != null) {
									inputStream.close();
								}
							} catch (IOException e) {
								Log.i(TAG, "ZY  Exception2.....");
								e.printStackTrace();
							}
						}
					} else {
						Log.i(TAG, "WL  getThread 11222333");
						jniHelper.JavaReturnCode(103, "error");
					}
				}
			}

		};

		threadhttp.start();
	}

	/**
	 * Creates the dialog once and reuses it; it is indeterminate and not cancelable, so only
	 * dismissProgressDialog removes it.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("请稍候!...");
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * Does nothing if the dialog was never created or is already hidden, so each of the several
	 * dismiss paths can call it.
	 */
	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Pads the level to three digits as the event id: 5 gives "005", 42 gives "042", and 123 or
	 * more is used as is. Zero gives "000"; a negative level falls to the last branch, so -5 gives
	 * "00-5".
	 */
	public static void talkingDataUnlock(int level) {
		Log.i("xx", "unlock ");
		String levelCode;
		if (level / 100 >= 1) {
			levelCode = String.format("%d", level);
		} else if (level / 10 >= 1) {
			levelCode = "0";
			levelCode += String.format("%d", level);
		} else {
			levelCode = "00";
			levelCode += String.format("%d", level);
		}
		TCAgent.onEvent(staticContext, levelCode);
	}

	public static void talkingDataForGameOut(int level) {
		TCAgent.onEvent(staticContext, String.format("最大关卡:%d", level));
	}

	/**
	 * Same three-digit padding as talkingDataUnlock, with the label attached to the event.
	 */
	public static void GameTalkingDataFail(String label, int level) {
		String levelCode;
		if (level / 100 >= 1) {
			levelCode = String.format("%d", level);
		} else if (level / 10 >= 1) {
			levelCode = "0";
			levelCode += String.format("%d", level);
		} else {
			levelCode = "00";
			levelCode += String.format("%d", level);
		}
		TCAgent.onEvent(staticContext, levelCode, label);
	}

	/**
	 * Same three-digit padding, with the star count string attached as the event label.
	 */
	public static void talkingDataStar(String numStar, int level) {
		String levelCode;
		if (level / 100 >= 1) {
			levelCode = String.format("%d", level);
		} else if (level / 10 >= 1) {
			levelCode = "0";
			levelCode += String.format("%d", level);
		} else {
			levelCode = "00";
			levelCode += String.format("%d", level);
		}
		TCAgent.onEvent(staticContext, levelCode, numStar);
	}

	/**
	 * Maps payId 0 to 5 to a tool alias; ids 4 and 5 both give TOOL4, and any other id leaves
	 * mPaycode at its previous value.
	 */
	public void getPayCode() {
		switch (payId) {
		case SMSIDMM:
			mPaycode = "TOOL1";
			break;
		case 1:
			mPaycode = "TOOL2";
			break;
		case 2:
			mPaycode = "TOOL3";
			break;
		case 3:
			mPaycode = "TOOL5";
			break;
		case 4:
			mPaycode = "TOOL4";
		case 5:
			mPaycode = "TOOL4";
			break;

		}

	}

	/**
	 * Uses the alias already in mPaycode, so a Purchase call must set it before RETURN_Pay is
	 * posted. For phoneType 46001, SMS payment is switched off in the request.
	 */
	public void doPay() {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("toolsAlias", mPaycode);
		if (phoneType == 46001) {
			params.put("useSmsPay", "false");
		}
		EgamePay.pay(staticActivity, params, new EgamePayListener() {

			@Override
			public void paySuccess(Map<String, String> arg0) {
				// Reports payId with an empty string; failures and cancellations only show a toast
				// and send nothing back.
				jniHelper.JavaReturnCode(payId, "");
			}

			@Override
			public void payFailed(Map<String, String> arg0, int arg1) {
				Toast.makeText(AppActivity.staticActivity, "失败" + arg1,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void payCancel(Map<String, String> arg0) {
				Toast.makeText(AppActivity.staticActivity, "取消",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Reads the SIM's IMSI and sorts it by prefix into 46000, 46001 or 46003. A missing IMSI or an
	 * unlisted prefix keeps the 46000 default; for example, an IMSI starting 46006 yields 46001.
	 */
	public int checkPhoneType() {
		int PhoneType = 46000;
		// 返回唯一的用户ID;就是这张卡的编号神马的
		TelephonyManager telephonyManager = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String IMSI = telephonyManager.getSubscriberId();
		if (IMSI == null) {
			return PhoneType;
		}
		if (IMSI.startsWith("46000") || IMSI.startsWith("46002")
				|| IMSI.startsWith("46007") || IMSI.startsWith("46020")) {
			// CHINA_MOBILE
			PhoneType = 46000;
		} else if (IMSI.startsWith("46001") || IMSI.startsWith("46006")
				|| IMSI.startsWith("46010")) {
			// CHINA_UNICOM
			PhoneType = 46001;
		} else if (IMSI.startsWith("46003") || IMSI.startsWith("46005")
				|| IMSI.startsWith("46011")) {
			// CHINA_TELECOM
			PhoneType = 46003;
		}
		return PhoneType;
	}

	/**
	 * Takes the tool alias directly instead of a numeric id, so payId keeps whatever value the
	 * last Purchase(int) set.
	 */
	public static void Purchase(String code) {
		mPaycode = code;

		Message msg = handler.obtainMessage();
		msg.what = RETURN_Pay;
		handler.sendMessage(msg);
	}

	public static void removeDialog() {

		Message msg = handler.obtainMessage();
		msg.what = RETURN_Dismiss;
		handler.sendMessage(msg);
	}

	public static void getTimeFromService() {

		Message msg = handler.obtainMessage();
		msg.what = RETURN_Connect;
		handler.sendMessage(msg);

	}

	public static void duihuanmaservice() {

		Message msg = handler.obtainMessage();
		msg.what = RETURN_SHOWEDIT;
		handler.sendMessage(msg);

	}

	public static void callhelpservice() {

		Message msg = handler.obtainMessage();
		msg.what = RETURN_DIALMOBILE;
		handler.sendMessage(msg);

	}

	public static void CreateFile() {

		Message msg = handler.obtainMessage();
		msg.what = RETURN_Create;
		handler.sendMessage(msg);
	}

	/**
	 * Maps the id to an alias on the calling thread through getPayCode, then posts RETURN_Pay so
	 * doPay runs on the UI thread.
	 */
	public static void Purchase(int id) {
		payId = id;
		staticActivity.getPayCode();

		Message msg = handler.obtainMessage();
		msg.what = RETURN_Pay;
		handler.sendMessage(msg);
	}

	/**
	 * Stores the version in the static fields and reports the name with code 101; if the lookup
	 * throws, the error is only logged and no code is sent.
	 */
	public void getAppVersionName() {

		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versioncode = packageInfo.versionCode;
			jniHelper.JavaReturnCode(101, versionName);
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);

		}

	}


}
