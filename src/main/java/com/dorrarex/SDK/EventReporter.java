package com.dorrarex.SDK;

import java.util.Map;

/**
 * Reports an SDK event to the log: 13 is a finished download, 14 a failed one.
 */
public final class EventReporter {

    private EventReporter() {
    }

    public static void report(String tag, Map params, int eventId) {
        // The params map is printed through its own toString, and a null map prints as null.
        DownloadLogger.info(tag, "event %d %s", eventId, params);
    }
}
