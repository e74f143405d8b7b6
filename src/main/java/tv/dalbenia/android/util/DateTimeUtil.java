/*
 * Date and time helpers for display: locale date strings with the year removed, HH:MM and
 * elapsed-time text, and labels for today, yesterday and tomorrow or weekday names. They also give
 * calendar-day offsets between times and week numbers from Julian days. Most overloads turn Date,
 * Time or millisecond values into one form and pass it to a single core method.
 */
package tv.dalbenia.android.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import tv.dalbenia.android.R;

public class DateTimeUtil {

    public static final String localTimeZone = TimeZone.getDefault().getID();

    public static String toDateWithoutYear(Context context, Date date) {
        // Removes the first four-digit run and any whitespace or slashes before it, then a
        // trailing comma. For example, "12/25/2015" becomes "12/25" and "December 25, 2015"
        // becomes "December 25".
        return DateFormat.getDateFormat(context).format(date).replaceFirst("[\\s/]*\\d{4}", "").replaceFirst(",$", "");
    }

    public static String toLongDateWithoutYear(Context context, Date date) {
        return DateFormat.getLongDateFormat(context).format(date).replaceFirst("[\\s/]*\\d{4}", "").replaceFirst(",$", "");
    }

    public static String toLongDateWithoutYear(Context context, Time date) {
        Date jDate = new Date(date.toMillis(true));
        return toLongDateWithoutYear(context, jDate);
    }

    public static String formatTime(Time time) {
        return time.format("%H:%M");
    }

    public static String formatTime(Long timestamp) {
        Time time = new Time();
        time.set(timestamp);
        return formatTime(time);
    }

    public static String formatElapsedTimeIncludingHour(long elapsedSeconds) {
        // DateUtils.formatElapsedTime gives MM:SS below one hour, so "0:" is added to keep the
        // H:MM:SS shape. For example, 125 seconds gives "0:02:05".
        return (elapsedSeconds < 3600L ? "0:" : "") + DateUtils.formatElapsedTime(elapsedSeconds);
    }

    public static String getDayInWeekName(Context context, int offsetFromToday, Date date, boolean shortForm) {
        String weekDayName = "";

        // Offsets -1, 0 and 1 use the resource strings; any other offset uses the weekday name, EE
        // for short and EEEE for full, in the default locale.
        if(offsetFromToday == 0) {
            weekDayName = context.getString(R.string.title_day_today);
        }
        if(offsetFromToday == -1) {
            weekDayName = context.getString(R.string.title_day_yesterday);
        }
        if(offsetFromToday == 1) {
            weekDayName = context.getString(R.string.title_day_tomorrow);
        }

        if(offsetFromToday > 1 || offsetFromToday < -1) {
            if (shortForm) {
                weekDayName = new SimpleDateFormat("EE").format(date);
            } else {
                weekDayName = new SimpleDateFormat("EEEE").format(date);
            }
        }
        return weekDayName;
    }

    public static String getDayInWeekName(Context context, Date date){
        Time aDate = new Time();
        aDate.set(date.getTime());
        return getDayInWeekName(context, aDate);
    }

    public static String getDayInWeekShortName(Context context, Date date){
        Time aDate = new Time();
        aDate.set(date.getTime());
        return getDayInWeekShortName(context, aDate);
    }

    public static String getDayInWeekName(Context context, Time date){
        return getDayInWeekName(context, getOffsetFromTodayInDays(date), new Date(date.toMillis(true)), false);
    }

    public static String getDayInWeekShortName(Context context, Time date){
        return getDayInWeekName(context, getOffsetFromTodayInDays(date), new Date(date.toMillis(true)), true);
    }

    public static int getOffsetFromTodayInDays(Time date){
        Time aDate = new Time();
        aDate.setToNow();
        return getOffsetBetweenTwoDates(aDate, date);
    }

    public static int getOffsetFromTodayInDays(long timestamp){
        Time date = new Time();
        date.set(timestamp);
        return getOffsetFromTodayInDays(date);
    }

