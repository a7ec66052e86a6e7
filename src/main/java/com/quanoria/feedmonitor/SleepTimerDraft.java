/*
 * Holds the widget's sleep timer state: times in wall-clock ms, timing 1 while running, recordId 0
 * until known.
 */
package com.quanoria.feedmonitor;

/**
 * 小组件睡眠计时草稿。
 */
public class SleepTimerDraft {
    public String referId = "";
    public long startWallMs;
    public long endWallMs;
    public int timing;
    public long segmentWallStartMs;
    public int recordId = 0;

    public static SleepTimerDraft empty() {
        SleepTimerDraft draft = new SleepTimerDraft();
        draft.timing = 0;
        return draft;
    }
}
