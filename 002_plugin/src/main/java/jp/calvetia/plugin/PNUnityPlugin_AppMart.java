/*
 * Connects an Android activity, usually a Unity game, to an external billing service reached by
 * binding to a service in another package. A constructor stores the first instance in the static
 * inst and calls init, which records the activity, registers a receiver for payment-result
 * broadcasts and binds the billing service if it is installed. Click encrypts the purchase data
 * with the configured RSA public key and asks the bound service for a pending intent that opens
 * the payment screen. The receiver then records the transaction id, and confirmSettlement
 * finalizes it. Status text reaches Unity through UnitySendMessage only while isUnity is true.
 */
package jp.calvetia.plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import jp.calvetia.service.AppmartInBillingInterface;

public class PNUnityPlugin_AppMart {
	public static String tag = "AppMart";
	/**
	 * Holds only the first constructed instance, because every constructor assigns it only while
	 * it is null.
	 */
	public static PNUnityPlugin_AppMart inst ;

	// edit here
	public static String APPMART_DEVELOPER_ID = "YOUR APPMART DEVELOPER ID";
	public static String APPMART_LICENSE_KEY = "OUR APPMART_LICENSE_KEY";
	public static String APPMART_PUBLIC_KEY = "YOUR APPMART_PUBLIC_KEY";
	public static String APPMART_APP_ID = "YOUR APPMART_APP_ID ";
	/**
	 * Set by Click and read again by confirmSettlement, so both calls refer to the same purchase.
	 */
	public static String APPMART_SERVICE_ID = "";
	
	private AppmartInBillingInterface service;
	/**
	 * Set true only in onServiceConnected; Click does nothing until then.
	 */
	private boolean isConnected = false;
	
	/**
	 * Package and class name used both to check that the billing service is installed and to bind
	 * to it.
	 */
	public static final String APP_PACKAGE = "jp.calvetia";
	public static final String APP_PATH = "jp.calvetia.service.AppmartInBillingService";
	public static String objEvent = "shop";
	public static String objEventRecievedResultAppMart = "RecievedResultAppMart";
	
	private Context mContext;
	public Activity mActivity;

	PendingIntent pIntent;
	
    public static final String RESULT_CODE = "resultCode";    	
    public static final String RESULT_KEY = "resultKey";    	
    public static final String PENDING = "appmart_pending_intent";
    public static final String BROADCAST = "appmart_broadcast_return_service_payment";		
	public static final String SERVICE_ID = "appmart_service_trns_id";
	public static final String APPMART_RESULT_KEY = "appmart_result_key";
	public static final String SERVICE_NEXT_ID = "appmart_service_next_trns_id";
	private String transactionId;
	private String resultKey;
	private String nextTransactionId;
	private AppmartReceiver receiver;
	private ServiceConnection mConnection;
	
	/**
	 * Decimal text of the last confirmFinishedTransaction result; it stays "-1000" until a
	 * confirmation completes.
	 */
	public String ResultReturn = "-1000";
	public Boolean isDebug = true;
	
	public PNUnityPlugin_AppMart(){
	if (inst == null) { 
			inst = this;
	}
	}
	
	/**
	 * For use outside Unity: isUnity is set false after its field initializer has run, so
	 * returnMSGForUnity sends nothing.
	 */
	public PNUnityPlugin_AppMart(Activity activity) {
		if (inst == null) { 
			inst = this;
		}
		isUnity = false;
		init(activity);
	}
	public Boolean isUnity = true;
	/**
	 * Called from Unity; SetInforAppmart ends by calling init with UnityPlayer.currentActivity.
	 */
	public PNUnityPlugin_AppMart(String ObjEvent,
								 String ObjEventRecievedResultAppMart, 
								 String mAPPMART_DEVELOPER_ID,
								 String mAPPMART_LICENSE_KEY, 
								 String mAPPMART_PUBLIC_KEY,
								 String mAPPMART_APP_ID,
								 int debug) {
		if (inst == null) { 
			inst = this;
		}
		
		debugMess("appmart install");
		SetInforAppmart(ObjEvent,
						ObjEventRecievedResultAppMart,
						mAPPMART_DEVELOPER_ID,
						mAPPMART_LICENSE_KEY, 
						mAPPMART_PUBLIC_KEY,
						mAPPMART_APP_ID,
						debug);
	}
	public void SetInforAppmart(String ObjEvent,
								 String ObjEventRecievedResultAppMart, 
								 String mAPPMART_DEVELOPER_ID,
								 String mAPPMART_LICENSE_KEY, 
								 String mAPPMART_PUBLIC_KEY,
								 String mAPPMART_APP_ID,
								 int debug) {
	
		objEvent = ObjEvent;
		objEventRecievedResultAppMart = ObjEventRecievedResultAppMart;
		APPMART_DEVELOPER_ID = mAPPMART_DEVELOPER_ID;
		APPMART_LICENSE_KEY = mAPPMART_LICENSE_KEY;
		APPMART_PUBLIC_KEY = mAPPMART_PUBLIC_KEY;
		APPMART_APP_ID = mAPPMART_APP_ID;
		 // Only exactly 1 sets isDebug; for example 0 or 2 both give false.
		 if(debug == 1){
			 isDebug = true;
		 }else{
			 isDebug = false;
		 }
		init(UnityPlayer.currentActivity);
	}
	
