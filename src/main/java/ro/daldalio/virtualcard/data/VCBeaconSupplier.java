/*
 * Holds one beacon's open visit: the first updateEvent creates the event with this beacon's id and
 * exit timeout, and each later call only moves its exit time.
 */
package ro.daldalio.virtualcard.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VCBeaconSupplier {

    public int id;
    public int exit_timeout;

    public VCBeaconEvent event;

    public void updateEvent(long time) {
        if (event == null) {
            event = new VCBeaconEvent(4, time, id);
            event.exitTimeout = exit_timeout;
        } else {
            event.setExitTime(time);
        }
    }

    public static final SimpleDateFormat sdfDebug = new SimpleDateFormat("HH:mm:ss");
    public String getDebugString() {
        String s = id + " ";
        if (event != null) {
            // Event times are kept in seconds, so they are multiplied by 1000 to build the Date
            // values.
            s += String.format("%s;%s;%n" , sdfDebug.format(new Date(event.enterTime * 1000L)), sdfDebug.format(new Date(event.exitTime * 1000L)));
        } else {
            s += "closed\n";
        }

        return s;

    }
}
