/*
 * Holds a date and time as plain numeric fields, built from an ISO-style string or a Date and
 * written back out as text. A zero year, month or day marks an unset or unparsed value, which
 * isValid rejects; toCalendar then returns null and the instance formatters return "". Months are
 * kept 1-based and shifted by one wherever they meet Calendar's 0-based months, and all calendars
 * use UTC.
 */
package org.norrilio.android;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateValue {
	
	public int year=0;
	public int month=0;
	public int day=0;
	public int hour=0;
	public int minute=0;
	public int second=0;

	public static String MONTH_NAMES[] = new String[]{"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

	/**
	 * Input that matches neither pattern leaves every field 0, so the value is invalid.
	 */
	public DateValue(String value)
	{
		if ((value==null)||(value.length()==0)){
			return;
		}

		// Accepts a four-digit date with an optional time after a space or a T, ignoring anything
		// that follows. For example, "0042-01-02T03:04:05Z" gives year 42, month 1, day 2, hour 3,
		// minute 4 and second 5.
		Pattern p = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(?:[ T](\\d{2}):(\\d{2}):(\\d{2}))?.*");
		Matcher m = p.matcher(value);
		if (m.matches()){
			int iGroupCount=m.groupCount();
			if((iGroupCount==3)||(iGroupCount==6)){
				this.year=Integer.parseInt(m.group(1),10);
				this.month=Integer.parseInt(m.group(2),10);
				this.day=Integer.parseInt(m.group(3),10);
				// the time part is optional, so its groups may be empty
				if((iGroupCount==6)&&(m.group(4)!=null)){
					this.hour=Integer.parseInt(m.group(4),10);
					this.minute=Integer.parseInt(m.group(5),10);
					this.second=Integer.parseInt(m.group(6),10);
				}
			}
		}else{
			// Fallback for dates with shorter parts but no time. For example, "12-3-5" gives year
			// 12, month 3, day 5.
			Pattern p2 = Pattern.compile("(\\d{1,4})-(\\d{1,2})-(\\d{1,2})");
			Matcher m2 = p2.matcher(value);
			if (m2.matches()){
				if(m2.groupCount()==3){
					this.year=Integer.parseInt(m2.group(1),10);
					this.month=Integer.parseInt(m2.group(2),10);
					this.day=Integer.parseInt(m2.group(3),10);
				}
			}
		}
	}

	public DateValue(Date date){
		Calendar cal= Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);

		year=cal.get(Calendar.YEAR);
		// Calendar months run from 0, so one is added to keep month 1-based.
		month=cal.get(Calendar.MONTH)+1;
		day=cal.get(Calendar.DAY_OF_MONTH);
		hour=cal.get(Calendar.HOUR_OF_DAY);
		minute=cal.get(Calendar.MINUTE);
		second=cal.get(Calendar.SECOND);
	}

	public static DateValue now(){
		Date now=new Date();
		return new DateValue(now);
	}

	public static String formatUtc(Calendar calendar){
		if(calendar==null){
			return "";
		}

		// Converts a copy so the caller's calendar keeps its own time zone.
		if(!calendar.getTimeZone().getID().equalsIgnoreCase("UTC")) {
			calendar=(Calendar) calendar.clone();
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		return String.format(Locale.US,
				"%04d-%02d-%02dT%02d:%02d:%02d",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH)+1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
	}

	public static String formatUtcDate(Date date){
		if(date==null){
			return "";
		}

		Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);

		return formatUtc(cal);
	}

	public Calendar toCalendar(){
		if(!isValid()){
			return null;
		}

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The month goes back to Calendar's 0-based form.
		calendar.set(this.year,this.month-1,this.day,this.hour,this.minute,this.second);
		return calendar;
	}

	public boolean isValid() {

		// Only checks for zero parts and a month above 12; the day's range is not checked.
		if((this.year==0)||(this.month==0) || (this.month > 12) ||(this.day==0)){
			return false;
		}

		return true;
	}

	String toDisplayDate() {
		if(!isValid()){
			return "";
		}

		// Writes day, short month name and a four-digit year. For example, day 5, month 3, year 42
		// gives "5 Mar 0042".
		return String.format(Locale.US,"%d %s %04d",this.day,MONTH_NAMES[this.month-1],this.year);
	}

	@Override
	public String toString() {
		
		if(!isValid()){
			return "";
		}
		
		return String.format(Locale.US,"%04d-%02d-%02dT%02d:%02d:%02d",this.year,this.month,this.day,this.hour,this.minute,this.second);
	}

}
