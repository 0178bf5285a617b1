package ro.daldalio.virtualcard.offline.gdpr;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;

/**
 * Base of the consent and terms screens: holds the inflated view and moves on to the next screen.
 */
public class BaseGDPRFragment extends Fragment {
    public View rootView;

    /**
     * Replaces the host's container with the next screen and puts it on the back stack, so back
     * returns here.
     */
    public void addFragment(BaseGDPRFragment fragment) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * The chosen app language; before one is chosen, the language of the app's resources.
     */
    public String getLang() {
        if (SerifulStelar.lang != null && !SerifulStelar.lang.isEmpty()) {
            return SerifulStelar.lang;
        }
        return getString(R.string.language).substring(0, 2);
    }
}
