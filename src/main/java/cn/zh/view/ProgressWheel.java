/*
 * Draws a full rim circle and, while spinning, a bar arc that moves forward on each frame. onDraw
 * drives the animation itself: each spinning draw advances the angle and schedules the next redraw
 * with postInvalidateDelayed. Clearing m_bSpinning therefore ends the loop after the next draw.
 */
package cn.zh.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.zh.R;

/**
 * An indeterminate loading spinner: a bar arc running round a rim while spin() is in force.
 */
public class ProgressWheel extends View {
	private final Paint m_paintBar = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint m_paintRim = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF m_rect = new RectF();
	private int m_nBarLength;
	private int m_nSpinSpeed;
	private int m_nDelayMillis;
	private int m_nProgress = 0;
	private boolean m_bSpinning = false;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		m_nBarLength = (int) a.getDimension(R.styleable.ProgressWheel_barLength, 60);
		// The speed is read as a dimension but is added to the angle as degrees per frame.
		m_nSpinSpeed = (int) a.getDimension(R.styleable.ProgressWheel_spinSpeed, 10);
		m_nDelayMillis = a.getInteger(R.styleable.ProgressWheel_delayMillis, 20);
		m_paintBar.setColor(a.getColor(R.styleable.ProgressWheel_barColor, 0xFF3A8FD8));
		m_paintBar.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_barWidth, 6));
		m_paintRim.setColor(a.getColor(R.styleable.ProgressWheel_rimColor, 0x44000000));
		m_paintRim.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_rimWidth, 6));
		a.recycle();
		m_paintBar.setStyle(Paint.Style.STROKE);
		m_paintRim.setStyle(Paint.Style.STROKE);
	}

	public void resetCount() {
		m_nProgress = 0;
		invalidate();
	}

	public void spin() {
		m_bSpinning = true;
		invalidate();
	}

	public void stopSpinning() {
		m_bSpinning = false;
		// The angle is reset so the next spin starts again from the top.
		m_nProgress = 0;
		invalidate();
	}

	public boolean isSpinning() {
		return m_bSpinning;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float fInset = m_paintBar.getStrokeWidth();
		// Insetting by the bar's stroke width keeps the stroke inside the view. Rim and bar share
		// this rectangle.
		m_rect.set(fInset, fInset, getWidth() - fInset, getHeight() - fInset);
		canvas.drawArc(m_rect, 0, 360, false, m_paintRim);
		if (m_bSpinning) {
			// Subtracting 90 puts angle 0 at the top. With the defaults, 10 degrees every 20 ms
			// takes 36 frames, about 720 ms, per turn.
			canvas.drawArc(m_rect, m_nProgress - 90, m_nBarLength, false, m_paintBar);
			// The modulo keeps the angle between 0 and 359.
			m_nProgress = (m_nProgress + m_nSpinSpeed) % 360;
			postInvalidateDelayed(m_nDelayMillis);
		}
	}
}
