/*
 * Robolectric tests of the plugin as the game engine drives it. Each test gives the plugin an
 * activity through UnityPlayer.currentActivity, builds it with or without the billing service
 * installed, and drains the main looper. Results are read from what the plugin sends to the
 * engine, which appears as "UnityPlayer" log messages. Settlement notices are sent as broadcasts
 * carrying a transaction id and a result key. The tests cover binding, the payment screen, the
 * filtering of notices by result key, confirmation answers, release, and encryption.
 */
package jp.calvetia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import jp.calvetia.service.AppmartInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PNUnityPlugin_AppMartTest {
	/**
	 * Matches the "gameObject.method: " prefix with which UnityPlayer logs each message, for the
	 * "shop" and "RecievedResultAppMart" names passed to every plugin here.
	 */
	private static final String ENGINE = "shop.RecievedResultAppMart: ";
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		// Set before any plugin is built in a test.
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
	}

	/** The plugin as the engine creates it. */
	private static PNUnityPlugin_AppMart plugin(String publicKey) {
		PNUnityPlugin_AppMart plugin = new PNUnityPlugin_AppMart("shop", "RecievedResultAppMart",
				"developer", "license", publicKey, "app", 1);
		// Lets the bind callback and any main-looper work from the constructor finish before the
		// test uses the plugin.
		ShadowLooper.idleMainLooper();
		return plugin;
	}

	private static PNUnityPlugin_AppMart installedPlugin() {
		Device.installBilling();
		return plugin(AppmartInBillingService.publicKey());
	}

	private static List<String> received() {
		// Every message sent to the engine, in the order it was sent.
		return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private static void notice(String transactionId, String resultKey) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PNUnityPlugin_AppMart.BROADCAST)
				.putExtra(PNUnityPlugin_AppMart.SERVICE_ID, transactionId)
				.putExtra(PNUnityPlugin_AppMart.APPMART_RESULT_KEY, resultKey));
		// The receiver runs on the main looper, so its effects are visible only after this idle.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void setUpBindsTheBillingAppOrTellsTheEngineItIsMissing() {
		plugin("key");
		// With no billing service installed, the engine is told only "Error: Not AppMart" and
		// nothing is bound.
		assertEquals(List.of(ENGINE + "Error: Not AppMart"), received());
		assertTrue(app.getBoundServiceConnections().isEmpty());
		installedPlugin();
		assertEquals(1, app.getBoundServiceConnections().size());
	}

	@Test
	public void clickOpensThePaymentScreenForTheServiceId() throws Exception {
		installedPlugin().Click("coins_100");
		assertEquals("coins_100", Device.awaitPaymentScreen().getStringExtra(AppmartInBillingService.SERVICE_ID));
	}

	@Test
	public void settlementNoticeWithTheServicesResultKeyOrNoneAsksForValidation() throws Exception {
		installedPlugin().Click("coins_100");
		String resultKey = Device.awaitPaymentScreen().getStringExtra(AppmartInBillingService.RESULT_KEY);
		// The service issued a different result key at purchase time, so this notice is ignored
		// and the engine receives nothing.
		notice("t1", "another key");
		assertTrue(received().isEmpty());
		notice("t2", resultKey);
		// A notice with no result key is accepted like one with the matching key.
		notice("t3", null);
		assertEquals(List.of(ENGINE + "WaitForValidationPurchase: transactionId=t2",
				ENGINE + "WaitForValidationPurchase: transactionId=t3"), received());
	}

	@Test
	public void confirmGivesWhatTheServiceAnswers() throws Exception {
		// Without the service this fails, and the engine gets the error message.
		plugin("key").confirmSettlement();
		assertNotNull(Device.awaitLog("UnityPlayer", "Error: confirmFinishedTransaction error"));
		PNUnityPlugin_AppMart plugin = installedPlugin();
		notice("t1", null);
		plugin.confirmSettlement();
		// t1 is now the noticed transaction, and the service answers 0 because t1 is unpaid; the
		// plugin reports "buy error : 0" and keeps "0" as ResultReturn.
		assertNotNull(Device.awaitLog("UnityPlayer", "Error: buy error : 0"));
		assertEquals("0", plugin.ResultReturn);
		// Once t1 is marked paid, the same call gets 1, sends successPurchase and keeps "1".
		AppmartInBillingService.markPaid("t1");
		plugin.confirmSettlement();
		assertNotNull(Device.awaitLog("UnityPlayer", "successPurchase"));
		assertEquals("1", plugin.ResultReturn);
	}

	@Test
	public void onDestroyUnbindsAndUnregisters() {
		installedPlugin().onDestroy();
		assertTrue(app.getBoundServiceConnections().isEmpty());
		assertEquals(1, app.getUnboundServiceConnections().size());
		assertTrue(app.getRegisteredReceivers().isEmpty());
	}

	@Test
	public void encryptedDataDecryptsWithTheServicesKeyOrIsEmpty() throws Exception {
		PNUnityPlugin_AppMart plugin = new PNUnityPlugin_AppMart();
		assertEquals("coins_100&developer&license", AppmartInBillingService.decrypt(
				plugin.createEncryptedData("coins_100", "developer", "license", AppmartInBillingService.publicKey())));
		// A string that is not a valid key yields an empty result rather than an exception.
		assertEquals("", plugin.createEncryptedData("coins_100", "developer", "license", "not a key"));
	}
}
