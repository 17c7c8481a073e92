// Stand-in for the binder interface of the billing app's service; its Stub serves callers in the
// same process.
package jp.calvetia.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface AppmartInBillingInterface extends IInterface {
	Bundle prepareForBillingService(String appId, String encryptedData);

	int confirmFinishedTransaction(String transactionId, String serviceId, String developerId);

	abstract class Stub extends Binder implements AppmartInBillingInterface {
		private static final String DESCRIPTOR = "jp.calvetia.service.AppmartInBillingInterface";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static AppmartInBillingInterface asInterface(IBinder binder) {
			// A binder from another process gives null here, where generated AIDL code returns a
			// proxy.
			return (AppmartInBillingInterface) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
