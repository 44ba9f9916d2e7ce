package com.lantafen.vip777doithuong;

import static com.lantafen.vip777doithuong.VIP777Test.lastNative;
import static com.lantafen.vip777doithuong.VIP777Test.nativeLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Purchase JSON as Play's result carries it; the same string must come back unchanged as
	 * iaptoken.
	 */
	private static final String PURCHASE = "{\"purchaseToken\":\"tok\",\"developerPayload\":\"p5\"}";
	private VIP777 game;

	@Before
	public void launch() {
		game = Start.launch();
	}

	@After
	public void unpaidAgain() {
		BillingServiceStandIn.offerPurchaseScreen(false);
	}

	private void buyPackage5() {
		game.vipp777calljava("{\"functionName\":2,\"params\":[0,5]}");
		Start.settle();
	}

	/** Offers the purchase screen, buys and delivers Play's result; gives the screen's request code. */
	private int buyWithResult(int resultCode, Intent data) {
		BillingServiceStandIn.offerPurchaseScreen(true);
		buyPackage5();
		// Reads the request code GooglePayHelper passed to startIntentSenderForResult, so the
		// result is delivered under that same code.
		int requestCode = shadowOf(game).getLastIntentSenderRequest().requestCode;
		game.onActivityResult(requestCode, resultCode, data);
		Start.settle();
		return requestCode;
	}

	@Test
	public void unpaidPurchaseIsRefused() {
		buyPackage5();
		assertTrue(lastNative().startsWith("vip777nativecall 2 {\"token\":\""));
		assertTrue(lastNative().endsWith("\"result\":1}"));
		assertEquals("Transaction failed, please try again!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paidPurchaseHandsTokenAndSignatureToNative() {
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE)
				.putExtra("INAPP_DATA_SIGNATURE", "sig");
		buyWithResult(Activity.RESULT_OK, paid);
		assertEquals("vip777nativecall 2 {\"token\":\"tok\",\"result\":0 ,\"sign\":\"sig\",\"iaptoken\":\"" + PURCHASE
				+ "\"}", lastNative());
		assertEquals("Transaction successed, thank you for your payment!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledPurchaseGivesResultOneWithoutToast() {
		buyWithResult(Activity.RESULT_CANCELED, null);
		assertTrue(lastNative().endsWith("\"result\":1}"));
		// A cancel reaches native as result 1, like a failure, but shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void resultUnderAnotherRequestCodeIsLeftAlone() {
		// RESULT_FIRST_USER is neither OK nor cancel, so it counts as a failed purchase. The
		// second result, under another code, must add no native line.
		int requestCode = buyWithResult(Activity.RESULT_FIRST_USER, null);
		assertEquals("Transaction failed, please try again!", ShadowToast.getTextOfLatestToast());
		int logged = nativeLog().size();
		game.onActivityResult(requestCode + 1, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		Start.settle();
		assertEquals(logged, nativeLog().size());
	}
}
