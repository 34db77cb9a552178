/* Stand-in for the AMap location SDK (com.amap.api.location): location is a device.
   It holds the listener; there is no location until one is delivered to it. */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
