/*
 * Joda-Time and java.text helpers for reading the current time, parsing and formatting dates, and
 * measuring gaps between instants. They also convert durations between milliseconds, seconds and
 * clock-style strings, including the SRT form hh:mm:ss,mmm. Every method is static and keeps no
 * shared state. Formatters are built on each call, so the methods can be used independently and in
 * any order.
 */
package com.torvodor.android.lib.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class DateUtil {
    public final static DateTime getDateTime() {
        // Current instant, expressed in the device's default time zone.
        DateTime localTime = new DateTime(DateTimeZone.getDefault());
        return localTime;
    }

    public final static String getDateTime(String format) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern(format);
        return getDateTime().toString(dtf);
    }
    
    public final static DateTime convertStringToDateTime(String format, String strDate){
    	DateTimeFormatter dtf = DateTimeFormat.forPattern(format);
    	return dtf.parseDateTime(strDate);
    }

    public final static DateTime getUTCDateTime() {
        DateTime utcTime = new DateTime(DateTimeZone.UTC);
        return utcTime;
    }

    public final static DateTime convertUTCToLocal(DateTime utcTime) {
        long currentTime = utcTime.getMillis();
        DateTimeZone localTimeZone = DateTimeZone.getDefault();
        // Builds a DateTime from the given one, so the instant and its millis stay the same and
        // only the zone becomes the device default.
        return new DateTime(utcTime, localTimeZone);
    }

    /**
     * The millis pass through the conversion unchanged, so the output matches prettyDate for the
     * same value.
     */
    public final static String prettyUTCDate(long date) {
        DateTime datetime = convertUTCToLocal(new DateTime(date));
        return prettyDate(datetime.getMillis());
    }

    /**
     * Picks "MM.dd" when the date falls in the current year and "yyyy.MM.dd" otherwise. Both years
     * are compared in the default zone.
     */
    public final static String prettyDate(long date) {
        DateTime datetime = new DateTime(date);
        DateTime now = DateTime.now();

        String format = "MM.dd";
        if (datetime.getYear() != now.getYear()) {
            format = "yyyy.MM.dd";
        } else if (datetime.getYear() == now.getYear()) {
            format = "MM.dd";
        }
        // SimpleDateFormat renders in the default zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(date);
    }
    
    public static DateTime plusSeconds(long date, int seconds){
    	DateTime dt = new DateTime(date);
		return dt.plusSeconds(seconds);
    }
    
    public static int daysBetween(DateTime st, DateTime et){
       // Counts whole days only, truncating partial ones, and is negative when et is before st.
       return Days.daysBetween(st, et).getDays();
    }
    
    /**
     * Splits milliseconds into clock parts, truncating leftover millis. For example, 3723000 gives
     * 1:02:03, and 65000 gives 01:05 because hours are shown only when nonzero.
     */
    public static String getTime(int timeMillis){
		int durationSeconds = timeMillis / 1000;
		int secs = durationSeconds % 60;
		int mins = (durationSeconds / 60) % 60;	
		int hours = durationSeconds / 3600;
		
		StringBuilder mFormatBuilder = new StringBuilder();
		Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		mFormatBuilder.setLength(0);
		
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, mins, secs).toString() :
						   mFormatter.format("%02d:%02d", mins, secs).toString();
    
    }

    public static String convertISOPeriodToPeriodFormat(String isoPeriodFormat){
	PeriodFormatter pf =  ISOPeriodFormat.standard(); 
	
	Period period = pf.parsePeriod(isoPeriodFormat);

	// Hours and their ":" appear only when nonzero, while minutes and seconds always print with
	// two digits. "PT1M5S" gives "01:05", and "PT1H2M3S" gives "01:02:03". Parsed fields are not
	// normalized, so "PT90M" gives "90:00".
	PeriodFormatter formatter = new PeriodFormatterBuilder().minimumPrintedDigits(2).appendHours().appendSuffix(":").printZeroAlways().appendMinutes().appendLiteral(":").appendSeconds().toFormatter();
	
	String formatted = formatter.print(period);

	return formatted;
    }

    public static String convertSecondsToPeriodFormat(int seconds){

	// A Period built from a millisecond length fills only hours, minutes, seconds and millis, so
	// 90000 seconds print as "25:00:00".
	Period period = new Period(seconds * 1000);

	PeriodFormatter formatter = new PeriodFormatterBuilder().minimumPrintedDigits(2).appendHours().appendSuffix(":").printZeroAlways().appendMinutes().appendLiteral(":").appendSeconds().toFormatter();

	String formatted = formatter.print(period);

	return formatted;
    }

	public static String convertMillisToSRTPeriodFormat(long millis){

		Period period = new Period(millis);
		// Every field is always printed: two digits each, with millis at three. For example,
		// 3723004 ms gives "01:02:03,004".
		PeriodFormatter formatter = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendHours().appendLiteral(":").appendMinutes().appendLiteral(":").appendSeconds().appendLiteral(",").appendMillis3Digit().toFormatter();
		String formatted = formatter.print(period);

		return formatted;
	}

	public static long convertSRTPeriodFormatToMillis(String srtPeriodFormat){
	PeriodFormatter formatter = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendHours().appendLiteral(":").appendMinutes().appendLiteral(":").appendSeconds().appendLiteral(",").appendMillis3Digit().toFormatter();
	Period period = formatter.parsePeriod(srtPeriodFormat);
    // Total whole seconds from hours, minutes and seconds; the millis field is read separately
    // below.
    int seconds = period.toStandardSeconds().getSeconds();
    int millis = period.getMillis();

    // Millis are left-padded to three digits so that appending them to the seconds reads as a
    // millisecond count.
    String strMillis = String.valueOf(millis);
    if(strMillis.length() == 1){
        strMillis = "00" + strMillis;
    }else if(strMillis.length() == 2){
        strMillis = "0" + strMillis;
    }

    // For example, "00:01:02,005" yields 62 seconds and millis "005", giving "62005", which is
    // 62005 ms.
    String strMilliseconds = String.valueOf(seconds) + strMillis;

    return Long.parseLong(strMilliseconds);
    }


    public static int convertMillisToSeconds(long millis){
    // Whole seconds only, so 1999 ms gives 1.
    Period period = new Period(millis);
    return period.toStandardSeconds().getSeconds();
    }
    
    private static String getLocalizedDateFormat(Locale locale, long date, String format){
        SimpleDateFormat dateFormat;
        // On API 18 and above, the pattern is turned into the locale's preferred ordering via
        // getBestDateTimePattern. Older versions use the pattern as given.
        if (Build.VERSION.SDK_INT  >= 18){
        	dateFormat = new SimpleDateFormat(getBestDateFormat(locale, format));
        }else{
        	dateFormat = new SimpleDateFormat(format);
        }
        
    	return dateFormat.format(new Date(date));
    }
    
    @TargetApi(18)
    private static String getBestDateFormat(Locale locale, String format){
    	return DateFormat.getBestDateTimePattern(locale, format);
    }
    
    public static long diffDays(Date startTime, Date endTime){
        DateTime startDateTime = new DateTime(startTime.getTime());
        DateTime endDateTime = new DateTime(endTime.getTime());
        org.joda.time.Duration duration = new org.joda.time.Duration(startDateTime, endDateTime);
        
        // Standard days are 24-hour blocks, truncated, and are negative when the end comes first.
        return duration.getStandardDays();
    }
    
    public static long diffDays(Long startTime, Long endTime){
        DateTime startDateTime = new DateTime(startTime);
        DateTime endDateTime = new DateTime(endTime);
        org.joda.time.Duration duration = new org.joda.time.Duration(startDateTime, endDateTime);
        
        return duration.getStandardDays();
    }
    
    public static long diffMillis(Long startTime, Long endTime){
        DateTime startDateTime = new DateTime(startTime);
        DateTime endDateTime = new DateTime(endTime);
        // Computes start minus end, so the result is positive when the start is later.
        long diffInMillis = startDateTime.getMillis() - endDateTime.getMillis();
        return diffInMillis;
    }

    public static int diffYears(Long startTime, Long endTime){
        DateTime startDateTime = new DateTime(startTime);
        DateTime endDateTime = new DateTime(endTime);
        org.joda.time.Duration duration = new org.joda.time.Duration(startDateTime, endDateTime);
        long startDays = duration.getStandardDays();
		// Years are approximated as 365-day blocks, so 730 days gives 2 and 729 gives 1.
		long diffMonths = (int) startDays / 365;
    
        return (int)diffMonths;
    }
    

}
