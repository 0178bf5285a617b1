/*
 * Shows a full-screen choice between scanning an existing card and requesting a virtual one. Both
 * paths pass this activity's intent extras unchanged to the next screen. The virtual path first
 * checks UserCardsTable for a card under the "id" extra. If one exists, a dialog blocks the
 * request, and confirming it closes this screen.
 */
package ro.daldalio.virtualcard.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.SupplierCategory;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.utils.LocaleManager;

public class ActivityChooseAddCard extends AppCompatActivity implements View.OnClickListener{

    ArrayList<SupplierCategory> data;

    @Override
    protected void attachBaseContext(Context newBase) {

        // Wraps the base context with LocaleManager so that resources and strings load in the
        // locale it sets.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle b){
        // A window feature must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(b);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_choose_add_card);

        findViewById(R.id.addExistingCard).setOnClickListener(this);
        findViewById(R.id.addVirtualCard).setOnClickListener(this);

        ((ImageView)findViewById(R.id.img)).setImageBitmap(SerifulStelar.getBitmapAddCard());
    }




    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.addExistingCard) {
            Intent i = new Intent(this, ActivityScanCard.class);
            // All extras are forwarded, including "id", which the next activity can read just as
            // this one does.
            i.putExtras(getIntent().getExtras());
            startActivity(i);

        }
        else if (id == R.id.addVirtualCard) {

            UserCardsTable userCardsTable = new UserCardsTable(this);
            // getExtras() must be non-null here, and a missing "id" reads as 0.
            if (userCardsTable.hasCard(getIntent().getExtras().getInt("id"))) {

                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.atentie)
                        .setMessage(R.string.detineti_un_card_la_acest_comerciant)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                finish();
                            }
                        })
                        .show();

                // Stops here so ActivityRequestCard is not started when the user already holds a
                // card for this supplier.
                return;
            }

            Intent i = new Intent(this, ActivityRequestCard.class);
            i.putExtras(getIntent().getExtras());
            startActivity(i);

        }

    }

}
