/*
 * Shows a paged, filterable list of coupons and handles opening, saving and deleting them. Each
 * request goes out through GetDataService under a command name. The answer comes back as a local
 * broadcast, and CouponsListDataReceiver sends it to setData, populateFilterLists or the coupon
 * view according to that command. Scrolling, filtering and searching share the request URL, the
 * page counter pag and the flag mHasRequestedMore: applyFilter rebuilds the URL and restarts at
 * page one, and getData sends the current page and then advances pag. The nearby filter first gets
 * a device location from the fused location client, and its callback re-selects the nearby button
 * to reload.
 */
package ro.daldalio.virtualcard.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.util.Log;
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
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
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
import ro.daldalio.virtualcard.activities.ActivityCuponView;
import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.adapters.CuponRecyclerAdapter;
import ro.daldalio.virtualcard.adapters.FilterAdapter;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.data.Coupon;
import ro.daldalio.virtualcard.data.FilterObject;
import ro.daldalio.virtualcard.data.SupplierCategory;
import ro.daldalio.virtualcard.database.BannersTable;
import ro.daldalio.virtualcard.offline.TutorialActivity;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.BannerUtils;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.EasyTracker;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.ListSearchable;
import ro.daldalio.virtualcard.utils.MapBuilder;
import ro.daldalio.virtualcard.utils.SetActiveFragment;
import ro.daldalio.virtualcard.utils.SingleTapConfirm;
import ro.daldalio.virtualcard.utils.Utils;

/**
 * The fragment is the listener for its own buttons, the search box, list scrolling and the dialogs
 * it shows with target code 23. Most user input therefore arrives in onClick, onQueryTextChange
 * and the onDialog methods.
 */
