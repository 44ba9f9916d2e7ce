/*
 * Stand-in for the cocos2d-x engine's Java activity (no registry serves the engine). It does only
 * what the game's activity relies on: its onCreate shows the view that onCreateView() builds.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No renderer is attached here, unlike the engine's activity.
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
