/*
 * Lists the receipts stored for one card and opens screens to view a receipt or add a new one,
 * both with request code 15. The list is read from ReceiptsTable in initInterface, which runs when
 * the view is created and again whenever one of those screens returns RESULT_OK. Every returning
 * result also asks the receipts sync helper to try an upload.
 */
package ro.daldalio.virtualcard.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityAddReceipt;
import ro.daldalio.virtualcard.activities.ActivityViewReceipt;
import ro.daldalio.virtualcard.adapters.ReceiptsAdapter;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.Receipt;
import ro.daldalio.virtualcard.database.ReceiptsTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.sync.receipts.ReceiptsSyncHelper;

/**
 * Receipt list for one card. cardId must be set, or passed as the "cardId" argument, before
 * onCreate, because onCreate and initInterface both read it.
 */
public class CardBonuriListFragment extends Fragment {

	public int cardId;
	View rootView;

	ArrayList<Receipt> receipts;
	Card userCard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An argument overrides the field, and a missing "cardId" key keeps the preset field
		// value; getArguments() must not be null here.
		cardId = getArguments().getInt("cardId", cardId);
		// May be null if the id is not in the in-memory card map.
		userCard = SerifulStelar.userCards.get(cardId);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_card_receipts, container, false);

		initInterface();

		return rootView;
	}

	private void initInterface() {
		ReceiptsTable rt = new ReceiptsTable(getActivity());
		rt.open();
		UserCardsTable utc = new UserCardsTable(getActivity());
		utc.open();
		utc.fetchCardObj(cardId);
		utc.close();

		// The field is replaced on each rebuild, and the click handler reads the field, so
		// positions always index the list the adapter currently shows.
		receipts = rt.fetchReceiptsArray(cardId);
		rt.close();
		ListView list = (ListView) rootView.findViewById(R.id.list);
		ReceiptsAdapter adapter = new ReceiptsAdapter(getActivity(), 0, receipts);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent newIntent = new Intent(getActivity(), ActivityViewReceipt.class);
				// The receipt screens read the lowercase "cardid" extra, not the "cardId" argument
				// key this fragment uses.
				newIntent.putExtra("cardid", cardId);
				newIntent.putExtra("rid", receipts.get(position).id);
				// Both launches share code 15, so onActivityResult cannot tell a viewed receipt
				// from an added one and reloads the list for either.
				startActivityForResult(newIntent, 15);
			}
		});

		rootView.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent newIntent = new Intent(getActivity(), ActivityAddReceipt.class);
				newIntent.putExtra("cardid", cardId);
				startActivityForResult(newIntent, 15);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only code 15 with RESULT_OK reloads; a cancelled screen leaves the current list in
		// place.
		if (requestCode == 15 && resultCode == Activity.RESULT_OK)
			initInterface();

		// Runs for every result, including cancels and other request codes.
		ReceiptsSyncHelper.getInstance(getActivity()).tryToUpload();
	}
}
