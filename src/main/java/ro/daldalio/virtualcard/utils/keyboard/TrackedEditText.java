package ro.daldalio.virtualcard.utils.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that tells a SoftKeyboardListener when Back closes the soft keyboard, which a window
 * that does not resize for the keyboard cannot otherwise see.
 */
public class TrackedEditText extends AppCompatEditText {

    SoftKeyboardListener listener;

    public TrackedEditText(Context context) {
        super(context);
    }

    public TrackedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onKeyboardHidden();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
