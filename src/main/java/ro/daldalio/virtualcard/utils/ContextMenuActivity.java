/*
 * Lets an implementing screen receive the view clicked in a menu.
 */
package ro.daldalio.virtualcard.utils;

import android.view.View;

public interface ContextMenuActivity {
	public void menuClickListener(View view);
}
