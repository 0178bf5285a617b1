/*
 * Shows a list of choice titles plus a cancel button as one dialog fragment and reports to one
 * listener. Builder writes straight into the private fields of a single ActionSheet, and show()
 * adds that instance to the given fragment manager. onCreateDialog then turns those fields into an
 * AlertDialog. A tap on a title first clears isCancel and reports the index. The dialog's own
 * dismissal then reaches onDismiss, which reports whether the sheet closed without a choice.
 */
package ro.daldalio.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A sheet of choices with a cancel button, shown as a dialog fragment; the listener gets the
 * index of the chosen title, then the dismissal.
 */
public class ActionSheet extends DialogFragment {

    /**
     * The index passed to onOtherButtonClick is the position in the array given to
     * setOtherButtonTitles. onDismiss always follows, and its flag is false only after such a tap.
     */
    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private String cancelTitle;
    /**
     * The default is an empty array, so a sheet with no titles still builds and shows only the
     * cancel button.
     */
    private String[] titles = new String[0];
    private boolean cancelableOnTouchOutside;
    private ActionSheetListener listener;
    /**
     * Starts true, so the cancel button, back or an outside touch all report a cancel; only an
     * item tap sets it false.
     */
    private boolean isCancel = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt after a rotation, the sheet would have no titles and no listener (both come from
        // the screen that built it), so it closes.
        if (savedInstanceState != null) dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Cleared before the listener runs. AlertDialog dismisses itself after an
                        // item click, so the onDismiss that follows reports false.
                        isCancel = false;
                        if (listener != null) listener.onOtherButtonClick(ActionSheet.this, which);
                    }
                })
                .setNegativeButton(cancelTitle, null)
                .create();
        // With false, a tap outside the sheet leaves it open, and only cancel, back or a choice
        // close it.
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A sheet restored by the system is a fresh instance with a null listener, so its closing
        // in onCreate reports nothing.
        if (listener != null) listener.onDismiss(this, isCancel);
    }

    public static class Builder {
        private final FragmentManager fragmentManager;
        /**
         * Each builder owns exactly one sheet, so all setters and show() act on the same instance
         * that show() returns.
         */
        private final ActionSheet sheet = new ActionSheet();

        Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            sheet.cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            sheet.titles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        public ActionSheet show() {
            // The sheet is added under the tag "actionSheet", by which it can be looked up in the
            // manager.
            sheet.show(fragmentManager, "actionSheet");
            return sheet;
        }
    }
}
