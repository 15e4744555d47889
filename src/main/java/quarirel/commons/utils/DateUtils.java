/*
 * Converts between Date values and strings, and answers calendar questions: Portuguese day and
 * month names, fixed numeric formats, parsing of server date strings, midnight truncation and
 * relative-day tests. Every method works in the device's default time zone and locale through
 * Calendar and SimpleDateFormat. getZeroTimeDate is the shared step that reduces a date to its
 * local midnight before days are compared. The name lookups feed the long-date formatters, and the
 * relative-day tests feed getCompleteFormatted. No state is kept between calls.
 */
package quarirel.commons.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * Returns the midnight of every day from startdate to enddate, both ends included; a start at
	 * 15:00 on one day and an end at 08:00 two days later give three midnights.
	 */
	public static ArrayList<Date> getDaysBetweenDates(Date startdate, Date enddate) {
		ArrayList<Date> dates = new ArrayList<Date>();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getZeroTimeDate(startdate));

		// Stepping stops once the cursor reaches the end day's midnight, so the end day is added
		// after the loop; if startdate falls on or after enddate's day, the list holds only
		// startdate's midnight.
		while (calendar.getTime().before(getZeroTimeDate(enddate))) {
			Date result = calendar.getTime();
			dates.add(result);
			calendar.add(Calendar.DATE, 1);
		}
		Date result = calendar.getTime();
		dates.add(result);
		calendar.add(Calendar.DATE, 1);
		return dates;
	}
	
	/**
	 * Joins the unpadded Calendar.DATE value with the name from the 0-based month table, so day 18
	 * of month index 0 gives "18 de Janeiro".
	 */
	public static String getDateAgendamento(Date date) { // ex: 18 de Janeiro
		String retorno = "";
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			retorno = String.valueOf(calendar.get(Calendar.DATE)) + " de " + getNomeMonthFromDateAgendamento(date);
		}catch(Exception e){
			Log.e("DateUtils", e.getMessage());	
		}	
		return retorno;
	}
	
	/**
	 * Same text as getDateAgendamento with " de " and the four-digit year appended; DAY_OF_MONTH
	 * and DATE read the same field.
	 */
	public static String getLongDate(Date date) { // ex: 18 de Janeiro de 2014
		String retorno = "";
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			retorno = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + " de " + getNomeMonthFromDate(date) + " de " + String.valueOf(calendar.get(Calendar.YEAR));
		}catch(Exception e){
			Log.e("DateUtils", e.getMessage());	
		}	
		return retorno;
	}
	
	/**
	 * Gives the same text as getDateAgendamento, since both month tables hold identical names.
	 */
	public static String getLongDateNoYear(Date date) { // ex: 18 de Janeiro
		String retorno = "";
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			retorno = String.valueOf(calendar.get(Calendar.DATE) + " de " + getNomeMonthFromDate(date));
		}catch(Exception e){
			Log.e("DateUtils", e.getMessage());	
		}	
		return retorno;
	}
	
	/**
	 * Tries the compact "yyyyMMddHHmm" form first, then "yyyy-MM-dd HH:mm:ss"; if neither parses,
	 * the current time is returned instead of an error, so callers cannot tell a bad string from
	 * now.
	 */
	public static Date dateFromDateTimeString(String dateTimeString){
		Date date;
        try {
            date = new SimpleDateFormat("yyyyMMddHHmm").parse(dateTimeString);
        } catch (ParseException e) {
            try {
                date =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTimeString);
            } catch (ParseException e1) {
                date = new Date();
            }
        }
        return date;
	}
		
	/**
	 * Only the first 10 characters are parsed, so "yyyy-MM-dd" followed by any time part gives
	 * that day's local midnight; a string shorter than 10 characters throws
	 * StringIndexOutOfBoundsException, which is not caught, while an unparsable one yields the
	 * current time.
	 */
	public static Date GetDateFromDateString(String dateString){
			Date date;
			try {
				date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString.substring(0,10));
			} catch (ParseException e) {
				date = new Date();
			}
			return date;
	}
	
	/**
	 * These three helpers format in the default locale and time zone, and "HH" is the 0 to 23
	 * hour.
	 */
	public static String getFormattedDate(Date d){
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		return sdf.format(d);
	}
	
	public static String getFormattedTime(Date d){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(d);		
	}
	
	public static String getFormattedDateTime(Date d){
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		return sdf.format(d);	
	}
	
	/**
	 * Unpadded day plus month name, so day 5 of month index 2 gives "5 de Março", whereas the "dd"
	 * of getFormattedDateForOffer gives "05 de Março".
	 */
	public static String getFormattedDiaMes(Date d){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		return String.valueOf(calendar.get(Calendar.DATE) + " de " + DateUtils.getNomeMonthFromDate(d));
	}
	
	/**
	 * Chooses by relative day: today gives only "HH:mm", yesterday "Ontem\nHH:mm", two days ago
	 * "Anteontem\nHH:mm", and any other day, future ones included, "dd/MM/yyyy\nHH:mm".
	 */
	public static String getCompleteFormatted(Date d){
		return (isToday(d)?DateUtils.getFormattedTime(d):(isYesterday(d)?"Ontem\n" + DateUtils.getFormattedTime(d):(isBeforeYesterday(d)?"Anteontem\n" + DateUtils.getFormattedTime(d):DateUtils.getFormattedDate(d) + "\n" + DateUtils.getFormattedTime(d))));
	}
	
	public static String getFormattedDateForOffer(Date d){
		SimpleDateFormat sdf = new SimpleDateFormat("dd");
		return sdf.format(d) + " de " + DateUtils.getNomeMonthFromDate(d);
	}
	
	public static String getProgramaDateTimeStringWithDuration(Date startDate, int durationMinutes){
		// Minutes become milliseconds at 60000 each to find the end; a start at 20:30 with 90
		// minutes gives "20:30 - 22:00 | 90 min", and 23:30 with 60 gives "23:30 - 00:30 | 60
		// min", because only clock times are shown.
		Date endDate = new Date(startDate.getTime() + 60000*durationMinutes);	
		return DateUtils.getFormattedTime(startDate) + " - " + DateUtils.getFormattedTime(endDate) + " | " + durationMinutes + " min";
	}

    public static String getDayfromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    }

	public static String getNomeDayWeekFromDate(Date date){
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which is the numbering
		// getNomeDayWeek expects.
		return getNomeDayWeek(c.get(Calendar.DAY_OF_WEEK));
	}
	
	/**
	 * Takes the 1-based Calendar day-of-week number; any value outside 1 to 7 returns "".
	 */
	public static String getNomeDayWeek(int dayWeek){
		String s = "";
		
		switch (dayWeek){			
			case 1:
				s = "Domingo";
				break;
			case 2:
				s = "Segunda";
				break;
			case 3:
				s = "Terça";
				break;
			case 4:
				s = "Quarta";
				break;
			case 5:
				s = "Quinta";
				break;
			case 6:
				s = "Sexta";
				break;
			case 7:
				s = "Sábado";
				break;
		}
		return s;
	}
	
	public static String getNomeMonthFromDateAgendamento(Date date){
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return getNomeMonthAgendamento(c.get(Calendar.MONTH));
	}

	public static String getNomeMonthFromDate(Date date){
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return getNomeMonth(c.get(Calendar.MONTH));
	}
	
	/**
	 * Takes the 0-based Calendar.MONTH index, 0 for Janeiro to 11 for Dezembro; any other value
	 * returns "". It holds the same names as getNomeMonth.
	 */
	public static String getNomeMonthAgendamento(int month){
		String s = "";
		switch(month){
			
			case 0:
				s = "Janeiro";
			break;
			case 1:
				s = "Fevereiro";
			break;
			case 2:
				s = "Março";
			break;
			case 3:
				s = "Abril";
			break;
			case 4:
				s = "Maio";
			break;
			case 5:
				s = "Junho";
			break;
			case 6:
				s = "Julho";
			break;
			case 7:
				s = "Agosto";
			break;
			case 8:
				s = "Setembro";
			break;
			case 9:
				s = "Outubro";
			break;
			case 10:
				s = "Novembro";
			break;
			case 11:
				s = "Dezembro";
			break;
		}		
		return s;
	}

    public static String getNomeMonth(int month){
        String s = "";
        switch(month){

            case 0:
                s = "Janeiro";
                break;
            case 1:
                s = "Fevereiro";
                break;
            case 2:
                s = "Março";
                break;
            case 3:
                s = "Abril";
                break;
            case 4:
                s = "Maio";
                break;
            case 5:
                s = "Junho";
                break;
            case 6:
                s = "Julho";
                break;
            case 7:
                s = "Agosto";
                break;
            case 8:
                s = "Setembro";
                break;
            case 9:
                s = "Outubro";
                break;
            case 10:
                s = "Novembro";
                break;
            case 11:
                s = "Dezembro";
                break;
        }
        return s;
    }
	
	/**
	 * Unlike getNomeMonth, this table is 1-based, 1 for Janeiro to 12 for Dezembro, so a
	 * Calendar.MONTH value must have 1 added before it is passed here; 0 returns "".
	 */
	public static String getNomeMonthOrdem(int month){
		String s = "";
		switch(month){
			
			case 1:
				s = "Janeiro";
			break;
			case 2:
				s = "Fevereiro";
			break;
			case 3:
				s = "Março";
			break;
			case 4:
				s = "Abril";
			break;
			case 5:
				s = "Maio";
			break;
			case 6:
				s = "Junho";
			break;
			case 7:
				s = "Julho";
			break;
			case 8:
				s = "Agosto";
			break;
			case 9:
				s = "Setembro";
			break;
			case 10:
				s = "Outubro";
			break;
			case 11:
				s = "Novembro";
			break;
			case 12:
				s = "Dezembro";
			break;
		}		
		return s;
	}
	
	/**
	 * Clears hour, minute, second and millisecond in the default time zone, giving the start of
	 * the same local day; the relative-day tests compare dates only after this step.
	 */
	public static Date getZeroTimeDate(Date fecha) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fecha);
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		return calendar.getTime();
	}

	public static Date getDateByAddingHour(Date date, int addHour){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Adding to Calendar.HOUR shifts by whole hours and rolls over into the next or previous
		// day; a negative addHour moves back.
		calendar.add(Calendar.HOUR, addHour);
		return calendar.getTime();
	}
	
	public static Date getTodayZero(){
		Date today = new Date();
		return DateUtils.getZeroTimeDate(today);
	}
	
	public static Date getYesterdayZero(){
		Date today = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today);
		// The day is subtracted before zeroing, and Calendar.add carries into month and year, so
		// on the first of a month this gives the last day of the previous month.
		calendar.add(Calendar.DATE, -1);
		return getZeroTimeDate(calendar.getTime());
	}
	
	public static Date getTomorrowZero(){
		Date today = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today);
		calendar.add(Calendar.DATE, 1);
		return DateUtils.getZeroTimeDate(calendar.getTime());	
	}
	
	/**
	 * True only for dates strictly between now minus range hours and now plus range hours; with
	 * range 2 at 12:00, 10:30 and 13:59 pass while 10:00 and 14:00 do not. A range of 0 or less
	 * always gives false.
	 */
	public static boolean isInTodayRange(Date fecha, int range) {
	      Date today = new Date();
	      Calendar calendar = Calendar.getInstance();
	      calendar.setTime(today);
	      calendar.add(Calendar.HOUR, range);
	      Date todayAfterRange = calendar.getTime();
	      // The calendar already sits at now plus range, so stepping back twice the range lands on
	      // now minus range.
	      calendar.add(Calendar.HOUR, -(range*2));
	      Date todayBeforeRange = calendar.getTime();
	      return fecha.before(todayAfterRange) && fecha.after(todayBeforeRange);
	 }
	
	/**
	 * Compares the day of month, month and year of both dates. All three must match.
	 */
	public static boolean isToday(Date fecha) {
	      boolean same = true;
	      Date today = new Date();
	      Date zeroTimeDate = getZeroTimeDate(fecha);
	      today = getZeroTimeDate(today);
	      Calendar calendar = Calendar.getInstance();
	      calendar.setTime(zeroTimeDate);
	      int day1 = calendar.get(Calendar.DATE);
	      int month1 = calendar.get(Calendar.MONTH);
	      int year1 = calendar.get(Calendar.YEAR);
	      calendar.setTime(today);
	      int day2 = calendar.get(Calendar.DATE);
	      int month2 = calendar.get(Calendar.MONTH);
	      int year2 = calendar.get(Calendar.YEAR);
	     // Dates at 23:59 and at 00:00 on the next local day differ in day and fail, however close
	     // they are in hours.
	     if(year1!=year2 || month1 != month2 || day1 != day2) same = false;
	     return same;
	 }
	
	/**
	 * Moves now forward one day with Calendar.add, which rolls month and year, then compares day,
	 * month and year with the given date; on the last day of a year, tomorrow's year differs,
	 * which the year comparison catches.
	 */
	public static boolean isTomorrow(Date fecha) {
	      boolean same = true;
	      Date today = new Date();
	      Calendar calendar = Calendar.getInstance();
	      calendar.setTime(today);
	      calendar.add(Calendar.DATE, 1);
	      Date tomorrow = calendar.getTime();

		  Date zeroTimeDate = getZeroTimeDate(fecha);
		  tomorrow = getZeroTimeDate(tomorrow);
	      calendar.setTime(zeroTimeDate);
	      int day1 = calendar.get(Calendar.DATE);
	      int month1 = calendar.get(Calendar.MONTH);
	      int year1 = calendar.get(Calendar.YEAR);
	      calendar.setTime(tomorrow);
	      int day2 = calendar.get(Calendar.DATE);
	      int month2 = calendar.get(Calendar.MONTH);
	      int year2 = calendar.get(Calendar.YEAR);
	     if(year1!=year2 || month1 != month2 || day1 != day2) same = false;
	     return same;
	}
	
	/**
	 * Same day, month and year comparison as isTomorrow, against now minus one day.
	 */
	public static boolean isYesterday(Date fecha) {
	      boolean same = true;
	      Date today = new Date();
	      Calendar calendar = Calendar.getInstance();
	      calendar.setTime(today);
	      calendar.add(Calendar.DATE, -1);
	      Date yesterday = calendar.getTime();

		  Date zeroTimeDate = getZeroTimeDate(fecha);
		  yesterday = getZeroTimeDate(yesterday);
	      calendar.setTime(zeroTimeDate);
	      int day1 = calendar.get(Calendar.DATE);
	      int month1 = calendar.get(Calendar.MONTH);
	      int year1 = calendar.get(Calendar.YEAR);
	      calendar.setTime(yesterday);
	      int day2 = calendar.get(Calendar.DATE);
	      int month2 = calendar.get(Calendar.MONTH);
	      int year2 = calendar.get(Calendar.YEAR);
	     if(year1!=year2 || month1 != month2 || day1 != day2) same = false;
	     return same;
	}
	
	/**
	 * Same comparison against now minus two days; getCompleteFormatted uses it for the "Anteontem"
	 * label.
	 */
	public static boolean isBeforeYesterday(Date fecha) {
	      boolean same = true;
	      Date today = new Date();
	      Calendar calendar = Calendar.getInstance();
	      calendar.setTime(today);
	      calendar.add(Calendar.DATE, -2);
	      Date beforeYesterday = calendar.getTime();

		  Date zeroTimeDate = getZeroTimeDate(fecha);
		  beforeYesterday = getZeroTimeDate(beforeYesterday);
	      calendar.setTime(zeroTimeDate);
	      int day1 = calendar.get(Calendar.DATE);
	      int month1 = calendar.get(Calendar.MONTH);
	      int year1 = calendar.get(Calendar.YEAR);
	      calendar.setTime(beforeYesterday);
	      int day2 = calendar.get(Calendar.DATE);
	      int month2 = calendar.get(Calendar.MONTH);
	      int year2 = calendar.get(Calendar.YEAR);
	     if(year1!=year2 || month1 != month2 || day1 != day2) same = false;
	     return same;
	}
	
	// parses "yyyy-MM-dd HH:mm:ss"
	public static Date getDateLocation(String date) {
		// Reads each field at a fixed character position, so "yyyy-MM-dd HH:mm:ss" parses but the
		// separators are never checked; milliseconds are not set and keep the current time's value
		// from Calendar.getInstance.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.parseInt(date.substring(0,4)));
		// Calendar months are 0-based, so "01" becomes 0.
		calendar.set(Calendar.MONTH, Integer.parseInt(date.substring(5,7)) - 1);
		calendar.set(Calendar.DATE, Integer.parseInt(date.substring(8,10)));
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date.substring(11,13)));
		calendar.set(Calendar.MINUTE, Integer.parseInt(date.substring(14,16)));
		calendar.set(Calendar.SECOND, Integer.parseInt(date.substring(17,19)));
		// A shorter string throws StringIndexOutOfBoundsException and a non-numeric field throws
		// NumberFormatException; neither is caught here.
		return calendar.getTime();
	}
	
	/**
	 * Writes the same "yyyy-MM-dd HH:mm:ss" layout that getDateLocation(String) reads, so seconds
	 * survive a round trip but milliseconds do not.
	 */
	public static String getDateLocation(Date date) {
		String retorno="";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			retorno = sdf.format(date);
		}catch(Exception e){
			Log.e("DateUtil", e.getMessage());	
		}	
		return retorno;	
	}
	
	public static String getDateBusca(Date date){
		String retorno="";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Only the local calendar day comes from date; the time part is always the fixed
			// suffix "T02:00:00.000Z", whatever the hour of date.
			retorno = sdf.format(date) + "T02:00:00.000Z";
		}catch(Exception e){
			Log.e("DateUtil", e.getMessage());	
		}	
		return retorno;	
	}
	
	/**
	 * Only the exact strings "0" to "23" match; "07", " 7" or "24" fall through and return "".
	 */
	public static String getHourOffer(String hour){
		String retorno="";
		try {
			if(hour.equals("0"))
				retorno = "0:00 - 0:59";
			else if (hour.equals("1"))
				retorno = "1:00 - 1:59";
			else if (hour.equals("2"))
				retorno = "2:00 - 2:59";
			else if (hour.equals("3"))
				retorno = "3:00 - 3:59";
			else if (hour.equals("4"))
				retorno = "4:00 - 4:59";
			else if (hour.equals("5"))
				retorno = "5:00 - 5:59";
			else if (hour.equals("6"))
				retorno = "6:00 - 6:59";
			else if (hour.equals("7"))
				retorno = "7:00 - 7:59";	
			else if (hour.equals("8"))
				retorno = "8:00 - 8:59";	
			else if (hour.equals("9"))
				retorno = "9:00 - 9:59";	
			else if (hour.equals("10"))
				retorno = "10:00 - 10:59";		
			else if (hour.equals("11"))
				retorno = "11:00 - 11:59";			
			else if (hour.equals("12"))
				retorno = "12:00 - 12:59";
			else if (hour.equals("13"))
				retorno = "13:00 - 13:59";
			else if (hour.equals("14"))
				retorno = "14:00 - 14:59";
			else if (hour.equals("15"))
				retorno = "15:00 - 15:59";
			else if (hour.equals("16"))
				retorno = "16:00 - 16:59";
			else if (hour.equals("17"))
				retorno = "17:00 - 17:59";
			else if (hour.equals("18"))
				retorno = "18:00 - 18:59";
			else if (hour.equals("19"))
				retorno = "19:00 - 19:59";
			else if (hour.equals("20"))
				retorno = "20:00 - 20:59";
			else if (hour.equals("21"))
				retorno = "21:00 - 21:59";
			else if (hour.equals("22"))
				retorno = "22:00 - 22:59";
			else if (hour.equals("23"))
				retorno = "23:00 - 23:59";
		}catch(Exception e){
			Log.e("DateUtil", e.getMessage());	
		}	
		return retorno;	
	}
}
