/*
 * Supplies list rows for Barcode objects, each row from barcodes_list_cell showing the barcode
 * image and its data text. The list passed in is kept as source and is the same one given to
 * ArrayAdapter, so getView and getSelected read whatever the adapter currently holds.
 */
package ro.daldalio.virtualcard.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.data.Barcode;

public class BarcodesListAdapter extends ArrayAdapter<Barcode> {

    private Context context;
    public ArrayList<Barcode> source;
    public BarcodesListAdapter(Context context, int resource,  ArrayList<Barcode> sourceList) {
        super(context, resource, sourceList);
        this.source = sourceList;
        this.context = context;

    }

    /**
     * Returns the barcode at a row position, which must be inside the list.
     */
    public Barcode getSelected(int position)
    {
        return source.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.barcodes_list_cell, null);
        }

        ImageView barcodeHolderIV= (ImageView) convertView.findViewById(R.id.barcodeHolderIV);
        // The image is set only when present. With a null bitmap the ImageView keeps whatever it
        // held before.
        Bitmap img = source.get(position).getbarcodeImage();
        if (img != null){
            barcodeHolderIV.setImageBitmap(img);
             }
        TextView dataTV = (TextView) convertView.findViewById(R.id.barcodeDataTV);
        dataTV.setText(source.get(position).getBarcodeData());

     return convertView;
    }



}
