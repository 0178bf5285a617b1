package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.Notification;

/**
 * The type Notification adapter.
 */
public class NotificationAdapter extends ArrayAdapter<Notification> {

	/**
	 * The Context.
	 */
	Context context;

	/**
	 * The M notification.
	 */
	ArrayList<Notification> mNotification;

	/**
	 * Instantiates a new Notification adapter.
	 *
	 * @param context       the context
	 * @param textViewResId the text view res id
	 * @param objects       the objects
	 */
	public NotificationAdapter(Context context, int textViewResId, ArrayList<Notification> objects) {
		// The super class gets no items. getItem, getCount and getPosition are overridden to read
		// mNotification, so that list is what the view shows.
		super(context, textViewResId);

		this.context = context;
		this.mNotification = objects;
	}

	/**
	 * The type View holder.
	 */
	public static class ViewHolder {
		/**
		 * The Title.
		 */
		TextView title, /**
		 * The Time.
		 */
		time, /**
		 * The Type.
		 */
		type, /**
		 * The Message.
		 */
		message;

		/**
		 * The List cell.
		 */
		LinearLayout list_cell;
		/**
		 * The Delete cell.
		 */
		RelativeLayout delete_cell;
		/**
		 * The Undo.
		 */
		Button undo;
		/**
		 * The Position.
		 */
		public int position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_notification, parent, false);

			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.list_cell = (LinearLayout) convertView.findViewById(R.id.list_cell);
			holder.delete_cell = (RelativeLayout) convertView.findViewById(R.id.delete_cell);
			holder.undo = (Button) convertView.findViewById(R.id.undo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Notification mNotificationItem = getItem(position);
		holder.position = position;

		holder.title.setText(mNotificationItem.supplier_name);
		holder.time.setText(mNotificationItem.formatDateForList());
		holder.type.setText(mNotificationItem.formatCmdType(getContext()));
		holder.message.setText(mNotificationItem.message);
		// Reset both cells first, because a recycled row may still show the deleted state of
		// another item.
		holder.delete_cell.setVisibility(View.GONE);
		holder.list_cell.setVisibility(View.VISIBLE);
		// Rebound on every bind so undo acts on this row's position, not on the position the
		// recycled view showed before.
		holder.undo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyDeleted(position, false);
				notifyDataSetChanged();
			}
		});

		if (mNotificationItem.deleted) {
			holder.delete_cell.setVisibility(View.VISIBLE);
			holder.list_cell.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public Notification getItem(int position) {
		return mNotification.get(position);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mNotification != null ? mNotification.size() : 0;
	}

	@Override
	public void add(Notification mNotification) {
		// The list changes first, so the change notice that super sends finds the new count.
		this.mNotification.add(mNotification);
		super.add(mNotification);
	}

	@Override
	public void remove(Notification mNotification) {
		this.mNotification.remove(mNotification);
		super.remove(mNotification);
	}

	/**
	 * Empty list.
	 */
	public void emptyList() {
		// Does not notify, so the caller must call notifyDataSetChanged for the list to redraw.
		mNotification.clear();
	}

	@Override
	public int getPosition(Notification item) {
		return mNotification.indexOf(item);
	}

	/**
	 * Modify user status.
	 *
	 * @param position    the position
	 * @param user_status the user status
	 */
	public void modifyUserStatus(int position, int user_status) {
		final Notification mNotificationItem = mNotification.get(position);
		mNotificationItem.user_status = user_status;
	}

	/**
	 * Modify deleted.
	 *
	 * @param position the position
	 * @param deleted  the deleted
	 */
	public void modifyDeleted(int position, boolean deleted) {
		final Notification mNotificationItem = mNotification.get(position);
		mNotificationItem.deleted = deleted;
	}

	/**
	 * Gets notifications.
	 *
	 * @return the notifications
	 */
	public ArrayList<Notification> getNotifications() {
		// Returns the live list, so changes made through it reach the adapter without any notify.
		return this.mNotification;
	}


	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay stable across inserts or removals.
		return position;
	}
}
