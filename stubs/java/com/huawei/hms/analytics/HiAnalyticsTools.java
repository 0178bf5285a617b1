// Stand-in for Huawei HMS Analytics (not served by any registry): log switch.
package com.huawei.hms.analytics;

public class HiAnalyticsTools {
    static boolean logEnabled;

    public static void enableLog() {
        logEnabled = true;
    }
}
