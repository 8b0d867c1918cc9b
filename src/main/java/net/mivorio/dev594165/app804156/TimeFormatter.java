/*
 * Turns a millisecond count into a clock string for the player controls.
 */
package net.mivorio.dev594165.app804156;

import java.util.Locale;

/**
 * Writes a track position or duration for the controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on: 0 gives "0:00", 187000 "3:07".
     */
    static String format(int millis) {
        // Integer division drops partial seconds, so 1999 gives 1 second.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Example: 3723000 gives 3723 seconds, shown as "1:02:03"; Locale.US keeps the digits
            // ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
