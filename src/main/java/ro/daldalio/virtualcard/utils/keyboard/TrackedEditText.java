package ro.daldalio.virtualcard.utils.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that tells its SoftKeyboardListener when the back key closes the soft keyboard, which
 * the window does not report by itself.
 */
public class TrackedEditText extends AppCompatEditText {

    interface OnImeBackListener {
        void onImeBack(TrackedEditText view);
    }

    private OnImeBackListener imeBackListener;

    public TrackedEditText(Context context) {
        super(context);
    }

    public TrackedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void setOnImeBackListener(OnImeBackListener listener) {
        imeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && imeBackListener != null) {
            imeBackListener.onImeBack(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
