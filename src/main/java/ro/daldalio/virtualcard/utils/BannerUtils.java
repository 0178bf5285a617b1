/*
 * Builds and drives the in-app banner: a floating button that opens a Snackbar, and the action
 * that runs when the banner is tapped. requestBanners clears the stored sync time and marks every
 * stored banner inactive. It then schedules a one-time BannerWorker run for when the network is
 * connected. createSnackBanner styles the Snackbar, the banner button and its close button from
 * the banner's colours, starts an optional attention animation, loads the banner image with Volley
 * and wires the clicks. The Snackbar's action button calls bannerProcessAction, which logs a click
 * and opens the screen named by the banner's action data type. The rootView passed in must contain
 * bannerFab and bannerFabClose.
 */
package ro.daldalio.virtualcard.utils;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.concurrent.TimeUnit;

import ro.daldalio.virtualcard.MainActivity;
import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.StoreLocatorActivity;
import ro.daldalio.virtualcard.activities.ActivityCardCoupons;
import ro.daldalio.virtualcard.activities.ActivityCardOffers;
import ro.daldalio.virtualcard.activities.ActivityChooseAddCard;
import ro.daldalio.virtualcard.activities.ActivityRequestCard;
import ro.daldalio.virtualcard.activities.ActivityScanCard;
import ro.daldalio.virtualcard.data.Banner;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.database.BannerActionsLogTable;
import ro.daldalio.virtualcard.database.BannersTable;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.fragments.HomeTabsFragment;
import ro.daldalio.virtualcard.services.GetDataService;
import ro.daldalio.virtualcard.sync.BannerWorker;

public class BannerUtils {

