/*
 * Shows a supplier's store locations as markers on a Huawei map, together with a live marker for
 * the user's own position. When the map is ready, onMapReady stores it and calls initMapSettings,
 * provided a location permission is granted. initMapSettings configures the map, starts fetching
 * locations through getLocationInfo and the getLocations background task, then checks location
 * settings and requests periodic location updates. The fetched list flows into putMarkersOnMap and
 * is saved in the instance state, so a recreated activity redraws the markers without fetching
 * again. A single ActionDialogFragment listener handles three kinds of dialog: enabling location,
 * permission recovery, and store details with a route button. The dialogs are told apart by their
 * fragment tags.
 */
package ro.daldalio.virtualcard;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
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
import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.MapView;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.UiSettings;
import com.huawei.hms.maps.model.BitmapDescriptorFactory;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ro.daldalio.virtualcard.data.Supplier;
import ro.daldalio.virtualcard.fragments.ActionDialogFragment;
import ro.daldalio.virtualcard.utils.AppDelegate;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;
import ro.daldalio.virtualcard.utils.Utils;
import ro.daldalio.virtualcard.utils.WebService;

public class StoreLocatorActivity extends GeneralActionBarActivity implements ActionDialogFragment.ActionDialogListner, OnMapReadyCallback {

    /**
     * The MapView's own state is kept in a nested bundle under this key, so it cannot clash with
     * the activity's entries.
     */
    private final static String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Holds the parcelable list of fetched locations across recreation; getLocationInfo skips the
     * web request when this list comes back non-empty.
     */
    private static final String LOCATIONS_BUNDLE_KEY = "locationsList";
    /**
     * Stays null until onMapReady; initMapSettings, putMarkersOnMap and the location callback all
     * dereference it, so their callers only reach them once it is set.
     */
    HuaweiMap map = null;
    private MapView mapView = null;
    /**
     * Marker for the device's own position, created on the first location result and then moved on
     * later results.
     */
    Marker yourLocation = null;
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Built by initMapSettings; onResume re-requests updates only once this is non-null, so the
     * first resume before the map exists does nothing here.
     */
    private LocationRequest mLocationRequest;
    /**
     * Null until restored from state or delivered by getLocations; putMarkersOnMap replaces it
     * with the list it draws.
     */
    ArrayList<ro.daldalio.virtualcard.data.Location> locations;
    /**
     * Store marker last tapped or whose info window was clicked; onDialogNeutralClick reads its
     * position to build the route.
     */
    Marker marker;
    /**
     * Supplier icon downloaded in getLocationInfo; when set, it is used for every store marker,
     * otherwise a default marker with a hue taken from a colour resource is used.
     */
    Bitmap imgstore;
    /**
     * Created lazily on the first icon download and stopped in onDestroy.
     */
    private RequestQueue imageQueue;

