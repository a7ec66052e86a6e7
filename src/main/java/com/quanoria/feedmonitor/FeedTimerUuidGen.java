/*
 * Builds refer ids of the form 8 chars, dash, 8 chars, dash, 8 chars from base-36 text.
 * Time-derived characters are mixed with random base-36 characters.
 */
package com.quanoria.feedmonitor;

import androidx.annotation.NonNull;

import java.util.Random;

public final class FeedTimerUuidGen {
    private static final Random RANDOM = new Random();

    private FeedTimerUuidGen() {
    }

    @NonNull
    private static String genStr(int len) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < len) {
            sb.append(Long.toUnsignedString(RANDOM.nextLong(), 36));
        }
        return sb.substring(0, len);
    }

    @NonNull
    public static String genUuid() {
        // Example: a time string "abcdefgh" gives a second group of "abcd" plus 4 random chars,
        // and a third group of "efgh" plus 4 random chars. With "abcdef", the third group is "ef"
        // plus 2 random chars, then 4 more random chars.
        String timeStr = Long.toString(System.currentTimeMillis(), 36);
        String start = genStr(8);
        String second = (timeStr.length() >= 4 ? timeStringSubstring(timeStr, 0, 4) : timeStr) + genStr(4);
        String thirdTimePart = timeStr.length() <= 4
                ? ""
                : timeStr.substring(4, Math.min(timeStr.length(), 8));
        if (thirdTimePart.length() < 4) {
            thirdTimePart = thirdTimePart + genStr(4 - thirdTimePart.length());
        } else if (thirdTimePart.length() > 4) {
            thirdTimePart = thirdTimePart.substring(0, 4);
        }
        String third = thirdTimePart + genStr(4);
        return start + "-" + second + "-" + third;
    }

    @NonNull
    private static String timeStringSubstring(@NonNull String s, int from, int to) {
        if (from >= s.length()) {
            return "";
        }
        return s.substring(from, Math.min(to, s.length()));
    }
}
