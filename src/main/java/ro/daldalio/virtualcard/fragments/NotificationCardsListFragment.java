/*
 * Lists the cards carried by a notification command and opens the offers screen for the card the
 * user taps. The command arrives as a JSON string in the fragment argument notificationCommand.
 * getListData parses its cards array into Card objects once, when the view is created, and
 * CardsListAdapter renders them. The fragment expects ActivityNotification as its host and
 * retitles that activity's action bar on each resume.
 */
package ro.daldalio.virtualcard.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.activities.ActivityCardOffers;
import ro.daldalio.virtualcard.activities.ActivityNotification;
import ro.daldalio.virtualcard.adapters.CardsListAdapter;
import ro.daldalio.virtualcard.data.Card;

public class NotificationCardsListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    View rootView;
    ListView listView;
    private CardsListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated fragment_feedback_list layout must contain a ListView with id listView.
        rootView = inflater.inflate(R.layout.fragment_feedback_list, container, false);
        listView = rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // The list data is parsed only here, so later changes to the arguments are not shown.
        adapter = new CardsListAdapter(getActivity(), R.layout.cards_list_cell, getListData(), this, null);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        // The cast requires ActivityNotification as the host activity.
        ActionBar bar = ((ActivityNotification) getActivity()).getSupportActionBar();
        bar.setTitle(R.string.alege_un_card);
        this.getActivity().supportInvalidateOptionsMenu();
        super.onResume();
    }

    public ArrayList<Card> getListData() {
        ArrayList<Card> myListData = new ArrayList<>();
        Bundle extras = getArguments();
        try {
            // Each card entry needs an int card and supplier and a string name and icon_id; the
            // card value serves as both the card id and the server card id.
            JSONObject object = new JSONObject(extras.getString("notificationCommand"));
            JSONArray cards = object.getJSONArray("cards");
            for(int i = 0; i < cards.length(); i++){
                JSONObject jsonCard = cards.getJSONObject(i);
                Card _card = new Card(jsonCard.getInt("card"), jsonCard.getString("name"));
                _card.setServerCardId(jsonCard.getInt("card"));
                _card.setSupplierId(jsonCard.getInt("supplier"));
                _card.setIconId(jsonCard.getString("icon_id"));
                myListData.add(_card);
            }

        } catch (JSONException e) {
            // A malformed entry stops parsing, but cards already added are kept, so the list may
            // be partial or empty.
            e.printStackTrace();
        }
        return myListData;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the tapped card back from the adapter by position and passes its server id as
        // cardId.
        CardsListAdapter cardsAdapter = (CardsListAdapter)listView.getAdapter();
        Card card = cardsAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ActivityCardOffers.class);
        intent.putExtra("cardId", card.getServerCardId());
        this.getActivity().startActivity(intent);
    }
}
