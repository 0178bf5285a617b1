/*
 * Scans one code with the camera and returns it. The decoder is limited to FORMATS, and
 * decodeSingle delivers only the first result. That result is returned as its text plus the id
 * from typeId. The camera preview runs only between onResume and onPause. The type-code button
 * ends the scan with RESULT_TYPE_CODE and no data.
 */
package ro.daldalio.virtualcard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.List;

import ro.daldalio.virtualcard.R;
import ro.daldalio.virtualcard.utils.GeneralActivity;

/**
 * Camera scanner for card barcodes and loyalty QR codes. Returns RESULT_OK with "scan_result" (the
 * text) and "scan_result_type" (the symbol type id that ActivityChooseBarcode.zbar2localBarcodeFormat
 * maps), or result code 23 when the user chooses to type the code instead.
 */
public class BarcodeScannerActivity extends GeneralActivity {

    public static final String SCAN_RESULT = "scan_result";
    public static final String SCAN_RESULT_TYPE = "scan_result_type";
    /**
     * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell the
     * type-it-yourself choice apart.
     */
    public static final int RESULT_TYPE_CODE = 23;

    /** The symbologies that have a type id below. */
    private static final List<BarcodeFormat> FORMATS = Arrays.asList(
            BarcodeFormat.EAN_8, BarcodeFormat.UPC_E, BarcodeFormat.UPC_A, BarcodeFormat.EAN_13,
            BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODABAR,
            BarcodeFormat.CODE_39, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128);

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);

        barcodeView = findViewById(R.id.barcodeScanner);
        // Every format in FORMATS has its own case in typeId, so a scanned result never falls to
        // the default id 0.
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(FORMATS));
        barcodeView.setStatusText(getString(R.string.scanareText));
        // The callback runs once; no further codes are delivered after the first.
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // The camera is paused before the activity finishes, so no more frames are
                // decoded.
                barcodeView.pause();
                Intent data = new Intent();
                data.putExtra(SCAN_RESULT, result.getText());
                // For example, an EAN-13 scan returns type 13 and a QR code returns 64.
                data.putExtra(SCAN_RESULT_TYPE, typeId(result.getBarcodeFormat()));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        findViewById(R.id.typeCodeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_TYPE_CODE);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened only while the activity is in the foreground, and onPause releases
        // it again.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * Symbol type id of a decoded format (8 EAN-8, 9 UPC-E, 12 UPC-A, 13 EAN-13, 25 interleaved
     * 2 of 5, 34/35 DataBar, 38 Codabar, 39 Code 39, 57 PDF417, 64 QR, 93 Code 93, 128 Code 128).
     */
    static int typeId(BarcodeFormat format) {
        switch (format) {
            case EAN_8: return 8;
            case UPC_E: return 9;
            case UPC_A: return 12;
            case EAN_13: return 13;
            case ITF: return 25;
            case RSS_14: return 34;
            case RSS_EXPANDED: return 35;
            case CODABAR: return 38;
            case CODE_39: return 39;
            case PDF_417: return 57;
            case QR_CODE: return 64;
            case CODE_93: return 93;
            case CODE_128: return 128;
            // Formats outside the supported list map to 0.
            default: return 0;
        }
    }
}
