/*
 * Drives AppActivity under Robolectric and checks its static bridge methods by what they leave
 * behind: messages logged under the tags "game", "TCAgent" and "EgamePay", started intents,
 * dialogs and toasts. Each test first calls start, which sets the phone's subscriber id and runs
 * the activity through setup. Tests that reach the network also start the local GameServer on port
 * 80. idle runs what the activity has posted to the main looper, and await polls for replies that
 * arrive from other threads. tearDown resets the shared paid flag and stops the server, so the
 * next test starts unpaid and can bind the port again.
 */
package com.cynovio.golddigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.egame.terminal.paysdk.EgamePay;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	/**
	 * Holds the activity from the last start call, so a test can still drive its lifecycle
	 * afterwards, as start() does with pause.
	 */
	private ActivityController<AppActivity> controller;
	/**
	 * Set only by startServer and stays null in tests that never call it, which is why tearDown
	 * checks it.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		// paid is a static field, so leaving it true would make later tests' purchases succeed.
		EgamePay.paid = false;
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * A null imsi sets no subscriber id; the version test expects the game to be told 46000 in
	 * that case.
	 */
	private AppActivity start(String imsi) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		return controller.get();
	}

	private void startServer() throws Exception {
		// The run must be allowed to bind port 80, and its working folder must hold the stubs
		// folder.
		server = GameServer.start(80, Paths.get("stubs/redeem-codes.txt"));
	}

	/**
	 * Returns only the message texts, in logging order, so tests can compare them with plain
	 * string lists; ShadowLog keeps entries until it is cleared.
	 */
	private static List<String> log(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 500 times with 20 ms sleeps, about 10 seconds in all, running the main looper
	 * between polls so results posted from background work get delivered; the final assert fails
	 * the test on timeout.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Gives the first ProgressDialog shown so far, or null; callers dereference the result, so
	 * they rely on one having been shown.
	 */
	private static ProgressDialog progress() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				return (ProgressDialog) dialog;
			}
		}
		return null;
	}

	/**
	 * Returns the input dialog so the caller can tell it apart from the reply dialog that follows.
	 */
	private static AlertDialog typeCode(String code) {
		AppActivity.duihuanmaservice();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请输入兑换码", shadowOf(dialog).getTitle());
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	private static String redeem(String code) throws InterruptedException {
		AlertDialog input = typeCode(code);
		// ProgressDialog is itself an AlertDialog, so the wait also requires that the latest alert
		// is not the progress dialog and that the progress dialog has gone.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != input
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& !progress().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void start() {
		start(null);
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// init and setReportUncaughtExceptions are expected during creation, then onResume; pause
		// then adds onPause as the fourth entry.
		assertEquals(Arrays.asList("init", "setReportUncaughtExceptions true", "onResume"), log("TCAgent"));
		controller.pause();
		assertEquals("onPause", log("TCAgent").get(3));
	}

	@Test
	public void versionCommandSendsVersionNameAndPhoneType() {
		// Each pair is a subscriber id and the operator code the game should get; for the ids
		// shown, the code is the first five digits.
		String[][] cases = { { null, "46000" }, { "460011234567890", "46001" }, { "460031234567890", "46003" } };
		for (String[] imsi : cases) {
			// start runs once per case, so the log is cleared each round to keep only that
			// activity's messages.
			ShadowLog.clear();
			start(imsi[0]);
			AppActivity.JavaCmd(111);
			idle();
			// Command 111 is answered with two messages: 101 and the version name, then the
			// operator code followed by "phone".
			assertEquals(Arrays.asList("101 1.0", imsi[1] + " phone"), log("game"));
		}
	}

	@Test
	public void createFileSendsTheExternalFilesFolder() {
		File dir = start(null).getExternalFilesDir(null);
		AppActivity.CreateFile();
		idle();
		assertTrue(dir.isDirectory());
		assertEquals(Arrays.asList("102 " + dir.getAbsolutePath()), log("game"));
	}

	@Test
	public void helpCallDialsTheServiceNumber() {
		AppActivity activity = start(null);
		AppActivity.callhelpservice();
		idle();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void analyticsEventsCarryTheLevelInThreeDigits() {
		start(null);
		// Clearing after start drops the lifecycle entries, so only event calls remain.
		ShadowLog.clear();
		List<String> expected = new ArrayList<String>();
		// Event ids are padded to three digits: 7 becomes 007, 42 becomes 042, and 123 stays 123.
		// talkingDataForGameOut below sends 42 unpadded.
		int[] levels = { 7, 42, 123 };
		String[] ids = { "007", "042", "123" };
		for (int i = 0; i < levels.length; i++) {
			AppActivity.talkingDataUnlock(levels[i]);
			AppActivity.GameTalkingDataFail("lost", levels[i]);
			AppActivity.talkingDataStar("3", levels[i]);
			expected.addAll(Arrays.asList("onEvent " + ids[i], "onEvent " + ids[i] + " lost", "onEvent " + ids[i] + " 3"));
		}
		AppActivity.talkingDataForGameOut(42);
		expected.add("onEvent 最大关卡:42");
		assertEquals(expected, log("TCAgent"));
	}

	@Test
	public void serverTimeReachesTheGameOrError() throws Exception {
		startServer();
		start(null);
		AppActivity.getTimeFromService();
		await(() -> !log("game").isEmpty());
		assertTrue(log("game").get(0).matches("103 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		ShadowLog.clear();
		// With no active network, the activity is expected to answer "103 error" without reaching
		// the server.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		AppActivity.getTimeFromService();
		await(() -> !log("game").isEmpty());
		assertEquals(Arrays.asList("103 error"), log("game"));
	}

	@Test
	public void redeemCodeSendsItsCoinsOnce() throws Exception {
		startServer();
		start(null);
		assertEquals("兑换成功!", redeem("GOLD100"));
		// GOLD100 is expected to give 100 coins, sent to the game as "100 duihuan".
		assertEquals(Arrays.asList("100 duihuan"), log("game"));
		// A used code, an unknown code and an empty code must each give the error message; the
		// code is passed as the assert message so a failure shows which one.
		for (String code : new String[] { "GOLD100", "NOSUCHCODE", "" }) {
			assertEquals(code, "兑换码错误或没有网络连接", redeem(code));
		}
		// The redeem handler is swapped for one that answers "error,0" (7 bytes, matching the
		// declared length), to check that a malformed reply sends no coins.
		server.removeContext("/gamesetting/promo/redeem.php");
		server.createContext("/gamesetting/promo/redeem.php", exchange -> {
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("error,0".getBytes());
			exchange.close();
		});
		assertEquals("兑换码错误或没有网络连接", redeem("GOLD500"));
		assertEquals(Arrays.asList("100 duihuan"), log("game"));
		assertFalse(progress().isShowing());
	}

	@Test
	public void removeDialogDismissesTheRedeemProgress() throws Exception {
		start(null);
		// A bound socket that never accepts leaves the redeem request waiting, so the progress
		// dialog stays up while removeDialog is tested.
		try (ServerSocket silent = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
			typeCode("GOLD100");
			assertTrue(progress().isShowing());
			AppActivity.removeDialog();
			idle();
			assertFalse(progress().isShowing());
		}
		// Once the socket closes, the request fails and a dialog titled 提示 is expected.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "提示".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void purchaseBillsThePayCodeOfEachId() {
		start(null);
		// Ids 0 to 5 map to these pay codes; id 3 gives TOOL5, and ids 4 and 5 both give TOOL4.
		String[] codes = { "TOOL1", "TOOL2", "TOOL3", "TOOL5", "TOOL4", "TOOL4" };
		for (int id = 0; id < codes.length; id++) {
			ShadowLog.clear();
			AppActivity.Purchase(id);
			idle();
			assertEquals(Arrays.asList("pay {toolsAlias=" + codes[id] + "}"), log("EgamePay"));
			// The stub fails every payment with NOT_PAID, and the activity is expected to toast
			// "失败" followed by that code.
			assertEquals("失败" + EgamePay.NOT_PAID, ShadowToast.getTextOfLatestToast());
		}
		assertTrue(log("game").isEmpty());

		EgamePay.paid = true;
		AppActivity.Purchase(3);
		idle();
		// Once paid is set, id 3 succeeds and the game gets the id followed by a space.
		assertEquals(Arrays.asList("3 "), log("game"));
	}

	@Test
	public void chinaUnicomPaysWithoutSms() {
		start("460011234567890");
		AppActivity.Purchase(0);
		idle();
		// Entry 0 is the "init" line written during start, so the pay call is entry 1.
		assertTrue(log("EgamePay").get(1).contains("useSmsPay=false"));
	}

	@Test
	public void purchaseByCodeBillsThatCode() {
		start(null);
		AppActivity.Purchase("TOOL3");
		idle();
		assertEquals("pay {toolsAlias=TOOL3}", log("EgamePay").get(1));
	}

	@Test
	public void moreGamesCommandOpensTheMoreGamesPage() {
		start(null);
		AppActivity.JavaCmd(222);
		idle();
		assertEquals("moreGame: more-games page asked for", log("EgamePay").get(1));
	}

	@Test
	public void backSendsExitToTheGame() {
		start(null).onBackPressed();
		// No idle call is made, so the message must be logged during onBackPressed itself.
		assertEquals(Arrays.asList("321 exit"), log("game"));
	}
}
