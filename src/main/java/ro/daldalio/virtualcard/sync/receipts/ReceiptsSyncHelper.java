/*
 * Keeps local receipts and receipt images in step with the cards_ws web service. tryToUpload walks
 * every receipt the receipts table reports as unsent. It either deletes each one (on the server,
 * then locally) or sends it through uploadReceipt, which records the server id on success and then
 * posts each image as multipart data on an AsyncTask. tryToDownload is throttled by a timestamp in
 * default shared preferences; it fetches receipts and merges them into the receipts and images
 * tables by remote id and image URL. The updated column marks pending work: it is cleared before a
 * request and set back to 1 when a request fails or cannot be sent.
 */
package ro.daldalio.virtualcard.sync.receipts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.daldalio.virtualcard.SerifulStelar;
import ro.daldalio.virtualcard.data.Card;
import ro.daldalio.virtualcard.data.Receipt;
import ro.daldalio.virtualcard.data.ReceiptImage;
import ro.daldalio.virtualcard.database.ReceiptImagesTable;
import ro.daldalio.virtualcard.database.ReceiptsTable;
import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.sync.MultipartUtility;
import ro.daldalio.virtualcard.utils.Constants;
import ro.daldalio.virtualcard.utils.ImageSaver;
import ro.daldalio.virtualcard.utils.VolleySingleton;

/**
 * Singleton that syncs receipts and their images with the cards_ws endpoints. Each database step
 * opens its own table and closes it again. Uploads, deletions and downloads go through the app's
 * one Volley queue.
 */
public class ReceiptsSyncHelper {

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static ReceiptsSyncHelper instance;
    /**
     * Every table, preference and request queue lookup in this class goes through this context.
     */
    public Context context;

