/*
 * Describes a calendar-based task schedule and works out its first run time. Setters fill the
 * fields, with -1 meaning unset. getConfigRow copies the fields into a Calendar row keyed by the
 * base class's schedule id. getInitialScheduleTime starts from now, sets the time of day, then
 * narrows by day of week, week, day of month and month, moving forward whenever the result falls
 * before now. Both methods need a repeat frequency and a unit of time set first; without them
 * getConfigRow throws and getInitialScheduleTime returns the current time.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.util.Date;

import org.joda.time.DateTime;

public class CalendarScheduleImpl extends UEBABaseScheduleImpl {

  public static enum RepeatFrequency {
    DAILY ("DAILY"),
    WEEKLY ("WEEKLY"),
    MONTHLY ("MONTHLY");

    String frequency = null;
    RepeatFrequency(String type) {
      this.frequency = type;
    }

    public String getFrequency() {
      return this.frequency;
    }
   }

  private CalendarScheduleImpl.RepeatFrequency repeatFrequency = null;
  /**
   * For dayOfWeek, 1 to 7 names one day with Sunday as 1, 8 or more is a mask decoded by
   * CalendarRowConfig, and 0 or less leaves the day free.
   */
  private int dayOfWeek = -1;
  private int dateOfMonth = -1;
  private int monthOfYear = -1;
  private int yearOfDecade = -1;
  private long timeOfDay = 0;
  private long week = -1;
  /**
   * Set only through setDateOfMonth; true means dateOfMonth is a distance back from the month's
   * last day.
   */
  private boolean useDateInReverse = false;

  public CalendarScheduleImpl(String scheduleName, String className) {
    this(scheduleName, className, "No description");
  }

  public CalendarScheduleImpl(String scheduleName, String className, String scheduleDescription) {
    super(scheduleName, className, scheduleDescription);
  }

  @Override
  public Row getConfigRow() throws Exception {

    // scheduleRow comes from the base class and must already hold SCHEDULE_ID; unset fields are
    // written as -1.
    if(validate()) {
      Row row = new Row("Calendar");
      row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
      row.set("REPEAT_FREQUENCY", this.getRepeatFrequency().getFrequency());
      row.set("TIME_OF_DAY", this.getTimeOfDay());
      row.set("UNIT_OF_TIME", this.getUnitsOfTime().getCondnString());
      row.set("DAY_OF_WEEK", this.getDayOfWeek());
      row.set("WEEK", this.getWeek());
      row.set("DATE_OF_MONTH", this.getDateOfMonth());
      row.set("MONTH_OF_YEAR", this.getMonthOfYear());
      row.set("YEAR_OF_DECADE", this.getYearOfDecade());
      row.set("USE_DATE_IN_REVERSE", this.useDateInReverse());
      return row;
    } else {
      throw new Exception("Exception in CalendarScheduleImpl.getConfigRow()");
    }
  }

  public void setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency frequency) {
    this.repeatFrequency = frequency;
  }

  public CalendarScheduleImpl.RepeatFrequency getRepeatFrequency() {
    return this.repeatFrequency;
  }

  public long getTimeOfDay() {
    return this.timeOfDay;
  }

  public void setTimeOfDay(long timeOfDay) {
    this.timeOfDay = timeOfDay;
  }

  public int getDayOfWeek() {
    return this.dayOfWeek;
  }

  public void setDayOfWeek(int dayOfWeek) {
    this.dayOfWeek = dayOfWeek;
  }

  public Long getWeek() {
    return this.week;
  }

  public void setWeek(long week) {
    this.week = week;
  }

  public int getDateOfMonth() {
    return this.dateOfMonth;
  }

  public void setDateOfMonth(int dateOfMonth) {

    // Dates from the 29th on are kept as an offset counted back from the month's end
    if (dateOfMonth >= 29) {
      // 29 becomes 2, 30 becomes 1 and 31 becomes 0; in a 31-day month, 29 gives back 31 - 2 = 29
      // when the time is computed.
      dateOfMonth = 31 - dateOfMonth;
      this.setUseDateInReverse(true);
    } else {
      this.setUseDateInReverse(false);
    }

    this.dateOfMonth = dateOfMonth;
  }

  public int getMonthOfYear() {
    return this.monthOfYear;
  }

  public void setMonthOfYear(int monthOfYear) {
    this.monthOfYear = monthOfYear;
  }

  public int getYearOfDecade() {
    return this.yearOfDecade;
  }

  public void setYearOfDecade(int yearOfDecade) {
    this.yearOfDecade = yearOfDecade;
  }

  public boolean useDateInReverse() {
    return useDateInReverse;
  }

  public void setUseDateInReverse(boolean useDateInReverse) {
    this.useDateInReverse = useDateInReverse;
  }

  @Override
  public Date getInitialScheduleTime() {

    Date currentDate = new Date();
    if(!(validate())){
     return currentDate; 
    }
    Long currentMillis = System.currentTimeMillis();
    DateTime date = new DateTime(currentDate);

    // Replaces today's clock time with the offset, using int arithmetic. For HOURS with 9 that is
    // 9 * 3,600,000 = 32,400,000 ms, or 09:00. Any other unit keeps the current clock time.
    switch (this.getUnitsOfTime()) {
    case HOURS:
      date = date.withMillisOfDay(
          new Long(this.getTimeOfDay()).intValue() * 60 * 60 * 1000);
      break;
    case MINUTES:
      date = date.withMillisOfDay(
          new Long(this.getTimeOfDay()).intValue() * 60 * 1000);
      break;
    case SECONDS:
      date = date.withMillisOfDay(
          (new Long(this.getTimeOfDay()).intValue()) * 1000);
      break;
    }
    if (this.getDayOfWeek() > 0) {
      // Joda counts Monday as 1 and Sunday as 7, so a stored 1 maps to 7 and a stored 2 to 7 maps
      // to one less.
      if (this.getDayOfWeek() == 1) {
        date = date.withDayOfWeek(7);
      }
      else if(this.getDayOfWeek() >= 8) {
        int dayOfWeek_i;
        DateTime datecheck = null;
        int[] daysOfWeekArray = CalendarRowConfig.decodeDaysOfWeekMask(this
            .getDayOfWeek());
        // Shifts today's Joda day down by one, wrapping Monday to 7, to compare it with the
        // decoded entries. For each entry, its value plus one is taken as the Joda day, with 8
        // wrapping to 1.
        int dayOfWeekOfYear = date.getDayOfWeek();
        if (dayOfWeekOfYear == 1) {
          dayOfWeekOfYear = 7;
        } else {
          dayOfWeekOfYear = dayOfWeekOfYear - 1;
        }

        // Takes the first entry not below today whose day in the current week is not already past.
        for (dayOfWeek_i = 0; dayOfWeek_i < daysOfWeekArray.length; dayOfWeek_i++) {
          if (dayOfWeekOfYear <= daysOfWeekArray[dayOfWeek_i]) {
            if (daysOfWeekArray[dayOfWeek_i] + 1 == 8){
              datecheck = date.withDayOfWeek(1);
            }
            else{
              datecheck = date.withDayOfWeek(daysOfWeekArray[dayOfWeek_i] + 1);
            }
            if (datecheck.getMillis() >= currentMillis) {
              date = date.withDayOfWeek(datecheck.getDayOfWeek());
              break;
            }

          }
        }

        // The loop found no match, so the first entry is used; the check below moves it into next
        // week if it is past.
        if (dayOfWeek_i == daysOfWeekArray.length) {
          if(daysOfWeekArray[0] + 1 == 8){
            date = date.withDayOfWeek(1);
          }
          else{
            date = date.withDayOfWeek(daysOfWeekArray[0] + 1);
          }
        }
      }
      else{
        date = date.withDayOfWeek(this.getDayOfWeek() - 1);
      }
      // For example, with a Monday target at 09:00 checked on a Wednesday, this week's Monday is
      // past, so it moves to next Monday.
      if (date.getMillis() < currentMillis) {
        date = date.plusWeeks(1);
      } 
    }

    if ((this.getWeek() > -1)) {
      date = date.withWeekOfWeekyear(this.getWeek().intValue());
    }
    if (this.getDateOfMonth() > -1) {
      if (this.useDateInReverse()) {
        // Counts back from the real length of the month. For example, a stored 0 in a 30-day month
        // gives 30 - 0 = 30, the last day of that month.
        date = date.withDayOfMonth(date.getChronology().dayOfMonth()
            .getMaximumValue(date.getMillis())
            - this.getDateOfMonth());
      } else {
        date = date.withDayOfMonth(this.getDateOfMonth());
      }
      // A day of the month already past moves to the same day next month.
      if (date.getMillis() < currentMillis) {
        date = date.plusMonths(1);
      }
    }
    if (this.getMonthOfYear() > -1) {
      date = date.withMonthOfYear(this.getMonthOfYear());
      if (date.getMillis() < currentMillis) {
        date = date.plusYears(1);
      }
    }

    // Only DAILY gets this last push: a time already past today, say 09:00 when it is 10:00, moves
    // to 09:00 tomorrow.
    if (this.getRepeatFrequency() == RepeatFrequency.DAILY) {
      if (date.getMillis() < currentMillis) {
        date = date.plusDays(1);
      }
    }

    return ((DateTime) date).toDate();
  }

  private boolean validate() {
    if ((this.getRepeatFrequency() == null)
        || (this.getUnitsOfTime() == null) ){
      return false;
    }
    return true;
  }

}
