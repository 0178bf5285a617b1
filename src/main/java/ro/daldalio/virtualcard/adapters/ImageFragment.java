/*
 * Shows one tutorial page with an image, an HTML title and an HTML text, plus a feedback button
 * that opens ActivityFeedback and finishes the host activity. newInstance stores the TutorialImage
 * in a field, and onSaveInstanceState writes its three values so onCreateView can rebuild it when
 * the fragment is recreated with an empty field.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.data.TutorialImage;

public final class ImageFragment extends Fragment implements View.OnClickListener {

    private static final String KEY_CONTENT = "TestFragment:Content";

    private TutorialImage mContent;

    public static ImageFragment newInstance(TutorialImage mContent) {
        ImageFragment fragment = new ImageFragment();
        // The content lives only in the field, not in arguments, so after recreation it comes back
        // only from the saved state.
        fragment.mContent = mContent;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Rebuilds the content from saved values when the field is empty, as after the fragment is
        // recreated by the system.
        if ((mContent == null) && (savedInstanceState != null)) {
            mContent = new TutorialImage(savedInstanceState.getInt("imageId"), savedInstanceState.getString("imageTitle"), savedInstanceState.getString("imageText"));
        }

        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);


        rootView.findViewById(R.id.feedback).setOnClickListener(this);
        ((ImageView)rootView.findViewById(R.id.tutorialPhoto)).setImageResource(mContent.imageId);
        ((TextView)rootView.findViewById(R.id.tutorialTitle)).setText(Html.fromHtml(mContent.imageTitle));
        ((TextView)rootView.findViewById(R.id.tutorialText)).setText(Html.fromHtml(mContent.imageText));

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the keys onCreateView reads back.
        outState.putInt("imageId", mContent.imageId);
        outState.putString("imageTitle", mContent.imageTitle);
        outState.putString("imageText", mContent.imageText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.feedback) {

            Intent intent = new Intent(getActivity(), ActivityFeedback.class);
            startActivity(intent);
            // Finishing the host means going back from the feedback screen does not return to the
            // tutorial.
            getActivity().finish();
        }
    }
}
