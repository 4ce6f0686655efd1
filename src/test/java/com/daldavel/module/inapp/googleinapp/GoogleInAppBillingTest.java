package com.daldavel.module.inapp.googleinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingDatabase;
import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.Utility;

import game.GameActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import standin.CheckServer;
import standin.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppBillingTest {
	private ActivityController<GameActivity> controller;
	private GameActivity game;
	private GoogleInAppBilling billing;
	private BillingDatabase db;

	@Before
	public void startGame() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		game = controller.get();
		billing = game.billing;
		db = new BillingDatabase(game);
	}

	/** Waits for the module's send and log threads to end. */
	@After
	public void settle() throws Exception {
		// The threads are private static fields read by reflection; when a field is null there is
		// nothing to wait for.
		for(String name : new String[] {"sendThread", "logThread"}) {
			Field field = GoogleInAppBilling.class.getDeclaredField(name);
			field.setAccessible(true);
			Thread thread = (Thread) field.get(null);
			if(thread != null) {
				// Waits at most ten seconds per thread, then idles so that anything the threads
				// posted to the main looper runs too.
				thread.join(10000);
			}
		}
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service start and the support check's answer, which starts the restore request. */
	private static void startRestoring() {
		// Exactly two tasks rather than idle(), so the restore request stays queued and the test
		// can act while it is pending.
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	private static String result() throws InterruptedException {
		// Here the call may wait for a result; tests use next(0) where no result is expected.
		return NativeSide.next(10);
	}

	private void buy(String pid) {
		billing.buyItem(pid, 1, "hub", "key");
		// Idling runs the posted service start, the Market's answer and whatever follows from it.
		idle();
	}

	/** The Market has "gem" paid, and the server confirms. */
	private void paidAndConfirmed(boolean useAutoLogging) throws Exception {
		// Null product ids are accepted; 7 is the callback reference, which is the second word of
		// every expected result.
		billing.initialize(null, "app", useAutoLogging, 7);
		game.market.mark("gem", 0, "USD", "0.99");
		// 0 is PURCHASE_SUCCESS_AND_RESULT_APP among the server's results.
		CheckServer.setResult(0);
	}

	private void storePurchase(String state, String price, String transactionId) {
		db.insertPurchase(state, "gem", "1", "USD", price, transactionId, "sig", "key");
	}

	@Test
	public void initializeRegistersTheHandlerAndUninitializeUnregistersIt() throws Exception {
		// The result string is callback reference, code, pid, quantity, hubuid, order key and
		// message; code 4 is CPI_PURCHASE_CANCELED.
		assertEquals(1, billing.initialize(new String[] {"gem"}, "app", false, 7));
		buy("gem");
		assertEquals("inAppCallback 7 4 gem 1 hub key User canceled", result());
		billing.uninitialize();
		// With the handler unregistered, the Market's answer reaches nobody and no result is
		// queued.
		buy("gem");
		assertNull(NativeSide.next(0));
	}

	@Test
	public void aPaidBuyIsStoredCheckedWithTheServerAndReported() throws Exception {
		paidAndConfirmed(false);
		buy("gem");
		assertEquals("inAppCallback 7 0 gem 1 hub key ", result());
		assertEquals(0, db.getPurchaseData().length);
		String body = CheckServer.bodies().get(0);
		// The POSTed body must equal what strPostDataBuilder builds for state 1 with the same
		// transaction and signature.
		assertEquals(billing.strPostDataBuilder(1, "order-1", new JSONObject(body).getString("signature")), body);
		settle();
		// Once the threads have ended, the module's latest dialog must no longer be showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void marketRefusalsAndErrorsEndAsServerErrors() throws Exception {
		billing.initialize(null, "app", false, 7);
		String[] messages = {"Network connection is down", "billing is not available. because the API_VERSION",
				"Cannot find the requested item", "Need billing permission", "Server error", "BUY_FAILED"};
		// Code 4, for example, expects messages[2], "Cannot find the requested item"; every code
		// from 2 to 7 ends as 3, CPI_PURCHASE_SERVERERROR.
		for(int code = 2; code <= 7; code++) {
			GoogleInAppBilling.googleInAppHandler.onCheckBillingSupportedResponse(code);
			String result = result();
			assertTrue(result, result.startsWith("inAppCallback 7 3 ") && result.endsWith(" " + messages[code - 2]));
		}
		// A failed bind gives onError(2, startId); GameActivity always passes start id 1, which
		// gives "ErrorCode : 2-1".
		shadowOf(game.getApplication()).declareActionUnbindable(IMarketBillingService.BIND_ACTION);
		buy("gem");
		assertEquals("inAppCallback 7 3 gem 1 hub key ErrorCode : 2-1", result());
	}

	@Test
	public void aRefusedPurchaseStaysStoredAndBlocksTheNextBuy() throws Exception {
		billing.initialize(null, "app", false, 7);
		game.market.mark("gem", 0, "USD", "0.99");
		buy("gem");
		// No server result was set, so the stored row is not confirmed and stays, and the result
		// is 3.
		assertEquals("inAppCallback 7 3 gem 1 hub key ", result());
		settle();
		buy("coin");
		// The second buy meets the stored row: the module shows a toast, checks the row again (the
		// second server body) and reports gem in place of buying coin.
		assertEquals("Found previous progress. Please try again later.", ShadowToast.getTextOfLatestToast());
		assertEquals("inAppCallback 7 3 gem 1 hub key ", result());
		assertEquals(2, CheckServer.bodies().size());
		assertEquals(1, db.getPurchaseData().length);
	}

	@Test
	public void restoreChecksTheMarketsPurchasesAndASecondRestoreOnlyToasts() throws Exception {
		paidAndConfirmed(false);
		billing.restoreItem("player");
		startRestoring();
		// Called while the restore request is still queued, it only shows a toast; the single
		// server body proves no second check ran.
		billing.restoreItem("player");
		assertEquals("Now being restored...", ShadowToast.getTextOfLatestToast());
		idle();
		assertTrue(result().startsWith("inAppCallback 7 0 gem 1 player "));
		assertEquals(1, CheckServer.bodies().size());
	}

	@Test
	public void aCheckWhileARestoreRunsIsDeferredWhenNothingIsConfirmed() throws Exception {
		billing.initialize(null, "app", false, 7);
		storePurchase("0", "0.99", "order-1");
		billing.restoreItem("player");
		startRestoring();
		// storeStart during a restore with nothing confirmed reports 5, CPI_PURCHASE_DEFERRED, for
		// the stored row.
		billing.storeStart();
		assertTrue(result().startsWith("inAppCallback 7 5 gem 1 player "));
	}

	@Test
	public void buyFinishDeletesTheFirstRecordAndGoesOn() throws Exception {
		billing.initialize(null, "app", false, 7);
		storePurchase("0", "0.99", "order-1");
		storePurchase("0", "0.99", "order-2");
		billing.buyFinish();
		// buyFinish removes order-1 without checking it, so the first server body belongs to
		// order-2.
		result();
		assertEquals("order-2", new JSONObject(CheckServer.bodies().get(0)).getString("transaction"));

		// With auto logging, buyFinish also clears the sended row and, after server result 0, the
		// log row; the log body is POSTed as it is.
		billing.initialize(null, "app", true, 7);
		db.insertSendedData("order-3", "sig");
		db.getWritableDatabase().execSQL("INSERT INTO log VALUES ('log')");
		CheckServer.setResult(0);
		billing.buyFinish();
		settle();
		assertEquals("log", CheckServer.bodies().get(1));
		assertEquals(0, db.getSendedData().length);
		assertEquals(0, db.getLogData().length);
	}

	@Test
	public void storeStartProcessesStoredPurchasesAndStoreEndSendsLogs() throws Exception {
		billing.initialize(null, "app", false, 7);
		storePurchase("0", "0.99", "order-1");
		billing.storeStart();
		assertTrue(result().startsWith("inAppCallback 7 3 gem 1 "));
		settle();

		billing.initialize(null, "app", true, 7);
		db.getWritableDatabase().execSQL("INSERT INTO log VALUES ('log')");
		// No server result is set here, so the log row stays; the auto logging test shows that
		// result 2 deletes it.
		billing.storeEnd();
		settle();
		assertEquals("log", CheckServer.bodies().get(1));
		assertEquals(1, db.getLogData().length);
	}

	@Test
	public void aPurchaseWhilePausedIsProcessedOnResume() throws Exception {
		paidAndConfirmed(false);
		controller.pause();
		// Starting the service directly while paused finds no handler, so the purchase is only
		// stored and isCBSuccess is cleared; resume then reports it and the flag is true again.
		game.startService(new Intent(Utility.getString(20) + Utility.getString(15))
				.putExtra(Utility.getString(28), "gem").putExtra(Utility.getString(29), "key"));
		idle();
		assertFalse(GoogleInAppBilling.isCBSuccess);
		assertNull(NativeSide.next(0));
		controller.resume();
		assertTrue(result().startsWith("inAppCallback 7 0 gem 1 "));
		assertTrue(GoogleInAppBilling.isCBSuccess);
	}

	@Test
	public void autoLoggingKeepsPurchasesAsSendedRowsAndDeletesLogsOnZeroOrTwo() throws Exception {
		paidAndConfirmed(true);
		buy("gem");
		settle();
		assertEquals("order-1", new JSONObject(CheckServer.bodies().get(0)).getString("transaction"));
		assertEquals(1, db.getSendedData().length);
		assertEquals(0, db.getPurchaseData().length);

		db.getWritableDatabase().execSQL("INSERT INTO log VALUES ('log')");
		// Result 2 deletes the log row, as 0 does.
		CheckServer.setResult(2);
		billing.storeEnd();
		settle();
		assertEquals(0, db.getLogData().length);
	}

	@Test
	public void theServerBodyCarriesDeviceAppAndPurchaseData() throws Exception {
		billing.initialize(null, "app", false, 7);
		// restoreItem sets the uid "player" that the body carries.
		billing.restoreItem("player");
		JSONObject body = new JSONObject(billing.strPostDataBuilder(1, "order-1", "sig"));
		assertEquals("google", body.get("market"));
		assertEquals("app", body.get("appid"));
		assertEquals("player", body.get("uid"));
		assertEquals("2.4.0", body.get("libver"));
		assertEquals("order-1", body.get("transaction"));
		assertEquals("sig", body.get("signature"));
		// The udid stays the same across bodies because GetUDID keeps it in preferences.
		assertEquals(body.get("udid"), new JSONObject(billing.strPostDataBuilder(1, "", "")).get("udid"));
		// A body for state 0 has no transaction key.
		assertFalse(new JSONObject(billing.strPostDataBuilder(0, "order-1", "sig")).has("transaction"));
	}

	@Test
	public void aRefundSubtractsAndANegativeSumIsCarried() throws Exception {
		billing.initialize(null, "app", false, 7);
		CheckServer.setResult(0);
		// The refunded 1.50 comes first, so the total becomes -150 and is carried; the 2.75
		// purchase then gives 275 - 150 = 125 as realValue, and the total returns to 0.
		storePurchase("3", "1.50", "order-1");
		billing.storeStart();
		result();
		settle();
		storePurchase("0", "2.75", "order-2");
		billing.storeStart();
		result();
		settle();
		String totals = "";
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("InAppBilling")) {
			totals += item.msg.startsWith("realValue") ? item.msg + "; " : "";
		}
		assertEquals("realValue: 0, totalValue: -150; realValue: 125, totalValue: 0; ", totals);
	}
}
