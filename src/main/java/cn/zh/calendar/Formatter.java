package cn.zh.calendar;

import android.support.annotation.NonNull;

import org.joda.time.LocalDate;

/**
 * Supplies the text CollapseCalendarView shows in its header and as day-of-week names.
 * Implementations receive non-null dates.
 */
public interface Formatter
{
    /**
     * Gets the text to place in the CollapseCalendarView header.
     *
     * @param month
     *            month
     * @param firstVisibleDate
     *            the first visible day
     * @param lastVisibleDate
     *            the last visible day
     * @return String
     */
    String getHeaderText( final int month,
            @NonNull final LocalDate firstVisibleDate,
            @NonNull final LocalDate lastVisibleDate );

    /**
     * Gets the day name to display for the given date.
     *
     * @param date
     *            date
     * @return the name of the given date's day of week
     */
    String getDayName( @NonNull final LocalDate date );
}