    /**
     * Runs on the main looper, as passed to requestLocationUpdates. It turns the latest fix into a
     * map marker and also publishes it in SerifulStelar.lastLocation.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onLocationResult");
            if (locationResult != null) {
                float[] hsv = new float[3];
                final int color = getResources().getColor(R.color.orange_text_color);
                // colorToHSV fills hsv with hue, saturation and value; only hsv[0] is used,
                // because defaultMarker takes a hue in degrees.
                Color.colorToHSV(color, hsv);
                Location mlocation = locationResult.getLastLocation();
                SerifulStelar.lastLocation=mlocation;
                LatLng lastLocation = new LatLng(mlocation.getLatitude(), mlocation.getLongitude());
                // Moving the existing marker instead of adding a new one keeps a single
                // own-position marker across the updates that arrive about every 30 seconds.
                if (yourLocation != null) {
                    yourLocation.setPosition(lastLocation);
                }else {
                    // The title set here is the string the click listeners compare against to tell
                    // the own-position marker from store markers; zIndex 100 draws it above
                    // markers with a lower z-index.
                    yourLocation = map.addMarker(new MarkerOptions().position(lastLocation)
                            .title(getResources().getString(R.string.locatia_ta))
                            .zIndex(100)
                            .icon(BitmapDescriptorFactory.defaultMarker(hsv[0])));
                }

            }
        }

    };


    /**
     * Forwards the persistable-state variant to the one-argument onCreate, so both entry points
     * perform the same setup.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onCreate 21");
        super.onCreate(savedInstanceState, persistentState);
        onCreate(savedInstanceState);

    }

    /**
     * Sets up the layout, restores saved locations, creates the location client and initialises
     * the MapView. The map arrives later in onMapReady, and the rest of the setup continues from
     * there.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        // Restoring the list this early lets onMapReady draw the markers at once, and makes
        // getLocationInfo skip the fetch.
        if (savedInstanceState != null) {
            locations= savedInstanceState.getParcelableArrayList(LOCATIONS_BUNDLE_KEY);

        }
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        mapView = findViewById(R.id.mapview);
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }
        // MapView needs every lifecycle call forwarded; on first launch its nested bundle is null.
        mapView.onCreate(mapViewBundle);
        mapView.getMapAsync(this);

    }

    /**
     * Forwards onStart to the MapView, then either asks the user to turn on a location provider or
     * checks permissions. On each start that has permission and a ready map, the map setup runs
     * again; without a ready map, onMapReady does it later.
     */
    @Override
    public void onStart() {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onStart");
        super.onStart();
        if(mapView!=null)mapView.onStart();
        if(!Utils.isLocationEnabled(this)) {
            ActionDialogFragment alertDialogFragment = new ActionDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", getResources().getString(R.string.gps_network_not_enabled));
            args.putString("buttonPositiveText", getResources().getString(R.string.open_location_settings));
            args.putString("buttonNeutralText", getResources().getString(R.string.Cancel));
            args.putBoolean("cancelable", true);
            args.putBoolean("buttonWithBorder", false);
            alertDialogFragment.setArguments(args);
            alertDialogFragment.show(getSupportFragmentManager(), "ShowGPSAlert");
        }else{
            // This path needs both permissions. initMapSettings continues when either one is
            // granted, and onRequestPermissionsResult accepts either one as well.
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                if (mapView != null && map!=null)initMapSettings();

            } else {
                // request code 23 is handled in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 23);
            }
        }
    }

    @Override
    public void onStop() {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onStop");
        super.onStop();
        if(mapView!=null)mapView.onStop();
    }

    /**
     * Restarts the location updates that onPause removed, but only after initMapSettings has built
     * mLocationRequest and the map exists for the callback to draw on.
     */
    @Override
    protected void onResume() {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onResume");
        super.onResume();
        if(mapView!=null)mapView.onResume();
        if(map!=null && mLocationRequest!=null)fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
    }

    /**
     * Stops location updates while the activity is not in the foreground; the empty listeners mean
     * the outcome of the removal is ignored.
     */
    @Override
    protected void onPause() {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onPause");
        super.onPause();
        if(mapView!=null)mapView.onPause();
        fusedLocationProviderClient.removeLocationUpdates(mLocationCallback).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
            }
        });
    }

    /**
     * Forwards destruction to the MapView and stops the Volley queue created in getLocationInfo,
     * if one was ever created.
     */
    @Override
    public void onDestroy() {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onDestroy");
        super.onDestroy();
        if(mapView!=null)mapView.onDestroy();
        if(imageQueue!=null)imageQueue.stop();
    }

    @Override
    public void onLowMemory() {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onLowMemory");
        super.onLowMemory();
        if(mapView!=null)mapView.onLowMemory();
    }

    /**
     * Forwards the persistable-state variant to the one-argument overload, so the locations and
     * the map bundle are saved on both paths.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onSaveInstanceState 21");
        super.onSaveInstanceState(outState, outPersistentState);
        onSaveInstanceState(outState);
    }

    /**
     * Saves the fetched locations and the MapView state. The nested bundle is registered in the
     * outer bundle before the MapView writes into it, and the outer bundle keeps a reference to
     * it, so those writes still end up in the saved state.
     */
    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);

        if(locations!=null){
            savedInstanceState.putParcelableArrayList(LOCATIONS_BUNDLE_KEY, locations);
        }
        if (mapView!=null)
        {
            Bundle mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
            if (mapViewBundle == null)
            {
                mapViewBundle = new Bundle();
                savedInstanceState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
            }

            mapView.onSaveInstanceState(mapViewBundle);
        }
    }

    /**
     * Re-reads the locations before super runs; onCreate has already restored the same list, so
     * repeating it is harmless.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onRestoreInstanceState");
        if (savedInstanceState != null) {
            locations = savedInstanceState.getParcelableArrayList(LOCATIONS_BUNDLE_KEY);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Forwards the persistable-state variant to the one-argument restore.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onRestoreInstanceState 21");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the map and applies its settings, which return early when neither permission is
     * granted. It then draws any restored locations, because getLocationInfo does not redraw a
     * list that already has entries.
     */
    @Override
    public void onMapReady(final HuaweiMap map) {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onMapReady");
        this.map = map;
        initMapSettings();
        if(locations!=null && locations.size()>0)putMarkersOnMap(locations);

    }

    /**
     * Handles request code 23. The request counts as granted when the result at index 0 (fine) or
     * index 1 (coarse) is granted, matching the order of the array passed to requestPermissions.
     * When the system no longer asks for a rationale for either permission, a dialog leads to the
     * app's settings page. Otherwise a dialog offers to ask again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 23:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    if(map!=null)initMapSettings();
                }else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION") &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_COARSE_LOCATION")
                        ) {
                    // The message joins a string resource, both permission names and a line
                    // separator, so the second resource appears on its own line.
                    ActionDialogFragment alertDialogFragment = new ActionDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("message", getResources().getString(R.string.ai_ales_sa_nu_mai_fi_intrebat_legat_de_optiunea_)+
                            " "+"android.permission.ACCESS_FINE_LOCATION"+"/"+"android.permission.ACCESS_COARSE_LOCATION"+ System.getProperty ("line.separator")+getResources().getString(R.string.permisiune_necesara_pentru_localizare_pe_harta));
                    args.putString("buttonPositiveText", getResources().getString(R.string.setari));
                    args.putString("buttonNeutralText", getResources().getString(R.string.inchide));
                    args.putBoolean("cancelable", true);
                    args.putBoolean("buttonWithBorder", false);
                    alertDialogFragment.setArguments(args);
                    alertDialogFragment.show(getSupportFragmentManager(), "RequestPermissionRationaleDialog");
                }else {
                    ActionDialogFragment alertDialogFragment = new ActionDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("message", getResources().getString(R.string.permisiune_necesara_pentru_localizare_pe_harta)+": "+"android.permission.ACCESS_FINE_LOCATION"+"/"+"android.permission.ACCESS_COARSE_LOCATION");
                    args.putString("buttonPositiveText", getResources().getString(R.string.setari));
                    args.putString("buttonNeutralText", getResources().getString(R.string.inchide));
                    args.putBoolean("cancelable", true);
                    args.putBoolean("buttonWithBorder", false);
                    alertDialogFragment.setArguments(args);
                    alertDialogFragment.show(getSupportFragmentManager(), "RequestPermissionDialog");
                }
                break;
            default:
        }
    }

    /**
     * Dispatches on the tag passed to show(). ShowGPSAlert opens the location source settings.
     * RequestPermissionRationaleDialog opens this package's app details page.
     * RequestPermissionDialog asks for the permissions again, and the answer comes back through
     * onRequestPermissionsResult with code 23. ShowMarkerInfo sets no positive button, so it has
     * no case here.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onDialogPositiveClick");
        String tag = dialog.getTag();
        if (tag != null) {
            switch (tag) {
                case "ShowGPSAlert":
                    Intent intentSettings = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    startActivity(intentSettings);
                    break;
                case "RequestPermissionRationaleDialog":
                    Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                    appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The settings screen starts in a new task, without history and without a
                    // recents entry, so it does not linger after the user returns.
                    appSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(appSettingsIntent);

                    break;
                case "RequestPermissionDialog":
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 23);
                    break;
            }
        }
    }

    /**
     * None of the dialogs shown here set a negative button text, so there is nothing to handle.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onDialogNegativeClick");
    }

    /**
     * Only the ShowMarkerInfo dialog acts on its neutral button: it opens a directions URL whose
     * daddr is "lat,lng" of the remembered marker. For example, a marker at 44.43, 26.10 gives
     * daddr=44.43,26.10. The neutral buttons of the other dialogs just close them.
     */
    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onDialogNeutralClick");
        String tag = dialog.getTag();
        if (tag != null) {
            if ("ShowMarkerInfo".equals(tag) && marker != null) {
                LatLng position = marker.getPosition();
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr="+position.latitude+","+position.longitude));
                startActivity(intent);
            }
        }
    }
    /**
     * Configures the map and marker listeners, starts loading store locations, then checks that
     * the device settings can serve the location request before starting updates. It returns early
     * only when both permissions are missing, so a coarse-only grant still gets this far.
     */
    private void initMapSettings(){
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " initMapSettings");
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The built-in my-location layer and button are off; mLocationCallback draws its own
        // marker instead.
        map.setMyLocationEnabled(false);
        // Clustering groups the store markers, which putMarkersOnMap adds with clusterable(true).
        map.setMarkersClustering(true);
        map.setBuildingsEnabled(true);
        map.setTrafficEnabled(false);
        map.setWatermarkEnabled(false);
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(true);
        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        // A tap on a store marker hides its info window, remembers the marker and shows a dialog
        // with its name, address and route button. A tap on the own-position marker shows its info
        // window. Returning false leaves the event unconsumed, so the map's default handling still
        // runs.
        map.setOnMarkerClickListener(new HuaweiMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if(Constants.debug && Constants.debug_level>=90)Log.d(Constants.debug_tag, getClass().getSimpleName() + " onMarkerClick marker title "+marker.getTitle());
                String title = marker.getTitle();
                if (title != null) {
                    if(!title.equals(getResources().getString(R.string.locatia_ta))){
                        marker.hideInfoWindow();
                        StoreLocatorActivity.this.marker = marker;

                        ActionDialogFragment alertDialogFragment = new ActionDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("title", title);
                        args.putString("message", marker.getSnippet());
                        args.putString("buttonNeutralText", getResources().getString(R.string.afiseaza_ruta));
                        args.putBoolean("cancelable", true);
                        args.putBoolean("buttonWithBorder", false);
                        alertDialogFragment.setArguments(args);
                        alertDialogFragment.show(getSupportFragmentManager(), "ShowMarkerInfo");
                    }else {
                        marker.showInfoWindow();
                    }
                }
                return false;
            }
        });

        // Add event listener for marker info window
        map.setOnInfoWindowClickListener(new HuaweiMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                String title = marker.getTitle();
                if(title.equals(getResources().getString(R.string.locatia_ta)))return;
                StoreLocatorActivity.this.marker = marker;
                ActionDialogFragment alertDialogFragment = new ActionDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", title);
                args.putString("message", marker.getSnippet());
                args.putString("buttonNeutralText", getResources().getString(R.string.afiseaza_ruta));
                args.putBoolean("cancelable", true);
                args.putBoolean("buttonWithBorder", false);
                alertDialogFragment.setArguments(args);
                alertDialogFragment.show(getSupportFragmentManager(), "ShowMarkerInfo");
            }
        });
        // Runs on every call of initMapSettings (start, map ready, permission granted). Once
        // locations holds entries, repeat calls only hide the loader instead of fetching and
        // adding markers again.
        getLocationInfo();
        SettingsClient settingsClient = LocationServices.getSettingsClient(StoreLocatorActivity.this);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // A fresh request on each call: 30000 ms means a high-accuracy fix about every 30 seconds.
        mLocationRequest = new LocationRequest();
        // Set the location update interval in milliseconds
        mLocationRequest.setInterval(30000);
        // Set the location update priority
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        // When the settings check passes, updates go to the main looper, so the callback can touch
        // the map on the UI thread.
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper()).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Status 6 leads to the system resolution dialog with request code 0. If
                        // the intent cannot be sent, or for any other status, no updates start
                        // until initMapSettings runs again.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            // resolution required: let the user change the location settings
                            case 6:
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(StoreLocatorActivity.this, 0);
                                } catch (IntentSender.SendIntentException sie) {
                                    // Ignore the error.
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Reads the sid and id extras (0 when absent) and shows a loader. It fetches only when no
     * locations are held yet. When sid names a supplier with an icon, the icon is downloaded first
     * and the fetch starts from its callbacks, whether the download succeeded or failed. Otherwise
     * the fetch starts directly. Each path ends in hideProgressDialog, either directly or through
     * putMarkersOnMap, unless onPostExecute finds the activity gone or finishing.
     */
    private void getLocationInfo(){
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " getLocationInfo");
        pd = SerifulStelar.showLoader(getActivity());
       final int sid = getIntent().getIntExtra("sid", 0);
        final int id = getIntent().getIntExtra("id",0);
        if(locations==null || locations.size()==0){
            if(sid>0){
                Supplier supplier = SerifulStelar.suppliers.get(sid);
                if(supplier!=null) {
                    String img = supplier.getIconId();
                    if (img != null) {
                        String url = "http://thumbs.example/" + img + "/600/600/1/80";
                        // A maximum width and height of 0 tell Volley not to downscale;
                        // putMarkersOnMap later resizes the bitmap to 100×100.
                        ImageRequest imgRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                StoreLocatorActivity.this.imgstore = bitmap;
                                if (AppDelegate.checkInternetConnection(StoreLocatorActivity.this)) {
                                    getLocations gb = new getLocations(StoreLocatorActivity.this, sid, id);
                                    gb.execute();
                                }else {
                                    hideProgressDialog();
                                }
                            }
                        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null,
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (AppDelegate.checkInternetConnection(StoreLocatorActivity.this)) {
                                            getLocations gb = new getLocations(StoreLocatorActivity.this, sid, id);
                                            gb.execute();
                                        }else {
                                            hideProgressDialog();
                                        }
                                    }
                                });
                        // The queue is created once and reused by later calls.
                        if (imageQueue == null) imageQueue = Volley.newRequestQueue(this);
                        imageQueue.add(imgRequest);
                        // Returning here stops the direct fetch below from running too; the image
                        // callbacks start the fetch instead.
                        return;
                    }
                }
            }
            if (AppDelegate.checkInternetConnection(this)) {
                getLocations gb = new getLocations(this, sid, id);
                gb.execute();
            }else {
                hideProgressDialog();
            }
        }else {
            hideProgressDialog();
        }

    }

    /**
     * Performs the web request off the UI thread, turns the JSON array into Location objects and
     * hands them to the activity in onPostExecute.
     */
    static class getLocations extends AsyncTask<String, String, String> {
        // Weak references will still allow the Activity to be garbage-collected
        private WeakReference<StoreLocatorActivity> context;
        /**
         * A value of 0 means not supplied, and doInBackground then leaves that parameter out of
         * the request.
         */
        Integer sid,id;
        /**
         * Stays null when the response is null, "-1" or "-2", and onPostExecute then only hides
         * the loader. If the parser returns null after the list was created, an empty list reaches
         * putMarkersOnMap, which hides the loader and adds no markers.
         */
        ArrayList<ro.daldalio.virtualcard.data.Location> locations;
        getLocations(StoreLocatorActivity context,Integer sid,Integer id) {
            this.context = new WeakReference<>(context);
            this.sid=sid;
            this.id=id;
        }

        @Override
        protected String doInBackground(String... args) {
            if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " doInBackground");
            ArrayList<NameValuePair> wsProps = new ArrayList<NameValuePair>();
            if(sid!=0)wsProps.add(new BasicNameValuePair("sid", ""+sid));
            if(id!=0)wsProps.add(new BasicNameValuePair("id", ""+id));
            // update_time is always sent, with the value "none".
            wsProps.add(new BasicNameValuePair("update_time", "none"));
            WebService ws = new WebService(Constants.LOCATIONS_WEBSERVICE, wsProps);
            ws.invokeService();
            if(ws.getResponseString()==null)return null;
            if(!ws.getResponseString().equals("-1") && !ws.getResponseString().equals("-2")){
                locations = new ArrayList<>();
                JSONArray info = ws.parseJSONResponse();
                if(info==null)return null;
                if(Constants.debug && Constants.debug_level>=80)Log.d(Constants.debug_tag, getClass().getSimpleName() + " doInBackground info "+info.toString());
                // optJSONObject skips entries that are not objects. A missing name or address
                // becomes "", and a missing coordinate becomes NaN. Every location is tagged with
                // this task's sid.
                for(int i = 0; i < info.length(); i++) {
                    JSONObject jsonObject = info.optJSONObject(i);
                    if(jsonObject!=null){
                        locations.add(new ro.daldalio.virtualcard.data.Location(sid,jsonObject.optString("name"),
                                jsonObject.optString("address"),
                                jsonObject.optDouble("latitude"),
                                jsonObject.optDouble("longitude")));
                    }
                }
            }
           return null;
        }

        /**
         * Runs on the UI thread and drops the result if the activity has been collected or is
         * finishing.
         */
        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);
            StoreLocatorActivity activity = context.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if(locations!=null){
                activity.putMarkersOnMap(locations);
            }else {
                activity.hideProgressDialog();
            }
        }
    }

    /**
     * Stores the list for saving and hides the loader. For a non-empty list it picks one icon for
     * all markers, adds each location as a clusterable marker titled with its name and addressed
     * in the snippet, and collects every point into bounds. The map is non-null here, because both
     * callers (onMapReady and the fetch started from initMapSettings) run only after the map is
     * set.
     */
    private void putMarkersOnMap(ArrayList<ro.daldalio.virtualcard.data.Location> locations){
        if(Constants.debug && Constants.debug_level>=100)Log.d(Constants.debug_tag, getClass().getSimpleName() + " putMarkersOnMap");
        this.locations=locations;
        hideProgressDialog();
        if(locations.size()>0) {
            float[] hsv = new float[3];
            if(imgstore!=null){
                // The resized bitmap replaces imgstore, so the marker icon is 100×100 pixels.
                imgstore=Utils.resize(imgstore, 100,100);
            }else {
                int color = getResources().getColor(R.color.app_bg_color);
                Color.colorToHSV(color, hsv);
            }
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for(ro.daldalio.virtualcard.data.Location location : locations){
                LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
                builder.include(latLng);
                // Appending "" turns each value into a String, which the title and snippet
                // require.
                MarkerOptions marker = new MarkerOptions().position(latLng).title(location.getName() + "")
                        .snippet(location.getAddress() + "").clusterable(true);
                if(imgstore!=null){
                    marker.icon(BitmapDescriptorFactory.fromBitmap(imgstore));
                }else {
                    marker.icon(BitmapDescriptorFactory.defaultMarker(hsv[0]));
                }
                map.addMarker(marker);
            }
            LatLngBounds bounds = builder.build();
            // Keeps the camera target inside the box around the stores. With a single store, the
            // box collapses to that one point.
            map.setLatLngBoundsForCameraTarget(bounds);
            // Animates the camera to fit all the stores, leaving 100 pixels of padding at the
            // edges.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        }

    }
}
