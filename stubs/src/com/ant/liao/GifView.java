/*
 * Stand-in for com.ant.liao.GifView (a loose jar, not on Maven Central): a small working view that plays
 * a GIF resource with android.graphics.Movie. Only the members the app calls.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class GifView extends View {

	private static final int FRAME_MS = 40;

	private Movie m_movie;
	private long m_start;

	public GifView(Context context) {
		super(context);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	/** Plays the GIF of a drawable/raw resource; a resource that is no GIF shows nothing. */
	public void setGifImage(int resId) {
		InputStream in = getResources().openRawResource(resId);
		try {
			m_movie = Movie.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		m_start = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (m_movie == null || m_movie.width() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(m_movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(m_movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_movie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (m_start == 0) {
			m_start = now;
		}
		int duration = m_movie.duration();
		m_movie.setTime(duration > 0 ? (int) ((now - m_start) % duration) : 0);
		m_movie.draw(canvas, getPaddingLeft(), getPaddingTop());
		if (duration > 0 && getVisibility() == VISIBLE) {
			postInvalidateDelayed(FRAME_MS);
		}
	}
}
