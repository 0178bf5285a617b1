/*
 * Presents two checkboxes and records each one in the "prefsFile" shared preferences under
 * "ch_h_1" and "ch_h_2". Ticking the second box requests location permission. validate keeps
 * tints, colors and the warning images in step with the boxes, and it decides whether the agree
 * button may move on to FragmentTCNEW. The skip button opens a two-item dialog that sets both
 * boxes together and then moves on. When location is refused, an ActionDialogFragment targeted
 * back at this fragment offers either a new request or the app's settings screen. Its positive
 * click returns through onDialogPositiveClick, where the dialog tag tells the two apart.
 */
package ro.daldalio.virtualcard.offline.gdpr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.fragments.ActionDialogFragment;
import ro.daldalio.virtualcard.utils.Constants;

public class FragmentPermissions extends BaseGDPRFragment implements ActionDialogFragment.ActionDialogListner {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Logging runs only when Constants.debug is on and Constants.debug_level is at least 100.
        if (Constants.debug && Constants.debug_level >= 100)
            if (Constants.debug)
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onCreateView");
        rootView = inflater.inflate(
                R.layout.fragment_perms, container, false);

        // Every view is bound here because the restore step below calls validate, which touches
        // both boxes, tx2, next2 and both images.
        img1 = (View) rootView.findViewById(R.id.img1);
        img2 = (View) rootView.findViewById(R.id.img2);

        exit2 = (TextView) rootView.findViewById(R.id.exit);
        next2 = (TextView) rootView.findViewById(R.id.next);
        title = (TextView) rootView.findViewById(R.id.title);
        tx1 = (TextView) rootView.findViewById(R.id.tx1);
        tx2 = (TextView) rootView.findViewById(R.id.tx2);
        tx3 = (TextView) rootView.findViewById(R.id.tx3);
        tx4 = (TextView) rootView.findViewById(R.id.tx4);

        check1 = (CheckBox) rootView.findViewById(R.id.check1);
        check2 = (CheckBox) rootView.findViewById(R.id.check2);


        // The boxes are restored before onActivityCreated attaches their listeners, so setChecked
        // here neither writes preferences nor requests permission. validate is called by hand to
        // recolor the views.
        if (savedInstanceState != null) {
            if (Constants.debug && Constants.debug_level >= 80)
                if (Constants.debug)
                    Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onActivityCreated has savedInstanceState");
            check1.setChecked(savedInstanceState.getBoolean("check1"));
            check2.setChecked(savedInstanceState.getBoolean("check2"));
            validate();
        }

