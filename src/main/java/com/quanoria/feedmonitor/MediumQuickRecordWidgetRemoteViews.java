/*
 * Builds the view tree for one medium quick-record widget. It starts from a shell layout and reads
 * the user's ordered list of record types. For each type it creates a row, binds it through one
 * shared WidgetDataManager, applies spacing, edge height and a click target, and appends it to the
 * list container.
 */
package com.quanoria.feedmonitor;

import android.content.Context;
import android.widget.RemoteViews;

import java.util.List;

public final class MediumQuickRecordWidgetRemoteViews {

    private MediumQuickRecordWidgetRemoteViews() {}

    public static RemoteViews build(Context context, int appWidgetId) {
        return buildTwoRowDynamic(context.getApplicationContext(), appWidgetId);
    }

    private static RemoteViews buildTwoRowDynamic(Context context, int appWidgetId) {
        RemoteViews root = new RemoteViews(context.getPackageName(), R.layout.widget_medium_quick_shell);
        // Clearing the container first means the list holds only the rows added below.
        root.removeAllViews(R.id.medium_quick_widget_list);

        WidgetDataManager dataManager = new WidgetDataManager(context);
        List<String> orderedRecordTypes = LargeRecordWidgetPrefsHelper.readMediumQuickRecordTypes(context);
        // visibleCount is the full list size, including types whose row comes back null, and
        // spacing, edge height and the divider check all use it.
        int visibleCount = orderedRecordTypes.size();

        for (int index = 0; index < visibleCount; index++) {
            String recordType = orderedRecordTypes.get(index);
            RemoteViews rowRemoteViews = LargeRecordWidgetRowRemoteViews.createRowRemoteViews(context, recordType);
            if (rowRemoteViews == null) {
                continue;
            }
            // A type outside these five gets no bind call but still gets spacing, a click target
            // and a place in the list; every bind receives the same 14500.
            switch (recordType) {
                case "feed":
                    LargeRecordWidgetRowRemoteViews.bindFeedRow(context, rowRemoteViews, dataManager, appWidgetId, LargeRecordWidgetContract.REQUEST_CODE_MEDIUM_QUICK_RECORD_BASE);
                    break;
                case "diaper":
                    LargeRecordWidgetRowRemoteViews.bindDiaperRow(context, rowRemoteViews, dataManager, appWidgetId, LargeRecordWidgetContract.REQUEST_CODE_MEDIUM_QUICK_RECORD_BASE);
                    break;
                case "suck":
                    LargeRecordWidgetRowRemoteViews.bindSuckRow(context, rowRemoteViews, dataManager, appWidgetId, LargeRecordWidgetContract.REQUEST_CODE_MEDIUM_QUICK_RECORD_BASE);
                    break;
                case "sleep":
                    LargeRecordWidgetRowRemoteViews.bindSleepRow(context, rowRemoteViews, dataManager, appWidgetId, LargeRecordWidgetContract.REQUEST_CODE_MEDIUM_QUICK_RECORD_BASE);
                    break;
                case "bottle":
                    LargeRecordWidgetRowRemoteViews.bindBottleRow(context, rowRemoteViews, dataManager, appWidgetId, LargeRecordWidgetContract.REQUEST_CODE_MEDIUM_QUICK_RECORD_BASE);
                    break;
            }
            LargeRecordWidgetRowRemoteViews.applyDynamicRowListSpacing(context, rowRemoteViews, recordType, visibleCount);
            LargeRecordWidgetRowRemoteViews.applyEdgeRowHeightIfNeeded(context, rowRemoteViews, recordType, index, visibleCount);
            // The click value is 10700 + appWidgetId * 10 + index, e.g. widget 3, row 1 gives
            // 10731; below ten rows, no two widget/row pairs share a value.
            LargeRecordWidgetRowRemoteViews.bindIconColumnTimelineClick(context, rowRemoteViews, recordType, 10700 + appWidgetId * 10 + index);
            root.addView(R.id.medium_quick_widget_list, rowRemoteViews);
            // Dividers go only between rows, so three rows give two dividers.
            if (index < visibleCount - 1) {
                root.addView(R.id.medium_quick_widget_list, LargeRecordWidgetRowRemoteViews.createListDividerRemoteViews(context));
            }
        }
        return root;
    }
}