    /**
     * Resets banner syncing so the next BannerWorker run starts from a zero sync time. The zero is
     * written both to preferences and to the worker's input data, and existing rows are marked
     * inactive before the work is queued.
     */
    public static void requestBanners(Context context){

        SharedPreferences prefs = context.getSharedPreferences("prefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastBannerServerSync", 0);
        editor.apply();
        BannersTable bannersTable = new BannersTable(context);
        bannersTable.open();
        // Marks every stored banner inactive. The table is opened and closed around this one call.
        bannersTable.inactivateAll();
        bannersTable.close();
        Data.Builder data = new Data.Builder();
        data.putLong("lastBannerServerSync", 0);

        Constraints constraints = new Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The run waits one minute after it is enqueued, and then starts only once a network
        // connection exists.
        final OneTimeWorkRequest request = new OneTimeWorkRequest
                .Builder(BannerWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(1, TimeUnit.MINUTES)
                .setInputData(data.build())
                .build();


        // The work is enqueued under a unique name with REPLACE. Calling this again before the
        // pending run starts cancels that run and restarts the one-minute delay.
        WorkManager
                .getInstance()
                .enqueueUniqueWork(
                        "bannerRequestStart", //give your task a tag so it can be identified later
                        ExistingWorkPolicy.REPLACE, //if there is a task with the same tag, replace it
                        request);
    }

    /**
     * Styles and wires the banner UI inside rootView and returns the Snackbar without showing it;
     * the Snackbar appears only when the user taps the banner button. Each colour field that is
     * null falls back to a resource colour. Non-null values go through Color.parseColor, which
     * throws on a malformed string. A null requestQueue makes the method create its own Volley
     * queue when an image must be loaded.
     */
    public static Snackbar createSnackBanner(final View rootView, final Banner banner, final Context context, RequestQueue requestQueue){


        // Both buttons must exist in rootView. The listeners below share them, and both carry the
        // banner as their tag.
        final FloatingActionButton fab = rootView.findViewById(R.id.bannerFab);
        final FloatingActionButton fabClose = rootView.findViewById(R.id.bannerFabClose);
        int bannerBgColor = banner.getBackgroundColor() != null
                ? Color.parseColor(banner.getBackgroundColor())
                : context.getResources().getColor(R.color.orange_text_color);
        // Sets alpha 0x33 (about 20% opacity) for the fade start, keeping the stored RGB. For
        // example, "#FF8800" becomes "#33FF8800".
        int bannerFromBgColor = banner.getBackgroundColor() != null
                ? (bannerBgColor & 0x00FFFFFF) | 0x33000000
                : context.getResources().getColor(R.color.orange_text_color);

        // getDescription must be non-null, because fromHtml parses it as HTML markup into styled
        // text.
        CharSequence snackTitle = HtmlCompat.fromHtml(banner.getDescription(), HtmlCompat.FROM_HTML_MODE_COMPACT);
        // Cuts trailing whitespace, such as line breaks left by fromHtml, while keeping spans.
        snackTitle = snackTitle.subSequence(0, snackTitle.toString().replaceAll("\\s+$", "").length());
        int snackTitleColor = banner.getDescriptionTextColor() != null
                ? Color.parseColor(banner.getDescriptionTextColor())
                : context.getResources().getColor(android.R.color.black);

        CharSequence snackLabel = null;
        if(banner.getActionText() != null && !banner.getActionText().isEmpty()){
            snackLabel = HtmlCompat.fromHtml(banner.getActionText(), HtmlCompat.FROM_HTML_MODE_COMPACT);
            // Applies the same trailing-whitespace trim as the title, only when the action text is
            // non-empty. Otherwise snackLabel stays null and no action button is added.
            snackLabel = snackLabel.subSequence(0, snackLabel.toString().replaceAll("\\s+$", "").length());
        }

        int snackActionBgColor = banner.getActionBackgroundColor() != null
                ? Color.parseColor(banner.getActionBackgroundColor())
                : context.getResources().getColor(android.R.color.transparent);

        int actionTextColor = banner.getActionTextColor() != null
                ? Color.parseColor(banner.getActionTextColor())
                : context.getResources().getColor(android.R.color.black);


        // The close button's background and icon tint fall back to the orange and black resource
        // colours.
        int closeTextColor;
        int closeBgColor;
        if(banner.getCancelBackgroundColor() != null){
            closeBgColor = Color.parseColor(banner.getCancelBackgroundColor());
        }else{
            closeBgColor = context.getResources().getColor(R.color.orange_text_color);
        }

        if(banner.getCancelTextColor() != null){
            closeTextColor = Color.parseColor(banner.getCancelTextColor());
        }else{
            closeTextColor = context.getResources().getColor(android.R.color.black);
        }

        // Single-element arrays let the anonymous listeners below read and change this state. The
        // first holds the count of shake bursts started; the second holds the colour animator, so
        // a tap on the button can cancel it.
        final int[] countRepeatAnimation = {0};
        final ObjectAnimator[] animator = new ObjectAnimator[1];
        // An animation type that matches none of the three cases starts no animation.
        if(banner.getAnimationType() != null){
            switch (banner.getAnimationType()){
                case "shake_left_right":
                    // Shakes the button 20 pixels to each side. With 10 ms per pass and 10 repeats
                    // in reverse mode, one burst is 11 passes, about 110 ms.
                    final TranslateAnimation shake = new TranslateAnimation(-20, 20, 0, 0);
                    shake.setDuration(10);
                    shake.setRepeatMode(Animation.REVERSE);
                    shake.setRepeatCount(10);
                    shake.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Counts every burst, including each restart, because startAnimation
                            // triggers onAnimationStart again.
                            countRepeatAnimation[0]++;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // A new burst is scheduled 2 seconds later while the count is at most
                            // 3. Counts 1, 2 and 3 each schedule another burst, and the fourth
                            // ends with clearAnimation, so four bursts run in all. A tap on the
                            // button sets the count to 4, so a restart still pending takes the
                            // else branch instead.
                            if(countRepeatAnimation[0] <= 3){
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The count is checked again because the button may have
                                        // been tapped during the 2-second wait.
                                        if(countRepeatAnimation[0] <= 3) {
                                            shake.reset();
                                            fab.startAnimation(shake);
                                        }else{
                                            // Re-lays the button out at its current bounds instead
                                            // of restarting the shake.
                                            fab.layout(fab.getLeft(), fab.getTop(),fab.getRight(),fab.getBottom());
                                        }
                                    }
                                }, 2000);
                            }else{
                                fab.clearAnimation();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    fab.startAnimation(shake);
                    break;
                case "bounce_up_down":
                    // Drops the button from 80 pixels above into place with a bounce, 3 seconds
                    // per pass. A repeat count of 4 in reverse mode gives five passes, about 15
                    // seconds.
                    TranslateAnimation animation = new TranslateAnimation(0,0,-80,0);
                    animation.setDuration(3000);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setRepeatCount(4);
                    animation.setInterpolator(new BounceInterpolator());
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            fab.clearAnimation();

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    fab.startAnimation(animation);
                    break;
                // Pulses the button tint between the 20%-alpha start colour and the full banner
                // colour every 2 seconds, back and forth without end, until a tap cancels it. When
                // the banner has no background colour, both ends are the same orange resource
                // colour, so no change is visible.
                case "alpha":
                    int colorFrom = bannerFromBgColor;
                    int colorTo = bannerBgColor;
                    animator[0] = ObjectAnimator.ofInt(fab, "backgroundTint", colorFrom, colorTo);
                    animator[0].setDuration(2000);
                    // ArgbEvaluator blends each channel separately. Plain integer interpolation of
                    // the packed values would pass through unrelated colours.
                    animator[0].setEvaluator(new ArgbEvaluator());
                    animator[0].addUpdateListener(
                            new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    // Each animated colour is applied directly as the button's
                                    // background tint list.
                                    int color = (int) animator.getAnimatedValue();
                                    fab.setBackgroundTintList(ColorStateList.valueOf(color));
                                }
                            }
                    );
                    animator[0].setRepeatMode(ValueAnimator.REVERSE);
                    animator[0].setRepeatCount(ValueAnimator.INFINITE);
                    animator[0].start();
                    break;
            }
        }

        // LENGTH_INDEFINITE keeps the Snackbar up until something dismisses it: a tap on the
        // banner button, the close button, the action, or the downward drag handled by
        // BannerSnackBarBehavior.
        final Snackbar snackBar = Snackbar.make(rootView, snackTitle, Snackbar.LENGTH_INDEFINITE);
        // The custom behaviour turns off swipe-to-dismiss and dismisses on a downward drag
        // instead.
        snackBar.setBehavior(new BannerSnackBarBehavior(snackBar));
        View snackbarView = snackBar.getView();
        snackbarView.setBackgroundColor(bannerBgColor);
        TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(snackTitleColor);
        // Allows descriptions to span several lines instead of the default single line.
        textView.setSingleLine(false);
        if(snackLabel != null){
            snackBar.setActionTextColor(actionTextColor);
            View snackActionTv = snackbarView.findViewById(com.google.android.material.R.id.snackbar_action);
            ((TextView)snackActionTv).setSingleLine(false);
            snackActionTv.setBackgroundColor(snackActionBgColor);
            // Applies the same normal_padding dimension on all four sides. The float dimension is
            // converted to whole pixels by truncation.
            snackActionTv.setPadding((int)context.getResources().getDimension(R.dimen.normal_padding)
                    , (int)context.getResources().getDimension(R.dimen.normal_padding)
                    , (int)context.getResources().getDimension(R.dimen.normal_padding)
                    , (int)context.getResources().getDimension(R.dimen.normal_padding)
            );
            snackActionTv.setTag(banner);
            // The action runs the banner's action and then dismisses the Snackbar. The dismissal
            // also hides the close button through the callback below.
            snackBar.setAction(snackLabel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bannerProcessAction(banner, context, rootView);
                    snackBar.dismiss();
                }
            });
        }
        fab.setBackgroundTintList(ColorStateList.valueOf(bannerBgColor));
        fabClose.setBackgroundTintList(ColorStateList.valueOf(closeBgColor));
        fabClose.setSupportImageTintList(ColorStateList.valueOf(closeTextColor));

        // Tapping the banner button stops any attention animation for good and restores the steady
        // tint, then toggles the Snackbar. Showing it logs a view action for the banner in the tag
        // and reveals the close button. Hiding it hides the close button too.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                fab.clearAnimation();
                // A count of 4 is past the limit the shake listener checks, so no further shake
                // bursts start.
                countRepeatAnimation[0] = 4;
                if(animator[0] != null){
                    animator[0].cancel();
                }
                fab.setBackgroundTintList(ColorStateList.valueOf(bannerBgColor));
                if (!snackBar.isShown()) {
                    // The banner comes from the tag set near the end of this method, so this
                    // listener relies on that setTag having run.
                    Banner b = (Banner) view.getTag();

                    BannerActionsLogTable actionLog = new BannerActionsLogTable(context);
                    actionLog.open();
                    actionLog.updateOrInsert(b.getId(), b.getRenderType(), "view");
                    actionLog.close();
                    snackBar.setDuration(Snackbar.LENGTH_INDEFINITE);
                    snackBar.show();
                    fabClose.show();
                } else {
                    snackBar.dismiss();
                    fabClose.hide();
                }
            }
        });

        // Every dismissal, whatever its cause, hides the close button so it does not outlive the
        // Snackbar.
        snackBar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {

                super.onDismissed(transientBottomBar, event);
                fabClose.hide();
            }
        });

        // The close button retires the banner: it records the close by id in the banners table,
        // then hides the Snackbar and both buttons.
        fabClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Banner b = (Banner) view.getTag();
                BannersTable table = new BannersTable(context);
                table.open();
                table.setBannerClose(b.getId());
                table.close();
                snackBar.dismiss();
                fab.hide();
                fabClose.hide();
            }
        });
        // A non-empty image id loads a 100 by 100 bitmap into the button. Otherwise the button
        // shows the mail icon, tinted with the description colour.
        if(banner.getImageId() != null && !banner.getImageId().isEmpty()) {
            String imageUrlOld = "http://thumbs.example/" + banner.getImageId() + "/100/100/1/80";
            // The final address comes from getPictureBasedOnOldUrlOrName. It is given the
            // thumbnail address and the name "banner" followed by the banner id.
            String imageUrl = SerifulStelar.getPictureBasedOnOldUrlOrName(imageUrlOld, "banner" + banner.getId());

            ImageRequest ir = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap imageResponse) {

                    fab.setImageBitmap(imageResponse);
                }
            }, 100, 100, ImageView.ScaleType.FIT_XY, null, new Response.ErrorListener() {

                // Load errors are ignored, and the button keeps its current image.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // Only the local parameter is replaced, so a queue created here is not passed back to
            // the caller.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            }

            requestQueue.add(ir);
        }else{
            fab.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_mail_outline_black_24dp));
            fab.setSupportImageTintList(ColorStateList.valueOf(snackTitleColor));
        }

        // The tags are set here; the click listeners read the banner back from them.
        fab.setTag(banner);
        fabClose.setTag(banner);
        // Only the button is shown; the Snackbar is returned unshown.
        fab.show();

        return snackBar;
    }

    /**
     * Logs a click for the banner, then dispatches on its action data type. Most cases read the
     * action data value with Integer.decode. That accepts decimal, hex with 0x or #, and octal
     * with a leading zero, and it throws NumberFormatException on other text. A null action data
     * type makes the switch throw. An unknown type does nothing beyond the log.
     */
    public static void bannerProcessAction(Banner banner, Context context, View rootView){
        BannerActionsLogTable actionLog = new BannerActionsLogTable(context);
        actionLog.open();
        actionLog.updateOrInsert(banner.getId(), banner.getRenderType(), "click");
        actionLog.close();
        switch (banner.getActionDataType()){
            case "card":
                CardsTable cardsTable = new CardsTable(context);
                cardsTable.open();
                final Card card = cardsTable.fetchCardObject(Integer.decode(banner.getActionDataTypeValue()));
                // For a card that can be applied for, the current screen is first captured as a
                // bitmap. After 30 ms the add-existing-card chooser or the request form opens,
                // depending on canAddExistingCards. Other cards open the scan screen directly.
                if(card.canApply()){
                    SerifulStelar.setBitmapAddCard(Utils.createBitmapFromView(rootView));
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (card.canAddExistingCards()) {
                                Intent intent = new Intent(context, ActivityChooseAddCard.class);
                                intent.putExtra("id", card.getCardId());
                                context.startActivity(intent);
                            } else {
                                Intent intent = new Intent(context, ActivityRequestCard.class);
                                intent.putExtra("id", card.getCardId());
                                context.startActivity(intent);
                            }
                        }
                    }, 30);
                }else{
                    Intent intent = new Intent(context, ActivityScanCard.class);
                    intent.putExtra("id", card.getCardId());
                    context.startActivity(intent);
                }
                break;
            // Passes the decoded value as sid. The location case below opens the same screen but
            // passes it as id.
            case "supplier_locations":
                Intent store = new Intent(context, StoreLocatorActivity.class);
                store.putExtra("sid", Integer.decode(banner.getActionDataTypeValue()));
                context.startActivity(store);
                break;
            case "shopping_list":
                // Inside MainActivity, the home tabs fragment for section 4 replaces the container
                // in place. From any other context, MainActivity is started with section_number 4.
                if(context instanceof MainActivity){

                    FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                    HomeTabsFragment newFragment = HomeTabsFragment.newInstance(4);
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, newFragment)
                            .commit();
                }else{
                    Intent i = new Intent(context, MainActivity.class);
                    i.putExtra("section_number", 4);
                    context.startActivity(i);
                }
                break;
            case "supplier_coupons":
                Intent intentSupplierCoupons = new Intent(context, ActivityCardCoupons.class);
                intentSupplierCoupons.putExtra("supplierId", Integer.decode(banner.getActionDataTypeValue()));
                context.startActivity(intentSupplierCoupons);
                break;
            case "location":
                Intent storeLoc = new Intent(context, StoreLocatorActivity.class);
                storeLoc.putExtra("id", Integer.decode(banner.getActionDataTypeValue()));
                context.startActivity(storeLoc);
                break;
            case "external_link":

                // Opens the banner's page in a browser. The address is built from the base
                // address, the current language and the banner id; the action data value is not
                // used.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Constants.BASE_URL + SerifulStelar.lang + "/banners/" + banner.getId()));
                context.startActivity(browserIntent);
                break;
            case "supplier_offers":
                Intent intentSupplierOffers = new Intent(context, ActivityCardOffers.class);
                intentSupplierOffers.putExtra("supplierId", Integer.decode(banner.getActionDataTypeValue()));
                context.startActivity(intentSupplierOffers);
                break;
            case "offer":
                // Builds the details request from the action value and the session token, shows a
                // loader on the calling screen and hands the request to GetDataService under a
                // command name. The coupon case does the same. context must be a
                // GeneralActionBarActivity, or the cast throws.
                String offerDetailsUrl = Constants.WS_OFFER_DETAILS + banner.getActionDataTypeValue()+"&token="+ SerifulStelar.token;
                ((GeneralActionBarActivity)context).pd = SerifulStelar.showLoader((Activity) context);
                GetDataService.getUrlContents("cmd_offer_details" , offerDetailsUrl, null , context);

                break;
            case "coupon":
                final String couponDetailsUrl = Constants.WS_COUPON + banner.getActionDataTypeValue()+"&token="+ SerifulStelar.token;
                GetDataService.getUrlContents("cmd_coupon" , couponDetailsUrl, null , context);
                ((GeneralActionBarActivity)context).pd = SerifulStelar.showLoader((Activity) context);
                break;
        }
    }

    /**
     * Touch behaviour for the banner Snackbar. Swipe dismissal is turned off, and a downward drag
     * found in a touch event's history dismisses the Snackbar instead.
     */
    static class BannerSnackBarBehavior extends BaseTransientBottomBar.Behavior{

        Snackbar snackBar;
        BannerSnackBarBehavior(Snackbar snackBar){
            this.snackBar = snackBar;
        }
        @Override
        public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent event) {


            // Only events with batched history points are examined. With a single point the loop
            // below does not run, diffY stays 0 and nothing is dismissed.
            int actionHistory = event.getHistorySize();
            if(actionHistory > 0){
                float oldY = event.getHistoricalY(0);
                float diffY = 0;
                float oldX = event.getHistoricalX(0);
                float diffX = 0;
                // diffY is the last vertical step, diffX the horizontal distance from the first point
                for (int i = 1 ; i < actionHistory ; i++) {
                    diffY = oldY - event.getHistoricalY(i);
                    oldY = event.getHistoricalY(i);
                    diffX = oldX - event.getHistoricalX(i);

                }
                // A negative diffY means the last step moved down the screen, because y grows
                // downward. With under 10 pixels of total sideways drift, the move counts as a
                // downward drag. For example, history y values 100, 104 and 110 give a last step
                // of -6, and x values 50, 53 and 55 give a diffX of -5, so the Snackbar is
                // dismissed.
                if(diffY < 0 && Math.abs(diffX) < 10){
                    if(snackBar != null && snackBar.isShown()) {
                        snackBar.dismiss();
                    }
                }
            }
            // The default handling still runs after any dismissal.
            return super.onInterceptTouchEvent(parent, child, event);
        }

        @Override
        public boolean canSwipeDismissView(View child){
            // Returning false disables the built-in swipe dismissal, leaving only the drag check
            // above.
            return false;
        }
    }
}
