package cn.zh.calendar;

import org.joda.time.LocalDate;

/**
 * The state of the collapse calendar: the selected day, the shown month (MONTH) or week (WEEK)
 * and the range that can be browsed.
 */
public class CalendarManager {
	public enum State {
		MONTH, WEEK
	}

	private LocalDate m_selected;
	private LocalDate m_active;
	private State m_state;
	private final LocalDate m_minDate;
	private final LocalDate m_maxDate;
	private Formatter m_formatter = new DefaultFormatter();

	public CalendarManager(LocalDate selected, State state, LocalDate minDate, LocalDate maxDate) {
		m_selected = selected;
		m_state = state;
		m_minDate = minDate;
		m_maxDate = maxDate;
		m_active = selected;
	}

	public LocalDate getSelectedDay() {
		return m_selected;
	}

	/** Selects a day inside the range; false when it is outside. */
	public boolean selectDay(LocalDate date) {
		if (date.isBefore(m_minDate) || date.isAfter(m_maxDate)) {
			return false;
		}
		m_selected = date;
		m_active = date;
		return true;
	}

	public State getState() {
		return m_state;
	}

	public void toggleView() {
		m_state = m_state == State.MONTH ? State.WEEK : State.MONTH;
		if (m_state == State.WEEK) {
			m_active = m_selected.getMonthOfYear() == m_active.getMonthOfYear() ? m_selected : m_active.withDayOfMonth(1);
		}
	}

	/** The first day shown: the Monday on or before the month's first day (MONTH) or of the week. */
	public LocalDate getFirstShownDay() {
		LocalDate from = m_state == State.MONTH ? m_active.withDayOfMonth(1) : m_active;
		return from.minusDays(from.getDayOfWeek() - 1);
	}

	public int getWeekCount() {
		if (m_state == State.WEEK) {
			return 1;
		}
		LocalDate last = m_active.dayOfMonth().withMaximumValue();
		return (int) ((last.toDate().getTime() - getFirstShownDay().toDate().getTime()) / 86400000L) / 7 + 1;
	}

	/** The month the view shows: its first day. */
	public LocalDate getActiveMonth() {
		return m_active.withDayOfMonth(1);
	}

	public boolean hasNext() {
		return !Step(1).isAfter(m_maxDate);
	}

	public boolean hasPrev() {
		return !Step(-1).dayOfMonth().withMaximumValue().isBefore(m_minDate);
	}

	public boolean next() {
		if (!hasNext()) {
			return false;
		}
		m_active = Step(1);
		return true;
	}

	public boolean prev() {
		if (!hasPrev()) {
			return false;
		}
		m_active = Step(-1);
		return true;
	}

	private LocalDate Step(int n) {
		return m_state == State.MONTH ? m_active.withDayOfMonth(1).plusMonths(n) : m_active.plusWeeks(n);
	}

	public String getHeaderText() {
		LocalDate first = getFirstShownDay();
		return m_formatter.getHeaderText(m_active.getMonthOfYear(), first, first.plusDays(getWeekCount() * 7 - 1));
	}

	public Formatter getFormatter() {
		return m_formatter;
	}

	/** Headers "yyyy年M月" and one-character weekday names. */
	public static class DefaultFormatter implements Formatter {
		private static final String[] DAYS = { "一", "二", "三", "四", "五", "六", "日" };

		public String getHeaderText(int month, LocalDate firstVisibleDate, LocalDate lastVisibleDate) {
			LocalDate inMonth = firstVisibleDate.getMonthOfYear() == month ? firstVisibleDate : lastVisibleDate;
			return inMonth.getYear() + "年" + month + "月";
		}

		public String getDayName(LocalDate date) {
			return DAYS[date.getDayOfWeek() - 1];
		}
	}
}
