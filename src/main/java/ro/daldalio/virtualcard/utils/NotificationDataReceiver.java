/*
 * Turns a broadcast carrying a server reply to a notification request into changes in the owning
 * activity. The "cmd" extra selects the handler, and the "message" extra is parsed as a JSON
 * object. Its "response" member carries the data, and an "error" member present instead leads to
 * an error dialog. A successful reply refills or empties the notification list fragment, updates
 * the shared unread counter on SerifulStelar, or starts the screen for an offer, coupon, feedback
 * entry, text page or card. The activity's loader is hidden before any command is handled, so the
 * sender is expected to show it before requesting.
 */
package ro.daldalio.virtualcard.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityCardOffers;
import ro.daldalio.virtualcard.activities.ActivityCuponView;
import ro.daldalio.virtualcard.activities.ActivityFeedbackView;
import ro.daldalio.virtualcard.activities.ActivityNotification;
import ro.daldalio.virtualcard.activities.ActivityOffer;
import ro.daldalio.virtualcard.activities.ActivityTerms;
import ro.daldalio.virtualcard.data.Notification;
import ro.daldalio.virtualcard.fragments.NotificationFragment;
import ro.daldalio.virtualcard.services.GetDataService;

public class NotificationDataReceiver extends BroadcastReceiver {
    /**
     * Activity that registered the receiver; its loader, resources, fragment manager and
     * startActivity serve every command handled below.
     */
    GeneralActionBarActivity activity;

