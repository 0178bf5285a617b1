/*
 * Lists the user's feedback messages from the server, opens replied ones and deletes rows swiped
 * away. onResume registers mMessageReceiver for the list and delete commands and asks
 * GetDataService for the list; the receiver rebuilds the adapter from the JSON reply, and onPause
 * unregisters it. A swipe marks a replied item as deleted through the adapter; realDelete then
 * sends a delete request for each marked item and removes it, animating visible rows during later
 * swipes and removing the rest at once when the fragment is destroyed. Tapping a replied item
 * opens ActivityFeedbackView with its details.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.activities.ActivityFeedbackView;
import ro.daldalio.virtualcard.adapters.FeedbackAdapter;
import ro.daldalio.virtualcard.data.Feedback;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.SwipeDismissListViewTouchListener;

public class FeedbackListFragment extends Fragment implements
        AdapterView.OnItemClickListener {
    View rootView;
    ListView listView;
    private static final String TAG = "FeedbackListFragment";
    /**
     * Holds the shown items and their deleted marks; realDelete reads the marks through
     * getNotifications.
     */
    private FeedbackAdapter adapter;

    public FeedbackListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feedback_list,
                container, false);

        // The cast needs the host to be an ActivityFeedback.
        ActionBar mActionBar = ((ActivityFeedback) getActivity())
                .getSupportActionBar();

        mActionBar.setTitle(getResources().getString(R.string.feedback_title));

        getActivity().supportInvalidateOptionsMenu();

        listView = (ListView) rootView.findViewById(R.id.listView);
        adapter = new FeedbackAdapter(getActivity(),
                android.R.layout.simple_list_item_1, new ArrayList<Feedback>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Create a ListView-specific touch listener. ListViews are given
        // special treatment because
        // by default they handle touches for their list items... i.e. they're
        // in charge of drawing
        // the pressed state (the list selector), handling list item clicks,
        // etc.
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                listView, new SwipeDismissListViewTouchListener.OnDismissCallback() {
            @Override
            public void onDismiss(ListView listView,
                                  int[] reverseSortedPositions) {
                // Positions arrive in descending order. For each one, realDelete(false) first
                // deletes items marked by earlier swipes, and only then is this item marked, and
                // only if it has a reply; an item whose reply_content is empty or "null" is not
                // marked and stays in the adapter.
                for (int position : reverseSortedPositions) {
                    // Taken before realDelete, which may remove entries and shift positions.
                    Feedback n = (Feedback) adapter.getItem(position);

                    realDelete(false);
                    if (!n.deleted) {
                        // adapter.getPosition(n) finds the item again, because its index may have
                        // changed after realDelete.
                        if (!n.reply_content.equalsIgnoreCase("") && !n.reply_content.equalsIgnoreCase("null"))
                            adapter.modifyDeleted(adapter.getPosition(n), true);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }, "feedback");

        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //register your activity onResume()
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("cmd_feedback_list");
        ifilter.addAction("cmd_feedback_del");
        // Registered on every resume and removed on pause, so list and delete replies reach the
        // fragment only while it is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                (mMessageReceiver), ifilter);
        // With both extras present the URL becomes WS_FEEDBACK_LIST + token +
        // "&supplier=12&server_card_id=34"; each extra is appended only when the intent has it.
        String url = Constants.WS_FEEDBACK_LIST + SerifulStelar.token;
        String supplier_id = getActivity().getIntent().getStringExtra("supplier_id");
        if (supplier_id != null) url = url + "&supplier=" + supplier_id;
        String server_card_id = getActivity().getIntent().getStringExtra("server_card_id");
        if (server_card_id != null) url = url + "&server_card_id=" + server_card_id;
        // The reply comes back as a local broadcast, asked once the receiver above listens.
        GetDataService.getUrlContents("cmd_feedback_list", url, null, getActivity());

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mMessageReceiver);
    }

    BroadcastReceiver mMessageReceiver = new FeedbackListFragmentDataReceiver();

    class FeedbackListFragmentDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String json = intent.getStringExtra("message");
            String command = intent.getStringExtra("cmd");
            ((GeneralActionBarActivity) getActivity()).hideProgressDialog();
            int result = intent.getIntExtra("result", 0);
            // A no-internet result shows the message that matches the command, but parsing still
            // continues below with whatever message came along.
            if (result == GetDataService.RESULT_NO_INTERNET) {
                if (command.equalsIgnoreCase("cmd_feedback_list")) {
                    SerifulStelar.showError(getActivity(),context.getString(R.string.pentru_a_putea_vedea_mesajele_trebuie_sa_fii_conectat_la_internet_));
                }
                if (command.equalsIgnoreCase("cmd_feedback_del")) {
                    SerifulStelar.showError(getActivity(),context.getString(R.string.pentru_a_putea_sterge_mesajele_trebuie_sa_fii_conectat_la_internet_));
                }
            }
            JSONObject json_data;

            try {
                json_data = new JSONObject(json);
                JSONObject jsonResponse = json_data.optJSONObject("response");
                if (jsonResponse != null) {
                    if (command.equalsIgnoreCase("cmd_feedback_list")) {
                        JSONArray jelements = jsonResponse.optJSONArray("feedback");
                        // Only a non-empty feedback array replaces the list: the adapter is
                        // cleared and refilled in server order. An empty or missing array shows
                        // notification_none and leaves the current items.
                        if (jelements != null && jelements.length() > 0) {
                            JSONObject object = null;
                            adapter.clear();

                            for (int i = 0; i < jelements.length(); i++) {
                                object = (JSONObject) jelements.get(i);

                                int supplier_id = 0;
                                String supplier_name = "VirtualCards";
                                // A null supplier_id means general feedback, with supplier 0 and
                                // the name VirtualCards; otherwise both come from the object.
                                if (!object.isNull("supplier_id")) {
                                    supplier_id = object.optInt("supplier_id");
                                    supplier_name = object.optString("supplier_name");
                                }

                                // optString returns the text "null" for a JSON null, which is why
                                // the reply checks compare reply_content against "null" as well as
                                // the empty string.
                                Feedback feedback = new Feedback(object.optInt("id"),
                                                                object.optString("message"),
                                                                supplier_name,
                                                                object.optString("post_date"),
                                                                object.optString("reply_date"),
                                                                object.optString("subject"),
                                                                object.optString("reply_content"),
                                                                supplier_id,
                                                                object.optInt("user_status"));
                                adapter.add(feedback);
                            }

                            adapter.notifyDataSetChanged();
                        } else
                            rootView.findViewById(R.id.notification_none).setVisibility(
                                    View.VISIBLE);

                    } else if (!command.equalsIgnoreCase("cmd_feedback_del")) {
                        JSONObject jsonError = json_data.optJSONObject("error");
                    }
                } else if (json_data.optJSONObject("error") != null) {
                    SerifulStelar
                            .showError(
                                    getActivity(),
                                    getActivity().getResources().getString(
                                            R.string.server_error)
                            );
                }

            } catch (JSONException e) {
                // An unparseable reply is only logged and the list stays as it was.
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true skips the collapse animations and removes every marked item at once after
        // sending its delete request.
        realDelete(true);
    }

    /**
     * For each marked item: collapse its row when justDoIt is false and the row is visible, send
     * the delete request, then remove the item from the adapter (a collapsing row once its
     * animation ends).
     */
    protected void realDelete(boolean justDoIt) {
        ArrayList<Feedback> data = adapter.getNotifications();
        for (int i = 0; i < data.size(); i++) {
            final Feedback n = data.get(i);

            if (n.deleted) {
                // A collapsing row leaves the adapter when its animation ends, and its view gets
                // its height back then, before the list gives that view to another row.
                boolean animated = false;
                // get the row view relative to the first visible position of ListView
                if (!justDoIt) {
                    // The child index is the item's position minus the first visible position,
                    // e.g. 7 - 5 gives child 2; an off-screen item yields null and is removed
                    // without animation.
                    View view = listView.getChildAt(adapter.getPosition(n)
                            - listView.getFirstVisiblePosition());

                    if (view != null) {
                        final ViewGroup.LayoutParams lp = view.getLayoutParams();
                        // Saved before the animation overwrites lp.height frame by frame.
                        final int height = lp.height;
                        final View innerView = view;
                        // collapse animation with 100 milliseconds duration
                        ValueAnimator va = ValueAnimator.ofInt(view.getHeight(),
                                0).setDuration(100);
                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(
                                    ValueAnimator animation) {
                                // Writing the animated value into the shared LayoutParams and
                                // reapplying them is what shrinks the row.
                                lp.height = (Integer) animation.getAnimatedValue();
                                innerView.setLayoutParams(lp);
                            }
                        });
                        va.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                lp.height = height;
                                innerView.setLayoutParams(lp);
                                adapter.remove(n);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        va.start();
                        animated = true;

                    }
                }
                // The request goes out for every marked item, animated or not; its reply arrives
                // as cmd_feedback_del, and apart from the no-internet and server error messages
                // the receiver does nothing with it.
                GetDataService.getUrlContents("cmd_feedback_del", Constants.WS_FEEDBACK_DEL + SerifulStelar.token + "&id=" + n.id, null, getActivity());

                // Animated rows are removed in onAnimationEnd instead, so each item leaves the
                // adapter once.
                if (!animated)
                    adapter.remove(n);

            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View item, int position, long id) {
        Feedback feedback = adapter.getItem(position);
        // Items without a reply, empty or the text "null", cannot be opened; an error explains
        // why.
        if (feedback.reply_content.equalsIgnoreCase("") || feedback.reply_content.equalsIgnoreCase("null"))
            SerifulStelar.showError(getActivity(), getResources().getString(R.string.feedback_without_response));
        else {

            Intent i = new Intent(getActivity(), ActivityFeedbackView.class);
            i.putExtra("id", feedback.id);
            i.putExtra("message", feedback.message);
            i.putExtra("reply", feedback.reply_content);
            i.putExtra("supplier", feedback.supplier_name);
            i.putExtra("supplier_id", feedback.supplier_id);
            i.putExtra("user_status", feedback.user_status);

            // The status is changed to 2 in the adapter so the row redraws with it; the intent
            // already carries the old status, put before this change.
            if (feedback.user_status != 2) {
                adapter.modifyUserStatus(position, 2);
                adapter.notifyDataSetChanged();
            }
            getActivity().startActivity(i);
        }
    }

}
