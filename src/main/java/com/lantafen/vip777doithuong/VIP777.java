/*
 * Bridges a Cocos2d-x game's native library and Android. Native code sends JSON requests into
 * vipp777calljava, which dispatches on the integer "functionName" to exit prompts, connectivity
 * checks, Google Play purchases, a preference-backed cache, links, email, store pages and screen
 * wake control. Replies go back through vip777nativecall, tagged with an index the native side
 * uses to tell them apart: 0 for exit, 1 for device info, 2 for payment results and 9 for cache
 * results. The static mIns, set in onCreate, lets static helpers reach a Context. The Facebook and
 * purchase helpers receive the activity's lifecycle and result callbacks.
 */
package com.lantafen.vip777doithuong;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import card.lib.billing.pay.GooglePayHelper;
import card.lib.save.StoreHelper;
import card.lib.util.DeviceIDHelper;
import card.lib.util.EmailHelper;
import card.lib.util.FacebookHelper;

import com.facebook.AppEventsLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VIP777 extends Cocos2dxActivity {
	private static final String TAG = "VIP777";
	static {
		// Loading the library in a static block makes the native methods usable before onCreate
		// calls vip777nativeInit.
		System.loadLibrary("vip777");
	}
	private PowerManager.WakeLock mWakeLock;
	private FacebookHelper fbHelper;
	/**
	 * Assigned in onCreate; getVersionCode and getDeviceId_2 dereference it, so calling them
	 * earlier throws NullPointerException.
	 */
	private static VIP777 mIns;
	
	protected void onCreate(Bundle savedInstanceState) {
		// Native initialisation runs before the base activity's own onCreate.
		vip777nativeInit();
		super.onCreate(savedInstanceState);
		mIns = this;
		fbHelper = new FacebookHelper(this);
		fbHelper.onCreate(savedInstanceState);
		
        // keep screen on
        this.setScreenLock(true);
		// log the signing key hash
		try {
			// Logs one Base64 SHA-1 digest per signing certificate; a lookup or digest failure is
			// swallowed and only skips the logging.
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				// Base64.DEFAULT ends the string with a newline.
				String keyhash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.i("KeyHash:", keyhash);
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		}
		
		//GOOGLE IAP
		GooglePayHelper.getInstance().init(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
		// The listener is registered after init and reports every purchase outcome back to native
		// code under index 2.
		GooglePayHelper.getInstance().addGooglePayListener(mGooglePayListener);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    fbHelper.onSaveInstanceState(outState);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Every activity result is passed to both the Facebook helper and the purchase helper, in
	    // that order.
	    fbHelper.onActivityResult(requestCode, resultCode, data);
	    GooglePayHelper.getInstance().handleActivityResult(requestCode, resultCode, data);
	}
	/**
	 * The preference key is PREFIX_KEY_CACHE + cacheType + "_" + strKey, so cacheType 3 with key
	 * "0" gives PREFIX_KEY_CACHE + "3_0". A read of a missing key replies
	 * {"cacheType":3,"strData":[],"isRead":1,"isUpdate":1}.
	 */
	public void setCache(Context context, int cacheType,
			String strKey, String strData, int isRead) {
		String value = "[]";
		int isUpdate = 0;
		// Only isRead == 1 reads; any other value writes strData, and the reply then still carries
		// "[]" as strData.
		if (isRead == 1) {
			value = StoreHelper.getInstance(context, StoreHelper.NAME)
					.getString(
							StoreHelper.PREFIX_KEY_CACHE + cacheType + "_" + strKey,
							"[]");
			// isUpdate is 1 both when the key is absent and when "[]" was stored explicitly.
			if (value.equals("[]")) {
				isUpdate = 1;
			}
		} else {
			StoreHelper.getInstance(context, StoreHelper.NAME).putString(
					StoreHelper.PREFIX_KEY_CACHE + cacheType + "_" + strKey,
					strData);
		}
		// The stored value is inserted without quotes, so it must itself be valid JSON for the
		// reply to parse.
		String strReturnData = "{" + "\"cacheType\":" + cacheType + ","
				+ "\"strData\":" + value + "," + "\"isRead\":" + isRead + ","
				+ "\"isUpdate\":" + isUpdate + "}";
		vip777nativecall(9, strReturnData);
	}
	public static String getVersionOS(	) {
		String strVersion = Build.VERSION.RELEASE;
		// Removes all whitespace from the release string, not just at the ends.
		strVersion = strVersion.replaceAll("\\s+", "");
		return strVersion;
	}
	boolean isNetworkConnectionAvailable() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
			return false;
		NetworkInfo.State network = info.getState();
		// A connection that is still CONNECTING counts as available.
		return (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING);
	}
   /**
    * The lock is created lazily. Turning it off releases it and drops the reference, so the next
    * call with true builds a fresh lock. SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly
    * dimmed.
    */
   protected void setScreenLock(boolean on) {
           // setup wake lock.
           if (mWakeLock == null) {
                   PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                   mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                                   | PowerManager.ON_AFTER_RELEASE, TAG);
                   // One release undoes any number of acquires.
                   mWakeLock.setReferenceCounted(false);
           }

           if (on) {
                   mWakeLock.acquire();
           } else {
                   if (mWakeLock.isHeld()) {
                           mWakeLock.release();
                   }
   				mWakeLock = null;
           }
   }
	/**
	 * Expects {"functionName": int, "params": array}. A missing key or bad JSON is caught, its
	 * stack trace printed and no action taken. The return value is always "". Dialogs, toasts and
	 * connectivity checks are posted to the UI thread, while payment, cache and wake-lock actions
	 * run on the calling thread.
	 */
	public String vipp777calljava(String strJsonData) {
		try {
			JSONObject jsonData = new JSONObject(strJsonData);
			int actionType = jsonData.getInt("functionName");
			JSONArray jsonParamArr = jsonData.getJSONArray("params");
			
			String strNewsLink;
			if (actionType == 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						VIP777.this.doExit();
					}
				});
			} else if (actionType == 1) {
				runOnUiThread(new Runnable() {
					public void run() {
						VIP777.this.checkInternet();
					}
				});
			} else if (actionType == 2) {
				onPayment(jsonParamArr);
				
			} else if (actionType == 12) {
				runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			} else if (actionType == 4) {
			} else if (actionType == 6) {
				runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			} else if (actionType == 7) {
				runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			} else if (actionType == 8) {
				// Replies on index 0 at once, the same index the exit dialog's confirm button
				// uses.
				vip777nativecall(0, "");
			} else if (actionType == 5) {
			} else if (actionType == 9) {
				// Params are [cacheType, unused, data, isRead]. Index 1 is never read and the key
				// is always "0".
				setCache(getApplicationContext(), jsonParamArr.getInt(0), "0",
						jsonParamArr.getString(2), jsonParamArr.getInt(3));
			} else if (actionType == 10) {
			} else if (actionType == 11) {
				// The value is discarded, but getInt still throws if param 0 is missing or not
				// numeric, which aborts the whole action.
				jsonParamArr.getInt(0);
				final int nType = jsonParamArr.getInt(1);
				// nType selects the target: 1 is a feedback email, 2 a support email, 3 a Facebook
				// page, 4 a store page, and anything else a generic URL opened in a viewer.
				if (nType == 1) {
					strNewsLink = jsonParamArr.getString(2);
					EmailHelper.getInstance().feedBackCardPro(this, strNewsLink);
				} else if (nType == 2) {
					strNewsLink = jsonParamArr.getString(2);
					EmailHelper.getInstance().callSupport(this, strNewsLink);
				} else if (nType == 3) {
					strNewsLink = jsonParamArr.getString(2);
					String facebookID = jsonParamArr.getString(3);
					// For nType 3, an empty link skips opening Facebook entirely.
					if (!strNewsLink.equals("")) {
						fbHelper.openFacebookApp(strNewsLink,facebookID);
					}
				} else if (nType == 4) {
					String packagename = jsonParamArr.getString(2);
					GotoMarket(packagename);
				} else {
					strNewsLink = jsonParamArr.getString(2);
					if (!strNewsLink.equals("")) {
						// The generic link is opened on the UI thread. If no app can handle it,
						// the stack trace is printed and nothing else happens.
						runOnUiThread(new Runnable() {
							public void run() {
								Intent i = new Intent(Intent.ACTION_VIEW,
										 Uri.parse(strNewsLink));
								try {
									startActivity(i);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			} else if (actionType == 13) { //Open Web
				// Unlike action 11, action 13 takes its URL from param 0 and does not check it for
				// emptiness.
				strNewsLink = jsonParamArr.getString(0);
				runOnUiThread(new Runnable() {
					public void run() {
						Intent i = new Intent(Intent.ACTION_VIEW,
								 Uri.parse(strNewsLink));
						try {
							startActivity(i);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
			} else if (actionType == 14) {
				boolean set = jsonParamArr.getBoolean(0);
				// Toggles the wake lock directly on the calling thread.
				setScreenLock(set);
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return "";
	}
	/**
	 * return app version code.
	 */
	public static String getVersionCode() {
		PackageInfo pInfo = null;
		try {
			pInfo = mIns.getPackageManager().getPackageInfo(
					mIns.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns "0" when the package lookup fails.
		return Integer.toString(pInfo != null ? pInfo.versionCode : 0);
	}
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Example: manufacturer "samsung" with model "SM-G900" gives "Samsung_SM-G900". If the
		// model already starts with the manufacturer, only the model is capitalised, and its
		// whitespace is kept.
		return model.startsWith(manufacturer) ? capitalize(model)
				: (capitalize(manufacturer) + "_" + model).replaceAll("\\s+", "");
	}
    /**
     * Uppercases the first letter at the start and after each whitespace, so "lg electronics"
     * becomes "Lg Electronics". A leading non-letter does not clear the flag, so "1abc" becomes
     * "1Abc". Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
            if (TextUtils.isEmpty(s)) {
                    return s;
            }
            char[] arr = s.toCharArray();
            boolean capitalizeNext = true;
            String phrase = "";
            for (char c : arr) {
                    if (capitalizeNext && Character.isLetter(c)) {
                            phrase += Character.toUpperCase(c);
                            capitalizeNext = false;
                            continue;
                    } else if (Character.isWhitespace(c)) {
                            capitalizeNext = true;
                    }
                    phrase += c;
            }
            return phrase;
    }
	/**
	 * Tries the market: scheme first and falls back to the web store URL. If the fallback also has
	 * no handler, ActivityNotFoundException propagates to the caller.
	 */
	public void GotoMarket(String appPackageName) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ appPackageName)));
		}
	}
	public void checkInternet() {
		// The toast appears only when offline, but the reply below is sent either way.
		if (!isNetworkConnectionAvailable()) {
			String strMessage = "Mất kết nối mạng, hãy bật Wifi hoặc 3G lên nhé!";
			Toast.makeText(VIP777.this, strMessage, Toast.LENGTH_LONG).show();
		}
		String userName ="";
		int avatarId=3;
		String gcmToken="";
		// Replies on index 1 with result 1, an empty user name and token, and avatarId fixed at 3.
		// The device id is inserted without escaping.
		String strReturnData = "{" + "\"deviceId\":\"" + getDeviceId_2()
				+ "\"," + "\"userName\":\"" + userName + "\"," + "\"avatarId\":"
				+ avatarId + "," + "\"gcmToken\":\"" + gcmToken + "\","
				+ "\"newsInfo\":[],"
				+ "\"result\":1}";
		vip777nativecall(1, strReturnData);
	}
	public static String getDeviceId_2() {
		// Sets the helper's static context on every call, before generating the id.
		DeviceIDHelper.context = mIns;
		return DeviceIDHelper.generateID();
	}
	public void onPayment(JSONArray jsonParamArr) {
		try {
			// Param 0 is ignored. A JSON failure prints a stack trace and starts no purchase.
			int purchaseID = jsonParamArr.getInt(1);
			// Product id example: purchaseID 5 gives "com.lantafen.vip777doithuong.package5". The same
			// string is passed for both arguments.
			String strPack = "com.lantafen.vip777doithuong.package"+purchaseID;
			Log.d(TAG, "package=" + strPack);
			GooglePayHelper.getInstance().buyItem(strPack, strPack);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private native void vip777nativecall(int nCallIndex, String strParam);
	private native void vip777nativeInit();
	/**
	 * The store intent is posted to the UI thread, but the exit reply on index 0 is sent
	 * immediately, without waiting for it.
	 */
	public void OpenMarket2(final String packageName, boolean bExit) {
		boolean app_installed = false;
		PackageManager pm = getApplicationContext().getPackageManager();
		if (app_installed) {
			startActivity(pm.getLaunchIntentForPackage(packageName));
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + packageName)));
				}
			});
		}
		if (bExit)
			vip777nativecall(0, "");
	}

	/**
	 * Must run on the UI thread, which is why action 0 posts it there. Because the dialog is not
	 * cancelable, only its two buttons close it. Confirm sends index 0; the negative button just
	 * dismisses.
	 */
	public void doExit() {
		AlertDialog alertDialog = new AlertDialog.Builder(VIP777.this).create();
		alertDialog.setTitle("Thông báo");
		alertDialog.setMessage("Bạn thực sự muốn thoát game?");
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Đồng ý",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						vip777nativecall(0, "");
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Bỏ qua",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// Showing Alert Message
		alertDialog.setCancelable(false);
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.show();
	}
	
	/**
	 * currentGGToken is read when each callback fires. Success replies with result 0 plus sign and
	 * signOrigin. Failure and cancel both reply with result 1, and cancel shows no toast.
	 */
	GooglePayHelper.GooglePayListener mGooglePayListener = new GooglePayHelper.GooglePayListener() {
		@Override
		public void onPaySuccess(String customID, String strToken,String sign,String signOrigin) {
			String mes = "Transaction successed, thank you for your payment!";
			Toast.makeText(VIP777.this, mes, Toast.LENGTH_LONG).show();
			String strReturnData = "{" + "\"token\":\""
					+ GooglePayHelper.getInstance().currentGGToken + "\","
					+ "\"result\":0 ," + "\"sign\":\"" + sign + "\","
					+ "\"iaptoken\":\"" + signOrigin + "\"" + "}";
			vip777nativecall(2, strReturnData);
		}

		@Override
		public void onPayFail() {
			String mes = "Transaction failed, please try again!";
			Toast.makeText(VIP777.this, mes, Toast.LENGTH_LONG).show();
			
			String strReturnData = "{" + "\"token\":\""
					+ GooglePayHelper.getInstance().currentGGToken + "\","
					+ "\"result\":1" + "}";
			vip777nativecall(2, strReturnData);
			
		}

		@Override
		public void cancel() {
			String strReturnData = "{" + "\"token\":\""
					+ GooglePayHelper.getInstance().currentGGToken + "\","
					+ "\"result\":1" + "}";
			vip777nativecall(2, strReturnData);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		fbHelper.onResume();
		AppEventsLogger.activateApp(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		fbHelper.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Killing the process on every stop means the app restarts from scratch, and the onDestroy
		// cleanup below does not run after a stop.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		fbHelper.onDestroy();
		AppEventsLogger.deactivateApp(this);
	}
	 public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests 5-6-5 RGB colour with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}
}
