/*
 * Commits the pending supplier choices as a separate copy, clears the category selections so the
 * two filters never combine, and reloads the list from page one.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.DialogInterface;

import java.util.Arrays;

class SupplierOkClickListener implements DialogInterface.OnClickListener {
    final CouponsListFragment outer;

    SupplierOkClickListener(final CouponsListFragment outer){
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer._supplierSelections = Arrays.copyOf(outer._tmpSupplierSelections, outer._tmpSupplierSelections.length);
        outer._categoriesSelections = new boolean[outer._categoriesSelections.length];
        outer.applyFilter();
    }
}
