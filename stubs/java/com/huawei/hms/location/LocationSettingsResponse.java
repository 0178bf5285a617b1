// Stand-in for Huawei HMS Location (not served by any registry): answer of a passed settings check.
package com.huawei.hms.location;

public class LocationSettingsResponse {
}
