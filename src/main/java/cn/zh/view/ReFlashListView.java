/*
 * Adds a pull-to-refresh header and a load-more footer to a ListView. The header is hidden by a
 * negative top padding equal to its measured height. Touch moves reveal it at half the finger's
 * distance and step through NONE, PULL, RELEASE and REFLASHING. A refresh lasts until the caller
 * calls ReflashComplete, and a load-more lasts until LoadMoreComplete. The scroll callbacks store
 * the last visible position and total count, which onScrollStateChanged uses to decide when to
 * load more.
 */
package cn.zh.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zh.R;

/**
 * A list with a pull-to-refresh header (adapter position 0) and a load-more footer that fires no
 * item clicks. Pulling the header down past its height and releasing calls onReflash(); reaching
 * the last row with the scroll idle calls onLoadMore().
 */
public class ReFlashListView extends ListView implements AbsListView.OnScrollListener {

	public interface IReflashListener {
		void onReflash();
		void onLoadMore();
	}

	private static final int STATE_NONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFLASHING = 3;

	private View m_viewHeader;
	private View m_viewFooter;
	private int m_nHeaderHeight;
	private int m_nState = STATE_NONE;
	/**
	 * The value -1 means the gesture did not start with the header row in view, so its moves are
	 * ignored.
	 */
	private int m_nStartY = -1;
	private boolean m_bLoading = false;
	private int m_nLastVisible = 0;
	private int m_nTotalCount = 0;
	private IReflashListener m_listener;

	public ReFlashListView(Context context) {
		super(context);
		InitView(context);
	}

	public ReFlashListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitView(context);
	}

	public ReFlashListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitView(context);
	}

	private void InitView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		m_viewHeader = inflater.inflate(R.layout.activity_header, null);
		m_viewFooter = inflater.inflate(R.layout.activity_foot, null);
		// Measuring with unspecified specs gives the header's natural height before any layout,
		// which is needed to hide it exactly.
		m_viewHeader.measure(0, 0);
		m_nHeaderHeight = m_viewHeader.getMeasuredHeight();
		SetHeaderPadding(-m_nHeaderHeight);
		// Header and footer are not selectable, so they fire no item clicks. They still count as
		// adapter positions: the header is 0 and the footer is last.
		addHeaderView(m_viewHeader, null, false);
		addFooterView(m_viewFooter, null, false);
		m_viewFooter.findViewById(R.id.loading).setVisibility(View.GONE);
		setOnScrollListener(this);
	}

	public void SetInterface(IReflashListener listener) {
		m_listener = listener;
	}

	public void ReflashTime(String szTime) {
		((TextView) m_viewHeader.findViewById(R.id.text_update_time)).setText(szTime);
	}

	public void ReflashComplete() {
		// STATE_NONE only restores the negative padding; the tip text and arrow keep their last
		// state.
		m_nState = STATE_NONE;
		UpdateHeader();
	}

	public void LoadMoreComplete() {
		m_bLoading = false;
		m_viewFooter.findViewById(R.id.loading).setVisibility(View.GONE);
	}

	private void SetHeaderPadding(int nTop) {
		m_viewHeader.setPadding(m_viewHeader.getPaddingLeft(), nTop, m_viewHeader.getPaddingRight(),
				m_viewHeader.getPaddingBottom());
	}

	private void UpdateHeader() {
		TextView textTip = (TextView) m_viewHeader.findViewById(R.id.text_tip);
		ImageView imageArrow = (ImageView) m_viewHeader.findViewById(R.id.image_arrow);
		ProgressBar progress = (ProgressBar) m_viewHeader.findViewById(R.id.progress_wait);
		switch (m_nState) {
		case STATE_NONE:
			SetHeaderPadding(-m_nHeaderHeight);
			break;
		case STATE_PULL:
			textTip.setText(R.string.pull_to_refresh);
			imageArrow.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			break;
		case STATE_RELEASE:
			textTip.setText(R.string.release_to_refresh);
			imageArrow.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			break;
		case STATE_REFLASHING:
			SetHeaderPadding(0);
			textTip.setText(R.string.refreshing);
			imageArrow.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull can start only when the first visible position is the header.
			m_nStartY = getFirstVisiblePosition() == 0 ? (int) ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (m_nStartY < 0 || m_nState == STATE_REFLASHING) {
				break;
			}
			int nSpace = (int) ev.getY() - m_nStartY;
			// Moving back above the start point leaves the padding and state where the last
			// downward move set them.
			if (nSpace > 0) {
				// Example: with a 100 px header, a 150 px pull sets the padding to -25 (PULL), and
				// a 250 px pull sets it to 25 (RELEASE, since 125 > 100).
				SetHeaderPadding(nSpace / 2 - m_nHeaderHeight);
				m_nState = nSpace / 2 > m_nHeaderHeight ? STATE_RELEASE : STATE_PULL;
				UpdateHeader();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			m_nStartY = -1;
			// UP and CANCEL both commit. Only a release past the threshold starts a refresh; a
			// short pull snaps the header back.
			if (m_nState == STATE_RELEASE) {
				m_nState = STATE_REFLASHING;
				UpdateHeader();
				if (m_listener != null) {
					m_listener.onReflash();
				}
			} else if (m_nState == STATE_PULL) {
				m_nState = STATE_NONE;
				UpdateHeader();
			}
			break;
		}
		// The list always receives the event too, so it scrolls normally during a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int nFirstVisible, int nVisibleCount, int nTotalCount) {
		// This is the count of positions up to the last visible one. It equals the total only when
		// the footer is on screen.
		m_nLastVisible = nFirstVisible + nVisibleCount;
		m_nTotalCount = nTotalCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int nScrollState) {
		// The total includes header and footer, so more than 2 means at least one data row.
		// Example: header, three rows and footer give 5. m_bLoading blocks repeats until
		// LoadMoreComplete.
		if (nScrollState == SCROLL_STATE_IDLE && m_nTotalCount > 2 && m_nLastVisible == m_nTotalCount
				&& !m_bLoading) {
			m_bLoading = true;
			m_viewFooter.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			if (m_listener != null) {
				m_listener.onLoadMore();
			}
		}
	}
}
