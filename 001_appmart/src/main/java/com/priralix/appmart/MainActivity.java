/*
 * Shows a screen with two buttons, each of which passes its own service ID string to one
 * PNUnityPlugin_AppMart instance. The activity creates that instance in onCreate and releases it
 * in onDestroy.
 */
package com.priralix.appmart;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.calvetia.plugin.PNUnityPlugin_AppMart;

public class MainActivity extends Activity {
	public static final String APPMART_SERVICE_ID = "YOUR_APPMART_SERVICE_ID_1";
	public static final String APPMART_SERVICE_ID_10 = "YOUR_APPMART_SERVICE_ID_10";

	public PNUnityPlugin_AppMart plugin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The plugin is built with this activity before either listener is attached, so a click
		// can use it.
		plugin = new PNUnityPlugin_AppMart(this);

		Button buttonPayment = findViewById(R.id.access_payment);
		buttonPayment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				plugin.Click(APPMART_SERVICE_ID);
			}
		});

		Button buttonPayment10 = findViewById(R.id.access_payment_10);
		buttonPayment10.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				plugin.Click(APPMART_SERVICE_ID_10);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The plugin is released before the superclass teardown runs.
		plugin.onDestroy();
		super.onDestroy();
	}
}
