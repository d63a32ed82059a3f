/*
 * Reads the default display's size in pixels once, in the constructor; the values do not change
 * after that.
 */
package cn.zh.timeutils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸(像素)
 */
public class ScreenInfo {
	private int m_nWidth;
	private int m_nHeight;

	public ScreenInfo(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		m_nWidth = metric.widthPixels;
		m_nHeight = metric.heightPixels;
	}

	public int getWidth() {
		return m_nWidth;
	}

	public int getHeight() {
		return m_nHeight;
	}
}
