/*
 * Drives the year, month, day, hour and minute wheels inside the given view. initDateTimePicker
 * must run before getTime, because the wheel fields are null until then. Set screenheight before
 * initDateTimePicker, because it sets the static WheelView.TEXT_SIZE, which all wheels share. One
 * listener on the year and month wheels resizes the day wheel. getTime reads the wheel indices
 * back as "yyyy-MM-dd", with " HH:mm" added when time is on.
 */
package cn.zh.timeutils;

import android.view.View;

import java.util.Arrays;
import java.util.List;

import cn.zh.R;

/**
 * 日期(及时间)选择: 驱动 timepicker 布局中的 year/month/day/hour/min 滚轮
 */
public class WheelMain {
	/**
	 * 111 years; the wheel index is year - START_YEAR.
	 */
	private static final int START_YEAR = 1990, END_YEAR = 2100;

	private View m_view;
	private WheelView m_wvYear;
	private WheelView m_wvMonth;
	private WheelView m_wvDay;
	private WheelView m_wvHours;
	private WheelView m_wvMins;
	public int screenheight;
	private boolean m_bHasSelectTime;

	public WheelMain(View view, boolean hasSelectTime) {
		m_view = view;
		m_bHasSelectTime = hasSelectTime;
	}

	public View getView() {
		return m_view;
	}

	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		// Month numbers are held as strings and matched with String.valueOf(month) in DaysOf.
		final List<String> listBig = Arrays.asList("1", "3", "5", "7", "8", "10", "12");
		final List<String> listLittle = Arrays.asList("4", "6", "9", "11");

		m_wvYear = (WheelView) m_view.findViewById(R.id.year);
		m_wvYear.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
		m_wvYear.setCyclic(true);
		m_wvYear.setLabel("年");
		// The wheel is cyclic, so a year outside the range wraps: 1989 gives index -1, which
		// becomes 110, which is 2100.
		m_wvYear.setCurrentItem(year - START_YEAR);

		m_wvMonth = (WheelView) m_view.findViewById(R.id.month);
		m_wvMonth.setAdapter(new NumericWheelAdapter(1, 12));
		m_wvMonth.setCyclic(true);
		m_wvMonth.setLabel("月");
		m_wvMonth.setCurrentItem(month);

		m_wvDay = (WheelView) m_view.findViewById(R.id.day);
		m_wvDay.setCyclic(true);
		m_wvDay.setAdapter(new NumericWheelAdapter(1, DaysOf(year, month + 1, listBig, listLittle)));
		m_wvDay.setLabel("日");
		// Set after the day adapter is sized to the month. An impossible day wraps around: day 31
		// in a 30-item month gives index 30, which wraps to 0, so the wheel shows day 1.
		m_wvDay.setCurrentItem(day - 1);

		m_wvHours = (WheelView) m_view.findViewById(R.id.hour);
		m_wvMins = (WheelView) m_view.findViewById(R.id.min);
		if (m_bHasSelectTime) {
			m_wvHours.setVisibility(View.VISIBLE);
			m_wvMins.setVisibility(View.VISIBLE);
			m_wvHours.setAdapter(new NumericWheelAdapter(0, 23));
			m_wvHours.setCyclic(true);
			m_wvHours.setLabel("时");
			// The hour and minute adapters start at 0, so the index equals the value.
			m_wvHours.setCurrentItem(hour);
			m_wvMins.setAdapter(new NumericWheelAdapter(0, 59));
			m_wvMins.setCyclic(true);
			m_wvMins.setLabel("分");
			m_wvMins.setCurrentItem(minute);
		} else {
			m_wvHours.setVisibility(View.GONE);
			m_wvMins.setVisibility(View.GONE);
		}

		// 年或月变化时按大小月、闰年调整日的范围
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The listeners are added only after the initial setCurrentItem calls, so setup
				// does not fire them. Moving from day 31 to a 28-day February: setAdapter already
				// clamps index 30 to 27, and the check below keeps the day within range.
				int nYear = m_wvYear.getCurrentItem() + START_YEAR;
				int nMonth = m_wvMonth.getCurrentItem() + 1;
				int nDays = DaysOf(nYear, nMonth, listBig, listLittle);
				m_wvDay.setAdapter(new NumericWheelAdapter(1, nDays));
				if (m_wvDay.getCurrentItem() > nDays - 1) {
					m_wvDay.setCurrentItem(nDays - 1);
				}
			}
		};
		m_wvYear.addChangingListener(listener);
		m_wvMonth.addChangingListener(listener);

		// Integer division comes first: screenheight 1280 gives 12 * 3 = 36 with time, or 12 * 4 =
		// 48 without. If screenheight was never set it is 0, and TEXT_SIZE keeps its value.
		int textSize = m_bHasSelectTime ? (screenheight / 100) * 3 : (screenheight / 100) * 4;
		if (textSize > 0) {
			WheelView.TEXT_SIZE = textSize;
		}
	}

	/**
	 * Gregorian leap rule for February: 2000 gives 29, 1900 gives 28 and 2024 gives 29; every
	 * month not in either list is treated as February.
	 */
	private static int DaysOf(int year, int month, List<String> listBig, List<String> listLittle) {
		if (listBig.contains(String.valueOf(month))) {
			return 31;
		} else if (listLittle.contains(String.valueOf(month))) {
			return 30;
		} else if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
			return 29;
		}
		return 28;
	}

	/**
	 * Converts indices back to values: the month and day indices get + 1, and every part except
	 * the year is zero-padded, so month index 0 prints as "01" and day index 4 as "05".
	 */
	public String getTime() {
		StringBuffer sb = new StringBuffer();
		sb.append(m_wvYear.getCurrentItem() + START_YEAR).append("-")
				.append(String.format("%02d", m_wvMonth.getCurrentItem() + 1)).append("-")
				.append(String.format("%02d", m_wvDay.getCurrentItem() + 1));
		if (m_bHasSelectTime) {
			sb.append(" ").append(String.format("%02d", m_wvHours.getCurrentItem())).append(":")
					.append(String.format("%02d", m_wvMins.getCurrentItem()));
		}
		return sb.toString();
	}
}
