/*
 * Turns server timestamps into short, readable labels and builds timestamp strings shifted by a
 * number of days. getFormatedDate parses a GMT "yyyy-MM-dd'T'HH:mm:ss" string and labels it
 * relative to the current local date. getDate produces a string in the same pattern for today plus
 * an offset. Both methods reset and change the one shared Time object, so each works while holding
 * its lock.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.text.format.Time;

import com.fentarel.guide.tonga.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateService {

	private final Time _now;
	private final Context _context;
	
	public static final SimpleDateFormat JSON_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	Date dd;
	StringBuilder sb;

	public DateService(Context context) {

		_context = context;
		_now = new Time();
		
	}
	
	public String getFormatedDate(String dateJ) throws ParseException {
		synchronized(_now) {
			_now.setToNow();
			_now.normalize(true);
			
			Date daten = new Date();
			// The input is read as GMT but shown in the device zone, so "2013-05-04T22:30:00"
			// appears as 01:30 on the next day in a UTC+3 zone.
			JSON_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date datej = JSON_DATE_FORMAT.parse(dateJ);
			
			SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm");
			DATE_FORMAT.setTimeZone(TimeZone.getDefault());
			
			String date;
			
			// The deprecated Date getters read fields in the default zone, so "today" and
			// "yesterday" are judged by local calendar days.
			if (daten.getYear() == datej.getYear()) {
				if (daten.getMonth() == datej.getMonth() && daten.getDate() == datej.getDate())
					date = _context.getString(R.string.today) + " " + DATE_FORMAT.format(datej);
				else if (daten.getMonth() == datej.getMonth() && datej.getDate() == daten.getDate() - 1)
					date = _context.getString(R.string.yesterday) + " " + DATE_FORMAT.format(datej);
				else {
				    // These formatters use the default zone, and the newline puts the time on a
				    // second line.
				    SimpleDateFormat dayFormat = new SimpleDateFormat("d MMM\n HH:mm");
					date = dayFormat.format(datej);
				}
			}
		    else {
		        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy d MMM\n HH:mm");
				date = dayFormat.format(datej);
		    }
	
		    
		    
		    return date;
		}
	}
	
	public String getDate(final int daysNumber) {
		synchronized(_now){
			_now.setToNow();
			// An out-of-range monthDay is rolled over by normalize, e.g. day 30 plus 5 in a 31-day
			// month becomes the 4th of the next month.
			_now.set(_now.monthDay + daysNumber, _now.month, _now.year);
			
			_now.normalize(true);
			return _now.format("%Y-%m-%dT%H:%M:%S");
		}
	}

}
