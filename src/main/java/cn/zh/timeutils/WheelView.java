/*
 * A View that draws one column of adapter items and changes the selection as the user drags up or
 * down. m_nCurrentItem is the selection. A drag adds pixels to m_fOffset; each full row height
 * becomes one setCurrentItem step, which notifies the changing listeners. Scrolling listeners are
 * told when a touch starts and when it ends. TEXT_SIZE is static, so every wheel shares one row
 * size.
 */
package cn.zh.timeutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件: 竖向拖动切换当前项, 当前项居中高亮显示
 */
public class WheelView extends View {
	/** 文字大小(像素), WheelMain 按屏幕高度设置 */
	public static int TEXT_SIZE = 24;
	/**
	 * onMeasure asks for room for five rows. onDraw paints one extra row above and below, so rows
	 * sliding in during a drag are already drawn.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter m_adapter;
	/**
	 * An index into the adapter, starting at 0. It changes only through setCurrentItem or the
	 * clamp in setAdapter.
	 */
	private int m_nCurrentItem;
	private boolean m_bCyclic;
	private String m_szLabel;
	private List<OnWheelChangedListener> m_changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> m_scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float m_fLastY;
	/**
	 * Drag distance in pixels that has not yet become whole steps. It is reset to 0 on touch down
	 * and touch up.
	 */
	private float m_fOffset;

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WheelAdapter getAdapter() {
		return m_adapter;
	}

	/**
	 * A shorter adapter clamps the current item to its last index without notifying listeners; an
	 * empty adapter clamps it to 0.
	 */
	public void setAdapter(WheelAdapter adapter) {
		m_adapter = adapter;
		if (m_adapter != null && m_nCurrentItem >= m_adapter.getItemsCount()) {
			m_nCurrentItem = Math.max(0, m_adapter.getItemsCount() - 1);
		}
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		m_bCyclic = isCyclic;
		invalidate();
	}

	public boolean isCyclic() {
		return m_bCyclic;
	}

	public void setLabel(String label) {
		m_szLabel = label;
		invalidate();
	}

	public String getLabel() {
		return m_szLabel;
	}

	public int getCurrentItem() {
		return m_nCurrentItem;
	}

	/**
	 * Ignored when there is no adapter or it has no items. An out-of-range index wraps when cyclic
	 * (-1 with 12 items gives 11) and is ignored otherwise. Listeners fire only on a real change
	 * and receive the old and new index.
	 */
	public void setCurrentItem(int index) {
		if (m_adapter == null || m_adapter.getItemsCount() == 0) {
			return;
		}
		int count = m_adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!m_bCyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		if (index != m_nCurrentItem) {
			int old = m_nCurrentItem;
			m_nCurrentItem = index;
			for (OnWheelChangedListener listener : m_changingListeners) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		m_changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		m_changingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		m_scrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		m_scrollingListeners.remove(listener);
	}

	/**
	 * Row height is twice the text size: 24 gives 48.
	 */
	private int getItemHeight() {
		return TEXT_SIZE * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Wants a width of four text sizes and a height of five rows, unless the parent's measure
		// spec limits them.
		int width = resolveSize(TEXT_SIZE * 4, widthMeasureSpec);
		int height = resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_adapter == null) {
			return;
		}
		int itemHeight = getItemHeight();
		// The centre line moves by the drag offset, so rows follow the finger between whole steps.
		float centerY = getHeight() / 2f + m_fOffset;
		m_paint.setTextSize(TEXT_SIZE);
		m_paint.setTextAlign(Paint.Align.CENTER);
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = m_nCurrentItem + i;
			int count = m_adapter.getItemsCount();
			// When not cyclic, an out-of-range index is passed on as it is, and a null item from
			// the adapter leaves that row empty.
			if (m_bCyclic && count > 0) {
				index = ((index % count) + count) % count;
			}
			String text = m_adapter.getItem(index);
			if (text == null) {
				continue;
			}
			if (i == 0 && m_szLabel != null) {
				text = text + m_szLabel;
			}
			m_paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// The y value of drawText is the text baseline, so it is lowered by a third of the
			// text size to centre the glyphs on the row.
			canvas.drawText(text, getWidth() / 2f, centerY + i * itemHeight + TEXT_SIZE / 3f, m_paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_adapter == null) {
			// The touch is consumed even with no adapter.
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_fLastY = event.getY();
			m_fOffset = 0;
			for (OnWheelScrollListener listener : m_scrollingListeners) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			m_fOffset += event.getY() - m_fLastY;
			m_fLastY = event.getY();
			// The cast truncates toward zero. With 48 px rows, a 100 px downward drag gives steps
			// 2, keeps 4 px as the offset and moves the selection back by 2; dragging up gives a
			// negative step, which moves it forward.
			int steps = (int) (m_fOffset / getItemHeight());
			if (steps != 0) {
				m_fOffset -= steps * getItemHeight();
				setCurrentItem(m_nCurrentItem - steps);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release drops the leftover offset, so the wheel snaps to the current item; there is
			// no fling.
			m_fOffset = 0;
			invalidate();
			for (OnWheelScrollListener listener : m_scrollingListeners) {
				listener.onScrollingFinished(this);
			}
			break;
		}
		// Consuming every event, ACTION_DOWN included, keeps the MOVE and UP events of the gesture
		// coming to this view.
		return true;
	}
}