public class CouponsListFragment extends Fragment implements ListSearchable, AdapterView.OnItemClickListener, View.OnClickListener, SetActiveFragment, SearchView.OnQueryTextListener,
        AbsListView.OnScrollListener, ActionDialogFragment.ActionDialogListner {
    /**
     * Seconds between regular location updates; multiplied into UPDATE_INTERVAL as 5 × 1000 = 5000
     * ms.
     */
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;

    /*
     * Constants for location update parameters
     */
    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;

    // The update interval
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND
            * UPDATE_INTERVAL_IN_SECONDS;

    // A fast interval ceiling
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;

    // Update interval in milliseconds
    private static final long FASTEST_INTERVAL =
            MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

    // Define an object that holds accuracy and frequency parameters
    private static final LocationRequest mLocationRequest;

    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    static {
        // The request is built once in this static block and shared by every instance, so later
        // changes to it, as in startLocalization, affect all of them.
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 5 seconds
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        // Set the fastest update interval to 1 second
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        // Set the distance between updates
        mLocationRequest.setSmallestDisplacement(0);
        // Updates stop after 20000 ms (20 s), even when no fix has been accurate enough for the
        // callback to remove itself.
        mLocationRequest.setExpirationDuration(20000);
    }


    /**
     * Created in onCreate from the host activity. Updates are started with it in startLocalization
     * and stopped in onPause and in the location callback.
     */
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Latest fix used by this fragment: either a copy of SerifulStelar.lastLocation when that fix
     * is fresh enough, or the last location of a location result.
     */
    private Location mCurrentLocation;
    /**
     * Running sum of vertical scroll deltas since the view was created; compared with the filter
     * bar height so the bar stays shown near the top.
     */
    private int overallYScroll = 0;
    View rootView;
    ListView distancesListView;
    /**
     * Set when a page is requested so repeated scroll events do not send duplicate
     * requests; each list response and onStart clear it.
     */
    boolean mHasRequestedMore = false;
    String filterString = "";
    /**
     * Set from the supplierId argument. 0, the value when the argument is missing, lists every
     * supplier; a positive value limits the list to that supplier and hides both filter bars.
     */
    int supplierId;

    View vfiltersContainer;
    View voffersType;

    FilterAdapter suppliersAdapter;
    FilterAdapter categoriesAdapter;
    ArrayAdapter<FilterObject> distancesAdapter;

    ArrayList<SupplierCategory> data;
    /**
     * Filter options from the server. The index of each entry matches the index in the matching
     * selection array.
     */
    ArrayList<FilterObject> suppliersArray, categoriesArray, distancesArray;

    /**
     * Next page number to request, not the last one loaded. getData sends pag and then increments
     * it, so after the first request of a list pag is 2.
     */
    int pag = 1;
    /**
     * Query text sent as the title parameter; updated while the user types and cleared when the
     * offers type changes.
     */
    String searchText = "";
    /**
     * One of all, saved or zone, set by the type buttons and sent as the type parameter; zone also
     * adds the coordinates.
     */
    String offersType = "all";
    /**
     * Coupon targeted by the latest open, save or delete request; the receiver updates it when the
     * answer arrives.
     */
    Coupon lastClicked;
    /**
     * Registered in onCreate and unregistered in onDestroy, so answers are handled for the whole
     * lifetime of the fragment, not only while it is visible.
     */
    BroadcastReceiver mMessageReceiver = new CouponsListDataReceiver();
    RequestQueue requestQueue;
    /**
     * Debounce pair for the search: the runnable reloads without a loader and is posted again on
     * each accepted text change.
     */
    Handler searchHandler;
    Runnable searchRunnable;
    private Snackbar snackBar;
    /**
     * Key chosen in the distance dialog. 0 means no distance parameter is sent.
     */
    int distance;

    /**
     * The default URL ends with &pag= so getData can append the page number. It reads the token
     * when the fragment object is constructed, and applyFilter replaces it with a URL that carries
     * the filters.
     */
    String requestUrl = Constants.WS_COUPONS_LIST + SerifulStelar.token + "&type=all&pag=";

    /**
     * Committed selections for suppliers and categories, null until a list response fills them.
     * The _tmp copies are what the filter screen edits, and they are copied back only on
     * confirmation.
     */
    boolean[] _supplierSelections;
    boolean[] _categoriesSelections;
    boolean[] _tmpSupplierSelections;
    boolean[] _tmpCategoriesSelections;

    public static CouponsListFragment newInstance() {
        CouponsListFragment fragment = new CouponsListFragment();
        return fragment;
    }

    protected Spinner categories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            supplierId = arguments.getInt("supplierId", 0);
        }
        // A positive supplier id replaces the default URL with one fixed to that supplier. For
        // example, id 12 gives ...&type=all&suppliers=12&pag=.
        if (supplierId > 0) {
            requestUrl = Constants.WS_COUPONS_LIST + SerifulStelar.token + "&type=all&suppliers=" + supplierId + "&pag=";
        }

        // Required so that onCreateOptionsMenu runs and the search field appears.
        setHasOptionsMenu(true);

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());


        // The actions are the command names this screen passes to GetDataService. Results for them
        // come back as local broadcasts, and the receiver also filters them by caller.
        IntentFilter filter = new IntentFilter();

        filter.addAction("cmd_coupons_list");
        filter.addAction("cmd_coupon_activate");
        filter.addAction("cmd_coupon_save");
        filter.addAction("cmd_coupon_delete");
        filter.addAction("cmd_coupon");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.offers, menu);

        // Locate and initialize SearchView
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Every text change in the search field goes to onQueryTextChange.
        searchView.setOnQueryTextListener(this);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    /**
     * ListView paging: when the last visible row is within 10 rows of the end, the next page is
     * requested once, until a response clears the flag. For example, with 30 rows, first 15 plus 5
     * visible gives 20 ≥ 30 − 10.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!mHasRequestedMore) {
            int lastInScreen = firstVisibleItem + visibleItemCount;
            if (lastInScreen >= totalItemCount - 10) {

                mHasRequestedMore = true;
                onLoadMoreItems();
            }
        }
    }

    /**
     * Sends the next page with the current URL and filters; the previous getData has already
     * advanced pag.
     */
    private void onLoadMoreItems() {
        getData();
    }

    private LinearLayoutManager gridLayoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_coupons, container, false);
        BannersTable table = new BannersTable(getActivity());

        table.open();
        // Banners of type coupons_list are given to the adapter together with an empty coupon
        // list; setData appends the pages later.
        ArrayList<Banner> banners = table.getBannersByType("coupons_list", 5000);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        gridLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        recycleAdapter = new CuponRecyclerAdapter(getActivity(), new ArrayList<Coupon>(), this, banners);
        recycleAdapter.setWithHeaderZone(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The filter bars stay shown while the total scroll is less than the bar height.
                // After that they follow the scroll direction: more than 2 px up per event shows
                // them, more than 2 px down hides them, and smaller moves change nothing. For
                // example, with a 120 px bar, a total of 80 shows; a total of 500 with dy 10
                // hides; a total of 500 with dy −1 keeps the current state.
                overallYScroll = overallYScroll + dy;
                if (overallYScroll < vfiltersContainer.getHeight()) {
                    show();
                } else if (dy < -2) {
                    show();
                } else if (dy > 2) {
                    hide();
                }

                // Any scroll dismisses the popup banner.
                if (snackBar != null && snackBar.isShown())
                    snackBar.dismiss();

                // RecyclerView paging uses the same rule as onScroll, based on the last fully
                // visible position. For example, with 40 items, last position 31 gives 31 ≥ 30 and
                // loads the next page. The flag blocks further requests until the response
                // arrives.
                if (!mHasRequestedMore) {
                    int lastInScreen = gridLayoutManager.findLastCompletelyVisibleItemPosition();
                    if (lastInScreen >= recycleAdapter.getItemCount() - 10) {
                        mHasRequestedMore = true;
                        onLoadMoreItems();
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        recyclerView.setAdapter(recycleAdapter);

        table.open();
        // Popup banners of type coupons_list_popup. When there are several, one is picked at
        // random for this view; with three, the index is 0, 1 or 2.
        ArrayList<Banner> popups = table.getBannersByType("coupons_list_popup", recycleAdapter.getItemCount());
        table.close();
        if (!popups.isEmpty()) {
            Banner banner = null;
            if (popups.size() > 1) {
                Random random = new Random();
                banner = popups.get(random.nextInt(popups.size()));
            } else {
                banner = popups.get(0);
            }
            // Kept in snackBar so that the scroll listener can dismiss it.
            snackBar = BannerUtils.createSnackBanner((CoordinatorLayout) rootView.findViewById(R.id.middleContent), banner, getActivity(), requestQueue);
        }


        rootView.findViewById(R.id.feedback).setOnClickListener(this);

        // Lists for a single supplier hide both bars. Their filter buttons get no listeners, and
        // hide() returns early for the same case.
        if (supplierId > 0) {
            rootView.findViewById(R.id.filtersContainer).setVisibility(View.GONE);
            rootView.findViewById(R.id.offersType).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.btnSuppliersFilter).setOnClickListener(this);
            rootView.findViewById(R.id.btnCategoriesFilter).setOnClickListener(this);
            rootView.findViewById(R.id.btnDistanceFilter).setOnClickListener(this);
        }

        // Created on the main thread here, so the debounced search runs on the main thread.
        searchHandler = new Handler();
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                applyFilter(false);
            }
        };
        // Loads the first page as soon as the view exists; scrolling requests the following pages.
        getData();

        // The nearby button gets this touch listener in addition to its click listener, so
        // choosing nearby offers can first obtain a location.
        gestureDetector = new GestureDetector(getActivity(), new SingleTapConfirm());
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap reported by the gesture detector is consumed here, so the button's normal
                // click does not run for it. The click only happens through performClick once a
                // location is available, either now or later from the location callback. Other
                // events return false and reach the button.
                if (gestureDetector.onTouchEvent(event)) {
                    // single tap
                    if (SerifulStelar.lastLocation != null && SerifulStelar.lastLocation.getAccuracy() < 300
                            && System.currentTimeMillis() - SerifulStelar.lastLocation.getTime() < 5 * 60 * 1000) {
                        // A shared fix is usable when its accuracy is under 300 metres and it is
                        // less than 5 × 60 × 1000 = 300000 ms old. For example, a 50 m fix from 2
                        // minutes ago is reused, but a fix from 10 minutes ago is not.
                        mCurrentLocation = SerifulStelar.lastLocation;
                        v.performClick();
                    } else {

                        FragmentActivity fa = getActivity();
                        if (fa != null) {
                            boolean gpsEnabled = Utils.isLocationEnabled(fa);
                            // With location services off, a dialog tagged ShowGPSAlert offers the
                            // system location settings; onDialogPositiveClick handles its positive
                            // button by that tag.
                            if (!gpsEnabled) {
                                ActionDialogFragment enableGPSDialog = new ActionDialogFragment();
                                enableGPSDialog.setTargetFragment(CouponsListFragment.this, 23);
                                Bundle enableGPSDialogBundle = new Bundle();
                                enableGPSDialogBundle.putString("message", getResources().getString(R.string.requires_gps));
                                enableGPSDialogBundle.putString("buttonPositiveText", getResources().getString(R.string.open_location_settings));
                                enableGPSDialogBundle.putString("buttonNeutralText", getResources().getString(R.string.Cancel));
                                enableGPSDialogBundle.putBoolean("cancelable", true);
                                enableGPSDialogBundle.putBoolean("buttonWithBorder", false);
                                enableGPSDialog.setArguments(enableGPSDialogBundle);
                                enableGPSDialog.show(getFragmentManager(), "ShowGPSAlert");
                            } else {
                                // Updates start directly only when both fine and coarse
                                // permissions are granted. Otherwise the permission result arrives
                                // in onRequestPermissionsResult with code 23.
                                if (ContextCompat.checkSelfPermission(fa, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                        && ContextCompat.checkSelfPermission(fa, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    startLocalization();
                                } else {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 23);
                                }
                            }
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };

        // All three type buttons go through onClick to onCheckedChanged, which reads their parent
        // RadioGroup.
        rootView.findViewById(R.id.btnAllOffers).setOnClickListener(this);
        rootView.findViewById(R.id.btnSavedOffers).setOnClickListener(this);
        rootView.findViewById(R.id.btnNearbyOffers).setOnClickListener(this);
        rootView.findViewById(R.id.btnNearbyOffers).setOnTouchListener(gestureListener);

        // These are assigned after the scroll listener is added. The listener reads them only on
        // scroll events, which come after this method returns.
        vfiltersContainer = rootView.findViewById(R.id.filtersContainer);
        voffersType = rootView.findViewById(R.id.offersType);

        return rootView;
    }

    /**
     * Holds the intended state and is set when an animation starts, not when it ends, so repeated
     * scroll events do not restart the animation.
     */
    boolean isHidden = false;


    /**
     * Slides the filter bar up and the offers-type bar down, and removes both bars and their
     * buttons from the layout when each animation ends. clearAnimation first cancels any show
     * animation still running on the same view.
     */
    public void hide() {
        if (isHidden || supplierId > 0) return;

        vfiltersContainer.clearAnimation();
        Animation animUp = AnimationUtils.loadAnimation(getActivity(), R.anim.go_up);
        animUp.setAnimationListener(new Animation.AnimationListener() {


            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                vfiltersContainer.setVisibility(View.GONE);
                vfiltersContainer.findViewById(R.id.btnSuppliersFilter).setVisibility(View.GONE);
                vfiltersContainer.findViewById(R.id.btnCategoriesFilter).setVisibility(View.GONE);

            }

        });
        vfiltersContainer.startAnimation(animUp);

        voffersType.clearAnimation();
        Animation animDown = AnimationUtils.loadAnimation(getActivity(), R.anim.go_down);
        animDown.setAnimationListener(new Animation.AnimationListener() {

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
        voffersType.startAnimation(animDown);
        isHidden = true;
    }

    /**
     * Reverse of hide. The views are made visible when each animation starts, so they are drawn
     * while they slide back.
     */
    public void show() {
        if (!isHidden) return;
        vfiltersContainer.clearAnimation();
        Animation animUp = AnimationUtils.loadAnimation(getActivity(), R.anim.go_up2);
        animUp.setAnimationListener(new Animation.AnimationListener() {


            @Override
            public void onAnimationStart(Animation animation) {
                vfiltersContainer.setVisibility(View.VISIBLE);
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
        vfiltersContainer.startAnimation(animUp);

        voffersType.clearAnimation();
        Animation animDown = AnimationUtils.loadAnimation(getActivity(), R.anim.go_down2);
        animDown.setAnimationListener(new Animation.AnimationListener() {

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
        voffersType.startAnimation(animDown);

        isHidden = false;
    }


    @Override
    public void onItemClick(AdapterView<?> l, View item, int position, long id) {
        // ListView click path: requests the full coupon for the clicked row with its user coupon
        // id, and the cmd_coupon answer opens ActivityCuponView. The loader shown here is hidden
        // by the receiver.
        lastClicked = (Coupon) l.getAdapter().getItem(position);

        String url = Constants.WS_COUPON + lastClicked.id + "&user_coupon=" + lastClicked.userCouponId + "&token=" + SerifulStelar.token;

        GetDataService.getUrlContents("cmd_coupon", url, null, getActivity());
        ((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop location updates while the fragment is paused.
        fusedLocationProviderClient.removeLocationUpdates(mLocationCallback).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        // Clears a page request left pending across a stop, so scrolling can request pages again.
        mHasRequestedMore = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends the current page, then advances pag. Tracking is skipped only for the first page of
     * type all: all page 1 is not tracked, while saved page 1 and all page 3 are.
     */
    public void getData() {

        if (!offersType.equals("all") || pag > 1) {
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("coupons", "list", offersType, pag).build());
        }

        GetDataService.getUrlContents("cmd_coupons_list", requestUrl + pag, null, getActivity());
        pag++;
    }

    public void applyFilter() {
        // Same reload as applyFilter(true), which shows the loader.
        applyFilter(true);
    }

    /**
     * Restarts the list with the current filters. The URL is rebuilt from base, token and filters,
     * pag goes back to 1 and the adapter is emptied. mHasRequestedMore is set so that scroll
     * events on the emptied list do not request another page before the first answer arrives;
     * setData clears it.
     */
    public void applyFilter(boolean showLoader) {
        requestUrl = Constants.WS_COUPONS_LIST + SerifulStelar.token;
        requestUrl += composeFiltersUrl();
        requestUrl += "&pag=";
        pag = 1;
        mHasRequestedMore = true;

        if (recycleAdapter != null) recycleAdapter.clear();
        if (showLoader)
            ((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());
        getData();
    }

    /**
     * Builds the query string from the selected supplier and category keys, the location for type
     * zone, the type and the encoded search text. For example, suppliers 4 and 9 selected, no
     * categories, type all and an empty search give &suppliers=4,9,&categories=&type=all&title= —
     * each key keeps a trailing comma.
     */
    public String composeFiltersUrl() {
        String url = "";
        String suppliers = "";
        String categories = "";

        if (_supplierSelections != null) {
            // Selection index i refers to suppliersArray entry i; populateFilterLists sizes both
            // together.
            for (int i = 0; i < _supplierSelections.length; i++) {
                if (_supplierSelections[i]) {
                    suppliers += suppliersArray.get(i).key + ",";
                }
            }
        }

        if (_categoriesSelections != null) {
            for (int i = 0; i < _categoriesSelections.length; i++) {
                if (_categoriesSelections[i]) {
                    categories += categoriesArray.get(i).key + ",";
                }
            }
        }

        // Coordinates are sent only for type zone and only once a location is known. A distance of
        // 0 leaves out the distance limit.
        if (offersType.equalsIgnoreCase("zone") && SerifulStelar.lastLocation != null) {
            url += "&lat=" + SerifulStelar.lastLocation.getLatitude();
            url += "&lon=" + SerifulStelar.lastLocation.getLongitude();
            if (distance != 0) url += "&distance=" + distance;
        }
        // On a single-supplier list, the fixed supplier replaces any selection and filter=-1 is
        // added.
        if (supplierId > 0) {
            url += "&filter=-1&suppliers=" + supplierId;
        } else {
            url += "&suppliers=" + suppliers;
        }

        url += "&categories=" + categories;
        url += "&type=" + offersType;
        // Uri.encode escapes the search text so it cannot split the query; for example, "pizza &
        // co" becomes pizza%20%26%20co.
        url += "&title=" + Uri.encode(searchText);

        return url;
    }

    private CuponRecyclerAdapter recycleAdapter;
    private RecyclerView recyclerView;

    /**
     * Drops the selections and option lists so the next first-page answer rebuilds them for the
     * new type; distance and search text are cleared as well.
     */
    private void resetFilters() {
        _supplierSelections = null;
        _categoriesSelections = null;

        if (suppliersArray != null) suppliersArray.clear();
        if (categoriesArray != null) categoriesArray.clear();


        distance = 0;
        if (distancesArray != null) distancesArray.clear();

        searchText = "";

    }

    /**
     * Maps the tapped type button to all, saved or zone, clears the filters and reloads. Events
     * from any other group change nothing.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        boolean clearData = true;
        if (group.getId() == R.id.offersType) {
            if (checkedId == R.id.btnAllOffers) {
                offersType = "all";
                if (recycleAdapter != null) {
                    recycleAdapter.setShowDelete(true);
                }
            } else if (checkedId == R.id.btnSavedOffers) {
                offersType = "saved";
                if (recycleAdapter != null) {
                    recycleAdapter.setShowDelete(true);
                }
            } else if (checkedId == R.id.btnNearbyOffers) {
                offersType = "zone";
                if (recycleAdapter != null) {
                    recycleAdapter.setShowDelete(true);
                }
            }

            resetFilters();

        } else {
            clearData = false;
        }
        if (clearData) {
            applyFilter();
        }
    }


    public void showNoInternetConnection() {
        // Shows the no-internet view in place of the list.
        AppDelegate.swapViewsVisibility(rootView.findViewById(R.id.noInternet), rootView.findViewById(R.id.recyclerView));
    }


    /**
     * Appends one page of coupons parsed with Gson. pag == 2 marks the answer to the first page,
     * because getData has already advanced pag from 1 to 2. On that page the old rows are cleared,
     * the list or the empty view is shown, and the filter lists are filled.
     */
    public void setData(String data) {
        // Cleared first so that paging can continue even when the parsing below fails.
        mHasRequestedMore = false;
        // Any failure, including an answer without a coupons array, is caught and printed, and the
        // rows stay as they were.
        try {
            JSONObject jsonObj = new JSONObject(data);
            JSONArray jsonArray = jsonObj.optJSONArray("coupons");
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<Coupon>>() {
            }.getType();
            if (pag == 2) {
                if (recycleAdapter != null) {
                    recycleAdapter.clear();
                }
            }
            ArrayList<Coupon> newItems = gson.fromJson(jsonArray.toString(), listType);
            if (recycleAdapter != null) {
                for (Coupon coupon : newItems) recycleAdapter.add(coupon);
            } else {
                BannersTable table = new BannersTable(getActivity());
                table.open();
                ArrayList<Banner> banners = table.getBannersByType("coupons_list", 5000);
                table.close();
                recycleAdapter = new CuponRecyclerAdapter(getActivity(), new ArrayList<Coupon>(), this, banners);
                recyclerView.setAdapter(recycleAdapter);
            }
            if (newItems.size() == 0) {
                if (recycleAdapter != null) {
                    recycleAdapter.getItemCount();
                }
            }

            // Only the first page chooses between the list and the no-offers view; an empty later
            // page keeps the rows already shown.
            if (pag == 2) {
                if (newItems.size() > 0) {
                    AppDelegate.swapViewsVisibility(rootView.findViewById(R.id.recyclerView), rootView.findViewById(R.id.noInternet));
                    AppDelegate.swapViewsVisibility(rootView.findViewById(R.id.recyclerView), rootView.findViewById(R.id.noOffers));

                    populateFilterLists(jsonObj);
                } else {
                    AppDelegate.swapViewsVisibility(rootView.findViewById(R.id.noOffers), rootView.findViewById(R.id.recyclerView));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * The lists and their selection arrays are built together, only when the selections are null,
     * so a later page keeps the indexes that the selections refer to. A failure is logged to
     * Crashlytics and can leave suppliers updated but categories or distances unchanged.
     */
    public void populateFilterLists(JSONObject jsonObj) throws JsonSyntaxException, JSONException {
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<FilterObject>>() {
        }.getType();

        try {
            if (_supplierSelections == null) {
                suppliersArray = gson.fromJson(jsonObj.getJSONArray("suppliers").toString(), listType);
                int savedActiveSuppliers = suppliersArray.size();
                _supplierSelections = new boolean[savedActiveSuppliers];
                _tmpSupplierSelections = new boolean[savedActiveSuppliers];
            }
            if (_categoriesSelections == null) {
                categoriesArray = gson.fromJson(jsonObj.getJSONArray("categories").toString(), listType);
                int savedActiveCategories = categoriesArray.size();
                _categoriesSelections = new boolean[savedActiveCategories];
                _tmpCategoriesSelections = new boolean[savedActiveCategories];
            }

            // Distances are replaced on every call, unlike suppliers and categories.
            distancesArray = gson.fromJson(jsonObj.getJSONArray("available_distances").toString(), listType);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Coupons populateFilterLists failed");
        }
    }


    /**
     * Request code for ActivityCuponView; onActivityResult reloads the list when the view returns
     * RESULT_OK.
     */
    final static int requestCode = 9564;

    /**
     * Handles every click by view id: the type buttons, the delete and save row buttons, the three
     * filter buttons, feedback, banner actions, and views without an id that carry a row position
     * tag.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSavedOffers || v.getId() == R.id.btnNearbyOffers || v.getId() == R.id.btnAllOffers) {
            onCheckedChanged((RadioGroup) v.getParent(), v.getId());
        } else if (v.getId() == R.id.delete) {
            // Row buttons carry their adapter position as an Integer tag.
            lastClicked = recycleAdapter.getItem((Integer) v.getTag());
            String url = Constants.WS_COUPON_DELETE + lastClicked.userCouponId + "&token=" + SerifulStelar.token + "&type=" + lastClicked.id + "&filter=1";

            GetDataService.getUrlContents("cmd_coupon_delete", url, null, getActivity());


        } else if (v.getId() == R.id.saveCoupon || v.getId() == R.id.save) {

            // A guest, meaning SerifulStelar.guest above 0, cannot save coupons and gets an error
            // message instead.
            if (SerifulStelar.guest > 0) {
                SerifulStelar.showError(getActivity(), getResources().getString(R.string.trebuie_sa_ai_cont_si_sa_fii_logat_pentru_a_putea_beneficia_de_cupoane));
                return;
            } else {
                lastClicked = recycleAdapter.getItem((Integer) v.getTag());
                // The save button toggles. A coupon with a positive user coupon id is already
                // saved and is deleted; otherwise it is saved, with the location added when one is
                // known.
                if (lastClicked.userCouponId > 0) {
                    String url = Constants.WS_COUPON_DELETE + lastClicked.userCouponId + "&token=" + SerifulStelar.token + "&type=" + lastClicked.id + "&filter=1";

                    GetDataService.getUrlContents("cmd_coupon_delete", url, null, getActivity());
                } else {
                    String url = Constants.WS_COUPON_SAVE + lastClicked.id + "&token=" + SerifulStelar.token;
                    if (SerifulStelar.lastLocation != null) {
                        url += "&lat=" + SerifulStelar.lastLocation.getLatitude() + "&long=" + SerifulStelar.lastLocation.getLongitude() + "&accuracy=" + SerifulStelar.lastLocation.getAccuracy();
                    }
                    GetDataService.getUrlContents("cmd_coupon_save", url, null, getActivity());
                }
            }
        } else if (v.getId() == R.id.btnSuppliersFilter) {

            // The filter screen opens only after a list answer has filled the options.
            if (_supplierSelections == null || suppliersArray == null || suppliersArray.size() == 0)
                return;


            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("coupons", "filter", "suppliers", pag).build());
            // The filter screen edits a copy, so cancelling leaves the committed selections as
            // they were.
            _tmpSupplierSelections = Arrays.copyOf(_supplierSelections, _supplierSelections.length);

            BaseFiltersFragment fragment = new BaseFiltersFragment();
            fragment.names = suppliersArray;
            fragment.selection = _tmpSupplierSelections;
            fragment.listenrs = new BaseFiltersFragment.OnDone() {

                @Override
                public void onOk(boolean[] _tmpS) {
                    // Choosing suppliers clears the category selections, so the two filters are
                    // never combined.
                    _supplierSelections = Arrays.copyOf(_tmpS, _tmpS.length);
                    _categoriesSelections = new boolean[_categoriesSelections.length];
                    applyFilter();
                }

                @Override
                public void onCancel() {
                    _tmpSupplierSelections = Arrays.copyOf(_supplierSelections, _supplierSelections.length);
                }

                @Override
                public void onAll() {
                    _tmpSupplierSelections = new boolean[_supplierSelections.length];
                    _supplierSelections = new boolean[_supplierSelections.length];
                    _categoriesSelections = new boolean[_categoriesSelections.length];
                    applyFilter();
                }
            };

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, fragment);
            ft.addToBackStack("");
            // commitAllowingStateLoss lets the screen open even after the activity state has been
            // saved; the transaction can then be lost when that state is restored.
            ft.commitAllowingStateLoss();
        } else if (v.getId() == R.id.btnCategoriesFilter) {
            if (_categoriesSelections == null || categoriesArray == null || categoriesArray.size() == 0)
                return;
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("coupons", "filter", "categories", pag).build());
            _tmpCategoriesSelections = Arrays.copyOf(_categoriesSelections, _categoriesSelections.length);

            BaseFiltersFragment fragment = new BaseFiltersFragment();
            fragment.names = categoriesArray;
            fragment.selection = _tmpCategoriesSelections;
            fragment.listenrs = new BaseFiltersFragment.OnDone() {

                @Override
                public void onOk(boolean[] _tmpC) {
                    // Choosing categories clears the supplier selections, as the supplier screen
                    // does for categories.
                    _categoriesSelections = Arrays.copyOf(_tmpC, _tmpC.length);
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

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, fragment);
            ft.addToBackStack("");
            ft.commitAllowingStateLoss();

        } else if (v.getId() == R.id.btnDistanceFilter) {

            if (distancesArray == null || distancesArray.size() == 0) return;

            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("coupons", "filter", "distances", pag).build());

            distancesAdapter = new ArrayAdapter<FilterObject>(getActivity(), android.R.layout.select_dialog_item, distancesArray);
            // Preselects the row whose key equals the current distance, and -1 leaves no row
            // selected. For example, keys 1, 5 and 10 with distance 5 preselect row 1.
            int checkedDistance = -1;
            for (int i = 0; i < distancesArray.size(); i++) {
                if (distancesArray.get(i).key == distance) checkedDistance = i;
            }
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.filtreaza_dupa_distanta)
                    .setSingleChoiceItems(distancesAdapter, checkedDistance, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking a row stores its key and reloads the list at once.
                            distance = distancesAdapter.getItem(which).key;
                            dialog.dismiss();
                            applyFilter();
                        }
                    })
                    .create();

            distancesListView = dialog.getListView();
            dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            dialog.show();

        } else if (v.getId() == R.id.feedback) {
            Intent intent = new Intent(getActivity(), ActivityFeedback.class);
            intent.putExtra("preselected_menu", 3);
            startActivity(intent);
        } else if (v.getId() == R.id.action) {
            // Banner views carry their Banner as tag; the return skips the id check below.
            Object tagObj = v.getTag();
            if (tagObj != null) {
                Banner banner = (Banner) tagObj;
                BannerUtils.bannerProcessAction(banner, getActivity(), getView().getRootView());
                return;
            }
        }


        // This check is outside the chain above. A view with no id (-1) that carries a row
        // position opens that coupon, as onItemClick does.
        if (v.getId() == -1) {
            Object tag = v.getTag();
            if (tag != null) {
                lastClicked = recycleAdapter.getItem((Integer) tag);
                if (lastClicked != null) {
                    String url = Constants.WS_COUPON + lastClicked.id + "&user_coupon=" + lastClicked.userCouponId + "&token=" + SerifulStelar.token;
                    GetDataService.getUrlContents("cmd_coupon", url, null, getActivity());
                    ((GeneralActionBarActivity) getActivity()).pd = SerifulStelar.showLoader(getActivity());
                }
            }
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Constants.debug && Constants.debug_level >= 100)
            Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FragmentActivity fa = getActivity();
        switch (requestCode) {
            case 23: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

                    // permission was granted
                    startLocalization();

                } else if (fa != null && !ActivityCompat.shouldShowRequestPermissionRationale(fa, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(fa, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // When the platform reports no rationale for either permission, the system
                    // will not ask again, so this dialog's positive button opens the app's
                    // settings page.
                    ActionDialogFragment requestPermissionDialogFragment = new ActionDialogFragment();
                    requestPermissionDialogFragment.setTargetFragment(this, 23);
                    Bundle message = new Bundle();
                    message.putString("message", getResources().getString(R.string.ai_ales_sa_nu_mai_fi_intrebat_legat_de_optiunea_) + " " + Manifest.permission.ACCESS_FINE_LOCATION + "/" + Manifest.permission.ACCESS_COARSE_LOCATION + System.getProperty("line.separator") + getResources().getString(R.string.permisiune_necesara_pentru_oferte_in_apropiere));
                    message.putString("buttonPositiveText", getResources().getString(R.string.setari));
                    message.putString("buttonNeutralText", getResources().getString(R.string.inchide));
                    message.putBoolean("cancelable", true);
                    message.putBoolean("buttonWithBorder", false);
                    requestPermissionDialogFragment.setArguments(message);
                    requestPermissionDialogFragment.show(getFragmentManager(), "RequestPermissionRationaleDialog");
                } else if (fa != null) {
                    // Otherwise this dialog's positive button asks for the permissions again.
                    ActionDialogFragment requestPermissionDialogFragment = new ActionDialogFragment();
                    requestPermissionDialogFragment.setTargetFragment(this, 23);
                    Bundle message = new Bundle();
                    message.putString("message", getResources().getString(R.string.permisiune_necesara_pentru_oferte_in_apropiere) + ": " + Manifest.permission.ACCESS_FINE_LOCATION + "/" + Manifest.permission.ACCESS_COARSE_LOCATION);
                    message.putString("buttonPositiveText", getResources().getString(R.string.setari));
                    message.putString("buttonNeutralText", getResources().getString(R.string.inchide));
                    message.putBoolean("cancelable", true);
                    message.putBoolean("buttonWithBorder", false);
                    requestPermissionDialogFragment.setArguments(message);
                    requestPermissionDialogFragment.show(getFragmentManager(), "RequestPermissionDialog");
                }
                break;
            }
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (Constants.debug && Constants.debug_level >= 100)
            Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onDialogPositiveClick");
        Activity a = getActivity();
        String tag = dialog.getTag();
        if (tag != null) {
            switch (tag) {
                case "ShowGPSAlert":

                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    break;
                case "RequestPermissionRationaleDialog":

                    if (a != null) {
                        // Opens this app's details page in the system settings, where permissions
                        // can be granted by hand. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that
                        // screen out of the back stack and the recent apps list.
                        Intent settigsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.getPackageName()));
                        settigsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        settigsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        settigsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        settigsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(settigsIntent);
                    }
                    break;
                case "RequestPermissionDialog":

                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 23);
                    break;
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        if (Constants.debug && Constants.debug_level >= 100)
            Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onDialogNegativeClick");
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        if (Constants.debug && Constants.debug_level >= 100)
            Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onDialogNeutralClick");
    }

    /**
     * Each fix becomes the shared SerifulStelar.lastLocation and clicks the nearby button, which
     * reloads the zone list with the new coordinates. Updates stop after the first fix under 300
     * metres; coarser fixes keep reloading the list until a fix is accurate enough or the request
     * expires.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                mCurrentLocation = locationResult.getLastLocation();
                if (mCurrentLocation != null) {
                    SerifulStelar.lastLocation = mCurrentLocation;
                    // performClick goes to onClick, not to the touch listener, so it does not ask
                    // for a location again.
                    rootView.findViewById(R.id.btnNearbyOffers).performClick();
                    if (mCurrentLocation.getAccuracy() < 300) {
                        fusedLocationProviderClient.removeLocationUpdates(mLocationCallback).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                            }
                        }).addOnFailureListener(new OnFailureListener() {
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
     * Checks the device location settings against the shared request. When the settings satisfy
     * it, updates start on the main looper, because the callback changes views.
     */
    private void startLocalization() {
        if (Constants.debug && Constants.debug_level >= 100)
            Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " startLocalization");
        SettingsClient settingsClient = LocationServices.getSettingsClient(getActivity());
        LocationSettingsRequest.Builder builder = null;
        builder = new LocationSettingsRequest.Builder();
        // Sets the 20000 ms expiration on the shared static request again before adding it.
        mLocationRequest.setExpirationDuration(20000);
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        // check the location settings before requesting updates
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            // resolution required
                            case 6:
                                try {
                                    //When result is returned, onActivityResult() of activity will be called.
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Request code 0 is not handled in this fragment's
                                    // onActivityResult. Other status codes, and a resolution that
                                    // cannot be started, leave location off.
                                    rae.startResolutionForResult(getActivity(), 0);

                                } catch (IntentSender.SendIntentException sie) {

                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Only the coupon view's request code is handled; any other code or result is ignored. When
     * the view was opened through a parent fragment, the parent receives the result instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
         * Handle results returned by the coupon view
         */
        switch (requestCode) {
            // If the result code is Activity.RESULT_OK, reload the list
            case CouponsListFragment.requestCode:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        applyFilter(true);
                        break;
                }
                break;
        }
    }

    /**
     * Shows the Dialog passed to setDialog; onCreateDialog returns null if none was set.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        // Global field to contain the error dialog
        private Dialog mDialog;

        // Default constructor. Sets the dialog field to null
        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }

        // Set the dialog to display
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }


    @Override
    public void search(String newText) {

    }

    // Debounce the search; single-character queries are ignored
    @Override
    public boolean onQueryTextChange(String newText) {
        // Text equal to the current search, ignoring case, sends nothing.
        if (searchText.equalsIgnoreCase(newText)) {
            return false;
        }
        // An empty text clears the search, and a text of 2 or more characters searches; a single
        // character keeps the previous search text. Each accepted change cancels the pending run
        // and schedules a new one 500 ms later. For example, when p, pi and piz are typed quickly,
        // p is ignored, pi is scheduled and then replaced, and one request with title=piz is sent.
        if (newText.length() == 0 || newText.length() > 1) {
            searchText = newText;
            searchHandler.removeCallbacks(searchRunnable);
            searchHandler.postDelayed(searchRunnable, 500);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView; the debounce has already sent the
        // query.
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    private GestureDetector gestureDetector;
    /**
     * Allows one delayed retry in setActiveFragment and is never reset.
     */
    boolean runnedOnce = false;

    /**
     * Runs when this screen becomes active. With no activity available, it retries once after 300
     * ms and returns on later attempts. Otherwise it tracks the activation, shows the coupons
     * tutorial on first use and reloads when the no-internet view is showing.
     */
    @Override
    public void setActiveFragment(FragmentActivity activity) {

        if (activity == null && getActivity() == null && runnedOnce == false) {
            runnedOnce = true;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    setActiveFragment(activity);
                }
            }, 300);

            return;
        } else if (activity == null && getActivity() == null) {
            return;
        }

        Context context = null;
        if (activity != null)
            context = activity;
        else if (getActivity() != null)
            context = getActivity();

        EasyTracker.getInstance(context).send(MapBuilder.createEvent("coupons", "list", "active", 1).build());

        // The tutorial flag is saved through the application state. Each save is tried on its own
        // because either activity reference may be null, and any failure is ignored.
        if (SerifulStelar.couponsTutorialShown == false) {
            int[] slides = {5};
            Intent intent = new Intent(context, TutorialActivity.class);
            intent.putExtra("slides", slides);
            context.startActivity(intent);
            SerifulStelar.couponsTutorialShown = true;
            try {
                ((SerifulStelar) activity.getApplication()).saveState();
            } catch (Exception ignored) {
            }
            try {
                ((SerifulStelar) getActivity().getApplication()).saveState();
            } catch (Exception ignored) {
            }
        }


        // Reloads only when the last first-page request failed for lack of internet. Before the
        // view exists, the lookup throws and the exception is ignored.
        try {
            if (rootView.findViewById(R.id.noInternet).getVisibility() == View.VISIBLE)
                applyFilter(true);
        } catch (Exception e) {
        }
    }



    /**
     * Handles the broadcast results of this screen's requests according to the cmd extra, and only
     * when the caller extra names the class of the current host activity.
     */
    class CouponsListDataReceiver extends BroadcastReceiver {
        public CouponsListDataReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("message");
            String cmd = intent.getStringExtra("cmd");

            GeneralActionBarActivity activity = ((GeneralActionBarActivity) getActivity());
            if (activity != null && !activity.isFinishing()) {
                String caller = intent.getStringExtra("caller");
                // Results for requests sent from another activity class are ignored.
                if (!activity.getClass().getSimpleName().equalsIgnoreCase(caller)) {
                    return;
                }

                // The loader is hidden for every result meant for this activity, failures
                // included.
                SerifulStelar.hideLoader(((GeneralActionBarActivity) getActivity()).pd);
                // 100: no internet connection
                if (intent.getIntExtra("result", 0) == GetDataService.RESULT_NO_INTERNET) {
                    // Only a failed first page, with pag already at 2, shows the no-internet view;
                    // a failed later page keeps the loaded rows.
                    if (cmd.equalsIgnoreCase("cmd_coupons_list") && pag == 2) {
                        showNoInternetConnection();
                    }
                    if (cmd.equalsIgnoreCase("cmd_coupon") || cmd.equalsIgnoreCase("cmd_coupon_save") || cmd.equalsIgnoreCase("cmd_coupon_activate") || cmd.equalsIgnoreCase("cmd_coupon_delete")) {
                        SerifulStelar.showError(getActivity(), getString(R.string.aceasta_actiune_este_disponibila_doar_daca_sunteti_conectat_la_internet_));
                    }
                } else {
                    try {
                        JSONObject jsonObj = new JSONObject(message);

                        JSONObject response = jsonObj.optJSONObject("response");

                        if (response != null) {
                            if (cmd.equalsIgnoreCase("cmd_coupons_list")) {
                                setData(response.toString());
                                // Called again after setData on every page. It rebuilds suppliers
                                // and categories only while their selections are null, and it
                                // refreshes the distances.
                                populateFilterLists(response);
                            }
                            if (cmd.equalsIgnoreCase("cmd_coupon")) {
                                //open coupon
                                Intent i;
                                i = new Intent(getActivity(), ActivityCuponView.class);
                                i.putExtra("cupon", response.toString());
                                if (getParentFragment() != null) {

                                    // requestCode lets onActivityResult reload the list after the
                                    // coupon view returns RESULT_OK.
                                    getParentFragment().startActivityForResult(i, requestCode);
                                } else {
                                    startActivityForResult(i, requestCode);
                                }
                            }


                            if (cmd.equalsIgnoreCase("cmd_coupon_activate") || cmd.equalsIgnoreCase("cmd_coupon_save")) {
                                try {
                                    // The id arrives under either user_coupon_id or user_cupon_id.
                                    // lastClicked must still be the coupon whose request this
                                    // answers.
                                    if (response.has("user_coupon_id")) {
                                        lastClicked.userCouponId = response.getInt("user_coupon_id");
                                    } else {
                                        lastClicked.userCouponId = response.getInt("user_cupon_id");
                                    }
                                    recycleAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), R.string.momentan_nu_se_pot_activa_cupoane, Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }

                            if (cmd.equalsIgnoreCase("cmd_coupon_delete")) {
                                // -1 marks the coupon as not saved, so the next tap on save saves
                                // it again instead of deleting it.
                                lastClicked.userCouponId = -1;
                                recycleAdapter.notifyDataSetChanged();
                                //nullify all checked filters
                                _supplierSelections = null;
                                // Clearing both selections drops the active filter choices and
                                // lets the delete answer rebuild the supplier and category lists.
                                _categoriesSelections = null;
                                populateFilterLists(response);

                            }

                        } else {
                            // For an error, a code above 900 shows the server's message, 201 shows
                            // nothing, and any other code shows a generic server error.
                            JSONObject error = jsonObj.optJSONObject("error");
                            if (error != null) {
                                if (Integer.parseInt(error.optString("cod")) > 900)
                                    SerifulStelar.showError(getActivity(), error.optString("message"));
                                else if (Integer.parseInt(error.optString("cod")) == 201) {
                                    // no error shown for code 201
                                } else {
                                    SerifulStelar.showError(getActivity(), getString(R.string.server_error));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }
}
