/*
 * Tracks the device location through the Android LocationManager and hands each fix to a Listener,
 * also posting it with the gateway SSID when it has moved far from the stored location.
 * detectLocationService prefers the network provider over GPS, registers the shared
 * locationListener and pushes the last known fix. Provider callbacks rerun that selection, and
 * location changes go through onUpdateLocation. locationService records the active registration so
 * repeated checks don't register again, and end() unregisters and resets it to -1.
 */
package com.brilarex.haserver.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class LocationHandler {

    public interface Listener{
        void onUpdateLocation(Location location);
    }

    private Context context;
    private Listener listener;

    private LocationManager locationManager = null;
    /**
     * Holds the latest fix or last-known location. It is cleared when both providers are off,
     * after which onUpdateLocation does nothing until a new fix arrives.
     */
    private Location location = null;
    /**
     * The provider state is -1 for none registered, 0 for the network provider, 1 for GPS, and 2
     * for both while both are off.
     */
    private int locationService = -1;
    private boolean is_run = false;

    public LocationHandler(Context context, Listener listener){
        this.context = context;
        this.listener = listener;

        detectLocationService();
    }

    /**
     * After this, a later detectLocationService call fetches the manager again and registers from
     * scratch, since locationService is back to -1.
     */
    public void end(){
        is_run = false;

        try {
            if(locationManager != null){
                locationManager.removeUpdates(locationListener);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        locationManager = null;
        locationService = -1;
    }

    /**
     * One instance serves every registration, so a single removeUpdates(locationListener) drops
     * network and GPS updates together.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Null fixes are ignored, keeping the previous location.
            if(location != null){
                LocationHandler.this.location = location;
                onUpdateLocation();
            }
        }

        // Each provider callback reruns provider selection, which is how switching providers on or
        // off changes the registration.
        @Override
        public void onProviderDisabled(String s) {
            Log.d("LocationHandler", "onProviderDisabled");
            detectLocationService();
        }

        @Override
        public void onProviderEnabled(String s) {
            Log.d("LocationHandler", "onProviderEnabled");
            detectLocationService();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Log.d("LocationHandler", "onStatusChanged");
            detectLocationService();
        }
    };

    /**
     * Example: with both providers on and state -1, it registers network and sets 0. When network
     * is later disabled, the callback finds GPS only, removes the old updates, registers GPS and
     * sets 1. With both off, it sets 2.
     */
    private void detectLocationService(){
        // Fetched lazily, so it works both at construction and after end() has cleared it.
        if(locationManager == null){
            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        if(locationManager != null){
            try {
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                Log.d("LocationHandler", "isNetworkEnabled: " + (isNetworkEnabled ? "T" : "F") + ", isGPSEnabled: " + (isGPSEnabled ? "T" : "F"));

                if (!isGPSEnabled && !isNetworkEnabled) {
                    location = null;
                    // Both stay watched, so that switching either back on runs this check again.
                    // Watching a disabled provider reports it disabled, which lands here once more.
                    if (locationService != 2) {
                        locationManager.removeUpdates(locationListener);
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, locationListener);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener);
                        locationService = 2;
                    }
                }
                else{
                    //First get location from Network Provider
                    if (isNetworkEnabled) {
                        if(locationService != 0){
                            Log.d("LocationHandler", "Location from network");

                            // At -1 nothing is registered yet, so there is nothing to remove.
                            if(locationService != -1){
                                locationManager.removeUpdates(locationListener);
                            }

                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER,
                                    0,
                                    0.0f, locationListener);

                            // The last known location lets the listener get a value before the
                            // first fix. A null result keeps the previous location.
                            Location newlocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if(newlocation != null){
                                location = newlocation;
                            }
                            locationService = 0;
                        }
                    }
                    //Otherwise, if GPS is enabled, get location from GPS
                    else if (isGPSEnabled) {
                        if(locationService != 1){
                            Log.d("LocationHandler", "Location from GPS");

                            if(locationService != -1){
                                locationManager.removeUpdates(locationListener);
                            }

                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    0,
                                    0.0f, locationListener);

                            Location newlocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if(newlocation != null){
                                location = newlocation;
                            }
                            locationService = 1;
                        }
                    }

                    // Runs on every check that has a location, even when the registration did not
                    // change, so each provider callback hands the stored location on again.
                    if(location != null){
                        onUpdateLocation();
                    }
                }
            }
            catch (Exception e){
                // Catches, among others, the SecurityException that LocationManager throws when
                // location permission is not granted.
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the location to the listener, and posts it only when no location is stored yet, or
     * when latitude or longitude has moved more than 0.1 degrees. For example, stored values of
     * 22.30 and 114.17 against current values of 22.35 and 114.20 do not trigger a post.
     */
    public void onUpdateLocation(){
        if(location !=null){
            if(listener != null){
                // The listener gets every location. The database comparison and post happen only
                // when a listener is set.
                listener.onUpdateLocation(location);

                // If reading fails, dbLocationObj stays null, which counts as no stored location
                // and leads to a post.
                DatabaseManager databaseManager = new DatabaseManager(context);
                JSONObject dbLocationObj = null;
                String ssid = "";
                try {
                    dbLocationObj = databaseManager.getLocation();
                    ssid = databaseManager.getSsid(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                databaseManager.close();

                try {
                    // A stored object without "lat" or "lon" throws here and is caught, so no post
                    // is made.
                    if(dbLocationObj == null ||
                            (Math.abs(location.getLatitude() - dbLocationObj.getDouble("lat")) > 0.1 ||
                                    Math.abs(location.getLongitude() - dbLocationObj.getDouble("lon")) > 0.1)){

                        // The post carries lat, lon and the SSID as gateway_id, with no callback.
                        // This method does not write the new location to the database itself.
                        JSONObject obj = new JSONObject();
                        obj.put("lat", location.getLatitude());
                        obj.put("lon", location.getLongitude());
                        obj.put("gateway_id", ssid);

                        //HttpPost
                        new HttpPostAsyncTask(context, HttpPostAsyncTask.UPDATE_LOCATION, obj, null).execute();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

}