	public void init(Activity activity) {
			mActivity = activity;
			mContext = mActivity.getApplicationContext();    		
			// The receiver is registered before the install check, so onDestroy can unregister it
			// whether or not binding happens.
			setReceiver();
	        
	        Intent i = new Intent();
	        i.setClassName(APP_PACKAGE, APP_PATH);
	        // An empty query result means no matching service is installed, so no connection is
	        // made and mConnection stays null.
	        if (mContext.getPackageManager().queryIntentServices(i,0).isEmpty() ){
	        	debugMess("no_appmart_installed");
	        	returnMSGForUnity("Error: Not AppMart");
	        }else {
	        	debugMess("appmart_installed");
	         mConnection = new ServiceConnection() {
	                @Override
	                public void onServiceConnected(ComponentName name, IBinder boundService) {
	                    // Wraps the raw binder in the generated interface used for the prepare and
	                    // confirm calls.
	                    service = AppmartInBillingInterface.Stub.asInterface(boundService);
	                    isConnected = true;
	                    debugMess("appmart_connection_success");
	                }
	                
	                @Override
	                public void onServiceDisconnected(ComponentName name) {
	                service = null;
	                }
	            };            
	        try {
			mActivity.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	        } catch(Exception e) {
				e.printStackTrace();
				returnMSGForUnity("Error: appmart connection not possible");
        }
	}

}
	public void Click(String APPMART_SERVICE) {

			 APPMART_SERVICE_ID = APPMART_SERVICE;
	        if (isConnected) {
	        	debugMess("start_information_handle");
	            // Encryption and the remote call run on a new thread so they don't block the
	            // caller while the binder call waits.
	            new Thread(new Runnable() {
	                @Override
	                public void run() {
	                try {
	                			String dataEncrypted =  createEncryptedData(APPMART_SERVICE_ID,APPMART_DEVELOPER_ID,APPMART_LICENSE_KEY,APPMART_PUBLIC_KEY);
	                			Bundle bundleForPaymentInterface = service.prepareForBillingService(APPMART_APP_ID, dataEncrypted);
	                		
	                			// A null bundle ends the attempt without sending any message to
	                			// Unity.
	                			if (bundleForPaymentInterface == null) return;                        
	                       
	                        int statusId = bundleForPaymentInterface.getInt(RESULT_CODE);
	                        debugMess("Unity Error return new " + statusId);
	                        // Only status 1 leads to the pending intent being read and sent; any
	                        // other code is only logged.
	                        if (statusId == 1) {
	                            pIntent = bundleForPaymentInterface.getParcelable(PENDING);  
	                            // Kept so the receiver can match a later broadcast to this
	                            // purchase.
	                            resultKey = bundleForPaymentInterface.getString(RESULT_KEY);
	                        	
	                            try {
	                                 // Sending the pending intent starts the billing service's
	                                 // payment screen; its outcome comes back as the BROADCAST
	                                 // action.
	                                 pIntent.send(mContext, 0, new Intent());
	                            } catch (PendingIntent.CanceledException e) {
	                                e.printStackTrace();
	                              }
	                        }
	                        
	                    } catch (Exception e) {
	                    	returnMSGForUnity("Error: " + e.getMessage());
	                    	e.printStackTrace();
	                    }
	                }
	            }).start();
	        } 
	    }
	    
	  
	
	
	
