// Stand-in for Huawei HMS Maps (not served by any registry): the map's controls, kept in plain fields.
package com.huawei.hms.maps;

/**
 * Each setter only stores its flag, which nothing reads back; HMS shows or hides the matching
 * on-screen control.
 */
public class UiSettings {
    public boolean myLocationButtonEnabled = true;
    public boolean mapToolbarEnabled;
    public boolean indoorLevelPickerEnabled = true;
    public boolean tiltGesturesEnabled = true;
    public boolean rotateGesturesEnabled = true;
    public boolean compassEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPickerEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
