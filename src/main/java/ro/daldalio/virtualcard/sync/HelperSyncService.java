/*
 * Background intent handler that records when a card's front or back image was last updated. The
 * intent must carry a "type" extra of "image_face" or "image_back" plus long "id", long "mils" and
 * int "send"; anything else is dropped silently. The millisecond time is turned into a Date
 * through a GMT calendar and written, together with the raw millis and the send flag, to
 * UserCardsTable.
 */
package ro.daldalio.virtualcard.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ro.daldalio.virtualcard.database.UserCardsTable;
import ro.daldalio.virtualcard.utils.Utils;

public class HelperSyncService extends IntentService
{
    private Context mContext;
    public HelperSyncService( String name ) {
        super( name );
    }
    public HelperSyncService(){
        super(null);
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // onStartCommand runs before the intent is queued for onHandleIntent, so mContext is set
        // before any handling uses it.
        mContext = getApplicationContext();
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        String prName = Utils.getProcessName();
        if(prName!=null){
            Log.i("getProcessName",prName);
        }else{
            Log.i("getProcessName","null");
        }

        Calendar cal;
        TimeZone tz = TimeZone.getTimeZone( "GMT" );

        if(intent==null) return;

        Bundle extras= intent.getExtras();
        if(extras==null) return;
        if(!extras.containsKey("type")) return;



        switch ( extras.getString("type")){
            case "image_back":
            case "image_face":
                if(!extras.containsKey("id") || !extras.containsKey("mils") || !extras.containsKey("send")) return;

                long cardId=extras.getLong("id");
                long mils=extras.getLong("mils");
                int send = extras.getInt("send");

                // A non-positive id or time, or a send value other than 1 or -1, ends handling;
                // for example, send 0 is ignored.
                if(cardId<=0 || mils<=0 || (send!=1 && send!=-1)) return;

                cal = Calendar.getInstance( tz );
                cal.setTimeInMillis(mils);

                Date date=cal.getTime();

                UserCardsTable userCardsTable = new UserCardsTable(mContext);
                userCardsTable.open();
                // Writes happen only when isAccesible reports true, but the table is closed either
                // way.
                if(userCardsTable.isAccesible()) {
                    if(extras.getString("type").equalsIgnoreCase("image_back")) {
                        userCardsTable.updateBackImageLastUpdate(cardId,date,send,mils);
                    }else{
                        userCardsTable.updateFaceImageLastUpdate(cardId,date,send,mils);
                    }
                }
                userCardsTable.close();

                break;
        }
    }
}
