/*
 * Renders a card's benefits as HTML in a WebView. showBenefits finds the user card in memory or in
 * the database, along with the supplier catalog card whose description is the default text. For
 * suppliers with usesQRPoints 1 or 2, it fetches loyalty-program HTML from the server and appends
 * it; otherwise it shows the default text directly. A card with no server id yet is polled once a
 * second until one appears. onCreate must set cardId before onCreateView calls showBenefits;
 * onStop cancels the polling timer and onDestroy stops the request queue.
 */
package ro.daldalio.virtualcard.fragments;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.Supplier;
import ro.daldalio.virtualcard.database.CardsTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.utils.Constants;

public class CartBenefitsFragment extends Fragment {

    int cardId;

    View rootView;

    Card userCard;



    WebView webView;

    public boolean isSync = false;

    Timer waitForSyncTimer;


    /**
     * Catalog card for the supplier; its cardDescription is the default benefits text.
     */
    private Card supplierCard = null;
    /**
     * Needs webView to be assigned, because every branch that renders writes to it.
     */
    public void showBenefits() {
        userCard = SerifulStelar.userCards.get(cardId);

        // If the card is missing from memory, it is read from the database and the supplier's
        // catalog card supplies the default message.
        if (userCard==null) {
            UserCardsTable dbTable = new UserCardsTable(getActivity());
            dbTable.open();
            Card userCard1 = dbTable.fetchCardObj(cardId);
            dbTable.close();

            if (userCard1!=null) {

                CardsTable dbCard = new CardsTable(getActivity());
                dbCard.open();
                supplierCard = dbCard.fetchCardObjectBySuplier(userCard1.getSupplierId());
                dbCard.close();
                userCard = userCard1;



            }

        }
        else {
            // Here the supplier card is looked up by the user card's getCardId, whereas the
            // database path looks it up by supplier id.
            supplierCard = SerifulStelar.supplierCards.get(userCard.getCardId());

        }
        // Stays empty when no supplier card is found, so only server HTML or nothing appears.
        String supplierDefaultMessage = "";
        if (supplierCard!=null) {
            supplierDefaultMessage = supplierCard.cardDescription;
        }

        // If the card is not found in memory or in the database, nothing is rendered.
        if (userCard!=null) {

            Log.d("horn72", "point 1");

            Supplier supplier = SerifulStelar.suppliers.get(userCard.getSupplierId());

            supplierObj = supplier;

            if (supplierObj!=null) {

                // Only usesQRPoints values 1 and 2 lead to the server request; any other value
                // shows the default text.
                if (supplierObj.usesQRPoints!=2 && supplierObj.usesQRPoints!=1) {

                    Log.d("horn72", "point 3");

                    showTextBenefits(supplierDefaultMessage);
                }
                else {


                    // A server id of 0 means the card has not been synced yet, so the request is
                    // deferred until one exists.
                    if (userCard.getServerCardId() == 0) {

                        waitServerCardIdSync(supplierDefaultMessage);

                    } else {
                        appendLoyaltyProgram(supplierDefaultMessage);
                    }
                    Log.d("horn72", "point 2");
                }
            }
            else {



                Log.d("horn72", "point 4");

                showTextBenefits(supplierDefaultMessage);
            }

        }

    }

    private Supplier supplierObj;

    private RequestQueue mQueue;


    /**
     * Runs at once and then every 1000 ms on the Timer's own thread. Each run checks the database
     * first and the in-memory map second. It stops as soon as a nonzero server id is found, then
     * loads the loyalty HTML.
     */
    private void waitServerCardIdSync(final String benefits) {
        waitForSyncTimer = new Timer();
        waitForSyncTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (userCard.getServerCardId()==0) {
                    Log.d("ServerCardId", "is 0");
                    UserCardsTable dbTable = new UserCardsTable(getActivity());
                    dbTable.open();
                    Card card = dbTable.fetchCardObj(userCard.id);
                    dbTable.close();

                    int serverCardId = 0;
                    if (card != null)
                        serverCardId =  card.getServerCardId();
                    else {
                        Card c  = SerifulStelar.userCards.get(userCard.id);

                        if (c != null)
                            serverCardId = c.getServerCardId();

                    }
                    // Writing the id back to userCard is what makes the next run's check take the
                    // cancel branch.
                    userCard.setServerCardId(serverCardId);
                    if (userCard.getServerCardId()!=0) {
                        waitForSyncTimer.cancel();
                        appendLoyaltyProgram(benefits);
                    }

                    Log.d("ServerCardId", "is " + serverCardId);

                }
                else {
                    waitForSyncTimer.cancel();
                }
            }
        }, 0, 1000);
    }

    private void appendLoyaltyProgram(final String pastbenefits) {

        // The query is built from WS_LOYALTY_PROGRAM, the token and "&id=" plus the server card
        // id.
        String url = Constants.WS_LOYALTY_PROGRAM + SerifulStelar.token+"&id="+userCard.getServerCardId();
        Log.d("horn72", "url = " + url);
        try {
            // The queue is created on first use and kept until onDestroy.
            if (mQueue == null) {
                mQueue = Volley.newRequestQueue(getActivity());
            }
            StringRequest jsObjRequest = new StringRequest (Request.Method.GET, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {


                    Log.d("horn72", "mesaj = " + response);

                    String error = "";
                    try {
                        JSONObject json = new JSONObject(response);

                        // The error message is read before "response". If "response" is missing,
                        // getJSONObject throws and the catch shows that message under the supplier
                        // name; for a response that is not JSON, the message is empty.
                        if (json.has("error")) {
                            JSONObject jError = json.getJSONObject("error");
                            error = jError.getString("message");
                        }
                        JSONObject jResponse = json.getJSONObject("response");
                        String html = jResponse.getString("html");

                        // On success, the default text, two line breaks and the server HTML are
                        // shown together.
                        showTextBenefits(pastbenefits+"<br><br>"+html);

                    } catch (Exception e) {

                        String message = "<div><h1>" + userCard.getSupplierName() + "</h1><br /><div style=\"font-size: 13px;font-family: helvetica;\">" + error;
                        showTextBenefits(message);
                    }

                }
            }, null);

            mQueue.add(jsObjRequest);

        } catch (Exception e) {
        }
    }

    public void showTextBenefits(String message) {
        // The message is encoded as UTF-8 and then Base64 so that non-ASCII characters reach the
        // WebView unchanged.
        String encoded = Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING);
        webView.loadData(encoded, "text/html; charset=utf-8", "base64");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(
                R.layout.fragment_card_beefit, container, false);

        webView = (WebView)rootView.findViewById(R.id.web);
        showBenefits();

        return rootView;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the argument is missing, cardId keeps its current value, which is 0 on a new
        // instance.
        cardId = getArguments().getInt("cardId", cardId);
        setHasOptionsMenu(false);
    }


    @Override
    public void onStop() {
        super.onStop();
        // The timer is null if polling never started.
        if (waitForSyncTimer!=null) {
            waitForSyncTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending requests and drops the queue, so a later call to appendLoyaltyProgram
        // would create a new one.
        if (mQueue != null) {
            mQueue.stop();
            mQueue = null;
        }
    }

    public void showLoading() {
    }

    public void hideLoading() {
    }

}
