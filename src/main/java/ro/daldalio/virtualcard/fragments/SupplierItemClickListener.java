/*
 * Toggles the pending supplier choice at the clicked position without touching the committed
 * selections. The position must be within _tmpSupplierSelections, which is sized to the supplier
 * list.
 */
package ro.daldalio.virtualcard.fragments;

import android.view.View;
import android.widget.AdapterView;

class SupplierItemClickListener implements AdapterView.OnItemClickListener {
    final CouponsListFragment outer;

    SupplierItemClickListener(final CouponsListFragment outer){
        this.outer = outer;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        outer._tmpSupplierSelections[position] = !outer._tmpSupplierSelections[position];
    }
}
