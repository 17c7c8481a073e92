package jp.calvetia.plugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.calvetia.service.AppmartInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game engine's side of the plugin (mvn -q -pl 002_plugin test -Dtest=UnityExample): sets up the
 * plugin with the billing stand-in's public key, starts a purchase, confirms it (the stand-in answers
 * unpaid) and releases the plugin; the log shows what the engine received (I/UnityPlayer), and the
 * payment screen that opened is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Device.installBilling();
		// The current activity must be set before the plugin is created.
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		PNUnityPlugin_AppMart plugin = new PNUnityPlugin_AppMart("shop", "RecievedResultAppMart",
				"developer", "license", AppmartInBillingService.publicKey(), "app", 1);
		// Completes the binding that the constructor started, so that Click can reach the service.
		ShadowLooper.idleMainLooper();
		plugin.Click("coins_100");
		System.out.println("Payment screen opened for service "
				+ Device.awaitPaymentScreen().getStringExtra(AppmartInBillingService.SERVICE_ID));
		plugin.confirmSettlement();
		// The empty end matches the first engine message; this waits up to five seconds so it is
		// printed before onDestroy, and the result is not used.
		Device.awaitLog("UnityPlayer", "");
		plugin.onDestroy();
	}
}
