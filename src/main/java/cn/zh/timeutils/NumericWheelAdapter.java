/*
 * Provides the items for a WheelView from an inclusive integer range. Index i maps to minValue +
 * i, formatted when a format string is given.
 */
package cn.zh.timeutils;

/**
 * 数字滚轮适配器: minValue..maxValue, 按 format 格式化(如 "%02d")
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int m_nMinValue;
	private int m_nMaxValue;
	private String m_szFormat;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		m_nMinValue = minValue;
		m_nMaxValue = maxValue;
		m_szFormat = format;
	}

	@Override
	public String getItem(int index) {
		// An index outside the range returns null, and WheelView skips null rows when drawing.
		if (index >= 0 && index < getItemsCount()) {
			int value = m_nMinValue + index;
			return m_szFormat != null ? String.format(m_szFormat, value) : Integer.toString(value);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		// Both ends are included: 1..12 gives 12 items, and 0..59 gives 60.
		return m_nMaxValue - m_nMinValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// The digit count of the larger absolute value, plus one for the minus sign when the range
		// goes below zero. For example, -5..12 gives 2 + 1 = 3. Padding from the format string is
		// not counted.
		int max = Math.max(Math.abs(m_nMaxValue), Math.abs(m_nMinValue));
		int maxLen = Integer.toString(max).length();
		if (m_nMinValue < 0) {
			maxLen++;
		}
		return maxLen;
	}
}
