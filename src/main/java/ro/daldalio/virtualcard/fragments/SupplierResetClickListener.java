/*
 * Discards pending supplier edits by copying the committed selections back over them. Nothing is
 * reloaded, and _supplierSelections must not be null.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.DialogInterface;

import java.util.Arrays;

class SupplierResetClickListener implements DialogInterface.OnClickListener{
    final CouponsListFragment outer;

    SupplierResetClickListener(final CouponsListFragment outer){
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer._tmpSupplierSelections = Arrays.copyOf(outer._supplierSelections, outer._supplierSelections.length);
    }
}
