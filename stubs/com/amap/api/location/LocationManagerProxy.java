/* Stand-in for the AMap location SDK (com.amap.api.location): location is a device.
   It holds the listener; there is no location until one is delivered to it. */
package com.amap.api.location;

import android.app.Activity;

public class LocationManagerProxy {
    private static LocationManagerProxy sinstance;
    private AMapLocationListener mlistener;

    public static LocationManagerProxy getInstance(Activity activity) {
        if (sinstance == null)
            sinstance = new LocationManagerProxy();
        return sinstance;
    }

    public void setGpsEnable(boolean enable) {
    }

    public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        mlistener = listener;
    }

    public void destory() {
        mlistener = null;
    }

    /** What the device would do: hand a location to the listener, if one is registered. */
    public void deliver(AMapLocation location) {
        if (mlistener != null)
            mlistener.onLocationChanged(location);
    }
}
