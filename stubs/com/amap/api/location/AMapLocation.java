/* Stand-in for the AMap location SDK (com.amap.api.location): location is a device.
   It holds the listener; there is no location until one is delivered to it. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static class AMapLocException {
        private int mcode;
        private String mmessage;

        public AMapLocException(int code, String message) {
            mcode = code;
            mmessage = message;
        }

        public int getErrorCode() {
            return mcode;
        }

        public String getErrorMessage() {
            return mmessage;
        }
    }

    /**
     * Every location from this stub reports error code 0, while the AMap SDK sets the code
     * according to how the fix went.
     */
    private final AMapLocException mexception = new AMapLocException(0, "");
    private String mprovince, mcity, madCode, mcityCode;

    public AMapLocation(String provider, String province, String city, String adCode, String cityCode) {
        super(provider);
        mprovince = province;
        mcity = city;
        madCode = adCode;
        mcityCode = cityCode;
    }

    public AMapLocException getAMapException() {
        return mexception;
    }

    public String getProvince() {
        return mprovince;
    }

    public String getCity() {
        return mcity;
    }

    public String getAdCode() {
        return madCode;
    }

    public String getCityCode() {
        return mcityCode;
    }
}
