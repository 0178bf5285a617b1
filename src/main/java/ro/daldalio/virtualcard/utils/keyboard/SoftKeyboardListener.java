package ro.daldalio.virtualcard.utils.keyboard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Follows whether the soft keyboard is up for the tracked edit fields: it shows the keyboard when
 * a field gets focus or is tapped, and takes it down on the Done action or the back key, telling
 * the Callback each time. When the keyboard goes down, the focus moves to the footer view.
 */
public class SoftKeyboardListener {

    public interface Callback {
        void onInputMethodManagedFailedToCooperate();

        void onShowingRefreshed(boolean hasSoftInput);
    }

    private Activity activity;
    private View focusHolder;
    private Callback callback;
    private boolean showing;

    public void onCreate(Activity activity, View focusHolder) {
        this.activity = activity;
        this.focusHolder = focusHolder;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void addTracking(final TrackedEditText edit) {
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    show(edit);
                }
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(edit);
            }
        });
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hide(edit);
                    return true;
                }
                return false;
            }
        });
        edit.setOnImeBackListener(new TrackedEditText.OnImeBackListener() {
            @Override
            public void onImeBack(TrackedEditText view) {
                released();
            }
        });
    }

    private InputMethodManager imm() {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void show(View edit) {
        boolean accepted = imm().showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT,
                new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        refresh(resultCode == InputMethodManager.RESULT_SHOWN
                                || resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    }
                });
        if (!accepted && callback != null) {
            callback.onInputMethodManagedFailedToCooperate();
        }
    }

    private void hide(View edit) {
        imm().hideSoftInputFromWindow(edit.getWindowToken(), 0);
        released();
    }

    private void released() {
        if (focusHolder != null) {
            focusHolder.requestFocus();
        }
        refresh(false);
    }

    private void refresh(boolean hasSoftInput) {
        if (showing == hasSoftInput) {
            return;
        }
        showing = hasSoftInput;
        if (callback != null) {
            callback.onShowingRefreshed(hasSoftInput);
        }
    }
}
