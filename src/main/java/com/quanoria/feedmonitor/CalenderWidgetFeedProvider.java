/* The feed calendar widget (calendar type 2). */
package com.quanoria.feedmonitor;

public class CalenderWidgetFeedProvider extends CalenderWidgetProvider {
    @Override
    int calendarType() {
        return 2;
    }
}
