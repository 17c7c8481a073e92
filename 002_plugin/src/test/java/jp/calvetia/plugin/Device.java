package jp.calvetia.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.function.Supplier;

import jp.calvetia.service.AppmartInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Robolectric's device as the plugin's starts and tests use it, in this module and in the app's. */
public class Device {
	/** Installs the billing stand-in, where the plugin looks for it. */
	public static void installBilling() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(PNUnityPlugin_AppMart.APP_PACKAGE, PNUnityPlugin_AppMart.APP_PATH);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app).setComponentNameAndServiceForBindService(name,
				Robolectric.setupService(AppmartInBillingService.class).onBind(null));
	}

	/** Waits up to five seconds for a value, as the plugin works on threads of its own; null when none came. */
	public static <T> T await(Supplier<T> value) throws InterruptedException {
		// The wait is 500 tries of 10 ms each, or five seconds; the supplier runs on every try
		// until it gives a non-null value.
		for (int i = 0; i < 500; i++) {
			T result = value.get();
			if (result != null) {
				return result;
			}
			Thread.sleep(10);
		}
		return null;
	}

	/** The payment screen that opened next, or null when none opened in time. */
	public static Intent awaitPaymentScreen() throws InterruptedException {
		// getNextStartedActivity removes the intent it returns, so two calls never give the same
		// screen.
		return await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The first message logged under the tag that ends with the text given, or null when none came in time. */
	public static String awaitLog(String tag, String end) throws InterruptedException {
		// An empty end matches any message, so it waits for the first message under the tag.
		return await(() -> ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg)
				.filter(message -> message.endsWith(end)).findFirst().orElse(null));
	}
}
