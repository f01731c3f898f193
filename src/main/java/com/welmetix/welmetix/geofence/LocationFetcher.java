/*
 * Finds the device location through Android's LocationManager. getLocation checks provider
 * availability and permission, registers this object for updates and reads a last known fix. The
 * fix and the mobile and Wi-Fi flags stay in fields, so state carries over between calls on one
 * instance. checkLocationPermission separately reports fine permission alone.
 */
package com.welmetix.welmetix.geofence;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.SessionUtils;

import org.json.JSONObject;

/**
 * The listener exists so updates can be requested, and the position itself is read through
 * getLastKnownLocation. The first location it receives ends the updates.
 */
public class LocationFetcher implements LocationListener {
    private Context context;
    /**
     * Mobile and Wi-Fi state from the latest getLocation call; if the ConnectivityManager is
     * unavailable they keep their earlier values.
     */
    private boolean networkConnected = false;
    private boolean wifiConnected = false;
    /**
     * Cached across calls on this instance; once it is set, getLocation requests no further
     * updates and returns it again.
     */
    private Location lastLocation;

    public LocationFetcher(Context context){
        this.context = context;
    }

    @Override
    public void onLocationChanged(Location location) {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Returns null without fine or coarse permission, when no provider is usable, or when neither
     * provider has a last known fix. GPS is tried first, with fine permission only, and the network
     * provider only if GPS gave nothing.
     */
    public Location getLocation(){
        Logger.log(context,Logger.LogLevel.INFO, "NVLS", "getLocation!!", 2);
        try{
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // Without a LocationManager the method falls through and returns the cached location.
            if(locationManager != null) {
                boolean isGPSEnabled =  locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                Logger.log(context, Logger.LogLevel.INFO, "NVLS", "isGPSEnabled = " +
                        isGPSEnabled, 0);

                ConnectivityManager connectivityManager = (ConnectivityManager)
                         context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(connectivityManager != null){
                    // Devices without a radio of that type report no network info for it.
                    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    networkConnected = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
                    Logger.log(context,Logger.LogLevel.INFO, "NVLS", "is3g = " +
                            networkConnected, 0);
                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    wifiConnected = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
                    Logger.log(context,Logger.LogLevel.INFO, "NVLS", "isWifi = " +
                            wifiConnected, 0);
                }
                // When nothing is usable the permission check is skipped and the cached location,
                // possibly null, is returned.
                if(!isGPSEnabled && !networkConnected && !wifiConnected)
                    Logger.log(context,Logger.LogLevel.INFO, "NVLS", "Network or GPS not found..", 0);
                else{
                    // Null only when both permissions are missing; coarse alone passes but can
                    // only reach the network branch.
                    if(SessionUtils.PermissionChecker.checkFineLocationPermission(context) != PackageManager.PERMISSION_GRANTED
                            && SessionUtils.PermissionChecker.checkCoarseLocationPermission(context) != PackageManager.PERMISSION_GRANTED)
                        return null;

                    // Updates are requested at most every minute or every 100 metres.
                    if(isGPSEnabled && SessionUtils.PermissionChecker.checkFineLocationPermission(context) == PackageManager.PERMISSION_GRANTED){
                        if(lastLocation == null) {
                            // Needs a thread with a Looper; on any other thread this call throws
                            // and the catch below logs it.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L,
                                    100.0F, this);
                            // Returns the provider's stored fix at once, which may be null; the
                            // updates requested above never fill lastLocation.
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (lastLocation != null) {
                                Logger.log(context,Logger.LogLevel.INFO, "NVLS", "GPS latitude = " +
                                        lastLocation.getLatitude() +
                                        "\nlongitude = " + lastLocation.getLongitude(), 0);
                            } else {
                                Logger.log(context,Logger.LogLevel.INFO, "NVLS", "GPS location is NULL", 0);
                            }
                        }else
                            Logger.log(context,Logger.LogLevel.INFO, "NVLS", "GPS location initially NOT NULL.", 0);
                    }
                    // Tried whenever mobile or Wi-Fi is connected, whether or not the network
                    // provider is enabled; the inner check skips it if GPS already set
                    // lastLocation.
                    if(networkConnected || wifiConnected){
                        if(lastLocation == null) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L,
                                    100.0F, this);
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (lastLocation != null) {
                                Logger.log(context,Logger.LogLevel.INFO, "NVLS", "Network latitude = " +
                                        lastLocation.getLatitude() +
                                        "\nlongitude = " + lastLocation.getLongitude(), 0);
                            } else {
                                Logger.log(context,Logger.LogLevel.INFO, "NVLS", "Network location is NULL.", 0);
                            }
                        }else
                            Logger.log(context,Logger.LogLevel.INFO, "NVLS", "Wifi/3g location initially NOT NULL", 0);
                    }
                }
            }
        }catch(Exception e){
            // Any failure still returns whatever lastLocation already held.
            Logger.log(context,Logger.LogLevel.ERROR, "NVLS", "Error1 = "+e, 1, new JSONObject());
        }
        return lastLocation;
    }

    public boolean checkLocationPermission(){

        // Checks only fine permission, against the app context from WelmeTixCore rather than this
        // instance's context.
        int permissionCheck = SessionUtils.PermissionChecker.checkFineLocationPermission(WelmeTixCore.getAppContext());
        if (permissionCheck != PackageManager.PERMISSION_GRANTED){
            Logger.log(context,Logger.LogLevel.INFO, "NVLS", "LOCATION_PERMISSION_NOT_GRANTED.", 0);
            return false;
        }
        Logger.log(context,Logger.LogLevel.INFO, "NVLS", "LOCATION PERMISSION_GRANTED.", 0);
        return true;
    }

}
