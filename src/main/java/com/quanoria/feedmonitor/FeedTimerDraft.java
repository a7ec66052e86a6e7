/*
 * Mutable state of one feed-timing session, stored as Gson JSON. activeSide -1 means idle, and 0
 * or 1 is the running side.
 */
package com.quanoria.feedmonitor;

public class FeedTimerDraft {
    public int activeSide = -1;
    public long segmentWallStartMs;
    public long recordOrderWallMs;
    public String referId = "";
    public long timingStartWallMs;
    public int amountASec;
    public int amountBSec;
    public int notifyEnable;
    public int notifyInterval = 10;

    public static FeedTimerDraft empty() {
        return new FeedTimerDraft();
    }
}
