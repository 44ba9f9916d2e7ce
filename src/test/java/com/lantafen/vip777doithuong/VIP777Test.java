/*
 * Robolectric tests of the VIP777 activity's calls between the native game and Java. A fresh game
 * is launched before each test. Tests send JSON actions through vipp777calljava, wait with
 * Start.settle, then check the native log under tag vip777, toasts, dialogs, started activities
 * and the wake lock. nativeLog and lastNative are shared with the other test classes. started()
 * takes the next started activity off the application's queue, so each call to it consumes one.
 */
package com.lantafen.vip777doithuong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VIP777Test {
	private VIP777 game;

	/** What the native stand-in logged, one entry a call. */
	public static List<String> nativeLog() {
		// Each entry is one message logged under tag vip777, in order; the launch test expects the
		// first to be vip777nativeInit.
		return ShadowLog.getLogsForTag("vip777").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	public static String lastNative() {
		List<String> log = nativeLog();
		// Throws on an empty log, so it is used only after launch has logged.
		return log.get(log.size() - 1);
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void call(String json) {
		// Every action returns an empty string; results reach native only as logged callbacks.
		assertEquals("", game.vipp777calljava(json));
		Start.settle();
	}

	@Before
	public void launch() {
		game = Start.launch();
	}

	@Test
	public void launchInitsNativeShowsGlViewAndKeepsScreenOn() {
		assertEquals("vip777nativeInit", nativeLog().get(0));
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void exitDialogSendsNativeExitOnlyWhenConfirmed() {
		call("{\"functionName\":0,\"params\":[]}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Thông báo", shadowOf(dialog).getTitle());
		assertEquals(R.drawable.icon, shadowOf(dialog).getIconId());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Start.settle();
		// Only the launch line is logged, so cancelling the dialog sends nothing to native.
		assertEquals(1, nativeLog().size());
		call("{\"functionName\":0,\"params\":[]}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.settle();
		// Matches the exit line exactly, trailing space included.
		assertEquals("vip777nativecall 0 ", lastNative());
	}

	@Test
	public void checkInternetSendsDeviceIdAndToastsOnlyWhenOffline() {
		call("{\"functionName\":1,\"params\":[]}");
		// While online, the reply starts with the same device id that VIP777.getDeviceId_2 gives.
		assertTrue(lastNative().startsWith("vip777nativecall 1 {\"deviceId\":\"" + VIP777.getDeviceId_2() + "\""));
		assertEquals(0, ShadowToast.shownToastCount());
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network plays being offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		call("{\"functionName\":1,\"params\":[]}");
		assertEquals("Mất kết nối mạng, hãy bật Wifi hoặc 3G lên nhé!", ShadowToast.getTextOfLatestToast());
		assertTrue(lastNative().endsWith("\"result\":1}"));
	}

	@Test
	public void actionEightSendsNativeExit() {
		call("{\"functionName\":8,\"params\":[]}");
		// Action 8 sends the same line as a confirmed exit.
		assertEquals("vip777nativecall 0 ", lastNative());
	}

	@Test
	public void cacheReadGivesWrittenDataAndMissGivesEmptyWithUpdate() {
		// The last param picks write (0) or read (1). A write of {"a":[1,2]} under type 3 answers
		// strData [] with isRead 0. Reading type 3 gives the object back, while reading type 4,
		// never written, gives [] with isUpdate 1.
		call("{\"functionName\":9,\"params\":[3,0,{\"a\":[1,2]},0]}");
		assertEquals("vip777nativecall 9 {\"cacheType\":3,\"strData\":[],\"isRead\":0,\"isUpdate\":0}", lastNative());
		call("{\"functionName\":9,\"params\":[3,0,\"\",1]}");
		assertEquals("vip777nativecall 9 {\"cacheType\":3,\"strData\":{\"a\":[1,2]},\"isRead\":1,\"isUpdate\":0}",
				lastNative());
		call("{\"functionName\":9,\"params\":[4,0,\"\",1]}");
		assertEquals("vip777nativecall 9 {\"cacheType\":4,\"strData\":[],\"isRead\":1,\"isUpdate\":1}", lastNative());
	}

	@Test
	public void openActionsStartMailPageStoreAndLinks() {
		// Action 11 acts by its second param: 1 opens a feedback mail, 2 a support mail, 3 a page
		// link, 4 the store page for a package id and 5 a link. Action 13 opens a web link.
		call("{\"functionName\":11,\"params\":[0,1,\"f@x.com\"]}");
		Intent feedback = started();
		call("{\"functionName\":11,\"params\":[0,2,\"s@x.com\"]}");
		Intent support = started();
		assertEquals("mailto:f@x.com", feedback.getDataString());
		assertEquals("mailto:s@x.com", support.getDataString());
		// The subjects only need to differ, so the test pins no wording.
		assertFalse(feedback.getStringExtra(Intent.EXTRA_SUBJECT).equals(support.getStringExtra(Intent.EXTRA_SUBJECT)));
		call("{\"functionName\":11,\"params\":[0,3,\"https://facebook.com/p\",\"\"]}");
		assertEquals("https://facebook.com/p", started().getDataString());
		call("{\"functionName\":11,\"params\":[0,4,\"com.x\"]}");
		assertEquals("market://details?id=com.x", started().getDataString());
		call("{\"functionName\":11,\"params\":[0,5,\"http://x.com/news\"]}");
		assertEquals("http://x.com/news", started().getDataString());
		call("{\"functionName\":13,\"params\":[\"http://x.com/web\"]}");
		assertEquals("http://x.com/web", started().getDataString());
	}

	@Test
	public void emptyLinkAndMalformedPayloadOpenNothing() {
		call("{\"functionName\":11,\"params\":[0,3,\"\",\"\"]}");
		call("{\"functionName\":11,\"params\":[0,5,\"\"]}");
		call("{\"functionName\":13}");
		call("not json");
		assertNull(started());
		// Empty links, a missing params array and text that is not JSON start nothing and send
		// nothing to native beyond the launch line.
		assertEquals(1, nativeLog().size());
	}

	@Test
	public void linkThatNoAppOpensDoesNotCrash() {
		// checkActivities makes startActivity throw when no activity answers the intent, so these
		// calls check that the game survives that.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		call("{\"functionName\":13,\"params\":[\"\"]}");
		call("{\"functionName\":11,\"params\":[0,5,\"none:x\"]}");
		assertNull(started());
	}

	@Test
	public void screenLockTurnsOffAndOn() {
		// Action 14 with false releases the wake lock, and with true takes it again.
		call("{\"functionName\":14,\"params\":[false]}");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		call("{\"functionName\":14,\"params\":[true]}");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void deviceInfoForNative() {
		assertEquals("1", VIP777.getVersionCode());
		String id = VIP777.getDeviceId_2();
		assertFalse(id.isEmpty());
		assertEquals(id, VIP777.getDeviceId_2());
		ShadowBuild.setVersionRelease("4.4 W");
		// Spaces are removed from the OS version: "4.4 W" gives "4.4W".
		assertEquals("4.4W", VIP777.getVersionOS());
		ShadowBuild.setManufacturer("lge");
		ShadowBuild.setModel("Nexus 5");
		// Manufacturer and model are joined by an underscore, with the manufacturer capitalized
		// and spaces dropped, so lge and Nexus 5 give Lge_Nexus5. When the model already starts
		// with the manufacturer, only the model is used, each word capitalized, so Samsung galaxy
		// s gives Samsung Galaxy S.
		assertEquals("Lge_Nexus5", VIP777.getDeviceName());
		ShadowBuild.setManufacturer("Samsung");
		ShadowBuild.setModel("Samsung galaxy s");
		assertEquals("Samsung Galaxy S", VIP777.getDeviceName());
	}

	@Test
	public void openMarket2SendsNativeExitOnlyWhenAsked() {
		// With false the store page opens and native hears nothing; with true the exit line is
		// sent as well.
		game.OpenMarket2("com.x", false);
		Start.settle();
		assertEquals("market://details?id=com.x", started().getDataString());
		assertEquals(1, nativeLog().size());
		game.OpenMarket2("com.x", true);
		Start.settle();
		assertEquals("vip777nativecall 0 ", lastNative());
	}
}
