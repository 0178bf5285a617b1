// Stand-in for Huawei HMS Location (not served by any registry): a monitored area, known by its id.
package com.huawei.hms.location;

public interface Geofence {
    String getUniqueId();
}
