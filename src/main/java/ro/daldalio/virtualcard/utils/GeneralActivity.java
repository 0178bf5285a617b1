/*
 * Base activity that applies the saved locale, reports start and stop to Google Analytics and
 * keeps SerifulStelar's shared count of visible activities. Through that count it tells the
 * application when the app returns to the foreground or goes to the background. It holds the
 * progress dialog served by the ProgressDialogManipulator methods and hides it on every resume.
 * Subclasses that assign the search button, close button and text field get a search bar.
 * showSearch opens it, closeSearch clears it in two steps, and the back key collapses it before
 * normal back handling.
 */
package ro.daldalio.virtualcard.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;

import ro.daldalio.virtualcard.SerifulStelar;

public class GeneralActivity extends AppCompatActivity implements ProgressDialogManipulator{
    public ProgressDialog pd;
    private SerifulStelar serifulStelar;
    protected Button backButton;
    protected Button leftMenuButton;
    protected Button searchButton;
    protected Button searchButtonClose;
    protected EditText searchText;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here makes resources load in the locale chosen by
        // LocaleManager before the activity builds its views.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // The count rises before isBackToForeground is called; in onStop it falls before
        // isGoneInBackground is called.
        SerifulStelar.activeActivities++;
        serifulStelar = ((SerifulStelar) this.getApplication());
        serifulStelar.isBackToForeground(this);
    }

    @Override
    public void onStop(){
        GoogleAnalytics.getInstance((this)).reportActivityStop(this);
        SerifulStelar.activeActivities--;
        // Clamped at zero so an unmatched stop cannot leave a negative count.
        if(SerifulStelar.activeActivities < 0){
            SerifulStelar.activeActivities = 0;
        }
        serifulStelar = ((SerifulStelar) this.getApplication());
        serifulStelar.isGoneInBackground(this);

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any loader still held in pd is hidden each time the activity resumes.
        SerifulStelar.hideLoader(pd);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first collapses an open search bar and consumes the key. The default back handling
        // runs only when no search is open.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (clearSearch()) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only when a visible search field was cleared and hidden. searchButton and
     * searchButtonClose must be set whenever searchText is.
     */
    public boolean clearSearch() {
        if (searchText != null && searchText.getVisibility() == View.VISIBLE) {
            SerifulStelar.hideKeyboard(this);
            searchText.setText("");
            searchText.clearFocus();
            searchButton.setVisibility(View.VISIBLE);
            searchButtonClose.setVisibility(View.GONE);
            searchText.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Needs all three search views to be set by the subclass. Swaps the search button for the
     * close button and asks for the soft keyboard on the focused field.
     */
    public void showSearch() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        searchButton.setVisibility(View.GONE);
        searchButtonClose.setVisibility(View.VISIBLE);
        searchText.setVisibility(View.VISIBLE);
        searchText.requestFocus();
        imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);

    }

    /**
     * Closes in two steps. A call while the field holds text only empties it and keeps it open. A
     * call on an empty field hides the keyboard and collapses the bar.
     */
    public void closeSearch() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (searchText.getText().length() > 0) {
            searchText.setText("");
        } else {
            searchText.clearFocus();
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            searchButton.setVisibility(View.VISIBLE);
            searchButtonClose.setVisibility(View.GONE);
            searchText.setVisibility(View.GONE);
        }

    }

    @Override
    public ProgressDialog getProgressDialog() {
        return pd;
    }

    @Override
    public void setProgressDialog(ProgressDialog pd) {
        this.pd = pd;
    }

    @Override
    public void hideProgressDialog() {
        SerifulStelar.hideLoader(pd);
    }

    /**
     * Returns the activity itself, so callers holding only the interface can reach it.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
