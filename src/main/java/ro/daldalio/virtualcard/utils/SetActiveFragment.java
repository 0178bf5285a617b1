/*
 * Single-method callback that is handed a FragmentActivity.
 */
package ro.daldalio.virtualcard.utils;

import androidx.fragment.app.FragmentActivity;

public interface SetActiveFragment {
    void setActiveFragment(FragmentActivity activity);
}
