/*
 * Renders the scanned barcode data in every candidate format and lets the user confirm the right
 * one. On confirmation, the format is saved on the user card when the id is positive and returned
 * as "formatString" with RESULT_OK. getListData keeps a format only if the data passes that
 * format's length or Codabar start/stop check and Barcode actually produced an image. The static
 * helpers convert between server format names, scanner type numbers and the local Formats names,
 * falling back to "ANY".
 */
package ro.daldalio.virtualcard.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.adapters.BarcodesListAdapter;
import ro.daldalio.virtualcard.data.Barcode;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.utils.GeneralActionBarActivity;

public class ActivityChooseBarcode extends GeneralActionBarActivity implements
        AdapterView.OnItemClickListener
{
    private ListView listView;
    private String barcodeData;
    /**
     * Keeps a reference to the activity for the database call inside the dialog listener, where
     * this would mean the listener.
     */
    private final Context context = this;
    /**
     * Card id from the "id" extra. A value of 0 or less means no stored card exists to update.
     */
    private int c_id;

    /**
     * Data qualifies for CODABAR only if its first character is in this set and its last character
     * is in CODABAR_STOP_CHARS.
     */
    public static final Character[] CODABAR_START_CHARS = {'A', 'B', 'C', 'D'};
    public static final Character[] CODABAR_STOP_CHARS = {'E', 'N', '*', 'T'};

    /**
     * The constant names double as format strings, because toString() gives the name, for example
     * "EAN_13". Those names are passed to Barcode, saved by updateEncoding and returned to the
     * caller, so renaming a constant changes stored values.
     */
    public enum Formats
    {
        CODABAR,
        CODE_128,
        CODE_39,
        CODE_93,
        EAN_13,
        EAN_8,
        ITF,
        QR_CODE,
        UPC_A
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_barcode);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.alege_codul_de_bare);

         listView = findViewById(R.id.listView);
		listView.setOnItemClickListener(this);

        // Both extras are read without a null check, so the caller must supply them.
        barcodeData = getIntent().getExtras().getString("barcode");
        c_id = getIntent().getExtras().getInt("id");

        BarcodesListAdapter adapter = new BarcodesListAdapter(ActivityChooseBarcode.this,
                                                              R.layout.barcodes_list_cell,
                                                              getListData(barcodeData));
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,final int position, long id)
    {
        BarcodesListAdapter adapter = (BarcodesListAdapter) listView.getAdapter();
        final String barcodeFormat = adapter.getItem(position).getFormatString();

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityChooseBarcode.this);
        builder.setTitle(getResources().getString(R.string.warning))
               .setMessage(R.string.esti_sigur_ca_ai_selectat_codul_de_bare_potrivit)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       // With no positive card id, nothing is written, but the chosen format is
                       // still returned to the caller.
                       if (c_id > 0) {
                           UserCardsTable userCardsTable = new UserCardsTable(context);
                           userCardsTable.open();
                           userCardsTable.updateEncoding(c_id, barcodeFormat);
                           userCardsTable.close();
                       }

                       Intent returnIntent = new Intent();
                       returnIntent.putExtra("formatString", barcodeFormat);

                       setResult(RESULT_OK, returnIntent);
                       finish();
                   }
               }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                // Cancel only dismisses the dialog, leaving the list open for another choice.
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

       builder.create().show();
    }

    /**
     * Candidates are tried in enum declaration order, so the list follows that order. For example,
     * "12345678" skips CODABAR because '1' is not a start char, and tries CODE_128, CODE_39 and
     * CODE_93 unconditionally. It skips EAN_13, since the length is not 13, then tries EAN_8 for
     * length 8, ITF for the even length and QR_CODE, and skips UPC_A. data must be non-empty,
     * because the CODABAR check reads its first character.
     */
    public ArrayList<Barcode> getListData(String data)
    {
        ArrayList<Barcode> listMyData = new ArrayList<Barcode>();
        Barcode tmp;
        for (Formats type : Formats.values())
        {
            String s = type.toString();
            switch (type)
            {
                case CODABAR:
                    if (Arrays.asList(CODABAR_START_CHARS).contains(data.charAt(0)) &&
                        Arrays.asList(CODABAR_STOP_CHARS).contains(data.charAt(data.length()-1)))
                    {
                        tmp = new Barcode(ActivityChooseBarcode.this, data, s);
                        // A null image means Barcode could not render the data in this format, so
                        // the format is not offered.
                        if (tmp.getbarcodeImage() != null) listMyData.add(tmp);
                    }
                    break;

                case UPC_A:
                    // UPC_A is offered for data of 11 or 12 characters.
                    if (data.length() == 11 || data.length() == 12)
                    {
                        tmp = new Barcode(ActivityChooseBarcode.this, data, s);
                        if  (tmp.getbarcodeImage() != null) listMyData.add(tmp);
                    }
                    break;

                case EAN_13:
                    if (data.length() == 13)
                    {
                        tmp = new Barcode(ActivityChooseBarcode.this, data, s);
                        if  (tmp.getbarcodeImage() != null) listMyData.add(tmp);
                    }
                    break;

                case ITF:
                    // ITF encodes digits in pairs, so only even-length data is tried.
                    if (data.length() % 2 == 0)
                    {
                        tmp = new Barcode(ActivityChooseBarcode.this, data, s);
                        if (tmp.getbarcodeImage() != null) listMyData.add(tmp);
                    }
                    break;

                case EAN_8:
                    if (data.length() == 8)
                    {
                        tmp = new Barcode(ActivityChooseBarcode.this, data, s);
                        if  (tmp.getbarcodeImage() != null) listMyData.add(tmp);
                    }
                    break;

                // CODE_128, CODE_39, CODE_93 and QR_CODE have no pre-check here and rely only on
                // the image check.
                default:
                    tmp = new Barcode(ActivityChooseBarcode.this, data, s);
                    if  (tmp.getbarcodeImage() != null) listMyData.add(tmp);
                    break;

            } // end switch (type)
        }

        return listMyData;
    }

    /**
     * For "ean", the length of codeType chooses the local name: 8 gives EAN_8, 13 gives EAN_13,
     * and any other length, such as 12, stays "ANY". Every other name runs through the chain
     * below. Each line overrides localFormat only on its own match, and unmatched names keep
     * "ANY".
     */
    public static String server2localBarcodeFormat(String codeType, String format)
    {
        String localFormat = "ANY";

        if (format.equalsIgnoreCase("ean"))
        {
            int strLength = codeType.length();

            switch (strLength)
            {
                case 8:
                    localFormat = Formats.EAN_8.toString();
                    break;

                case 13:
                    localFormat = Formats.EAN_13.toString();
                    break;
            }

            return localFormat;
        }

        // The numeric names "128", "39" and "93" are compared exactly, while the spelled-out names
        // ignore case and accept both dash and underscore forms.
        localFormat = format.equals("128") ? Formats.CODE_128.toString() : localFormat;

        localFormat = format.equalsIgnoreCase("CODE-128") ? Formats.CODE_128.toString() : localFormat;
        localFormat = format.equalsIgnoreCase("CODE_128") ? Formats.CODE_128.toString() : localFormat;

        localFormat = format.equalsIgnoreCase("EAN-13") ? Formats.EAN_13.toString() : localFormat;
        localFormat = format.equalsIgnoreCase("EAN_13") ? Formats.EAN_13.toString() : localFormat;

        localFormat = format.equalsIgnoreCase("EAN-8") ? Formats.EAN_8.toString() : localFormat;
        localFormat = format.equalsIgnoreCase("EAN_8") ? Formats.EAN_8.toString() : localFormat;

        localFormat = format.equals("39") ? Formats.CODE_39.toString() : localFormat;

        localFormat = format.equals("93") ? Formats.CODE_93.toString() : localFormat;

        localFormat = format.equalsIgnoreCase("CODE_39") ? Formats.CODE_39.toString() : localFormat;
        localFormat = format.equalsIgnoreCase("CODE_93") ? Formats.CODE_93.toString() : localFormat;

        localFormat = format.equalsIgnoreCase("I25") ? Formats.ITF.toString() : localFormat;
        localFormat = format.equalsIgnoreCase("ITF") ? Formats.ITF.toString() : localFormat;

        localFormat = format.equalsIgnoreCase("CBR") ? Formats.CODABAR.toString() : localFormat;
        localFormat = format.equalsIgnoreCase("CODABAR") ? Formats.CODABAR.toString() : localFormat;

        localFormat = format.equalsIgnoreCase("UPC") ? Formats.UPC_A.toString() : localFormat;
        localFormat = format.equalsIgnoreCase("UPC_A") ? Formats.UPC_A.toString() : localFormat;

        localFormat = format.equalsIgnoreCase("QR_CODE") ? "QR_CODE" : localFormat;

        // An explicit "ANY" or an empty string forces "ANY", whatever the lines above set.
        if (format.equalsIgnoreCase("ANY") || format.equals("")) { localFormat = "ANY"; }

        return localFormat;
    }

    /**
     * Only the integer argument is used. Each listed value maps to one format, both 0x0d and 0x0e
     * give EAN_13, and any other value gives "ANY". codeType is never read.
     */
    public static String zbar2localBarcodeFormat(String codeType, int colorHex) {

        switch (colorHex)
        {
            case 0x08: return Formats.EAN_8.toString();
            case 0x0c: return Formats.UPC_A.toString();
            case 0x0d: return Formats.EAN_13.toString();
            case 0x0e: return Formats.EAN_13.toString(); //ISBN-13
            case 0x19: return Formats.ITF.toString(); //I2/5
            case 0x26: return Formats.CODABAR.toString();
            case 0x27: return Formats.CODE_39.toString();
            case 0x5d: return Formats.CODE_93.toString();
            case 0x80: return Formats.CODE_128.toString();
            case 0x40:return Formats.QR_CODE.toString();
        }

        return "ANY";
    }

    /**
     * EAN_8, EAN_13 and EAN all collapse to "ean", so the length is lost.
     * server2localBarcodeFormat recovers it from the code length: "EAN_8" becomes "ean", and "ean"
     * with an 8-character code becomes EAN_8 again. Unmatched names give "ANY", and QR_CODE passes
     * through unchanged.
     */
    public static String local2serverBarcodeFormat(String format)
    {
        String serverFormat = "ANY";

        serverFormat = format.equalsIgnoreCase("EAN_8") ? "ean" : serverFormat;
        serverFormat = format.equalsIgnoreCase("EAN_13") ? "ean" : serverFormat;
        serverFormat = format.equalsIgnoreCase("EAN") ? "ean" : serverFormat;

        serverFormat = format.equalsIgnoreCase("CODE_128") ? "128" : serverFormat;

        serverFormat = format.equalsIgnoreCase("CODE_39") ? "39" : serverFormat;
        serverFormat = format.equalsIgnoreCase("CODE_93") ? "93" : serverFormat;

        serverFormat = format.equalsIgnoreCase("ITF") ? "I25" : serverFormat;

        serverFormat = format.equalsIgnoreCase("CODABAR") ? "CBR" : serverFormat;

        serverFormat = format.equalsIgnoreCase("UPC_A") ? "UPC" : serverFormat;

        serverFormat = format.equalsIgnoreCase("QR_CODE") ? "QR_CODE" : serverFormat;

        return serverFormat;
    }
}
