/*
 * Holds one user's business-hour settings, loaded once at construction from
 * BusinessHourManager.getBusinessHours: start and end values, the business day numbers and their
 * complement, each also as DayOfWeek arrays. Day numbers map through DayOfWeek.of, so 1 is Monday
 * and 7 is Sunday. If loading fails the exception is logged and the fields keep their defaults (0
 * and null). equals and hashCode compare only userId, from, to and days, which the manager uses to
 * detect changed settings.
 */
package com.zoho.za.ueba.server.bussiness;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class BusinessHour {

    private Long userId;//"USER_ID"
    private int from;//"FROM_TIME"
    private int to;//"TO_TIME"
    private List<Object> days;//"DAYS"

    private List<Object> nonBusinessDays;
    private DayOfWeek[] businessDaysOfWeek;
    private DayOfWeek[] nonBusinessDaysOfWeek;

    public BusinessHour(Long userId) {
        this.userId = userId;
        init();
    }
    private void init(){

        try {
            JSONObject jsonObjectToUpdate = BusinessHourManager.getBusinessHours(userId);
            from = jsonObjectToUpdate.getInt("FROM_TIME");
            to = jsonObjectToUpdate.getInt("TO_TIME");
            days = JSONUtil.JSONArrayToList(jsonObjectToUpdate.getJSONArray("DAYS"));
            // Order matters: nonBusinessDays() reads days through getDays(), so days must be
            // assigned first, and both lists must exist before they are converted below.
            nonBusinessDays = nonBusinessDays();
            businessDaysOfWeek = getDaysOfWeek(days);
            nonBusinessDaysOfWeek = getDaysOfWeek(nonBusinessDays);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public List getDays() {
        return days;
    }
    public List getNonBusinessDays(){
        return nonBusinessDays;
    }

    public DayOfWeek[] getBusinessDaysOfWeek(){
        return businessDaysOfWeek;
    }
    public DayOfWeek[] getNonBusinessDaysOfWeek(){
        return nonBusinessDaysOfWeek;
    }

    @Override
    public String toString() {
        return "BussinessHour{" +
                "userId=" + userId +
                ", from=" + from +
                ", to=" + to +
                ", days=" + days +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BusinessHour that = (BusinessHour) o;
        // Derived fields are left out because they follow from days.
        return from == that.from &&
                to == that.to &&
                userId.equals(that.userId) &&
                Objects.equals(days, that.days);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, from, to, days);
    }

    /**
     * Returns the numbers 1 to 7 missing from days; for days [1,2,3,4,5] it returns [6,7].
     * contains compares against boxed Integer values, so only Integer elements match.
     */
    public List<Object> nonBusinessDays(){
        List<Object> days = new ArrayList<Object>();
        for (int i=1;i<=7;i++){
            if (!getDays().contains(i))
                days.add(i);
        }
        return days;
    }
    /**
     * Each element is parsed through toString, so Integers and numeric strings both work; for
     * [6,7] the result is [SATURDAY, SUNDAY]. A non-numeric element throws NumberFormatException,
     * and a number outside 1 to 7 throws DateTimeException.
     */
    public DayOfWeek[] getDaysOfWeek(List<Object> days){
        DayOfWeek[] dayOfWeek = new DayOfWeek[days.size()];

        for (int i=0; i<days.size();i++){
            dayOfWeek[i] = DayOfWeek.of(Integer.parseInt(days.get(i).toString()));
        }
        return dayOfWeek;
    }

}
