/*
 * Shows Feedback entries from its own ArrayList rather than the ArrayAdapter's internal list, so
 * getItem and getCount read that list, and add and remove change it before calling super for the
 * change notice. Each row shows supplier name, subject and message, hides the subject when it
 * matches the first feedback category, and swaps to an undo panel while the entry is marked
 * deleted. Status and deleted flags are edited through modifyUserStatus and modifyDeleted, which
 * send no notice themselves.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.graphics.Color;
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
import ro.daldalio.virtualcard.data.Feedback;
import ro.daldalio.virtualcard.data.Notification;

public class FeedbackAdapter extends ArrayAdapter<Feedback> {

    ArrayList<Feedback> mNotification;
    Context context;
    String defaultSubject;

    public FeedbackAdapter(Context context, int layoutResourceId, ArrayList<Feedback> list_cards) {
        // The super adapter gets no list; the overrides below serve all items from mNotification.
        super(context, layoutResourceId);

        this.context = context;
        this.mNotification = list_cards;
        // First entry of the feedback category array, compared case-insensitively to decide
        // whether the subject line is hidden.
        this.defaultSubject = context.getResources().getStringArray(R.array.feedbackCategoriesArray)[0];
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {

        ViewHolder holder;

        // A recycled row carries its ViewHolder as tag, so views are looked up only when a row is
        // first inflated.
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.row_feedback, parent, false);

            holder = new ViewHolder();


            holder.title = (TextView) row.findViewById(R.id.title);
            holder.subject = (TextView) row.findViewById(R.id.subject);
            holder.message = (TextView) row.findViewById(R.id.message);
            holder.list_cell = (LinearLayout) row.findViewById(R.id.list_cell);
            holder.delete_cell = (RelativeLayout) row.findViewById(R.id.delete_cell);
            holder.undo = (Button) row.findViewById(R.id.undo);

            row.setTag(holder);
        }else {
            holder = (ViewHolder) row.getTag();
        }

        Feedback f = getItem(position);
        holder.position = position;

        holder.title.setText(f.supplier_name);
        holder.subject.setText(f.subject);
        holder.message.setText(f.message);

        // Visibility and colors are reset on every bind because a recycled row keeps the state of
        // the entry it showed before.
        holder.subject.setVisibility(View.VISIBLE);
        if(f.subject.equalsIgnoreCase(defaultSubject)){

            holder.subject.setVisibility(View.GONE);
        }

        holder.delete_cell.setVisibility(View.GONE);
        holder.list_cell.setVisibility(View.VISIBLE);

        // Clears the deleted flag for this position and refreshes, so the row shows its content
        // again.
        holder.undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifyDeleted(position, false);
                notifyDataSetChanged();
            }
        });

        if(f.deleted){

            holder.delete_cell.setVisibility(View.VISIBLE);
            holder.list_cell.setVisibility(View.GONE);
        }else if(f.user_status != 2) {

            holder.list_cell.setBackgroundColor(Color.LTGRAY);

            holder.title.setTextColor(context.getResources().getColor(R.color.notification_gray));
            holder.subject.setTextColor(context.getResources().getColor(R.color.notification_gray));
            holder.subject.setBackgroundColor(Color.WHITE);
        }else{

            holder.list_cell.setBackgroundColor(Color.WHITE);

            holder.title.setTextColor(Color.BLACK);
            holder.subject.setTextColor(Color.BLACK);
            holder.subject.setBackgroundColor(Color.LTGRAY);
        }

        return row;
    }

    @Override
    public Feedback getItem(int position) {
        return mNotification.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return mNotification != null ? mNotification.size() : 0;
    }

    @Override
    public void add(Feedback object) {
        // The list changes first, so the change notice that super sends finds the new count.
        mNotification.add(object);
        super.add(object);
    }

    @Override
    public void remove(Feedback object){
        // Removes from the own list before super so the notice sees the new count.
        mNotification.remove(object);
        super.remove(object);
    }

    public int getPosition(Notification notification){
        return mNotification.indexOf(notification);
    }

    public void modifyUserStatus(int position, int user_status){
        mNotification.get(position).user_status = user_status;
    }

    /**
     * No change notice is sent here; the undo handler calls notifyDataSetChanged right after.
     */
    public void modifyDeleted(int position, boolean deleted){

        mNotification.get(position).deleted = deleted;
    }

    /**
     * Returns the live list, so edits through it change what the adapter shows after the next
     * notice.
     */
    public ArrayList<Feedback> getNotifications(){
        return mNotification;
    }

    public static class ViewHolder{
        TextView title;
        TextView subject;
        TextView message;
        LinearLayout list_cell;
        RelativeLayout delete_cell;
        Button undo;

        public int position;
    }
}
