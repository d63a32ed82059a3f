/*
 * Draws the calendar held by a CalendarManager as a title, a weekday header and rows of day cells.
 * Each tap becomes a manager call followed by a full redraw. Prev, next and title taps change the
 * shown period, and a day tap selects a day inside the manager's range. Month changes are reported
 * to the hosting CalendarActivity as yyyy-MM with false, and chosen days as yyyy-MM-dd with true.
 * Marked days come from the notice list given to populateLayout and stay until a new list is
 * given.
 */
package cn.zh.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zh.R;
import cn.zh.data.ImsPolicyNotify;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A month calendar that collapses to the selected week (tap the title). Days on which a policy
 * notice starts or ends are marked. A day tap calls CalendarActivity.UpdateUI("yyyy-MM-dd", true);
 * a change of month calls UpdateUI("yyyy-MM", false).
 */
public class CollapseCalendarView extends LinearLayout {
	private static final int COLOR_SELECTED = 0xFFD2302F;
	private static final int COLOR_MARKED = 0xFFFBE3E3;

	private CalendarManager m_manager;
	private TextView m_textTitle;
	private LinearLayout m_layoutDays;
	private LinearLayout m_layoutWeeks;
	/**
	 * Holds the start and end days of the last notice list. It is kept between redraws because
	 * internal redraws pass null.
	 */
	private final Set<LocalDate> m_setMarked = new HashSet<LocalDate>();

	public CollapseCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.calendar_layout, this, true);
		m_textTitle = (TextView) findViewById(R.id.selection_title);
		m_layoutDays = (LinearLayout) findViewById(R.id.days);
		m_layoutWeeks = (LinearLayout) findViewById(R.id.weeks);
		findViewById(R.id.prev).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// prev and next return false at the edge of the range; then nothing is redrawn or
				// reported.
				ChangeMonth(m_manager.prev());
			}
		});
		findViewById(R.id.next).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ChangeMonth(m_manager.next());
			}
		});
		m_textTitle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Collapsing to a week can move the active date, so the month is compared before
				// and after, and only a real change is reported.
				LocalDate oldMonth = m_manager.getActiveMonth();
				m_manager.toggleView();
				populateLayout(null);
				if (!oldMonth.equals(m_manager.getActiveMonth())) {
					Report(m_manager.getActiveMonth().toString("yyyy-MM"), false);
				}
			}
		});
	}

	/**
	 * Must run before any tap, since every listener reads m_manager. The header starts at the
	 * first shown day, which is always a Monday, so the seven names run Monday to Sunday.
	 */
	public void init(CalendarManager manager) {
		m_manager = manager;
		m_layoutDays.removeAllViews();
		LocalDate monday = manager.getFirstShownDay();
		for (int i = 0; i < 7; i++) {
			m_layoutDays.addView(Cell(manager.getFormatter().getDayName(monday.plusDays(i))));
		}
		populateLayout(null);
	}

	/** The day tapped last, at first today. */
	public LocalDate getSelectedDay() {
		return m_manager.getSelectedDay();
	}

	/** Redraws the shown days; a non-null list replaces the marked days (start and end days). */
	public void populateLayout(List<ImsPolicyNotify> listNotice) {
		if (listNotice != null) {
			m_setMarked.clear();
			// Iterates over a copy of the list. Times are in seconds; they are scaled to
			// milliseconds and turned into a LocalDate in the default time zone.
			for (ImsPolicyNotify notice : new ArrayList<ImsPolicyNotify>(listNotice)) {
				m_setMarked.add(new LocalDate(notice.m_ulStartTime * 1000L));
				m_setMarked.add(new LocalDate(notice.m_ulEndTime * 1000L));
			}
		}
		// Marks given before init are kept, and they are drawn once init calls this method.
		if (m_manager == null) {
			return;
		}
		m_textTitle.setText(m_manager.getHeaderText());
		m_layoutWeeks.removeAllViews();
		LocalDate day = m_manager.getFirstShownDay();
		int nMonth = m_manager.getActiveMonth().getMonthOfYear();
		// Draws getWeekCount rows of seven consecutive days from the first shown day. For example,
		// a month whose 1st is a Wednesday starts on the Monday two days earlier.
		for (int w = 0; w < m_manager.getWeekCount(); w++) {
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			for (int d = 0; d < 7; d++, day = day.plusDays(1)) {
				final LocalDate date = day;
				TextView cell = Cell(String.valueOf(day.getDayOfMonth()));
				cell.setTag(date);
				// The selected-day colour takes precedence over a mark. Unselected days outside
				// the active month are drawn grey.
				if (date.equals(m_manager.getSelectedDay())) {
					cell.setBackgroundColor(COLOR_SELECTED);
					cell.setTextColor(Color.WHITE);
				} else {
					if (m_setMarked.contains(date)) {
						cell.setBackgroundColor(COLOR_MARKED);
					}
					cell.setTextColor(date.getMonthOfYear() == nMonth ? 0xFF333333 : 0xFFBBBBBB);
				}
				cell.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						LocalDate oldMonth = m_manager.getActiveMonth();
						// selectDay refuses days outside the range, so such taps do nothing.
						// Tapping a grey day moves the active month, and that change is reported
						// before the day.
						if (m_manager.selectDay(date)) {
							populateLayout(null);
							if (!oldMonth.equals(m_manager.getActiveMonth())) {
								Report(m_manager.getActiveMonth().toString("yyyy-MM"), false);
							}
							Report(date.toString("yyyy-MM-dd"), true);
						}
					}
				});
				row.addView(cell);
			}
			m_layoutWeeks.addView(row);
		}
	}

	private void ChangeMonth(boolean bChanged) {
		if (bChanged) {
			populateLayout(null);
			Report(m_manager.getActiveMonth().toString("yyyy-MM"), false);
		}
	}

	private void Report(String szDate, boolean bDay) {
		// Reports only when the host is CalendarActivity; in any other host, taps update the view
		// alone.
		if (getContext() instanceof CalendarActivity) {
			((CalendarActivity) getContext()).UpdateUI(szDate, bDay);
		}
	}

	private TextView Cell(String szText) {
		TextView cell = new TextView(getContext());
		// Zero width with weight 1 gives the seven cells of a row equal width.
		cell.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		cell.setGravity(Gravity.CENTER);
		cell.setPadding(0, 12, 0, 12);
		cell.setText(szText);
		return cell;
	}
}
