/*
 * Shows one tutorial page: a TutorialImage's picture with its title and text rendered from HTML,
 * plus a feedback button that opens the feedback screen and closes the current activity. The
 * content is handed in through newInstance as a plain field rather than as fragment arguments.
 * onSaveInstanceState therefore writes its three fields to the bundle, and onCreateView rebuilds
 * the content from that bundle when the fragment was recreated without it.
 */
package ro.daldalio.virtualcard.fragments;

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

    private TutorialImage mContent;

    public ImageFragment() {
    }

    /**
     * The content is stored only in the field, so a fragment the system recreates starts with it
     * null.
     */
    public static ImageFragment newInstance(TutorialImage mContent) {
        ImageFragment fragment = new ImageFragment();
        fragment.mContent = mContent;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // The keys read here must match those written in onSaveInstanceState.
        if (mContent == null && savedInstanceState != null) {
            mContent = new TutorialImage(savedInstanceState.getInt("imageId"), savedInstanceState.getString("imageTitle"), savedInstanceState.getString("imageText"));
        }

        view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        view.findViewById(R.id.feedback).setOnClickListener(this);

        ImageView imageView = view.findViewById(R.id.tutorialPhoto);
        imageView.setImageResource(mContent.imageId);

        TextView title = view.findViewById(R.id.tutorialTitle);
        // Html.fromHtml turns markup in the title and text into styled text.
        title.setText(Html.fromHtml(mContent.imageTitle));

        TextView text = view.findViewById(R.id.tutorialText);
        text.setText(Html.fromHtml(mContent.imageText));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("imageId", mContent.imageId);
        outState.putString("imageTitle", mContent.imageTitle);
        outState.putString("imageText", mContent.imageText);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.feedback) {
            startActivity(new Intent(getActivity(), ActivityFeedback.class));
            // Finishing the activity means going back from the feedback screen does not return to
            // the tutorial.
            requireActivity().finish();

        }
    }
}
