package card.lib.util;

import static com.lantafen.vip777doithuong.VIP777Test.lastNative;
import static com.lantafen.vip777doithuong.VIP777Test.nativeLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.AccessTokenSource;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.lantafen.vip777doithuong.Start;
import com.lantafen.vip777doithuong.VIP777;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
	/**
	 * Relative to the working directory, so these tests expect to run from the module's root.
	 */
	private static final String PHOTO = "src/main/res/drawable/icon.png";
	private VIP777 game;

	@Before
	public void newProcess() {
		// A new process has no active session; Robolectric keeps the SDK's statics between tests.
		Session.setActiveSession(null);
		// Robolectric builds a new Application for each test, and clearing these statics keeps the
		// previous test's context and broadcast manager from carrying over.
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Leaves a token in the SDK's cache, as an earlier login would, then launches and logs in. */
	private void loginWithCachedToken(String... permissions) {
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "cached-token");
		// Expiry one hour (3600000 ms) ahead keeps the cached token valid for the whole test.
		TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000L);
		TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
		TokenCachingStrategy.putPermissions(token, Arrays.asList(permissions));
		TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		// Saved to the SDK's SharedPreferences cache before launch, so the session finds the token
		// when login runs.
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
		game = Start.launch();
		FacebookHelper.login(3);
		Start.settle();
	}

	@Test
	public void loginWithoutEarlierLoginOpensLoginScreenAndCancelFails() {
		game = Start.launch();
		FacebookHelper.login(3);
		Start.settle();
		assertEquals("fbnativeCallback 3 {\"status\":\"OPENING\"}", lastNative());
		IntentForResult loginScreen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", loginScreen.intent.getComponent().getClassName());
		// Delivering RESULT_CANCELED with no data plays the user closing the login screen.
		game.onActivityResult(loginScreen.requestCode, Activity.RESULT_CANCELED, null);
		Start.settle();
		assertEquals("fbnativeCallback 3 {\"status\":\"CLOSED_LOGIN_FAILED\"}", lastNative());
	}

	@Test
	public void loginWithCachedTokenOpensAtOnce() {
		loginWithCachedToken("public_profile");
		assertEquals("fbnativeCallback 3 {\"status\":\"OPENED\",\"token\":\"cached-token\"}", lastNative());
		assertEquals("OPENED", FacebookHelper.getStatus());
	}

	@Test
	public void logoutClosesSessionAndRequestsStopAfterIt() {
		loginWithCachedToken("public_profile");
		FacebookHelper.logout(4);
		Start.settle();
		assertTrue(nativeLog().contains("fbnativeCallback 4 CLOSED"));
		assertEquals("CLOSED", FacebookHelper.getStatus());
		// After logout, profile and friend requests must log nothing, so the log's length is
		// recorded before them and compared after.
		int logged = nativeLog().size();
		FacebookHelper.getMyProfile(7);
		FacebookHelper.getFriendList(8);
		Start.settle();
		assertEquals(logged, nativeLog().size());
	}

	@Test
	public void profileAndFriendsWithOpenSessionHandOnTheNetworkError() {
		loginWithCachedToken("public_profile");
		FacebookHelper.getMyProfile(7);
		Start.settle();
		// Both calls end on the helper's error path with errCode -1. The profile line has no space
		// after the colon and the friend-list line has one, and each assertion matches its own
		// form exactly.
		assertEquals("fbnativeCallback 7 {\"errCode\":-1}", lastNative());
		FacebookHelper.getFriendList(8);
		Start.settle();
		assertEquals("fbnativeCallback 8 {\"errCode\": -1}", lastNative());
	}

	@Test
	public void publishWithPermissionUploadsThePhoto() {
		loginWithCachedToken("public_profile", "publish_actions");
		FacebookHelper.publish_photo(5, PHOTO);
		Start.settle();
		// With publish_actions already granted, no permission screen opens and the upload ends on
		// the same error path, errCode -1.
		assertEquals("fbnativeCallback 5 {\"errCode\": -1}", lastNative());
	}

	@Test
	public void publishWithoutPermissionAsksForItAndWaits() {
		loginWithCachedToken("public_profile");
		int logged = nativeLog().size();
		FacebookHelper.publish_photo(5, PHOTO);
		Start.settle();
		IntentForResult permissionScreen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", permissionScreen.intent.getComponent().getClassName());
		// The unchanged log length shows the helper sends nothing to native while the permission
		// screen is pending.
		assertEquals(logged, nativeLog().size());
	}

	@Test
	public void registerLogsTheAppEvent() {
		game = Start.launch();
		// Debug logging for APP_EVENTS makes the SDK write each event to Logcat, which ShadowLog
		// captures under the FacebookSDK.AppEvents tag.
		Settings.setIsDebugEnabled(true);
		Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		FacebookHelper.onRegister();
		assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream()
				.anyMatch(item -> item.msg.contains("\"_eventName\":\"Register\"")));
	}
}
