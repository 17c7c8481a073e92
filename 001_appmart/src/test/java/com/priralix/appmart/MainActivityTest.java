/*
 * Robolectric tests of MainActivity against the billing service that Device.installBilling
 * registers. Before each test, the plugin's static public key is set to that service's key, the
 * activity is built and set up, and the main looper is drained so that queued setup work has run.
 * The tests check four things: the screen binds one service and registers one receiver, each
 * button starts a payment screen carrying its own service id, a placeholder key starts none, and
 * destroying the screen unbinds and unregisters.
 */
package com.priralix.appmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import jp.calvetia.plugin.Device;
import jp.calvetia.plugin.PNUnityPlugin_AppMart;
import jp.calvetia.service.AppmartInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> screen;
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@Before
	public void open() {
		Device.installBilling();
		// The field is static and thePlaceholderPublicKeyOpensNoPaymentScreen overwrites it, so it
		// is reset here before every test rather than set once.
		PNUnityPlugin_AppMart.APPMART_PUBLIC_KEY = AppmartInBillingService.publicKey();
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs the main-looper work queued during setup, such as the service connection callback,
		// so the assertions see a finished setup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensAndConnects() {
		// Exactly one binding to the billing service and one broadcast receiver are expected after
		// setup.
		assertEquals(1, app.getBoundServiceConnections().size());
		assertEquals(1, app.getRegisteredReceivers().size());
	}

	@Test
	public void eachButtonOpensThePaymentScreenForItsServiceId() throws Exception {
		screen.get().findViewById(R.id.access_payment).performClick();
		// Polled, because the payment screen is started from the plugin's own threads rather than
		// synchronously by the click.
		assertEquals(MainActivity.APPMART_SERVICE_ID,
				Device.awaitPaymentScreen().getStringExtra(AppmartInBillingService.SERVICE_ID));
		// getNextStartedActivity consumes each started intent, so this wait sees only the second
		// button's screen.
		screen.get().findViewById(R.id.access_payment_10).performClick();
		assertEquals(MainActivity.APPMART_SERVICE_ID_10,
				Device.awaitPaymentScreen().getStringExtra(AppmartInBillingService.SERVICE_ID));
	}

	@Test
	public void thePlaceholderPublicKeyOpensNoPaymentScreen() throws Exception {
		PNUnityPlugin_AppMart.APPMART_PUBLIC_KEY = "YOUR APPMART_PUBLIC_KEY";
		screen.get().findViewById(R.id.access_payment).performClick();
		// With a key that is not a real key, createEncryptedData gives "", the service cannot
		// split it into three parts and answers resultCode -1, which the plugin logs.
		assertNotNull(Device.awaitLog(PNUnityPlugin_AppMart.tag, "return new -1"));
		// Checked once the -1 log has appeared, so no payment screen was started for that click.
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void closingReleasesThePlugin() {
		screen.destroy();
		assertTrue(app.getBoundServiceConnections().isEmpty());
		// Exactly one connection moves to the unbound list when the activity is destroyed.
		assertEquals(1, app.getUnboundServiceConnections().size());
		assertTrue(app.getRegisteredReceivers().isEmpty());
	}
}