    String TAG="NotificationDataReceiver";
    public NotificationDataReceiver(GeneralActionBarActivity activity) {
        this.activity=activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The reply arrives as raw JSON text, and "cmd" names the request that produced it.
        String resultString = intent.getStringExtra("message");
        Log.d(TAG, "onReceive" + resultString);
        String cmd=intent.getStringExtra("cmd");
        Log.d(TAG + "onReceive", cmd);
        // Hiding the loader before branching closes it whatever the outcome, including when
        // parsing later fails.
        SerifulStelar.hideLoader(activity.pd);
        // A missing result reads as 0. The no-internet case only adds a message, and processing
        // then continues with whatever text was sent.
        int result= intent.getIntExtra("result",0);
        if(result==GetDataService.RESULT_NO_INTERNET)
        {
            SerifulStelar.showError(activity,activity.getResources().getString(R.string.aceasta_actiune_este_disponibila_doar_daca_sunteti_conectat_la_internet_));
        }
        try {
            // A JSONException from parsing or from any required getter (getInt, getString,
            // getJSONArray) ends handling at the catch below, with nothing further shown.
            JSONObject jo = new JSONObject(resultString);
            // Commands are matched ignoring case, and an unlisted command falls through to the
            // final branch, which only reports an error member.
            if (cmd.equalsIgnoreCase("cmd_notif_list")) {
                // The list command needs "response" to be an array. A missing member or an object
                // in its place goes to the error branch.
                JSONArray response = jo.optJSONArray("response");
                if ( response!= null) {
                    Notification notif;
                    // The fragment is looked up by tag, and its adapter and rootView are used
                    // directly, so it must already be attached under "notificationFragment".
                    NotificationFragment notificationFragment = (NotificationFragment) activity.getSupportFragmentManager().findFragmentByTag("notificationFragment");

                    if (response != null) {
                        if (response.length() > 0) {
                            // Old rows are cleared before the new list is added. An empty
                            // reply clears the current rows and reveals the empty-state view.
                            notificationFragment.adapter.clear();
                            notificationFragment.adapter.emptyList();
                            for (int i = 0; i < response.length(); i++) {
                                // Each array element is cast straight to a JSON object.
                                JSONObject o = (JSONObject) response.get(i);
                                // The "cmd" member is read twice: here as an object for its
                                // "type", and again as a string for the notification's command
                                // text.
                                JSONObject cmdd = o.optJSONObject("cmd");
                                // Defaults apply when "supplier_id" is absent or JSON null: id 0
                                // and a fixed default name.
                                int supplierId=0;
                                String supplierName="VirtualCards";

                                // The supplier name is read only when an id is present, so a reply
                                // with a null id always gets the default name.
                                if(!o.isNull("supplier_id"))
                                {
                                    supplierId=o.getInt("supplier_id");
                                    supplierName=o.getString("supplier_name");
                                }

                                // Every field except the supplier pair is required. A missing one
                                // throws and stops the loop, and rows added before it stay in the
                                // adapter without a redraw.
                                notif = new Notification(o.getInt("id"), o.getString("message"), supplierName, o.getInt("user_status"), cmdd.getString("type"), o.getString("date"), o.getString("cmd"),supplierId,o.getString("message_extra"),o.getInt("type"));
                                notificationFragment.adapter.add(notif);
                            }
                            // A single notify after all adds redraws the list once rather than
                            // once per row.
                            notificationFragment.adapter.notifyDataSetChanged();
                        } else {
                            notificationFragment.adapter.clear();
                            notificationFragment.adapter.emptyList();
                            notificationFragment.adapter.notifyDataSetChanged();
                            View v1 = notificationFragment.rootView.findViewById(R.id.notification_none);
                            v1.setVisibility(View.VISIBLE);
                        }

                    }
                }
                else
                {
                    // When neither an array nor an error is present, nothing is shown.
                    JSONObject error = jo.optJSONObject("error");
                    if (error != null) {
                        SerifulStelar.showError(activity,activity.getResources().getString(R.string.server_error));
                    }
                }
            }
            else if(cmd.equalsIgnoreCase("cmd_notif_read")) {
                JSONObject response = jo.optJSONObject("response");


                if (response != null) {
                    // The shared unread count is replaced with the server's value, and a missing
                    // "unread" throws.
                    SerifulStelar.unreadNotifications = response.getInt("unread");

                } else {
                    JSONObject error = jo.optJSONObject("error");
                    if (error != null) {
                        SerifulStelar.showError(activity,activity.getResources().getString(R.string.server_error));
                    }
                }
            }
            else if(cmd.equalsIgnoreCase("cmd_offer_pn")) {
                JSONObject response = jo.optJSONObject("response");
                if (response != null) {
                    // The whole response object is handed on as its JSON text.
                    Intent intent2 = new Intent(activity, ActivityOffer.class);
                    intent2.putExtra("offerDetails", response.toString());
                    activity.startActivity(intent2);

                } else {
                    JSONObject error = jo.optJSONObject("error");
                    if (error != null) {

                        // Error code 905 shows the server's own message. Any other code, including
                        // a missing one (optInt gives 0), shows the expired-notification text.
                        if(error.optInt("code")==905) {

                            SerifulStelar.showError(activity,error.optString("message"));
                        }
                        else
                            SerifulStelar.showError(activity,activity.getResources().getString(R.string.aceasta_notificare_a_expirat_));
                    }
                }
            }
            else if(cmd.equalsIgnoreCase("cmd_coupon_pn")) {
                JSONObject response = jo.optJSONObject("response");
                if (response != null) {
                    // Only status 1 opens the coupon. A missing status reads as 0 and is shown as
                    // expired.
                    int couponStatus=response.optInt("user_coupon_status");
                    if(couponStatus!=1)
                    {
                        SerifulStelar.showError(activity,activity.getResources().getString(R.string.aceasta_notificare_a_expirat_));
                    }
                    else
                    {
                        Intent intent2 = new Intent(activity, ActivityCuponView.class);
                        intent2.putExtra("cupon", response.toString());
                        activity.startActivity(intent2);
                    }

                } else {
                    JSONObject error = jo.optJSONObject("error");
                    if (error != null) {
                        SerifulStelar.showError(activity,activity.getResources().getString(R.string.server_error));
                    }
                }
            }
            else if(cmd.equalsIgnoreCase("cmd_notif_del")) {
                JSONObject response = jo.optJSONObject("response");
                if (response != null) {


                } else {
                    JSONObject error = jo.optJSONObject("error");
                    if (error != null) {
                        SerifulStelar.showError(activity,activity.getResources().getString(R.string.server_error));
                    }
                }
            }
            else if(cmd.equalsIgnoreCase("cmd_notif_del_all")) {
                JSONObject response = jo.optJSONObject("response");
                if (response != null) {
                    // Deleting everything empties the list, reveals the empty-state view and
                    // zeroes the shared unread counter, so other screens read no unread items.
                    NotificationFragment notificationFragment = (NotificationFragment) activity.getSupportFragmentManager().findFragmentByTag("notificationFragment");
                    notificationFragment.adapter.clear();
                    notificationFragment.adapter.emptyList();
                    notificationFragment.adapter.notifyDataSetChanged();
                    View v1 = notificationFragment.rootView.findViewById(R.id.notification_none);
                    v1.setVisibility(View.VISIBLE);
                    SerifulStelar.unreadNotifications=0;

                } else {
                    JSONObject error = jo.optJSONObject("error");
                    if (error != null) {
                        SerifulStelar.showError(activity,activity.getResources().getString(R.string.server_error));
                    }
                }
            }
            else if(cmd.equalsIgnoreCase("cmd_feedback")) {
                JSONObject response = jo.optJSONObject("response");
                if (response != null) {
                    Intent intent2 = new Intent(activity, ActivityFeedbackView.class);
                    // Fields are copied as separate extras. The opt getters give 0 or "" for
                    // missing values, so the screen opens even with partial data.
                    intent2.putExtra("id",response.optInt("id"));
                    intent2.putExtra("message",response.optString("message"));
                    intent2.putExtra("reply",response.optString("reply"));
                    intent2.putExtra("supplier",response.optString("supplier"));
                    intent2.putExtra("supplier_id",response.optInt("supplier_id"));
                    intent2.putExtra("user_status",response.optInt("user_status"));
                    activity.startActivity(intent2);
                } else {
                    JSONObject error = jo.optJSONObject("error");
                    if (error != null) {
                        SerifulStelar.showError(activity,activity.getResources().getString(R.string.server_error));
                    }
                }
            }
            else if(cmd.equalsIgnoreCase("cmd_notif_feed")) {
                JSONObject response = jo.optJSONObject("response");
                if (response != null) {
                    // "message_extra" becomes the page body and "message" its title.
                    Intent intent2 = new Intent(activity, ActivityTerms.class);
                    intent2.putExtra("terms",response.optString("message_extra"));
                    intent2.putExtra("title",response.optString("message"));
                    activity.startActivity(intent2);
                } else {
                    JSONObject error = jo.optJSONObject("error");
                    if (error != null) {
                        SerifulStelar.showError(activity,activity.getResources().getString(R.string.server_error));
                    }
                }
            }
            else if(cmd.equalsIgnoreCase("cmd_notif_cards")) {
                JSONObject response = jo.optJSONObject("response");
                if (response != null) {
                    // The number of cards picks the outcome. Zero shows the expired text, one
                    // opens that card's offers by its "card" id, and two or more open the
                    // notification screen's card list with the full response.
                    JSONArray cards = response.getJSONArray("cards");
                    if (cards.length() == 0) {
                        SerifulStelar.showError(activity, activity.getResources().getString(R.string.notification_expire));
                    } else if (cards.length() == 1) {
                        JSONObject card = cards.getJSONObject(0);
                        Intent newIntent = new Intent(activity, ActivityCardOffers.class);
                        newIntent.putExtra("cardId", card.getInt("card"));
                        activity.startActivity(newIntent);
                    } else {
                        Intent newIntent = new Intent(context, ActivityNotification.class);
                        newIntent.putExtra("fragment", "cards_list");
                        // getString on an object member returns that object's JSON text, the same
                        // content as response.
                        newIntent.putExtra("notificationCommand", jo.getString("response"));
                        activity.startActivity(newIntent);
                    }
                } else {
                    JSONObject error = jo.optJSONObject("error");
                    if (error != null) {
                        SerifulStelar.showError(activity, activity.getResources().getString(R.string.server_error));
                    }
                }
            }
            else {
                // Unlisted commands only surface a server error.
                JSONObject error = jo.optJSONObject("error");
                if (error != null) {
                    SerifulStelar.showError(activity,activity.getResources().getString(R.string.server_error));
                }
            }
        } catch (JSONException e) {
            // Parse failures are printed and otherwise dropped.
            e.printStackTrace();
        }

    }
}
