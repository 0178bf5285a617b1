/*
 * Shows the user's notifications in a list. A tap marks a notification read and processes its
 * command, and a swipe or the menu deletes notifications. The notifications are held in
 * NotificationAdapter. onResume registers a local receiver and requests the list, and onItemClick
 * and the swipe callback change flags on adapter items. realDelete turns each row flagged deleted
 * into a delete request and a removal. Deletion takes two steps: a swipe only flags its row, and
 * that row is sent and removed on the next realDelete call, from a later swipe or from onDestroy.
 * Every request carries the session token from SerifulStelar.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;

import org.json.JSONException;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityNotification;
import ro.daldalio.virtualcard.adapters.NotificationAdapter;
import ro.daldalio.virtualcard.data.Notification;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.NotificationDataReceiver;
import ro.daldalio.virtualcard.utils.SwipeDismissListViewTouchListener;
import ro.daldalio.virtualcard.utils.Utils;

public class NotificationFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "NotificationFragment";

	public View rootView;
	public NotificationAdapter adapter;

	/**
	 * Created in onCreate and registered only between onResume and onPause, so broadcasts sent
	 * while the fragment is paused are not handled.
	 */
	BroadcastReceiver mMessageReceiver;

	ListView listView;

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

		Notification n = adapter.getItem(position);

		// Status 2 counts as read. An unread item sends a cmd_notif_read request and is set to 2
		// locally, so tapping it again sends nothing.
		if (n.user_status != 2) {
			GetDataService.getUrlContents("cmd_notif_read", Constants.WS_NOTIF_READ + SerifulStelar.token + "&id=" + n.id + "&type=" + n.type, null, getActivity());
			adapter.modifyUserStatus(position, 2);
			adapter.notifyDataSetChanged();

		}

		// The item's command and type are passed on whether or not it was already read; a
		// JSONException from that call is only printed.
		Bundle i = new Bundle();

		i.putString("notificationCommand", n.cmd);
		i.putInt("type", n.type);

		try {
			Log.e("hornet1234", "process3");
			Utils.processPushNotificationOLD1(getActivity(), i);
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu to be called, which adds the delete-all item.
		setHasOptionsMenu(true);

		// The cast requires the host to be a GeneralActionBarActivity; onResume further requires
		// it to be an ActivityNotification.
		mMessageReceiver = new NotificationDataReceiver((GeneralActionBarActivity) getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_notification, container, false);
		listView = (ListView) rootView.findViewById(R.id.listView);

		// The adapter starts with an empty list. This class only flags and removes items and never
		// adds them.
		adapter = new NotificationAdapter(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<Notification>());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);

		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(listView,
				new SwipeDismissListViewTouchListener.OnDismissCallback() {
					@Override
					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						// Positions arrive in descending order. realDelete runs first and can
						// remove earlier flagged rows, which shifts indices, so the item is
						// flagged at the position that getPosition looks up again. For example, if
						// row 3 is swiped while row 1 was already flagged and off screen, row 1 is
						// removed at once, and the swiped item is flagged at index 2.
						for (int position : reverseSortedPositions) {
							Notification n = adapter.getItem(position);
							realDelete(false);
							if (!n.deleted) {
								adapter.modifyDeleted(adapter.getPosition(n), true);
							}
						}
						adapter.notifyDataSetChanged();
					}
				}, "notification");
		// Both the touch listener and the scroll listener it makes are installed, so the swipe
		// helper sees scrolling as well as touches.
		listView.setOnTouchListener(touchListener);
		listView.setOnScrollListener(touchListener.makeScrollListener());

		return rootView;
	}

	@Override
	public void onResume() {

		((ActivityNotification) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.notification_list));
		// Rebuilds the activity's options menu so that this fragment's menu item is added.
		getActivity().supportInvalidateOptionsMenu();

		super.onResume();

		IntentFilter filter = new IntentFilter();
		// Each action matches a command name given to GetDataService; the receiver gets only
		// broadcasts with these actions.
		filter.addAction("cmd_notif_list");
		filter.addAction("cmd_notif_read");
		filter.addAction("cmd_offer_pn");
		filter.addAction("cmd_coupon_pn");
		filter.addAction("cmd_notif_del");
		filter.addAction("cmd_notif_feed");
		filter.addAction("cmd_notif_del_all");

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
		// Asked once the receiver is registered, so the cmd_notif_list reply cannot arrive before it.
		GetDataService.getUrlContents("cmd_notif_list", Constants.WS_NOTIF_LIST + SerifulStelar.token, null, getActivity());
	}

	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sends and removes every flagged item without animation, since the list is going away;
		// the last swiped row is deleted here.
		realDelete(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_notification, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.deleteList) {
			// Nothing is sent for an empty or not-yet-created adapter. The loader is stored in the
			// activity's pd field, which requires a GeneralActionBarActivity host.
			if (adapter != null && !adapter.isEmpty()) {
				String url = Constants.WS_NOTIF_DEL_ALL + SerifulStelar.token;

				((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());

				GetDataService.getUrlContents("cmd_notif_del_all", url, null, getActivity());
			}

			Log.d("delete", "click");
		}
		// The result from super is returned, so the item is not reported as handled here.
		return super.onOptionsItemSelected(item);
	}

	protected void realDelete(boolean noAnimation) {

		// The loop runs over a copy because adapter.remove below changes the adapter's own list
		// during the loop.
		ArrayList<Notification> all = new ArrayList<Notification>(adapter.getNotifications());

		for (int i = 0; i < all.size(); i++) {

			final Notification n = all.get(i);
			if (n.deleted) {
				// A collapsing row leaves the adapter when its animation ends, and its view gets its
				// height back then, before the list gives that view to another row.
				boolean animated = false;
				if (!noAnimation) {
					// The child index is the adapter position minus the first visible position;
					// for example, position 7 with 5 first visible gives child 2. A row that is
					// off screen gives null and is removed at once without animation.
					final View child = listView.getChildAt(adapter.getPosition(n) - listView.getFirstVisiblePosition());
					if (child != null) {
						final ViewGroup.LayoutParams lp = child.getLayoutParams();
						final int height = lp.height;
						// Collapses the row from its measured height to 0 over 100 ms by rewriting
						// its layout height on each frame. The original lp.height is kept in
						// height so it can be restored at the end.
						ValueAnimator animator = ValueAnimator.ofInt(child.getHeight(), 0).setDuration(100);
						animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								lp.height = (Integer) animation.getAnimatedValue();
								child.setLayoutParams(lp);
							}
						});
						animator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								lp.height = height;
								child.setLayoutParams(lp);
								adapter.remove(n);
								adapter.notifyDataSetChanged();
							}
						});
						animator.start();
						animated = true;
					}
				}
				// The delete request goes out immediately for each flagged item, whether or not
				// its removal is animated.
				GetDataService.getUrlContents("cmd_notif_del",
						Constants.WS_NOTIF_DEL + SerifulStelar.token + "&id=" + n.id + "&type=" + n.type, null, getActivity());
				if (!animated)
					adapter.remove(n);
			}
		}
	}
}
