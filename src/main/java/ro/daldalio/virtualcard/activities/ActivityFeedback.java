package ro.daldalio.virtualcard.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.fragments.FeedbackFormFragment;
import ro.daldalio.virtualcard.fragments.FeedbackListFragment;

/**
 * The feedback screen: the contact form (sent as in ActivityContact) with the caller's extras as the
 * form's arguments, and the feedback history on request.
 */
public class ActivityFeedback extends ActivityContact {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The form reads "preselected_menu" from its arguments, so it gets the intent's extras.
        getSupportFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener() {
            @Override
            public void onAttachFragment(FragmentManager fragmentManager, Fragment fragment) {
                if (fragment instanceof FeedbackFormFragment && fragment.getArguments() == null)
                    fragment.setArguments(getIntent().getExtras());
            }
        });
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the feedback history over the form; back returns to the form.
     */
    public void gotoHistory() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new FeedbackListFragment())
                .addToBackStack(null)
                .commit();
    }
}
