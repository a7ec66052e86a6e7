/* The medicine calendar widget (calendar type 3). */
package com.quanoria.feedmonitor;

public class CalenderWidgetMedicineProvider extends CalenderWidgetProvider {
    @Override
    int calendarType() {
        return 3;
    }
}
