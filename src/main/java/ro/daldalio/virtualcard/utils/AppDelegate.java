/*
 * Static helpers used across the app: a network check, a home-screen item count read from the
 * local database, a one-time online/offline toast, barcode rendering through ZXing, and a
 * repeating alarm that broadcasts to ScannerStartReceiver. Both barcode encoders follow the same
 * path: scale the width, resolve the format name, check EAN-8/EAN-13 checksums, pick a
 * character-set hint, size the height, encode a BitMatrix and turn it into black and white pixels.
 * The alarm start and stop methods must build the same broadcast PendingIntent so that cancel
 * matches what was scheduled.
 */
package ro.daldalio.virtualcard.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.activities.ActivityChooseBarcode;
import ro.daldalio.virtualcard.database.DBTemplate;
import ro.daldalio.virtualcard.database.UserTable;
import ro.daldalio.virtualcard.services.ScannerStartReceiver;

public class AppDelegate extends Application {

    private static int userId;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returneaza true daca exista conexiune la internet, altfel false.
     *
     * @param context : contextul aplicatiei
     * @return true daca exista o retea activa conectata sau in curs de conectare
     */
    public static boolean checkInternetConnection(Context context) {
        // getActiveNetworkInfo returns null when there is no default network, so that case ends in
        // the NullPointerException below and reports false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (NullPointerException e) {
            return false;
        }
    }

    public static HashMap<String, Integer> itemsCounter(Context context) {
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        Cursor c = null;
        DBTemplate db = new DBTemplate(context);
        db.open();
        int userId = SerifulStelar.userId;
        // The query yields a single aggregate row: c1 counts this user's active cards, while the
        // c2 subquery counts active supplier cards of active suppliers for all users, since it has
        // no user filter.
        c = db.getDB()
                .rawQuery("SELECT " +
                        "count(*)  AS c1, " +
                        "(SELECT count(*) FROM vc_supplier_cards sc inner join vc_suppliers s on sc.s_id=s.s_id  where s.status>0 and sc.status>0 ) AS c2 " +
                        "FROM vc_user_cards WHERE user_id = " + (userId) + " and status>0 ", null);
        // Because both columns are aggregates, the loop body runs once; the map keys are the
        // labels shown to the user.
        if (c.moveToFirst()) {
            do {
                map.put("Cardurile mele", c.getInt(c.getColumnIndex("c1")));
                map.put("Adauga card", c.getInt(c.getColumnIndex("c2")));
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        // The offers count is fixed at 0 and never read from the database.
        int offers = 0;
        map.put("Oferte", offers);

        return map;
    }

    /**
     * Schimbarea vizibilitatii view-ului curent cu cel destinatie.
     *
     * @param from : vizualizarea curentă
     * @param to   : vizualizarea destinatie
     */
    public static void swapViewsVisibility(View from, View to) {
        if (from != null && to != null) {
            if (!from.equals(to)) {
                from.setVisibility(View.VISIBLE);
                to.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets the format of date and time at the moment of now.
     *
     * @param format date format
     * @return date
     */
    public static String now(String format) {
        // The pattern uses the default locale, and the time zone is set to GMT so the text does
        // not depend on the device's zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String currentDateandTime = sdf.format(Calendar.getInstance().getTime());

        return currentDateandTime;
    }

    /**
     * Afiseaza un toast pentru schimbarea online<->offline
     *
     * @param activity  : activitatea curenta
     * @param ctx       : contextul
     * @param messageId : id-ul mesajului
     * @param mode      : 1=online, -1=offline
     */
    public static void showChangedModeToast(final Activity activity, final Context ctx, final int messageId, final int mode) {
        // Both the toast and the UserTable work run on the UI thread, because a Toast must be
        // shown from a thread with a Looper.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // se afiseaza toast-ul in functie de starea salvata pentru ultimul utilizator autentificat
                UserTable ut = new UserTable(ctx);
                ut.open();
                int userId = ut.fetchLastAuthenticatedUser();
                // A result of -1 means no user has been authenticated yet, so no toast is shown.
                if (userId != -1) {
                    int onlineOfflineFlag = ut.fetchOnlineOfflineToast(userId);
                    // The stored flag records the last mode announced. Online is announced only
                    // after offline (-1), and offline only after 0 or 1. Storing the new mode
                    // stops repeated calls in the same mode from showing the toast again.
                    if (mode == 1) {
                        if (onlineOfflineFlag == -1) {
                            Toast.makeText(ctx, ctx.getResources().getString(messageId), Toast.LENGTH_LONG).show();
                            ut.updateOnlineOfflineToast(userId, 1);
                        }
                    } else if (mode == -1) {
                        if (onlineOfflineFlag == 0 || onlineOfflineFlag == 1) {
                            Toast.makeText(ctx, ctx.getResources().getString(messageId), Toast.LENGTH_LONG).show();
                            ut.updateOnlineOfflineToast(userId, -1);
                        }
                    }
                }
                ut.close();
            }
        });
    }

    public static void generateBarcodeImage(ImageView view, Context context, String contents, String formatString) {
        Bitmap bitmap = null;
        try {
            // A WriterException is swallowed and leaves bitmap null, so the ImageView keeps its
            // previous image.
            bitmap = encodeAsBitmap(context, contents, formatString);
        } catch (WriterException e) {
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            // FIT_XY stretches the bitmap to the view's bounds and ignores its aspect ratio.
            view.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    public static Bitmap encodeAsBitmap(Context context, String displayContents, String format) throws WriterException {
        WindowManager manager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        Point size = new Point();
        // Uses the full display size with useVerticalScreen false, so the code gets 7/8 of the
        // screen width.
        display.getSize(size);
        return encodeAsBitmap(displayContents, format, size.x, size.y, false);
    }

    public static Bitmap encodeAsBitmap(String displayContents, String type1, int width, int height, boolean useVerticalScreen) throws WriterException {

        // latimea initiala decide raportul latime/inaltime al codului
        int screenWidth = width;

        // Latimea codului este 7/8 din latimea disponibila, daca nu se foloseste ecranul vertical
        if (useVerticalScreen) {
            width = width;
        } else {
            width = 7 * width / 8;
        }

        if (displayContents == null) {
            return null;
        }
        BarcodeFormat fmt = null;
        try {
            // type1 is tried first as an exact BarcodeFormat constant name. If that fails, the
            // name returned by ActivityChooseBarcode.server2localBarcodeFormat is tried instead,
            // and fmt stays null if neither matches.
            fmt = BarcodeFormat.valueOf(type1);
        } catch (Exception e1) {
            try {
                fmt = BarcodeFormat.valueOf(ActivityChooseBarcode.server2localBarcodeFormat(displayContents, type1));
            } catch (IllegalArgumentException iae) {
                fmt = null;
            }
        }

        // validare checksum pentru coduri EAN-8, EAN-13:
        if (displayContents.length() == 8 || displayContents.length() == 13) {
            boolean validateChecksum = checkStandardUPCEANChecksum(displayContents);
            if (!validateChecksum) {
                // daca checksum-ul este invalid: tipul ANY se encodeaza ca CODE_128,
                // iar pentru EAN_8 sau EAN_13 nu se mai genereaza imaginea

                if ("ANY".equalsIgnoreCase(type1)) {
                    fmt = BarcodeFormat.CODE_128;
                } else if (fmt == BarcodeFormat.EAN_8 || fmt == BarcodeFormat.EAN_13) {
                    return null;
                }
            }
        }

        Map<EncodeHintType, Object> hints = null;
        // The hint is added only when some character is outside Latin-1; otherwise hints stays
        // null and the writer uses its own default.
        String encoding = guessAppropriateEncoding(displayContents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        // For a 1080x1920 portrait screen, non-vertical: width = 7*1080/8 = 945 and height = 945/2
        // = 472. For 1920x1080 landscape: width = 1680, and because screenWidth > height the
        // height is 1680/3 = 560. QR codes always use width/2.
        height = fmt == BarcodeFormat.QR_CODE ? width / 2 : (screenWidth > height ? width / 3 : width / 2);
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // Any encoding failure, such as content the format cannot hold, gives a null bitmap
            // instead of an exception.
            result = writer.encode(displayContents, fmt, width, height, hints);
        } catch (Exception iae) {
            return null;
        }
        // The size is read back from the matrix because the writer may return dimensions that
        // differ from those requested.
        int width1 = result.getWidth();
        int height1 = result.getHeight();
        int[] pixels = new int[width1 * height1];

        for (int y = 0; y < height1; y++) {
            // Pixels are stored row-major: index = y * width1 + x. This matches the stride passed
            // to setPixels.
            int offset = y * width1;
            for (int x = 0; x < width1; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // RGB_565 has no alpha and uses two bytes per pixel, which is enough for pure black and
        // white.
        Bitmap bitmap = Bitmap.createBitmap(width1, height1, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width1, 0, 0, width1, height1);
        return bitmap;
    }

    /**
     * Holds the same row-major black/white pixel array as encodeAsBitmap, without creating an
     * Android Bitmap. The package-private constructor limits creation to this package.
     */
    public static final class ImagePixels {
        private final int[] pixels;
        private final int width;
        private final int height;

        ImagePixels(int[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }

        public int[] getPixels() {
            // Returns the array itself, so changes made by the caller affect this object.
            return pixels;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Follows the same format resolution, checksum, hint and sizing rules as encodeAsBitmap, so
     * the two must be changed together to stay consistent.
     */
    public static ImagePixels encodeAsPixels(String displayContents, String type1, int width, int height, boolean useVerticalScreen) throws WriterException {

        // latimea initiala decide raportul latime/inaltime al codului
        int screenWidth = width;

        // Latimea codului este 7/8 din latimea disponibila, daca nu se foloseste ecranul vertical
        if (useVerticalScreen) {
            width = width;
        } else {
            width = 7 * width / 8;
        }

        if (displayContents == null) {
            return null;
        }
        BarcodeFormat fmt = null;
        try {
            fmt = BarcodeFormat.valueOf(type1);
        } catch (Exception e1) {
            try {
                fmt = BarcodeFormat.valueOf(ActivityChooseBarcode.server2localBarcodeFormat(displayContents, type1));
            } catch (IllegalArgumentException iae) {
                fmt = null;
            }
        }

        // validare checksum pentru coduri EAN-8, EAN-13:
        if (displayContents.length() == 8 || displayContents.length() == 13) {
            boolean validateChecksum = checkStandardUPCEANChecksum(displayContents);
            if (!validateChecksum) {
                // daca checksum-ul este invalid: tipul ANY se encodeaza ca CODE_128,
                // iar pentru EAN_8 sau EAN_13 nu se mai genereaza imaginea

                if ("ANY".equalsIgnoreCase(type1)) {
                    fmt = BarcodeFormat.CODE_128;
                } else if (fmt == BarcodeFormat.EAN_8 || fmt == BarcodeFormat.EAN_13) {
                    return null;
                }
            }
        }

        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(displayContents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        height = fmt == BarcodeFormat.QR_CODE ? width / 2 : (screenWidth > height ? width / 3 : width / 2);
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(displayContents, fmt, width, height, hints);
        } catch (Exception iae1) {
            return null;
        }
        int width1 = result.getWidth();
        int height1 = result.getHeight();
        int[] pixels = new int[width1 * height1];

        for (int y = 0; y < height1; y++) {
            int offset = y * width1;
            for (int x = 0; x < width1; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // Returns null in the same cases where encodeAsBitmap does: null content, an invalid EAN
        // checksum for EAN_8/EAN_13, or a failed encode.
        return new ImagePixels(pixels, width1, height1);
    }

    private static String guessAppropriateEncoding(CharSequence contents) {
        // orice caracter in afara Latin-1 cere UTF-8
        for (int i = 0; i < contents.length(); i++) {
            // A single char above 0xFF is enough to return UTF-8, and the scan stops there.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    public static void startLocatorService(Context context) {
        // Schedules relative to the current time, so the first broadcast comes about 10 seconds
        // from now.
        startLocatorService(context, System.currentTimeMillis());
    }

    public static void startLocatorService(Context context, long schedule) {
        Intent intent = new Intent(context, ScannerStartReceiver.class);
        Calendar cal = Calendar.getInstance();

        // The first trigger is 10 seconds after the given schedule time.
        cal.setTimeInMillis(schedule + (10 * 1000));

        int INTERVAL = 1000 * 60 * 30; // 30 mins

        // Request code 0 and an intent that only targets ScannerStartReceiver make this
        // PendingIntent match the one in stopLocatorService.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);

        // Canceling first drops any earlier alarm for the same PendingIntent, so the repeat
        // restarts from the new start time.
        am.cancel(sender);
        // RTC alarms do not wake the device, and inexact repeating lets the system shift each
        // 30-minute delivery.
        am.setInexactRepeating(AlarmManager.RTC, cal.getTimeInMillis(), INTERVAL, sender);
    }

    public static void stopLocatorService(Context context) {
        Intent intent = new Intent(context, ScannerStartReceiver.class);
        Calendar cal = Calendar.getInstance();
        int INTERVAL = 1000 * 60 * 30; // 30 mins
        cal.add(Calendar.MILLISECOND, INTERVAL);

        // The PendingIntent is built exactly as in startLocatorService, so cancel removes that
        // repeating alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);

        am.cancel(sender);
    }

    public static void programLocatorServiceForNextDay(Context context) {
    }

    /**
     * @param s digits only string
     * @return true if a valid checksum number, false if it's invalid.
     */
    public static boolean checkStandardUPCEANChecksum(String s) {
        boolean checksumValid = false;

        int length = s.length();
        if (length == 0) {
            return false;
        }
        int smod = 0;
        // Walks from the second-to-last character leftward in steps of two, summing those digits,
        // and any non-digit returns false. For "96385074" these are 7, 5, 3 and 9, giving 24,
        // which times 3 is 72.
        for (int i = length - 2; i >= 0; i -= 2) {
            int digit = (int) s.charAt(i) - (int) '0';
            if (digit < 0 || digit > 9) {
                return false;
            }
            smod += digit;
        }

        smod *= 3;
        // Adds the digits at the last position and every second one to its left, check digit
        // included. For "96385074" these are 4, 0, 8 and 6, giving 18, so 72 + 18 = 90.
        for (int i = length - 1; i >= 0; i -= 2) {
            int digit = (int) s.charAt(i) - (int) '0';
            if (digit < 0 || digit > 9) {
                return false;
            }
            smod += digit;
        }

        // The total must be a multiple of 10: 90 % 10 == 0, so "96385074" is valid. A length of 1
        // is checked only through the second loop.
        if (smod % 10 == 0) {
            checksumValid = true;
        }

        return checksumValid;
    }
}