	/**
	 * Call when the activity is destroyed, so that the binding and the receiver registered in init
	 * are released.
	 */
	public void onDestroy () {
			debugMess("on destroy");      
	        // no connection exists when AppMart was not installed
	        if (mConnection != null) {
	        mActivity.unbindService(mConnection);
	        }
	        service = null;
	        mActivity.unregisterReceiver(receiver);
	    }
	    
	
	    private void setReceiver() {
	        IntentFilter filter = new IntentFilter(BROADCAST);
	        receiver = new AppmartReceiver(); 
	        mActivity.registerReceiver(receiver, filter);
	    }
	    
	    private class AppmartReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					debugMess("settlement_received");
					transactionId = intent.getExtras().getString(SERVICE_ID);
					String resultKeyCurrentTransaction = intent.getExtras().getString(APPMART_RESULT_KEY);
					// Accepts a broadcast that has no result key or whose key equals the one saved
					// by Click. transactionId is assigned before this check, so a broadcast with a
					// different key still replaces it.
					if((resultKeyCurrentTransaction == null)||(resultKeyCurrentTransaction.equals(resultKey))){
						nextTransactionId = intent.getExtras().getString(SERVICE_NEXT_ID);
						debugMess(nextTransactionId);
						// Tells Unity the payment finished and is waiting for confirmSettlement.
						returnMSGForUnity("WaitForValidationPurchase: transactionId="+transactionId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	
    }
		private void debugMess(String mess){
			Log.d(tag, tag + " "+ mess);
		}
	/**
	 * Needs transactionId from the receiver and APPMART_SERVICE_ID from Click, so call it only
	 * after the WaitForValidationPurchase message.
	 */
	public void confirmSettlement() {
		 new Thread(new Runnable() {
             public void run() {
            		try {
            			int res = service.confirmFinishedTransaction(transactionId,APPMART_SERVICE_ID, APPMART_DEVELOPER_ID);
            			ResultReturn = Integer.toString(res) ;
            			// A result of 1 counts as success; any other value is sent to Unity as an
            			// error with the code.
            			if (res == 1) {
		            		//ok
		            		Log.d("Main", "buy ok : return");
		            		returnMSGForUnity("successPurchase");
            			} else {
            				returnMSGForUnity("Error: buy error : " + res);
            				//error
            			}
            		} catch (Exception e) {
            			Log.d("Main", "Unity Error :" + e.getMessage());
            			returnMSGForUnity("Error: confirmFinishedTransaction error");
            			e.printStackTrace();
            		}
             }
		 }).start();  		
	}
	/**
	 * Unity target object and method name come from objEvent and objEventRecievedResultAppMart.
	 */
	public void returnMSGForUnity(String msg){
		if(isUnity){
			UnityPlayer.UnitySendMessage(objEvent, objEventRecievedResultAppMart, msg);
		}
	}
	/**
	 * Joins the values as serviceId&developId&licenseKey (for example "s1&d2&k3"), encrypts that
	 * text with RSA and PKCS#1 padding using the Base64 X.509 public key, and returns the result
	 * as Base64.
	 */
	public String createEncryptedData( 
	String serviceId,
	String developId,
	String strLicenseKey,
	String strPublicKey )
	{
	String SEP_SYMBOL = "&";
	StringBuilder infoDataSB = new StringBuilder();
	infoDataSB.append(serviceId).append(SEP_SYMBOL);
	infoDataSB.append(developId).append(SEP_SYMBOL);
	infoDataSB.append(strLicenseKey);

	String strEncryInfoData = "";
	try {
	KeyFactory keyFac = KeyFactory.getInstance("RSA");
	KeySpec keySpec = new X509EncodedKeySpec(Base64.decode(strPublicKey.getBytes(), Base64.DEFAULT)); 
	Key publicKey = keyFac.generatePublic(keySpec);
	if(publicKey != null ) { 
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey); 
		byte[] EncryInfoData = cipher.doFinal(infoDataSB.toString().getBytes());
		strEncryInfoData = new String(Base64.encode(EncryInfoData, Base64.DEFAULT));
		}
	} catch(Exception ex) {
	ex.printStackTrace();
	// Any failure yields an empty string, which Click still passes to prepareForBillingService.
	strEncryInfoData = "";
	debugMess("data_encryption_failed");
	}
	// Base64.DEFAULT breaks its output into lines and ends it with a newline, so CR and LF
	// characters are removed to give one unbroken string.
	return strEncryInfoData.replaceAll("(\\r|\\n)", "");
	}
}
