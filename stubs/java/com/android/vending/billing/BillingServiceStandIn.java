/*
 * Stand-in for Google Play's billing service itself. It answers unpaid: every purchase request is
 * refused as BILLING_UNAVAILABLE (3). Only a test's own call to offerPurchaseScreen(true) lets it
 * hand back a purchase screen; that test then delivers the screen's result as Play would.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	private static boolean offersPurchaseScreen;
	private final Context context;

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	public static void offerPurchaseScreen(boolean offer) {
		offersPurchaseScreen = offer;
	}

	/**
	 * The API version, package name, type and developer payload are ignored here, while Play's
	 * service checks them.
	 */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = new Bundle();
		if (!offersPurchaseScreen) {
			answer.putInt("RESPONSE_CODE", 3);
			return answer;
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE")
				.setPackage("com.android.vending").putExtra("sku", sku);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}
}
