/*
 * Binds Google Play's billing service when init runs, and the connection callback stores or clears
 * the service handle that buyItem reads. buyItem asks that service for a purchase screen on the UI
 * thread and launches it under request code 10001. The host activity must hand its
 * onActivityResult calls to handleActivityResult, which claims only results carrying that code and
 * reports success, failure or cancel to the single listener. init and addGooglePayListener must
 * both run before buyItem, which reads the activity and the listener. A buy made before the bind
 * completes fails at once.
 */
package card.lib.billing.pay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buys in-app products through Google Play's billing service (version 3) and tells the listener
 * how each purchase ended. The purchase's signature is handed on unchecked, for the server.
 */
public class GooglePayHelper {
	private static final String TAG = "GooglePayHelper";
	/**
	 * handleActivityResult answers only results carrying this code, so results of screens started
	 * under other codes stay with their own handlers.
	 */
	private static final int REQUEST_CODE = 10001;
	private static final int RESPONSE_OK = 0;

	public interface GooglePayListener {
		void onPaySuccess(String customID, String token, String sign, String signOrigin);

		void onPayFail();

		void cancel();
	}

	private static GooglePayHelper instance;

	/**
	 * Holds the token of the last successful purchase. It stays empty until a purchase succeeds,
	 * and each later success overwrites it.
	 */
	public String currentGGToken = "";
	private Activity activity;
	private IInAppBillingService service;
	private GooglePayListener listener;

	/**
	 * Binding is asynchronous: service stays null until onServiceConnected runs, and returns to
	 * null if Play's process goes away, so every buy checks it first.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IInAppBillingService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public static GooglePayHelper getInstance() {
		if (instance == null) {
			instance = new GooglePayHelper();
		}
		return instance;
	}

	public void init(Activity activity, String key) {
		this.activity = activity;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public void addGooglePayListener(GooglePayListener listener) {
		this.listener = listener;
	}

	public void buyItem(final String productId, final String customID) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (service == null) {
					// Google Play's billing service is not bound.
					listener.onPayFail();
					return;
				}
				try {
					// 3 is the billing API version and "inapp" marks a one-time product. customID
					// travels as the developer payload, which handleActivityResult reads back from
					// the purchase data as the first argument of onPaySuccess.
					Bundle answer = service.getBuyIntent(3, activity.getPackageName(), productId,
							"inapp", customID);
					PendingIntent screen = answer.getParcelable("BUY_INTENT");
					int response = answer.getInt("RESPONSE_CODE");
					// A nonzero code, such as 3 for billing unavailable, or a missing screen ends
					// the purchase here, before any screen opens.
					if (response != RESPONSE_OK || screen == null) {
						Log.w(TAG, "purchase refused: " + response);
						listener.onPayFail();
						return;
					}
					// The screen's answer arrives at the activity's onActivityResult under
					// REQUEST_CODE, not here.
					activity.startIntentSenderForResult(screen.getIntentSender(), REQUEST_CODE,
							new Intent(), 0, 0, 0);
				} catch (RemoteException | IntentSender.SendIntentException e) {
					Log.w(TAG, "purchase failed", e);
					listener.onPayFail();
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		// Missing data counts as -1, a failure. Data without RESPONSE_CODE counts as 0, so a
		// RESULT_OK answer lacking the code still goes on to parsing.
		int response = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
		// Cancel is tested first, so a cancelled screen calls cancel whatever response code it
		// carries.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.cancel();
		} else if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				JSONObject purchase = new JSONObject(purchaseData);
				// getString throws when purchaseToken is absent, which ends in onPayFail; a
				// missing developerPayload gives an empty string instead.
				currentGGToken = purchase.getString("purchaseToken");
				listener.onPaySuccess(purchase.optString("developerPayload"), currentGGToken,
						data.getStringExtra("INAPP_DATA_SIGNATURE"), purchaseData);
			} catch (JSONException e) {
				Log.w(TAG, "bad purchase data", e);
				listener.onPayFail();
			}
		} else {
			listener.onPayFail();
		}
		// True means the result belonged to this helper, whatever its outcome.
		return true;
	}
}
