// Stand-in for the ZBar Android scanner (not served by any registry): a plain activity; scanning is the device camera's part, so it returns no result by itself.
package com.dm.zbar.android.scanner;

import android.app.Activity;

public class ZBarScannerActivity extends Activity {
}
