/*
 * Drives ChartBoostManager under Robolectric through each of three constructors and checks the
 * codes it reports. One constructor takes a game notifier, one takes only the activity and gets
 * its notifier from setNotifier, and one takes the view and sends results to NativeSide. startGame
 * gives each test a fresh GameActivity, whose adCodes list records the codes in order. click finds
 * the manager's views by tag.
 */
package com.daldavel.cpi.chartboost;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import game.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class ChartBoostManagerTest {
	private ActivityController<GameActivity> controller;
	private GameActivity game;

	@Before
	public void startGame() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		game = controller.get();
	}

	private void click(String tag) {
		// Searches the activity's window by tag, so it finds only views the manager has added
		// there.
		game.getWindow().getDecorView().findViewWithTag(tag).performClick();
	}

	@Test
	public void javaModeReportsEachAdEventOnTheUiThread() {
		// An array so the anonymous notifier can change it; it turns false if any call arrives off
		// the main looper.
		final boolean[] onUiThread = {true};
		ChartBoostManager ads = new ChartBoostManager(game, game.glView, new ChartBoostManagerNotifier() {
			public void onChartboostResultInUi(int resultType) {
				onUiThread[0] &= Looper.myLooper() == Looper.getMainLooper();
				game.onChartboostResultInUi(resultType);
			}
		});
		ads.install("app", "signature");
		ads.loadInterstitial();
		ads.showInterstitial();
		click("Close");
		ads.loadInterstitial();
		ads.showInterstitial();
		click("Ad");
		// The expected list is 0, 3, 5 for load, show and close, then 0, 3, 6, where clicking the
		// ad gives 6 in place of the close's 5.
		assertEquals(asList(0, 3, 5, 0, 3, 6), game.adCodes);
		assertTrue(onUiThread[0]);
	}

	@Test
	public void unityModeReportsToTheNotifierItIsGiven() {
		ChartBoostManager ads = new ChartBoostManager(game);
		ads.setNotifier(game);
		// Loading before install gives the first 4; install itself adds no code.
		ads.loadInterstitial();
		ads.install("app", "signature");
		ads.loadInterstitial();
		ads.showInterstitial();
		assertEquals(asList(4, 0, 3), game.adCodes);
	}

	@Test
	public void ndkModeSendsEverythingToTheNativeSide() throws Exception {
		// With no notifier, calls go to NativeSide, whose queue next(0) reads without waiting;
		// install shows up as chartboostInitialize, and game.adCodes stays empty.
		ChartBoostManager ads = new ChartBoostManager(game, game.glView);
		ads.loadInterstitial();
		ads.install("app", "signature");
		ads.loadInterstitial();
		assertEquals("chartboostInitialize", NativeSide.next(0));
		assertEquals("chartboostCallback 4", NativeSide.next(0));
		assertEquals("chartboostCallback 0", NativeSide.next(0));
		assertNull(NativeSide.next(0));
		assertTrue(game.adCodes.isEmpty());
	}

	@Test
	public void disablingAndShowingFollowTheRules() {
		// Covers show before load, two shows after one load, load and show while disabled, and
		// re-enabling; the expected list pins the codes for exactly this order.
		game.ads.install("app", "signature");
		game.ads.showInterstitial();
		game.ads.loadInterstitial();
		game.ads.showInterstitial();
		game.ads.showInterstitial();
		game.ads.setEnable(false);
		game.ads.loadInterstitial();
		game.ads.showInterstitial();
		game.ads.setEnable(true);
		game.ads.loadInterstitial();
		assertEquals(asList(0, 3, 1, 1, 1, 0), game.adCodes);
	}

	@Test
	public void pauseAndResumeDecideWhatDisablingReports() {
		// Pause goes through the controller so onPause reaches the manager; setEnable(false)
		// reports 2 while paused and 1 after resume.
		controller.pause();
		game.ads.setEnable(false);
		controller.resume();
		game.ads.setEnable(false);
		assertEquals(asList(2, 1), game.adCodes);
	}

	@Test
	public void moduleInfoAndLogSwitch() {
		assertEquals("ChartBoost", game.ads.getName());
		assertEquals("2.0.3", game.ads.getVersion());
		assertArrayEquals(new String[] {"android.permission.INTERNET"}, game.ads.getPermission());
		// Logging is off at this point, so the show that follows must leave nothing under the tag.
		ShadowLog.clear();
		game.ads.showInterstitial();
		assertTrue(ShadowLog.getLogsForTag("ChartBoost").isEmpty());
		// setLog(true) logs the switch and the module version before the show's warning;
		// setLogged(false) then silences the next warning, leaving three messages.
		game.ads.setLog(true);
		game.ads.showInterstitial();
		assertEquals(asList("Enable Logging", "Module v2.0.3", "Please loadInterstitial!"), messages());
		game.ads.setLogged(false);
		game.ads.showInterstitial();
		assertEquals(3, messages().size());
	}

	/**
	 * Collects only the message text of the ChartBoost entries, in order.
	 */
	private static List<String> messages() {
		List<String> messages = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("ChartBoost")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
