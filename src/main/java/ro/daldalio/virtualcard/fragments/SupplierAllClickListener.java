/*
 * Clears every supplier and category selection and the pending supplier copy, then reloads the
 * list with applyFilter. Both selection arrays must already exist, because their lengths size the
 * new empty arrays.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.DialogInterface;

class SupplierAllClickListener implements DialogInterface.OnClickListener{
    final CouponsListFragment outer;

    SupplierAllClickListener(final CouponsListFragment outer){
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer._tmpSupplierSelections = new boolean[outer._supplierSelections.length];
        outer._supplierSelections = new boolean[outer._supplierSelections.length];
        outer._categoriesSelections = new boolean[outer._categoriesSelections.length];
        outer.applyFilter();
    }
}