        return rootView;
    }


    CheckBox check1;
    CheckBox check2;
    TextView exit2;
    TextView next2;
    TextView title;

    View img1;
    View img2;

    TextView tx1;
    TextView tx2;
    TextView tx3;
    TextView tx4;

    /**
     * Asks only when an activity is attached and fine location is not yet granted. Fine and coarse
     * location are requested together under code 23. onRequestPermissionsResult checks that same
     * code, and the dialogs use it as their target request code.
     */
    private void requestLocationPermissions() {
        if (Constants.debug && Constants.debug_level >= 100)
            if (Constants.debug)
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " requestLocationPermissions");
        FragmentActivity activity = getActivity();
        if (activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 23);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (Constants.debug && Constants.debug_level >= 100)
            if (Constants.debug)
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        FragmentActivity activity = getActivity();
        // Other request codes are ignored. If either location permission was granted, the empty
        // branch leaves things as they are. An empty result array goes to the else branch and
        // shows a dialog.
        if (requestCode == 23) {
            if (grantResults.length > 0
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            } else {

                // After a denial, a false rationale flag for both permissions means the system
                // will not show the prompt again. This dialog's positive button therefore opens
                // settings instead of asking again. Its tag must match the case in
                // onDialogPositiveClick. The cast below requires the host to be an
                // AppCompatActivity.
                if (activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    DialogFragment dialogFragment = new ActionDialogFragment();
                    dialogFragment.setTargetFragment(this, 23);
                    Bundle args = new Bundle();
                    Resources res = getResources();
                    String message = res.getString(R.string.ai_ales_sa_nu_mai_fi_intrebat_legat_de_optiunea_) + " " + Manifest.permission.ACCESS_FINE_LOCATION + "/" +
                            Manifest.permission.ACCESS_COARSE_LOCATION + System.getProperty("line.separator") + res.getString(R.string.permisiune_necesara_pentru_oferte_in_apropiere);
                    args.putString("message", message);

                    String buttonPositiveText = res.getString(R.string.setari);
                    args.putString("buttonPositiveText", buttonPositiveText);

                    String buttonNeutralText = res.getString(R.string.inchide);
                    args.putString("buttonNeutralText", buttonNeutralText);

                    args.putBoolean("cancelable", true);
                    args.putBoolean("buttonWithBorder", false);
                    dialogFragment.setArguments(args);
                    dialogFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "RequestPermissionRationaleDialog");
                } else if (activity != null) {
                    DialogFragment dialogFragment = new ActionDialogFragment();
                    dialogFragment.setTargetFragment(this, 23);
                    Bundle args = new Bundle();
                    Resources res = getResources();
                    String message = res.getString(R.string.permisiune_necesara_pentru_oferte_in_apropiere) + ": " + Manifest.permission.ACCESS_FINE_LOCATION + "/" +
                            Manifest.permission.ACCESS_COARSE_LOCATION;
                    args.putString("message", message);

                    String buttonPositiveText = res.getString(R.string.setari);
                    args.putString("buttonPositiveText", buttonPositiveText);

                    String buttonNeutralText = res.getString(R.string.inchide);
                    args.putString("buttonNeutralText", buttonNeutralText);

                    args.putBoolean("cancelable", true);
                    args.putBoolean("buttonWithBorder", false);
                    dialogFragment.setArguments(args);
                    dialogFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "RequestPermissionDialog");
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Constants.debug && Constants.debug_level >= 100)
            if (Constants.debug)
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onSaveInstanceState");
        // The boxes are null if no view was ever created, so each state is saved only when its box
        // exists. A missing key reads back as false in onCreateView.
        if (check1 != null) {
            outState.putBoolean("check1", check1.isChecked());
        }

        if (check2 != null) {
            outState.putBoolean("check2", check2.isChecked());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Constants.debug && Constants.debug_level >= 100)
            if (Constants.debug)
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onActivityCreated");
        super.onActivityCreated(savedInstanceState);


        // Texts are set on every activity creation, including after a restore. tx1's string is
        // parsed as HTML so that its markup is rendered.
        check1.setText(getString(R.string.h_p_check1));
        check2.setText(getString(R.string.h_p_check2));

        tx1.setText(Html.fromHtml(getString(R.string.h_p_1)));
        tx2.setText(getString(R.string.h_p_2));
        tx3.setText(getString(R.string.h_p_3));
        tx4.setText(getString(R.string.h_p_4));

        exit2.setText(getString(R.string.h_skip).toUpperCase());
        next2.setText(getString(R.string.h_agree).toUpperCase());

        title.setText(getString(R.string.h_p_title).toUpperCase());


        exit2.setOnClickListener(exitListener);
        next2.setOnClickListener(nextListener);


        // Each toggle recolors through validate first, then writes the new state synchronously
        // with commit(). These listeners also fire for later setChecked calls, including those
        // from the skip dialog.
        check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                validate();
                SharedPreferences m = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                m.edit().putBoolean("ch_h_1", b).commit();
            }
        });


        check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only ticking the box requests location. Unticking it leaves any granted
                // permission in place.
                if (b) {
                    requestLocationPermissions();
                }
                validate();
                SharedPreferences m = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                m.edit().putBoolean("ch_h_2", b).commit();
            }
        });
    }

    /**
     * Android's baseline density is 160 dpi. For example, 15 dp on a 480 dpi screen gives 15 × 480
     * / 160 = 45 pixels, which the caller truncates to an int.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    private void showNotificationsAlert() {
        final CharSequence[] items = {getString(R.string.h_no_notif), getString(R.string.h_notif)};

        TextView title = new TextView(getActivity());
        //titlu custom
        int paddingDp = 15;
        int paddingPixel = (int) convertDpToPixel(paddingDp, getContext());
        title.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        title.setText(getString(R.string.h_p_pop));

        // Item 0 shows R.string.h_no_notif and item 1 shows R.string.h_notif. Both choices
        // continue to FragmentTCNEW and differ only in whether both boxes end up cleared or set.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setCustomTitle(title).setItems(
                items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0:
                                // setChecked fires a listener only when the state changes. The
                                // explicit writes below keep the preferences right even when a box
                                // was already in this state.
                                check1.setChecked(false);
                                check2.setChecked(false);
                                SharedPreferences m = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                                m.edit().putBoolean("ch_h_1", false).commit();
                                m.edit().putBoolean("ch_h_2", false).commit();
                                validate();
                                addFragment(new FragmentTCNEW());
                                break;
                            case 1:
                                // If check2 was unticked, ticking it here fires its listener,
                                // which also requests location permission.
                                check1.setChecked(true);
                                check2.setChecked(true);
                                m = getActivity().getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
                                m.edit().putBoolean("ch_h_1", true).commit();
                                m.edit().putBoolean("ch_h_2", true).commit();
                                validate();
                                addFragment(new FragmentTCNEW());
                                break;
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The button labelled R.string.h_skip does not leave the screen directly. It opens the
     * two-item dialog instead.
     */
    public View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showNotificationsAlert();
        }
    };
    /**
     * Moving on is allowed only when validate reports at least one ticked box. Otherwise validate
     * just shows the warning colors and images.
     */
    public View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (validate())
                addFragment(new FragmentTCNEW());
        }
    };


    /**
     * With either box ticked, it tints both boxes and the agree button orange, greys tx2, hides
     * img1 and img2, and returns true. With both unticked, it reverses the colors, shows the
     * images and returns false. It reads and changes views, so it must run only after onCreateView
     * has bound them.
     */
    public boolean validate() {

        if (check1.isChecked() || check2.isChecked()) {
            check1.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.orange_request_text_color)));
            check2.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.orange_request_text_color)));
            tx2.setTextColor(getResources().getColor(R.color.grey_text_color_56));
            next2.setBackgroundColor(getResources().getColor(R.color.orange_request_text_color));
            img1.setVisibility(View.GONE);
            img2.setVisibility(View.GONE);
            return true;
        } else {
            check1.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_text_color_56)));
            check2.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_text_color_56)));
            tx2.setTextColor(getResources().getColor(R.color.orange_request_text_color));
            next2.setBackgroundColor(getResources().getColor(R.color.grey_text_color_90));
            img1.setVisibility(View.VISIBLE);
            img2.setVisibility(View.VISIBLE);
            return false;
        }
    }


    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (Constants.debug && Constants.debug_level >= 100)
            if (Constants.debug)
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onDialogPositiveClick");

        // The tag passed to show() in onRequestPermissionsResult selects the action. A null tag or
        // any other tag does nothing.
        final Activity activity = getActivity();
        String dialogFragmentTag = dialog.getTag();
        if (dialogFragmentTag != null) {
            switch (dialogFragmentTag) {
                // Requesting again under code 23 sends the answer back to
                // onRequestPermissionsResult, which may show a dialog once more.
                case "RequestPermissionDialog":
                    // nu e permisiune - cerere.
                    requestPermissions(new String[]
                            {Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            23);
                    break;

                case "RequestPermissionRationaleDialog":
                    // let android set permissions again from settings
                    if (activity != null) {
                        // Opens this app's details page in system settings so location can be
                        // granted there. NEW_TASK starts it in its own task, and NO_HISTORY with
                        // EXCLUDE_FROM_RECENTS keeps it out of the back stack and the recents
                        // list.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }
                    break;
            }
        }
    }

    /**
     * Only logs. The dialog arguments built in onRequestPermissionsResult supply no negative
     * button text.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        if (Constants.debug && Constants.debug_level >= 100)
            if (Constants.debug)
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onDialogNegativeClick");
    }

    /**
     * The neutral button is labelled from R.string.inchide. Pressing it only logs and changes no
     * permission or checkbox state.
     */
    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        if (Constants.debug && Constants.debug_level >= 100)
            if (Constants.debug)
                Log.d(Constants.debug_tag, this.getClass().getSimpleName() + " onDialogNeutralClick");
    }
}
