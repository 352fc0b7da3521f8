package com.zoho.za.ueba.client.util;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DateFormatUtil {

    private static final String DISPLAY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateFormatUtil(){
    }

    /**
     * Per-thread override of the display format. It is created lazily and unsynchronized, so
     * concurrent first calls can each create their own instance, and one can replace the other.
     */
    private static ThreadLocal<String> sessionDate = null;
    /**
     * <p>
     * The constant used for hd timestamp date
     * </p>
     */
    public static final String HD_TIME_STAMP_DATE = "yyyy-MM-dd HH:mm:ss.S";
    /**
     * <p>
     * The constant used for naming format date
     * </p>
     */
    private static final String NAMING_FORMAT_DATE = "yy_MM_dd_hh_mm_ss";
    /**
     * <p>
     * The constant used for zip file date
     * </p>
     */
    private static final String HD_ZIP_FILE_DATE = "yyyy_MM_dd_HH_mm_ss";
    /**
     * <p>
     * The constant used for zip pre 7000 date
     * </p>
     */
    private static final String HD_ZIP_PRE700_DATE = "dd_MM_yyyy_HH_mm_ss";
    /**
     * <p>
     * The constant used for zip pre 7000 AS400 date
     * </p>
     */
    private static final String HD_ZIP_PRE700_AS400_DATE = "dd_MM_yy_HH_mm_ss";
    
    public static final String DASHBOARD_FORMAT = "dd MMM yy hh:mm a";


    /**
     * <p>
     * The method used for get display date format
     * </p>
     *
     * @return String
     *
     */
    public static String getDisplayDateformat() {
       // Falls back to yyyy-MM-dd HH:mm:ss when this thread has no admin format set.
       return ( sessionDate != null && sessionDate.get() != null ? sessionDate.get() : DISPLAY_DATE_FORMAT );
    }
    
    public static String getCalendarDateformat() {
       return DISPLAY_DATE_FORMAT;
    }

    /**
     * <p>
     * The method used for get calendar Date
     * </p>
     *
     * @param dateStr
     *            - calendar format date
     * @return Date
     * @throws ParseException
     *             if an error occurs
     */
    public static Date getCalendarDate(final String dateStr) throws ParseException {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat(), Locale.ENGLISH);
        return dateFormat.parse(dateStr);
    }

    // Parses the date, falling back to converting it from the display format
    public static Date getCalendarDateSchedule(String dateStr, TimeZone timeZone) {

        SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat(), Locale.ENGLISH);
        Date result = null;
        if (timeZone != null) {
            dateFormat.setTimeZone(timeZone);
        }
        try {
            result = dateFormat.parse(dateStr);// primary format
        }
        catch (ParseException e) {
            try {
                // The display string is reformatted into DISPLAY_DATE_FORMAT but parsed with
                // DateTimeUtil's format. This only succeeds when the two formats agree, and
                // convertToFormat returns its input unchanged if its own parse fails.
                result = dateFormat.parse(DateFormatUtil.convertToFormat(dateStr, DateFormatUtil.getDisplayDateformat(), DateFormatUtil.getCalendarDateformat()));// secondary
                // format
            }
            catch (ParseException ex) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
            }
        }
        return result;
    }

    /**
     * <p>
     * The method used for Date from proper format
     * </p>
     *
     * @param dateStr
     *            - date format in string
     * @return Date - Formatted date
     * @throws ParseException
     *             if an error occurs
     */
    public static Date getDisplayDate(final String dateStr) throws ParseException {

        final SimpleDateFormat dateFormat = new SimpleDateFormat(getDisplayDateformat(), Locale.ENGLISH);
        return dateFormat.parse(dateStr);
    }

    /**
     * <p>
     * The method used for calendar display date
     * </p>
     *
     * @param dateStr
     *            - date in string
     * @return Date - Formatted date
     * @throws ParseException
     *             if an error occurs
     */
    public static Date getCalendarDisplayDate(final String dateStr) throws ParseException {

        final SimpleDateFormat dateFormat = new SimpleDateFormat(getDisplayDateformat(),Locale.ENGLISH);
        return dateFormat.parse(dateStr);
    }

    /**
     * <p>
     * The method used for get hd timestamp date
     * </p>
     *
     * @param dateStr
     *            - date in string
     * @return Date - Formatted date
     * @throws ParseException
     *             if an error occurs
     */
    public static Date getHdTimeStampDate(final String dateStr) throws ParseException {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(HD_TIME_STAMP_DATE, Locale.ENGLISH);
        return dateFormat.parse(dateStr);
    }

    /**
     * <p>
     * The method used for get hd zip file date
     * </p>
     *
     * @param dateStr
     *            - date in string
     * @return Date - Formatted date
     * @throws ParseException
     *             if an error occurs
     */
    public static Date getHdZipFileDate(final String dateStr) throws ParseException {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(HD_ZIP_FILE_DATE, Locale.ENGLISH);
        return dateFormat.parse(dateStr);
    }

    /**
     * <p>
     * The method used for get hd zip pre 7000 date
     * </p>
     *
     * @param dateStr
     *            - date in string
     * @return Date - Formatted date
     * @throws ParseException
     *             if an error occurs
     */
    public static Date getHdZipPre7000Date(final String dateStr) throws ParseException {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(HD_ZIP_PRE700_DATE, Locale.ENGLISH);
        return dateFormat.parse(dateStr);
    }

    /**
     * <p>
     * The method used for hd zip pre 7000 AS400
     * </p>
     *
     * @param dateStr
     *            - date in string
     * @return Date - Formatted date
     * @throws ParseException
     *             if an error occurs
     */
    public static Date getHdZipPre7000AS400Date(final String dateStr) throws ParseException {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(HD_ZIP_PRE700_AS400_DATE, Locale.ENGLISH);
        return dateFormat.parse(dateStr);
    }

    /**
     * <p>
     * The method get calendar date
     * </p>
     *
     * @param dateStr
     *            - date in string
     * @param timeZone
     *            TimeZone
     * @return Date - Formatted date
     * @throws ParseException
     *             if an error occurs
     */
    public static Date getCalendarDate(final String dateStr, final TimeZone timeZone) throws ParseException {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat(), Locale.ENGLISH);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.parse(dateStr);
    }

    /**
     * <p>
     * The method get calendar date string
     * </p>
     *
     * @param date
     *            date format to convert in string
     * @return String
     */
    public static String getCalendarDateString(final Date date) {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat(), Locale.ENGLISH);
        return dateFormat.format(date);

    }

    /**
     * <p>
     * The method get display date string
     * </p>
     *
     * @param date
     *            date format to convert in string
     * @return String
     */
    public static String getDisplayDateString(final Date date) {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(getDisplayDateformat(), Locale.ENGLISH);
        return dateFormat.format(date);

    }

    /**
     * <p>
     * The method get hd timestamp date string
     * </p>
     *
     * @param date
     *            date format to convert in string
     * @return String
     */
    public static String getHdTimeStampDateString(final Date date) {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(HD_TIME_STAMP_DATE, Locale.ENGLISH);
        return dateFormat.format(date);

    }

    /**
     * <p>
     * The method get naming format date string
     * </p>
     *
     * @param date
     *            date format to convert in string
     * @return String
     */
    public static String getNamingFormatDateString(final Date date) {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(NAMING_FORMAT_DATE, Locale.ENGLISH);
        return dateFormat.format(date);

    }

    /**
     * <p>
     * The method get hd zip file date string
     * </p>
     *
     * @param date
     *            date format to convert in string
     * @return String
     */
    public static String getHdZipFileDateString(final Date date) {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(HD_ZIP_FILE_DATE, Locale.ENGLISH);
        return dateFormat.format(date);

    }

    /**
     * <p>
     * The method get hd zip pre 7000 date string
     * </p>
     *
     * @param date
     *            date format to convert in string
     * @return String
     */
    public static String getHdZipPre7000DateString(final Date date) {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(HD_ZIP_PRE700_DATE, Locale.ENGLISH);
        return dateFormat.format(date);
    }

    /**
     * <p>
     * The method get hd zip pre 7000 as400 date string
     * </p>
     *
     * @param date
     *            date format to convert in string
     * @return String
     */
    public static String getHdZipPre7000AS400DateString(final Date date) {

        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(HD_ZIP_PRE700_AS400_DATE, Locale.ENGLISH);
        return dateFormat.format(date);
    }

    public static String getCalendarDateString(final Date date, final TimeZone timeZone) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat(), Locale.ENGLISH);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    public static String getCalendarDisplayDateString(final Date date, final TimeZone timeZone) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(getDisplayDateformat(),Locale.ENGLISH);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    public static String getDisplayDateString(final Date date, final TimeZone timeZone) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(getDisplayDateformat(),Locale.ENGLISH);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    /**
     * Both sides use the English locale so month and AM/PM names do not depend on the server
     * default.
     */
    public static String convertToFormat(final String date, final String format, final String newFormat){
    	return DateFormatUtil.convertToFormat(date, format, newFormat, Locale.ENGLISH, Locale.ENGLISH);
    }
    
    /**
     * On a parse failure, the original string comes back unchanged instead of throwing.
     */
    public static String convertToFormat(final String date, final String format, final String newFormat, final Locale oldLocale, final Locale newLocale){
        final SimpleDateFormat dateFormat = new SimpleDateFormat(format,oldLocale);
        final SimpleDateFormat newDateformat = new SimpleDateFormat(newFormat,newLocale);
        try {
            return newDateformat.format(dateFormat.parse(date));
        }
        catch (ParseException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return date;
    }

    public static String covertTimeStampToFormat(final String date,final String format){
    	// The input must be in the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...], or valueOf
    	// throws IllegalArgumentException.
    	long time=Timestamp.valueOf(date).getTime();
    	final SimpleDateFormat dateFormat = new SimpleDateFormat(format,Locale.ENGLISH);
    	return dateFormat.format(new Date(time));
    }

    public static String covertHdCalendarDateToFormat(String date, String format){
        try{
            if(format == null){
                format = DateTimeUtil.getDateFormat();
            }
            // Uses the default locale, unlike most methods here, which fix English.
            final Date parsedDate =  (new SimpleDateFormat(DateTimeUtil.getDateFormat())).parse(date);
            return new SimpleDateFormat(format).format(parsedDate);
        }catch(final ParseException e){
            return date;
        }
    }

    public static String covertDateToFormat(Date date, String format){
        if(format == null){
            format = getDisplayDateformat();
        }

        return new SimpleDateFormat(format).format(date);
    }

    public static String covertHdCalDateToDispFormat(final String date) throws ParseException{
        final Date parsedDate =  (new SimpleDateFormat(DateTimeUtil.getDateFormat())).parse(date);
        return new SimpleDateFormat(getDisplayDateformat()).format(parsedDate);
    }

    public static String getDateInClientFormat(String date){
        // Rewrites a pattern for a client-side library that uses upper-case year and day tokens;
        // e.g. "dd/MM/yyyy" becomes "DD/MM/YYYY".
        return date.replaceAll("yyyy", "YYYY").replaceAll("dd","DD");
    }

    /**
     * This method is used to convert time from Long format to a SimpleDateFormat. Ex converting TimeStamp to Date.
     *
     * @param time TimeStamp to be converted to Date in long. Pass epochmillis to this method
     * @return String date
     */
    public static String convertTimeStampToDate(final Long time,final String format){
        final SimpleDateFormat dateFormat;
        dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        // A null time throws NullPointerException when it is unboxed.
        return dateFormat.format(new Date(time));
    }

    public static String getDisplayDateString(Date date, TimeZone tz, String format) {

        SimpleDateFormat ft = new SimpleDateFormat(format);
        ft.setTimeZone(tz);
        return ft.format(date);
    }

    /**
     * Lenient parsing accepts leading matches and out-of-range fields, so a true result means the
     * text starts with a parseable date, not that it matches the format exactly.
     */
    public static boolean isValidDateFormat(String date,String format) {
        try {
            SimpleDateFormat newFormat = new SimpleDateFormat(format);
            newFormat.parse(date);
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    private static boolean isValidSeperator(char test_char){
        if(test_char ==' ' || test_char =='/'  || test_char =='.'  || test_char =='-'  || test_char ==','  || test_char ==':'){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The value stays bound to the thread until removeAdminDate; pooled threads keep it otherwise.
     */
    public static void setAdminDate(String adminDate){
        if(sessionDate == null){
            sessionDate = new ThreadLocal<>();
        }
        sessionDate.set(adminDate);
    }

    public static void removeAdminDate(){
        if(sessionDate != null){
            sessionDate.remove();
        }
    }

    public static String getAdminDate(){
        return sessionDate == null ? null : sessionDate.get();
    }


    /**
     * Splits the display pattern by fixed offsets. A time-first pattern with ss splits at 8, as in
     * "HH:mm:ss"; one without splits at 5. Patterns with MMM split at 11, as in "dd MMM yyyy"; all
     * others split at 10. A pattern shorter than the offset throws
     * StringIndexOutOfBoundsException, which is not caught.
     */
    public static JSONObject getDateAndTimeFormats(){
        JSONObject res = new JSONObject();
        String format = getDisplayDateformat();
        try {
            char firstChar = format.charAt(0);
            if(firstChar == 'H' || firstChar == 'm' || firstChar == 's'){
                if(format.contains("ss")) {
                    res.put("time", format.substring(0, 8).trim());
                    res.put("date", format.substring(8).trim());
                }else{
                    res.put("time",format.substring(0,5).trim());
                    res.put("date",format.substring(5).trim());
                }
            }else if(format.contains("MMM")){
                res.put("date", format.substring(0, 11).trim());
                res.put("time", format.substring(11).trim());
            }
            else{
                res.put("date",format.substring(0,10).trim());
                res.put("time",format.substring(10).trim());
            }

        } catch (JSONException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return res;

    }

    /**
     * The hour is set, not just cleared, so pass calendar.get(HOUR_OF_DAY) to snap to the current
     * hour, or 0 for the start of the day.
     */
    public static void setTimeToBeginningOfDayOrHour(Calendar calendar, int hour) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The counterpart fills minutes, seconds and milliseconds to their maximum; pass 23 to get the
     * end of the day.
     */
    public static void setTimeToEndofDayOrHour(Calendar calendar, int hour) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

}
