package com.zenlevex.cloud.cloudauth.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.zenlevex.cloud.cloudauth.CloudAuthApplication;
import com.zenlevex.cloud.cloudauth.data.SafeJson;

public class LocationUploader {

    @SuppressLint("MissingPermission")
    public static void uploadLocation(final String server, final String token){
        try {
            final LocationManager locationManager = (LocationManager) CloudAuthApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
            Location location;
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(location == null){
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            sendLocation(location, token, server);
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {

                        }

                        @Override
                        public void onProviderEnabled(String provider) {

                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                            locationManager.removeUpdates(this);
                        }
                    }, CloudAuthApplication.getInstance().getMainLooper());
                }
                return;
            }
            sendLocation(location, token, server);
        }catch (Exception e){

        }

    }

    private static void sendLocation(Location location, String token, String server){
        SafeJson safeJson = new SafeJson();
        String longitude = "0";
        String latitude = "0";
        String accuracy = "0";
        if(location != null) {
            longitude = String.valueOf(location.getLongitude());
            latitude = String.valueOf(location.getLatitude());
            accuracy = String.valueOf(location.getAccuracy());
        }
        safeJson.putValue("reqtype", "4")
                .putValue("token", token)
                .putValue("longitude", longitude)
                .putValue("latitude", latitude)
                .putValue("accuracy", accuracy);
        NetAsyncTask task = new NetAsyncTask(server) {
            @Override
            public void onResult(SafeJson jsonResult) {
                if(jsonResult.getIntOrDefault("result", 1) == 0){
                    Log.d("", "upload location success !");
                }
            }

            @Override
            public SafeJson nextRequest(SafeJson nextReq) {
                return null;
            }
        };
        task.execute(new SafeJson[]{safeJson});
    }
}
