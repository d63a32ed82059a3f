/*
 * Lays out the children in four equal-width rows and turns touches into either a tap or a drag
 * that reorders them. onTouchEvent records the latest touch point and the dragged index in shared
 * fields. It then calls requestLayout, so onLayout draws the dragged child under the finger while
 * every other child stays in its cell. IndexAt needs a width from onMeasure: until the first
 * measure, m_nCellWidth is 0 and every touch maps to -1.
 */
package cn.zh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * A grid of child views, four to a row. A press held for half a second starts a drag; releasing
 * over another cell moves the child there and reports onRearrange(old, new). A short tap reports
 * onItemClick(null, child, index, index).
 */
public class DraggableGridView extends ViewGroup {
	private static final int COLUMNS = 4;
	private static final long LONG_PRESS_MS = 500;

	private OnRearrangeListener m_rearrangeListener;
	private AdapterView.OnItemClickListener m_itemClickListener;
	private int m_nCellWidth;
	private int m_nCellHeight;
	private int m_nDragged = -1;
	private int m_nDownIndex = -1;
	private float m_fDownX, m_fDownY, m_fX, m_fY;
	private long m_lDownTime;
	private boolean m_bMoved;

	public DraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Cell height is 48 dp. With density 2.0 that is 96 px, giving a padding of 96 / 8 = 12 px
		// on each side of a child.
		m_nCellHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		m_rearrangeListener = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		m_itemClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Example: 400 px wide gives 100 px cells, so each child is measured at 100 - 24 = 76 by
		// 96 - 24 = 72 px.
		m_nCellWidth = nWidth / COLUMNS;
		int nPad = m_nCellHeight / 8;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.max(0, m_nCellWidth - 2 * nPad), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(m_nCellHeight - 2 * nPad, MeasureSpec.EXACTLY));
		}
		// Ceiling division: 5 children give (5 + 3) / 4 = 2 rows, and 0 children give 0 rows.
		int nRows = (getChildCount() + COLUMNS - 1) / COLUMNS;
		setMeasuredDimension(nWidth, resolveSize(nRows * m_nCellHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int nPad = m_nCellHeight / 8;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int x = (i % COLUMNS) * m_nCellWidth + nPad;
			int y = (i / COLUMNS) * m_nCellHeight + nPad;
			// Only the dragged child leaves its cell. Its cell stays empty until release, because
			// indexes change only on ACTION_UP.
			if (i == m_nDragged) {
				x = (int) m_fX - child.getMeasuredWidth() / 2;
				y = (int) m_fY - child.getMeasuredHeight() / 2;
			}
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}

	/** The child index of the cell under (x, y), or -1. */
	private int IndexAt(float x, float y) {
		if (m_nCellWidth <= 0 || x < 0 || y < 0) {
			return -1;
		}
		// The column is clamped to 3, so the few pixels left over when the width is not a multiple
		// of four still map to the last column. Cells below the last child return -1.
		int nCol = Math.min(COLUMNS - 1, (int) x / m_nCellWidth);
		int nIndex = ((int) y / m_nCellHeight) * COLUMNS + nCol;
		return nIndex < getChildCount() ? nIndex : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		m_fX = event.getX();
		m_fY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_fDownX = m_fX;
			m_fDownY = m_fY;
			m_lDownTime = event.getEventTime();
			m_nDownIndex = IndexAt(m_fX, m_fY);
			m_bMoved = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			// This is checked only on move events, so a drag begins with the first move at least
			// 500 ms after the press. It begins only if the finger has not yet strayed and the
			// press landed on a child.
			if (m_nDragged == -1 && !m_bMoved && m_nDownIndex >= 0
					&& event.getEventTime() - m_lDownTime >= LONG_PRESS_MS) {
				m_nDragged = m_nDownIndex;
			}
			// The stray test uses horizontal plus vertical distance against a quarter cell, for
			// example 96 / 4 = 24 px. Once it is set, this gesture can neither drag nor click.
			if (m_nDragged == -1 && Math.abs(m_fX - m_fDownX) + Math.abs(m_fY - m_fDownY) > m_nCellHeight / 4) {
				m_bMoved = true;
			}
			requestLayout();
			return true;
		case MotionEvent.ACTION_UP:
			if (m_nDragged >= 0) {
				int nOld = m_nDragged;
				int nNew = IndexAt(m_fX, m_fY);
				// Dropping outside every cell, below the last child or at a negative coordinate,
				// moves the child to the end.
				if (nNew < 0) {
					nNew = getChildCount() - 1;
				}
				m_nDragged = -1;
				if (nNew != nOld) {
					View child = getChildAt(nOld);
					// nNew is applied after the removal. Example: with six children, moving 1 to 4
					// removes child 1, shifts 2..4 down by one, then inserts the child at 4.
					removeViewAt(nOld);
					addView(child, nNew);
					if (m_rearrangeListener != null) {
						m_rearrangeListener.onRearrange(nOld, nNew);
					}
				}
				requestLayout();
			} else if (!m_bMoved && m_nDownIndex >= 0 && m_nDownIndex == IndexAt(m_fX, m_fY)
					&& m_itemClickListener != null) {
				// Fires only when the release is over the same cell as the press. The parent
				// argument is null, and the id equals the position.
				m_itemClickListener.onItemClick(null, getChildAt(m_nDownIndex), m_nDownIndex, m_nDownIndex);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture drops the drag without reordering or notifying anyone.
			m_nDragged = -1;
			requestLayout();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
