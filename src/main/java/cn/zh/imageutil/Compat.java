/*
 * Posts a runnable to a view after one roughly sixty-fps frame delay.
 */
package cn.zh.imageutil;

import android.view.View;

public class Compat {
	/**
	 * Integer division makes this 16 milliseconds, not 16.67.
	 */
	private static final int SIXTY_FPS_INTERVAL = 1000 / 60;

	public static void postOnAnimation(View view, Runnable runnable) {
		view.postDelayed(runnable, SIXTY_FPS_INTERVAL);
	}
}
