package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.IMarketBillingService;
import com.daldavel.cpi.chartboost.ChartBoostManager;
import com.daldavel.cpi.chartboost.ChartBoostManagerNotifier;
import com.daldavel.module.inapp.googleinapp.GoogleInAppBilling;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.CheckServer;
import standin.Market;
import standin.NativeSide;

/**
 * The example game's Activity under Robolectric. It does the host's part: loads the native-side
 * stand-in, starts the stand-in server, lets BillingService bind the stand-in Market, creates both
 * modules, forwards pause and resume to them, and starts BillingService for each intent (the OS's
 * part). It prints each ad code it gets.
 */
public class GameActivity extends Activity implements ChartBoostManagerNotifier {
	public final Market market = new Market();
	public final List<Integer> adCodes = new ArrayList<Integer>();
	public GLSurfaceView glView;
	public ChartBoostManager ads;
	public GoogleInAppBilling billing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded first, since the modules hand their results to native methods.
		NativeSide.load();
		try {
			// The server must be listening before any purchase check is sent; if it fails to
			// start, the Activity fails to start.
			CheckServer.start();
		} catch(IOException e) {
			throw new IllegalStateException(e);
		}
		// Maps the Market bind intent to the market field; without it BillingService's bindService
		// fails and every request ends as onError.
		shadowOf(getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IMarketBillingService.BIND_ACTION).setPackage(IMarketBillingService.MARKET_PACKAGE),
				new ComponentName(IMarketBillingService.MARKET_PACKAGE, "Market"), market);
		glView = new GLSurfaceView(this);
		setContentView(glView);
		// Passing this as notifier routes every ad code into adCodes.
		ads = new ChartBoostManager(this, glView, this);
		billing = new GoogleInAppBilling(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ads.onActivityPaused();
		billing.onActivityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ads.onActivityResumed();
		billing.onActivityResumed();
	}

	/**
	 * Like the OS, starts the service a little later on the main thread; not through Robolectric's
	 * controller, which would also run all that is queued.
	 */
	@Override
	public ComponentName startService(final Intent service) {
		// Posting instead of running now lets tests step the start with runOneTask and keeps it
		// off the caller's stack.
		new Handler(getMainLooper()).post(new Runnable() {
			public void run() {
				BillingService billingService = Robolectric.buildService(BillingService.class, service).get();
				billingService.onCreate();
				// Start id 1 is what onError receives, which is why a failed bind reports
				// "ErrorCode : 2-1".
				billingService.onStartCommand(service, 0, 1);
			}
		});
		// Null when the intent names only an action, as the billing intents in the tests do.
		return service.getComponent();
	}

	public void onChartboostResultInUi(int resultType) {
		adCodes.add(resultType);
		System.out.println("ad code " + resultType);
	}
}
