// Stand-in for the billing app's service. It holds an RSA key pair whose public half callers
// configure as the plugin's public key, answers a purchase whose data decrypts to
// serviceId&developerId&licenseKey with a PendingIntent that opens its payment screen, and answers
// every transaction unpaid unless a test's own call has marked it paid.
package jp.calvetia.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

public class AppmartInBillingService extends Service {
	public static final String PAYMENT = "jp.calvetia.service.PAYMENT";
	public static final String SERVICE_ID = "serviceId";
	public static final String RESULT_KEY = "resultKey";
	public static final KeyPair KEYS = generateKeys();
	private static final Set<String> paid = new HashSet<String>();

	private static KeyPair generateKeys() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String publicKey() {
		return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	public static String decrypt(String encryptedData) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
		return new String(cipher.doFinal(Base64.decode(encryptedData, Base64.DEFAULT)));
	}

	public static synchronized void markPaid(String transactionId) {
		paid.add(transactionId);
	}

	private final AppmartInBillingInterface.Stub binder = new AppmartInBillingInterface.Stub() {
		@Override
		public Bundle prepareForBillingService(String appId, String encryptedData) {
			Bundle bundle = new Bundle();
			String[] info;
			try {
				info = decrypt(encryptedData).split("&");
			} catch (Exception e) {
				info = new String[0];
			}
			if (info.length != 3) {
				bundle.putInt("resultCode", -1);
				return bundle;
			}
			String resultKey = UUID.randomUUID().toString();
			Intent payment = new Intent(PAYMENT).putExtra(SERVICE_ID, info[0]).putExtra(RESULT_KEY, resultKey);
			bundle.putInt("resultCode", 1);
			bundle.putString("resultKey", resultKey);
			bundle.putParcelable("appmart_pending_intent", PendingIntent.getActivity(
					AppmartInBillingService.this, 0, payment, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			return bundle;
		}

		@Override
		public int confirmFinishedTransaction(String transactionId, String serviceId, String developerId) {
			synchronized (AppmartInBillingService.class) {
				return paid.contains(transactionId) ? 1 : 0;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
