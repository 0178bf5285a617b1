package ro.daldalio.virtualcard.utils.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Reports whether the soft keyboard is showing, for screens whose window neither resizes nor pans
 * for it. It watches the visible part of the window, and the tracked fields report Back. The focus
 * view takes the focus when the keyboard goes, so the tracked field loses it.
 */
public class SoftKeyboardListener {

    public interface Callback {
        void onInputMethodManagedFailedToCooperate();

        void onShowingRefreshed(boolean hasSoftInput);
    }

    private Activity activity;
    private View focusView;
    private Callback callback;
    private boolean showing = false;

    public void onCreate(Activity activity, View focusView) {
        this.activity = activity;
        this.focusView = focusView;
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastBottom = -1;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // Only a change of the visible frame tells of the keyboard. A window that neither
                // resizes nor pans keeps its frame, and its own layouts must not undo the shown
                // state that a tracked field set.
                if (visible.bottom == lastBottom) {
                    return;
                }
                lastBottom = visible.bottom;
                int height = root.getRootView().getHeight();
                // More than a seventh of the window covered from below is taken as the keyboard.
                boolean shown = height > 0 && height - visible.bottom > height / 7;
                if (shown) {
                    onKeyboardShown();
                } else {
                    onKeyboardHidden();
                }
            }
        });
    }

    public void addTracking(final TrackedEditText editText) {
        editText.listener = this;
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && activity != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm == null || !imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)) {
                        if (callback != null) {
                            callback.onInputMethodManagedFailedToCooperate();
                        }
                    } else {
                        onKeyboardShown();
                    }
                }
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    void onKeyboardShown() {
        if (!showing) {
            showing = true;
            if (callback != null) {
                callback.onShowingRefreshed(true);
            }
        }
    }

    void onKeyboardHidden() {
        if (showing) {
            showing = false;
            if (focusView != null) {
                focusView.requestFocus();
            }
            if (callback != null) {
                callback.onShowingRefreshed(false);
            }
        }
    }
}
