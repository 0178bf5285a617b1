/*
 * Dialog button listener that keeps a fragment reference but takes no action, so a click only
 * closes the dialog.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener{
    final CouponsListFragment outer;

    DismissClickListener(final CouponsListFragment outer){
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
