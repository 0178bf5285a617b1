/*
 * Shows a list of FilterObject rows, each with an on/off flag, plus three buttons that report the
 * choice and close the fragment. The caller must set names, selection and, if it wants the result,
 * listenrs before the view is created. The selection array is shared by reference between the row
 * click handler, the adapter and the onOk callback, so a toggle is seen by all three without
 * copying.
 */
package ro.daldalio.virtualcard.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.FilterObject;

public class BaseFiltersFragment extends Fragment {

	ListView list;
	View rootView;
	/**
	 * One flag per entry in names, indexed by list position, so its length must be at least
	 * names.size() or a row click throws.
	 */
	boolean[] selection;
	ArrayList<FilterObject> names;

	TextView txtAll, txtOk, txtCancel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_filters_basic, container, false);
		list = (ListView) rootView.findViewById(R.id.list);
		txtAll = (TextView) rootView.findViewById(R.id.all);
		txtOk = (TextView) rootView.findViewById(R.id.ok);
		txtCancel = (TextView) rootView.findViewById(R.id.cancel);

		final FilterAdapterBasic adapter = new FilterAdapterBasic(getActivity(), 0, 0, names);
		// The adapter gets the same array object, so flipping an entry in the click handler and
		// calling notifyDataSetChanged is enough to redraw that row.
		adapter.selection = selection;
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selection[position] = !selection[position];
				adapter.notifyDataSetChanged();
			}
		});

		txtAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listenrs != null) {
					listenrs.onAll();
				}
				// The fragment pops itself off the back stack whether or not a listener is set.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listenrs != null) {
					listenrs.onCancel();
				}
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		txtOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listenrs != null) {
					listenrs.onOk(selection);
				}
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		return rootView;
	}

	/**
	 * Optional: when null the buttons still close the fragment but report nothing.
	 */
	public OnDone listenrs;

	public interface OnDone {
		void onAll();

		void onCancel();

		void onOk(boolean[] selection);
	}

}