    /**
     * The context passed on the first call is the one kept; later calls return the same instance
     * whatever context they pass.
     */
    public static ReceiptsSyncHelper getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new ReceiptsSyncHelper(context);
        return instance;
    }

    private ReceiptsSyncHelper(Context context) {
        this.context = context;
    }

    private ReceiptsSyncHelper() {
    }

    /**
     * Requests from every method share this queue, and Volley delivers their responses on the main
     * thread, so the table writes in the listeners run there.
     */
    private RequestQueue getRequestQueue() {
        return VolleySingleton.getInstance(context).getRequestQueue();
    }

    /**
     * Stores the server id for the local receipt row and then clears its updated flag through
     * setUpdated(id, 0). Both values are written into the SQL as plain numbers.
     */
    public void updateReceiptRemoteid(long id, int remote_id) {
        ReceiptsTable receiptsTable = new ReceiptsTable(context);
        receiptsTable.open();
        receiptsTable.execSQL("UPDATE " + receiptsTable.table + " SET remote_id = " + remote_id + " WHERE id = " + id);
        receiptsTable.close();

        setUpdated(id, 0);
    }

    /**
     * Callers here pass 1 after a failed or skipped request, so the receipt is tried again on a
     * later pass, and 0 once the server has accepted it.
     */
    public void setUpdated(long id, int updated) {
        ReceiptsTable receiptsTable = new ReceiptsTable(context);
        receiptsTable.open();
        receiptsTable.execSQL("UPDATE " + receiptsTable.table + " SET updated = " + updated + " WHERE id = " + id);
        receiptsTable.close();
    }

    /**
     * The listener fires on any successful HTTP response, whatever the body says. A network error
     * marks the receipt pending again, so the next pass retries it.
     */
    public void deleteReceipt(final Receipt rec, ReceiptDeleteListener listener) {
        final ReceiptDeleteListener rListener = listener;
        String URL = Constants.BASE_URL + "index.php?module=cards_ws&action=delReceipt";
        UserCardsTable uct = new UserCardsTable(context);
        uct.open();
        // rec.cardid is a local card id; the request needs that card's server id in card_id.
        Card c = uct.fetchCardObj(rec.cardid);
        uct.close();

        RequestQueue rq = getRequestQueue();
        StringRequest jr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(rListener != null) {
                    rListener.onReceiptDeleted(rec.remoteid);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setUpdated(rec.id, 1);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                data.put("token", SerifulStelar.token);
                data.put("lang", rec.lang);
                data.put("card_id", c.getServerCardId() + "");
                data.put("id", rec.remoteid + "");
                return data;
            }
        };

        rq.add(jr);
    }

    /**
     * Removes the row outright without contacting the server; callers use it after a confirmed
     * remote delete, or for receipts that never reached the server.
     */
    public void deleteReceiptLocal(int id) {
        ReceiptsTable receiptsTable = new ReceiptsTable(context);
        receiptsTable.open();
        receiptsTable.execSQL("DELETE FROM " + receiptsTable.table + " WHERE id = " + id);
        receiptsTable.close();
    }

    /**
     * Posts the token, the current language and last_update, then merges each returned receipt
     * that is not flagged deleted. A missing key or a malformed value raises JSONException and
     * drops the whole batch, because insertBulkReceipts is only reached after the loop finishes. A
     * network error is ignored, and the next throttled call tries again.
     */
    public void downloadReceipts(final long last_update) {
        String URL = Constants.BASE_URL + "index.php?module=cards_ws&action=getReceipts";
        RequestQueue rq = getRequestQueue();
        StringRequest jr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ArrayList<Receipt> receipts = new ArrayList<>();
                try {
                    // Expected shape: content.receipts, each entry with id, card_id, data,
                    // details, deleted and an images array of url and position entries.
                    JSONObject jo = new JSONObject(response);
                    JSONObject content = jo.getJSONObject("content");
                    JSONArray jreceipts = content.getJSONArray("receipts");
                    for (int i = 0; i < jreceipts.length(); i++) {
                        JSONObject jrec = jreceipts.getJSONObject(i);
                        Receipt r = new Receipt();
                        r.remoteid = jrec.getInt("id");
                        r.cardid = jrec.getInt("card_id");
                        r.data = jrec.getString("data");
                        r.details = jrec.getString("details");
                        if (r.details == null) {
                            r.details = "";
                        }

                        ArrayList<ReceiptImage> images = new ArrayList<>();
                        JSONArray jimages = jrec.getJSONArray("images");
                        for (int j = 0; j < jimages.length(); j++) {
                            JSONObject jimg = jimages.getJSONObject(j);
                            ReceiptImage ri = new ReceiptImage();
                            ri.urlRemote = jimg.getString("url");
                            ri.order = jimg.getInt("position");
                            images.add(ri);
                        }
                        r.images = images;

                        // Receipts deleted on the server are parsed but never passed on, so they
                        // are not inserted, and any existing local copy is left as it is.
                        if (jrec.getBoolean("deleted") == false) {
                            receipts.add(r);
                        }
                    }

                    insertBulkReceipts(receipts);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                data.put("token", SerifulStelar.token);
                data.put("lang", SerifulStelar.lang);
                data.put("last_update", last_update + "");
                return data;
            }
        };
        rq.add(jr);
    }

    /**
     * Merges downloaded receipts one at a time. A receipt is matched to a local row by remote id
     * and inserted only if no such row exists. Its images are matched by remote URL and inserted
     * only if that URL is not stored yet. Receipts whose server card id has no local card are
     * skipped. Example: a receipt with remote id 42 and two image URLs, one of them already
     * stored, keeps its existing row and gains one new image row.
     */
    private void insertBulkReceipts(ArrayList<Receipt> receipts) {
        for (Receipt rec : receipts) {
            ReceiptsTable receiptsTable = new ReceiptsTable(context);
            receiptsTable.open();
            Receipt ld_rec = receiptsTable.fetchReceiptByRemoteId(rec.remoteid);

            UserCardsTable uct = new UserCardsTable(context);
            uct.open();
            Card c = uct.fetchCardObjServerId(rec.cardid);

            if (c != null) {
                long received_receipt_id = 0;
                if (ld_rec != null) {
                    received_receipt_id = ld_rec.id;
                } else {
                    // New rows take the app's current language rather than a value from the
                    // server, and they store the local card id c.id, not the server's card_id.
                    received_receipt_id = receiptsTable.insert(SerifulStelar.lang, rec.details, rec.data, c.id, rec.remoteid, 0);
                }

                ReceiptImagesTable imagesTable = new ReceiptImagesTable(context);
                imagesTable.open();
                for (ReceiptImage ri : rec.images) {
                    ReceiptImage image = imagesTable.fetchReceiptImageByUrl(ri.urlRemote);
                    if (image == null) {
                        // The first argument is left empty. The row is linked to the local receipt
                        // id found or created above and takes the server's position as its order.
                        imagesTable.insert("", received_receipt_id, ri.order, ri.urlRemote);
                    }
                }
                imagesTable.close();
                receiptsTable.close();
            }

            receiptsTable.close();

        }
    }

    /**
     * Stores the file name stem for an image; the upload code appends .png and looks for it in the
     * external images directory.
     */
    public void updateImageName(ReceiptImage image, String imgName) {
        ReceiptImagesTable imagesTable = new ReceiptImagesTable(context);
        imagesTable.open();
        imagesTable.execSQL("UPDATE " + imagesTable.table + " SET img_name = '" + escapeSql(imgName) + "' WHERE id = " + image.id);
        imagesTable.close();
    }

    /**
     * Nothing is sent, and the listener is not called, unless the local card exists and already
     * has a server id. Here rec.cardid is a local card id, as in deleteReceipt.
     */
    public void uploadReceipt(final Receipt rec, ReceiptUploadListener listener) {

        final ReceiptUploadListener rListener = listener;

        UserCardsTable uct = new UserCardsTable(context);
        uct.open();
        final Card c = uct.fetchCardObj(rec.cardid);
        uct.close();
        // Both early exits set updated back to 1, so a later pass picks the receipt up again.
        if (c == null) {
            setUpdated(rec.id, 1);
            return;
        }

        if (c.getServerCardId() == 0) {
            setUpdated(rec.id, 1);
            return;
        }

        String URL = Constants.BASE_URL + "index.php?module=cards_ws&action=setReceiptDetails";
        UserCardsTable uct1 = new UserCardsTable(context);
        uct1.open();
        uct1.fetchCardObjServerId(rec.cardid);
        uct1.close();


        RequestQueue rq = getRequestQueue();
        StringRequest jr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A body without the receipt's id (an error reply) leaves it pending for the next
                // pass, as a failed request does.
                int rec_remote_id = -1;
                try {
                    JSONObject jo = new JSONObject(response);
                    JSONObject content = jo.getJSONObject("content");
                    rec_remote_id = content.getInt("id");
                } catch (JSONException e) {
                    setUpdated(rec.id, 1);
                    return;
                }
                // The id is also written to rec, so the image uploads below send it as the receipt
                // id.
                rec.remoteid = rec_remote_id;
                updateReceiptRemoteid(rec.id, rec_remote_id);
                ReceiptsTable receiptsTable = new ReceiptsTable(context);
                receiptsTable.open();
                receiptsTable.fetchReceiptsArray(rec.cardid);

                receiptsTable.close();
                if (rListener != null) {
                    rListener.onReceiptUploaded(rec_remote_id);
                }
                // Images are sent only after the receipt has a server id. Each one runs on its own
                // AsyncTask, and the empty listener means nothing here waits for them.
                for(ReceiptImage image : rec.images) {
                    uploadReceiptImage(rec, image, new ReceiptImageUploadListener() {
                        @Override
                        public void onReceiptImageUploaded(String url) {

                        }
                    });
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setUpdated(rec.id, 1);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                data.put("token", SerifulStelar.token);
                data.put("lang", rec.lang);
                data.put("card_id", c.getServerCardId() + "");
                data.put("data", rec.data);
                data.put("details", rec.details);
                // -1 is the value this code treats as no remote id yet (tryToUpload tests it too),
                // so id is sent only for receipts that already have a server id.
                if (rec.remoteid != -1) {
                    data.put("id", rec.remoteid + "");

                }
                return data;
            }
        };
        rq.add(jr);
    }

    /**
     * Hands the image file to uploadFile. When the reply holds content.image.url, that URL is
     * saved on the image row by its local id. A malformed reply or a failed upload leaves the row
     * unchanged.
     */
    public void uploadReceiptImage(final Receipt rec, final ReceiptImage img, final ReceiptImageUploadListener listener) {
        final String URL = Constants.BASE_URL + "index.php?module=cards_ws&action=setReceiptImage";
        UserCardsTable uct1 = new UserCardsTable(context);
        uct1.open();
        final Card card = uct1.fetchCardObj(rec.cardid);
        uct1.close();

        if (img.image == null) {
            // A bitmap already on img is reused; otherwise it is read from external storage as
            // imgName.png in the images directory.
            ImageSaver imageSaver = new ImageSaver(context).setExternal(true).setFileName(img.imgName + ".png").setDirectoryName("images");
            img.image = imageSaver.load(1000);
        }

        ImageSaver imageSaver = new ImageSaver(context).setExternal(true).setFileName(img.imgName + ".png").setDirectoryName("images");
        imageSaver.getFile();

        uploadFile(rec, img, card, URL, new onUploadFinished() {
            @Override
            public void onUpload(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    JSONObject content = jo.getJSONObject("content");
                    JSONObject i = content.getJSONObject("image");
                    String url = i.getString("url");
                    updateImageUrl(img.id, url);

                } catch (JSONException e) {
                }
            }

            @Override
            public void onUploadFailed() {
            }
        });

    }

    /**
     * Builds the UPDATE with the URL escaped by escapeSql and keys it on the local image id.
     */
    private void updateImageUrl(int img_id, String url) {
        ReceiptImagesTable imagesTable = new ReceiptImagesTable(context);
        imagesTable.open();
        imagesTable.execSQL("UPDATE " + imagesTable.table + " SET url = '" + escapeSql(url) + "' WHERE id = " + img_id);
        imagesTable.close();
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Callback for uploadFile; both methods are called from onPostExecute, on the main thread.
     */
    public interface onUploadFinished {
        void onUpload(String response);

        void onUploadFailed();
    }

    /**
     * Runs the blocking multipart upload off the main thread. The arguments are copied into the
     * task's fields before execute, because doInBackground reads them from those fields.
     */
    public void uploadFile(final Receipt rec, final ReceiptImage img, final Card card, final String URL, final onUploadFinished listeners) {
        class UploadFile extends AsyncTask<Void, Void, String> {

            private Receipt rec;
            private ReceiptImage img;
            private String url;
            private Card card;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {

                // Only a result equal to "failed", ignoring case, counts as a failure. Anything
                // else goes to onUpload, including the empty string UploadFile returns after an
                // exception, and then its JSON parse fails.
                if (result.equalsIgnoreCase("failed")) {
                    //failed upload
                    if (listeners != null) {
                        listeners.onUploadFailed();
                    }
                } else {
                    //successful upload
                    if (listeners != null) {
                        listeners.onUpload(result);
                    }
                }
                super.onPostExecute(result);
            }

            @Override
            protected String doInBackground(Void... params) {
                return UploadFile(rec, img, card, url);
            }
        }
        UploadFile ui = new UploadFile();
        ui.rec = rec;
        ui.img = img;
        ui.url = URL;
        ui.card = card;
        // execute runs doInBackground on a worker thread, then calls onPostExecute with its result
        // on the main thread.
        ui.execute();
    }

    /**
     * Sends the token, the language, the card's server id, the receipt's remote id, the image
     * position and the PNG file as multipart form data, and joins the reply lines with no
     * separator. Any exception is printed and an empty string is returned.
     */
    private String UploadFile(Receipt rec, ReceiptImage img, Card card, String URL) {
        String json_res = "";
        try {
            String charset = "UTF-8";
            MultipartUtility multipart = new MultipartUtility(URL, charset);
            ImageSaver imageSaver = new ImageSaver(context).setExternal(true).setFileName(img.imgName + ".png").setDirectoryName("images");
            File _myImg = imageSaver.getFile();

            multipart.addFormField("friend_id", "Cool Pictures");
            multipart.addFormField("token", SerifulStelar.token);
            multipart.addFormField("lang", rec.lang);
            multipart.addFormField("card_id", card.getServerCardId() + "");
            multipart.addFormField("id", rec.remoteid + "");
            multipart.addFormField("position", img.order + "");
            multipart.addFilePart("image", _myImg);

            List<String> response = multipart.finish();


            Log.v("rht", "SERVER REPLIED:");

            for (String line : response) {
                json_res += line;
                Log.v("rht", "Line : " + line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json_res;
    }


    /**
     * Handles every pending receipt in one pass and skips them all while guest is above 0. The
     * receipts table stays open until all requests have been queued.
     */
    public void tryToUpload() {
        ReceiptsTable receiptsTable = new ReceiptsTable(context);
        receiptsTable.open();
        ArrayList<Receipt> receipts = receiptsTable.getAllUnsentReceipts();
        for (Receipt unsentReceipt : receipts) {
            if (unsentReceipt != null && SerifulStelar.guest <= 0) {
                // The updated flag is cleared before the request starts and set again if it fails.
                receiptsTable.execSQL("UPDATE " + receiptsTable.table + " SET updated = 0 WHERE id = " + unsentReceipt.id);
                if (unsentReceipt.deleted == 1) {
                    // A receipt with no remote id never reached the server, so it is only removed
                    // locally; otherwise the local row goes only after the server confirms the
                    // delete.
                    if (unsentReceipt.remoteid != -1) {
                        deleteReceipt(unsentReceipt, new ReceiptDeleteListener() {
                            @Override
                            public void onReceiptDeleted(int remoteId) {
                                deleteReceiptLocal(unsentReceipt.id);
                            }
                        });
                    } else {
                        deleteReceiptLocal(unsentReceipt.id);
                    }
                } else {
                    uploadReceipt(unsentReceipt, new ReceiptUploadListener() {
                        @Override
                        public void onReceiptUploaded(int remoteId) {
                            if (remoteId != -1) {
                                updateReceiptRemoteid(unsentReceipt.id, remoteId);
                            }
                        }
                    });


                }
            }
        }

        receiptsTable.close();
    }

    /**
     * Downloads at most once every 180 seconds. Example: a stored time of 1000 and a current time
     * of 1200 give 200 > 180, so a download starts; a current time of 1100 gives 100, and nothing
     * happens. The default of 10, returned when the key is missing, makes the first call always
     * download.
     */
    public void tryToDownload() {
        if (SerifulStelar.token == null || SerifulStelar.token.equals("")) {
            return;
        }
        long unix = System.currentTimeMillis() / 1000L;
        long last_update = getLastUpdateTime();

        if (last_update == 10 || unix - last_update > 180) {
            // downloadReceipts only queues the request and returns, so both writes happen before
            // any reply arrives, and the stored time marks when the request was sent.
            setLastUpdateTime(System.currentTimeMillis() / 1000L);
            downloadReceipts(10);
            setLastUpdateTime(unix);
        }
    }

    private void setLastUpdateTime(long time) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("ExactTime213", time);
        editor.commit();
    }

    private long getLastUpdateTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 10 is also the value tryToDownload tests to detect a first run.
        return prefs.getLong("ExactTime213", 10);
    }

    public interface ReceiptUploadListener {
        void onReceiptUploaded(int remoteId);
    }

    public interface ReceiptImageUploadListener {
        void onReceiptImageUploaded(String remoteId);
    }


    public interface ReceiptDeleteListener {
        void onReceiptDeleted(int remoteId);
    }
}
