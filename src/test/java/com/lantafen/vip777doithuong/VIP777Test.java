package com.lantafen.vip777doithuong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class VIP777Test {
	private VIP777 game;

	/** What the native stand-in logged, one entry a call. */
	static List<String> nativeLog() {
		return ShadowLog.getLogsForTag("vip777").stream().map(item -> item.msg).collect(Collectors.toList());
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
}
