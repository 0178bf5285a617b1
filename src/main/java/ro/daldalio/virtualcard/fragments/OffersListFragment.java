/*
 * Shows offers in a two-column staggered grid that is filled page by page from the offers web
 * service, with filter bars for offer type, suppliers, categories and distance, plus a debounced
 * text search. Requests go out through GetDataService.getUrlContents under a command name.
 * OfferListDataReceiver picks up the matching local broadcast and routes it to setData, to the
 * offer details screen or to the save-toggle update. Paging state lives in pag and
 * mHasRequestedMore: getData sends the current page and then increments pag, while the flag blocks
 * further scroll-triggered loads until setData clears it. applyFilter rebuilds requestUrl from the
 * selection arrays through composeFiltersUrl and restarts from page 1. Nearby mode first needs a
 * location, taken from a recent cached fix or obtained through GPS and permission dialogs and
 * fused location updates, which click the nearby button again once a fix arrives.
 */
package ro.daldalio.virtualcard.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.RequestQueue;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.ResolvableApiException;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsRequest;
import com.huawei.hms.location.LocationSettingsResponse;
import com.huawei.hms.location.SettingsClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.activities.ActivityOffer;
import ro.daldalio.virtualcard.activities.ActivityRequestCard;
import ro.daldalio.virtualcard.adapters.OffersRecyclerAdapter;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.FilterObject;
import ro.daldalio.virtualcard.data.Offer;
import ro.daldalio.virtualcard.database.BannersTable;
import ro.daldalio.virtualcard.offline.TutorialActivity;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.BannerUtils;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.EasyTracker;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.MapBuilder;
import ro.daldalio.virtualcard.utils.SetActiveFragment;
import ro.daldalio.virtualcard.utils.SingleTapConfirm;
import ro.daldalio.virtualcard.utils.Utils;

/**
 * Implements the scroll, click, search and dialog listener interfaces itself, so this one instance
 * is handed to the adapter as its click listener. It is also set as the target fragment of every
 * ActionDialogFragment it shows, whose button callbacks come back to the onDialog methods below.
 */
public class OffersListFragment extends Fragment implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, View.OnClickListener, SetActiveFragment, SearchView.OnQueryTextListener, ActionDialogFragment.ActionDialogListner {


	public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
	private static final int MILLISECONDS_PER_SECOND = 1000;
	/**
	 * 1000 ms times 5 gives 5000 ms as the preferred gap between location updates.
	 */
	private static final long UPDATE_INTERVAL =
			MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
	private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
	/**
	 * 1000 ms times 1 gives 1000 ms, the shortest gap between updates the client is asked to
	 * accept.
	 */
	private static final long FASTEST_INTERVAL =
			MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Static, so one request object is shared by every instance of the fragment. The request
	 * lapses 20000 ms after updates are requested, and startLocalization sets that expiration
	 * again before each use.
	 */
	private static final LocationRequest mLocationRequest = LocationRequest.create()
			.setInterval(UPDATE_INTERVAL)
			.setSmallestDisplacement(0.0f) // meters
			.setExpirationDuration(20000) // millisecond
			.setFastestInterval(FASTEST_INTERVAL)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	/**
	 * Number of the next page to request. getData sends the current value and then increments it,
	 * so while page 1's response is being handled pag already equals 2. setData and the receiver
	 * test pag == 2 to recognise that first page.
	 */
	private int pag = 1;
	private StaggeredGridLayoutManager gridLayoutManager;
	private RecyclerView recyclerView;
	/**
	 * Each selection array runs parallel to its list: _supplierSelections[i] tells whether
	 * suppliersArray.get(i) is chosen. null means the list must be loaded again, and
	 * populateFilterLists fills a list only while its array is null so indexes stay aligned. The
	 * _tmp arrays are the copies handed to BaseFiltersFragment for editing.
	 */
	boolean[] _categoriesSelections, _supplierSelections, _tmpCategoriesSelections, _tmpSupplierSelections;
	/**
	 * Parsed with Gson from the filter keys of the first page's response; resetFilters clears them
	 * when the offer type changes.
	 */
	ArrayList<FilterObject> categoriesArray, suppliersArray, distancesArray;
	private OffersRecyclerAdapter recycleAdapter;
	/**
	 * distance holds the key of the chosen distance option, and 0 means no distance is sent. A
	 * positive cardId or supplierId narrows the list to that card or supplier and hides the filter
	 * bars. columnWidth is the pixel width given to each offer image.
	 */
	int distance, cardId, supplierId, columnWidth;
	/* "all", "saved" or "zone" */
	String offersType = "all";
	/**
	 * Sent URL-encoded as the text parameter; set by onQueryTextChange and emptied by
	 * resetFilters.
	 */
	String searchText = "";
	/**
	 * Offer that the last details, save-toggle or card request was made for; the receiver and
	 * onActivityResult update or remove this object when the answer comes back.
	 */
	Offer lastClicked;
	/**
	 * Used to debounce the search: each accepted change removes the pending runnable and posts it
	 * again.
	 */
	Handler searchHandler;
	Runnable searchRunnable;
	ArrayAdapter<FilterObject> distancesAdapter;
	View voffersType, vfiltersContainer;
	/**
	 * Registered for the three command actions in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver mMessageReceiver = new OfferListDataReceiver();
	private Location mCurrentLocation;
	/**
	 * True while a page request is outstanding. Both scroll listeners load more only while it is
	 * false, and setData clears it once a page has been handled.
	 */
	private boolean mHasRequestedMore;
	private Snackbar snackBar;
	private FusedLocationProviderClient fusedLocationProviderClient;
	private GestureDetector gestureDetector;
	/**
	 * Running sum of every vertical scroll delta since the view was created, compared against the
	 * filter container's height to keep the bars shown near the top.
	 */
	private int overallYScroll = 0;
	/**
	 * Stays false until the first onStart after onCreateView; see onStart.
	 */
	private boolean mStartedOnce;
	View rootView;
	/**
	 * Ends in "&pag=" so getData only has to append the page number. onCreate and applyFilter
	 * rebuild it with card, supplier and filter parameters placed before that suffix.
	 */
	String requestUrl = Constants.WS_OFFERS_LIST + SerifulStelar.token + "&pag=";
	RequestQueue requestQueue;

	public static OffersListFragment newInstance() {
		OffersListFragment fragment = new OffersListFragment();
		return fragment;
	}

   public OffersListFragment() {

   }

