/* The supplement calendar widget (calendar type 4). */
package com.quanoria.feedmonitor;

public class CalenderWidgetSupplementProvider extends CalenderWidgetProvider {
    @Override
    int calendarType() {
        return 4;
    }
}
