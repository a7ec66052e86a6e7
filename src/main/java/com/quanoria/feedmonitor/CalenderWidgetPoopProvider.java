/* The poop calendar widget (calendar type 1). */
package com.quanoria.feedmonitor;

public class CalenderWidgetPoopProvider extends CalenderWidgetProvider {
    @Override
    int calendarType() {
        return 1;
    }
}
