package game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.NativeSide;

/**
 * Starts the example game under Robolectric: it shows an ad and buys an item, which the unpaid
 * stand-in Market ends as user canceled. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	@Test
	public void play() throws Exception {
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		game.ads.install("example-app", "example-signature");
		game.ads.loadInterstitial();
		game.ads.showInterstitial();

		// Initialize first: it registers the billing handler, and callback reference 1 comes back
		// at the head of each result.
		game.billing.initialize(new String[] {"coin100"}, "example-app", false, 1);
		game.billing.buyItem("coin100", 1, "player1", "order1");
		// Runs the posted service start and the Market's answer; without it no purchase result
		// ever reaches the native side.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("purchase result: " + NativeSide.next(10));
	}
}
