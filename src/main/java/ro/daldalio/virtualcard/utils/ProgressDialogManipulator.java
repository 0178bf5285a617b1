/*
 * Contract for an owner of a progress dialog that also exposes its activity.
 */
package ro.daldalio.virtualcard.utils;

import android.app.Activity;
import android.app.ProgressDialog;

public interface ProgressDialogManipulator {
    ProgressDialog getProgressDialog();
    void setProgressDialog(ProgressDialog progressDialog);
    void hideProgressDialog();
    Activity getActivity();
}
