/*
 * Provides an initFacebookLogin entry point that does nothing when called.
 */
package ro.daldalio.virtualcard.utils;

import android.app.Activity;

public class FBLoginHelper {
    public void initFacebookLogin(Activity activity) {

    }
}
