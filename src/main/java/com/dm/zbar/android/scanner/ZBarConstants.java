/*
 * Shared string keys, including LANGUAGE_KEY, the Intent extra that carries the chosen language
 * into the scanner activity.
 */
package com.dm.zbar.android.scanner;

public interface ZBarConstants {
    public static final String SCAN_MODES = "SCAN_MODES";

    public static final String LANGUAGE_KEY = "vc_language_key";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
    public static final String ERROR_INFO = "ERROR_INFO";
}
