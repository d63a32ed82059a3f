/*
 * Clips the image to the largest centred circle, optionally strokes a ring inside it, and spins
 * the whole view through a Runnable that reposts itself on the view's queue. m_bRotating both
 * keeps that chain alive and stops a second chain from starting.
 */
package cn.zh.everydaylisten;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.zh.R;

/**
 * A round, bordered image that turns like a record while audio plays: roatateStart() starts or
 * resumes the turning, roatatePause() stops it keeping the angle, resetRoatate() goes back to 0°.
 */
public class CircleImageView extends ImageView {
	private static final int FRAME_MS = 50;
	private static final float DEGREES_PER_FRAME = 2f;

	private final Paint m_paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path m_path = new Path();
	private boolean m_bRotating = false;

	/**
	 * Every 50 ms the angle grows by 2°, so one full turn takes 180 frames, about 9 seconds; the
	 * modulo keeps the angle below 360.
	 */
	private final Runnable m_rotate = new Runnable() {
		public void run() {
			if (m_bRotating) {
				setRotation((getRotation() + DEGREES_PER_FRAME) % 360);
				postDelayed(this, FRAME_MS);
			}
		}
	};

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		m_paintBorder.setStrokeWidth(a.getDimension(R.styleable.CircleImageView_border_width, 0));
		m_paintBorder.setColor(a.getColor(R.styleable.CircleImageView_border_color, 0xFF000000));
		// Alpha is a 0–1 float scaled to 0–255, so 0.5 gives 127; the width defaults to 0, which
		// onDraw treats as no ring.
		m_paintBorder.setAlpha((int) (255 * a.getFloat(R.styleable.CircleImageView_border_alpha, 1f)));
		a.recycle();
		m_paintBorder.setStyle(Paint.Style.STROKE);
	}

	public void roatateStart() {
		if (!m_bRotating) {
			m_bRotating = true;
			postDelayed(m_rotate, FRAME_MS);
		}
	}

	public void roatatePause() {
		m_bRotating = false;
		removeCallbacks(m_rotate);
	}

	public void resetRoatate() {
		roatatePause();
		setRotation(0);
	}

	public boolean isRotating() {
		return m_bRotating;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A 200×150 view gets radius 75; with a 4 px stroke the ring is drawn at 73, so its outer
		// edge meets the clip.
		float fRadius = Math.min(getWidth(), getHeight()) / 2f;
		m_path.reset();
		m_path.addCircle(getWidth() / 2f, getHeight() / 2f, fRadius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(m_path);
		super.onDraw(canvas);
		canvas.restore();
		float fStroke = m_paintBorder.getStrokeWidth();
		if (fStroke > 0) {
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, fRadius - fStroke / 2, m_paintBorder);
		}
	}
}
