/*
 * Mutable holder for the widget's in-progress feed, sleep, bottle, diaper and suck values, with
 * feedActiveSide starting at -1 and both refer ids empty.
 */
package com.quanoria.feedmonitor;

public class LargeRecordWidgetDraft {
    public int feedActiveSide = -1; // -1 stopped
    public long timingStartWallMs;
    public long feedSegmentWallStartMs;
    public String feedReferId = "";
    public int feedAmountASec;
    public int feedAmountBSec;
    public long recordOrderWallMs;

    public long sleepStartWallMs;
    public long sleepSegmentWallStartMs;
    public String sleepReferId = "";
    public int sleepTiming = 0;

    public int bottleType = 0;
    public int bottleAmount = 0;

    public int diaperType = 0; // 0 typeA, 1 typeB, 2 both

    public int suckAmount = 0;

    /**
     * Each call returns a new instance, so two calls never hand back the same draft object.
     */
    public static LargeRecordWidgetDraft empty() {
        return new LargeRecordWidgetDraft();
    }
}
