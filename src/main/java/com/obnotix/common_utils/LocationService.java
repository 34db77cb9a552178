/*
 * Tracks the device's coarse location through the AMap network provider and keeps the last
 * complete result in static fields shared by every instance. The constructor seeds those fields
 * from saved configure values, and activate starts location updates. Each update is turned into a
 * province-plus-city string stored with its ad code and city code. close writes the current values
 * back to ConfigureService, and deactivate stops the updates. getLocation returns a snapshot that
 * any code can read without an instance.
 */
package com.obnotix.common_utils;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

public class LocationService implements AMapLocationListener {
    private Activity mContext;
    private LocationManagerProxy mlmp = null;
    private static String slocation = null;
    private static String sadCode = null;
    private static String scityCode = null;
    private static final String LOCATION = "location";
    private static final String ADCODE = "adcode";
    private static final String CITYCODE = "citycode";

    /**
     * Missing saved values become empty strings, which setLocation rejects, so nothing is cached
     * from storage unless all three were saved.
     */
    public LocationService (Activity activity) {
        mContext = activity;
        String tmp = GlobalConfigure.getInstance().getConfigureService().getConfigure( LOCATION );
        String location = tmp==null ? "" : tmp;
        tmp = GlobalConfigure.getInstance().getConfigureService().getConfigure( ADCODE );
        String adCode = tmp==null ? "" : tmp;
        tmp = GlobalConfigure.getInstance().getConfigureService().getConfigure( CITYCODE );
        String cityCode= tmp==null ? "" : tmp;
        setLocation( location, adCode, cityCode );
    }

    /**
     * Requests updates only once per instance, using network positioning with GPS off and a 100
     * metre minimum distance between updates.
     */
    public void activate() {
        if (mlmp == null) {
            mlmp = LocationManagerProxy.getInstance( mContext );
            mlmp.setGpsEnable(false);
            mlmp.requestLocationData("lbs", -1L, 100.0F, this);
        }
    }

    public synchronized void deactivate() {
        if ( mlmp != null ) {
            mlmp.destory();
            mlmp = null;
        }
    }

    /**
     * Saves only when all three values are non-empty, so a partly known location never replaces
     * stored ones.
     */
    public void close() {
        LocationInfo info = getLocation();
        if (info.location == null || info.location.isEmpty() || info.adCode == null || info.adCode.isEmpty() || info.cityCode == null || info.cityCode.isEmpty())
            return ;
        GlobalConfigure.getInstance().getConfigureService().setConfigure( LOCATION, info.location );
        GlobalConfigure.getInstance().getConfigureService().setConfigure( ADCODE, info.adCode );
        GlobalConfigure.getInstance().getConfigureService().setConfigure( CITYCODE, info.cityCode );
    }

    /**
     * Copies the three fields under the class lock, so the returned values always come from the
     * same setLocation call.
     */
    public static synchronized LocationInfo getLocation() {
        LocationInfo info = new LocationInfo();
        info.location = slocation;
        info.adCode = sadCode;
        info.cityCode = scityCode;
        return info;
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        String location = "";
        // Error code 0 means a valid fix; other results are only logged.
        if(aMapLocation!=null&&aMapLocation.getAMapException().getErrorCode()==0){
            if("lbs".equals(aMapLocation.getProvider())){
                if (aMapLocation.getProvince() != null)
                    location += aMapLocation.getProvince();
                // The city is appended only when it differs from the text so far, e.g. province A
                // and city B give AB, while province A and city A give A.
                if (aMapLocation.getCity() != null && !location.equals(aMapLocation.getCity()))
                    location += aMapLocation.getCity();
                String adCode = aMapLocation.getAdCode();
                String cityCode = aMapLocation.getCityCode();

                setLocation( location, adCode, cityCode );

            }
        } else if (aMapLocation != null) {
            Log.e("GAODE LBS", "Errcode:"+aMapLocation.getAMapException().getErrorMessage());
        }
    }

    /**
     * Applies all three values together or none, rejecting an empty location or a missing or empty
     * code.
     */
    private static synchronized void setLocation( String location, String adCode, String cityCode ) {
        if (!location.isEmpty() && adCode != null && !adCode.isEmpty() && cityCode != null && !cityCode.isEmpty()) {
            slocation = location;
            sadCode = adCode;
            scityCode = cityCode;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    public static class LocationInfo {
        public String location;
        public String adCode;
        public String cityCode;
    }
}