    /**
     * Reads the optional card and supplier ids from the arguments and narrows requestUrl to them
     * before any page is requested. For cardId 7 and supplierId 3 the URL becomes the list address
     * plus token, "&card=7", "&suppliers=3" and "&pag=", because the supplier part is spliced in
     * just before the page suffix.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and the search view gets wired.
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		if(args != null) {
			cardId = args.getInt("cardId", 0);
			supplierId = args.getInt("supplierId", 0);
		}
		if(cardId > 0) {
			requestUrl = Constants.WS_OFFERS_LIST + SerifulStelar.token + "&card=" + cardId + "&pag=";
		}
		if(supplierId > 0) {
			requestUrl = requestUrl.replace("&pag=", "&suppliers=" + supplierId + "&pag=");
		}

		FragmentActivity activity = getActivity();
		if (activity != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Half the screen width minus 10 dp of spacing, since the grid has two columns. On a
			// 1080 px wide screen at density 3 this gives 540 − 30 = 510 px.
			columnWidth = metrics.widthPixels / 2;
			/* exclude the spacing/padding from this dimension */
			columnWidth = columnWidth - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
			/* location client */
			fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity);
		}
		// The three actions are the same command names passed to GetDataService.getUrlContents in
		// getData, getOffer and toggleOffer, so the receiver sees the responses to all three
		// request kinds.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cmd_offers_list");
		filter.addAction("cmd_offer_details");
		filter.addAction("cmd_offer_save_toggle");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
	}

	/**
	 * Inflates the offers menu and makes this fragment the search view's query listener. The cast
	 * of the host to AppCompatActivity sits in a try block, so a failure only leaves a Crashlytics
	 * log line instead of ending menu creation.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.offers, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(this);
		try {
			AppCompatActivity act = (AppCompatActivity) getActivity();
			if (act != null) {
				ActionBar ab = act.getSupportActionBar();
				if (ab != null) {
					ab.setDisplayShowCustomEnabled(false);
				}
			}
		} catch(Exception e) {
			FirebaseCrashlytics.getInstance().log("OffersListFragment onCreateOptionsMenu getActivity not ok");
		}
	}

	public void onStart() {
		super.onStart();
		// The flag is cleared on every later start so paging can continue when the fragment comes back.
		if (mStartedOnce) {
			mHasRequestedMore = false;
		}
		// On the very first start after onCreateView the flag is kept, so the lock taken for the
		// initial request stays until setData releases it.
		mStartedOnce = true;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Builds the grid, its banners and listeners, and sends the first page request. In card or
	 * supplier mode the list banners, the zone header and all filter controls are left out.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_offers, container,
				false);
		vfiltersContainer = rootView.findViewById(R.id.filtersContainer);
		voffersType = rootView.findViewById(R.id.offersType);

		// The general view gets the "offers_list" banners inside the grid; card and supplier views
		// get an empty banner list.
		BannersTable bannersTable = new BannersTable(getActivity());
		bannersTable.open();
		ArrayList<Banner> bannersArray;
		if(cardId > 0 || supplierId > 0) {
			bannersArray = new ArrayList();
		} else {
			bannersArray = bannersTable.getBannersByType("offers_list", 5000);
		}

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		// Two vertical spans, matching columnWidth being half the screen width.
		gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		recycleAdapter = new OffersRecyclerAdapter(getActivity(), new ArrayList<Offer>(),this, bannersArray);
		recyclerView.setLayoutManager(gridLayoutManager);
		// Does three jobs on each scroll step: showing or hiding the filter bars, dismissing the
		// popup banner, and starting the next page load near the end of the list.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				overallYScroll = overallYScroll + dy;

				// While the total scroll is less than the filter container height the bars stay
				// shown. Further down, moving up by more than 2 px shows them and moving down by
				// more than 2 px hides them. With a 120 px container, a total of 80 px shows them;
				// at a total of 500 px a dy of −5 shows, 5 hides and 1 changes nothing.
				if (overallYScroll < vfiltersContainer.getHeight()) {
					// still near the top of the list
					show();
				} else if (dy < -2) {
					// recycler view scroll up
					show();
				} else if (dy > 2) {
					// recycler view scroll down
					hide();
				}
				if (snackBar != null && snackBar.isShown()) {
					snackBar.dismiss();
				}
				if(!mHasRequestedMore) {
					// Two slots because the layout manager has two spans and reports one position
					// per span.
					int[] lastVisibleItems = new int[2];
					gridLayoutManager.findLastCompletelyVisibleItemPositions(lastVisibleItems);
					// The larger of the two span positions is the lowest fully visible item. With
					// 40 items and positions 29 and 30, 30 >= 40 − 10, so the next page is
					// requested.
					int lastVisibleItem = Math.max(lastVisibleItems[0], lastVisibleItems[1]);
					int itemCount = recycleAdapter.getItemCount();
					if (lastVisibleItem >= itemCount - 10) {
						mHasRequestedMore = true;
						onLoadMoreItems();
					}
				}
				super.onScrolled(recyclerView, dx, dy);
			}
		});

		if(cardId > 0 || supplierId > 0) {
			// Card and supplier views have no zone header in the grid.
			recycleAdapter.setWithHeaderZone(false);
		}
		recyclerView.setAdapter(recycleAdapter);

		bannersTable.open();
		// When several popup banners exist one is picked at random and shown as a snackbar in the
		// middle content; the scroll listener dismisses it.
		ArrayList<Banner> bannersArray2 = bannersTable.getBannersByType("offers_list_popup", recycleAdapter.getItemCount());
		bannersTable.close();
		if (!bannersArray2.isEmpty()) {
			Banner banner = bannersArray2.get(0);
			if (bannersArray2.size() > 1) {
				banner = bannersArray2.get(new Random().nextInt(bannersArray2.size()));
			}
			CoordinatorLayout mainContent = rootView.findViewById(R.id.middleContent);
			snackBar = BannerUtils.createSnackBanner(mainContent, banner, getActivity(),requestQueue);
		}

		// The lock is taken before the first request so scrolling cannot start a second one.
		// mStartedOnce is reset so the onStart that follows does not release the lock early.
		mHasRequestedMore = true;
		mStartedOnce = false;
		getData();
		// Single taps on the nearby button are detected through SingleTapConfirm; touches the
		// detector does not report fall through to the button's normal handling.
		gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On a single tap, a cached SerifulStelar.lastLocation is reused only if its
				// accuracy is under 300 m and it is less than 300000 ms (five minutes) old;
				// performClick then runs onClick and switches to nearby offers. A 50 m fix taken
				// two minutes ago qualifies, a 400 m one does not.
				if (gestureDetector.onTouchEvent(event)) {
					/* single tap */
					if (SerifulStelar.lastLocation != null && SerifulStelar.lastLocation.getAccuracy() < 300.0f && (System.currentTimeMillis() - SerifulStelar.lastLocation.getTime()) < 300000) {
						mCurrentLocation = SerifulStelar.lastLocation; /* get location from the other fragment request */
						v.performClick();
					} else {
						FragmentActivity activity = getActivity();
						if (activity != null) {
							// With location services off, a dialog tagged "ShowGPSAlert" offers
							// the location settings, which onDialogPositiveClick opens.
							if (!Utils.isLocationEnabled(activity)) {
								//GPS is disabled
								ActionDialogFragment newFragment = new ActionDialogFragment();
								newFragment.setTargetFragment(OffersListFragment.this, 23);
								Bundle args = new Bundle();
								args.putString("message", getResources().getString(R.string.requires_gps));
								args.putString("buttonPositiveText", getResources().getString(R.string.open_location_settings));
								args.putString("buttonNeutralText", getResources().getString(R.string.Cancel));
								args.putBoolean("cancelable", true);
								args.putBoolean("buttonWithBorder", false);
								newFragment.setArguments(args);
								newFragment.show(getFragmentManager(), "ShowGPSAlert");
							} else {
								// Locating starts right away only if both fine and coarse
								// permission are granted; otherwise both are requested with code
								// 23, answered in onRequestPermissionsResult.
								if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
										ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
									/* goto localization */
									startLocalization();
								} else {
									/* request permissions */
									String aPermissions[] = {
											Manifest.permission.ACCESS_FINE_LOCATION,
											Manifest.permission.ACCESS_COARSE_LOCATION};
									/* callback -- requestPermissionsResult */
									requestPermissions(aPermissions, 23);
								}
							}
						}
					}
					// The tap is consumed, so without a usable cached fix the button is not
					// checked here and nearby mode waits for mLocationCallback to click it after a
					// fix.
					return true;
				}
				return false;
			}
		};
		// The three type buttons share onClick, which passes them on to onCheckedChanged; the
		// nearby one also goes through the touch gate above.
		rootView.findViewById(R.id.btnAllOffers).setOnClickListener(this);
		rootView.findViewById(R.id.btnSavedOffers).setOnClickListener(this);
		rootView.findViewById(R.id.btnNearbyOffers).setOnClickListener(this);
		rootView.findViewById(R.id.btnNearbyOffers).setOnTouchListener(onTouchListener);
		rootView.findViewById(R.id.feedback).setOnClickListener(this);
		if(cardId > 0 || supplierId > 0) {
			rootView.findViewById(R.id.filtersContainer).setVisibility(View.GONE);
			rootView.findViewById(R.id.btnDistanceFilter).setVisibility(View.GONE);
			rootView.findViewById(R.id.btnSuppliersFilter).setVisibility(View.GONE);
			rootView.findViewById(R.id.btnCategoriesFilter).setVisibility(View.GONE);
			rootView.findViewById(R.id.offersType).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.btnSuppliersFilter).setOnClickListener(this);
			rootView.findViewById(R.id.btnCategoriesFilter).setOnClickListener(this);
			rootView.findViewById(R.id.btnDistanceFilter).setOnClickListener(this);
		}

		// Created during onCreateView on the main thread, so the delayed search runs there too.
		// applyFilter(false) reloads without the loader dialog so typing is not interrupted.
		searchHandler = new Handler();
		searchRunnable = new Runnable() {
			@Override
			public void run() {
				applyFilter(false);
			}
		};

		return rootView;
	}

	/**
	 * Appends one page of offers from the "offers" array to the adapter, then hides the loader and
	 * releases the paging lock. Each image height is scaled to columnWidth keeping its aspect
	 * ratio: real_width 800 and real_height 600 at width 510 give 510 * 600 / 800 = 382 px after
	 * integer division. A missing real_height gives 0, and a missing real_width defaults to 1 so
	 * the division has a divisor.
	 */
	public void setData(JSONObject jsonObject) {
        Log.d("setData", "pag: " + pag);
		try {
			JSONArray offers = jsonObject.getJSONArray("offers");

			// pag == 2 marks the response to page 1, so the rows from any earlier filter are
			// dropped before the new ones are added.
			if (pag == 2 && recycleAdapter != null) {
				recycleAdapter.clear();
			}

			int i = 0;
			while(i < offers.length()) {
				JSONObject obj = offers.getJSONObject(i);
				Offer offer = new Offer(obj.getInt("id"),
						columnWidth,
						columnWidth * obj.optInt("real_height", 0) / obj.optInt("real_width", 1),
						obj.getString("name"),
						obj.getString("image_id"),
						obj.getString("supplier_name"),
						obj.getInt("saved"),
						obj.getInt("cards_number"),
						obj.getInt("can_apply_for_cards")
				);
				recycleAdapter.add(offer);
				i++;
			}
			// Only page 1 switches between the grid and the no-internet or no-offers prompts and
			// reloads the filter lists; an empty later page changes nothing on screen.
			if (pag == 2) {
				if (i > 0) {
					/* hide prompt - no offers - ids vs hidden/shown items */
					AppDelegate.swapViewsVisibility(rootView.findViewById(R.id.recyclerView), rootView.findViewById(R.id.noInternet));
					AppDelegate.swapViewsVisibility(rootView.findViewById(R.id.recyclerView), rootView.findViewById(R.id.noOffers));
					// process filters
					populateFilterLists(jsonObject);
				} else {
					/* display msg prompt for no offers - ids vs hidden/shown items */
					AppDelegate.swapViewsVisibility(rootView.findViewById(R.id.noOffers), rootView.findViewById(R.id.recyclerView));
				}
			}
		} catch (JSONException e) {
			// A parse error keeps the rows already added and still falls through, so the loader is
			// hidden and the lock released.
			e.printStackTrace();
		}
		// The host must be a GeneralActionBarActivity, since the result of getActivity is cast to
		// it directly.
		GeneralActionBarActivity act = (GeneralActionBarActivity) getActivity();
		if (act != null) {
			SerifulStelar.hideLoader(act.pd);
		}
		mHasRequestedMore = false;
	}

	/**
	 * Parses the supplier and category lists only while their selection arrays are null, so
	 * selections made earlier keep matching indexes; the distance list is replaced on every call.
	 * Any exception is swallowed, and a missing "suppliers" key stops before categories and
	 * distances are read.
	 */
	public void populateFilterLists(JSONObject offers) throws JsonSyntaxException {
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<FilterObject>>() {}.getType();

		try {
			if(_supplierSelections == null) {
				suppliersArray = gson.fromJson(offers.getJSONArray("suppliers").toString(), listType);
				_supplierSelections = new boolean[suppliersArray.size()];
				_tmpSupplierSelections = new boolean[suppliersArray.size()];
			}
			if(_categoriesSelections == null) {
				categoriesArray = gson.fromJson(offers.getJSONArray("categories").toString(), listType);
				_categoriesSelections = new boolean[categoriesArray.size()];
				_tmpCategoriesSelections = new boolean[categoriesArray.size()];
			}
			distancesArray = gson.fromJson(offers.getJSONArray("available_distances").toString(), listType);
		} catch (Exception e) {}
	}

	/**
	 * Same 10-item rule as the RecyclerView listener, for AbsListView callers: with first visible
	 * item 25, 8 visible and 40 in total, 33 >= 30 starts the next page.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		if (!mHasRequestedMore) {
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (lastInScreen >= totalItemCount - 10) {
				mHasRequestedMore = true;
				onLoadMoreItems();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	private void onLoadMoreItems() {
		getData();
	}

	/**
	 * Sends the request for the current page, then advances pag so the next call fetches the
	 * following page. Starting at pag 1, the URL ends in "&pag=1" and pag becomes 2.
	 */
	private void getData() {
		// A tracking event goes out for every request except page 1 of the "all" type.
		String workingUrl = requestUrl + pag;
		/* record tracker */
		if (!offersType.equals("all") || pag > 1) {
			EasyTracker tracker = EasyTracker.getInstance(getActivity());
			/* Build and send a hit. */
			tracker.send(MapBuilder.createEvent("offers", "list", offersType, pag).build());
		}

		pag++;
		// The response comes back as a "cmd_offers_list" broadcast handled by
		// OfferListDataReceiver, which calls setData.
		GetDataService.getUrlContents("cmd_offers_list", workingUrl, null, getActivity());
	}

	/**
	 * Routes clicks by view id. Grid children carry their adapter position as an Integer tag,
	 * which the action, share and row branches use to find the offer. The row check at the end
	 * sits outside the if-chain and is for views with no id (-1).
	 */
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		final FragmentActivity activity = getActivity();
		// The button's parent must be the type RadioGroup, as it is passed on with a cast.
		if (vId == R.id.btnSavedOffers || vId == R.id.btnNearbyOffers || vId == R.id.btnAllOffers) {
			/* Same handler for radiogroups as one of their rb is selected */
			onCheckedChanged((RadioGroup) v.getParent(), v.getId());
		} else if (vId == R.id.btnSuppliersFilter) {
			// There is nothing to choose from until page 1 has filled the supplier list.
			if (_supplierSelections == null || suppliersArray == null || suppliersArray.size() == 0) {
				return;
			}
			// The dialog edits a copy, so only onOk commits the change, and onCancel refreshes the
			// copy from the committed array.
			_tmpSupplierSelections = Arrays.copyOf(_supplierSelections, _supplierSelections.length);
			/* Build and send a hit. */
			EasyTracker tracker = EasyTracker.getInstance(getActivity());
			tracker.send(MapBuilder.createEvent("offers", "filter", "suppliers", 1L).build());
			/* build the filters fragment from the supplier array */
			BaseFiltersFragment filtersFragment = new BaseFiltersFragment();
			filtersFragment.names = suppliersArray;
			filtersFragment.selection = _tmpSupplierSelections;
			filtersFragment.listenrs = new BaseFiltersFragment.OnDone() {
				@Override
				public void onOk(boolean[] selections) {
					// Supplier and category filters exclude each other: confirming suppliers
					// clears every category choice, and the categories branch below does the
					// reverse.
					_supplierSelections = Arrays.copyOf(selections, selections.length);
					_categoriesSelections = new boolean[_categoriesSelections.length];
					applyFilter();
				}

				@Override
				public void onCancel() {
					_tmpSupplierSelections = Arrays.copyOf(_supplierSelections, _supplierSelections.length);
				}

				@Override
				public void onAll() {
					// "All" drops both supplier and category choices and reloads.
					_tmpSupplierSelections = new boolean[_supplierSelections.length];
					_supplierSelections = new boolean[_supplierSelections.length];
					_categoriesSelections = new boolean[_categoriesSelections.length];
					applyFilter();
				}
			};
			/* show the filters fragment */
			if (activity != null) {
				// The filter screen is added over R.id.container and put on the back stack so Back
				// closes it; commitAllowingStateLoss avoids an exception when the state is already
				// saved.
				FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.container, filtersFragment);
				fragmentTransaction.addToBackStack("");
				fragmentTransaction.commitAllowingStateLoss();
			}
		} else if (vId == R.id.btnCategoriesFilter) {
			// Same guards and flow as the supplier branch, applied to categories.
			if (_categoriesSelections == null || categoriesArray == null || categoriesArray.size() == 0) {
				return;
			}
			_tmpCategoriesSelections = Arrays.copyOf(_categoriesSelections, _categoriesSelections.length);
			/* Build and send a hit. */
			EasyTracker tracker = EasyTracker.getInstance(getActivity());
			tracker.send(MapBuilder.createEvent("offers", "filter", "categories", 1L).build());
			/* build the filters fragment from the category array */
			BaseFiltersFragment filtersFragment = new BaseFiltersFragment();
			filtersFragment.names = categoriesArray;
			filtersFragment.selection = _tmpCategoriesSelections;
			filtersFragment.listenrs = new BaseFiltersFragment.OnDone() {
				@Override
				public void onOk(boolean[] selections) {
					_categoriesSelections = Arrays.copyOf(selections, selections.length);
					_supplierSelections = new boolean[_supplierSelections.length];
					applyFilter();
				}

				@Override
				public void onCancel() {
					_tmpCategoriesSelections = Arrays.copyOf(_categoriesSelections, _categoriesSelections.length);
				}

				@Override
				public void onAll() {
					_tmpSupplierSelections = new boolean[_supplierSelections.length];
					_supplierSelections = new boolean[_supplierSelections.length];
					_categoriesSelections = new boolean[_categoriesSelections.length];
					applyFilter();
				}
			};
			/* show the filters fragment */
			if (activity != null) {
				FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.container, filtersFragment);
				fragmentTransaction.addToBackStack("");
				fragmentTransaction.commitAllowingStateLoss();
			}
		} else if (vId == R.id.btnDistanceFilter) {
			// The distance list arrives with page 1, so the button does nothing before that.
			if (distancesArray == null || distancesArray.size() == 0) {
				return;
			}
			/* Build and send a hit. */
			EasyTracker tracker = EasyTracker.getInstance(getActivity());
			tracker.send(MapBuilder.createEvent("offers", "filter", "distances", 1L).build());

			if (activity != null) {
				/* attach the entries with their data indexes */
				distancesAdapter = new ArrayAdapter<FilterObject>(activity, android.R.layout.select_dialog_item, distancesArray);
				// ArrayAdapter shows each FilterObject through its toString. Picking an item
				// stores its key in distance, closes the dialog and reloads the list with the
				// loader.
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.filtreaza_dupa_distanta)
						.setSingleChoiceItems(distancesAdapter, distanceIndex(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								FilterObject dataObject = distancesAdapter.getItem(item);
								if (dataObject != null) {
									distance = dataObject.key;
								}
								dialog.dismiss();
								applyFilter();
							}
						})
						.create();
				// The item whose key equals distance is shown as checked.
				dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				dialog.show();
			}
		} else if (vId == R.id.actionButton) {
			// The tag holds the offer's adapter position.
			lastClicked = recycleAdapter.getItem((Integer) v.getTag());
			if (lastClicked != null) {
				// An offer with no cards yet that belongs to a card opens the card request screen
				// if SerifulStelar.supplierCards holds that card and it can still be applied for.
				// Otherwise an error is shown and an exception is recorded in Crashlytics.
				if (lastClicked.cardsNumber == 0 && lastClicked.cardId > 0) {
					Card card = SerifulStelar.supplierCards.get(lastClicked.cardId);
					if (card != null && card.canApply()) {
						Intent i = new Intent(getActivity(), ActivityRequestCard.class);
						i.putExtra("id", lastClicked.cardId);
						startActivity(i);
					} else {
						if (activity != null) {
							SerifulStelar.showError(activity, activity.getString(R.string.momentan_nu_pot_fi_create_carduri_instant_la_acest_comerciant_));
						}
						FirebaseCrashlytics.getInstance().recordException(new Exception("Codurile de la cardul " + lastClicked.cardId + " s-au epuizat"));
					}
				} else if ((lastClicked.saved > 0 && offersType.equalsIgnoreCase("saved")) || lastClicked.saved == 0) {
					// A saved offer in the saved view is removed only after confirmation, and an
					// unsaved offer is saved at once; a saved offer in the other views is left as
					// it is.
					if (lastClicked.saved > 0 && offersType.equalsIgnoreCase("saved")) {
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
								.setTitle(R.string.atentie)
								.setMessage(getResources().getString(R.string.confirmDelete))
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										toggleOffer();
									}
								})
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								})
								.create();
						alertDialog.show();
					} else {
						toggleOffer();
					}
				}
			}
		} else if (vId == R.id.shareButton) {
			// The shared text is a fixed string followed by the offer id.
			Offer offer = recycleAdapter.getItem((Integer) v.getTag());
			if (offer != null) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mi_se_pare_interesanta_oferta) + offer.id);
				sendIntent.setType("text/plain");
				if (activity != null) {
					startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.distribuie)));
				}
			}
		} else if (vId == R.id.action) {
			// A banner tile carries its Banner as tag. Its action runs and the method returns, so
			// the row check below does not also open an offer.
			Object banner = v.getTag();
			if (banner != null) {
				BannerUtils.bannerProcessAction((Banner) banner, getActivity(), getView().getRootView());
				return; /* don't continue to opening offer */
			}
		} else if (vId == R.id.feedback) {
			Intent i = new Intent(getActivity(), ActivityFeedback.class);
			i.putExtra("preselected_menu", 3);
			startActivity(i);
		}
		// Offer rows have no id, so they reach here with -1 and open the details of the offer at
		// the tagged position.
		if(vId == -1) { /* offer row was pressed */
			Object tag = v.getTag();
			if(tag != null) {
				lastClicked = recycleAdapter.getItem((Integer) tag);
				if (lastClicked != null) {
					getOffer(lastClicked.id);
				}
			}
		}
	}

	/**
	 * Position of the distance option whose key equals distance, or -1 when none matches, which
	 * leaves no item checked. For keys 5, 10 and 25 and distance 10 it returns 1; distance 0 gives
	 * -1.
	 */
	private int distanceIndex() {
		for (int i = 0; i < distancesArray.size(); i++) {
			if (distancesArray.get(i).key == distance) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Asks the service to flip the saved state of lastClicked, which must be set before the call.
	 * The "cmd_offer_save_toggle" response then updates or removes that offer in the receiver.
	 */
	public void toggleOffer() {
		String workingUrl = Constants.WS_OFFER_SAVE_TOGGLE + lastClicked.id + "&token=" + SerifulStelar.token + "&filter=1";
		GeneralActionBarActivity act = (GeneralActionBarActivity) getActivity();
		if (act != null) {
			act.pd = SerifulStelar.showLoader(getActivity());
		}
		GetDataService.getUrlContents("cmd_offer_save_toggle", workingUrl,null,getActivity());
	}

	/**
	 * Adapter-view path to the same details request a row click makes.
	 */
	public void onItemClick(final AdapterView<?> parent, final View clickedView, final int position, final long id) {
		lastClicked = recycleAdapter.getItem(position);
		if (lastClicked != null) {
			getOffer(lastClicked.id);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FragmentActivity act = getActivity();
		if (act != null) {
			LocalBroadcastManager.getInstance(act).unregisterReceiver(mMessageReceiver);
		}
	}

	/**
	 * Updates stop on every pause and restart only through startLocalization.
	 */
	@Override
	public void onPause() {
		super.onPause();
		/* Stop location updates to save battery, but don't disconnect the client. */
		fusedLocationProviderClient.removeLocationUpdates(mLocationCallback)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
					}
		});
	}

	/**
	 * Requests one offer's details with the loader shown; the "cmd_offer_details" response opens
	 * ActivityOffer.
	 */
	public void getOffer(int id) {
		String workingUrl = Constants.WS_OFFER_DETAILS + id + "&token=" + SerifulStelar.token;
		GeneralActionBarActivity act = (GeneralActionBarActivity) getActivity();
		if (act != null) {
			act.pd = SerifulStelar.showLoader(act);
		}
		GetDataService.getUrlContents("cmd_offer_details", workingUrl,null,getActivity());
	}

	/**
	 * Loader variant used by the filter dialogs and the type buttons.
	 */
	public void applyFilter() {
		applyFilter(true);
	}

	/**
	 * Rebuilds requestUrl from the base address every time, so the card and supplier limits are
	 * added back by composeFiltersUrl. It then returns to page 1, takes the paging lock, empties
	 * the grid and requests the first page. With suppliers 4 and 9 and no other input, the request
	 * URL ends "&suppliers=4,9,&categories=&type=all&text=&pag=1".
	 */
	public void applyFilter(boolean showLoader) {
		requestUrl = Constants.WS_OFFERS_LIST + SerifulStelar.token;
		requestUrl += composeFiltersUrl();
		requestUrl += "&pag=";
		pag = 1;
		mHasRequestedMore = true;
		recycleAdapter.clear();
		if (showLoader) {
			GeneralActionBarActivity act = (GeneralActionBarActivity) getActivity();
			if (act != null) {
				act.pd = SerifulStelar.showLoader(act);
			}
		}
		getData();
	}

	/**
	 * Selected keys are joined with a trailing comma. For example, keys 4 and 9 give
	 * "&suppliers=4,9,". With no selection the parameter is sent empty. In supplier mode only the
	 * supplier is sent.
	 */
	public String composeFiltersUrl() {
		String strSupplierSelection = "";
		if(cardId > 0) strSupplierSelection += "&card=" + cardId;
		if(supplierId > 0) strSupplierSelection += "&suppliers=" + supplierId;
		StringBuilder builderS = new StringBuilder();
		// The null check in the loop condition skips the loop while the lists are not loaded.
		for (int i = 0; _supplierSelections != null && i < _supplierSelections.length; i++) {
			if (_supplierSelections[i]) {
				FilterObject bo = suppliersArray.get(i);
				builderS.append(bo.key);
				builderS.append(",");
			}
		}
		String sua = builderS.toString();

		StringBuilder builderC = new StringBuilder();
		for (int i = 0; _categoriesSelections != null && i < _categoriesSelections.length; i++) {
			if (_categoriesSelections[i]) {
				FilterObject bo = categoriesArray.get(i);
				builderC.append(bo.key);
				builderC.append(",");
			}
		}
		String sub = builderC.toString();
		// Coordinates are added only in zone mode and only when a cached location exists, and a
		// zero distance is left out. At 44.4, 26.1 with distance 5 this adds
		// "&lat=44.4&lon=26.1&distance=5".
		if (offersType.equalsIgnoreCase("zone") && SerifulStelar.lastLocation != null) {
			strSupplierSelection += "&lat=" + SerifulStelar.lastLocation.getLatitude();
			strSupplierSelection += "&lon=" + SerifulStelar.lastLocation.getLongitude();
			if (distance != 0) {
				strSupplierSelection += "&distance=" + distance;
			}
		}
		// In supplier mode the supplier was already added above, so the selection list is skipped.
		if(supplierId <= 0) strSupplierSelection += "&suppliers=" + sua;
		strSupplierSelection += "&categories=" + sub;
		strSupplierSelection += "&type=" + offersType;
		// Uri.encode escapes spaces and reserved characters in the search text.
		strSupplierSelection += "&text=" + Uri.encode(searchText);
		return strSupplierSelection;
	}

	/**
	 * Handles the answer to request code 23, used for the location permissions. A grant starts
	 * locating. When neither permission may show a rationale any more, the dialog tagged
	 * "RequestPermissionRationaleDialog" leads to the app's settings; otherwise the one tagged
	 * "RequestPermissionDialog" offers to ask again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (Constants.debug && Constants.debug_level >= 100) {
			Log.d(Constants.debug_tag, getClass().getSimpleName() + " onRequestPermissionsResult");
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		FragmentActivity activity = getActivity();
		switch (requestCode) {
			case 23:
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
					/* goto localization */
					startLocalization();
				} else if (activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					ActionDialogFragment newFragment = new ActionDialogFragment();
					newFragment.setTargetFragment(this, 23);
					Bundle args = new Bundle();
					args.putString("message", getResources().getString(R.string.ai_ales_sa_nu_mai_fi_intrebat_legat_de_optiunea_) + " " + Manifest.permission.ACCESS_FINE_LOCATION + "/" + Manifest.permission.ACCESS_COARSE_LOCATION + System.getProperty("line.separator") + getResources().getString(R.string.permisiune_necesara_pentru_oferte_in_apropiere));
					args.putString("buttonPositiveText", getResources().getString(R.string.setari));
					args.putString("buttonNeutralText", getResources().getString(R.string.inchide));
					args.putBoolean("cancelable", true);
					args.putBoolean("buttonWithBorder", false);
					newFragment.setArguments(args);
					newFragment.show(getFragmentManager(), "RequestPermissionRationaleDialog");
				} else if (activity != null) {
					ActionDialogFragment newFragment = new ActionDialogFragment();
					newFragment.setTargetFragment(this, 23);
					Bundle args = new Bundle();
					args.putString("message", getResources().getString(R.string.permisiune_necesara_pentru_oferte_in_apropiere) + ":" + " " + Manifest.permission.ACCESS_FINE_LOCATION + "/" + Manifest.permission.ACCESS_COARSE_LOCATION);
					args.putString("buttonPositiveText", getResources().getString(R.string.setari));
					args.putString("buttonNeutralText", getResources().getString(R.string.inchide));
					args.putBoolean("cancelable", true);
					args.putBoolean("buttonWithBorder", false);
					newFragment.setArguments(args);
					newFragment.show(getFragmentManager(), "RequestPermissionDialog");
				}
				break;
		}
	}

	/**
	 * Acts on the positive button by dialog tag: the location settings for the GPS prompt, a new
	 * permission request, or the app details settings page.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		if (Constants.debug && Constants.debug_level >= 100) {
			Log.d(Constants.debug_tag, getClass().getSimpleName() + " onDialogPositiveClick");
		}
		Activity activity = getActivity();
		String tag = dialog.getTag();
		if (tag != null) {
			switch (tag) {
				case "ShowGPSAlert":
					Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(i);
					break;
				case "RequestPermissionDialog": {
					String aPermissions[] = {
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION};
					/* callback -- onRequestPermissionsResult */
					requestPermissions(aPermissions, 23);
					break;
				}
				case "RequestPermissionRationaleDialog":
					if (activity != null) {
						// i was declared in the "ShowGPSAlert" case; switch cases share one scope
						// in Java, so it is reused here. The settings screen opens for this
						// package in a new task, kept out of recents and history.
						i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(i);
					}
					break;
			}
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		if (Constants.debug && Constants.debug_level >= 100) {
			Log.d(Constants.debug_tag, getClass().getSimpleName() + " onDialogNegativeClick");
		}
	}

	@Override
	public void onDialogNeutralClick(DialogFragment dialog) {
		if (Constants.debug && Constants.debug_level >= 100) {
			Log.d(Constants.debug_tag, getClass().getSimpleName() + " onDialogNeutralClick");
		}
	}

	/**
	 * Define a DialogFragment to display an error dialog.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		/* Global field to contain the error dialog */
		private Dialog mDialog = null;

		/* Default constructor */
		public ErrorDialogFragment() {
		}

		/* Set the dialog to display */
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		/* Return a Dialog to the DialogFragment. */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Returns the dialog stored by setDialog as it is, so setDialog has to be called
			// before the fragment is shown.
			return mDialog;
		}
	}

	/**
	 * Checks the device location settings against mLocationRequest. When they fit, location
	 * updates start on the main looper and are delivered to mLocationCallback. A failure with the
	 * resolvable status starts the system resolution on the host activity with request code 0.
	 */
	private void startLocalization() { // from requestPermissionsResult
		if (Constants.debug && Constants.debug_level >= 100) {
			Log.d(Constants.debug_tag, getClass().getSimpleName() + " startLocalization");
		}
		SettingsClient locationClient = LocationServices.getSettingsClient(getActivity());
		LocationSettingsRequest.Builder locationSettingsBuilder = new LocationSettingsRequest.Builder();
		// The request is static and shared, so the 20000 ms expiration is set again before each
		// start.
		mLocationRequest.setExpirationDuration(20000);
		locationSettingsBuilder.addLocationRequest(mLocationRequest);
		LocationSettingsRequest locationSettings = locationSettingsBuilder.build();
		Task<LocationSettingsResponse> locationSettingsResponseTask = locationClient.checkLocationSettings(locationSettings);
		locationSettingsResponseTask.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationResponse) {
				/* Register the listener with the Location Manager to receive location updates */
				Task<Void> mlocationUpdatesTask = fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
				mlocationUpdatesTask.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
					}
				});
			}
		});
		/* failure */
		locationSettingsResponseTask.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception exception) {
				/* status 6: the location settings can be fixed by the user */
				if (((ApiException) exception).getStatusCode() == 6) {
					ResolvableApiException rae = (ResolvableApiException) exception;
					try {
						rae.startResolutionForResult(getActivity(), 0);
					} catch (IntentSender.SendIntentException sie) {
					}
				}
			}
		});
	}

	/**
	 * Strips '#' characters, ignores unchanged text (case-insensitive) and one-character input,
	 * then debounces: each accepted change cancels the pending search and schedules a new one 500
	 * ms later. Typing "piz" then "pizz" within 500 ms sends one request for "pizz". Clearing the
	 * box gives an empty string, which is accepted and reloads without text.
	 */
	@Override
	public boolean onQueryTextChange(String searchText) {
		if(searchText != null) { /* in case # is pressed it will add # as search term */
			searchText = searchText.replace("#", "");
		}
		// The parameter shadows the field; this.searchText is the text last accepted.
		if (this.searchText.equalsIgnoreCase(searchText)) {
			/* same string will get another onQueryTextChange event */
			return false;
		}
		if (searchText == null || searchText.length() == 1) {
			return false;
		}
		this.searchText = searchText;
		searchHandler.removeCallbacks(searchRunnable);
		/* delay the request so it is sent once typing pauses */
		searchHandler.postDelayed(searchRunnable, 500);
		return false;
	}

	/**
	 * Returning false leaves submission to the SearchView's default handling; the search already
	 * runs while typing.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		/* do nothing */
		return false;
	}

	/**
	 * Receives the service's broadcasts; LocalBroadcastManager delivers them on the main thread,
	 * so views can be touched directly.
	 */
	class OfferListDataReceiver extends BroadcastReceiver {

		public OfferListDataReceiver() {

		}
		/*
		 * This is called whenever another fragment or component fires the sendBroadcast event
		 * it checks for results from server
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// message holds the raw response text, and cmd names the request kind it answers.
			String message = intent.getStringExtra("message");
			String passedCmd = intent.getStringExtra("cmd");

			// Responses that arrive after the host activity is gone or finishing are dropped.
			GeneralActionBarActivity act = (GeneralActionBarActivity) getActivity();
			if(act == null || act.isFinishing()) {
				return;
			}
			/* this object callee chain starts with an activity so hide the loader and show prompts  */
			String callerName = intent.getStringExtra("caller");
            // Only broadcasts whose caller extra matches the host activity's simple class name,
            // ignoring case, are handled, so responses to requests made from another activity are
            // skipped.
            if (!getActivity().getClass().getSimpleName().equalsIgnoreCase(callerName)) {
				return;
			}
			act.hideProgressDialog();

			// result defaults to 0 when the extra is absent.
			int serverResultCode = intent.getIntExtra("result", 0);
			JSONObject json;
			if (serverResultCode == GetDataService.RESULT_NO_INTERNET) {
				if(passedCmd.equalsIgnoreCase("cmd_offers_list")) {
					// Only a failed page 1 swaps in the no-internet prompt; the other commands
					// show an error message instead.
					if (pag == 2) {
						AppDelegate.swapViewsVisibility(rootView.findViewById(R.id.noInternet), rootView.findViewById(R.id.recyclerView));
					}
				} else {
					/* display msg prompt inside the bad connection fragment, turn button on again */
					SerifulStelar.showError(getActivity(), context.getString(R.string.aceasta_actiune_este_disponibila_doar_daca_sunteti_conectat_la_internet_));
				}
			}

			// Parsing still runs after a no-internet result. An unparsable message ends in the
			// catch below, and a missing "response" object ends the handling.
			try {
				json = new JSONObject(message);

				json = json.optJSONObject("response");
				if (json == null) {
					return;
				}
				if (passedCmd.equalsIgnoreCase("cmd_offers_list")) {
					setData(json);
				} else if (passedCmd.equalsIgnoreCase("cmd_offer_details")) {
					Intent i = new Intent(getActivity(), ActivityOffer.class);
					i.putExtra("offerDetails", json.toString());
					// A nested fragment lets its parent start the details screen, so the result is
					// delivered to the parent.
					if(getParentFragment() == null) {
						startActivityForResult(i, RESULT_OFFER_DETAILS);
					} else {
						getParentFragment().startActivityForResult(i, RESULT_OFFER_DETAILS);
					}
				} else if (passedCmd.equalsIgnoreCase("cmd_offer_save_toggle")) {
					// result 1 marks lastClicked as saved. result -1 means it was unsaved, so it
					// is removed from the grid and the filter lists are rebuilt from this
					// response, whose suppliers and categories keys populateFilterLists reads.
					if (json.optInt("result") == 1) {
						lastClicked.saved = 1;
					} else if (json.optInt("result") == -1) {
						/* Remove returned offer from the saved list */
						recycleAdapter.remove(lastClicked);
						/* Update other filters removed */
						_supplierSelections = null;
						// Nulling both arrays lets populateFilterLists parse fresh lists and drops
						// any current selection.
						_categoriesSelections = null;
						populateFilterLists(json);
						int count = recycleAdapter.getItemCount();

						// With fewer than 6 items left the bars are shown again, since the list
						// may be too short to scroll them back.
						if (count < 6) {
							/* show whole container with filters if fewer than 6 items */
							show();
						}
						// A count of 1 after the removal swaps in the no-offers prompt.
						if (count == 1) {
							/* no more items */
							rootView.findViewById(R.id.noOffers).setVisibility(View.VISIBLE);
							rootView.findViewById(R.id.recyclerView).setVisibility(View.GONE);
						}
					}
					// Redraws for either result.
					recycleAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Called when this page becomes the active one: records a tracking event, opens the tutorial
	 * once, and retries loading if the no-internet prompt is showing.
	 */
	@Override
	public void setActiveFragment(@NonNull FragmentActivity activity) {
		/* Build and send a hit. */
		EasyTracker tracker = EasyTracker.getInstance(activity);
		tracker.send(MapBuilder.createEvent("offers", "list", "active", 1L).build());
		/* show the offers types tutorial once */
		if (!SerifulStelar.offersTutorialShown) {
			/* set starting slide in tutorial activity */
			int offset_slides[] = {
					4
			};
			// The slides extra is an int array giving the tutorial's starting slide.
			Intent tutorialIntent = new Intent(activity, TutorialActivity.class);
			tutorialIntent.putExtra("slides", offset_slides);
			activity.startActivity(tutorialIntent);
			/* tell app tutorial is shown */
			try {
				// The flag is set before saving so that saveState stores it; failures are ignored.
				SerifulStelar.offersTutorialShown = true;
				FragmentActivity act = (FragmentActivity) getActivity();
				if (act != null) {
					((SerifulStelar) act.getApplication()).saveState();
				}
			} catch (Exception e) {
			}
		}
		try {
			/* if no Internet prompt displayed */
			if (rootView.findViewById(R.id.noInternet).getVisibility() == View.VISIBLE) {
				// Retries the current filters with the loader while the no-internet prompt is
				// visible.
				applyFilter(true);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Switches the offer type: all and nearby hide the delete control, saved shows it, and only
	 * nearby shows the distance button. Each switch clears the filters and the search text and
	 * reloads from page 1.
	 */
	public void onCheckedChanged(RadioGroup parent, int checkedId) {
		// Taps are ignored while the bars are hidden or being hidden.
		if (isHidden) {
			/* ignore while the filter bars are hidden */
			return;
		}
		if (parent.getId() == R.id.offersType) {
			if(checkedId == R.id.btnAllOffers) {
				offersType = "all";
				recycleAdapter.setShowDelete(false);
				rootView.findViewById(R.id.btnDistanceFilter).setVisibility(View.GONE);
			} else if(checkedId == R.id.btnSavedOffers) {
				offersType = "saved";
				recycleAdapter.setShowDelete(true);
				rootView.findViewById(R.id.btnDistanceFilter).setVisibility(View.GONE);
			} else if(checkedId == R.id.btnNearbyOffers) {
				offersType = "zone";
				recycleAdapter.setShowDelete(false);
				rootView.findViewById(R.id.btnDistanceFilter).setVisibility(View.VISIBLE);
			}
			/* clear the filters and reload the list */
			resetFilters();
			applyFilter(); /* pull data */
		}
	}

	/**
	 * Nulling the selections makes the next page 1 response reload the supplier and category
	 * lists.
	 */
	private void resetFilters() {
		_supplierSelections = null;
		_categoriesSelections = null;
		if(suppliersArray != null) suppliersArray.clear();
		if(categoriesArray != null) categoriesArray.clear();
		distance = 0;
		if(distancesArray != null) distancesArray.clear();
		searchText = "";
	}

	/**
	 * Request code passed to startActivityForResult for ActivityOffer and checked in
	 * onActivityResult.
	 */
	final static int RESULT_OFFER_DETAILS = 9565;

	/**
	 * ActivityOffer may return a "saved" extra, and -3 is the default when it is missing. When the
	 * returned value differs from lastClicked.saved, the offer is removed in the saved view or
	 * updated elsewhere. Any exception, such as one from missing result data, is swallowed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == RESULT_OFFER_DETAILS && resultCode == Activity.RESULT_OK) {
				int resultObj = data.getIntExtra("saved", -3);
				if (resultObj != -3) {
					if (resultObj != lastClicked.saved) {
						if (offersType.equalsIgnoreCase("saved")) {
							recycleAdapter.remove(lastClicked);
						} else {
							lastClicked.saved = resultObj;
						}
						recycleAdapter.notifyDataSetChanged();
					}
				}
			}
		} catch (Exception e) {}
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * Each fix is stored in SerifulStelar.lastLocation and triggers a click on the nearby button,
	 * which reloads the list in zone mode through onClick unless the bars are hidden. Updates stop
	 * once a fix is better than 300 m; coarser fixes reload the list and keep updates running. An
	 * 800 m fix reloads and continues; a later 40 m fix reloads and stops.
	 */
	LocationCallback mLocationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			if (locationResult != null) {
				mCurrentLocation = locationResult.getLastLocation();
				if (mCurrentLocation != null) {
					/* update local attribute with better location found */
					SerifulStelar.lastLocation = mCurrentLocation;
					/* update offers */
					rootView.findViewById(R.id.btnNearbyOffers).performClick();
					/* Stop location updates to save battery, but don't disconnect the client. */
					if(mCurrentLocation.getAccuracy() < 300.0){
						fusedLocationProviderClient.removeLocationUpdates(mLocationCallback)
								.addOnSuccessListener(new OnSuccessListener<Void>() {
									@Override
									public void onSuccess(Void aVoid) {
									}
								})
								.addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(Exception e) {
									}
						});
					}
				}
			}
		}
	};

	/**
	 * Set as soon as hide() starts, before its animation ends, so repeated scroll events do not
	 * restart it.
	 */
	boolean isHidden = false;

	public void hide() {
		if(isHidden) {
			return;
		}
		// clearAnimation cancels any running show animation before the slide-out starts.
		vfiltersContainer.clearAnimation();
		Animation anim1 = AnimationUtils.loadAnimation(getActivity(), R.anim.go_up);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The bars and their buttons become GONE only when the slide-out animation ends.
				vfiltersContainer.setVisibility(View.GONE);
				vfiltersContainer.findViewById(R.id.btnDistanceFilter).setVisibility(View.GONE);
				vfiltersContainer.findViewById(R.id.btnSuppliersFilter).setVisibility(View.GONE);
				vfiltersContainer.findViewById(R.id.btnCategoriesFilter).setVisibility(View.GONE);
			}
		});
		vfiltersContainer.startAnimation(anim1);


		voffersType.clearAnimation();
		Animation anim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.go_down);
		anim2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				voffersType.setVisibility(View.GONE);
				voffersType.findViewById(R.id.btnAllOffers).setVisibility(View.GONE);
				voffersType.findViewById(R.id.btnSavedOffers).setVisibility(View.GONE);
				voffersType.findViewById(R.id.btnNearbyOffers).setVisibility(View.GONE);
			}
		});
		voffersType.startAnimation(anim2);

		isHidden = true;
	}

	public void show() {
		if(!isHidden) {
			return;
		}
		// Card and supplier mode keep the bars hidden.
		if(cardId > 0 || supplierId > 0) {
			return;
		}

		vfiltersContainer.clearAnimation();
		Animation anim1 = AnimationUtils.loadAnimation(getActivity(), R.anim.go_up2);
		anim1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Visibility is restored when the slide-in starts, so the views are drawn while
				// they move in.
				vfiltersContainer.setVisibility(View.VISIBLE);
				// The distance button comes back only when the nearby option is checked.
				vfiltersContainer.findViewById(R.id.btnDistanceFilter).setVisibility( ((RadioGroup)voffersType).getCheckedRadioButtonId() == R.id.btnNearbyOffers ? View.VISIBLE : View.GONE);
				vfiltersContainer.findViewById(R.id.btnSuppliersFilter).setVisibility(View.VISIBLE);
				vfiltersContainer.findViewById(R.id.btnCategoriesFilter).setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		vfiltersContainer.startAnimation(anim1);


		voffersType.clearAnimation();
		Animation anim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.go_down2);
		anim2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				voffersType.setVisibility(View.VISIBLE);
				voffersType.findViewById(R.id.btnAllOffers).setVisibility(View.VISIBLE);
				voffersType.findViewById(R.id.btnSavedOffers).setVisibility(View.VISIBLE);
				voffersType.findViewById(R.id.btnNearbyOffers).setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		voffersType.startAnimation(anim2);

		isHidden = false;
	}
}