    public static int getOffsetBetweenTwoDates(Time dateStart, Time dateEnd) {

        // Both times are moved to midnight of their own day, so only the calendar dates count.
        Time lDate = new Time(dateEnd);
        lDate.hour = 0;
        lDate.minute = 0;
        lDate.second = 0;

        Time aDate = new Time(dateStart);
        aDate.hour = 0;
        aDate.minute = 0;
        aDate.second = 0;

        long difference = lDate.toMillis(false) - aDate.toMillis(false);
        // round to the nearest whole day by adding half a day away from zero
        if (difference >= 0) {
            // Half a day is added away from zero so days shortened or lengthened by a clock change
            // still round right. For example, a 23-hour gap becomes 35 hours, which divides to 1
            // day.
            difference += 43200000L;
        } else {
            difference -= 43200000L;
        }
        // 86400000 milliseconds per day
        return (int)(difference / 86400000L);
    }

    /**
     * Takes a julian day and the week start day and computes the week number
     * since the epoch.
     *
     * @param julianDay The julian day to calculate the week number for
     * @param firstDayOfWeek Which week day is the first day of the week,
     *          see {@link Time#SUNDAY}
     * @return Weeks since the epoch
     */
    public static int getWeeksSinceEpochFromJulianDay(int julianDay, int firstDayOfWeek) {
        // The reference day is the start of the week holding the epoch day, a Thursday. For
        // firstDayOfWeek SUNDAY (0), diff is 4 and refDay is 2440584, so Julian day 2440588 is in
        // week 0. For SATURDAY (6), diff is -2 and becomes 5.
        int diff = Time.THURSDAY - firstDayOfWeek;
        if (diff < 0) {
            diff += 7;
        }
        int refDay = Time.EPOCH_JULIAN_DAY - diff;
        return (julianDay - refDay) / 7;
    }

    // Convert a number of minutes passed until now to a date string
    public static String convertPassedTimetoDate(Context mContext,String timeFromSubscription) {

        // The string must be a whole number of minutes, or Long.valueOf throws
        // NumberFormatException. For example, "90" means 5,400,000 ms before now.
        Long dateInMilis = System.currentTimeMillis() - Long.valueOf(timeFromSubscription)*60*1000;
        return convertTimetoDate(mContext, dateInMilis, false);

    }

    public static String convertTimetoDate(Context mContext, Long dateInMilis, boolean noTime) {

        SimpleDateFormat dateFormat;

        if (noTime) {
            // The date-only and full patterns both come from string resources and are formatted in
            // the default time zone.
            dateFormat = new SimpleDateFormat(mContext.getResources().getString(R.string.date_format_shot));
        } else {
            dateFormat = new SimpleDateFormat(mContext.getResources().getString(R.string.date_format));
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateInMilis);
        return dateFormat.format(calendar.getTime());

    }

    public static String getRelativeDate(Context context, long timeInMillis) {
        return getRelativeDate(context, timeInMillis, true, false);
    }

    public static String getRelativeDate(Context context, long timeInMillis, boolean timeEnabled, boolean nowEnabled) {
        final Long diff = timeInMillis - System.currentTimeMillis();
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        final String timeString = timeEnabled ? (", " + formatter.format(new Date(timeInMillis))) : "";
        // Rules are checked in order. First, within 10 minutes either way, "now" is shown if
        // nowEnabled is set. Next, today gets the today label. A past time a day before today gets
        // the yesterday label, and a future time a day after today gets the tomorrow label.
        // Anything else gets the long date without a year. All but "now" end in ", HH:mm" when
        // timeEnabled is set.
        return (nowEnabled && Math.abs(diff) < 10 * 60 * 1000) ? context.getResources().getString(R.string.now) :
                DateUtils.isToday(timeInMillis) ? (context.getResources().getString(R.string.title_day_today) + timeString) :
                        diff < 0 ? (DateUtils.isToday(timeInMillis + DateUtils.DAY_IN_MILLIS) ? context.getResources().getString(R.string.title_day_yesterday) + timeString
                                : toLongDateWithoutYear(context, new Date(timeInMillis)) + timeString) :
                                (DateUtils.isToday(timeInMillis - DateUtils.DAY_IN_MILLIS) ? context.getResources().getString(R.string.title_day_tomorrow) + timeString
                                        : toLongDateWithoutYear(context, new Date(timeInMillis)) + timeString);
    }

}
