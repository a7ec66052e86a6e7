/*
 * Holds one stored calendar entry: a count for one date string and one calendar type.
 */
package com.quanoria.feedmonitor;

public class WidgetCalendarDataItem {
    public int count;
    public String date;
    public int calendarType;
    public WidgetCalendarDataItem(int calendarType, String date, int count) {
        this.calendarType = calendarType;
        this.date = date;
        this.count = count;
    }
}
