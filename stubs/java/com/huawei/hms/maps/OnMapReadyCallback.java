// Stand-in for Huawei HMS Maps (not served by any registry): told when the map can be used.
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap map);
}
