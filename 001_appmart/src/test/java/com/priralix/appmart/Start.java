package com.priralix.appmart;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import jp.calvetia.plugin.Device;
import jp.calvetia.plugin.PNUnityPlugin_AppMart;
import jp.calvetia.service.AppmartInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The sample app's start (mvn -q -pl 001_appmart test -Dtest=Start): installs the billing stand-in,
 * fills in the plugin's settings as a developer would, opens MainActivity, taps each button once,
 * prints the log and each payment screen that opened, and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Sends Log output to standard output so that the run prints what was logged.
		ShadowLog.stream = System.out;
		Device.installBilling();
		PNUnityPlugin_AppMart.APPMART_DEVELOPER_ID = "developer";
		PNUnityPlugin_AppMart.APPMART_LICENSE_KEY = "license";
		PNUnityPlugin_AppMart.APPMART_PUBLIC_KEY = AppmartInBillingService.publicKey();
		PNUnityPlugin_AppMart.APPMART_APP_ID = "app";
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		for (int button : new int[] {R.id.access_payment, R.id.access_payment_10}) {
			screen.get().findViewById(button).performClick();
			// Each call takes the next started activity off the queue, so the second button reads
			// its own screen; a null here throws in the print.
			Intent payment = Device.awaitPaymentScreen();
			System.out.println("Payment screen opened: " + payment + " for service "
					+ payment.getStringExtra(AppmartInBillingService.SERVICE_ID));
		}
		// Destroying the screen releases the plugin's binding and receiver.
		screen.destroy();
	}
}
