/*
 * Builds a pager page from the content text placed in its arguments by newInstance, which also
 * stores position and sectionId. onCreate reads the content back, and onCreateView shows it
 * centred in a TextView created in code.
 */
package ro.daldalio.virtualcard;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Fallback pager page: shows its section title as plain text.
 */
public final class TestFragment extends Fragment {
    private static final String KEY_CONTENT = "TestFragment:Content";

    private String mContent = "";

    public static TestFragment newInstance(String content, int position, int sectionId) {
        TestFragment fragment = new TestFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONTENT, content);
        args.putInt("position", position);
        args.putInt("sectionId", sectionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when created through the default constructor, the page
        // shows the empty string.
        if (getArguments() != null)
            mContent = getArguments().getString(KEY_CONTENT, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The TextView itself is the page's whole view, so no layout is inflated and the container
        // is not used.
        TextView text = new TextView(getActivity());
        text.setGravity(Gravity.CENTER);
        text.setText(mContent);
        return text;
    }

    /**
     * Called when the page becomes the primary one; a text page has nothing to refresh.
     */
    public void onPageShown() {
    }
}
